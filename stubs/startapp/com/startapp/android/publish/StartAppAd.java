/*
 * Stand-in for the StartApp ad SDK (not served by any registry): only the members the app calls.
 * Every call does nothing and no ad or splash is ever shown.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}

	public void showAd() {
	}

	public void loadAd() {
	}
}
