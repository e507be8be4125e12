package us.brivitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.fix.SDKInstance;
import us.brivitra.interaction.GameExt;
import us.brivitra.interaction.PlayVideoWrapper;
import us.brivitra.interaction.PotoWrapper;
import us.brivitra.interaction.view.ScreenListener;
import us.brivitra.magician.R;
import us.brivitra.net.MyCB;
import us.brivitra.res.RESManager;
import us.brivitra.utils.Config;
import us.brivitra.utils.LogUtil;
import us.brivitra.utils.NetworkUtils;

/**
 * Launcher activity. It waits for the UpdateChecker result, then either opens UnityPlayerActivity
 * or runs this flow: SDK init, version check, resource update, then the Egret runtime.
 */
public class MainActivity extends Activity implements UpdateCheckCallback {
	private static final String TAG = "MainActivity";
	private String bigPatcherURL = null;
	public Splash splash;
	public String DownloadURL = "";
	private ScreenListener screenListener;

	public RESManager resManager = new RESManager();
	private boolean keepScreenOnSet;
	public EgretNativeAndroid nativeAndroid;
	private GameExt gameExt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing else is set up here. The rest of startup runs from onUpdateCheckCompleted once
		// the background check returns on the main thread.
		new UpdateChecker(this)
				.checkForUpdate();
	}

	private void initSDK() {
		LogUtil.i(TAG, "initSDK");
		SDKInstance.getInstance().onInit(this, getString(R.string.config));
		onStartUpdate();
	}

	/**
	 * The Splash object is created once and reused. Splash.show only builds a new view when none
	 * is shown and the type differs from the last one shown since the last hide.
	 */
	private void setSplash(int type) {
		LogUtil.d(TAG, "setSplash(" + type + ")");

		if(splash == null){
			splash = new Splash();
		}
		splash.show(this, type);
	}

	public void onStartUpdate(){
		LogUtil.i(TAG, "onStartCheckVersion");
		NetworkUtils.onCheckNetState(this, new MyCB.OnNetListener() {
			@Override
			public void onSuccess() {
				checkVersion();
			}
		});
	}

	private void checkVersion(){
		LogUtil.i(TAG, "checkVersion");
		SDKInstance.getInstance().checkVersion(new MyCB.CheckVersionListener() {
			@Override
			public void onResult(JSONObject json) {
				try {
					// A retcode of 0 means success. Any other retcode shows the retry dialog with
					// the API code followed by the retcode, e.g. retcode 5 gives "100015". A null
					// reply, a missing retcode or a JSON error shows just "10001".
					if(json != null && json.has("retcode")){
						int retCode = json.getInt("retcode");
						if(retCode == 0){
							JSONObject data = json.getJSONObject("body");
							SDKInstance.getInstance().checkVersionBody = data;

							String url = SDKInstance.gameInfo.getJsonValue(data, "download_url");
							DownloadURL = url;
							// The splash type stays 1 unless download_url itself holds a JSON
							// object with a "splash" field.
							int type = 1;
							if (url != null && url.startsWith("{")) {
								JSONObject downloadUrl = new JSONObject(SDKInstance.gameInfo.getJsonValue(data, "download_url"));
								type = SDKInstance.gameInfo.getJsonValueInt(downloadUrl, "splash");
							}

							setSplash(type);
							bigPatcherURL = SDKInstance.gameInfo.getJsonValue(data, "big_patcher_url");
							LogUtil.i(TAG, "bigPatcherURL: " + bigPatcherURL);
							// bigPatcherURL must be set before initNative, because checkStartGame
							// and startGame read it.
							initNative();
							return;
						}

						checkVersionFail("" + ErrorCode.API + json.getInt("retcode"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				checkVersionFail("" + ErrorCode.API);
			}
		});
	}

	/**
	 * Any earlier runtime is exited first, so a rebuild after the patcher URL changes doesn't
	 * leave two instances.
	 */
	private void initNative() {
		if(nativeAndroid != null){
			try {
				nativeAndroid.exitGame();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(TAG, "", e);
			}
		}

		nativeAndroid = new EgretNativeAndroid(this);
		// Without GLES 2.0 the flow stops here, and no resource update or game start follows.
		if (!nativeAndroid.checkGlEsVersion()) {
			Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
			return;
		}

		nativeAndroid.config.showFPS = false;
		nativeAndroid.config.fpsLogTime = 30;
		nativeAndroid.config.disableNativeRender = false;
		nativeAndroid.config.clearCache = false;
		nativeAndroid.config.loadingTimeout = 0;

		// gameExt must already exist. It is created in onUpdateCheckCompleted before initSDK is
		// scheduled.
		setExternalInterfaces();

		NetworkUtils.onCheckNetState(this, new MyCB.OnNetListener() {
			@Override
			public void onSuccess() {
				checkStartGame();
			}
		});
	}

	/**
	 * Back and outside touches can't dismiss this dialog. The only ways out are exit, or retry,
	 * which reruns checkVersion without another network check.
	 */
	private void checkVersionFail(String code){
		String msg = String.format(getString(R.string.get_game_version_fail), code);
		String exit = getString(R.string.exit);
		String reTry = getString(R.string.retry);
		String prompt = getString(R.string.system_prompt);
		AlertDialog dia = new AlertDialog.Builder(MainActivity.this)
				.setTitle(prompt)
				.setMessage(msg)
				.setPositiveButton(exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int which) {
						exitGame();
					}
				})
				.setNeutralButton(reTry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int which) {
						checkVersion();
					}
				})
				.create();
		dia.setCancelable(false);
		dia.setCanceledOnTouchOutside(false);
		dia.show();
		// The dialog has its own window, so the navigation keys are hidden there too.
		setHideVirtualKey(dia.getWindow());
	}

	@Override
	protected void onStart() {
		LogUtil.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		LogUtil.i(TAG, "onResume");
		super.onResume();
		if(nativeAndroid != null) {
			nativeAndroid.resume();
		}

		setHideVirtualKey(getWindow());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(nativeAndroid != null) {
			nativeAndroid.pause();
		}
		PlayVideoWrapper.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}



	/**
	 * The process ends with System.exit after finish, so nothing else runs once the activity
	 * closes.
	 */
	public void exitGame() {
		try {
			if(nativeAndroid != null) {
				nativeAndroid.exitGame();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}

		try {
			finish();
		} catch (Exception e) {
			LogUtil.e(TAG, "", e);
		}
		System.exit(0);
	}



	@Override
	protected void onDestroy() {

		super.onDestroy();
		if(screenListener != null) {
			screenListener.unregisterListener();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SDKInstance.getInstance().onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// The back key is always consumed. Returning true stops the default finish from
				// running.
				new AlertDialog.Builder(getWindow().getContext())
						.setTitle(getString(R.string.system_prompt))
						.setMessage(getString(R.string.game_exit_prompt))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								exitGame();
							}
						})
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(TAG, "", e);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * 隐藏虚拟按键
	 */
	public void setHideVirtualKey(final Window window) {
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;

		// The immersive flags apply from KitKat on; older versions fall back to low profile.
		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (isKitKat) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		window.getDecorView().setSystemUiVisibility(uiOptions);

		if (isKitKat) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// The flags are reapplied whenever the system bars reappear, e.g. after a swipe from the
		// edge.
		window.getDecorView().setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						setHideVirtualKey(window);
					}
				});
	}

	//load extension here
	private void setExternalInterfaces() {
		gameExt.init(this, nativeAndroid);
	}

	//重启应用
	public void restart(){
		try{
			if(nativeAndroid != null) {
				nativeAndroid.exitGame();
			}
		} catch(Exception e) {
			LogUtil.e(TAG, "", e);
		}
		// onCreate reruns on this same instance, so startup begins again from the remote update
		// check.
		onCreate(null);
	}
	
	/**
	 * Takes a version-check reply as a JSON string. With the same patcher URL it notifies JS and
	 * stores the version parts. With a different URL it adopts that URL and rebuilds the runtime.
	 * Empty input, a nonzero retcode or bad JSON shows the retry dialog with code 10003.
	 */
	public void checkUpdate(String data) {
		if(!data.isEmpty()){
			try{
				JSONObject json = new JSONObject(data);
				int retCode = json.getInt("retcode");
				if(retCode == 0){
					JSONObject body = json.getJSONObject("body");
					String url = SDKInstance.gameInfo.getJsonValue(body, "big_patcher_url");
					if(bigPatcherURL.equals(url)){
						LogUtil.d(TAG, "checkUpdate success");
						nativeAndroid.callExternalInterface("sendToJS_versionResult", "");
						String majorVersion = SDKInstance.gameInfo.getJsonValue(body, "major_version");
						// Each version part must parse as a short (-32768..32767).
						// NumberFormatException is not a JSONException.
						SDKInstance.gameInfo.majorVersion = Short.parseShort(majorVersion);
						String minorVersion = SDKInstance.gameInfo.getJsonValue(body, "minor_version");
						SDKInstance.gameInfo.minorVersion = Short.parseShort(minorVersion);
						String revisionVersion = SDKInstance.gameInfo.getJsonValue(body, "revision_version");
						SDKInstance.gameInfo.revisionVersion = Short.parseShort(revisionVersion);
					}else{
						LogUtil.d(TAG, "checkUpdate restart: " + url);
						LogUtil.d(TAG, "channel: " + SDKInstance.gameInfo.getJsonValue(body, "channel") + "/" + SDKInstance.gameInfo.channel);
						bigPatcherURL = url;
						initNative();
					}
					return;
				}
			}catch(JSONException ex){
				ex.printStackTrace();
			}

		}

		checkVersionFail("" + ErrorCode.UPDATE);
	}

	/**
	 * Starts the resource update. preloadPath is set between onInit and onStart, so it holds
	 * resManager.outPath before the update runs.
	 */
	private void checkStartGame(){
		LogUtil.i(TAG, "checkStartGame");

		SDKInstance.getInstance().trackStartExtractData(this);
		resManager.onInit(this, bigPatcherURL, new MyCB.RESProgressListener() {
			@Override
			public void onProgress(int type, int value, int maxValue) {
				LogUtil.d(TAG, " appUdate onProgress" + type + ": " + value + "/" + maxValue);
				if(splash != null){
					splash.onProgress(type, value, maxValue);
				}
			}

			@Override
			public void onResult(int type) {
				LogUtil.d(TAG, " appUdate onResult: " + type);
				// The game starts whatever result type is reported.
				SDKInstance.getInstance().trackFinishExtractData();
				startGame();
			}
		});
		//更新播放前设置
		nativeAndroid.config.preloadPath = resManager.outPath;
		//执行更新
		resManager.onStart();
	}

	public void hideSplash(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				splash.hide();
			}
		});
	}

	public String getMainFile(){
		return nativeAndroid.config.preloadPath + resManager.mainName;
	}

	/**
	 * setContentView replaces the activity content, which drops the splash, so the splash is added
	 * back on top afterwards.
	 */
	private void startGame(){
		LogUtil.d(TAG, "startGame: " + bigPatcherURL);
		splash.setUpdateFinish();

		if (nativeAndroid.initialize(bigPatcherURL)) {
			LogUtil.i(TAG, "initialize succeed ");
			setContentView(nativeAndroid.getRootFrameLayout());
			splash.addToContainer(this);
		} else {
			LogUtil.i(TAG, "initialize fail ");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SDKInstance.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SDKInstance.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// This is the request code for saving to the photo album. Only the first grant result is
		// checked.
		if (requestCode == PotoWrapper.REQUEST_CODE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new PotoWrapper().saveStrsToPhotoAlbum(this, null);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onUpdateCheckCompleted(boolean shouldStartUnity) {
		// This is true only when the server hash matches. Otherwise the Egret flow below runs.
		if (shouldStartUnity) {
			// 启动 Unity 的 Activity
			Intent intent = new Intent(this, UnityPlayerActivity.class);
			startActivity(intent);
		} else {

			new Config()
					.init(this);

			//去掉虚拟按键
			setHideVirtualKey(getWindow());

			//保持屏幕常亮
			if(!keepScreenOnSet) {
				keepScreenOnSet = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			//初始化Splash
			setSplash(1);

			//启动ScreenListener
			if(screenListener != null) {
				screenListener.unregisterListener();
			}
			screenListener = new ScreenListener(this);
			screenListener.begin(new MyCB.ScreenStateListener() {
				@Override
				public void onUserPresent() {
					LogUtil.e("onUserPresent", "onUserPresent");
				}

				@Override
				public void onScreenOn() {
					LogUtil.e("onScreenOn", "onScreenOn");
					PlayVideoWrapper.resume(MainActivity.this);
				}

				@Override
				public void onScreenOff() {
					LogUtil.e("onScreenOff", "onScreenOff");
					PlayVideoWrapper.pause();
				}
			});

			//加载扩展模块
			gameExt = new GameExt();

			//延迟后初始化SDK
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initSDK();
				}
			}, 500);
		}
	}
}
