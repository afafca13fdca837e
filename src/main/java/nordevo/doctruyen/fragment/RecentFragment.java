/*
 * An activity listing the recent stories that JsoupModel.getRecent collects from the folder named
 * by R.string.pathRoot, with a clear-all action and no search. onCreate sets up the action bar,
 * the ad SDK and the views before Config binds RecentAdapter over arrRecent and starts asLoad
 * once. asLoad fills its own list on a worker thread. On the main thread the rows are added to
 * arrRecent, or the norecent message is shown when the load failed or found nothing.
 * DialogRemove's confirm button deletes every row of table_recent in data2.db, then empties the
 * list.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.activity.DetailActivity;
import nordevo.doctruyen.adapter.RecentAdapter;
import nordevo.doctruyen.model.RecentModel;
import nordevo.doctruyen.progress.JsoupModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class RecentFragment extends ActionBarActivity {
	private ListView lvRecent;
	private ArrayList<RecentModel> arrRecent = new ArrayList<RecentModel>();
	private RecentAdapter recentAdapter;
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
		getSupportActionBar().setTitle(R.string.recent);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		startAppAd = new StartAppAd(context);
		// Ad ids saved in "mydata" override the string resources.
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		editor = pref.edit();
		StartAppSDK.init(this,
				pref.getString("devID", getResources().getString(R.string.devId)),
				pref.getString("appID", getResources().getString(R.string.appId)),
				true);
		// Uses the shared layout_list; only its list, loading and empty parts are bound here.
		setContentView(R.layout.layout_list);
		lvRecent = (ListView) findViewById(R.id.lvAll);
		layoutEmpty = (LinearLayout) findViewById(R.id.load_empty);
		layoutLoad = (LinearLayout) findViewById(R.id.layout_load);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		Config();
	}

	private void Config() {
		recentAdapter = new RecentAdapter(arrRecent, context);
		lvRecent.setAdapter(recentAdapter);
		lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent iDe = new Intent(context, DetailActivity.class);
				// The tapped item is read through recentAdapter.getItem, so the adapter that draws
				// the list resolves the position.
				iDe.putExtra("title", ((RecentModel) recentAdapter.getItem(position))
						.getTitle());
				iDe.putExtra("url",
						((RecentModel) recentAdapter.getItem(position)).getUrl());
				startActivity(iDe);
				// nextInt(5) == 1 holds for one value out of five, so roughly one tap in five
				// shows an ad and loads the next one.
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
		// Plays the reverse of the right_in and left_out transition used when a detail screen
		// opens.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes resume and pause on to the ad object.
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.actionRemove:
			// The dialog shows itself from its constructor; nothing keeps a reference.
			new DialogRemove(context);
			break;
		default:
			break;
		}
		// Handled items still go on to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the menu is inflated; unlike the read screen, there is no search view to wire up.
		getMenuInflater().inflate(R.menu.recent_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void removeData() {
		String path = context.getResources().getString(R.string.pathRoot);
		File myFoder = new File(path);
		// Creates the folder first. openDatabase with OPEN_READWRITE alone still throws for a
		// missing data2.db, and the empty catch then leaves the list untouched.
		myFoder.mkdirs();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path + "data2.db", null,
					SQLiteDatabase.OPEN_READWRITE);
			// A null where clause removes all rows of table_recent; the list is cleared only after
			// that succeeds.
			db.delete("table_recent", null, null);
			db.close();
			arrRecent.clear();
			recentAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	private class DialogRemove extends Dialog {
		public DialogRemove(Context context) {
			super(context);
			// The no-title feature has to be requested before setContentView, and
			// setCancelable(false) leaves the two buttons as the only way out.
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
					+ getResources().getString(R.string.recent));
		}
	}

	private class asLoad extends AsyncTask<Void, Void, Boolean> {
		// Filled on the worker thread and handed to arrRecent on the main thread, so the shown
		// list changes only together with its notify.
		private ArrayList<RecentModel> arrLoad = new ArrayList<RecentModel>();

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
				// The folder is created before getRecent reads from it.
				String path = context.getResources().getString(R.string.pathRoot);
				File myFoder = new File(path);
				myFoder.mkdirs();
				jModel.getRecent(arrLoad, path);
				b = jModel.isCheckLoad();
			} catch (Exception e) {
				// Any exception counts as a failed load and ends in the norecent message.
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			layoutLoad.setVisibility(View.GONE);
			if (result) {
				arrRecent.addAll(arrLoad);
				// Since asLoad runs once per activity, arrRecent held nothing before addAll, so a
				// size of 0 means the load succeeded with no rows.
				if (arrRecent.size() == 0) {
					layoutEmpty.setVisibility(View.VISIBLE);
					tvEmpty.setText(R.string.norecent);
				} else {

					recentAdapter.notifyDataSetChanged();
				}
			} else {
				layoutEmpty.setVisibility(View.VISIBLE);
				tvEmpty.setText(R.string.norecent);
			}
			super.onPostExecute(result);
		}

	}

}
