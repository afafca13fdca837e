/*
 * Shows the page images of one chapter. onCreate reads the chapter and comic data from the intent
 * extras and builds the views. Config then binds the adapter to arrImg and starts an asLoad task,
 * which fetches page addresses through JsoupModel in the background. On success the pages are
 * appended to arrImg and updateRecent records the chapter in the recent table. On failure the task
 * relaunches itself until a retry counter reaches its limit, and then a reload button is shown;
 * the ad object follows the activity's resume and pause.
 */
package nordevo.doctruyen.screenland;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ListImgActivity extends ActionBarActivity {
	/**
	 * checkDown makes the loader use getDLImage instead of getImage and labels the recent entry
	 * Offline; save is false only when the caller passes it so, and then updateRecent never runs.
	 */
	private boolean checkDown,save;
	private JsoupModel jModel;
	private String url,title;
	private ListView lvImg;
	private ImgSreenLandAdapter imgAdapter;
	private ArrayList<String> arrImg = new ArrayList<>();
	private asLoad load;
	private LinearLayout layoutload,layoutloadAgain;
	private Button btLoad;
	private int numloadAgain=PublicVar.numLoadAg,numloadAgainMax=PublicVar.loadMaxAg;
	private String titleComic,urlComic,iconComic;
	private SharedPreferences pref;
	private StartAppAd startAppAd=new StartAppAd(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url=getIntent().getExtras().getString("url");
		checkDown=getIntent().getExtras().getBoolean("checkDown", false);
		titleComic=getIntent().getExtras().getString("titleComic");
		urlComic=getIntent().getExtras().getString("urlComic");
		iconComic=getIntent().getExtras().getString("icon");
		title=getIntent().getExtras().getString("title");
		save=getIntent().getExtras().getBoolean("save", true);
		CreatViewBasic();
		Config();
	}
	private void CreatViewBasic() {
		getSupportActionBar().hide();
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		// The SDK ids come from the saved preferences and fall back to the string resources when
		// no value is stored.
		StartAppSDK.init(this, pref.getString("devID", getResources().getString(R.string.devId)), pref.getString("appID", getResources().getString(R.string.appId)),true);
		setContentView(R.layout.layout_list);
		lvImg=(ListView)findViewById(R.id.lvAll);
		layoutload=(LinearLayout)findViewById(R.id.layout_load);
		layoutloadAgain=(LinearLayout)findViewById(R.id.layoutLoadAgain);
		btLoad=(Button)findViewById(R.id.btLoadAgain);
		
	}
	private void Config() {
		// The loader hands its pages to arrImg, and the list refreshes, only after a successful
		// load.
		imgAdapter=new ImgSreenLandAdapter(this, arrImg,this);
		lvImg.setAdapter(imgAdapter);
		btLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				load=new asLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// The counter is reset after the task starts, but the task reads it only in
				// onPostExecute on the main thread, which cannot run before this handler returns,
				// so the new run gets the full number of automatic retries.
				numloadAgain=0;
				
			}
		});
		load=new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private class asLoad extends AsyncTask<Void,Void,Boolean>{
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
			jModel=new JsoupModel();
			Boolean b;
			try {
				// Each run fills its own fresh arrLoad, so a retry never carries pages over from a
				// failed attempt; an exception is treated like a false isCheckLoad and leads to
				// the retry path.
				if (checkDown) {
					jModel.getDLImage(arrLoad, url);
				}else {
					jModel.getImage(arrLoad, url);
				}
				b=jModel.isCheckLoad();
			} catch (Exception e) {
				b=false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutload.setVisibility(View.GONE);
				layoutloadAgain.setVisibility(View.GONE);
				if (result) {
					arrImg.addAll(arrLoad);
					imgAdapter.notifyDataSetChanged();
					// The chapter is recorded only when both the stored saveRecent preference
					// (true when unset) and the intent's save extra (true when absent) allow it.
					if (pref.getBoolean("saveRecent", true) && save) {
						updateRecent(checkDown);
					}
				}else {
					// For example, with numloadAgain starting at 0 and a limit of 2: the first
					// failure makes it 1 and relaunches, the second makes it 2 and relaunches, and
					// the third finds 2 not below 2 and shows the reload layout, so there are
					// three attempts in all.
					if (numloadAgain<numloadAgainMax) {
						numloadAgain++;
						load=new asLoad();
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
	/**
	 * add comic recent reades
	 * @param checkOff
	 */
	private void updateRecent(boolean checkOff) {
		// The titlechap column stores this source label followed by the chapter title.
		String titleOff;
		if(checkOff)
			titleOff="Offline :";
		else
			titleOff="Online :";
		String path=getResources().getString(R.string.pathRoot);
		File myFoder=new File(path);
		// The root folder is created first so that the fallback path below can create the database
		// file inside it.
		myFoder.mkdirs();
		try {
			SQLiteDatabase db=SQLiteDatabase.openDatabase(path+"data2.db", null, SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor=db.query("table_recent", null, "url = ?", new String[]{urlComic}, null, null, null);
			ContentValues value=new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			value.put("titlechap", titleOff+title);
			// A comic already present is deleted and inserted again instead of updated, so it gets
			// a new AUTOINCREMENT _id higher than every earlier row, and exactly one row for that
			// url remains.
			if(cursor.getCount()==0){//not comic
				db.insert("table_recent", null, value);
			}else{//update
				db.delete("table_recent", "url = ? ", new String[]{urlComic});
				db.insert("table_recent", null, value);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			// Any failure above, such as a missing database file, lands here: the file is opened
			// with create permission, both tables are created, and the entry is inserted as the
			// first recent row.
			SQLiteDatabase db=SQLiteDatabase.openDatabase(path+"data2.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
			String sqlRead="CREATE TABLE table_read(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL)";
			String sqlRecent="CREATE TABLE table_recent(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, icon TEXT NOT NULL,title TEXT NOT NULL,url TEXT NOT NULL,titlechap TEXT NOT NULL)";
			db.execSQL(sqlRead);
			db.execSQL(sqlRecent);
			ContentValues value=new ContentValues();
			value.put("icon", iconComic);
			value.put("title", titleComic);
			value.put("url", urlComic);
			value.put("titlechap", titleOff+title);
			db.insert("table_recent", null, value);
			db.close();
		}
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // The ad object is passed each resume and pause of the activity.
	    startAppAd.onResume();
	}
	@Override
	public void onPause() {
	    super.onPause();
	    startAppAd.onPause();
	}
	
}
