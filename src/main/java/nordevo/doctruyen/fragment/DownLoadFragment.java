/*
 * An activity that lists the comics saved on the device, read by JsoupModel.getDownLoad from the
 * pathRoot folder on a background task, with live filtering from the search field. onCreate sets
 * up the action bar, preferences and the ad SDK, inflates the list layout and calls Config, which
 * binds the adapter and click handler and starts the load. Tapping a comic opens the
 * activity.DLChapActivity screen with that comic's URL, icon and title. Back and the home button
 * both leave with the reverse slide animation.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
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
import nordevo.doctruyen.adapter.DownLoadAdapter;
import nordevo.doctruyen.model.DownLoadModel;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class DownLoadFragment extends ActionBarActivity{
	private ListView lvDL;
	private Context context;
	private LinearLayout layoutEmpty, layoutLoad;
	private TextView tvEmpty;
	private asLoad load;
	private JsoupModel jModel;
	private ArrayList<DownLoadModel> arrDL = new ArrayList<DownLoadModel>();
	private DownLoadAdapter dlAdapter;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private StartAppAd startAppAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.downloaded);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		startAppAd = new StartAppAd(context);
		pref = getSharedPreferences("mydata", Context.MODE_PRIVATE);
		editor = pref.edit();
		// The ad SDK ids come from the "devID" and "appID" preferences, falling back to string
		// resources when they are absent.
		StartAppSDK.init(this, pref.getString("devID",getResources().getString(R.string.devId)),pref.getString("appID", getResources().getString(R.string.appId)), true);
		setContentView(R.layout.layout_list);
		lvDL = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		// Config runs after setContentView and the lookups, since it binds lvDL and the task shows
		// the load and empty layouts.
		Config();
	}
	
	private void Config(){
		dlAdapter = new DownLoadAdapter(arrDL, context,this,false);
		lvDL.setAdapter(dlAdapter);
		lvDL.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The Intent carries the comic URL, icon and title from the adapter row, so a
				// filtered list still opens the tapped comic.
				Intent iDL = new Intent(context, nordevo.doctruyen.activity.DLChapActivity.class);
				iDL.putExtra("urlComic", ((DownLoadModel) dlAdapter.getItem(position)).getUrl());
				
				iDL.putExtra("icon", ((DownLoadModel) dlAdapter.getItem(position)).getIcon());
				iDL.putExtra("title", ((DownLoadModel) dlAdapter.getItem(position)).getTitle());
				startActivity(iDL);
				// show an interstitial ad on roughly one in ten openings
				Random ran = new Random();
				// nextInt(10) yields 0 to 9, so matching 1 happens with probability 1/10; loadAd
				// is called right after showAd.
				if(ran.nextInt(10) == 1){
					startAppAd.showAd(); 
					startAppAd.loadAd();
				}
		        // Applies to the activity just started, sliding it in from the right.
		        overridePendingTransition(R.anim.right_in , R.anim.left_out);	
			}
		});
		// No LoadOne guard here: each onCreate loads the list afresh into a new arrDL.
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // Runs after super.onBackPressed so the closing screen gets the reverse slide.
        this.overridePendingTransition(R.anim.right_out , R.anim.left_in);	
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
	
	/**
	 * Single load of the saved comics; there is no retry, and any failure shows the nocomic
	 * message.
	 */
	private class asLoad extends AsyncTask<Void, Void, Boolean>{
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
			
			// Built without a Context, unlike the chapter screens.
			jModel = new JsoupModel();
			boolean b = false;
			try {
				String path = context.getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				// Ensures the root folder exists before listing; when it already exists mkdirs
				// returns false and nothing changes.
				myFoder.mkdirs();
				jModel.getDownLoad(arrLoad, path);
				b = jModel.isCheckLoad();
				
				
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			// An empty successful result and a failure both show the nocomic text; the adapter is
			// notified only when comics were found.
			if(result){
				arrDL.addAll(arrLoad);
				if(arrDL.size() ==0){
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nocomic);
				}else{
					dlAdapter.notifyDataSetChanged();
				}
				
			}else{
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nocomic);
			}
			
			
			super.onPostExecute(result);
		}
		
	}
	private void hideSoftKeyboard(ActionBarActivity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Routing the home button through onBackPressed gives it the same finish and animation
			// as the back key.
			this.onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.download_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		final SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.input_search));
		 TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
	     textView.setTextColor(getResources().getColor(R.color.white));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard(DownLoadFragment.this);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters on each keystroke; returning false keeps the SearchView's default
				// behaviour.
				dlAdapter.getFilter().filter(newText);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	
}
