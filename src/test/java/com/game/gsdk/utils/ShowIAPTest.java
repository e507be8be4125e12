/*
 * Tests GosuSDK.showIAP by itself. Each test puts an activity and a signed-in user into GosuSDK
 * and GameConstant, calls showIAP with one fixed gem_60 item and an order id of its own, and reads
 * the outcome from a listener that keeps the last success and error messages. The gateway's
 * iap.items setting decides which choices the payment screen lists, and BillingClient.buyer
 * decides what a billing purchase returns. screen() polls for the newest showing PaymentScreen, on
 * which views 1, 2 and 3 close it, use Google Play and pay with W. The After method restores the
 * items, the buyer and the user so tests do not affect each other.
 */
package com.game.gsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.game.gsdk.R;
import com.game.gsdk.inteface.IGamePaymentListener;
import com.game.gsdk.object.GameItemIAPObject;
import com.game.gsdk.screen.payment.PaymentScreen;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayServer;
import us.brivitra.MainLooper;

/** GosuSDK.showIAP, as SDKInstance.pay calls it, against the gateway and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShowIAPTest {
    private final GatewayServer gateway = GatewayServer.shared();
    /**
     * Read when the test instance is built, so restore() can put back whatever a test wrote.
     */
    private final String items = gateway.settings.getProperty("iap.items");
    private Activity activity;
    /**
     * Each holds only the last message; tests set error back to null before expecting a new one.
     */
    private final AtomicReference<String> success = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();

    private final IGamePaymentListener listener = new IGamePaymentListener() {
        @Override
        public void onPaymentSuccess(String message) {
            success.set(message);
        }

        @Override
        public void onPaymentError(String message) {
            error.set(message);
        }
    };

    @Before
    public void signedIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set directly, with no initSdk, so showIAP has an activity to show its screen on.
        GosuSDK.getInstance().activity = activity;
        GameConstant.client_id = "client";
        // A non-empty username lets showIAP proceed; missingUserReportsSignInFirst empties it.
        GameConstant.username = "payer";
        GameConstant.response_userid = "100001";
    }

    @After
    public void restore() {
        gateway.settings.setProperty("iap.items", items);
        // Back to a buyer that returns no purchase, which the unpaid Google Play test relies on.
        BillingClient.buyer = product -> null;
        // The chained assignment empties both fields; client_id stays set.
        GameConstant.username = GameConstant.response_userid = "";
    }

    private void showIAP(String orderId) {
        // Same product, amount 20000, server and role every time; only the order id differs, and
        // the gateway's paidOrders matches on it.
        GosuSDK.getInstance().showIAP(new GameItemIAPObject("gem_60", "60 gems", orderId, "20000", "s1", "role1", "{}"), listener);
    }

    private PaymentScreen screen() {
        // Yields null until the newest dialog is a showing PaymentScreen, so poll keeps waiting;
        // any dialog shown later than the screen would hide it from this check.
        return MainLooper.poll(() -> ShadowDialog.getLatestDialog() instanceof PaymentScreen && ShadowDialog.getLatestDialog().isShowing()
                ? (PaymentScreen) ShadowDialog.getLatestDialog() : null);
    }

    private String text(int id, Object... args) {
        return activity.getString(id, args);
    }

    @Test
    public void statusOneShowsEachInitItemAndGooglePlay_closingCancels() {
        // Items are split by semicolons and fields by bars; a 1 in the third field lists the item
        // on the screen, and the fourth field is its label.
        gateway.settings.setProperty("iap.items", "W|wallet|1|Pay 20000 with W;W|bonus|1|Pay with W bonus");
        showIAP("order-screen");
        Dialog screen = screen();
        // The item rows share a parent with view 3; the two items are expected at children 1 and
        // 2.
        ViewGroup choices = (ViewGroup) screen.findViewById(3).getParent();
        assertEquals("Pay 20000 with W", ((TextView) choices.getChildAt(1)).getText().toString());
        assertEquals("Pay with W bonus", ((TextView) choices.getChildAt(2)).getText().toString());
        assertEquals(text(R.string.lbl_pay_google), ((TextView) screen.findViewById(2)).getText().toString());

        // Closing reports cancellation as an error, hides the screen and reports no success.
        screen.findViewById(1).performClick();
        assertEquals(text(R.string.txt_pay_cancelled), MainLooper.poll(error::get));
        assertFalse(screen.isShowing());
        assertNull(success.get());
    }

    @Test
    public void payWithWUnpaidReportsTheGatewaysRefusal() {
        showIAP("order-w");
        screen().findViewById(3).performClick();
        // Paying with W for an order the gateway has not marked paid gives the server-verify
        // message with GatewayServer.UNPAID as its argument.
        assertEquals(text(R.string.txt_pay_server_verify, "" + GatewayServer.UNPAID), MainLooper.poll(error::get));
    }

    @Test
    public void googlePlayUnpaidReportsCancelled() {
        showIAP("order-play");
        PaymentScreen screen = screen();
        screen.findViewById(2).performClick();
        // With the default buyer no purchase comes back, which is reported as cancelled.
        assertEquals(text(R.string.txt_pay_cancelled), MainLooper.poll(error::get));
        assertFalse(screen.isShowing());
    }

    @Test
    public void secondShowIAPWhileOneRunsIsRefused() {
        showIAP("order-first");
        PaymentScreen first = screen();
        showIAP("order-second");
        // The refusal arrives synchronously, so error is read without polling, and the first
        // screen stays open.
        assertEquals("Payment is being processed", error.get());

        error.set(null);
        // Closing the first payment still reports its own cancellation.
        first.findViewById(1).performClick();
        assertEquals(text(R.string.txt_pay_cancelled), MainLooper.poll(error::get));
    }

    @Test
    public void missingUserReportsSignInFirst() {
        GameConstant.username = "";
        showIAP("order-nouser");
        // Without a username the payment is refused with the sign-in-first message.
        assertEquals(text(R.string.txt_pay_app_1), MainLooper.poll(error::get));

        // the refused payment is released: the next one starts
        error.set(null);
        GameConstant.username = "payer";
        showIAP("order-after");
        // Had the refused call left a payment marked as running, this showIAP would be refused
        // instead of showing a screen.
        screen().findViewById(1).performClick();
        assertEquals(text(R.string.txt_pay_cancelled), MainLooper.poll(error::get));
    }

    @Test
    public void paidGooglePlayPurchaseReachesSuccess() {
        // status 0: no payment screen, straight to Google Play, where this test's buyer pays
        gateway.settings.setProperty("iap.items", "W|wallet|0|Pay with W");
        // The gateway treats this order as paid, so its check succeeds.
        gateway.paidOrders.add("order-paid");
        // The purchase JSON carries an order id and a token built from the product id, here
        // token-gem_60.
        BillingClient.buyer = product -> new Purchase("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-" + product.getProductId() + "\"}", "");
        showIAP("order-paid");
        assertEquals(text(R.string.txt_pay_success), MainLooper.poll(success::get));
        assertNull(error.get());
        // Status 0 showed no payment screen at any point.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PaymentScreen);
    }
}
