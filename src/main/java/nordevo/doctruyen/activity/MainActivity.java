/*
 * Runs the app's main screen: it sets up the ad SDK and image loader, builds two side drawers of
 * list and genre links from resource arrays, and swaps content fragments into R.id.layout_main in
 * response to drawer taps, action bar items and search. onCreate must run its helpers in order:
 * preferences first, then views and image loader, then drawer data, then listeners. The
 * SharedPreferences editor, the image loader and the ConnectModel passed in the launching Intent
 * are shared with the inner dialogs. The exit dialog shown on Back fills its ad from that
 * ConnectModel, and the first-run dialog records in preferences that it was seen.
 */
package nordevo.doctruyen.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import nordevo.doctruyen.R;
import nordevo.doctruyen.adapter.MenuLeftAdapter;
import nordevo.doctruyen.adapter.MenuRightAdapter;
import nordevo.doctruyen.fragment.DownLoadFragment;
import nordevo.doctruyen.fragment.HotFragment;
import nordevo.doctruyen.fragment.LikeFragment;
import nordevo.doctruyen.fragment.ListFragment;
import nordevo.doctruyen.fragment.NewFragment;
import nordevo.doctruyen.fragment.ReadFragment;
import nordevo.doctruyen.fragment.RecentFragment;
import nordevo.doctruyen.fragment.SearchFragment;
import nordevo.doctruyen.fragment.TypeFragment;
import nordevo.doctruyen.model.ConnectModel;
import nordevo.doctruyen.model.MenuLeftModel;
import nordevo.doctruyen.model.MenuRightModel;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Hosts a drawer layout with a left list drawer (lvML) and a right genre drawer (lvMR) around a
 * single fragment container.
 */
@SuppressLint("NewApi")
public class MainActivity extends ActionBarActivity {

	/**
	 * Backing lists for the two drawer adapters; a tapped row's position indexes straight into
	 * these, so their order must match what the adapters show.
	 */
	private ArrayList<MenuLeftModel> arrML = new ArrayList<MenuLeftModel>();
	private ArrayList<MenuRightModel> arrMR = new ArrayList<MenuRightModel>();
	private SearchView mSearchView;

	private ListView lvML, lvMR;
	private DrawerLayout mDrawerLayout;
	private MenuLeftAdapter MLadapter;
	private MenuRightAdapter MRadapter;

	private LinearLayout rlMain;

	private ImageLoaderConfiguration configuration;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * Taken from the launching Intent's extras in onCreate and read later only by DialogOut for
	 * its title, description, icon and store package.
	 */
	private ConnectModel model;
	/**
	 * Built at field initialisation with this activity and forwarded lifecycle and Back events in
	 * onResume, onPause and the exit dialog.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Private "mydata" preferences, which hold the optional devID/appID overrides and the "noShow"
	 * flag; editor is kept so DialogOne can write that flag.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before CreatViewBasic, which reads "noShow" and may create DialogOne, whose
		// button uses editor.
		pref = getSharedPreferences("mydata", MODE_PRIVATE);
		editor = pref.edit();

		// IDs stored in preferences take priority; the string resources are used only when the
		// keys are absent.
		StartAppSDK.init(this, pref.getString("devID", getResources()
				.getString(R.string.devId)), pref.getString("appID",
				getResources().getString(R.string.appId)), true);
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig().setTheme(SplashConfig.Theme.DEEP_BLUE));

		model = (ConnectModel) getIntent().getExtras().get("model");

		// CreatListView needs lvML and lvMR from CreatViewBasic, and ConfigListView needs the
		// filled lists, so this order matters.
		CreatViewBasic();
		CreatListView();
		ConfigListView();
		getOverflowMenu();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The hot list is the default content; the same fragment is also reachable later through
		// actionHot.
		Fragment Hot = new HotFragment("http://m.blogtruyen.com/truyenhot/");
		transaction.replace(R.id.layout_main, Hot);
		transaction.commit();

	}

	/**
	 * Inflates the layout, looks up the drawer views, shows the first-run dialog if it has not
	 * been acknowledged, and initialises the shared ImageLoader singleton that DialogOut relies
	 * on.
	 */
	private void CreatViewBasic() {

		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		lvML = (ListView) findViewById(R.id.lvML);
		lvMR = (ListView) findViewById(R.id.lvMR);

		rlMain = (LinearLayout) findViewById(R.id.container);

		// Defaults to false, so a fresh install shows DialogOne until its button stores true.
		if (!pref.getBoolean("noShow", false)) {
			new DialogOne(this);
		}

		// Three loader threads; LIFO means the most recently requested image loads first, and
		// cache files on disk are named by MD5 of the URI.
		configuration = new ImageLoaderConfiguration.Builder(this)
				.threadPoolSize(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and power-of-two sampling
		// decodes large images at 1/2, 1/4 and so on of their size; the same placeholder covers
		// loading and failure.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.onimage)
				.showImageOnLoading(R.drawable.onimage).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);

	}

	/**
	 * Turns pairs of string arrays into menu models whose URL is a fixed site prefix plus the
	 * array suffix.
	 */
	private void CreatListView() {

		String[] title_list, url_list, title_type, url_type;

		title_list = getResources().getStringArray(R.array.title_list);
		url_list = getResources().getStringArray(R.array.url_list);
		title_type = getResources().getStringArray(R.array.title_type);
		url_type = getResources().getStringArray(R.array.url_type);

		// title_list and url_list are parallel by index, so url_list must have at least as many
		// entries as title_list or the loop throws; the same holds for title_type and url_type.
		for (int i = 0; i < title_list.length; i++) {
			MenuLeftModel model = new MenuLeftModel();

			model.setTitle(title_list[i]);
			model.setUrl("http://m.blogtruyen.com/danhsach" + url_list[i]);

			arrML.add(model);
		}

		for (int i = 0; i < title_type.length; i++) {
			MenuRightModel model = new MenuRightModel();

			model.setTitle(title_type[i]);
			model.setUrl("http://m.blogtruyen.com/theloai" + url_type[i]);

			arrMR.add(model);
		}

		MLadapter = new MenuLeftAdapter(arrML, this);
		MRadapter = new MenuRightAdapter(arrMR, this);

		lvML.setAdapter(MLadapter);
		lvMR.setAdapter(MRadapter);

	}

	private void ConfigListView() {
		// Each tap replaces the container with a new fragment for that row and closes the drawer
		// it came from; no transaction is added to the back stack.
		lvML.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				Fragment List = new ListFragment(arrML.get(position).getUrl(),
						arrML.get(position).getTitle());
				transaction.replace(R.id.layout_main, List);
				transaction.commit();
				mDrawerLayout.closeDrawer(lvML);

			}
		});

		lvMR.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				Fragment Type = new TypeFragment(
						arrMR.get(position).getUrl(), arrMR.get(position)
								.getTitle());
				transaction.replace(R.id.layout_main, Type);
				transaction.commit();
				mDrawerLayout.closeDrawer(lvMR);

			}
		});
	}

	/**
	 * Inflates the action bar menu and wires the search action view so that a submitted query
	 * opens a SearchFragment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem searchItem = menu.findItem(R.id.actionSearch);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.input_search));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Example: " Tình Yêu " is trimmed to "Tình Yêu", simplified to "tinh+yeu", and
				// Uri.encode leaves the '+' unencoded, so the request ends with
				// "?truyen=tinh+yeu".
				String key = query.trim();
				key = simplifyString(key);
				hideSoftKeyboard(MainActivity.this);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				Fragment Search = new SearchFragment(
						"http://m.blogtruyen.com/timkiem/?truyen=" + Uri.encode(key, "+"));
				transaction.replace(R.id.layout_main, Search);
				transaction.commit();
				// Returning false leaves the SearchView's own submit handling in place after the
				// fragment swap.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				return false;
			}
		});
		return true;
	}

	/**
	 * Asks the input method manager to close the keyboard for the window that currently has focus.
	 */
	private void hideSoftKeyboard(ActionBarActivity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Content items swap fragments, screen items start other components with a slide animation,
	 * drawer items toggle a drawer, and every path ends in the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.actionNew:
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment New = new NewFragment("http://m.blogtruyen.com/truyenmoi/");
			transaction.replace(R.id.layout_main, New);
			transaction.commit();

			break;

		case R.id.actionHot:
			FragmentManager fragmentManager2 = getSupportFragmentManager();
			FragmentTransaction transaction2 = fragmentManager2
					.beginTransaction();
			Fragment Hot = new HotFragment("http://m.blogtruyen.com/truyenhot/");
			transaction2.replace(R.id.layout_main, Hot);
			transaction2.commit();

			break;

		case R.id.actionLike:
			Intent iLike = new Intent(this, LikeFragment.class);
			startActivity(iLike);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionDownload:
			Intent iDown = new Intent(this, DownLoadFragment.class);
			startActivity(iDown);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionRead:
			Intent iRead = new Intent(this, ReadFragment.class);
			startActivity(iRead);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionRecent:
			Intent iRecent = new Intent(this, RecentFragment.class);
			startActivity(iRecent);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
			
		case R.id.actionSetting:
			Intent iSetting = new Intent(this, SettingActivity.class);
			startActivity(iSetting);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionList:
			// The opposite drawer is closed first, so at most one drawer stays open and the tapped
			// one toggles.
			if (mDrawerLayout.isDrawerOpen(lvMR)) {
				mDrawerLayout.closeDrawer(lvMR);
			}
			if (!mDrawerLayout.isDrawerOpen(lvML)) {
				mDrawerLayout.openDrawer(lvML);
			} else {
				mDrawerLayout.closeDrawer(lvML);
			}

			break;

		case R.id.actionType:
			if (mDrawerLayout.isDrawerOpen(lvML)) {
				mDrawerLayout.closeDrawer(lvML);
			}
			if (!mDrawerLayout.isDrawerOpen(lvMR)) {
				mDrawerLayout.openDrawer(lvMR);
			} else {
				mDrawerLayout.closeDrawer(lvMR);
			}
			break;
			
		case R.id.actionRate:

			// A market: URI is handled by the installed store app and opens this app's own
			// listing, built from the package name.
			Intent iRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getApplication().getPackageName()));
			startActivity(iRate);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionShare:

			// Shares a plain-text store link for this package through the system chooser of
			// ACTION_SEND targets.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +
					getApplication().getPackageName());
			sharingIntent.setType("text/plain");
			startActivity(sharingIntent);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.actionFeedBack:
			// The Gmail compose activity is named explicitly; if it cannot be started, the
			// exception is caught and a toast asks for Gmail instead.
			try {
				Intent gmail = new Intent(Intent.ACTION_VIEW);
				gmail.setClassName("com.google.android.gm",
						"com.google.android.gm.ComposeActivityGmail");
				gmail.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { getResources().getString(
								R.string.email) });
				gmail.setData(Uri.parse(getResources().getString(
						R.string.email)));
				gmail.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.gopy)
								+ " "
								+ getApplicationInfo().loadLabel(
										getPackageManager()));
				gmail.setType("plain/text");
				startActivity(gmail);
				this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} catch (Exception e) {
				Toast.makeText(this,
						getResources().getString(R.string.needGmai),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.actionMoreApp:

			Intent iMore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
			startActivity(iMore);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * action bar shows its overflow menu even on devices with a hardware menu key; any reflection
	 * failure is only logged.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back never closes the activity directly: it opens DialogOut, and only that dialog's exit
	 * button calls finish.
	 */
	@Override
	public void onBackPressed() {
		new DialogOut(this);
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
	 * Returns true when the package manager finds the package name, and false when getPackageInfo
	 * throws NameNotFoundException.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Strips Vietnamese accents for use as a search key: NFD splits each accented letter into a
	 * base letter plus combining marks, and the regex deletes the marks.
	 */
	public String simplifyString(String s) {
		String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
		Pattern pattern = Pattern
				.compile("\\p{InCombiningDiacriticalMarks}+");
		// Đ and đ have no decomposition, so they are mapped to D and d by hand; each space becomes
		// '+', so two spaces in a row give "++", and then everything is lowercased.
		return pattern.matcher(temp).replaceAll("").replace("Đ", "D")
				.replace("đ", "d").replace(" ", "+").toLowerCase();
	}

	/**
	 * Promotes one store listing; its install button opens it in the store and its other button
	 * only dismisses.
	 */
	private class DiagMyAds extends Dialog {
		public DiagMyAds(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_myads);
			// Not cancelable, so Back and outside taps do nothing and only the two buttons close
			// it; show() runs before the button lookups, which work because the content view is
			// already set.
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();

			Button outapp = (Button) findViewById(R.id.btInstall);
			outapp.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent iRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ "com.example.storyreader"));
					startActivity(iRate);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					dismiss();
				}
			});

			Button cancelOutapp = (Button) findViewById(R.id.btNoinstall);
			cancelOutapp
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
		}

	}

	/**
	 * First-run notice whose only button closes it and stores "noShow", so CreatViewBasic skips it
	 * on later launches.
	 */
	private class DialogOne extends Dialog {
		public DialogOne(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_one);
			setCancelable(false);
			show();

			Button btKnown = (Button) findViewById(R.id.btKnown);
			btKnown.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// commit() writes synchronously, so the flag is saved before the next launch
					// reads it.
					editor.putBoolean("noShow", true);
					editor.commit();
				}
			});
		}
	}

	/**
	 * Exit confirmation that also shows an ad card built from the ConnectModel, with buttons to
	 * exit, stay, or open the advertised package in the store.
	 */
	private class DialogOut extends Dialog {
		public DialogOut(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.diaglog_out);
			setCancelable(false);
			show();

			TextView tvTitleAd = (TextView) findViewById(R.id.tvAdTitle);
			// Title and description are parsed as HTML, so markup in them is rendered rather than
			// shown as text.
			tvTitleAd.setText(Html.fromHtml(model.getTitle()));

			TextView tvDesAd = (TextView) findViewById(R.id.tvAdDes);
			tvDesAd.setText(Html.fromHtml(model.getDescription()));

			ImageView imAd = (ImageView) findViewById(R.id.imgAds);
			imageLoader.displayImage(model.getIcon(), imAd, options);

			Button btOut = (Button) findViewById(R.id.btOut);
			Button btCancel = (Button) findViewById(R.id.btCancel);
			Button btInstall = (Button) findViewById(R.id.btInstallAd);

			btOut.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// The ad SDK gets its Back hook before finish, and dismissing first keeps the
					// dialog from outliving the activity's window.
					startAppAd.onBackPressed();
					finish();
				}
			});
			btCancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			btInstall.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent iRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ model.getPackagename()));
					startActivity(iRate);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					dismiss();
				}
			});
		}

	}

}
