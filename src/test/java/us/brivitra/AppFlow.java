package us.brivitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.game.gsdk.utils.GosuSDK;

import standin.ChannelConfigServer;
import standin.EntryServer;
import standin.GatewayServer;
import standin.UpdateServer;

/** Starts MainActivity against the stand-ins on this machine and runs its looper. */
final class AppFlow {
    private AppFlow() {
    }

    /** Launches MainActivity on a device with GLES 2 and runs the flow until the game starts. */
    static MainActivity startGame() {
        MainActivity a = launch();
        MainLooper.until(() -> started(a));
        return a;
    }

    /** Launches MainActivity on a device with GLES 2; its looper has not run yet. */
    static MainActivity launch() {
        UpdateServer.startOnce();
        EntryServer.startOnce();
        ChannelConfigServer.startOnce();
        GatewayServer.shared();
        try {
            // a new SDK for each start of the app, as in a new process
            Field sdk = GosuSDK.class.getDeclaredField("instance");
            sdk.setAccessible(true);
            sdk.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        return activity;
    }

    /** The game has started: the runtime's root view is the content and the update is done. */
    static boolean started(MainActivity a) {
        return a.nativeAndroid != null && a.nativeAndroid.getRootFrameLayout() != null
                && a.nativeAndroid.getRootFrameLayout().getParent() != null;
    }

    /** Lets worker threads finish what they do without a visible end: runs the looper for 1 s. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The events handed to the attribution SDK, as it logs them, less the user: "name {values}". */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            events.add(item.msg.replaceFirst(" user=\\S*", ""));
        }
        return events;
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps a dialog button; the dialog handles the tap on the main looper. */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Runs r, which must end the process; the exit is caught instead. */
    static void expectExit(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            // System.exit was called
        } finally {
            System.setSecurityManager(old);
        }
    }
}
