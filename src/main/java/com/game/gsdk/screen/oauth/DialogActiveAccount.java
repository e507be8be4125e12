/*
 * Shows a modal dialog that collects a one-time code for one of three flows, chosen by the
 * GameOtpType passed in: registration, password recovery or account linking. The constructor sizes
 * the dialog from the shared screen dimensions and builds the whole view tree in code. It blocks
 * the back key and outside taps, and registers a local broadcast receiver that fills the code
 * field when a code arrives. Submitting sends a gateway request built from GameConstant values,
 * the stored username and the transaction ID. A 200 reply saves session state and moves on, while
 * other return codes show an error dialog. A resend button stays disabled behind a countdown that
 * restarts on every resend.
 */
package com.game.gsdk.screen.oauth;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import grpcMobileGatewayService.MobileGateway;

import java.io.IOException;
import java.io.InputStream;

/**
 * Views are told apart by small numeric IDs set in createDialog, and onClick switches on 1 (close
 * icon), 7 (submit) and 8 (resend). The text block in the body also carries ID 1, but it has no
 * click listener, so only the close icon reaches case 1.
 */
public class DialogActiveAccount extends Dialog implements View.OnClickListener {
    /**
     * Pixel size of the dialog, written by SwitchScreen and read by createDialog, so SwitchScreen
     * has to run first.
     */
    private int dialogWidth;
    private int dialogHeight;
    private Context mContext;
    private LinearLayout mDialog;
    /**
     * Handed on unchanged to the follow-up dialogs and to DialogUtils.callProfile; this class
     * never calls it directly.
     */
    private IGameOauthListener iGosuOauthListener;
    private EditText edt_OTP;
    private GameOtpType gosuOtpType;
    /**
     * Sent with every verify and resend request so the server can match the code to the
     * transaction that issued it.
     */
    private String transactionID;
    private Button btnResend;
    /**
     * Button height in pixels, set in createDialog. It is kept so callResendOTP and the timer's
     * onFinish can redraw the resend background with the same half-height corner radius.
     */
    private int btnH;
    /**
     * Resend lock time in milliseconds. Labels divide it by 1000, so 45000 shows as "(45s)".
     */
    private int resend_countdown = 45000;
    /**
     * The countdown that is running now. It is kept so a new countdown can cancel the old one, and
     * null until the first countdown starts.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set in the constructor to the most recently built dialog. The shown code never clears it on
     * dismiss.
     */
    public static DialogActiveAccount instance;

    public DialogActiveAccount(Context context, IGameOauthListener iGosuOauthListener, String transactionID, GameOtpType gosuOtpType) {
        super(context);
        this.mContext = context;
        this.iGosuOauthListener = iGosuOauthListener;
        this.transactionID = transactionID;
        this.gosuOtpType = gosuOtpType;
        // Publishes this dialog before its views exist. Anything that reads instance during
        // construction sees a dialog whose fields are not yet filled.
        instance = this;


        // The Android framework requires window features to be requested before content is set, so
        // this has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fully transparent window background, so only the rounded, bordered GradientDrawable on
        // mDialog is visible.
        Drawable d = new ColorDrawable(Color.WHITE);
        d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);
        // Must run before createDialog, because the layout sizes derive from dialogWidth and
        // dialogHeight.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight);
        createDialog();
        setContentView(mDialog);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming the release of the back key stops the dialog from being cancelled by
                // back. The press and all other keys return false and are handled normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });
        // With back and outside taps both blocked, the dialog closes only through the close icon
        // or a successful flow.
        setCanceledOnTouchOutside(false);
        // Listens only for in-process "broadcast-otp" intents sent through LocalBroadcastManager,
        // and feeds them to mMessageReceiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("broadcast-otp"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed: the receiver registered by the constructor goes with it.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch because the touch itself may move focus to another view.
        View v = getCurrentFocus();
        // Normal dispatch always runs first, and its result is returned unchanged, so hiding the
        // keyboard never consumes a touch.
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText) {
            // Re-read after dispatch so the bounds test uses whichever view holds focus now.
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the focused view's parent frame so they can be
            // compared with getLeft/getRight. Example: a field at screen x 100 with getLeft 20,
            // touched at rawX 150, gives x = 150 + 20 - 100 = 70, which is inside when getRight is
            // above 70.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Hide the keyboard when the touch ends outside the focused field
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the window token of the focused view to close the soft keyboard.
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }


    /**
     * Tablets get half the shorter screen side plus 60dp. Phones get the shorter side minus a
     * fixed 60 or 80 raw pixels, not dp. The height is always two thirds of the width.
     */
    public void SwitchScreen(int width, int height) {
        if (GameUtils.isTablet(mContext)) {
            dialogWidth = Math.min(width, height) / 2 + (int) (GameCommont.convertDpToPixel(60, mContext));
        } else {
            if (width < height) {
                dialogWidth = width - 60;
            } else {
                dialogWidth = height - 80;
            }
        }
        // Integer maths. A 1080x1920 portrait phone gives width 1020 and height 680. A 1920x1080
        // landscape phone gives width 1000 and height 666 (2000 / 3 truncated).
        dialogHeight = dialogWidth * 2 / 3;
    }

    /**
     * Builds the tree in a fixed order: the root mDialog holds mHeader, and mHeader stacks the
     * title row, the body and the button row. It ends by starting the resend countdown.
     */
    public void createDialog() {
        int version = Build.VERSION.SDK_INT;
        mDialog = new LinearLayout(mContext);

        // Rounded background for the whole dialog, with a 1px border in color_border and 5dp
        // corners.
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke(1, Color.parseColor(GameConstant.color_border));
        background.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
        background.setColor(Color.parseColor(GameConstant.color_bg));

        mDialog.setOrientation(LinearLayout.VERTICAL);
        mDialog.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams layoutMdal = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        mDialog.setLayoutParams(layoutMdal);

        // View.setBackground only exists from API 16, so older devices use the older
        // setBackgroundDrawable.
        if (version < Build.VERSION_CODES.JELLY_BEAN)
            mDialog.setBackgroundDrawable(background);
        else
            mDialog.setBackground(background);

        // An IOException from an asset lookup ends the build at that point. Views that come after
        // it are not added, and the countdown does not start.
        try {
            /* Header */
            LinearLayout mHeader = new LinearLayout(mContext);
            // Holds all three sections, and is the same size as the dialog.
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            headerParams.setMargins(0, 0, 0, 0);
            mHeader.setLayoutParams(headerParams);
            mHeader.setOrientation(LinearLayout.VERTICAL);
            mHeader.setGravity(Gravity.CENTER_HORIZONTAL);

            mDialog.addView(mHeader);

            /*header*/
            int header_height = dialogHeight / 5;
            int margins = (int) GameCommont.convertDpToPixel(30, mContext);
            int padding_icon = header_height / 4;

            RelativeLayout rltHeader = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams lLableTitle = new RelativeLayout.LayoutParams(dialogWidth, header_height);
            lLableTitle.setMargins(0, 0, 0, 0);
            rltHeader.setLayoutParams(lLableTitle);

            mHeader.addView(rltHeader);

            TextView lblTitle = new TextView(mContext);
            RelativeLayout.LayoutParams layoutTitle = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            layoutTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
            lblTitle.setLayoutParams(layoutTitle);
            lblTitle.setText(mContext.getResources().getString(R.string.lbl_active_id));
            lblTitle.setTextSize(19);
            lblTitle.setTypeface(null, Typeface.NORMAL);
            lblTitle.setTextColor(Color.parseColor(GameConstant.color_black));
            rltHeader.addView(lblTitle);

            // Looks for the close bitmap in three places: a classpath resource, then an asset,
            // then a drawable resource, each used when the one before is missing or does not
            // decode.
            Bitmap btmClose = GameCommont.decodeStream(this.getClass().getResourceAsStream("icons/gss_close_black.png"));
            if (btmClose == null) {
                AssetManager assetManager = getContext().getAssets();
                InputStream istr = GameCommont.openAsset(assetManager, "gss_close_black.png");
                btmClose = GameCommont.decodeStream(istr);
            }

            if (btmClose == null) {
                btmClose = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.gss_close_black);
            }

            ImageView imgClose = new ImageView(mContext);
            // ID 1 sends taps on this icon to the close branch in onClick.
            imgClose.setId(1);
            // The icon is a third of the header height, right-aligned and vertically centred, with
            // a quarter-header margin on every side.
            RelativeLayout.LayoutParams layoutIConClose = new RelativeLayout.LayoutParams(header_height / 3, header_height / 3);
            layoutIConClose.setMargins(padding_icon, padding_icon, padding_icon, padding_icon);
            layoutIConClose.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutIConClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


            imgClose.setLayoutParams(layoutIConClose);
            imgClose.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgClose.setAdjustViewBounds(true);

            // The same drawable is used for both selector states, so the icon looks the same when
            // pressed.
            Drawable dra_close = GameCommont.makeDrawableSelector(GameUtils.toDrawable(mContext, btmClose), GameUtils.toDrawable(mContext, btmClose));
            imgClose.setImageDrawable(dra_close);
            imgClose.setBackgroundColor(Color.TRANSPARENT);
            imgClose.setOnClickListener(this);

            rltHeader.addView(imgClose);

            /*BODY*/
            RelativeLayout rltBody = new RelativeLayout(mContext);
            // Body of 2.5 units: 1.5 for the text block and 1 for the input row below it.
            RelativeLayout.LayoutParams lLableBody = new RelativeLayout.LayoutParams(dialogWidth, header_height * 5 / 2);
            rltBody.setLayoutParams(lLableBody);

            mHeader.addView(rltBody);

            LinearLayout.LayoutParams layout_ = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

            LinearLayout mLayoutOptionText = new LinearLayout(mContext);
            // Also the anchor that mLayoutInput's BELOW rule refers to within rltBody.
            mLayoutOptionText.setId(1);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(dialogWidth, header_height * 3 / 2);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            param.setMargins(margins, 0, margins, 0);    // left, top, right, bottom
            mLayoutOptionText.setLayoutParams(param);
            mLayoutOptionText.setOrientation(LinearLayout.VERTICAL);
            mLayoutOptionText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rltBody.addView(mLayoutOptionText);

            String email_account = "";
            // The e-mail line is added only when an address is known. Without one, the body shows
            // just the code prompt and the input row.
            if (!TextUtils.isEmpty(GameConstant.email)) {
                // Mask the e-mail from the fourth character up to the '@'
                StringBuilder sb = new StringBuilder(GameConstant.email);
                if (sb.length() >= 3) {
                    for (int i = 3; i < sb.length(); i++) {
                        if (sb.charAt(i) != '@') {
                            sb.setCharAt(i, '*');
                        } else {
                            break;
                        }
                    }
                }
                email_account = sb.toString();

                TextView txt_email = new TextView(mContext);
                RelativeLayout.LayoutParams layoutContentNick = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                layoutContentNick.addRule(RelativeLayout.BELOW, lblTitle.getId());
                layoutContentNick.addRule(RelativeLayout.CENTER_HORIZONTAL);
                txt_email.setLayoutParams(layoutContentNick);
                // The masked address is passed as the format argument of the string resource.
                txt_email.setText(mContext.getResources().getString(R.string.txt_error_content_508, email_account));
                txt_email.setTextSize(13);
                txt_email.setTypeface(null, Typeface.NORMAL);
                txt_email.setTextColor(Color.parseColor(GameConstant.color_black));
                rltBody.addView(txt_email);
            }

            TextView txtNote = new TextView(mContext);
            txtNote.setLayoutParams(layout_);
            txtNote.setPadding(0, 5, 0, 0);
            txtNote.setTextSize(15);
            txtNote.setTypeface(null, Typeface.NORMAL);
            txtNote.setTextColor(Color.parseColor(GameConstant.color_white));
            // The colour in the font tag applies over the white text colour set on the previous
            // line.
            txtNote.setText(Html.fromHtml("<font color=" + "#222222" + ">" + mContext.getResources().getString(R.string.enter_code_otp) + "</font>"));
            mLayoutOptionText.addView(txtNote);


            TextView txtNoteRecoveryCode = new TextView(mContext);
            txtNoteRecoveryCode.setId(3);
            txtNoteRecoveryCode.setLayoutParams(layout_);
            txtNoteRecoveryCode.setPadding(0, 5, 0, 0);
            txtNoteRecoveryCode.setTextSize(11);
            txtNoteRecoveryCode.setTypeface(null, Typeface.NORMAL);
            txtNoteRecoveryCode.setTextColor(Color.parseColor(GameConstant.color_white));
            String strSpanText = "<font color=" + "#222222" + ">" + mContext.getResources().getString(R.string.txt_show_7) + ":" + "</font>" + " <font color=" + "#D79015" + ">" + " ID " + GameConstant.username + "</font>" + "<font color=" + "#222222" + ">" + " " + mContext.getResources().getString(R.string.txt_show_8) + " " + "</font>" + "<font color=" + "#D79015" + ">" + "GosuConstant.RECOVERY_NUMBER" + "</font>";
            txtNoteRecoveryCode.setText(Html.fromHtml(strSpanText));
            mLayoutOptionText.addView(txtNoteRecoveryCode);
            // Built but set to GONE, so it takes no space and the text block shows only the
            // prompt.
            txtNoteRecoveryCode.setVisibility(View.GONE);

            // Input row of one unit, placed below the text block by its ID, with the same side
            // padding as the text block's margins.
            RelativeLayout mLayoutInput = new RelativeLayout(mContext);
            mLayoutInput.setId(4);
            RelativeLayout.LayoutParams layoutEdit = new RelativeLayout.LayoutParams(dialogWidth, header_height);
            layoutEdit.addRule(RelativeLayout.BELOW, mLayoutOptionText.getId());
            layoutEdit.setMargins(0, 0, 0, 0);// left, top, right, bottom
            mLayoutInput.setPadding(margins, 0, margins, 0);
            mLayoutInput.setLayoutParams(layoutEdit);
            rltBody.addView(mLayoutInput);

            // Same three-step lookup as the close icon, for the key icon.
            Bitmap bitmap = GameCommont.decodeStream(this.getClass().getResourceAsStream("icons/gss_ic_key.png"));
            if (bitmap == null) {
                AssetManager assetManager = getContext().getAssets();
                InputStream istr = GameCommont.openAsset(assetManager, "gss_ic_key.png");
                bitmap = GameCommont.decodeStream(istr);
            }

            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.gss_ic_key);
            }

            ImageView imgKey = new ImageView(mContext);
            // ID 5 lets the code field anchor RIGHT_OF this icon.
            imgKey.setId(5);
            RelativeLayout.LayoutParams layoutKey = new RelativeLayout.LayoutParams(header_height / 3, header_height / 3);
            layoutKey.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutKey.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutKey.setMargins(0, 0, 0, 0);// left, top, right, bottom
            imgKey.setPadding(0, 0, 0, 0);
            imgKey.setLayoutParams(layoutKey);
            imgKey.setImageBitmap(bitmap);
            mLayoutInput.addView(imgKey);

            /*OTP CODE*/
            edt_OTP = new EditText(mContext);
            edt_OTP.setId(6);
            // Fills the rest of the row width, and is 10px shorter than the row so the underline
            // below it stays inside.
            RelativeLayout.LayoutParams layoutEdtOtp = new RelativeLayout.LayoutParams(MATCH_PARENT, header_height - 10);
            layoutEdtOtp.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutEdtOtp.addRule(RelativeLayout.RIGHT_OF, imgKey.getId());
            layoutEdtOtp.setMargins(0, 0, 0, 0);// left, top, right, bottom
            edt_OTP.setLayoutParams(layoutEdtOtp);
            edt_OTP.setPadding(margins / 3, 0, 0, 0);
            edt_OTP.setHint(mContext.getResources().getString(R.string.lbl_opt_code));
            edt_OTP.setSingleLine(true);
            edt_OTP.setBackgroundColor(Color.TRANSPARENT);
            edt_OTP.setTextColor(Color.parseColor(GameConstant.color_black));
            edt_OTP.setHintTextColor(Color.parseColor(GameConstant.color_black));
            // NO_EXTRACT_UI stops the full-screen landscape editor from covering the dialog, and
            // ACTION_DONE puts a Done key on the keyboard.
            edt_OTP.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            mLayoutInput.addView(edt_OTP);

            View mLine = new View(mContext);
            // 1px underline placed below the code field.
            RelativeLayout.LayoutParams paramLineEx = new RelativeLayout.LayoutParams(MATCH_PARENT, 1);
            paramLineEx.addRule(RelativeLayout.BELOW, edt_OTP.getId());
            mLine.setPadding(0, 5, 0, 0);
            mLine.setLayoutParams(paramLineEx);
            mLine.setBackgroundColor(Color.parseColor(GameConstant.color_black));
            mLayoutInput.addView(mLine);


            //BOTTOM
            RelativeLayout rltBottom = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(dialogWidth, header_height * 3 / 2);
            rltBottom.setLayoutParams(param3);
            mHeader.addView(rltBottom);

            // Each button gets half the inner width less 6px, and is inset from its own side by
            // margins. Example: width 1020 and margins 90 give (1020 - 180) / 2 = 420, so each
            // button is 414 wide with a 12px gap between them.
            int cal_widthButton = (dialogWidth - margins * 2) / 2;
            int w_top = cal_widthButton - 6;
            btnH = header_height;


            GradientDrawable btnBackground = new GradientDrawable();
            btnBackground.setShape(GradientDrawable.RECTANGLE);
            // A radius of half the button height makes the ends fully round.
            btnBackground.setCornerRadius(btnH / 2);
            btnBackground.setColor(Color.parseColor(GameConstant.color_black));

            Button btnActiveAccount = new Button(mContext);
            // ID 7 sends taps on this button to the submit branch in onClick.
            btnActiveAccount.setId(7);
            RelativeLayout.LayoutParams lLableActiveAccount = new RelativeLayout.LayoutParams(w_top, btnH);
            lLableActiveAccount.addRule(RelativeLayout.CENTER_VERTICAL);
            lLableActiveAccount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lLableActiveAccount.setMargins(0, 0, margins, 0);
            btnActiveAccount.setPadding(3, 0, 0, 0);
            btnActiveAccount.setLayoutParams(lLableActiveAccount);
            btnActiveAccount.setBackground(GameCommont.makeDrawableSelector(btnBackground, btnBackground));
            btnActiveAccount.setText(mContext.getResources().getString(R.string.lbl_submit));
            // Clears Button's default all-caps transformation so the label keeps its case.
            btnActiveAccount.setTransformationMethod(null);
            btnActiveAccount.setTextSize(17);
            btnActiveAccount.setTypeface(null, Typeface.NORMAL);
            btnActiveAccount.setTextColor(Color.parseColor(GameConstant.color_white));
            btnActiveAccount.setSelected(true);
            btnActiveAccount.setOnClickListener(this);
            rltBottom.addView(btnActiveAccount);

            GradientDrawable btnGrayBackground = new GradientDrawable();
            btnGrayBackground.setShape(GradientDrawable.RECTANGLE);
            btnGrayBackground.setCornerRadius(btnH / 2);
            btnGrayBackground.setColor(Color.parseColor(GameConstant.color_gray));

            btnResend = new Button(mContext);
            // ID 8 sends taps on this button to callResendOTP.
            btnResend.setId(8);
            RelativeLayout.LayoutParams lLableResend = new RelativeLayout.LayoutParams(w_top, btnH);
            lLableResend.addRule(RelativeLayout.CENTER_VERTICAL);
            lLableResend.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lLableResend.setMargins(margins, 0, 0, 0);
            btnResend.setPadding(3, 0, 0, 0);
            btnResend.setLayoutParams(lLableResend);
            btnResend.setBackground(GameCommont.makeDrawableSelector(btnGrayBackground, btnGrayBackground));
            // The first label carries an "s" suffix, while the timer's tick labels show only the
            // number.
            btnResend.setText(mContext.getResources().getString(R.string.lbl_resend) + " (" + this.resend_countdown / 1000 + "s)");
            btnResend.setTransformationMethod(null);
            btnResend.setTextColor(Color.parseColor(GameConstant.color_white));
            btnResend.setTextSize(13);
            btnResend.setTypeface(null, Typeface.NORMAL);
            btnResend.setSelected(true);
            // Stays disabled until the countdown's onFinish enables it.
            btnResend.setEnabled(false);
            btnResend.setOnClickListener(this);
            rltBottom.addView(btnResend);

            this.countDownBtnResend();
        } catch (IOException e) {
        }
    }

    @Override
    public void onClick(View view) {
        // The view ID picks the action, so changing an ID in createDialog means changing the
        // matching case here.
        int id = view.getId();
        switch (id) {
            case 1:
                // createDialog sets mDialog in its first statement, so this check passes once
                // construction has finished.
                if (mDialog != null) {
                    // What closing does depends on the flow. Registration cancels, so the banner
                    // that asked for the code goes on with the login. Recovery dismisses and
                    // reopens DialogForgotPass. Linking opens DialogLoginID, dismisses, and shows
                    // the link-success alert. Any other type leaves the dialog open.
                    if (GameOtpType.REGISTER_OTP == this.gosuOtpType) {
                        this.cancel();
                    } else if (GameOtpType.REVOVERY_PASSWORD_OPT == this.gosuOtpType) {
                        this.dismiss();
                        Dialog dialogForgotPassroword = new DialogForgotPass(mContext, iGosuOauthListener);
                        dialogForgotPassroword.show();

                    } else if (GameOtpType.LINK_ACCOUNT_OTP == this.gosuOtpType) {
                        Dialog dialogLoginId = new DialogLoginID(mContext, iGosuOauthListener);
                        dialogLoginId.show();
                        dismiss();
                        // An error while building the alert is logged and does not stop the close.
                        try {
                            String strTitle = mContext.getResources().getString(R.string.txt_alert);
                            String strContent = mContext.getResources().getString(R.string.txt_link_account_success);
                            GameUtils.showConfirmDialog(mContext, strTitle, strContent);
                        } catch (Exception e) {
                            Log.d("Milo: error", e.getMessage());
                        }
                    }
                }
                break;
            case 7:
                // Picks the verify request by flow type. An unmatched type makes submit do
                // nothing.
                if (GameOtpType.REGISTER_OTP == this.gosuOtpType) {
                    this.callVerifyOTPRegister();
                } else if (GameOtpType.REVOVERY_PASSWORD_OPT == this.gosuOtpType) {
                    this.callVerifyOTPRecoveryPassword();
                } else if (GameOtpType.LINK_ACCOUNT_OTP == this.gosuOtpType) {
                    this.callActiveAccount();
                }
                break;
            case 8:
                this.callResendOTP();
                break;
            default:
                break;
        }
    }

    /**
     * Verifies a registration code. After the empty check it builds an ActiveAccount_Request
     * signed over the stored username. On 200 it marks the user as a non-guest, stores
     * GameConstant.username, the new access token and the guest flag, then loads the profile.
     * Other codes map to error dialogs.
     */
    private void callVerifyOTPRegister() {
        String strOTP = edt_OTP.getText().toString().trim();
        // Input is trimmed, so a whitespace-only code counts as empty and sends nothing.
        if (TextUtils.isEmpty(strOTP)) {
            GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_invalid), mContext.getResources().getString(R.string.lbl_otp_code_invalid));
            return;
        }

        MobileGateway.ActiveAccount_Request activeAccountRequest = MobileGateway.ActiveAccount_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameUtils.getUsername(mContext))
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setActiveCode(strOTP)
                .setTransactionID(transactionID)
                .setSignature(GameUtils.getSignatureMD5(mContext, GameUtils.getUsername(mContext)))
                .build();

        // The anonymous subclass exists only for its callbacks, and no reference to it is kept.
        // onResponseError is empty, so this method shows nothing on that path.
        new RequestService(mContext, activeAccountRequest, RequestMethod.ActiveAccount, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.ActiveAccount_Response response = (MobileGateway.ActiveAccount_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onActiveAccount:" + response.toString());

                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    GameConstant.isGuest = false;
                    GameUtils.saveUsername(mContext, GameConstant.username);
                    GameUtils.saveAccessToken(mContext, response.getAccessToken());
                    GameUtils.saveFlagGuest(mContext, GameConstant.isGuest);

                    // The dialog is dismissed only once the profile callback reports success, so
                    // it stays open until then.
                    DialogUtils.callProfile(mContext, iGosuOauthListener, new DialogUtils.OnCallbackListener() {
                        @Override
                        public void onCallbackSuccessful() {
                            DialogActiveAccount.this.dismiss();
                        }
                    });

                } else if (response.getReturnCode() == ResponseStatus.STATUS_201) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_28));
                } else if (response.getReturnCode() == ResponseStatus.STATUS_500) {
                    // The numeric return code is turned into a string and passed as the message's
                    // format argument.
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_500, "" + response.getReturnCode()));
                } else {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_501, "" + response.getReturnCode()));
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Verifies a password-recovery code. The request uses GameConstant.username and signs over it,
     * not the stored username. On 200 it saves that username, closes this dialog, returns to
     * sign-in, and confirms with a "✓" title.
     */
    private void callVerifyOTPRecoveryPassword() {
        String strOTP = edt_OTP.getText().toString().trim();
        if (TextUtils.isEmpty(strOTP)) {
            GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_invalid), mContext.getResources().getString(R.string.lbl_otp_code_invalid));
            return;
        }

        MobileGateway.RecoveryPasswordSubmit_Request recoveryPasswordSubmitRequest = MobileGateway.RecoveryPasswordSubmit_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameConstant.username)
                .setOTP(strOTP)
                .setTransactionID(transactionID)
                .setSignature(GameUtils.getSignatureMD5(mContext, GameConstant.username))
                .build();
        if (GosuSDK.LOG_TAG)
            Log.d("SDK:linksubmit:request", recoveryPasswordSubmitRequest.toString());

        new RequestService(mContext, recoveryPasswordSubmitRequest, RequestMethod.RecoveryPasswordSubmit, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.Empty_Response response = (MobileGateway.Empty_Response) object;
                Log.d("SDK:linksubmit:request", response.toString());
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onRecoveryPassword:" + response.toString());
                // Empty_Response carries only a return code, so success stores no token. The user
                // has to sign in again through showSignIn.
                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    GameUtils.saveUsername(mContext, GameConstant.username);
                    DialogActiveAccount.this.dismiss();
                    GosuSDK.getInstance().showSignIn();
                    GameUtils.showConfirmDialog(mContext, "✓", mContext.getResources().getString(R.string.txt_error_content_31));
                } else if (response.getReturnCode() == ResponseStatus.STATUS_201) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_28));
                } else if (response.getReturnCode() == ResponseStatus.STATUS_500) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_500, "" + response.getReturnCode()));
                } else {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_501, "" + response.getReturnCode()));
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Verifies a link-account code with the same request fields as registration. On 200 the stored
     * username is copied into GameConstant.username, which is the opposite direction to
     * callVerifyOTPRegister.
     */
    private void callActiveAccount() {
        String strOTP = edt_OTP.getText().toString().trim();
        if (TextUtils.isEmpty(strOTP)) {
            GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_invalid), mContext.getResources().getString(R.string.lbl_otp_code_invalid));
            return;
        }

        MobileGateway.ActiveAccount_Request activeAccountRequest = MobileGateway.ActiveAccount_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameUtils.getUsername(mContext))
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setTransactionID(transactionID)
                .setGameID(GameConstant.game_id)
                .setActiveCode(strOTP)
                .setSignature(GameUtils.getSignatureMD5(mContext, GameUtils.getUsername(mContext)))
                .build();

        new RequestService(mContext, activeAccountRequest, RequestMethod.ActiveAccount, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.ActiveAccount_Response response = (MobileGateway.ActiveAccount_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onActiveAccount:" + response.toString());

                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    GameConstant.isGuest = false;
                    // The session username comes from storage here, unlike the registration path,
                    // which writes GameConstant.username into storage.
                    GameConstant.username = GameUtils.getUsername(mContext);
                    GameUtils.saveAccessToken(mContext, response.getAccessToken());
                    GameUtils.saveFlagGuest(mContext, GameConstant.isGuest);

                    DialogUtils.callProfile(mContext, iGosuOauthListener, new DialogUtils.OnCallbackListener() {
                        @Override
                        public void onCallbackSuccessful() {
                            DialogActiveAccount.this.dismiss();
                        }
                    });

                } else if (response.getReturnCode() == ResponseStatus.STATUS_201) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_28));
                } else if (response.getReturnCode() == ResponseStatus.STATUS_500) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_500, "" + response.getReturnCode()));
                } else {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_501, "" + response.getReturnCode()));
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Resets the resend button to its grey, disabled state and restarts the countdown before the
     * request is sent. Because of that order, the button stays locked for the full countdown even
     * if the request fails.
     */
    private void callResendOTP() {
        GradientDrawable btnGrayBackground = new GradientDrawable();
        btnGrayBackground.setShape(GradientDrawable.RECTANGLE);
        btnGrayBackground.setColor(Color.parseColor(GameConstant.color_gray));
        // Uses the btnH stored by createDialog so the new background matches the original pill
        // shape.
        btnGrayBackground.setCornerRadius(this.btnH / 2);
        this.btnResend.setBackground(GameCommont.makeDrawableSelector(btnGrayBackground, btnGrayBackground));
        this.btnResend.setText(mContext.getResources().getString(R.string.lbl_resend) + " (" + this.resend_countdown / 1000 + "s)");
        this.btnResend.setTextSize(13);
        this.btnResend.setEnabled(false);
        this.countDownBtnResend();

        // Maps the flow to the content flag: registration "1", recovery "2", link "3". Any other
        // type falls back to "1".
        String contentFlag = "1";
        if (this.gosuOtpType == GameOtpType.REGISTER_OTP) {
            contentFlag = "1";
        } else {
            if (this.gosuOtpType == GameOtpType.REVOVERY_PASSWORD_OPT) {
                contentFlag = "2";
            } else {
                if (this.gosuOtpType == GameOtpType.LINK_ACCOUNT_OTP) {
                    contentFlag = "3";
                }
            }
        }

        // ChangeBy comes from the shared GameConstant.otp_type, not from this dialog's
        // gosuOtpType.
        MobileGateway.ResendOTP_Request resendOTPRequest = MobileGateway.ResendOTP_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setTransactionID(transactionID)
                .setUserName(GameUtils.getUsername(mContext))
                .setGameID(GameConstant.game_id)
                .setAppToken(GameUtils.getTokenFirebase(mContext))
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setContentFlag(contentFlag)
                .setChangeBy(GameConstant.otp_type)
                .setSignature(GameUtils.getSignatureMD5(mContext, GameUtils.getUsername(mContext)))
                .build();

        new RequestService(mContext, resendOTPRequest, RequestMethod.ResendOTP, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.ResendOTP_Response response = (MobileGateway.ResendOTP_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onResendOTP:" + response.toString());

                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    // A successful resend clears any old code so the new one can be typed or
                    // filled in by the broadcast.
                    edt_OTP.setText("");
                    // After clearing, this puts the cursor at position 0.
                    edt_OTP.setSelection(edt_OTP.getText().length());
                } else if (response.getReturnCode() == ResponseStatus.STATUS_201) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_502, "" + response.getReturnCode()));
                } else if (response.getReturnCode() == ResponseStatus.STATUS_500) {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_500, "" + response.getReturnCode()));
                } else {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_501, "" + response.getReturnCode()));
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    private void countDownBtnResend() {
        // Cancelling first stops two timers from writing the label and enabling the button at
        // different times.
        if (this.countDownTimer != null)
            this.countDownTimer.cancel();
        // Runs 46000 ms in 1000 ms steps. The first tick fires at start with just under 46000 ms
        // left, and integer division then shows 45 rather than 44.
        this.countDownTimer = new CountDownTimer(resend_countdown + 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, truncated, without the "s" suffix of the first label.
                btnResend.setText(mContext.getResources().getString(R.string.lbl_resend) + " (" + (millisUntilFinished / 1000) + ")");
            }

            // Re-enables the button with the color_yellow background, a plain label and larger
            // text. This makes the resend path available again until the next tap locks it.
            public void onFinish() {
                GradientDrawable dra_yellow = new GradientDrawable();
                dra_yellow.setShape(GradientDrawable.RECTANGLE);
                dra_yellow.setCornerRadius(btnH / 2);
                dra_yellow.setColor(Color.parseColor(GameConstant.color_yellow));
                btnResend.setBackground(GameCommont.makeDrawableSelector(dra_yellow, dra_yellow));
                btnResend.setText(mContext.getResources().getString(R.string.lbl_resend));
                btnResend.setTextSize(17);
                btnResend.setEnabled(true);
                countDownTimer.cancel();
            }
        }.start();
    }

    /**
     * Fills the code field from an in-process broadcast and confirms it with a long toast.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null when the extra is missing, and string concatenation then
            // puts the word null into the toast.
            String otp = intent.getStringExtra("otp");
            String message = mContext.getResources().getString(R.string.txt_error_content_32) + " " + otp;
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

            edt_OTP.setText(otp);
            // Puts the cursor after the filled-in code so the user can edit it or submit straight
            // away.
            edt_OTP.setSelection(edt_OTP.getText().length());
        }
    };
}
