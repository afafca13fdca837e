package nordevo.doctruyen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import nordevo.doctruyen.R;

import java.util.ArrayList;

/**
 * Pages of one chapter, one image a page, loaded from the urls in arrImg (http:// or file://).
 * showImage also serves the other adapters that show one image from a url.
 */
public class ImageAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> arrImg;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	public ImageAdapter(Context context, ArrayList<String> arrImg) {
		this.context = context;
		this.arrImg = arrImg;
		// ImageLoader is a process-wide singleton: only the first init applies its configuration.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}

	/**
	 * Loads the image at uri into view, or into a new ImageView when view is null, and returns it.
	 */
	public ImageView showImage(String uri, View view) {
		ImageView img = view == null ? new ImageView(context) : (ImageView) view;
		img.setAdjustViewBounds(true);
		imageLoader.displayImage(uri, img, options);
		return img;
	}

	@Override
	public int getCount() {
		return arrImg.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView img = showImage(arrImg.get(position), null);
		container.addView(img);
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
