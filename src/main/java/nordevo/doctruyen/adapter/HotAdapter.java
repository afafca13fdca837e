/*
 * Binds a list of comics to rows, each showing the comic's title as plain text and its cover
 * loaded from its icon url through the shared image loader.
 */
package nordevo.doctruyen.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.HotModel;

import java.util.ArrayList;

/**
 * Rows of comics, each with its cover and title.
 */
public class HotAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The wildcard lets subclasses pass lists of NewModel or other HotModel kinds.
	 */
	private ArrayList<? extends HotModel> arrHot;
	private ImageAdapter covers;

	public HotAdapter(ArrayList<? extends HotModel> arrHot, Context context) {
		this.arrHot = arrHot;
		this.context = context;
		// Only its showImage is used: covers load with the options the readers' pages use.
		covers = new ImageAdapter(context, null);
	}

	@Override
	public int getCount() {
		return arrHot.size();
	}

	@Override
	public Object getItem(int position) {
		return arrHot.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; its title and cover are set again below, so no
		// earlier comic shows through.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_hot, null);
		}
		TextView tvHot = (TextView) convertView.findViewById(R.id.tvHot);
		tvHot.setText(Html.fromHtml(arrHot.get(position).getTitle()).toString());
		// The row's own ImageView is passed, so showImage loads into it rather than making a new
		// one.
		covers.showImage(arrHot.get(position).getIcon(), convertView.findViewById(R.id.imgHot));
		return convertView;
	}
}
