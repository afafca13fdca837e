/*
 * Lists the chapters of one comic that are stored on the device, read by JsoupModel.getDLChap from
 * the pathRoot folder on a background task. onCreateView finds the views and calls Config, which
 * binds the adapter, sets the row click and starts the single load. Tapping a row opens the stored
 * chapter in one of two viewer activities chosen by the "screenP" preference, passing its local
 * path. The search field filters the adapter as the user types, and an ad object follows the
 * fragment's resume and pause.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DLImageActivity;
import nordevo.doctruyen.adapter.DLChapAdapter;
import nordevo.doctruyen.model.DLChapModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.screenland.ListImgActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "NewApi", "ValidFragment" })
public class DLChapActivity extends Fragment{
	// icon is passed to getDLChap exactly as set here.
	private String urlComic, icon = "htpp://sss";
	private DLChapAdapter DLchapAdapter;
	private ArrayList <DLChapModel> arrDLChap = new ArrayList<DLChapModel>();
	private Context context;
	private LinearLayout layoutEmpty, layoutLoad;
	private ListView lvDLChap;
	private JsoupModel jModel;
	private asLoad load;
	private TextView tvEmpty;
	private boolean LoadOne = false;
	private SharedPreferences pref;
	private StartAppAd startAppAd;
	
	// urlComic lives only in this field; it goes to getDLChap and into every chapter Intent.
	public DLChapActivity(String url) {
		this.urlComic = url;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext();
		pref = context.getSharedPreferences("mydata",Context.MODE_PRIVATE);
		// Created once per view and driven from onResume and onPause below.
		startAppAd = new StartAppAd(context);
		lvDLChap = (ListView) rootView.findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) rootView.findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
		
		// Must come after the view lookups, since Config binds lvDLChap and the task touches the
		// load and empty layouts.
		Config();
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.dl_chap, menu);
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.input_search_chap));
		 TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
	     textView.setTextColor(getResources().getColor(R.color.white));

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard((ActionBarActivity)getActivity());
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Filters on every keystroke; returning false keeps the SearchView's default
				// handling.
				DLchapAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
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
	private void Config(){
		DLchapAdapter = new DLChapAdapter(arrDLChap, context);
		lvDLChap.setAdapter(DLchapAdapter);
		lvDLChap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// With "screenP" missing or true, DLImageActivity opens; otherwise
				// ListImgActivity. The row comes from the adapter so the position matches the
				// filtered list.
				if(pref.getBoolean("screenP", true)){
					Intent iDL = new Intent(context, DLImageActivity.class);
					// The local file path travels under the same "url" key that ChapFragment fills
					// with a web address, so each viewer screen takes either.
					iDL.putExtra("url", ((DLChapModel) DLchapAdapter.getItem(position)).getPath());
					iDL.putExtra("titleComic", "aa");
					iDL.putExtra("urlComic",urlComic);
					iDL.putExtra("icon", "fuck");
					iDL.putExtra("title", ((DLChapModel) DLchapAdapter.getItem(position)).getTitle());
					// checkDown and save are fixed for every stored chapter, whichever viewer
					// opens.
					iDL.putExtra("checkDown", true);
					iDL.putExtra("save", false);
					startActivity(iDL);
					
				}else{
					Intent iDL = new Intent(context, ListImgActivity.class);
					iDL.putExtra("url", ((DLChapModel) DLchapAdapter.getItem(position)).getPath());
					iDL.putExtra("titleComic", "aa");
					iDL.putExtra("urlComic",urlComic);
					iDL.putExtra("icon", "fuck");
					iDL.putExtra("title", ((DLChapModel) DLchapAdapter.getItem(position)).getTitle());
					iDL.putExtra("checkDown", true);
					iDL.putExtra("save", false);
					startActivity(iDL);
				}
			}
		});
		
		// After a successful load LoadOne blocks a second load, so a rebuilt view keeps arrDLChap
		// without duplicating it.
		if(!LoadOne){
			load = new asLoad();
			load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	private void hideSoftKeyboard(ActionBarActivity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}
	// Single load of the stored chapters; unlike ChapFragment there is no retry, and failure goes
	// straight to the empty message.
	private class asLoad extends AsyncTask<Void, Void, Boolean>{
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
			
			jModel = new JsoupModel(context);
			boolean b = false;
			try {
				// The root folder is created before listing so getDLChap sees an existing
				// directory; mkdirs simply returns false if it is already there.
				String path = getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				jModel.getDLChap(arrLoad, path,icon,urlComic, true);
				b = jModel.isCheckLoad();
				
				
			} catch (Exception e) {
				// Any exception counts as a failed load and leads to the nochap message.
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			// Success with zero chapters and failure end the same way, with the empty layout and
			// nochap text; only a non-empty list notifies the adapter.
			if(result){
				LoadOne = true;
				arrDLChap.addAll(arrLoad);
				if(arrDLChap.size() ==0){
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.nochap);
				}else{
					DLchapAdapter.notifyDataSetChanged();
				}
				
			}else{
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.nochap);
			}
			
			
			super.onPostExecute(result);
		}
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(load != null){
			// Cancelling keeps onPostExecute from running against views that have been destroyed.
			if(load.getStatus() == AsyncTask.Status.RUNNING){
				load.cancel(true);
			}
		}
	}
	
	
}
