package nordevo.doctruyen.adapter;

import android.content.Context;

import nordevo.doctruyen.model.ListModel;

import java.util.ArrayList;

/**
 * Title rows of one list page after another, shown as search results are.
 */
public class ListAdapter extends SearchAdapter {

	public ListAdapter(ArrayList<ListModel> arrList, Context context) {
		super(arrList, context);
	}
}
