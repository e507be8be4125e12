/*
 * Drives MainActivity's launch under Robolectric against the EntryServer and UpdateServer classes,
 * whose static fields each test sets to choose how they answer. It checks what the flow does:
 * which activity it starts, what it unpacks, which views and dialogs it shows and which events it
 * records. Each test starts through AppFlow.launch or AppFlow.startGame. It then runs the main
 * looper with MainLooper.until until a condition holds, because the flow's work goes on in worker
 * threads and server replies. The static server settings outlive a test, so reset puts them back
 * after each one.
 */
package us.brivitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.time.Duration;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

import standin.EntryServer;
import standin.UpdateServer;
import us.brivitra.fix.GameInfo;
import us.brivitra.fix.SDKInstance;
import us.brivitra.magician.R;

/** MainActivity's launch, as a device starts it, against the stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @After
    public void reset() {
        // These are put back to the values the other tests start from: published version 1.0.1,
        // entry server up and not in maintenance, and no download URL.
        UpdateServer.publishedVersion = "1.0.1";
        EntryServer.unavailable = false;
        EntryServer.maintenance = false;
        EntryServer.downloadUrl = null;
    }

    @Test
    public void matchingUpdateCheckOpensTheUnityPlayer() {
        // With 1.0.2 published, the launch must start UnityPlayerActivity and never create the
        // game runtime, so nativeAndroid stays null.
        UpdateServer.publishedVersion = "1.0.2";
        MainActivity a = AppFlow.launch();
        // getNextStartedActivity removes each intent it returns, so the one-element array keeps
        // the intent from the poll that found it; the assertion could not ask for it a second
        // time.
        Intent[] next = new Intent[1];
        MainLooper.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(UnityPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertNull(a.nativeAndroid);
    }

    @Test
    public void gameFlowConfiguresUpdatesAndStartsTheRuntimeUnderTheSplash() {
        // Install events may already be recorded, so the count taken here is the baseline, and the
        // checks below expect exactly one more.
        int installs = count("Install");
        MainActivity a = AppFlow.startGame();

        // channel config from the channel-config server, and the first start reported once
        assertEquals("google", SDKInstance.getInstance().cpInfo.get("payType"));
        // A delta of 0 makes the match exact, so the price read from the channel config must come
        // out as 4.99 with no rounding.
        assertEquals(4.99, SDKInstance.getInstance().getPorductInfo("gem_300").amount, 0);
        // The Install report arrives asynchronously, so the looper runs until it appears.
        MainLooper.until(() -> count("Install") == installs + 1);
        // the game's files are unzipped where the runtime loads them from
        String preload = a.nativeAndroid.config.preloadPath;
        // The unzip target and the runtime's preload path must be one directory, and js/main.js
        // and the main file must exist there.
        assertEquals(preload, a.resManager.outPath);
        assertTrue(new File(preload, "js/main.js").isFile());
        assertTrue(new File(a.getMainFile()).isFile());
        // the runtime's root view is the content, with the finished splash over it
        ViewGroup content = a.findViewById(android.R.id.content);
        // Index 0 is the runtime's root frame; the splash sits above it at a later index.
        assertSame(a.nativeAndroid.getRootFrameLayout(), content.getChildAt(0));
        TextView text = content.findViewById(R.id.gmTv);
        ProgressBar bar = content.findViewById(R.id.gmBar);
        assertEquals(a.getString(R.string.game_update_2), text.getText().toString());
        // The first check rules out a bar whose max is 0, where progress would equal max without
        // any progress shown.
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());

        // a restart runs the flow again: the update is not downloaded again, no second Install
        EgretNativeAndroid first = a.nativeAndroid;
        a.nativeAndroid.callNative("sendToNative_restart", "");
        MainLooper.until(() -> a.nativeAndroid != first && AppFlow.started(a));
        assertFalse(first.isRunning());
        // The count is still baseline plus one, so the restart reused the unpacked update and
        // reported no second Install.
        assertEquals(installs + 1, count("Install"));
        // text was looked up before the restart, so this checks that the splash that stayed on
        // screen ends in the finished state again.
        assertEquals(a.getString(R.string.game_update_2), text.getText().toString());
    }

    @Test
    public void plainDownloadUrlStartsTheGameUnderTheFirstSplash() {
        EntryServer.downloadUrl = "https://localhost/magician.apk";
        MainActivity a = AppFlow.startGame();
        // The entry server's download URL is copied unchanged into DownloadURL, and the game still
        // starts with no dialog.
        assertEquals("https://localhost/magician.apk", a.DownloadURL);
        assertNull(AppFlow.dialog());
    }

    @Test
    public void missingConfigAssetLeavesAppIdZeroInsteadOfFailing() {
        GameInfo info = new GameInfo();
        // No asset has this name, so onInit must cope with the missing file.
        info.onInit(RuntimeEnvironment.getApplication(), "absent.cfg");
        assertEquals(0, info.getVersionInfo().app_id);
    }

    @Test
    public void restartAfterTheSplashIsClosedStartsTheGameUnderANewSplash() {
        MainActivity a = AppFlow.startGame();
        ViewGroup content = a.findViewById(android.R.id.content);
        a.nativeAndroid.callNative("sendToNative_closeSplash", "");
        // Closing the splash is asynchronous, so the looper runs until the splash's text view is
        // gone from the content.
        MainLooper.until(() -> content.findViewById(R.id.gmTv) == null);

        EgretNativeAndroid first = a.nativeAndroid;
        a.nativeAndroid.callNative("sendToNative_restart", "");
        MainLooper.until(() -> a.nativeAndroid != first && AppFlow.started(a));
        assertSame(a.nativeAndroid.getRootFrameLayout(), content.getChildAt(0));
        // The new splash is searched only inside child 1, so a leftover view elsewhere could not
        // satisfy the check.
        TextView text = content.getChildAt(1).findViewById(R.id.gmTv);
        assertEquals(a.getString(R.string.game_update_2), text.getText().toString());
    }

    @Test
    public void screenListenerHearsTheScreenIsOnAtLaunchThenEachChange() {
        MainActivity a = AppFlow.launch();
        // The first report arrives after launch; the assertions then require exactly one
        // onScreenOn and no onScreenOff.
        MainLooper.until(() -> heard("onScreenOn") + heard("onScreenOff") > 0);
        assertEquals(1, heard("onScreenOn"));
        assertEquals(0, heard("onScreenOff"));

        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it is idled before each count; the
        // counts add up, so the second on makes onScreenOn 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard("onScreenOff"));
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard("onScreenOn"));
    }

    @Test
    public void failedVersionCheckOffersRetryUntilTheEntryServerAnswers() {
        EntryServer.unavailable = true;
        MainActivity a = AppFlow.launch();
        // without a network the flow waits for one
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network is saved before it is cleared, so it can be restored later.
        NetworkInfo up = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        MainLooper.until(() -> a.splash != null);
        // Five seconds of looper time with no network must bring no failure dialog, so the flow is
        // waiting rather than failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppFlow.settle();
        assertNull(AppFlow.dialog());
        net.setActiveNetworkInfo(up);
        // Once the network is back, the version check reaches the unavailable entry server and
        // fails with a dialog.
        MainLooper.until(() -> AppFlow.dialog() != null);
        AlertDialog d = AppFlow.dialog();
        assertEquals(a.getString(R.string.get_game_version_fail, "10001"), AppFlow.message(d));
        assertNull(a.nativeAndroid);

        EntryServer.unavailable = false;
        EntryServer.maintenance = true;
        // Retry is the neutral button; with the server now in maintenance it must raise a
        // different dialog whose code has EntryServer.MAINTENANCE appended.
        AppFlow.click(d, AlertDialog.BUTTON_NEUTRAL);
        MainLooper.until(() -> AppFlow.dialog() != null && AppFlow.dialog() != d);
        assertEquals(a.getString(R.string.get_game_version_fail, "10001" + EntryServer.MAINTENANCE),
                AppFlow.message(AppFlow.dialog()));

        EntryServer.maintenance = false;
        AppFlow.click(AppFlow.dialog(), AlertDialog.BUTTON_NEUTRAL);
        // With both flags cleared, Retry lets the flow start and leaves no dialog.
        MainLooper.until(() -> AppFlow.started(a));
        assertNull(AppFlow.dialog());
    }

    @Test
    public void backKeyAsksBeforeLeavingTheGame() {
        MainActivity a = AppFlow.startGame();
        // onKeyDown returns true when it takes the back key itself and shows the exit prompt.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog d = AppFlow.dialog();
        assertEquals(a.getString(R.string.game_exit_prompt), AppFlow.message(d));
        // The negative button dismisses the prompt with the activity and the runtime left running.
        AppFlow.click(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertTrue(a.nativeAndroid.isRunning());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = AppFlow.dialog();
        // The positive click runs inside AppFlow.expectExit; afterwards the activity is finishing
        // and the runtime has stopped.
        AppFlow.expectExit(() -> AppFlow.click(prompt, AlertDialog.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
        assertFalse(a.nativeAndroid.isRunning());
    }

    /** How often MainActivity's screen listener logged under this tag. */
    private static int heard(String tag) {
        // Every entry logged under the tag counts, whatever its level.
        return ShadowLog.getLogsForTag(tag).size();
    }

    private static int count(String event) {
        int n = 0;
        for (String e : AppFlow.events()) {
            // Only events that begin with the name followed by a space count, so for "Install" an
            // event "Install x" counts and "Installed x" does not.
            n += e.startsWith(event + " ") ? 1 : 0;
        }
        return n;
    }
}
