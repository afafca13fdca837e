/*
 * Backs the list of downloaded chapters: each row shows the chapter title as plain text, its
 * stored bitmap, and a button that opens a popup menu whose remove entry deletes the chapter.
 * Removal takes the row out of both lists at once on the UI thread and starts a background task.
 * That task deletes the chapter's records from table_chap in data.db under the resource root path,
 * then deletes the files in the chapter folder. A Filter, built on first request, matches
 * accent-folded titles and swaps only the shown list, leaving the full one intact.
 */
package nordevo.doctruyen.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.DLChapModel;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Project:	Đọc Truyện
 * 
 * File:	DLChapAdapter.java
 * 
 * Description:
 *          Adapter data các chap đã tải về
 */

@SuppressLint("NewApi")
public class DLChapAdapter extends BaseAdapter implements Filterable {
	private Context context;
	/**
	 * Created lazily by getFilter and reused afterwards, so every call returns the same filter.
	 */
	private DLChapFilter chapFilter;
	private ArrayList<DLChapModel> arrDLChap;
	private ArrayList<DLChapModel> arrDLChap2;

	/**
	 * Both lists start as the same object. arrDLChap2 keeps the full set for filtering and
	 * arrDLChap is what the list shows. Removing a row takes it out of both.
	 */
	public DLChapAdapter(final ArrayList<DLChapModel> arrDLChap,
			final Context context) {
		this.arrDLChap = arrDLChap;
		this.arrDLChap2 = arrDLChap;
		this.context = context;
	}

	// filter quyển truyện
	public Filter getFilter() {
		if (chapFilter == null) {
			chapFilter = new DLChapFilter();
		}
		return chapFilter;
	}

	/**
	 * Folds a string for accent-, space- and case-insensitive matching. NFD splits letters from
	 * their combining marks and the regex drops those marks. Đ and đ do not decompose, so they are
	 * mapped to D and d by hand; then spaces are removed and the rest is lowercased. For example
	 * "Đọc Truyện" becomes "Doc Truyen", then "doctruyen".
	 */
	public String simplifyString(final String s) {
		final String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("").replace("Đ", "D").replace("đ", "d").replace(" ", "").toLowerCase();
	}

	@Override
	public int getCount() {
		return arrDLChap.size();
	}

	@Override
	public Object getItem(final int position) {
		return arrDLChap.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row index is the id, so a row's id changes when earlier rows are removed or the
		// filter changes the shown list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// A recycled row is reused as is; only a missing one is inflated. The click listener below
		// is set on every call so it captures this call's position.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_dlchap, null);
		}

		final TextView tvDLChap = (TextView) convertView.findViewById(R.id.tvDLChap);
		// Html.fromHtml turns tags and entities in the stored title into plain text before
		// display.
		tvDLChap.setText(Html.fromHtml(arrDLChap.get(position).getTitle()).toString());

		final ImageView imgDLChap = (ImageView) convertView.findViewById(R.id.imgDLChap);
		imgDLChap.setImageBitmap(arrDLChap.get(position).getBmp());

		final ImageView imgDLRChap = (ImageView) convertView.findViewById(R.id.imgDLRChap);
		imgDLRChap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.getMenuInflater().inflate(R.menu.item_dlchap, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {

						// delete quyển truyện
						case R.id.removechap:
							// The path is read before the row is removed below, because the
							// removal shifts later positions.
							final asDel as = new asDel(arrDLChap.get(position).getPath());
							as.execute();
							// remove(int) returns the removed model, which is then removed from
							// the full list by equals. The task has already been started, so the
							// disk and database work goes on while the list shrinks.
							arrDLChap2.remove(arrDLChap.remove(position));
							notifyDataSetChanged();
							return true;
						default:
							break;
						}
						return false;
					}
				});
				popupMenu.show();
			}
		});
		return convertView;
	}

	private class DLChapFilter extends Filter {
		/**
		 * Runs on the Filter's worker thread. A null or empty query returns the full list object
		 * itself. Any other query builds a new list, in the original order, of each model whose
		 * folded title contains the folded query, so "doc" matches "Đọc Truyện".
		 */
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() > 0) {
				final ArrayList<DLChapModel> arrDLChapFilter = new ArrayList<DLChapModel>();
				for (int i = 0; i < arrDLChap2.size(); i++) {
					if (simplifyString(arrDLChap2.get(i).getTitle()).contains(simplifyString(constraint.toString()))) {
						final DLChapModel model = arrDLChap2.get(i);
						arrDLChapFilter.add(model);
					}

				}
				results.count = arrDLChapFilter.size();
				results.values = arrDLChapFilter;
			} else {
				results.count = arrDLChap2.size();
				results.values = arrDLChap2;
			}
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Runs on the UI thread; the shown list becomes either the new filtered list or the
			// full list object again.
			arrDLChap = (ArrayList<DLChapModel>) results.values;
			notifyDataSetChanged();
		}
	}

	/**
	 * Deletes one downloaded chapter off the UI thread while a non-cancelable progress dialog
	 * blocks input.
	 */
	private class asDel extends AsyncTask<Void, Void, Boolean> {
		private String pathChap;
		private ProgressDialog dialog;

		public asDel(final String pathChap) {
			this.pathChap = pathChap;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.delete));
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			final String path = context.getResources().getString(R.string.pathRoot);
			// The root folder is created first so the path under it exists before the database is
			// opened.
			final File myFoder = new File(path);
			myFoder.mkdirs();
			try {
				// OPEN_READWRITE does not create the file. A missing database throws, is
				// caught and logged, and the file deletion below still runs.
				final SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
				// Removes the records whose path column matches the chapter path through LIKE.
				db.delete("table_chap", "path LIKE ?", new String[] { pathChap });
				db.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			// Xóa truyện
			final File delFile = new File(pathChap);
			// mkdirs creates the folder only if it is missing, so listFiles below is called on a
			// directory.
			delFile.mkdirs();
			final File[] files = delFile.listFiles();

			// Only plain files are deleted. File.delete on the folder afterwards succeeds only
			// when it is empty, so a subfolder keeps it on disk.
			for (final File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
			delFile.delete();

			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread after doInBackground returns, whatever the deletions did.
			dialog.dismiss();
			super.onPostExecute(result);
		}

	}

}
