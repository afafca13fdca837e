package nordevo.doctruyen.screenland;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import nordevo.doctruyen.adapter.ImageAdapter;

import java.util.ArrayList;

/**
 * One list row per image of a chapter, from http:// urls or the file:// uris of a saved one.
 */
public class ImgSreenLandAdapter extends BaseAdapter {
	private ArrayList<String> arrImg;
	private ImageAdapter images;

	public ImgSreenLandAdapter(Context context, ArrayList<String> arrImg, Activity activity) {
		this.arrImg = arrImg;
		images = new ImageAdapter(context, arrImg);
	}

	@Override
	public int getCount() {
		return arrImg.size();
	}

	@Override
	public Object getItem(int position) {
		return arrImg.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return images.showImage(arrImg.get(position), convertView);
	}
}
