/*
 * Shows the chapter list of one comic, fetched by URL through JsoupModel.getChap on a background
 * task and filtered live from the action bar search field. onCreateView finds the views and calls
 * Config, which binds the adapter and click handlers and starts the first load unless one already
 * succeeded. A failed load starts a fresh task until numloadAgain reaches numLoadAgainMax, then
 * reveals the reload button. Tapping a row opens the chapter in one of two viewer activities,
 * chosen by the "screenP" preference.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.ImageActivity;
import nordevo.doctruyen.adapter.ChapAdapter;
import nordevo.doctruyen.model.ChapModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;
import nordevo.doctruyen.screenland.ListImgActivity;

import java.util.ArrayList;

@SuppressLint({ "ValidFragment", "NewApi" })
public class ChapFragment extends Fragment{
	private ListView lvChap;
	private LinearLayout layoutLoad, layoutAgain;
	private Button btLoad;
	private ArrayList <ChapModel> arrChap = new ArrayList<ChapModel>();
	private ChapAdapter chapAdapter;
	private String url;
	private aLoad load;
	private Context context;
	private JsoupModel jModel;
	// numloadAgain counts automatic retries after a failure and is compared with numLoadAgainMax
	// in onPostExecute; if they began at 0 and 3, one failed load plus three retries would run
	// before the reload layout shows.
	private int numloadAgain = PublicVar.numLoadAg, numLoadAgainMax = PublicVar.loadMaxAg;
	// Set only after a successful load; Config skips the automatic load when it is true, so a
	// second onCreateView on the same instance reuses the already filled arrChap instead of
	// appending the chapters twice.
	private boolean LoadOne = false;
	private SharedPreferences pref;
	
	// The system makes the fragment again through this constructor, with the arguments below.
	public ChapFragment(){
	}

	public ChapFragment(String url){
		this.url = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments rather than the field so that an instance rebuilt through the
		// no-argument constructor still has its URL.
		url = getArguments().getString("url");
		View rootView = inflater.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext();
		// The "mydata" preferences are read on each row click to pick the viewer screen.
		pref  = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
		lvChap = (ListView) rootView.findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) rootView.findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		// Config must run after the lookups above, since it binds lvChap and btLoad.
		Config();
		setHasOptionsMenu(true);
		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates through the activity's MenuInflater, not the one passed in; the search field
		// text is then turned white by looking up its inner search_src_text view.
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
				// Returning false leaves the SearchView's own submit handling in place; only the
				// keyboard is hidden here.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Filtering runs on every keystroke, not just on submit.
				chapAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	private void Config(){
		chapAdapter = new ChapAdapter(arrChap, context);
		lvChap.setAdapter(chapAdapter);
		lvChap.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The preference defaults to true, so ImageActivity opens unless "screenP" was
				// stored as false. Both branches read the row through chapAdapter.getItem, so the
				// position refers to the shown, possibly filtered, list.
				if(pref.getBoolean("screenP", true)){
					Intent iImg = new Intent(context, ImageActivity.class);
					iImg.putExtra("url", ((ChapModel) chapAdapter.getItem(position)).getUrl());
					iImg.putExtra("icon", ((ChapModel) chapAdapter.getItem(position)).getIcon());
					iImg.putExtra("titleComic", ((ChapModel) chapAdapter.getItem(position)).getTitleComic());
					iImg.putExtra("urlComic", ((ChapModel) chapAdapter.getItem(position)).getUrlComic());
					iImg.putExtra("title", ((ChapModel) chapAdapter.getItem(position)).getTitle());
					startActivity(iImg);
			        // Must follow startActivity so the slide animation applies to the screen just
			        // started.
			        getActivity().overridePendingTransition(R.anim.right_in , R.anim.left_out);	
				}else{
					Intent iImg = new Intent(context, ListImgActivity.class);
					iImg.putExtra("url", ((ChapModel) chapAdapter.getItem(position)).getUrl());
					iImg.putExtra("icon", ((ChapModel) chapAdapter.getItem(position)).getIcon());
					iImg.putExtra("titleComic", ((ChapModel) chapAdapter.getItem(position)).getTitleComic());
					iImg.putExtra("urlComic", ((ChapModel) chapAdapter.getItem(position)).getUrlComic());
					iImg.putExtra("title", ((ChapModel) chapAdapter.getItem(position)).getTitle());
					startActivity(iImg);
			        getActivity().overridePendingTransition(R.anim.right_in , R.anim.left_out);	
				}
				
			}
		});
		btLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				load = new aLoad();
				// A manual reload resets the retry counter, so failures after this get the full
				// run of automatic retries again; the reset happens before onPostExecute can run,
				// because both run on the main thread.
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				numloadAgain = 0;
			}
		});
		if(!LoadOne){
			load = new aLoad();
			load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(true) interrupts the worker, and a cancelled AsyncTask runs onCancelled instead
		// of onPostExecute, so no views are touched after they are gone.
		if(load != null){
			if(load.getStatus() == AsyncTask.Status.RUNNING){
				load.cancel(true);
			}
		}
	}
	private void hideSoftKeyboard(ActionBarActivity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(), 0);
	}
	// One load attempt; an AsyncTask instance can execute only once, so each retry or reload
	// builds a new one.
	private class aLoad extends AsyncTask<Void, Void, Boolean>{
		// Filled on the worker thread and handed to arrChap on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<ChapModel> arrLoad = new ArrayList<ChapModel>();

		@Override
		protected void onPreExecute() {
			// The spinner shows and the reload button hides for the length of the attempt.
			layoutLoad.setVisibility(View.VISIBLE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			// A new JsoupModel for each attempt; whether the fetch worked is read from isCheckLoad
			// after getChap returns, not from an exception.
			jModel = new JsoupModel(context);
			boolean b = false;
			try {
				// The action bar title is passed to getChap along with the URL. Any exception,
				// including a null activity or title, leaves b false and leads to the retry path.
				jModel.getChap(arrLoad,url, ((ActionBarActivity)getActivity()).getSupportActionBar().getTitle().toString(),false);
				b = jModel.isCheckLoad();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				// An empty but successful result still sets LoadOne, so the list stays empty
				// without a retry.
				if(result){
					LoadOne = true;
					arrChap.addAll(arrLoad);
					chapAdapter.notifyDataSetChanged();
				}else{
					// retry automatically a few times before offering the reload button
					if(numloadAgain < numLoadAgainMax){
						numloadAgain ++;
						// A fresh task for the retry, since this one has already run.
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						// Retries are used up; the reload button now starts the next attempt.
						layoutAgain.setVisibility(View.VISIBLE);
					}
				}	
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			super.onPostExecute(result);
		}
		
	}
}
