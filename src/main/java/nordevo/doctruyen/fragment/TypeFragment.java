/*
 * Shows a paged list of items for a url, fetching page after page on background tasks. The url and
 * title arrive through fragment arguments; onCreateView sets the action bar title, and Config
 * wires the list, a progress-bar footer, the scroll listener and the retry button before starting
 * the first aLoad. Each aLoad requests url plus "?page=" and numload and appends the rows; on
 * success it chains the next page until numload passes numLoadMax, after which loadFinish lets
 * scrolling start each further page. Failed pages are retried up to numLoadAgainMax times; after
 * that the footer is removed, and the retry panel shows only if no page ever loaded.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.TypeAdpater;
import nordevo.doctruyen.model.TypeModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
public class TypeFragment extends Fragment {

	private Context context;
	private ListView lvType;
	private TypeAdpater typeAdapter;
	private ArrayList<TypeModel> arrType = new ArrayList<TypeModel>();
	private String url;
	private ProgressBar loadmore;
	private LinearLayout layoutLoad, layoutAgain;
	private Button btLoad;
	private aLoad load;
	private JsoupModel jModel;
	// loadOne turns true after the first successful page; loadFinish is true only when no load is
	// running and automatic chaining has ended, and it gates the scroll listener.
	private boolean loadOne = false, loadFinish = false;
	// numload is the page number of the next request; numloadAgain counts retries of the current
	// page.
	private int numload = PublicVar.numload, numLoadMax = PublicVar.loadMax, numloadAgain = PublicVar.numLoadAg,
			numLoadAgainMax = PublicVar.loadMaxAg;
	private String title;
	private StartAppAd startAppAd;

	// The system makes the fragment again through this constructor, with the arguments below.
	public TypeFragment() {
	}

	public TypeFragment(String url, String title) {
		super();
		this.url = url;
		this.title = title;
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", title);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the arguments because the fields are null in a recreated fragment; the title
		// cast requires the host to be an ActionBarActivity.
		url = getArguments().getString("url");
		title = getArguments().getString("title");
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				title);
		View rootView = inflater
				.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext();
		startAppAd = new StartAppAd(context);
		lvType = (ListView) rootView.findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) rootView
				.findViewById(R.id.layoutLoadAgain);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		// The progress bar sits below the rows as a footer while more pages may come.
		loadmore = new ProgressBar(context);
		Config();
		return rootView;
	}

	private void Config() {
		// The footer is added before setAdapter, which older Android versions require, and passing
		// false keeps it from being selected.
		lvType.addFooterView(loadmore, null, false);

		typeAdapter = new TypeAdpater(arrType, context);
		lvType.setAdapter(typeAdapter);

		lvType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent iDe = new Intent(context, DetailActivity.class);
				// The footer comes after all rows, so the click position still indexes arrType.
				iDe.putExtra("title", arrType.get(position).getTitle());
				iDe.putExtra("url", arrType.get(position).getUrl());
				startActivity(iDe);
				if(new Random().nextInt(5)==1)
				{
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});

		lvType.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the list is within 10 items of its end
				int lastitem = firstVisibleItem + visibleItemCount + 10;
				// For example, first 5, visible 8, total 20 gives 23 > 20, so a load starts if
				// loadFinish allows it.
				if (lastitem > totalItemCount && loadFinish) {
					load = new aLoad();
					load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// numload is unchanged, so this retries the same page that failed.
				load = new aLoad();
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				numloadAgain = 0;
			}
		});

		load = new aLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (load != null)
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				load.cancel(true);
			}
	}

	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrType on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<TypeModel> arrLoad = new ArrayList<TypeModel>();
		@Override
		protected void onPreExecute() {
			// onPreExecute runs at once on the calling thread, so clearing loadFinish here stops
			// the scroll listener from starting a second load while this one runs.
			loadFinish = false;
			layoutAgain.setVisibility(View.GONE);
			// The full-screen loader only covers the first page; later pages show just the footer.
			if (loadOne == false) {
				layoutLoad.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			jModel = new JsoupModel();
			try {
				// For example, a url ending in "list" with numload 2 requests "list?page=2".
				String link = url + "?page=" + numload;
				jModel.getType(arrLoad, link);
				return jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				if (result) {
					loadOne = true;
					arrType.addAll(arrLoad);
					typeAdapter.notifyDataSetChanged();
					// Each page gets its own full set of retries.
					numloadAgain = 0;
					numload++;
					// For example, with numload starting at 1 and numLoadMax at 3, pages 1 to 3
					// load one after another without scrolling.
					if (numload <= numLoadMax) {
						loadFinish = false;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						loadFinish = true;
					}
				} else {
					if (numloadAgain < numLoadAgainMax) {
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// Once rows have loaded, or the model reports an empty result, they stay
						// on screen without the retry panel.
						if (loadOne == false && jModel.isCheckEmpty() == false) {
							layoutAgain.setVisibility(View.VISIBLE);
						}
						// loadFinish stays false after a failed run, so scrolling starts no more
						// loads after the footer is removed.
						lvType.removeFooterView(loadmore);
					}

				}

			} catch (Exception e) {
				// Failures while updating views are only logged, leaving the list as it is.
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

}
