/*
 * Sends a channel-config query over a raw TCP socket to GameInfo.host and port, using the message
 * classes' writeBytes and readBytes. queryChannelConfig fills the request body from SDKInstance,
 * GameInfo and MyDevice, then does the blocking exchange on a new thread. It posts the outcome to
 * the main looper, so SDKInstance's config and the callback are only touched on the UI thread.
 */
package us.brivitra.net;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;

import us.brivitra.fix.GameInfo;
import us.brivitra.fix.MyDevice;
import us.brivitra.fix.SDKInstance;
import us.brivitra.net.message.QueryChannelConfigRequest;
import us.brivitra.net.message.QueryChannelConfigResponse;
import us.brivitra.utils.LogUtil;

/**
 * Requests to the channel-config server (GameInfo.host:port) in the binary message protocol.
 */
public class MyRequest {
	private static final String TAG = "MyRequest";
	private static final int TIMEOUT = 30000;

	public static MyRequest create() {
		return new MyRequest();
	}

	/**
	 * Runs off the UI thread. A reply with cmdResult 0 goes to SDKInstance.initChannelConfig; then
	 * the callback gets cmdResult, or -1 when the exchange failed. Both run on the UI thread.
	 */
	public void queryChannelConfig(final MyCB.RequestCallback2 cb) {
		// The Handler is bound to the main looper up front, so posting works no matter which
		// thread called.
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final QueryChannelConfigResponse resp = new QueryChannelConfigResponse();
				// Stays -1 unless both the write and the read succeed. Connect errors, timeouts
				// and a -1 from either stream call all report -1.
				int code = -1;
				GameInfo gameInfo = SDKInstance.gameInfo;
				QueryChannelConfigRequest req = new QueryChannelConfigRequest();
				QueryChannelConfigRequest.QueryChannelConfigReqBody body = req.body();
				body.auth_key = SDKInstance.getInstance().getAuthKey(MyDevice.getDeviceId());
				body.device_info = gameInfo.getDeviceInfo();
				body.version_info = gameInfo.getVersionInfo();
				body.code = "";
				body.is_wifi = "wifi".equals(MyDevice.getNetworkType());

				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(gameInfo.host, gameInfo.port), TIMEOUT);
					// The connect timeout only covers connecting. setSoTimeout bounds each
					// blocking read, so a silent server cannot hold the thread forever.
					socket.setSoTimeout(TIMEOUT);
					if (req.writeBytes(socket.getOutputStream()) != -1
							&& resp.readBytes(socket.getInputStream()) != -1) {
						code = resp.header().cmdResult;
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "queryChannelConfig " + gameInfo.host + ":" + gameInfo.port, e);
				} finally {
					try {
						socket.close();
					} catch (Exception e) {
						LogUtil.e(TAG, "", e);
					}
				}
				LogUtil.i(TAG, "queryChannelConfig result: " + code);

				final int result = code;
				ui.post(new Runnable() {
					@Override
					public void run() {
						// Channel config is applied before the callback runs, so a listener that
						// sees 0 finds it already in place.
						if (result == 0) {
							SDKInstance.getInstance().initChannelConfig(resp);
						}
						cb.onResponse(result);
					}
				});
			}
		}.start();
	}
}
