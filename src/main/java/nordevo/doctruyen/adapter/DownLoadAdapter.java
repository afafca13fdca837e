/*
 * Backs the list of downloaded comics. Each row shows the title as plain text, a cover loaded
 * through Universal Image Loader, and a popup menu to open the comic's detail screen, update it,
 * or delete it. When checkOff is set, detail and update only show a toast. Deletion runs in a
 * background task under a partial wake lock and a progress dialog. It gets the comic's chapters
 * from JsoupModel, removes each chapter's table_chap records and folder, then the comic's
 * table_comic record, while the row leaves both lists at once. Filtering matches accent-folded
 * titles against the full list and swaps only the shown one.
 */
package nordevo.doctruyen.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.model.DLChapModel;
import nordevo.doctruyen.model.DownLoadModel;
import nordevo.doctruyen.progress.DowComic;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Project:	Đọc Truyện
 * 
 * File:	DownLoadAdapter.java
 * 
 * Description:
 *          Adapter data truyen đã tải về
 */

@SuppressLint("NewApi")
public class DownLoadAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private StartAppAd startAppAd;
	/**
	 * Obtained when a delete task starts and released when it finishes, keeping the CPU running
	 * during the deletion.
	 */
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private DownLoadFilter downloadFilter;
	private ActionBarActivity myAc;
	private ArrayList<DownLoadModel> arrDL;
	/**
	 * Starts as the same list object as arrDL. It keeps the full set for filtering, while arrDL is
	 * what the list shows.
	 */
	private ArrayList<DownLoadModel> arrDL2;
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * When true, the detail and update menu entries show a toast instead of acting; delete works
	 * either way.
	 */
	private boolean checkOff;

	public DownLoadAdapter(final ArrayList<DownLoadModel> arrDL, final Context context, final ActionBarActivity myAc,
			final boolean checkOff) {
		this.arrDL = arrDL;
		this.arrDL2 = arrDL;
		this.context = context;
		this.myAc = myAc;
		this.checkOff = checkOff;
		// Configures the ImageLoader singleton with three loading threads and newest requests
		// first (LIFO). It keeps one cached size per image in memory and names disk cache files by
		// an MD5 of the image URI.
		configuration = new ImageLoaderConfiguration.Builder(this.context).threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Shows the onimage drawable while loading and on failure, and caches to disk. It decodes
		// with power-of-two downsampling in RGB_565, which takes two bytes per pixel instead of
		// four for ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
		startAppAd = new StartAppAd(context);
	}

	@Override
	public int getCount() {
		return arrDL.size();
	}

	@Override
	public Object getItem(final int position) {
		return arrDL.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled row is reused; the click listener is still set on every call so it uses this
		// call's position.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_download, null);
		}

		final TextView tvDL = (TextView) convertView.findViewById(R.id.tvDownLoad);
		tvDL.setText(Html.fromHtml(arrDL.get(position).getTitle()).toString());

		final ImageView imgDL = (ImageView) convertView.findViewById(R.id.imgDownLoad);
		// Loads asynchronously; the placeholder drawable stays until the image arrives or fails.
		imageLoader.displayImage(arrDL.get(position).getIcon(), imgDL, options);

		final ImageView imgRDL = (ImageView) convertView.findViewById(R.id.imgDLRComic);
		imgRDL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.getMenuInflater().inflate(R.menu.item_download, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						switch (item.getItemId()) {
						case R.id.detailComic:
							if (checkOff) {
								Toast.makeText(context, context.getResources().getString(R.string.fixing),
										Toast.LENGTH_SHORT).show();
							} else {
								// Opens the detail screen with the comic's title and url as
								// extras.
								final Intent iDe = new Intent(context, DetailActivity.class);
								iDe.putExtra("title", arrDL.get(position).getTitle());
								iDe.putExtra("url", arrDL.get(position).getUrl());
								context.startActivity(iDe);
								// nextInt(10) returns 0 to 9, so only a draw of 1 shows an ad,
								// about one time in ten; loadAd then fetches the next one.
								final Random rd = new Random();
								final int ran = rd.nextInt(10);
								if (ran == 1) {
									startAppAd.showAd();
									startAppAd.loadAd();
								}
								// Applies the slide animation to the activity switch just started.
								myAc.overridePendingTransition(R.anim.right_in, R.anim.left_out);
							}
							return true;
						case R.id.updateComic:
							if (checkOff) {
								Toast.makeText(context, context.getResources().getString(R.string.fixing),
										Toast.LENGTH_SHORT).show();
							} else {
								// Only the constructor is called, with the comic's url and title,
								// and no reference to the object is kept.
								new DowComic(context, arrDL.get(position).getUrl(), arrDL.get(position)
										.getTitle());
							}
							return true;
						case R.id.removecComic:

							// delete truyện
							final asDel as = new asDel(arrDL.get(position)
									.getUrl());
							// The url is read before the row is removed on the next line, because
							// the removal shifts later positions.
							as.execute();
							// remove(int) returns the removed model, which is then removed from
							// the full list by equals, so the row disappears before the background
							// deletion has finished.
							arrDL2.remove(arrDL.remove(position));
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

	//filter quyển truyện
	public Filter getFilter() {
		// Built on first request and reused for every later call.
		if (downloadFilter == null) {
			downloadFilter = new DownLoadFilter();
		}
		return downloadFilter;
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

	private class DownLoadFilter extends Filter {
		/**
		 * Runs on the Filter's worker thread. A null or empty query returns the full list object
		 * itself. Any other query builds a new list, in the original order, of each model whose
		 * folded title contains the folded query.
		 */
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			if (constraint != null && constraint.length() > 0) {
				final ArrayList<DownLoadModel> arrDLFilter = new ArrayList<DownLoadModel>();
				for (int i = 0; i < arrDL2.size(); i++) {
					if (simplifyString(arrDL2.get(i).getTitle()).contains(simplifyString(constraint.toString()))) {
						final DownLoadModel model = arrDL2.get(i);
						arrDLFilter.add(model);
					}

				}
				results.count = arrDLFilter.size();
				results.values = arrDLFilter;
			} else {
				results.count = arrDL2.size();
				results.values = arrDL2;
			}
			return results;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Runs on the UI thread; the shown list becomes the filtered list or the full list
			// object again.
			arrDL = (ArrayList<DownLoadModel>) results.values;
			notifyDataSetChanged();
		}
	}

	// delete truyện
	private class asDel extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The comic's url, used both to look up its chapters and as the table_comic key.
		 */
		private String url;
		private ProgressDialog dialog;

		public asDel(final String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.delete));
			dialog.setCancelable(false);
			dialog.show();
			// The wake lock is taken before doInBackground starts and released in onPostExecute,
			// so the CPU keeps running while chapters are deleted.
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag2");
			wakeLock.acquire();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			final JsoupModel jModel = new JsoupModel();
			final String path = context.getResources().getString(R.string.pathRoot);
			final File myFoder = new File(path);
			myFoder.mkdirs();
			final ArrayList<DLChapModel> arrDLA = new ArrayList<DLChapModel>();
			// arrDLA is handed to getDLChap with the root path and this url, then read as the
			// comic's chapter list. Each entry's path drives one round of the loop below.
			jModel.getDLChap(arrDLA, path, "", url, false);
			// Each chapter is handled on its own: a failed database delete is only logged, and
			// that chapter's folder is still removed before the next one.
			for (int i = 0; i < arrDLA.size(); i++) {
				try {
					// OPEN_READWRITE does not create the file. A missing database
					// throws, is caught and logged, and the folder is still deleted.
					final SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
					// Removes the records whose path column matches this chapter's path through
					// LIKE.
					db.delete("table_chap", "path LIKE ?", new String[] { arrDLA.get(i).getPath() });
					db.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final File delFile = new File(arrDLA.get(i).getPath());
				// mkdirs creates the folder only if it is missing, so listFiles is called on a
				// directory; the folder delete below succeeds only once it is empty.
				delFile.mkdirs();
				final File[] files = delFile.listFiles();
				for (final File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
				delFile.delete();
			}
			try {
				// The comic's own record goes last, after all chapter records and folders, matched
				// exactly by url.
				final SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data.db", null, SQLiteDatabase.OPEN_READWRITE);
				db.delete("table_comic", "url = ?", new String[] { url });
				db.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Releases the lock taken in onPreExecute, then closes the dialog on the UI thread.
			wakeLock.release();
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}
}
