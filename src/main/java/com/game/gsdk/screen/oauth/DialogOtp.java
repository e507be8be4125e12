/*
 * Shows a full-window, undimmed dialog whose rounded panel holds a label followed by the
 * GameConstant.otp value, and reports a login after a five-second countdown. The constructor
 * styles the window, calls SwitchScreen to derive sizes from GameConstant's screen size, then
 * createDialog to build the views and start the timer, so the countdown starts when the dialog is
 * built, not when it is shown. When the timer finishes, the listener receives onLoginSuccess and
 * the dialog dismisses itself. The onClick branches cancel the timer first, so after either of
 * them the timer never reports a login.
 */
package com.game.gsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;

public class DialogOtp extends Dialog implements View.OnClickListener{
    private Context mContext;
    private IGameOauthListener iGosuOauthListener;

    private int dialogWidth, dialogHeight;
    /**
     * mainH is 60dp converted to pixels, set by SwitchScreen; mainW is derived from it and the
     * screen size.
     */
    private int mainW, mainH;

    private RelativeLayout mDialog;
    /**
     * Stays null if createDialog throws before the timer is built, which is why onClick checks for
     * null before cancelling.
     */
    private CountDownTimer cTimer = null;

    public DialogOtp(Context context, IGameOauthListener iGosuOauthListener) {
        super(context);
        this.mContext = context;
        this.iGosuOauthListener = iGosuOauthListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // SwitchScreen must run before createDialog, because createDialog reads mainH to compute
        // radiusBtn.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight);
        createDialog();
        setContentView(mDialog);
        // The window is resized to fill the screen only after setContentView, and dimAmount 0
        // keeps whatever is behind it from being darkened.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        this.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the Back release keeps the dialog's default Back handling from
                // running, so Back cannot close it. Together with
                // setCanceledOnTouchOutside(false), only the timer or the onClick paths can
                // dismiss it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false; // Event không xử lý tiếp
            }
        });
        this.setCanceledOnTouchOutside(false);
    }
    /*Tính toán chiều dài và chiều rộng của dialog*/
    public void SwitchScreen(int widthScreen, int heightScreen) {
        dialogWidth = widthScreen;
        dialogHeight = heightScreen;

        // Portrait uses width minus 200 px, so 1080x1920 gives mainW 880. Landscape uses height
        // plus mainH minus 300, so 1920x1080 with mainH 180 gives 960.
        mainH = (int) GameCommont.convertDpToPixel(60, mContext);
        if (dialogWidth < dialogHeight) {
            mainW = (dialogWidth - 200);
        } else {
            mainW = (dialogHeight + mainH - 300);
        }
    }
    public void createDialog() {
        final int sdk = Build.VERSION.SDK_INT;
        try {
            //RelativeLayout mainLayout
            mDialog = new RelativeLayout(mContext);
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            shapeDrawable.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
            shapeDrawable.setColor(Color.TRANSPARENT);
            // 300x200 are raw pixels, not dp, so the panel's physical size changes with screen
            // density.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300, 200);
            mDialog.setLayoutParams(params);
            // View.setBackground only exists from API 16 (JELLY_BEAN); older devices need the
            // deprecated setBackgroundDrawable.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                mDialog.setBackgroundDrawable(shapeDrawable);
            } else {
                mDialog.setBackground(shapeDrawable);
            }
            //RelativeLayout mLayout
            GradientDrawable shapeBody = new GradientDrawable();
            shapeBody.setShape(GradientDrawable.RECTANGLE);
            shapeBody.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
            shapeBody.setColor(Color.parseColor(GameConstant.color_bg));
            int padding = (int)GameCommont.convertDpToPixel(10, mContext);

            RelativeLayout mLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(300, 200);
            mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The top margin is half of the 10dp padding, and the bottom margin is 20 raw pixels.
            mParams.setMargins(0, padding / 2, 0, 20);
            mLayout.setLayoutParams(mParams);
            mLayout.setBackgroundDrawable(shapeBody);
            mDialog.addView(mLayout);

            // Half the height left after removing padding on both sides. With mainH 60dp and
            // padding 10dp, that is (60-20)/2 = 20dp, which gives a pill shape.
            int radiusBtn = (mainH - padding * 2) / 2;
            GradientDrawable shapeBtnOpt = new GradientDrawable();
            shapeBtnOpt.setShape(GradientDrawable.RECTANGLE);
            shapeBtnOpt.setCornerRadius(radiusBtn);
            shapeBtnOpt.setStroke((int) GameCommont.convertDpToPixel(1, mContext), Color.parseColor(GameConstant.color_yellow));
            shapeBtnOpt.setColor(Color.TRANSPARENT);

            // The font tags color the label #222222 and the OTP value #E99215. Html.fromHtml
            // applies these spans over the white text color set below.
            String str_otp = "<font color=#222222>"+mContext.getResources().getString(R.string.lbl_opt)+" </font> <font color=#E99215>"+GameConstant.otp+ "</font>";
            TextView btnOtp = new TextView(mContext);
            RelativeLayout.LayoutParams params_otp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params_otp.addRule(RelativeLayout.CENTER_VERTICAL);
            params_otp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            btnOtp.setLayoutParams(params_otp);
            btnOtp.setPadding(padding, 0, padding,0);
            btnOtp.setTextSize(15);
            btnOtp.setTextColor(Color.parseColor(GameConstant.color_white));
            btnOtp.setText(Html.fromHtml(str_otp));
            mLayout.addView(btnOtp);

            // After 5 seconds, report the login and close the dialog
            cTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    // Getting activity from context
                    Activity activity = (Activity) mContext;
                    // Then run your UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iGosuOauthListener.onLoginSuccess(GameConstant.response_userid, GameConstant.username, GameUtils.getAccessToken(mContext));
                            dismiss();
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Id 2 stops the countdown so no login is reported, then starts a logout; the dialog
            // closes only if the logout reports success.
            case 2://cancel
                if (cTimer != null){
                    cTimer.cancel();
                }
                callLogout();
                break;
            // Id 3 stops the countdown and closes the dialog. For a guest account, it first opens
            // DialogLinkID in mode 1.
            case 3://OK
                if (cTimer != null){
                    cTimer.cancel();
                }
                if (GameUtils.getFlagGuest(mContext)){
                    // Guest account: offer to link it
                    new DialogLinkID(1, mContext, iGosuOauthListener).show();
                }
                dismiss();
                break;
            default:
                break;
        }
    }
    /*Đăng xuất*/
    private void callLogout(){
        // dismiss is called only in the success callback. If logout does not succeed, the dialog
        // stays open with its timer already cancelled.
        DialogUtils.callLogout(mContext, new DialogUtils.OnCallbackListener() {
            @Override
            public void onCallbackSuccessful() {
                dismiss();
            }
        });
    }
}
