/*
 * An activity listing the stories that JsoupModel.getRead collects from the folder named by
 * R.string.pathRoot, with search filtering and a clear-all action. onCreate sets up the action
 * bar, the ad SDK and the views, then Config binds ReadAdapter over arrRead and starts asLoad.
 * asLoad fills its own list on a worker thread and hands it to arrRead on the main thread. Search
 * text goes to the adapter's filter, and taps read their item through the adapter. The remove menu
 * item opens DialogRemove, whose confirm button deletes every row of table_read in data2.db and
 * empties the list.
 */
package nordevo.doctruyen.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.ReadAdapter;
import nordevo.doctruyen.model.ReadModel;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class ReadFragment extends ActionBarActivity {
	private ListView lvRead;
	private ArrayList<ReadModel> arrRead = new ArrayList<ReadModel>();
	private ReadAdapter readAdapter;
	private Context context;
	private LinearLayout layoutLoad;
	private LinearLayout layoutEmpty;
	private asLoad load;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private JsoupModel jModel;
	private TextView tvEmpty;
	private StartAppAd startAppAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.read);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		startAppAd = new StartAppAd(context);

		// devID and appID stored in "mydata" take precedence over the string resources.
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		editor = pref.edit();
		StartAppSDK.init(this,
				pref.getString("devID", getResources().getString(R.string.devId)),
				pref.getString("appID", getResources().getString(R.string.appId)),
				true);
		// layout_list is the same layout NewFragment inflates; this screen uses only its list,
		// loading and empty parts.
		setContentView(R.layout.layout_list);
		lvRead = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		Config();
	}

	@SuppressLint("NewApi")
	private void Config() {
		readAdapter = new ReadAdapter(arrRead, context);
		lvRead.setAdapter(readAdapter);
		lvRead.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent iDe = new Intent(context, DetailActivity.class);
				// The item comes from readAdapter.getItem rather than arrRead, so the position is
				// resolved by the adapter that draws the list and also owns the search filter.
				iDe.putExtra("title", ((ReadModel) readAdapter.getItem(position))
						.getTitle());
				iDe.putExtra("url",
						((ReadModel) readAdapter.getItem(position)).getUrl());
				startActivity(iDe);
				// About one tap in five shows an ad and then loads the next one.
				if (new Random().nextInt(5) == 1) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				overridePendingTransition(R.anim.right_in, R.anim.left_out);

			}
		});
		load = new asLoad();
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// right_out and left_in mirror the right_in and left_out pair used when a detail screen
		// opens.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad object follows this activity's resume and pause.
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus must be non-null here. This is called on search submit, while the search
		// field holds focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.actionRemove:
			// The dialog shows itself from its constructor, so no reference is kept.
			new DialogRemove(context);
			break;
		default:
			break;
		}
		// Every case, including home, also passes the item on to the superclass and returns its
		// result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.read_menu, menu);
		// read_menu must contain actionSearch with a SearchView as its action view, or the lookups
		// and cast below fail.
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.input_search));
		TextView textView = (TextView) mSearchView
				.findViewById(R.id.search_src_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Each change of text refilters the adapter; returning false leaves the
						// default handling in place.
						readAdapter.getFilter().filter(newText);
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						hideSoftKeyboard(ReadFragment.this);
						return false;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	private void removeData() {
		String path = context.getResources().getString(R.string.pathRoot);
		File myFoder = new File(path);
		// The folder is made first. OPEN_READWRITE without the create flag still throws if
		// data2.db itself is absent, and the empty catch then leaves the list as it was.
		myFoder.mkdirs();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null,
					SQLiteDatabase.OPEN_READWRITE);
			// A null where clause deletes every row of table_read.
			db.delete("table_read", null, null);
			db.close();
			// The in-memory list is cleared only after the delete succeeded, so the screen matches
			// the table.
			arrRead.clear();
			readAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	private class DialogRemove extends Dialog {
		public DialogRemove(Context context) {
			super(context);
			// requestWindowFeature must come before setContentView. The dialog is not cancellable,
			// so only the two buttons close it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_remove);
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();
			Button btRemove = (Button) findViewById(R.id.btRemove);
			btRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeData();
					dismiss();
				}
			});
			Button btCan = (Button) findViewById(R.id.btCancel);
			btCan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			TextView tvRemove = (TextView) findViewById(R.id.tvRemoveData);
			tvRemove.setText(getResources().getString(R.string.ready_remove) + ":"
					+ getResources().getString(R.string.read));
		}
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrRead on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<ReadModel> arrLoad = new ArrayList<ReadModel>();

		@Override
		protected void onPreExecute() {
			layoutLoad.setVisibility(View.VISIBLE);
			layoutEmpty.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean b = false;
			jModel = new JsoupModel();
			try {
				// Makes sure the folder exists before getRead reads from it.
				String path = context.getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				jModel.getRead(arrLoad, path);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			// An empty table and a failed load both show "noread".
			if (result) {
				arrRead.addAll(arrLoad);
				// Only Config starts asLoad, once per activity, so arrRead held nothing before
				// addAll and its size is the count this load produced.
				if (arrRead.size() == 0) {
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.noread);
				} else {

					readAdapter.notifyDataSetChanged();
				}
			} else {
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.noread);
			}
			super.onPostExecute(result);
		}

	}

}
