// The host's part of the start command: launches MainActivity under Robolectric, lets the main
// looper run in real time, prints the app's log, the calls to the game's side and each activity,
// dialog or toast that shows, and plays one action a line from standard input. It plays the
// device's part too: permissions, touches, the power button and the intents it has no activity for.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import us.brivitra.MainActivity;

/**
 * The session runs as a single JUnit test so Robolectric sets up the Android environment; NATIVE
 * graphics mode renders real pixels, which shot needs to draw views into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    /**
     * Printed for any unknown command and for a known one whose argument cannot be used.
     */
    private static final String USAGE =
            "usage: js NAME MESSAGE | tap [TEXT] | type TEXT | back | screen off|on | shot FILE.png | wait SECONDS";
    /**
     * new String makes an object of its own, so the identity check in run can match only the
     * marker the reader thread adds, never a typed line "end of input".
     */
    private static final String END = new String("end of input");

    /**
     * The stdin thread fills this queue and the test thread drains it, so waiting for input never
     * stops the looper.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    /**
     * The set works by identity, so each dialog is reported once per showing, whatever its equals
     * does.
     */
    private final Set<Dialog> dialogsShowing = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toastsSeen;
    private MainActivity main;
    /**
     * The most recently started activity; back keys, taps, screenshots, permission answers and
     * power changes go to it, while main stays the first activity.
     */
    private Activity top;
    private ActivityController<? extends Activity> topController;
    /**
     * getLastRequestedPermission keeps returning the same request, so this one is remembered to
     * avoid answering it twice.
     */
    private ShadowActivity.PermissionsRequest permissionsAnswered;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The thread adds END whether stdin ends or fails, so the loop in run always ends; as a
        // daemon it cannot keep the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        // a device has an Android id of its own
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(Double.doubleToLongBits(Math.random())));
        // and its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup takes the activity through create, start and resume, as a device launch does.
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        main = launched.get();
        top = main;
        topController = launched;
        // the device draws with OpenGL ES 2.0, which the game runtime asks for
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        // poll does not wait: with no line the looper runs 50 ms, and after an action it runs 100
        // ms.
        for (String line; (line = input.poll()) != END; ) {
            if (line == null) {
                runFor(50);
            } else if (!line.trim().isEmpty()) {
                act(line.trim());
                runFor(100);
            }
        }
    }

    private void act(String line) throws Exception {
        // The command and its argument split at the first space; for example "js
        // sendToNative_restart x y" gives the name sendToNative_restart and the message "x y".
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "js":
                String[] call = arg.split(" ", 2);
                if (main.nativeAndroid == null) {
                    System.out.println("js: the game runtime is not up yet");
                    return;
                } else if (!call[0].isEmpty()) {
                    main.nativeAndroid.callNative(call[0], call.length > 1 ? call[1] : "");
                    return;
                }
                // A js line with no name falls through to the usage line.
                break;
            case "tap":
                if (arg.isEmpty()) {
                    // With no text, the tap lands in the middle of the top window.
                    touch(topWindow());
                    return;
                }
                View view = find(topWindow(), arg);
                if (view == null) {
                    System.out.println("tap: nothing shows \"" + arg + "\"");
                } else if (view instanceof EditText) {
                    // Focusing the field is what lets a following type command append to it.
                    view.requestFocus();
                } else {
                    // A label is often not clickable itself, so the climb goes up to the first
                    // clickable ancestor; it stops at the root and clicks it there.
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                return;
            case "type":
                View focused = topWindow().findFocus();
                if (focused instanceof EditText) {
                    ((EditText) focused).append(arg);
                } else {
                    System.out.println("type: no field has the focus; tap one first");
                }
                return;
            case "back":
                // A showing dialog takes the key before the activity; both down and up are sent,
                // as a real key press makes both.
                Dialog dialog = topDialog();
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(key);
                    } else {
                        top.dispatchKeyEvent(key);
                    }
                }
                return;
            case "screen":
                if (arg.equals("off") || arg.equals("on")) {
                    screen(arg.equals("on"));
                    return;
                }
                break;
            case "shot":
                if (!arg.isEmpty()) {
                    shot(arg);
                    return;
                }
                break;
            case "wait":
                try {
                    // Seconds may have a fraction: "wait 1.5" runs 1500 ms. A missing or
                    // non-numeric argument throws NumberFormatException and leads to the usage
                    // line.
                    runFor((long) (Double.parseDouble(arg) * 1000));
                    return;
                } catch (NumberFormatException e) {
                    break;
                }
            default:
                break;
        }
        System.out.println(USAGE);
    }

    /** Lets the main looper run for about that long in real time, reporting what shows. */
    private void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each step advances 20 ms of looper time, then sleeps 20 ms of real time for worker
            // threads and servers; the loop runs once even for 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            report();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void report() {
        // Each call removes one intent, so activities started together are reported one per step.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            System.out.println("activity: " + started.getComponent().getClassName() + " " + started.getExtras());
            try {
                Class<? extends Activity> type =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity becomes top and gets its intent; main stays as the first
                // activity.
                topController = Robolectric.buildActivity(type, started).setup();
                top = topController.get();
            } catch (Exception e) {
                System.out.println("activity: cannot start: " + e);
            }
        } else if (started != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
            // an intent that names no activity, such as a browser chooser: its action and URL
            Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // A chooser carries its target in EXTRA_INTENT, so the target's URL is printed when
            // there is one.
            System.out.println("activity: " + started.getAction() + " " + (target != null ? target : started).getDataString());
        }
        // the user taps Allow on each permission request (each result 0, PERMISSION_GRANTED)
        ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked != null && asked != permissionsAnswered) {
            permissionsAnswered = asked;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            for (String permission : asked.requestedPermissions) {
                System.out.println("permission: " + permission + " allowed");
            }
            // A new int array is all zeros, so each permission comes back granted.
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list keeps dismissed dialogs, so a hidden one is dropped from the
            // set and will be printed again if it shows again; add is true only the first time.
            if (!dialog.isShowing()) {
                dialogsShowing.remove(dialog);
            } else if (dialogsShowing.add(dialog)) {
                System.out.println("dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
            }
        }
        // Only counts are compared, so when several toasts show in one step, only the latest text
        // is printed.
        if (ShadowToast.shownToastCount() != toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** A finger's touch in the middle of the window: a down and an up event. */
    private static void touch(View window) {
        // Both events share one down time and the window's centre, so together they make one tap.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    window.getWidth() / 2f, window.getHeight() / 2f, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The power button: the screen goes off after the activity pauses, or on before it resumes. */
    private void screen(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The interactive state is set before any broadcast, so a receiver that asks PowerManager
        // sees the new state.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        if (on) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            topController.resume();
        } else {
            topController.pause();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        }
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scanning from the end finds the most recently shown dialog that is still showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return (dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView();
    }

    private static List<String> texts(View view, List<String> out) {
        // An invisible or gone view is skipped with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                out.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The visible view whose text or hint is the given text. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Matching is trimmed and ignores case, and depth-first, so the first match in child
            // order wins.
            if (text.equalsIgnoreCase(t.getText().toString().trim())
                    || (t.getHint() != null && text.equalsIgnoreCase(t.getHint().toString().trim()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen, with each dialog that shows drawn centred over it. */
    private void shot(String file) throws Exception {
        View screen = top.getWindow().getDecorView();
        // createBitmap fails on a width or height of 0, which a window has before layout, so each
        // side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // Each showing dialog dims everything drawn so far, earlier dialogs included, with
                // translucent black.
                canvas.drawColor(0x99000000);
                canvas.save();
                // The offset centres the dialog: a 1080-wide screen and an 800-wide dialog give
                // 140.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
