/*
 * Shows a chapter's images in a ViewPager with a "current/total" counter, loading the image list
 * from the "url" extra on a background thread. The adapter is created only after the load has
 * finished, so the pager never reads the list while the worker is still filling it. After a
 * successful load, and when both the "saveRecent" preference and the "save" extra allow it, the
 * comic is recorded in table_recent of an SQLite file under pathRoot. If opening that database
 * fails, the database is created along with both of its tables. A failed load hides the spinner
 * and leaves the pager empty.
 */
package nordevo.doctruyen.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.DLImageAdapter;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class DLImageActivity extends ActionBarActivity {
	// Values
	private ArrayList<String> arrImg = new ArrayList<String>();
	private JsoupModel jModel;
	private String path, titleComic, urlComic, iconComic, title;
	private boolean save;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	// Widgets
	private ViewPager pagerImage;
	private LinearLayout layoutload;
	private TextView tvNum;

	// Asyntask
	private asLoad load;

	// Adapter
	private DLImageAdapter imgAdapter;

	// Ads
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CreatViewBasic();
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void CreatViewBasic() {
		path = getIntent().getExtras().getString("url");
		titleComic = getIntent().getExtras().getString("titleComic");
		urlComic = getIntent().getExtras().getString("urlComic");
		iconComic = getIntent().getExtras().getString("icon");
		title = getIntent().getExtras().getString("title");
		// Defaults to true; DLChapActivity does not send this extra, so chapters opened from there
		// are recorded as recent.
		save = getIntent().getExtras().getBoolean("save", true);
		// The action bar is hidden so the pages fill the screen.
		getSupportActionBar().hide();
		pref = getSharedPreferences("mydata", Context.MODE_PRIVATE);
		editor = pref.edit();
		StartAppSDK.init(
				this,
				pref.getString("devID",
						getResources().getString(R.string.devId)),
				pref.getString("appID",
						getResources().getString(R.string.appId)), true);
		setContentView(R.layout.activity_image);

		pagerImage = (ViewPager) findViewById(R.id.pagerImage);
		tvNum = (TextView) findViewById(R.id.tvNumImage);
		layoutload = (LinearLayout) findViewById(R.id.layout_load);
	}

	private void Config() {
		// Config runs only after loading, so the size here is final; for 12 images the counter
		// starts at "1/12".
		tvNum.setText("1/" + arrImg.size());
		imgAdapter = new DLImageAdapter(this, arrImg);
		pagerImage.setAdapter(imgAdapter);
		pagerImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				// getCurrentItem is zero-based and the int addition happens before string
				// concatenation, so page index 4 of 12 shows "5/12".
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

	private void updateRecent() {
		String pathRoot = getResources().getString(R.string.pathRoot);
		File myFoder = new File(pathRoot);
		myFoder.mkdirs();
		try {
			// Without CREATE_IF_NECESSARY this throws when the file is missing, which sends
			// control to the catch block that builds the database.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(pathRoot + "data2.db",
					null, SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor = db.query("table_recent", null, "url = ?",
					new String[] { urlComic }, null, null, null);
			ContentValues value = new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			// The chapter title is stored with an "Offline :" prefix.
			value.put("titlechap", "Offline :" + title);
			// An existing row for this URL is deleted and reinserted, so each comic keeps one row
			// and it gets a fresh autoincrement _id.
			if (cursor.getCount() == 0) {
				db.insert("table_recent", null, value);

			} else {
				db.delete("table_recent", "url = ? ",
						new String[] { urlComic });
				db.insert("table_recent", null, value);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			// Database missing: create it with its tables
			SQLiteDatabase db = SQLiteDatabase.openDatabase(pathRoot + "data2.db",
					null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			// Both tables are created together on first use, although only table_recent is written
			// here.
			String sqlRead = "CREATE TABLE table_read(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "icon TEXT NOT NULL,"
					+ "title TEXT NOT NULL,"
					+ "url TEXT NOT NULL)";
			String sqlRecent = "CREATE TABLE table_recent(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "icon TEXT NOT NULL,"
					+ "title TEXT NOT NULL,"
					+ "url TEXT NOT NULL,"
					+ "titlechap TEXT NOT NULL)";
			db.execSQL(sqlRead);
			db.execSQL(sqlRecent);
			ContentValues value = new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			value.put("titlechap", "Offline :" + title);
			db.insert("table_recent", null, value);
			db.close();
		}
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			layoutload.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			jModel = new JsoupModel();
			Boolean b = false;
			try {
				// arrImg is filled directly on the worker thread; nothing reads it until
				// onPostExecute.
				jModel.getDLImage(arrImg, path);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				// Any failure counts as a failed load
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutload.setVisibility(View.GONE);
			if (result) {
				tvNum.setText("1/" + arrImg.size());
				// Recording needs both the user preference, which defaults to true, and the
				// caller's "save" flag.
				if (pref.getBoolean("saveRecent", true) && save)
					updateRecent();
				// The adapter and page listener are attached only after a successful load.
				Config();
			}
			super.onPostExecute(result);
		}
	}
}
