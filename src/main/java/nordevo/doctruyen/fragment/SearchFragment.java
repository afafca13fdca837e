/*
 * Shows search results for a query string in a list, fetching them on a background task as soon as
 * the view is built. The query travels through the fragment arguments into onCreateView, and
 * Config wires the list and the retry button before starting the first aLoad. aLoad fetches
 * results through JsoupModel, then either shows them or, after failed runs restart themselves up
 * to numLoadAgainMax times, shows the no-results message or the retry panel depending on
 * JsoupModel's empty flag. Tapping a result opens DetailActivity with its title and url and
 * sometimes shows an ad.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.SearchAdapter;
import nordevo.doctruyen.model.SearchModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
public class SearchFragment extends Fragment {

	private Context context;
	private ListView lvSearch;
	private SearchAdapter searchAdapter;
	private ArrayList<SearchModel> arrSearch = new ArrayList<SearchModel>();
	private String text;
	private LinearLayout layoutLoad, layoutAgain, layoutEmpty;
	private TextView tvEmpty;
	private Button btLoad;
	private aLoad load;
	// Replaced by each aLoad run on the worker thread and read in onPostExecute, so the empty
	// check uses the flags of the most recent run.
	private JsoupModel jModel;
	// numloadAgain counts automatic retries after failed loads and is compared with
	// numLoadAgainMax in onPostExecute.
	private int numloadAgain = PublicVar.numLoadAg, numLoadAgainMax = PublicVar.loadMaxAg;
	private StartAppAd startAppAd;

	// The system makes the fragment again through this constructor, with the arguments below.
	public SearchFragment() {
	}

	public SearchFragment(String text) {
		super();
		this.text = text;
		Bundle args = new Bundle();
		args.putString("text", text);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The text field is null in a recreated fragment, so the query is always taken from the
		// arguments.
		text = getArguments().getString("text");
		View rootView = inflater
				.inflate(R.layout.layout_list, container, false);
		// This context feeds the adapter, the ad object and the intents below.
		context = rootView.getContext();
		startAppAd = new StartAppAd(context);
		lvSearch = (ListView) rootView.findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) rootView
				.findViewById(R.id.layoutLoadAgain);
		layoutEmpty = (LinearLayout) rootView.findViewById(R.id.load_empty);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
		Config();
		return rootView;
	}

	private void Config() {
		searchAdapter = new SearchAdapter(arrSearch, context);
		lvSearch.setAdapter(searchAdapter);

		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent iDe = new Intent(context, DetailActivity.class);
				// No header or footer is added to this list, so the click position indexes
				// arrSearch directly.
				iDe.putExtra("title", arrSearch.get(position).getTitle());
				iDe.putExtra("url", arrSearch.get(position).getUrl());
				startActivity(iDe);
				// nextInt(5) returns 0 to 4, so an ad shows on about one click in five; loadAd
				// then prepares the next one.
				if(new Random().nextInt(5)==1)
				{
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});

		btLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Starting over with numloadAgain at 0 gives the manual retry the full run of
				// automatic retries again.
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
		// A cancelled AsyncTask skips onPostExecute, so the task does not touch views that are
		// gone.
		if (load != null)
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				load.cancel(true);
			}
	}

	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrSearch on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<SearchModel> arrLoad = new ArrayList<SearchModel>();
		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			jModel = new JsoupModel();
			try {
				// getSearch fills this run's arrLoad; the result follows JsoupModel's load flag.
				jModel.getSearch(arrLoad, text);
				return jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
				// Marking the result as not empty makes a run of exceptions end on the retry panel
				// rather than the no-results message.
				jModel.setCheckEmpty(false);
				return false;

			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);

				if (result) {
					arrSearch.addAll(arrLoad);
					searchAdapter.notifyDataSetChanged();
				} else {
					// For example, with numloadAgain at 0 and a maximum of 3, three failures each
					// start another run and the fourth shows a panel.
					if (numloadAgain < numLoadAgainMax) {
						numloadAgain++;
						load = new aLoad();
						load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {

						if (jModel.isCheckEmpty()) {
							layoutEmpty.setVisibility(View.VISIBLE);
							tvEmpty.setText(context.getResources().getString(
									R.string.nosearch));
						} else {

							layoutAgain.setVisibility(View.VISIBLE);

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

}
