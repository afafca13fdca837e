package nordevo.doctruyen.adapter;

import android.content.Context;

import nordevo.doctruyen.model.TypeModel;

import java.util.ArrayList;

/**
 * Title rows of one genre, page after page, shown as search results are.
 */
public class TypeAdpater extends SearchAdapter {

	public TypeAdpater(ArrayList<TypeModel> arrType, Context context) {
		super(arrType, context);
	}
}
