/*
 * Backs the list of liked comics. Each row shows the plain-text title, a cover loaded through the
 * shared Universal Image Loader, and a popup menu whose one handled entry removes the like.
 * Removal runs on the UI thread with no background task: the table_like record with the comic's
 * url is deleted from data.db first, and only then does the row leave both lists. A Filter, built
 * on first request, narrows the shown list to titles that contain the query after folding and
 * leaves the full list intact.
 */
package nordevo.doctruyen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.LikeModel;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class LikeAdapter extends BaseAdapter implements Filterable {
	private Context context;
	/**
	 * Created lazily by getFilter and reused afterwards.
	 */
	private LikeFilter likefilter;
	private ArrayList<LikeModel> arrLike;
	private ArrayList<LikeModel> arrLike2;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * Both lists start as the same object. arrLike2 keeps the full set for filtering and arrLike
	 * is what the list shows. Removing a row takes it out of both.
	 */
	public LikeAdapter(final ArrayList<LikeModel> arrLike, final Context context) {
		this.arrLike = arrLike;
		this.arrLike2 = arrLike;
		this.context = context;
		// Sets up the ImageLoader singleton with three threads, LIFO order, one cached size per
		// image in memory and MD5-named disk cache files.
		configuration = new ImageLoaderConfiguration.Builder(this.context).threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Uses the onimage placeholder while loading and on failure, caches on disk, and decodes
		// downsampled by powers of two in two-byte RGB_565 pixels.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}

	@Override
	public int getCount() {
		return arrLike.size();
	}

	@Override
	public Object getItem(final int position) {
		return arrLike.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// A recycled row is reused; the listener below is reset on every call so it captures this
		// call's position.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_like, null);
		}

		final TextView tvLike = (TextView) convertView.findViewById(R.id.tvLike);
		// Html.fromHtml strips tags and decodes entities in the stored title before display.
		tvLike.setText(Html.fromHtml(arrLike.get(position).getTitle()).toString());

		final ImageView imgLike = (ImageView) convertView.findViewById(R.id.imgLike);
		// Loads asynchronously; the placeholder stays until the cover arrives or fails.
		imageLoader.displayImage(arrLike.get(position).getIcon(), imgLike, options);

		final ImageView imgRLike = (ImageView) convertView.findViewById(R.id.imgRLike);
		imgRLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.getMenuInflater().inflate(R.menu.item_like, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {

						//delete quyển truyện
						case R.id.rLike:
							// Runs on the UI thread, so the database delete blocks it briefly. The
							// root folder is created first so the path under it exists.
							final String path = context.getResources().getString(R.string.pathRoot);
							final File myFoder = new File(path);
							myFoder.mkdirs();
							try {
								// OPEN_READWRITE does not create the file. A missing
								// database throws and is caught and logged.
								final SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
								// Deletes the like records whose url column equals this comic's
								// url exactly.
								db.delete("table_like", "url = ?", new String[] { arrLike.get(position).getUrl() });
								db.close();
								// The row leaves the shown and the full list only once the
								// database delete went through.
								arrLike2.remove(arrLike.remove(position));
								notifyDataSetChanged();
							} catch (final Exception e) {
								e.printStackTrace();
							}

							// Returns true even when the delete failed and the row stayed, so the
							// menu treats the click as handled either way.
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

	// filter quyển truyện
	public Filter getFilter() {
		if (likefilter == null) {
			likefilter = new LikeFilter();
		}
		return likefilter;
	}

	/**
	 * Folds a string for matching: NFD plus the regex drop combining marks, Đ and đ become D and
	 * d, spaces are removed and the rest is lowercased. For example "Truyện Hay" becomes "Truyen
	 * Hay", then "truyenhay".
	 */
	public String simplifyString(final String s) {
		final String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		final Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("").replace("Đ", "D").replace("đ", "d").replace(" ", "").toLowerCase();
	}

	private class LikeFilter extends Filter {
		/**
		 * Runs on the Filter's worker thread. A null or empty query returns the full list object
		 * itself. Any other query yields a new list, in the original order, of each model whose
		 * folded title contains the folded query, so "hay" matches "Truyện Hay".
		 */
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() > 0) {
				final ArrayList<LikeModel> arrLikesFilter = new ArrayList<LikeModel>();
				for (int i = 0; i < arrLike2.size(); i++) {
					if (simplifyString(arrLike2.get(i).getTitle()).contains(simplifyString(constraint.toString()))) {
						final LikeModel model = arrLike2.get(i);
						arrLikesFilter.add(model);
					}

				}
				results.count = arrLikesFilter.size();
				results.values = arrLikesFilter;
			} else {
				results.count = arrLike2.size();
				results.values = arrLike2;
			}
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Runs on the UI thread; the shown list becomes the filtered list or the full list
			// again, so a later remove acts on whichever is shown.
			arrLike = (ArrayList<LikeModel>) results.values;
			notifyDataSetChanged();
		}
	}

}
