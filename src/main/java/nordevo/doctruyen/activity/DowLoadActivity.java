/*
 * Lists the comics saved on the device under the app's root folder and opens the chapter list of
 * the one tapped. onCreate starts the ad SDK and builds the views, then Config wires the adapter
 * and click handler before it starts asLoad. asLoad scans the folder on a worker thread and hands
 * its results to arrDL, the list the adapter shows. The search box filters the adapter as the user
 * types, and the ad object follows the activity's resume and pause.
 */
package nordevo.doctruyen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.DownLoadAdapter;
import nordevo.doctruyen.model.DownLoadModel;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class DowLoadActivity extends ActionBarActivity {
	private ListView lvDL;
	private LinearLayout layoutEmpty, layoutLoad;
	private TextView tvEmpty;

	private DownLoadAdapter dlAdapter;

	private asLoad load;
	private ArrayList<DownLoadModel> arrDL = new ArrayList<DownLoadModel>();
	private JsoupModel jModel;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private StartAppAd startAppAd;

	private boolean checkOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored devID and appID override the ids built into the resources, and each falls back to
		// its resource string when it was never saved.
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		editor = pref.edit();
		StartAppSDK.init(this,
				pref.getString("devID", getResources().getString(R.string.devId)),
				pref.getString("appID", getResources().getString(R.string.appId)),
				true);
		// checkOff comes from the caller and is also passed to the adapter; the splash ad shows
		// only when it is true.
		checkOff = getIntent().getExtras().getBoolean("checkOff", false);
		if (checkOff){
			StartAppAd.showSplash(this, savedInstanceState,
					new SplashConfig()
							.setTheme(SplashConfig.Theme.DEEP_BLUE)
			);
		}


		CreateViewBasic();

	}

	/**
	 * Action bar setup runs before setContentView, and the views are looked up after it; Config
	 * must run last because it uses lvDL and the two layouts.
	 */
	private void CreateViewBasic() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.downloaded);
		setContentView(R.layout.layout_list);
		startAppAd = new StartAppAd(this);
		lvDL = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		Config();
	}

	private void Config() {
		// The adapter is built over arrDL itself, so new rows reach the list by appending to arrDL
		// and calling notifyDataSetChanged.
		dlAdapter = new DownLoadAdapter(arrDL, this, this, checkOff);
		lvDL.setAdapter(dlAdapter);
		lvDL.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent iDL = new Intent(DowLoadActivity.this,
						DLChapActivity.class);
				// The url, icon and title of the adapter's item at the tapped position are passed
				// as extras for DLChapActivity to read.
				iDL.putExtra("urlComic", ((DownLoadModel) dlAdapter.getItem(position)).getUrl());
				iDL.putExtra("icon", ((DownLoadModel) dlAdapter.getItem(position)).getIcon());
				iDL.putExtra("title", ((DownLoadModel) dlAdapter.getItem(position)).getTitle());
				startActivity(iDL);
				Random r = new Random();
				// nextInt(10) returns 0 to 9 and only a draw of 1 shows the ad, so about one tap
				// in ten shows one; loadAd then fetches the next ad.
				int itest = r.nextInt(10);
				if (itest == 1){
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		load = new asLoad();
		// The thread pool executor lets this scan run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrDL on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<DownLoadModel> arrLoad = new ArrayList<DownLoadModel>();

		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			jModel = new JsoupModel();
			Boolean b;
			try {
				String path = getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				// mkdirs creates the root folder on first run so the scan has a directory to read,
				// and does nothing if the folder exists.
				myFoder.mkdirs();
				jModel.getDownLoad(arrLoad, path);

				// Success is whatever the model reports after the scan; any exception, including
				// one from the resources or the folder, counts as failure.
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			layoutLoad.setVisibility(View.GONE);
			if (result) {
				arrDL.addAll(arrLoad);
				// An empty successful scan ends at the same no-comic message as a failure; only a
				// non-empty result refreshes the list.
				if (arrDL.size() == 0) {
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nocomic);
				} else {
					dlAdapter.notifyDataSetChanged();
				}

			} else {
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nocomic);
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// After onBackPressed the case falls through to super, so the up arrow also plays the back
		// animation set in onBackPressed.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.download_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		SearchView mSearchView = (SearchView) searchItem.getActionView();

		mSearchView.setQueryHint(getResources().getString(R.string.input_search));
		TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				dlAdapter.getFilter().filter(newText);
				// Returning false from both listeners keeps the SearchView's own handling, and
				// each keystroke reruns the adapter's filter.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(DowLoadActivity.this);
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The window token comes from the view that has focus, and the keyboard is hidden with no
		// flags.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// right_out and left_in reverse the right_in and left_out pair played when a chapter list
		// opens.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The ad object is told of each resume and pause so it follows the activity's lifecycle.
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

}
