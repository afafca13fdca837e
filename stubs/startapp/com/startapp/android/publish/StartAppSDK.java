/*
 * Stand-in for the StartApp ad SDK (not served by any registry): only the members the app calls.
 * It keeps nothing and shows no ad.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String devId, String appId, boolean returnAds) {
	}
}
