/*
 * Shows a full-screen, see-through dialog with a welcome banner across the top after sign-in, and
 * after three seconds reports login success to the listener and closes, unless the user taps a
 * banner button first. The constructor sizes the banner with SwitchScreen before createDialog
 * builds the views and starts the timer, because the layout reads mainW and mainH. Buttons are
 * told apart only by their view ids (2 logout, 3 bind, 4 active), which onClick dispatches on.
 * Which buttons appear depends on the guest and active flags read through GameUtils, and user data
 * comes from the static fields of GameConstant.
 */
package com.game.gsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.javaenum.GameOtpType;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;
import com.game.gstracking.GTrackingManager;

import grpcMobileGatewayService.MobileGateway;

import java.io.IOException;

public class DialogSecurity extends Dialog implements View.OnClickListener {
    /**
     * Root view that fills the window; the banner is its only child.
     */
    private RelativeLayout mDialog;

    private int dialogWidth;
    private int dialogHeight;

    private IGameOauthListener iGosuOauthListener;
    private Context mContext;

    /**
     * Banner size in pixels, set by SwitchScreen and read when createDialog lays out the banner,
     * icon and buttons.
     */
    private int mainW, mainH;

    /**
     * One-shot timer that fires the automatic login success; the logout, bind and activate
     * handlers cancel it so success is not reported after the user has chosen another path.
     */
    private CountDownTimer cTimer = null;

    public DialogSecurity(Context context, IGameOauthListener listener) {
        super(context);
        this.mContext = context;
        this.iGosuOauthListener = listener;

        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Has to come before createDialog, since the banner's layout params are built from mainW
        // and mainH.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight);

        createDialog();
        setContentView(this.mDialog);
        // Set after setContentView so the full-screen size is applied to the installed content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // No dimming behind the dialog, so only the banner covers the game screen.
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key's ACTION_UP means back never closes the dialog;
                // ACTION_DOWN returns false but does not dismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        setCanceledOnTouchOutside(false);

        //Tracking
        GTrackingManager.getInstance().trackingSignIn(GameConstant.response_userid,GameConstant.username,"");

    }

    /**
     * mainH is fixed at 60dp. In portrait the banner spans the width minus 10px, e.g. 1080x1920
     * gives 1070; in landscape it is mainH plus the height, e.g. 1920x1080 at 3x density gives 180
     * + 1080 = 1260.
     */
    public void SwitchScreen(int width, int height) {
        this.dialogWidth = width;
        this.dialogHeight = height;
        mainH = (int) GameCommont.convertDpToPixel(60, mContext);

        if (width < height) {
            mainW = this.dialogWidth - 10;
        } else {
            mainW = mainH + height;
        }
    }

    public void createDialog() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Create dialog.
            this.mDialog = new RelativeLayout(this.mContext);
            GradientDrawable shape0 = new GradientDrawable();
            shape0.setShape(GradientDrawable.RECTANGLE);
            shape0.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
            shape0.setColor(Color.TRANSPARENT);

            // The root is sized from the same GameConstant values passed to SwitchScreen, then
            // stretched by the window's MATCH_PARENT layout.
            RelativeLayout.LayoutParams rl_mDialog = new RelativeLayout.LayoutParams(GameConstant.sizeWight, GameConstant.sizeHeight);
            this.mDialog.setLayoutParams(rl_mDialog);
            // setBackground exists only from JELLY_BEAN, so older devices use the deprecated
            // setter.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                this.mDialog.setBackgroundDrawable(shape0);
            } else {
                this.mDialog.setBackground(shape0);
            }

            // Create shape rectangle rounded.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
            shape.setColor(Color.parseColor(GameConstant.color_bg));

            int padding_10 = (int) GameCommont.convertDpToPixel(10, mContext);

            RelativeLayout rl_main = new RelativeLayout(this.mContext);
            RelativeLayout.LayoutParams rl_main_param = new RelativeLayout.LayoutParams(mainW, mainH);
            rl_main_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rl_main_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Half of 10dp, so the banner sits 5dp below the top edge.
            rl_main_param.setMargins(0, padding_10 / 2, 0, 0);
            rl_main.setLayoutParams(rl_main_param);
            rl_main.setBackgroundDrawable(shape);
            mDialog.addView(rl_main);


            //Add icon login
            Bitmap bp = null;
            // Tries three sources in turn: a classpath resource, then an app asset, then the
            // packaged drawable, each used only if the previous one decoded to null.
            bp = GameCommont.decodeStream(getClass().getResourceAsStream("icons/gss_ic_user.png"));
            if (bp == null) {
                bp = GameCommont.decodeStream(GameCommont.openAsset(getContext().getAssets(), "gss_ic_user.png"));
            }
            if (bp == null) {
                bp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_user);
            }

            //icon
            ImageView img = new ImageView(mContext);
            // Id 1 is the anchor for the message text's RIGHT_OF rule.
            img.setId(1);
            // Square icon one third of the banner height, e.g. 20dp for a 60dp banner.
            RelativeLayout.LayoutParams img_param = new RelativeLayout.LayoutParams(mainH / 3, mainH / 3);
            img_param.addRule(RelativeLayout.CENTER_VERTICAL);
            img_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            img_param.setMargins(padding_10, 0, 0, 0);
            img.setPadding(0, 0, 0, 0);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setLayoutParams(img_param);
            img.setImageBitmap(bp);
            rl_main.addView(img);

            //Button
            int height = mainH - padding_10 * 2; // padding button
            GradientDrawable shapeBtnlogout = new GradientDrawable();
            shapeBtnlogout.setShape(GradientDrawable.RECTANGLE);
            // A radius of half the height rounds the ends into a pill.
            shapeBtnlogout.setCornerRadius(height / 2); // padding button logout
            shapeBtnlogout.setStroke((int) GameCommont.convertDpToPixel(1, mContext), Color.parseColor(GameConstant.color_yellow));
            shapeBtnlogout.setColor(Color.TRANSPARENT);

            Button btnLogout = new Button(mContext);
            // Id 2 sends a click to the logout branch of onClick.
            btnLogout.setId(2);
            RelativeLayout.LayoutParams btn_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
            btn_param.addRule(RelativeLayout.CENTER_VERTICAL);
            btn_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn_param.setMargins((int) GameCommont.convertDpToPixel(3, mContext), 0, padding_10, 0);
            btnLogout.setPadding(0, 0, 0, 0);
            btnLogout.setLayoutParams(btn_param);
            // The same drawable for both selector states, so a press does not change the look.
            btnLogout.setBackground(GameCommont.makeDrawableSelector(shapeBtnlogout, shapeBtnlogout));
            btnLogout.setText(mContext.getResources().getString(R.string.lbl_logout));
            btnLogout.setTransformationMethod(null);
            btnLogout.setTextSize(15);
            btnLogout.setTypeface(null, Typeface.NORMAL);
            btnLogout.setTextColor(Color.parseColor(GameConstant.color_yellow));
            btnLogout.setOnClickListener(this);
            rl_main.addView(btnLogout);


            // HTML spans colour the welcome text dark and the username orange; Html.fromHtml
            // renders them below.
            String msg_text = "<font color=#222222>" + mContext.getResources().getString(R.string.lbl_welcome) + ", </font>"
                    + " <font color=#E99215>" + GameConstant.username + "</font>";
            if (GameUtils.getFlagGuest(mContext)) {
                // Guests get the same button re-labelled as bind under id 3. Later LEFT_OF rules
                // read getId after this change, so they still point at this button.
                btnLogout.setId(3);
                btnLogout.setText(mContext.getResources().getString(R.string.lbl_bind));
                msg_text = "<font color=#222222>" + mContext.getResources().getString(R.string.lbl_welcome) + ", </font>"
                        + " <font color=#E99215>" + GameConstant.game_id + GameConstant.id_play_now_en + "</font>"
                        + "<font color=#222222> " + mContext.getResources().getString(R.string.txt_show_6) + "</font>";
            }

            // Only an active, non-guest account gets a second button, with id 4, placed left of
            // the first.
            if (GameUtils.getFlagActive(mContext) && !GameUtils.getFlagGuest(mContext)) {
                Button btnActive = new Button(mContext);
                btnActive.setId(4);
                RelativeLayout.LayoutParams btnActive_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
                btnActive_param.addRule(RelativeLayout.CENTER_VERTICAL);
                btnActive_param.addRule(RelativeLayout.LEFT_OF, btnLogout.getId());
                btnActive_param.setMargins(padding_10, 0, padding_10, 0);
                btnActive.setPadding(0, 0, 0, 0);
                btnActive.setLayoutParams(btnActive_param);
                btnActive.setBackground(GameCommont.makeDrawableSelector(shapeBtnlogout, shapeBtnlogout));
                btnActive.setText(mContext.getResources().getString(R.string.lbl_active));
                btnActive.setTransformationMethod(null);
                btnActive.setTextSize(15);
                btnActive.setTypeface(null, Typeface.NORMAL);
                btnActive.setTextColor(Color.parseColor(GameConstant.color_yellow));
                btnActive.setOnClickListener(this);
                rl_main.addView(btnActive);
            }

            //TextView
            TextView txtHelper = new TextView(mContext);
            RelativeLayout.LayoutParams helper_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            helper_param.addRule(RelativeLayout.CENTER_VERTICAL);
            // The message sits between the icon and the first button, using the ids set above.
            helper_param.addRule(RelativeLayout.RIGHT_OF, img.getId());
            helper_param.addRule(RelativeLayout.LEFT_OF, btnLogout.getId());
            txtHelper.setLayoutParams(helper_param);
            txtHelper.setPadding(padding_10, 0, padding_10, 0);
            txtHelper.setTextSize(15);
            txtHelper.setTypeface(null, Typeface.ITALIC);
            txtHelper.setTextColor(Color.parseColor(GameConstant.color_white));
            txtHelper.setText(Html.fromHtml(msg_text));
            rl_main.addView(txtHelper);

            //==============CounTDown================
            cTimer = new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    ((Activity) mContext).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Any tracking failure is swallowed so the success callback below
                                // still runs.
                                GTrackingManager.getInstance().verifyLogin();
                            } catch (Exception e) {

                            }

                            // Reports the static user id and username with the stored access
                            // token, then closes the dialog.
                            iGosuOauthListener.onLoginSuccess(GameConstant.response_userid, GameConstant.username, GameUtils.getAccessToken(mContext));
                            DialogSecurity.this.dismiss();
                        }
                    });
                }
            };
            cTimer.start();
            //============End CountDowTimer=============
        } catch (IOException e) {
            // An IOException can only come from closing an icon's stream, and it ends construction
            // there, so the views after the icon and the timer are not created.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2: {
                // Stops the auto-success before logout so the listener does not get a login
                // success after logging out.
                if (cTimer != null) cTimer.cancel();
                callLogout();
            }
            break;

            case 3: {
                if (cTimer != null) cTimer.cancel();
                // The guest flag is read again at click time; if it no longer holds, the dialog
                // just closes without opening the bind screen.
                if (GameUtils.getFlagGuest(mContext)) {
                    DialogLinkID dialog = new DialogLinkID(1, mContext, iGosuOauthListener);
                    dialog.show();
                }
                DialogSecurity.this.dismiss();
            }
            break;

            case 4: {
                // The timer stops while the request is in flight and while the code is asked for.
                // It starts again if the request fails or the code screen is closed.
                if (cTimer != null) cTimer.cancel();
                callActive();
            }
            break;
        }
    }


    private void callLogout() {
        // Logout and dismissal happen only in the success callback; otherwise the dialog stays
        // open.
        DialogUtils.callLogout(mContext, new DialogUtils.OnCallbackListener() {
            @Override
            public void onCallbackSuccessful() {
                GosuSDK.getInstance().logout();
                DialogSecurity.this.dismiss();
            }
        });
    }

    private void callActive() {
        // The request carries the username from GameUtils, while the signature is computed from
        // GameConstant.username.
        MobileGateway.RequestActive_Request request = MobileGateway.RequestActive_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameUtils.getUsername(mContext))
                .setEmail(GameConstant.email)
                .setClientID(GameConstant.client_id)
                .setAppToken(GameUtils.getTokenFirebase(mContext))
                .setContentFlag("1")
                .setChangeBy(1)
                .setSignature(GameUtils.getSignatureMD5(this.mContext, GameConstant.username))
                .build();
        new RequestService(mContext, request, RequestMethod.RequestActive, false, false) {
            @Override
            public void onSuccessResponse(Object object) {
                // Responses of any other type are ignored, leaving the dialog as it is.
                if (object instanceof MobileGateway.RequestActive_Response) {
                    MobileGateway.RequestActive_Response response = (MobileGateway.RequestActive_Response) object;
                    if (GosuSDK.LOG_TAG)
                        Log.d(GameConstant.SDK_TAG, "onRequestActive:" + response.toString());
                    // On 200 the transaction id is handed to the OTP activation dialog in register
                    // mode, and this dialog closes.
                    if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                        DialogActiveAccount dialog = new DialogActiveAccount(DialogSecurity.this.mContext, DialogSecurity.this.iGosuOauthListener, response.getTransactionID(), GameOtpType.REGISTER_OTP);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cTimer.start();
                            }
                        });
                        dialog.show();
                        DialogSecurity.this.dismiss();
                    } else if (response.getReturnCode() == ResponseStatus.STATUS_500) {
                        GameUtils.showConfirmDialog(DialogSecurity.this.mContext, DialogSecurity.this.mContext.getResources().getString(R.string.txt_error), DialogSecurity.this.mContext.getResources().getString(R.string.txt_error_content_500, "" + response.getReturnCode()));
                        cTimer.start();
                    } else {
                        GameUtils.showConfirmDialog(DialogSecurity.this.mContext, DialogSecurity.this.mContext.getResources().getString(R.string.txt_error), DialogSecurity.this.mContext.getResources().getString(R.string.txt_error_content_501, "" + response.getReturnCode()));
                        cTimer.start();
                    }
                }
            }

            @Override
            public void onResponseError() {
                cTimer.start();
            }
        };
    }
}
