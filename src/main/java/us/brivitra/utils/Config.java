package us.brivitra.utils;

import android.app.Activity;
import android.os.Build;

/**
 * Start-up step of the game flow; nothing else is set up here, so it only logs what starts.
 */
public class Config {
	private static final String TAG = "Config";

	public Config init(Activity activity) {
		LogUtil.i(TAG, "start " + activity.getPackageName() + " on API " + Build.VERSION.SDK_INT);
		return this;
	}
}
