package nordevo.doctruyen.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Pages of a saved chapter: the image loader reads the file:// uris as ImageAdapter reads urls.
 */
public class DLImageAdapter extends ImageAdapter {

	public DLImageAdapter(Context context, ArrayList<String> arrImg) {
		super(context, arrImg);
	}
}
