/*
 * Lists the chapter entries of one comic, read through JsoupModel.getDLChap from the pathRoot
 * directory, and opens a reader when one is tapped. The comic's URL, icon and HTML title arrive as
 * intent extras, and every one is passed on to the reader. Loading runs in an AsyncTask that fills
 * a private list on the worker thread; on the main thread the result is appended to the adapter's
 * list and the view is notified. A search field in the action bar filters the adapter as the user
 * types. The "screenP" preference, true by default, chooses DLImageActivity; when it is false,
 * ListImgActivity opens instead.
 */
package nordevo.doctruyen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.DLChapAdapter;
import nordevo.doctruyen.model.DLChapModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.screenland.ListImgActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class DLChapActivity extends ActionBarActivity {
	// Values
	private String urlComic, icon, titleComic;
	private ArrayList<DLChapModel> arrDLChap = new ArrayList<DLChapModel>();
	private JsoupModel jModel;
	private DLChapAdapter DLchapAdapter;
	private SharedPreferences pref;

	// Widgets
	private LinearLayout layoutLoad, layoutEmpty;
	private ListView lvDLChap;
	private TextView tvEmpty;

	// Asynctask
	private asLoad load;

	// Ads
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: Config uses the list view and preferences that CreatViewBasic sets up.
		CreatViewBasic();
		Config();

	}

	private void CreatViewBasic() {
		// Requires the launching intent to carry extras; "title" is HTML-decoded to plain text
		// both here and for the action bar.
		urlComic = getIntent().getExtras().getString("urlComic");
		icon = getIntent().getExtras().getString("icon");
		titleComic = Html.fromHtml(getIntent().getExtras().getString("title"))
				.toString();
		pref = getSharedPreferences("mydata", Context.MODE_PRIVATE);
		StartAppSDK.init(
				this,
				pref.getString("devID",
						getResources().getString(R.string.devId)),
				pref.getString("appID",
						getResources().getString(R.string.appId)), true);
		setContentView(R.layout.layout_list);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(
				Html.fromHtml(getIntent().getExtras().getString("title"))
						.toString());

		lvDLChap = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
	}

	private void Config() {
		DLchapAdapter = new DLChapAdapter(arrDLChap, this);
		lvDLChap.setAdapter(DLchapAdapter);
		lvDLChap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// The preference is read on each tap, so changing it takes effect without
				// reopening this screen.
				if (pref.getBoolean("screenP", true)) {
					Intent iDL = new Intent(DLChapActivity.this,
							DLImageActivity.class);
					// pos is a position in the list view, so the entry is looked up through the
					// adapter that backs it.
					iDL.putExtra("url", ((DLChapModel) DLchapAdapter.getItem(pos)).getPath());
					iDL.putExtra("titleComic", titleComic);
					iDL.putExtra("urlComic", urlComic);
					iDL.putExtra("icon", icon);
					iDL.putExtra("title", ((DLChapModel) DLchapAdapter.getItem(pos)).getTitle());
					// Both reader choices receive the same set of extras, including checkDown set
					// to true.
					iDL.putExtra("checkDown", true);
					startActivity(iDL);
				} else {
					Intent iDL = new Intent(DLChapActivity.this,
							ListImgActivity.class);
					iDL.putExtra("url", ((DLChapModel) DLchapAdapter.getItem(pos)).getPath());
					iDL.putExtra("titleComic", titleComic);
					iDL.putExtra("urlComic", urlComic);
					iDL.putExtra("icon", icon);
					iDL.putExtra("title", ((DLChapModel) DLchapAdapter.getItem(pos)).getTitle());
					iDL.putExtra("checkDown", true);
					startActivity(iDL);
				}
			}
		});
		// The task starts right after the adapter is attached, so the list shows empty until
		// onPostExecute appends the results.
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dl_chap, menu);

		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		// The menu item must declare a support SearchView as its action view for this cast to
		// hold.
		final SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(this.getResources().getString(
				R.string.input_search_chap));
		TextView textView = (TextView) mSearchView
				.findViewById(R.id.search_src_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Filtering runs on every keystroke; returning false leaves the SearchView's
				// default handling in place.
				DLchapAdapter.getFilter().filter(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(DLChapActivity.this);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up is routed through onBackPressed so it plays the same exit animation.
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super so this transition replaces the default animation of the finishing
		// activity.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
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

	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding needs a window token, which is taken from the view that currently has focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrDLChap on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<DLChapModel> arrLoad = new ArrayList<DLChapModel>();
		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Created on the worker thread on each run and kept in the field.
			jModel = new JsoupModel(DLChapActivity.this);
			Boolean b = false;
			try {
				String path = getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				// The directory is created before it is scanned; mkdirs simply returns false when
				// it already exists.
				myFoder.mkdirs();

				jModel.getDLChap(arrLoad, path, icon, urlComic, true);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				// Any failure counts as a failed load
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			if (result) {
				// Appends rather than replaces: the task runs once per onCreate, so arrDLChap
				// starts empty.
				arrDLChap.addAll(arrLoad);
				// A successful load with zero entries shows the same "no chapters" message as a
				// failed load.
				if (arrDLChap.size() == 0) {
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nochap);
				} else
					DLchapAdapter.notifyDataSetChanged();
			} else {
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nochap);
			}
			super.onPostExecute(result);
		}
	}
}
