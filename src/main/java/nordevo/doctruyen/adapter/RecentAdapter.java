/*
 * Shows recently read stories, each row with a title, a chapter title, a cover image and a popup
 * menu button. The constructor sets up the shared image loader, and getView fills each row from
 * arrRecent. Picking the remove entry deletes the rows with that url from table_recent in data2.db
 * under the pathRoot folder, then removes the item at that position and refreshes. There is no
 * filter, so the constructor's list is the only list shown.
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
import nordevo.doctruyen.model.RecentModel;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class RecentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself; removals made from the popup menu change it directly.
     */
    private ArrayList<RecentModel> arrRecent;

    private ImageLoaderConfiguration configuration;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    public RecentAdapter(ArrayList<RecentModel> arrRecent, Context context) {
        this.arrRecent = arrRecent;
        this.context = context;

        // Three loader threads, one cached size per image in memory, MD5 disk file names, and LIFO
        // order so the latest requested images load first.
        configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // The onimage placeholder shows while loading or on failure; images are cached on disk,
        // downsampled by powers of two and decoded as RGB_565, which takes half the memory of
        // ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.onimage)
                .showImageOnLoading(R.drawable.onimage)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // init runs on the shared singleton every time an adapter is built.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
    }

    @Override
    public int getCount() {
        return arrRecent.size();
    }

    @Override
    public Object getItem(int position) {
        return arrRecent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, android.view.ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.model_recent, null);
        }

        TextView tvRecent = (TextView) convertView.findViewById(R.id.tvRecent);
        // Title and chapter title pass through Html.fromHtml so markup or entities stored with
        // them show as plain text.
        tvRecent.setText(Html.fromHtml(arrRecent.get(position).getTitle()).toString());

        TextView tvRecentChap = (TextView) convertView.findViewById(R.id.tvChapRecent);
        tvRecentChap.setText(Html.fromHtml(arrRecent.get(position).getTitleChap()).toString());

        ImageView imgRecent = (ImageView) convertView.findViewById(R.id.imgRecent);
        imageLoader.displayImage(arrRecent.get(position).getIcon(),imgRecent, options);

        ImageView imgRRecent = (ImageView) convertView.findViewById(R.id.imgRRecent);
        // The listener is set anew on every bind, replacing any left on a recycled row, so
        // position is the row now shown.
        imgRRecent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //cai nay la de mo item_recent
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.getMenuInflater().inflate(R.menu.item_recent, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.rRecent: {
                                String path = context.getResources().getString(R.string.pathRoot); //lấy đường dẫn với string pathRoot

                                //mở sql để xóa truyện khỏi danh sách gần đây
                                File myFoder = new File(path);
                                // Creates the folder if needed; the database file itself must
                                // already exist.
                                myFoder.mkdirs();
                                try {
                                    // OPEN_READWRITE does not create the file; if it is
                                    // missing the exception is only printed and the row stays.
                                    SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null, SQLiteDatabase.OPEN_READWRITE);
                                    // Deletes every row whose url equals this item's url, passing
                                    // the url as a bound argument rather than splicing it into the
                                    // SQL.
                                    db.delete("table_recent", "url = ?", new String[]{arrRecent.get(position).getUrl()});
                                    db.close();

                                    // Removed from the list once deleted; later positions shift
                                    // down by one.
                                    arrRecent.remove(position);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Returning true marks the click as handled even when the delete
                                // failed.
                                return true;
                            }
                        }
                        // Any other menu item is left unhandled.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        return convertView;
    }
}
