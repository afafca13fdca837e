/*
 * Shows the page images of one chapter in a swipe pager and, after a successful load, records the
 * comic as the most recent read. onCreate takes the chapter and comic details from the intent
 * extras and builds the views, then Config starts asLoad. asLoad fetches image urls on a worker
 * thread and appends them to arrImg, the list the pager's adapter shows. Failed loads are retried
 * automatically up to a limit, after which a button lets the user start again.
 */
package nordevo.doctruyen.activity;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.ImageAdapter;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.io.File;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageActivity extends ActionBarActivity {
	private ViewPager pagerImage;
	private TextView tvNum;
	private LinearLayout layoutload , layoutloadAgain;
	private Button btLoad;

	private ImageAdapter imgAdapter;

	private asLoad load;

	private String url, titleComic, urlComic, iconComic, title;
	private JsoupModel jModel;

	private ArrayList<String> arrImg = new ArrayList<String>();

	/**
	 * Counts automatic retries; it starts from the shared default, and the reload button resets it
	 * to 0.
	 */
	private int numloadAgain = PublicVar.numLoadAg;
	private int numloadAgainMax = PublicVar.loadMaxAg;
	private SharedPreferences pref;

	/**
	 * Created with this during construction, before onCreate runs, so onResume and onPause can
	 * forward to it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		url = getIntent().getExtras().getString("url");
		titleComic = getIntent().getExtras().getString("titleComic");
		urlComic = getIntent().getExtras().getString("urlComic");
		iconComic = getIntent().getExtras().getString("icon");
		title = getIntent().getExtras().getString("title");

		CreatViewBasic();

		Config();

	}

	private void CreatViewBasic() {
		getSupportActionBar().hide();
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		StartAppSDK.init(this,
				pref.getString("devID", getResources().getString(R.string.devId)),
				pref.getString("appID", getResources().getString(R.string.appId)),
				true);
		setContentView(R.layout.activity_image);
		pagerImage = (ViewPager) findViewById(R.id.pagerImage);
		tvNum = (TextView) findViewById(R.id.tvNumImage);
		layoutload = (LinearLayout) findViewById(R.id.layout_load);
		layoutloadAgain= (LinearLayout) findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) findViewById(R.id.btLoadAgain);
	}

	private void Config() {
		imgAdapter = new ImageAdapter(ImageActivity.this, arrImg);
		pagerImage.setAdapter(imgAdapter);
		pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// getCurrentItem is zero-based, so the first page reads 1/N; with 12 images the
				// last page shows 12/12.
				tvNum.setText(pagerImage.getCurrentItem() + 1 + "/"
						+ arrImg.size());

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				load = new asLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// The reset still comes before the new task can finish, because onPostExecute is
				// delivered later on this same main thread, so a manual reload gets the full retry
				// budget.
				numloadAgain = 0;
			}
		});
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrImg on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<String> arrLoad = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			layoutload.setVisibility(View.VISIBLE);
			layoutloadAgain.setVisibility(View.GONE);

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			jModel = new JsoupModel();
			Boolean b;
			try {
				jModel.getImage(arrLoad, url);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any exception while updating the views or the recent list is caught and dropped, so
			// super.onPostExecute is still reached.
			try {

				layoutload.setVisibility(View.GONE);
				layoutloadAgain.setVisibility(View.GONE);
				if (result) {

					arrImg.addAll(arrLoad);
					imgAdapter.notifyDataSetChanged();
					// The counter is set to the first page here; later changes come from
					// onPageSelected.
					tvNum.setText("1/" + arrImg.size());
					// The comic is recorded by default when the saveRecent preference was never
					// set.
					if (pref.getBoolean("saveRecent", true))
						updateRecent();
				} else {
					// Each failure starts a fresh task until the counter reaches the limit; for
					// example, starting from 0 with a limit of 3, three failures retry and the
					// fourth shows the reload button.
					if (numloadAgain < numloadAgainMax) {
						numloadAgain++;
						load = new asLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {
						layoutloadAgain.setVisibility(View.VISIBLE);
					}


				}
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	private void updateRecent(){
		String pathSD = getResources().getString(R.string.pathRoot);
		File myFoder = new File(pathSD);
		myFoder.mkdirs();
		try {
			// The root path is joined directly to the file name, so the resource string must end
			// with a separator.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(pathSD + "data2.db",null,SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor = db.query("table_recent", null, "url = ?",new String[]{urlComic}, null, null, null);

			ContentValues value = new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			value.put("titlechap", "Online :" + title);
			// Deleting the old row and inserting again gives the comic a new autoincrement _id,
			// higher than any earlier one, and keeps one row per url.
			if (cursor.getCount() == 0) {
				db.insert("table_recent", null, value);
			} else {
				db.delete("table_recent", "url = ? ",new String[] { urlComic });
				db.insert("table_recent", null, value);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			// Reached when opening or querying fails, such as when the file does not exist yet;
			// OPEN_READWRITE is 0, so the summed flags equal CREATE_IF_NECESSARY alone.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(pathSD + "data2.db",null,SQLiteDatabase.OPEN_READWRITE+ SQLiteDatabase.CREATE_IF_NECESSARY);
			String sqlRead = "CREATE TABLE table_read(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
			String sqlRecent = "CREATE TABLE table_recent(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,titlechap TEXT NOT NULL)";
			// Both tables are created before the same row built above is inserted as the first
			// recent entry.
			db.execSQL(sqlRead);
			db.execSQL(sqlRecent);
			ContentValues value = new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			value.put("titlechap", "Online :" + title);
			db.insert("table_recent", null, value);
			db.close();
		}

	}

}
