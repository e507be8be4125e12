/*
 * Checks connectivity through ConnectivityManager and, for the start-up flow, waits on the main
 * looper until a network appears before continuing.
 */
package us.brivitra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import us.brivitra.MainActivity;
import us.brivitra.net.MyCB;

public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	// 无网络时每隔多久重新检查一次
	private static final long RECHECK_DELAY = 1000;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and the absence of an active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Calls onSuccess once a network is up. Without one it checks again every second, until the
	 * activity finishes.
	 */
	public static void onCheckNetState(final MainActivity activity, final MyCB.OnNetListener listener) {
		if (isNetworkConnected(activity)) {
			listener.onSuccess();
			return;
		}
		LogUtil.w(TAG, "no network, checking again");
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Polling stops once the activity is finishing, so the loop does not keep calling
				// back into an activity that is going away.
				if (!activity.isFinishing()) {
					onCheckNetState(activity, listener);
				}
			}
		}, RECHECK_DELAY);
	}
}
