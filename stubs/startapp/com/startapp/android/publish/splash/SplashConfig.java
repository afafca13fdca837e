/*
 * Stand-in for the StartApp ad SDK's splash settings: nothing reads them and no splash shows.
 */
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme {
		DEEP_BLUE
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
