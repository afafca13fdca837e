package nordevo.doctruyen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.ChapModel;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Chapter rows with the comic's cover and the chapter title, narrowed by a typed title.
 */
@SuppressLint("NewApi")
public class ChapAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private ChapFilter chapFilter;
	private ArrayList<ChapModel> arrChap;
	private ArrayList<ChapModel> arrChap2;

	/**
	 * Both lists start as the same object. arrChap2 keeps the full set for filtering and arrChap
	 * is what the list shows.
	 */
	public ChapAdapter(ArrayList<ChapModel> arrChap, Context context) {
		this.arrChap = arrChap;
		this.arrChap2 = arrChap;
		this.context = context;
	}

	public Filter getFilter() {
		if (chapFilter == null) {
			chapFilter = new ChapFilter();
		}
		return chapFilter;
	}

	/**
	 * Folds a title so matching ignores accents, spaces and case, as DLChapAdapter does.
	 */
	public String simplifyString(String s) {
		String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("").replace("Đ", "D").replace("đ", "d").replace(" ", "").toLowerCase();
	}

	@Override
	public int getCount() {
		return arrChap.size();
	}

	@Override
	public Object getItem(int position) {
		return arrChap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_chap, null);
		}
		TextView tvChap = (TextView) convertView.findViewById(R.id.tvChap);
		tvChap.setText(Html.fromHtml(arrChap.get(position).getTitle()).toString());

		ImageView imgChap = (ImageView) convertView.findViewById(R.id.imgChap);
		imgChap.setImageBitmap(arrChap.get(position).getBmp());
		return convertView;
	}

	private class ChapFilter extends Filter {
		/**
		 * Runs off the UI thread. A null or empty constraint returns the full list itself.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() > 0) {
				ArrayList<ChapModel> arrChapFilter = new ArrayList<ChapModel>();
				for (int i = 0; i < arrChap2.size(); i++) {
					if (simplifyString(arrChap2.get(i).getTitle()).contains(simplifyString(constraint.toString()))) {
						arrChapFilter.add(arrChap2.get(i));
					}
				}
				results.count = arrChapFilter.size();
				results.values = arrChapFilter;
			} else {
				results.count = arrChap2.size();
				results.values = arrChap2;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			arrChap = (ArrayList<ChapModel>) results.values;
			notifyDataSetChanged();
		}
	}
}
