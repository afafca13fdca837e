/*
 * Shows a list of items fetched from the URL stored in the fragment's arguments, and opens
 * DetailActivity for a tapped item. onCreateView reads the URL and binds the views, then Config
 * attaches NewAdapter over arrNew and starts the first aLoad. Each aLoad shows the loading layout
 * and has a fresh JsoupModel fill the task's own list from the URL on a worker thread. Back on the
 * main thread it either appends the results to arrNew or starts another aLoad until the retry
 * count reaches its limit. After that, JsoupModel's empty flag chooses between the empty message
 * and a retry button that resets the count.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.NewAdapter;
import nordevo.doctruyen.model.NewModel;
import nordevo.doctruyen.progress.JsoupModel;
import nordevo.doctruyen.progress.PublicVar;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint({ "ValidFragment", "NewApi" })
public class NewFragment extends Fragment {
	private ListView lvNew;
	private ArrayList<NewModel> arrNew = new ArrayList<NewModel>();
	private NewAdapter newAdapter;
	private Context context;
	private LinearLayout layoutLoad;
	private LinearLayout layoutEmpty;
	private aLoad load;
	private JsoupModel jModel;
	// Counts automatic retries against numLoadAgainMax. With a start of 0 and a maximum of 2, a
	// failing source is loaded three times (the counter goes 0 to 1, then 1 to 2, then 2 is not
	// below 2) before a layout is shown.
	private int numloadAgain = PublicVar.numLoadAg;
	private int numLoadAgainMax = PublicVar.loadMaxAg;
	private LinearLayout layoutAgain;
	private Button btLoad;
	private TextView tvEmpty;
	private String url;
	private StartAppAd startAppAd;

	// The system makes the fragment again through this constructor, with the arguments below.
	public NewFragment() {
	}

	public NewFragment(String url) {
		this.url = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needs arguments holding "url", as the one-argument constructor sets them, and a host
		// that is an ActionBarActivity for the cast below.
		url = getArguments().getString("url");
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.new2);
		View rootView = inflater.inflate(R.layout.layout_list, container, false);
		context = rootView.getContext();
		startAppAd = new StartAppAd(context);
		lvNew = (ListView) rootView.findViewById(R.id.lvAll);
		layoutLoad = (LinearLayout) rootView.findViewById(R.id.layout_load);
		layoutAgain = (LinearLayout) rootView
				.findViewById(R.id.layoutLoadAgain);
		layoutEmpty = (LinearLayout) rootView.findViewById(R.id.load_empty);
		btLoad = (Button) rootView.findViewById(R.id.btLoadAgain);
		tvEmpty = (TextView) rootView.findViewById(R.id.tvEmpty);
		Config();
		return rootView;
	}

	@SuppressLint("NewApi")
	private void Config() {
		// The adapter is built over arrNew itself, so rows appear only when arrNew grows and
		// notifyDataSetChanged is called.
		newAdapter = new NewAdapter(arrNew, context);
		lvNew.setAdapter(newAdapter);
		lvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent iDe = new Intent(context, DetailActivity.class);
				iDe.putExtra("title", arrNew.get(position).getTitle());
				iDe.putExtra("url", arrNew.get(position).getUrl());
				startActivity(iDe);
				// nextInt(5) returns 0 to 4, so an ad shows on about one tap in five, and the next
				// ad is loaded right after.
				if (new Random().nextInt(5) == 1) {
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
				// A new task is made each time because an AsyncTask runs only once. Resetting the
				// counter after execute works because onPostExecute reads it later on the main
				// thread.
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
		// Only the latest task is held. Cancelling it keeps its onPostExecute from touching views
		// that are gone.
		if (load != null)
			if (load.getStatus() == AsyncTask.Status.RUNNING) {
				load.cancel(true);
			}
	}

	private class aLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrNew on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<NewModel> arrLoad = new ArrayList<NewModel>();

		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			layoutAgain.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean b = false;
			jModel = new JsoupModel();
			try {
				jModel.getNew(arrLoad, url);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
				// Clearing the empty flag makes an exception end in the retry layout rather than
				// the empty message once retries run out.
				jModel.setCheckEmpty(b);
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				layoutLoad.setVisibility(View.GONE);
				layoutAgain.setVisibility(View.GONE);
				if (result) {
					arrNew.addAll(arrLoad);
					newAdapter.notifyDataSetChanged();
				} else {
					// Retry automatically a few times before showing the empty or retry layout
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
