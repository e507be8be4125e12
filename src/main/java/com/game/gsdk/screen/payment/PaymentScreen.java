/*
 * Lets the player pick how to pay and hands the choice to PaymentManager. The constructor only
 * prepares the window, fixes the width and blocks outside taps. onCreate then builds the views
 * from paymentManager.initDataList, so paymentManager must be set before show(). Every button,
 * close included, goes to onClick, which tells them apart by view id: 1 is close, 2 Google Play
 * and 3 W, with the InitData in the tag. onClick closes the screen, logs the choice with the
 * manager's ids, then calls the manager.
 */
package com.game.gsdk.screen.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.gapi.NetworkManager;
import com.game.gapi.entity.IAPResponse;
import com.game.gapi.payment.PaymentManager;
import com.game.gsdk.R;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;

import org.json.JSONObject;

/**
 * The payment choice, shown when the gateway's first init item has status 1: each init item is a
 * payment with W, then Google Play; the close button cancels the payment. Each choice closes the
 * screen and is sent to the SDK log. The views are built when the screen is first shown, because
 * GosuSDK sets paymentManager after the constructor.
 */
public class PaymentScreen extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    /**
     * Still read after the screen closes: sdkLog takes its transaction, order and product ids at
     * click time.
     */
    public PaymentManager paymentManager;

    /**
     * Fixed at construction as the shorter screen side minus 30dp, so the width is the same in
     * portrait and landscape. For a 1080x2340 px screen at densityDpi 480, 30dp is 30*480/160 = 90
     * px, giving a width of 1080 - 90 = 990 px.
     */
    private int dialogWidth;
    private LinearLayout mDialog;

    public PaymentScreen(Activity activity) {
        super(activity);
        this.mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = new ColorDrawable(Color.WHITE);
        // A fully transparent window background, so only the rounded shape built in createDialog
        // is visible.
        d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        dialogWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - (int) GameCommont.convertDpToPixel(30, activity);
        // Swallow the back key: the payment ends only through a choice on the screen
        this.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Dialog acts on back at key-up, so consuming only the release stops the cancel;
                // the press is let through.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDialog();
        setContentView(mDialog);
    }

    private void createDialog() {
        // Sizes in px from dp. At densityDpi 480, padding is 30 px and heightBtn is 144 px;
        // heightBtn sets the header row, the close icon's square and every button's height.
        int padding = (int) GameCommont.convertDpToPixel(10, mActivity);
        int heightBtn = (int) GameCommont.convertDpToPixel(48, mActivity);

        mDialog = new LinearLayout(mActivity);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setStroke(1, Color.parseColor(GameConstant.color_border));
        shape.setCornerRadius(GameCommont.convertDpToPixel(5, mActivity));
        shape.setColor(Color.parseColor(GameConstant.color_bg));
        mDialog.setOrientation(LinearLayout.VERTICAL);
        mDialog.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Top padding is 0 since the header row of height heightBtn forms the top. The sides get 3
        // times padding and the bottom 2 times.
        mDialog.setPadding(padding * 3, 0, padding * 3, padding * 2);
        mDialog.setBackground(shape);

        /*HEADER*/
        RelativeLayout headerLayout = new RelativeLayout(mActivity);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightBtn));
        mDialog.addView(headerLayout);

        TextView tv_header = new TextView(mActivity);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv_header.setLayoutParams(tvParams);
        tv_header.setText(mActivity.getString(R.string.lbl_payment));
        tv_header.setTextSize(19);
        tv_header.setTypeface(null, Typeface.BOLD);
        tv_header.setTextColor(Color.parseColor(GameConstant.color_black));
        headerLayout.addView(tv_header);

        ImageView btnClose = new ImageView(mActivity);
        // View ids are the keys onClick switches on: 1 is close, 2 Google Play and 3 every W
        // button. The W buttons are therefore told apart only by their tag.
        btnClose.setId(1);
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(heightBtn, heightBtn);
        params_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnClose.setLayoutParams(params_close);
        // A third of heightBtn on each side: 144 px gives 48 px of padding, leaving a 48 px icon
        // in the 144 px square.
        btnClose.setPadding(heightBtn / 3, heightBtn / 3, heightBtn / 3, heightBtn / 3);
        btnClose.setImageResource(R.drawable.gss_close_nofocus);
        btnClose.setOnClickListener(this);
        headerLayout.addView(btnClose);

        /*CHOICES: each init item is a payment with W*/
        for (IAPResponse.InitData item : paymentManager.initDataList) {
            // A null or empty message falls back to the default W label; otherwise the item's own
            // message becomes the button text.
            String text = item.message == null || item.message.isEmpty() ? mActivity.getString(R.string.lbl_pay_w) : item.message;
            Button btnW = createButton(3, text, GameConstant.color_yellow, heightBtn, padding);
            // The tag carries the item to onClick, which casts it back for payWallet. W buttons
            // appear in list order, above the Google Play one.
            btnW.setTag(item);
        }
        // Added even when initDataList is empty, so Google Play is always offered, as the last
        // button.
        createButton(2, mActivity.getString(R.string.lbl_pay_google), GameConstant.color_google, heightBtn, padding);
    }

    private Button createButton(int id, String text, String color, int heightBtn, int padding) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(padding / 2);
        shape.setColor(Color.parseColor(color));
        Button button = new Button(mActivity);
        button.setId(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightBtn);
        params.setMargins(0, padding, 0, 0);
        button.setLayoutParams(params);
        button.setBackground(shape);
        button.setText(text);
        // Clearing the transformation method shows the text as given instead of a button's default
        // all-caps.
        button.setTransformationMethod(null);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor(GameConstant.color_white));
        button.setOnClickListener(this);
        mDialog.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the switch, so the screen closes for every id, even one that matches no
        // case.
        dismiss();
        switch (v.getId()) {
            case 1:
                sdkLog(GameConstant.iapUICancelled);
                paymentManager.cancelPayment();
                break;
            case 2:
                sdkLog(GameConstant.iapUIInApp);
                paymentManager.showInAppPurchase();
                break;
            case 3:
                sdkLog(GameConstant.iapUIW);
                paymentManager.payWithW = true;
                paymentManager.payWallet((IAPResponse.InitData) v.getTag());
                break;
            default:
                break;
        }
    }

    // Log errors are swallowed so a failed log never stops the payment
    private void sdkLog(String activeKey) {
        try {
            JSONObject obj = new JSONObject();
            // The payload names the transaction, user, order and product as they stand when the
            // button is tapped; GameConstant.username is set by a login such as DialogLoginID's.
            obj.put("transactionID", paymentManager.getTransactionId());
            obj.put("username", GameConstant.username);
            obj.put("orderID", paymentManager.orderID);
            obj.put("productID", paymentManager.productID);
            NetworkManager.getInstance().sdkLog(GameConstant.client_id, activeKey, obj.toString(), GameConstant.username);
        } catch (Exception exceptionLog) {
        }
    }
}
