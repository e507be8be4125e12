package us.brivitra.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Settings taken from the app at start: debug logging is on only in a debuggable build.
 */
public class Config {

	public boolean init(Activity activity) {
		LogUtil.debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		return LogUtil.debug;
	}
}
