/*
 * Drives the SDK's sign-in dialogs under Robolectric the way the app starts them. Each test resets
 * the GosuSDK singleton and registers a listener that puts login usernames in one list and every
 * other callback in another. It then calls initSdk or showSignIn and clicks views by id in the
 * dialogs that appear. Helpers find the newest still-showing dialog of a type, wait on the main
 * looper with MainLooper.until, type into EditTexts in layout order and dismiss alerts whose text
 * matches a string resource. Accounts are made directly at the gateway through a blocking gRPC
 * stub on the SDK's own channel, and mailed codes are read back with codeSentTo.
 */
package com.game.gsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.game.gapi.NetworkManager;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.screen.oauth.DialogActiveAccount;
import com.game.gsdk.screen.oauth.DialogForgotPass;
import com.game.gsdk.screen.oauth.DialogLinkID;
import com.game.gsdk.screen.oauth.DialogLoginID;
import com.game.gsdk.screen.oauth.DialogMain;
import com.game.gsdk.screen.oauth.DialogSecurity;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;

import grpcMobileGatewayService.MobileGateway.CatchLogSDK_Request;
import grpcMobileGatewayService.MobileGateway.DeleteAccount_Request;
import grpcMobileGatewayService.MobileGateway.GetProfile_Request;
import grpcMobileGatewayService.MobileGateway.LoginByAccessToken_Request;
import grpcMobileGatewayService.MobileGateway.Logout_Request;
import grpcMobileGatewayService.MobileGateway.Register_Request;
import grpcMobileGatewayService.grpcMobileGatewayServiceGrpc;
import grpcMobileGatewayService.grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;
import us.brivitra.MainLooper;

/** The sign-in screens through GosuSDK, as the app starts them, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Comes from GatewayServer.shared(), so every test talks to the same server; each test
     * registers a username of its own.
     */
    private final GatewayServer gateway = GatewayServer.shared();
    /**
     * Usernames passed to onLoginSuccess, in arrival order; the activation test checks that it
     * holds the same name exactly twice.
     */
    private final List<String> logins = new ArrayList<>();
    /** What the listener heard besides logins: "logout", "delete STATUS" and "error", in order. */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A new SDK for each test, as for each start of the app
        Field instance = GosuSDK.class.getDeclaredField("instance");
        // The static field is private, so reflection opens it before it is cleared.
        instance.setAccessible(true);
        // The target is null because the field is static; the next getInstance call then starts
        // from no instance.
        instance.set(null, null);
        // setup() takes the activity through create, start and resume, so it can host dialogs and
        // resolve string resources.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener goes on the fresh instance before any test calls initSdk, so the callbacks
        // of the first sign-in are recorded too.
        GosuSDK.getInstance().setOauthListener(new IGameOauthListener() {
            @Override
            public void onLoginSuccess(String userId, String username, String accessToken) {
                // Only the username is kept; the tests read the token and flags through GameUtils
                // instead.
                logins.add(username);
            }

            @Override
            public void onLogout() {
                heard.add("logout");
            }

            @Override
            public void onError() {
                heard.add("error");
            }

            @Override
            public void onDeleteAccount(String status) {
                // The status is appended, so a confirmed delete is recorded as "delete success".
                heard.add("delete " + status);
            }
        });
    }

    /** The latest shown dialog of this type that is still showing, or null. */
    private static <T extends Dialog> T find(Class<T> type) {
        // Robolectric keeps dismissed dialogs in this list, hence the isShowing check.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scanning from the end means that when a type was shown several times, the newest open
        // one wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Polls until such a dialog is showing, then looks it up again, because the condition
        // lambda cannot hand it back.
        MainLooper.until(() -> find(type) != null);
        return find(type);
    }

    /** Waits for an alert with this message and closes it. */
    private void alert(int message) {
        String text = activity.getString(message);
        // The newest open alert must carry exactly this text, so an earlier alert with another
        // message does not end the wait.
        MainLooper.until(() -> find(AlertDialog.class) != null && text.equals(shadowOf(find(AlertDialog.class)).getMessage().toString()));
        // Dismissing it lets the next alert() call wait for a later alert instead of matching this
        // one again.
        find(AlertDialog.class).dismiss();
    }

    /** Types the texts into the dialog's input fields, in order. */
    private static void type(Dialog dialog, String... texts) {
        List<EditText> fields = new ArrayList<>();
        // Fields are gathered depth-first from the decor view, so they come in layout order; the
        // tests rely on this, for example username then password on the ID login.
        collect(dialog.getWindow().getDecorView(), fields);
        // Only the first texts.length fields are set and the rest keep their text; more texts than
        // fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            // Pre-order recursion into each child, so a field inside nested layouts is still
            // found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static void click(Dialog dialog, int id) {
        // The ids are small integers such as 1 to 7; if the dialog has no such view, findViewById
        // returns null and performClick throws.
        dialog.findViewById(id).performClick();
    }

    private void awaitLogin(String username) {
        // Returns as soon as the name appears once, so it does not prove that only one login
        // happened; the activation test counts them itself.
        MainLooper.until(() -> logins.contains(username));
    }

    /** GosuSDK's start: init, then the chooser. */
    private DialogMain chooser() {
        // initSdk talks to the gateway, whose settings decide the language and product ids as
        // later tests show, before the chooser appears; so the dialog is awaited.
        GosuSDK.getInstance().initSdk(activity);
        return shown(DialogMain.class);
    }

    /** An account made at the gateway, as a sign-in made elsewhere would leave it; gives its token. */
    private String account(String username, String password, String email) {
        // Registers over the SDK's own channel with account type openid, bypassing the dialogs,
        // and returns the token from the register reply.
        return grpcMobileGatewayServiceGrpc.newBlockingStub(NetworkManager.getInstance().getChannel())
                .register(Register_Request.newBuilder().setUserName(username).setPassword(password)
                        .setEmail(email).setAccountType("openid").build())
                .getAccessToken();
    }

    /** Starts the SDK with a stored session of an account with a password and e-mail. */
    private void signedIn(String username) {
        // Username and token are saved before initSdk, so init finds a stored session and signs it
        // in without the chooser.
        GameUtils.saveUsername(activity, username);
        // Every such account has password secret1 and the address username@localhost, for example
        // frank@localhost, where the activation test reads its code.
        GameUtils.saveAccessToken(activity, account(username, "secret1", username + "@localhost"));
        GosuSDK.getInstance().initSdk(activity);
    }

    @Test
    public void guestPlayNowSignsInTheNewGuest() {
        // View 4 of the chooser is guest play; the guest's username is the device id.
        click(chooser(), 4);
        String guest = GameUtils.getDeviceId(activity);
        awaitLogin(guest);
        // A guest sign-in sets the guest flag and stores a non-empty token.
        assertTrue(GameUtils.getFlagGuest(activity));
        assertFalse(GameUtils.getAccessToken(activity).isEmpty());
    }

    @Test
    public void loginByIdRefusesAWrongPasswordAndTakesTheRightOne() {
        // Empty e-mail: this account is only ever used with its password.
        account("alice", "right-pass", "");
        click(chooser(), 3);
        DialogLoginID login = shown(DialogLoginID.class);
        // Clicking view 4 with both fields blank gives the empty-field alert.
        click(login, 4);
        alert(R.string.txt_empty_field);
        type(login, "alice", "wrong-pass");
        click(login, 4);
        // A wrong password gives the login-error alert and no login callback.
        alert(R.string.txt_error_login);
        assertTrue(logins.isEmpty());
        // type() sets the text rather than appending, so both fields are simply replaced.
        type(login, "alice", "right-pass");
        click(login, 4);
        awaitLogin("alice");
        assertEquals("alice", GameUtils.getUsername(activity));
        // An ID login leaves the guest flag cleared.
        assertFalse(GameUtils.getFlagGuest(activity));
    }

    @Test
    public void storedTokenSignsInWithoutTheChooserAndAStaleOneShowsIt() {
        signedIn("dave");
        awaitLogin("dave");
        // The token login happened without the chooser, so find returns null.
        assertEquals(null, find(DialogMain.class));

        // A token the gateway never issued; showSignIn now has to fall back to the chooser.
        GameUtils.saveAccessToken(activity, "stale");
        GosuSDK.getInstance().showSignIn();
        shown(DialogMain.class);
    }

    @Test
    public void logoutClearsTheTokenAndShowsTheChooserAgain() {
        signedIn("erin");
        awaitLogin("erin");
        GosuSDK.getInstance().logout();
        shown(DialogMain.class);
        // The stored token becomes an empty string, not null, and onLogout is heard.
        assertEquals("", GameUtils.getAccessToken(activity));
        assertTrue(heard.contains("logout"));
    }

    @Test
    public void confirmedDeleteIsHeardThenTheLogoutAndTheTokenServesNoMore() {
        signedIn("ivy");
        awaitLogin("ivy");
        // Read before the delete, because the stored token is cleared afterwards.
        String token = GameUtils.getAccessToken(activity);
        GosuSDK.getInstance().deleteAccount();
        // deleteAccount first asks for confirmation in an alert; its positive button confirms.
        shown(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(DialogMain.class);
        // Only the first two entries are compared: the delete callback precedes the logout
        // callback, and anything later is ignored.
        assertEquals(List.of("delete success", "logout"), heard.subList(0, 2));
        assertEquals("", GameUtils.getAccessToken(activity));

        grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(NetworkManager.getInstance().getChannel());
        // The old token is tried against four gateway methods directly; each replies with return
        // code 201, backing the test's claim that the token serves no more.
        assertEquals(201, stub.getProfile(GetProfile_Request.newBuilder().setAccessToken(token).build()).getReturnCode());
        assertEquals(201, stub.loginByAccessToken(LoginByAccessToken_Request.newBuilder().setAccessToken(token).build()).getReturnCode());
        assertEquals(201, stub.deleteAccount(DeleteAccount_Request.newBuilder().setAccessToken(token).build()).getReturnCode());
        assertEquals(201, stub.logout(Logout_Request.newBuilder().setAccessToken(token).build()).getReturnCode());
    }

    @Test
    public void activationTakesTheMailedCodeOnly() {
        signedIn("frank");
        // The banner appears after init for this account, with the active flag set; the flag turns
        // false only once the mailed code is accepted further down.
        DialogSecurity banner = shown(DialogSecurity.class);
        assertTrue(GameUtils.getFlagActive(activity));
        // View 4 of the banner opens the code screen.
        click(banner, 4);
        DialogActiveAccount closed = shown(DialogActiveAccount.class);
        // no login while the code is asked for; closing the code screen goes on into the game
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logins.isEmpty());
        // View 1 closes the code screen, and the login then goes ahead.
        click(closed, 1);
        awaitLogin("frank");

        // the closed code screen takes no more codes
        List<EditText> field = new ArrayList<>();
        // The first EditText in layout order is the code field.
        collect(closed.getWindow().getDecorView(), field);
        String typed = field.get(0).getText().toString();
        // The broadcast carries a code the way the code screen receives it; the field is compared
        // before and after to show that the closed screen ignored it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("broadcast-otp").putExtra("otp", "000000"));
        // idle() delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(typed, field.get(0).getText().toString());

        // asked again at the next login, the mailed code activates the account, and one login follows
        GosuSDK.getInstance().initSdk(activity);
        click(shown(DialogSecurity.class), 4);
        DialogActiveAccount code = shown(DialogActiveAccount.class);
        // A wrong code, x1, gives this error alert and leaves the screen open for another try.
        type(code, "x1");
        click(code, 7);
        alert(R.string.txt_error_content_28);
        // codeSentTo reads from the gateway the code it mailed to that address.
        type(code, gateway.codeSentTo("frank@localhost"));
        click(code, 7);
        // Two logins in all: the one after closing the code screen and the one after activation.
        MainLooper.until(() -> !GameUtils.getFlagActive(activity) && logins.size() == 2);
        // Three more seconds of looper time show that no third login follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("frank", "frank"), logins);
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheMailedCode() {
        // The e-mail is where the reset code goes; it is read back below.
        account("grace", "old-pass", "grace@localhost");
        click(chooser(), 3);
        // View 3 of the chooser opens the ID login, whose own view 3 opens the forgotten-password
        // screen.
        click(shown(DialogLoginID.class), 3);
        DialogForgotPass forgot = shown(DialogForgotPass.class);
        // Username and new password are entered before any code is asked for.
        type(forgot, "grace", "new-pass");
        click(forgot, 4);
        DialogActiveAccount code = shown(DialogActiveAccount.class);
        // Confirming with no code typed gives the invalid-code alert.
        click(code, 7);
        alert(R.string.lbl_otp_code_invalid);
        type(code, gateway.codeSentTo("grace@localhost"));
        click(code, 7);
        // The right code gives this alert; once it is closed the chooser is showing again, where
        // the new password is tried.
        alert(R.string.txt_error_content_31);

        click(shown(DialogMain.class), 3);
        DialogLoginID login = shown(DialogLoginID.class);
        type(login, "grace", "new-pass");
        click(login, 4);
        // Signing in with new-pass proves that the password was replaced.
        awaitLogin("grace");
    }

    @Test
    public void guestLinksAnAccountWithTheMailedCode() {
        click(chooser(), 4);
        // Guest play first; a guest then gets the security banner, whose view 3 opens the link
        // form.
        DialogSecurity banner = shown(DialogSecurity.class);
        click(banner, 3);
        DialogLinkID link = shown(DialogLinkID.class);
        // The link form takes username, password and e-mail, in field order.
        type(link, "henry", "pass-1", "henry@localhost");
        click(link, 4);
        DialogActiveAccount code = shown(DialogActiveAccount.class);
        type(code, gateway.codeSentTo("henry@localhost"));
        click(code, 7);
        awaitLogin("henry");
        // The linked account replaces the guest: the flag is cleared and the stored name is the
        // new one.
        assertFalse(GameUtils.getFlagGuest(activity));
        assertEquals("henry", GameUtils.getUsername(activity));
    }

    @Test
    public void googleSignInRegistersTheDeviceAccount() {
        click(chooser(), 2);
        // View 2 of the chooser; the reported username is the device account's address.
        awaitLogin("ggplayer@localhost");
    }

    @Test
    public void facebookSignInRegistersTheBusinessId() {
        DialogMain main = chooser();
        // fbAllow must be on after init for this path to be reached.
        assertTrue(GameConstant.fbAllow);
        click(main, 1);
        MainLooper.until(() -> !logins.isEmpty());
        // Only the suffix is checked; the part before it comes from the sign-in result.
        assertTrue(logins.get(0).endsWith("@facebook"));
    }

    @Test
    public void initDataWithoutProductIdsOrNoGatewayStopsTheStartWithAnError() {
        // remove hands back the old value, so the finally block can restore it for later tests.
        String productIds = (String) gateway.settings.remove("product_ids");
        try {
            GosuSDK.getInstance().initSdk(activity);
            // The failed init is reported to the gateway as a CatchLogSDK request whose active key
            // is sdkInitDataError, and onError follows.
            MainLooper.until(() -> gateway.logs.stream().anyMatch(l -> l instanceof CatchLogSDK_Request
                    && ((CatchLogSDK_Request) l).getActiveKey().equals(GameConstant.sdkInitDataError)));
            MainLooper.until(() -> heard.contains("error"));
        } finally {
            gateway.settings.setProperty("product_ids", productIds);
        }

        // Cleared so that the second wait sees only the error from the second init.
        heard.clear();
        // With the gateway unreachable, init must also end in onError.
        gateway.unreachable = true;
        try {
            GosuSDK.getInstance().initSdk(activity);
            MainLooper.until(() -> heard.contains("error"));
        } finally {
            gateway.unreachable = false;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second after both failures the chooser still has not appeared.
        assertEquals(null, find(DialogMain.class));
    }

    @Test
    public void initKeepsTheGatewaysLanguage() {
        Locale locale = Locale.getDefault();
        // The gateway's sdk_language setting should end up in GameConstant.sdk_language once the
        // chooser shows.
        gateway.settings.setProperty("sdk_language", "tw");
        try {
            chooser();
            assertEquals("tw", GameConstant.sdk_language);
        } finally {
            gateway.settings.setProperty("sdk_language", "en");
            // The default locale is restored too, so any locale change made during init does not
            // carry into other tests.
            Locale.setDefault(locale);
        }
    }
}
