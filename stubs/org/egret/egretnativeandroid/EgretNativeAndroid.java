// Stand-in for the Egret Native runtime (org.egret.egretnativeandroid, an engine not on Maven
// Central). It runs no game script: it keeps the handlers the launcher registers, lets the game's
// side call them by name (callNative), and keeps and logs every message the launcher sends to the
// game's side (callExternalInterface).
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public final EgretNativeAndroidConfig config = new EgretNativeAndroidConfig();
    /** Messages sent to the game's side, each as "name message". */
    public final List<String> messagesToGame = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> handlers = new ConcurrentHashMap<>();
    private FrameLayout rootLayout;
    private boolean running;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    /** The runtime draws with OpenGL ES 2.0, so the device must report it. */
    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface handler) {
        handlers.put(name, handler);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to game: " + name + " " + message);
        messagesToGame.add(name + " " + message);
    }

    /** The game's side calls the handler registered under name; false when there is none. */
    public boolean callNative(String name, String message) {
        INativePlayer.INativeInterface handler = handlers.get(name);
        if (handler == null || !running) {
            Log.w(TAG, "no handler: " + name);
            return false;
        }
        handler.callback(message);
        return true;
    }

    /** Loads the game from config.preloadPath, else from url; the view is its root layout. */
    public boolean initialize(String url) {
        Log.i(TAG, "initialize " + url + " from " + config.preloadPath);
        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(Color.BLACK);
        running = true;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public boolean isRunning() {
        return running;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
        running = false;
        handlers.clear();
    }
}
