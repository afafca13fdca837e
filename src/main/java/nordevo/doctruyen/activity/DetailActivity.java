/*
 * Shows one comic, whose title and url arrive as Intent extras, in a two-page pager, and starts
 * the ad SDK with ids kept in preferences. onCreate fills the action bar before it builds the
 * pager, and the ad object follows the activity through resume and pause.
 */
package nordevo.doctruyen.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.TabAdapter;
import nordevo.doctruyen.fragment.ChapFragment;
import nordevo.doctruyen.fragment.DetailFragment;

/**
 * One comic: its detail page and its chapter list, swiped between. Both pages read the comic
 * title from the action bar, so it is set before the pager builds them.
 */
public class DetailActivity extends ActionBarActivity {
	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ad ids saved under "mydata" win; the ids from resources apply only when none were saved.
		SharedPreferences pref = getSharedPreferences("mydata", MODE_PRIVATE);
		StartAppSDK.init(this,
				pref.getString("devID", getResources().getString(R.string.devId)),
				pref.getString("appID", getResources().getString(R.string.appId)),
				true);
		setContentView(R.layout.activity_detail);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Both extras must be present; Html.fromHtml turns entities and tags in the title into
		// plain text.
		getSupportActionBar().setTitle(
				Html.fromHtml(getIntent().getExtras().getString("title")).toString());

		String url = getIntent().getExtras().getString("url");
		ViewPager pagerDetail = (ViewPager) findViewById(R.id.pagerDetail);
		// Page 0 is the detail page and page 1 the chapter list, and both load from the same url.
		pagerDetail.setAdapter(new TabAdapter(getSupportFragmentManager(), new Fragment[] {
				new DetailFragment(url), new ChapFragment(url) }));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts as Back, so it plays the same exit animation.
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
}
