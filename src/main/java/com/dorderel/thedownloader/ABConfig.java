package com.dorderel.thedownloader;

import android.os.Build;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Static helpers only: action bar setup and an API level check.
 */
public class ABConfig {
	
	private static final String TAG = "ABConfig";
	
	public static void config(SherlockActivity activity) {
		// Any failure here, such as a null support action bar, is logged and swallowed so screen
		// setup carries on.
		try {
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
			// Title display stays enabled but its text is empty.
			activity.getSupportActionBar().setTitle("");
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Check if the version is prior to API level 14.
	 * @return True if the version is prior to API level 14.
	 */
	public static boolean preHoney() {
		return Build.VERSION.SDK_INT < 14;
	}

}
