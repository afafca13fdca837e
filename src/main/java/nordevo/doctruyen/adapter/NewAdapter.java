package nordevo.doctruyen.adapter;

import android.content.Context;

import nordevo.doctruyen.model.NewModel;

import java.util.ArrayList;

/**
 * Rows of new comics, shown as the hot ones are.
 */
public class NewAdapter extends HotAdapter {

	public NewAdapter(ArrayList<NewModel> arrNew, Context context) {
		super(arrNew, context);
	}
}
