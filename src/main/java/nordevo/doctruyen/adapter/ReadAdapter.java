/*
 * Lists stories from the read history, each row showing a title, a cover image loaded through
 * Universal Image Loader and a button that opens a popup menu. Choosing the remove entry deletes
 * the rows with a matching url from table_read in data2.db under the pathRoot folder, then drops
 * the item from the shown list. The full list stays in arrRead2 for a title filter that publishes
 * its matches into arrRead, which is what getCount, getItem and getView read.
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
import nordevo.doctruyen.model.ReadModel;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ReadAdapter extends BaseAdapter implements Filterable{
	
	private Context context;
	private ArrayList<ReadModel> arrRead;
	private ArrayList<ReadModel> arrRead2;
	private ReadFilter readFiler;
	
	/**
	 * Up to three loader threads, one cached size per image in memory, MD5-named disk files, and
	 * LIFO order so the most recently requested images load first.
	 */
	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	public ReadAdapter(ArrayList<ReadModel> arrRead,Context context) {
		super();
		this.arrRead = arrRead;
		// Same list in both fields until a filter publishes; removing a row takes it out of both.
		this.arrRead2 = arrRead;
		this.context = context;
		
		configuration = new ImageLoaderConfiguration.Builder(context)
		        .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
		        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		        .tasksProcessingOrder(QueueProcessingType.LIFO)
		        .build();
		
		// Shows the onimage drawable while loading and on failure, caches on disk, downsamples by
		// powers of two and decodes as RGB_565 to cut bitmap memory.
		options = new DisplayImageOptions.Builder()
		        .showImageOnFail(R.drawable.onimage)
		        .showImageOnLoading(R.drawable.onimage)
		        .cacheOnDisk(true)
		        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .build();
		
		// The loader is a shared singleton, and init is called on it with this configuration every
		// time an adapter is built.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}

	@Override
	public int getCount() {
		return arrRead.size();
	}

	@Override
	public Object getItem(int position) {
		return arrRead.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, android.view.ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.model_read, null);
		}
		
		TextView tvRead = (TextView) convertView.findViewById(R.id.tvRead);
		// Html.fromHtml turns tags and entities in the stored title into plain text before
		// display.
		tvRead.setText(Html.fromHtml(arrRead.get(position).getTitle()).toString());
		
		ImageView imgRead = (ImageView) convertView.findViewById(R.id.imgRead);
		imageLoader.displayImage(arrRead.get(position).getIcon(),
				imgRead, options);
		
		ImageView imgRRead = (ImageView) convertView.findViewById(R.id.imgRRead);
		// Each bind sets a fresh listener, replacing any left on a recycled row, so the captured
		// position is the row being shown now.
		imgRRead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.getMenuInflater().inflate(R.menu.item_read, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()){
							case R.id.rRead:{
								String path = context.getResources().getString(R.string.pathRoot); //lấy đường dẫn với string pathRoot
								
								//mở sql để xóa truyện khỏi danh sách đã đọc
								File myFoder = new File(path);
								// mkdirs only ensures the folder exists; it does not create the
								// database file.
								myFoder.mkdirs();
								try {
									// OPEN_READWRITE does not create the file, so a
									// missing database throws. Any failure is only printed and the
									// row stays.
									SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null, SQLiteDatabase.OPEN_READWRITE);
									db.delete("table_read", "url = ?", new String[]{arrRead.get(position).getUrl()});
									db.close();
									
									// arrRead.remove(position) returns the removed item, which is
									// then removed from arrRead2 by object; after filtering,
									// position indexes the filtered list, not the source.
									arrRead2.remove(arrRead.remove(position));
									notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								return true;
							}
						}
						return false;
					}
				});
				popupMenu.show();
			}
		});
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (readFiler == null) {
			readFiler = new ReadFilter();
		}
		return readFiler;
	}
	
	@SuppressWarnings("rawtypes")
	private class ReadFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null or empty query restores the full list object; otherwise titles are kept when
			// their simplified form contains the simplified query.
			if (constraint != null && constraint.length() > 0) {
				ArrayList<ReadModel> arrReadFilter = new ArrayList<ReadModel>();
				for (int i = 0; i < arrRead2.size(); i++) {
					if (simplifyString(arrRead2.get(i).getTitle()).contains(
							simplifyString(constraint.toString()))) {
						ReadModel model = arrRead2.get(i);
						arrReadFilter.add(model);
					}
				}
				results.count = arrReadFilter.size();
				results.values = arrReadFilter;
			} else {
				results.count = arrRead2.size();
				results.values = arrRead2;
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Receives on the UI thread the list that performFiltering built on a worker thread.
			arrRead = (ArrayList<ReadModel>) results.values;
			notifyDataSetChanged();

		}
	}
	
	/**
	 * Strips diacritics after NFD decomposition, maps Đ/đ to D/d, removes spaces and lowercases,
	 * so "Đọc Truyện" becomes "doctruyen".
	 */
	public String simplifyString(String Tieng_viet) {
		String temp = Normalizer.normalize(Tieng_viet, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(temp).replaceAll("").replace("Đ", "D").replace("đ", "d").replace(" ", "").toLowerCase();
	}
}
