/*
 * Exercises the handlers that the game's script calls by name through nativeAndroid.callNative,
 * after AppFlow has brought MainActivity up to the running game. js() asserts that a handler of
 * that name accepts the message, then drains the main looper; send() goes through the JSON action
 * channel sendToNative. Results are read in three places: messages sent back to the game, kept in
 * nativeAndroid.messagesToGame as "name payload"; attribution events, compared as a tail after a
 * saved count; and Android state such as dialogs, toasts, started intents, the clipboard and
 * files.
 */
package us.brivitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.game.gsdk.screen.oauth.DialogMain;
import com.game.gsdk.screen.payment.PaymentScreen;
import com.game.gsdk.utils.GameUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayServer;
import us.brivitra.fix.SDKInstance;
import us.brivitra.interaction.ui.CustomVideoView;
import us.brivitra.interaction.view.WebPage;
import us.brivitra.magician.R;

/** The game's side calls each handler GameExt registers, as the game script would. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * Set by each test from AppFlow.startGame(); the helpers read the game's message list through
     * it.
     */
    private MainActivity a;

    @Test
    public void sessionHandlers() throws JSONException {
        a = AppFlow.startGame();
        // Each of these must take malformed JSON without failing: callNative still returns true
        // and nothing is thrown.
        for (String logOnly : new String[] {"@onState", "@onError", "@onJSError", "sendToNative_trackDeviceEvent",
                "sendToNative_trackRoleEvent", "sendToNative"}) {
            js(logOnly, "{bad json");
        }
        js("sendToNative_trackDeviceEvent", "{\"step\":3}");
        js("sendToNative_trackRoleEvent", "{}");

        js("sendToNative_userLogin", "u42");
        // The user id reaches SDKInstance.gameInfo exactly as sent.
        assertEquals("u42", SDKInstance.gameInfo.userId);

        // The patcher url from the stored version-check body is sent back unchanged, so only the
        // version numbers are new.
        String patcher = SDKInstance.getInstance().checkVersionBody.getString("big_patcher_url");
        js("sendToNative_version", "{\"retcode\":0,\"body\":{\"big_patcher_url\":\"" + patcher
                + "\",\"major_version\":\"1\",\"minor_version\":\"1\",\"revision_version\":\"7\"}}");
        assertEquals("", lastToGame("sendToJS_versionResult"));
        // revision_version arrives as the string "7" and is stored as the int 7; the game gets an
        // empty versionResult.
        assertEquals(7, SDKInstance.gameInfo.revisionVersion);
        // An empty message is not valid version JSON and brings up the version-failure dialog with
        // code 10003.
        js("sendToNative_version", "");
        AlertDialog d = AppFlow.dialog();
        assertEquals(a.getString(R.string.get_game_version_fail, "10003"), AppFlow.message(d));
        d.dismiss();

        js("sendToNative_closeSplash", "");
        // Closing the splash removes the gmTv view from the activity.
        assertNull(a.findViewById(R.id.gmTv));

        js("sendToNative_setClipboardData", "invite-code-7");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code-7", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Count saved so that tail() returns only events logged after this point.
        int events = AppFlow.events().size();
        // An event without eventId, and one whose eventMsg is not valid JSON, are both dropped;
        // the count stays the same.
        js("sendToNative_logEvent", "{\"id\":\"x\"}");
        js("sendToNative_logEventParams", "{\"eventId\":\"stage\",\"eventMsg\":\"{bad\"}");
        assertEquals(events, AppFlow.events().size());
        js("sendToNative_logEvent", "{\"eventId\":\"open_shop\"}");
        // eventMsg is itself a JSON string, escaped twice here; its fields become the event's
        // values, shown as {lv=5}.
        js("sendToNative_logEventParams", "{\"eventId\":\"stage\",\"eventMsg\":\"{\\\"lv\\\":5}\"}");
        assertEquals("[open_shop {}, stage {lv=5}]", tail(events).toString());

        js("sendToNative_openUrl", "https://localhost/notice");
        // openUrl starts the in-app WebPage activity with the url in the param extra.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost/notice", web.getStringExtra("param"));
        js("sendToNative_jumpUrl", "https://localhost/forum");
        // jumpUrl wraps a view intent for the url in a chooser.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost/forum", view.getDataString());

        // close ends the process, which expectExit catches; before that it finishes the activity
        // and stops the runtime.
        AppFlow.expectExit(() -> js("sendToNative_close", ""));
        assertTrue(a.isFinishing());
        assertFalse(a.nativeAndroid.isRunning());
    }

    @Test
    public void gameFileChecks() throws Exception {
        a = AppFlow.startGame();
        // The directory the game's script files are read from; one file in it is altered below.
        String preload = a.nativeAndroid.config.preloadPath;

        send("{\"action\":\"ReadConfig\"}");
        // ReadConfig answers with JSON carrying the app id, channel, four login types and the
        // version-check body as a string.
        JSONObject config = new JSONObject(lastToGame("sendToJS_ReadConfigResult"));
        assertEquals("ReadConfigResult", config.getString("action"));
        assertEquals("1001", config.getString("appId"));
        assertEquals("google", config.getString("channel"));
        assertEquals(4, config.getJSONArray("loginType").length());
        assertEquals(SDKInstance.getInstance().checkVersionBody.toString(), config.getString("versionInfo"));
        assertNull(AppFlow.dialog());
        js("sendToNative_CheckCode", "");
        // settle() runs the looper for a second, so a late failure from the check would have shown
        // its dialog.
        AppFlow.settle();
        assertNull(AppFlow.dialog());

        // a changed game file fails the _ver check (10004), then the main file's list (10002)
        write(new File(preload, "js/main.js"), "cheat()");
        js("sendToNative_CheckCode", "");
        MainLooper.until(() -> AppFlow.dialog() != null);
        assertEquals(a.getString(R.string.get_game_resource_fail, "10004"), AppFlow.message(AppFlow.dialog()));
        AppFlow.dialog().dismiss();
        send("{\"action\":\"ReadConfig\"}");
        MainLooper.until(() -> AppFlow.dialog() != null);
        assertEquals(a.getString(R.string.get_game_resource_fail, "10002"), AppFlow.message(AppFlow.dialog()));
        // The failed check also deletes the changed file.
        assertFalse(new File(preload, "js/main.js").exists());

        // the account card is saved only with "id,password" and the storage permission
        js("sendToNative_ScreenCapture", "");
        // An empty message saves nothing; "id,password" without the storage permission shows no
        // toast either.
        js("sendToNative_ScreenCapture", "u1,pw1");
        assertNull(ShadowToast.getLatestToast());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permission granted but storage unmounted: the save fails, as the toast says.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        js("sendToNative_ScreenCapture", "u1,pw1");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        js("sendToNative_ScreenCapture", "u1,pw1");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Exactly one file, the saved card, lands in the aone directory on external storage.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "aone").list().length);
    }

    @Test
    public void gameActions() throws JSONException {
        a = AppFlow.startGame();
        // Each of the four actions above lacks a field it needs, so none logged an event.
        int events = AppFlow.events().size();
        send("{\"action\":\"DoneNRU\",\"serverID\":\"s1\",\"roleID\":\"r1\"}");
        send("{\"action\":\"VipLevel\",\"vipLevel\":\"3\"}");
        send("{\"action\":\"Level\",\"jsonContent\":\"{}\"}");
        send("{\"action\":\"Quanapdau\"}");
        assertEquals(events, AppFlow.events().size());
        send("{\"action\":\"Tutorial\"}");
        send("{\"action\":\"DoneNRU\",\"serverID\":\"s1\",\"roleID\":\"r1\",\"roleName\":\"Mage\"}");
        send("{\"action\":\"VipLevel\",\"vipLevel\":\"3\",\"jsonContent\":\"{}\"}");
        send("{\"action\":\"Level\",\"level\":\"10\",\"jsonContent\":\"{}\"}");
        send("{\"action\":\"Quanapdau\",\"jsonContent\":\"{\\\"gift\\\":1}\"}");
        // Once the fields are present, each action logs one event, in the order sent.
        List<String> e = tail(events);
        assertEquals("tutorial_completion {}", e.get(0));
        assertTrue(e.get(1), e.get(1).startsWith("new_role ") && e.get(1).contains("role_name=Mage"));
        // The event name is built from the value: vipLevel 3 gives user_vip3 and level 10 gives
        // user_lv10.
        assertEquals("[user_vip3 {}, user_lv10 {}, Quanapdau {gift=1}]", e.subList(2, 5).toString());

        // UpdateRole must be accepted both with every field and with only roleId; nothing else is
        // checked.
        send("{\"action\":\"UpdateRole\",\"roleId\":\"r1\",\"roleName\":\"Mage\",\"roleLevel\":\"3\",\"roleVip\":\"0\","
                + "\"groupId\":\"g1\",\"groupName\":\"S1\",\"type\":\"levelUp\"}");
        send("{\"action\":\"UpdateRole\",\"roleId\":\"r1\"}");

        // a video plays over the game; a second tap within 2 s skips it
        send("{\"action\":\"PlayVideo\"}");
        // Without a video name no video view is added.
        assertNull(video());
        send("{\"action\":\"PlayVideo\",\"video\":\"intro.mp4\"}");
        View v = video();
        // The first tap only shows the skip toast.
        tap(v);
        assertEquals(a.getString(R.string.game_video_skip), ShadowToast.getTextOfLatestToast());
        // 1.5 s later, inside the 2-second window, the second tap removes the video and the game
        // gets an empty PlayVideoResult.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        tap(v);
        assertNull(video());
        assertEquals("", lastToGame("sendToJS_PlayVideoResult"));

        // the SDK's sign-in: the guest plays at once; a purchase with W stays unpaid; logout
        send("{\"action\":\"Login\"}");
        MainLooper.until(() -> shown(DialogMain.class) != null);
        // View 4 of the chooser is guest play; the game then gets a LoginResult with code 0 and
        // the stored token.
        shown(DialogMain.class).findViewById(4).performClick();
        MainLooper.until(() -> sent("sendToJS_LoginResult"));
        JSONObject login = new JSONObject(lastToGame("sendToJS_LoginResult"));
        assertEquals("0", login.getString("code"));
        assertEquals(GameUtils.getAccessToken(a), login.getString("token"));
        String pay = "{\"action\":\"Pay\",\"productId\":\"gem_60\",\"productName\":\"60 Gems\",\"amount\":\"0.99\","
                + "\"orderID\":\"o-1\",\"serverId\":\"s1\",\"characterID\":\"c9\"";
        // Without an extraInfo field the Pay action shows no payment screen, even after settling.
        send(pay + "}");
        AppFlow.settle();
        assertNull(shown(PaymentScreen.class));
        // With extraInfo present, even empty, the payment screen appears; view 3 pays with W.
        send(pay + ",\"extraInfo\":\"\"}");
        MainLooper.until(() -> shown(PaymentScreen.class) != null);
        shown(PaymentScreen.class).findViewById(3).performClick();
        MainLooper.until(() -> sent("sendToJS_PayResult"));
        JSONObject paid = new JSONObject(lastToGame("sendToJS_PayResult"));
        // The unpaid order comes back to the game as code 2 with the gateway's refusal text as the
        // reason.
        assertEquals("2", paid.getString("code"));
        assertEquals(a.getString(com.game.gsdk.R.string.txt_pay_server_verify, "" + GatewayServer.UNPAID), paid.getString("reason"));
        send("{\"action\":\"Logout\"}");
        MainLooper.until(() -> sent("sendToJS_LogoutResult"));
        // Logout reports code 4 to the game.
        assertEquals("4", new JSONObject(lastToGame("sendToJS_LogoutResult")).getString("code"));
    }

    private boolean sent(String name) {
        for (String m : a.nativeAndroid.messagesToGame) {
            // The trailing space keeps a name from matching a longer name that starts with it.
            if (m.startsWith(name + " ")) {
                return true;
            }
        }
        return false;
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        // Returns the earliest shown dialog of the type that is still showing, not the newest.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private static List<String> tail(int from) {
        List<String> e = AppFlow.events();
        // A view of the log list from the saved count on; the count must not exceed the current
        // size.
        return e.subList(from, e.size());
    }

    private View video() {
        // Only direct children of the content frame are searched, where the video view is added
        // over the game.
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CustomVideoView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(View v) {
        // One ACTION_DOWN at (1, 1) counts as a tap; no ACTION_UP is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void js(String name, String message) {
        // The handler name is the assertion message, so a false return says which handler refused.
        assertTrue(name, a.nativeAndroid.callNative(name, message));
        // Draining the main looper runs whatever the handler posted before the test checks its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String message) {
        js("sendToNative", message);
    }

    /** The last message of that name sent to the game's side. */
    private String lastToGame(String name) {
        List<String> sent = a.nativeAndroid.messagesToGame;
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(name + " ")) {
                // Returns the payload after the name and its space; the AssertionError below means
                // the game never got such a message.
                return sent.get(i).substring(name.length() + 1);
            }
        }
        throw new AssertionError("nothing sent: " + name);
    }

    private static void write(File f, String text) throws IOException {
        // Overwrites the file, in the platform's default charset, and closes it even if the write
        // fails.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}
