/*
 * Reports screen on, screen off and unlock events to a MyCB.ScreenStateListener. begin stores the
 * listener, registers a broadcast receiver on the context for those three actions, then
 * immediately reports the current on or off state from PowerManager so the caller starts from a
 * known state. unregisterListener removes the receiver again.
 */
package us.brivitra.interaction.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import us.brivitra.net.MyCB;

/**
 * 屏幕状态监听器
 *
 */
public class ScreenListener {
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;
	private MyCB.ScreenStateListener mScreenStateListener;



	public ScreenListener(Context context) {
		mContext = context;
		mScreenReceiver = new ScreenBroadcastReceiver();
	}

	// screen状态广播接收者
	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The listener must be non-null here, since this path has no null check; begin sets it
			// before registering.
			action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
				mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
				mScreenStateListener.onUserPresent();
			}
		}

	}

	/**
	 * 开始监听screen状态
	 * 
	 * @param listener
	 */
	public void begin(MyCB.ScreenStateListener listener) {
		// Set before registering so a broadcast arriving right after registration finds a
		// listener.
		mScreenStateListener = listener;
		registerListener();
		getScreenState();
	}

	/**
	 * 获取screen状态
	 */
	private void getScreenState() {
		PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if (manager.isScreenOn()) {
			if (mScreenStateListener != null) {
				mScreenStateListener.onScreenOn();
			}
		} else {
			if (mScreenStateListener != null) {
				mScreenStateListener.onScreenOff();
			}
		}
	}

	/**
	 * 启动screen状态广播接收器
	 */
	private void registerListener() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mContext.registerReceiver(mScreenReceiver, filter);
	}

	/**
	 * Call only after begin; Android throws IllegalArgumentException when unregistering a receiver
	 * that is not registered, so a second call also throws.
	 */
	public void unregisterListener() {
		mContext.unregisterReceiver(mScreenReceiver);
	}

}
