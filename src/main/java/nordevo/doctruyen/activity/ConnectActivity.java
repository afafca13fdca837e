/*
 * Fetches a remote configuration at startup and, depending on the answer, forwards to the main
 * screen or shows a status message with offline-reading and settings buttons. The fetch runs in an
 * AsyncTask: doInBackground writes the shared model field on a worker thread, and onPostExecute
 * reads it on the main thread. The ad SDK is initialised from IDs stored in the "mydata"
 * preferences, falling back to string resources. A successful fetch overwrites those stored IDs,
 * so they take effect the next time any activity here initialises the SDK.
 */
package nordevo.doctruyen.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.model.ConnectModel;
import nordevo.doctruyen.progress.JsoupModel;

/**
 * executeOnExecutor, used in onCreate, needs API 11, which is what this annotation covers.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConnectActivity extends ActionBarActivity {
	// Values
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	// Models
	private ConnectModel model;

	// Widgets
	private TextView tvConect;
	private Button btOff, btSetting;

	// Ads
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same "mydata" file is read by the other activities, so the IDs saved below are
		// shared with them.
		pref = getSharedPreferences("mydata", Context.MODE_PRIVATE);
		editor = pref.edit();
		// The SDK is initialised before the fetch finishes, so this launch still uses the
		// previously stored or resource IDs.
		StartAppSDK.init(
				this,
				pref.getString("devID",
						getResources().getString(R.string.devId)),
				pref.getString("appID",
						getResources().getString(R.string.appId)), true);
		setContentView(R.layout.activity_connect);

		tvConect = (TextView) findViewById(R.id.tvConnect);
		btOff = (Button) findViewById(R.id.btOff);
		btSetting = (Button) findViewById(R.id.btSetting);

		// The thread-pool executor lets this task run in parallel instead of queuing behind other
		// AsyncTasks on the serial default executor.
		new AsConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		// The ad hook runs before super, which finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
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

	private class AsConnect extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts false so that an exception anywhere in the fetch reports a failed connection.
			Boolean b = false;
			try {
				JsoupModel jModel = new JsoupModel();

				String url = "https://config.example/s/app-config/jTruyentranh50.txt?dl=0";
				model = jModel.getConnectModel(url);
				// Success depends on the model's own load flag, not just on reaching this line
				// without an exception.
				b = jModel.isCheckLoad();

			} catch (Exception e) {
				// Any failure counts as a failed connection
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is never null because doInBackground always returns the initialised Boolean.
			if (result) {
				editor.putString("devID", model.getDevId());
				editor.putString("appID", model.getAppId());
				// The IDs are written before the show check, so they are saved even when the main
				// screen is withheld.
				editor.commit();
				if (model.isShow()) {
					Intent iCat = new Intent(ConnectActivity.this,
							MainActivity.class);
					iCat.putExtra("model", model);
					startActivity(iCat);
					// Finishing keeps this screen out of the back stack once the main screen
					// opens.
					finish();
				} else {
					// The fetch succeeded but the config says not to show content: the same two
					// fallback buttons as the error branch are offered.
					tvConect.setText(getResources().getString(R.string.fixing));
					btOff.setVisibility(View.VISIBLE);
					btOff.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent iDown = new Intent(ConnectActivity.this,
									DowLoadActivity.class);
							iDown.putExtra("checkOff", true);
							startActivity(iDown);
							overridePendingTransition(R.anim.right_in,
									R.anim.left_out);
						}
					});
					btSetting.setVisibility(View.VISIBLE);
					btSetting.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent iSetting = new Intent(ConnectActivity.this,
									SettingActivity.class);
							startActivity(iSetting);
							overridePendingTransition(R.anim.right_in,
									R.anim.left_out);
						}
					});
				}
			} else {
				// Reached when the fetch threw or the model reported that loading failed.
				tvConect.setText(getResources()
						.getString(R.string.errorconnect));
				btOff.setVisibility(View.VISIBLE);
				btOff.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent iDown = new Intent(ConnectActivity.this,
								DowLoadActivity.class);
						iDown.putExtra("checkOff", true);
						startActivity(iDown);
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				});
				btSetting.setVisibility(View.VISIBLE);
				btSetting.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent iSetting = new Intent(ConnectActivity.this,
								SettingActivity.class);
						startActivity(iSetting);
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				});
			}
			super.onPostExecute(result);
		}
	}
}
