/*
 * Groups the SDK's callback interfaces. The outer class only serves as a namespace and holds no
 * state.
 */
package us.brivitra.net;

import org.json.JSONObject;

/**
 * 回调接口
 */
public class MyCB {

	public interface OnNetListener {
		void onSuccess();
	}

	// json 为 null 表示请求失败
	public interface CheckVersionListener {
		void onResult(JSONObject json);
	}

	public interface RESProgressListener {
		void onProgress(int type, int value, int max);

		void onResult(int type);
	}

	public interface ScreenStateListener {
		void onUserPresent();

		void onScreenOn();

		void onScreenOff();
	}

	public interface LoginListener {
		void onLoginSucceed(String token, String userId);

		void onLoginFailed(String error);

		void onLoginCanceled();
	}

	public interface LogoutListener {
		void success();
	}

	public interface PayListener {
		void onPaySucceed();

		void onPayFailed(String error);

		void onPayCanceled();
	}

	public interface RequestCallback2 {
		/**
		 * Receives the server's cmdResult from MyRequest.queryChannelConfig: 0 means success, and
		 * -1 means the exchange itself failed.
		 */
		void onResponse(int code);
	}

	// code 0 成功, 1 失败(text 为 "")
	public interface CheckFileListener {
		void onResult(int code, String text);
	}
}
