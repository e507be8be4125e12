package us.brivitra.utils;

import android.util.Log;

/**
 * Log wrapper. Debug and info lines are printed only while debug is on; Config.init sets it from
 * the app's debuggable flag. Warnings and errors are always printed.
 */
public class LogUtil {
	public static boolean debug = true;

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
