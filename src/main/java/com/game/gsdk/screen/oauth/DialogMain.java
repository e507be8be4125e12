/*
 * Builds a login dialog that offers Facebook, Google, ID and guest sign-in, sizes it from the
 * screen, and turns each successful sign-in into a register request to the gateway. The
 * constructor stores the screen size and listener in shared static fields, then sizes the dialog
 * with SwitchScreen, then builds the views with createDialog. That order matters because
 * createDialog reads the size fields. showDialog tries a stored access token first and shows the
 * dialog only when there is none or that login fails. onClick dispatches on the numeric view ids
 * set in createDialog; the Facebook, Google and guest paths all end in callLogin, which persists
 * the session and fetches the profile.
 */
package com.game.gsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.game.gapi.NetworkManager;
import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameByAccessToken;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;
import com.game.gsoauth.FacebookManager;
import com.game.gsoauth.GoogleManager;
import com.game.gstracking.GTrackingManager;

import grpcMobileGatewayService.MobileGateway;

import java.io.InputStream;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The dialog is its own click listener for all four controls, so every id given in createDialog
 * must match a case in onClick.
 */
public class DialogMain extends Dialog implements View.OnClickListener{
    /**
     * Must be an Activity for the Facebook and Google paths, because onClick and showGGDialog cast
     * it to Activity.
     */
    private Context mContext;
    private LinearLayout mDialog;
    private TextView mTitle;

    /**
     * Set by SwitchScreen and read by createDialog for every size and layout param; both stay zero
     * until SwitchScreen runs.
     */
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Handed to the profile calls and to DialogLoginID, so the same listener receives the result
     * whichever sign-in path is taken.
     */
    private IGameOauthListener iGosuOauthListener;

    private Button btnLogin;
    private Button btnPlaynow;

    CallbackManager fbCallbackManager = null;
    LoginButton fbBtnLogin = null;


    public DialogMain(Context context,IGameOauthListener oauthListener) {
        super(context);
        mContext = context;
        // Tracks the sign-in screen on each construction, even when showDialog later logs in with
        // a stored token and never shows the dialog.
        GTrackingManager.getInstance().trackingShowSignInSDK();

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Raw pixel size of the display, written into shared static fields that each new dialog
        // overwrites.
        GameConstant.sizeWight = displayMetrics.widthPixels;
        GameConstant.sizeHeight = displayMetrics.heightPixels;

        this.iGosuOauthListener = oauthListener;
        // Also published to a static field in GameCommont, so code outside this dialog can reach
        // the listener.
        GameCommont.iGosuOauthListener = iGosuOauthListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A white drawable with alpha 0 makes the window background fully transparent, so only the
        // rounded background of mDialog shows.
        Drawable d = new ColorDrawable(Color.WHITE);d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);

        fbCallbackManager = CallbackManager.Factory.create();

        // SwitchScreen must run before createDialog; otherwise the layout params get zero width
        // and height.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight);
        createDialog();
        setContentView(mDialog);

        // Swallow the back key so the dialog cannot be dismissed
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_UP needs consuming, because Dialog cancels on the back key's up
                // event; ACTION_DOWN is passed on and does nothing by itself.
                if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                else return false;
            }
        });
        // With back and outside touches blocked, the dialog closes only from code: a successful
        // profile callback, the ID button, or a response error.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Computes a square size. On a tablet it is half the shorter side plus 60dp. On a phone in
     * portrait it is the width minus 60dp, and in landscape the height minus 30dp. Example on a
     * phone at density 3: 1080x1920 gives 1080-180 = 900px; 1920x1080 gives 1080-90 = 990px. A
     * tablet at 1600x2560, density 2, gives 800+120 = 920px.
     */
    public void SwitchScreen(int widthSreen, int heightScreen){
        if(GameUtils.isTablet(mContext)){
            int size = Math.min(widthSreen, heightScreen);
            dialogWidth = size/2 + (int)GameCommont.convertDpToPixel(60, mContext);
        } else {
            if (widthSreen < heightScreen) {
                dialogWidth = widthSreen - (int) GameUtils.convertDpToPixel(60, mContext);
            } else {
                dialogWidth = heightScreen - (int) GameUtils.convertDpToPixel(30, mContext);
            }
        }
        // The dialog is always square, so every vertical size derived from dialogHeight scales
        // with the width too.
        dialogHeight = dialogWidth;
    }

    /**
     * Builds the view tree: mDialog with a rounded bordered background holds layMain, which holds
     * the title row and a content column. The column holds an optional Facebook row, a Google row,
     * a separator, the ID button, and a group holding the guest button. Heights derive from
     * dialogHeight: with 900px at density 3, the title row is 150px, buttons are 720x120px and
     * button text is 42px.
     */
    public void createDialog(){
        int sdk = Build.VERSION.SDK_INT;

        mDialog 		= new LinearLayout(mContext);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, Color.parseColor(GameConstant.color_border));
        gradientDrawable.setCornerRadius(GameUtils.convertDpToPixel(5, mContext));
        gradientDrawable.setColor(Color.parseColor(GameConstant.color_bg));
        mDialog.setOrientation(LinearLayout.VERTICAL);
        mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        mDialog.setLayoutParams(params);
        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable call.
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) mDialog.setBackgroundDrawable(gradientDrawable);
        else mDialog.setBackground(gradientDrawable);
        // Any exception ends construction at that point and is only printed. An icon absent from
        // the classpath and the assets is no exception: the drawable serves. The views added
        // before it stay, the rest are left out, and mDialog is still set because it is created
        // before this block.
        try {
            LinearLayout.LayoutParams params2 = null;
            // These margins all stay zero, so every setMargins call that uses them leaves the
            // margins at zero.
            int _marginTop = 0;
            int _marginBottom = 0;
            int _marginLeft = 0;
            int _marginRight = 0;

            LinearLayout layMain = new LinearLayout(mContext);
            params2 = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);
            layMain.setLayoutParams(params2);
            layMain.setOrientation(LinearLayout.VERTICAL);
            mDialog.addView(layMain);

            int _h = dialogHeight;
            // A 30dp inset on each side, used for the button width and the guest group padding.
            int _paddingLeft = (int) GameCommont.convertDpToPixel(30, mContext);

            //Title
            {
                // A sixth of the dialog height, which is also the base for the button height
                // below.
                int _heightTitle = _h / 6;

                LinearLayout layTitle = new LinearLayout(mContext);
                params2 = new LinearLayout.LayoutParams(dialogWidth, _heightTitle);
                params2.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);
                layTitle.setLayoutParams(params2);
                layTitle.setGravity(Gravity.CENTER);
                layMain.addView(layTitle);

                mTitle = new TextView(mContext);
                LinearLayout.LayoutParams _paramslbl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mTitle.setLayoutParams(_paramslbl);
                mTitle.setText(mContext.getResources().getString(R.string.lbl_login));
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                mTitle.setTypeface(null,Typeface.NORMAL);
                mTitle.setTextColor(Color.parseColor(GameConstant.color_black));
                layTitle.addView(mTitle);

                //Content:
                int _paddingDown    = _heightTitle / 5;
                // The button height is four fifths of the title row, and the button width leaves
                // the 30dp inset on both sides. Example: title 150px gives paddingDown 30 and
                // button height 120; a width of 900 with a 90px inset gives 720.
                int _widthBtn       = dialogWidth - _paddingLeft*2;
                int _heightBtn      = _heightTitle - _paddingDown;
                // 5dp, used both as the corner radius of each button background and as the inset
                // of the Facebook icon.
                int _padding        = (int)GameCommont.convertDpToPixel(5, mContext);

                LinearLayout layContent = new LinearLayout(mContext);
                params2 = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);
                layContent.setLayoutParams(params2);
                layContent.setOrientation(LinearLayout.VERTICAL);
                layContent.setGravity(Gravity.CENTER_HORIZONTAL);
                layMain.addView(layContent);

                //Facebook
                GradientDrawable gradientFb = new GradientDrawable();
                gradientFb.setShape(GradientDrawable.RECTANGLE);
                gradientFb.setCornerRadius(_padding);
                gradientFb.setColor(Color.parseColor(GameConstant.color_facebook));
                // Text size in pixels at 35% of the button height, used by the Facebook, Google
                // and guest labels; the ID button uses a fixed 15dip instead.
                float _sizeButton = _heightBtn * 0.35f;
                {
                    // When fbAllow is false the Facebook row is left out and the Google row comes
                    // first; id 1 then never exists, so onClick case 1 cannot fire.
                    if(GameConstant.fbAllow) {
                        RelativeLayout layFb = new RelativeLayout(mContext);
                        params2 = new LinearLayout.LayoutParams(_widthBtn, _heightBtn);
                        // The bottom margin is 30 raw pixels, not dp, so the gap between buttons
                        // does not scale with density.
                        params2.setMargins(0, 0, 0, 30);
                        layFb.setLayoutParams(params2);
                        // The same gradient is passed for both selector arguments.
                        layFb.setBackground(GameCommont.makeDrawableSelector(gradientFb, gradientFb));
                        layContent.addView(layFb);

                        // Icon lookup: classpath resource, then assets, then drawable resource
                        InputStream inputStream = getClass().getResourceAsStream("icons/gss_ic_fb.png");
                        // getResourceAsStream with a relative name resolves against this class's
                        // package and returns null if the file is absent; a null bitmap moves on
                        // to the next source.
                        Bitmap bmFacebook = GameCommont.decodeStream(inputStream);
                        if (bmFacebook == null) {
                            inputStream = GameCommont.openAsset(getContext().getAssets(), "gss_ic_fb.png");
                            bmFacebook = GameCommont.decodeStream(inputStream);
                        }

                        // The final fallback is the drawable packaged with the library.
                        if (bmFacebook == null)
                            bmFacebook = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_fb);
                        ImageView ivFbbtn = new ImageView(mContext);

                        // A square icon 5dp smaller than the button on each side, with a 5dp left
                        // margin, so it sits inset by the same amount on all sides.
                        int _with = _heightBtn - _padding * 2;
                        RelativeLayout.LayoutParams paramsIcons = new RelativeLayout.LayoutParams(_with, _with);
                        paramsIcons.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        paramsIcons.addRule(RelativeLayout.CENTER_VERTICAL);
                        paramsIcons.setMargins(_padding, 0, 0, 0);
                        ivFbbtn.setPadding(0, 0, 0, 0);
                        ivFbbtn.setLayoutParams(paramsIcons);
                        ivFbbtn.setImageBitmap(bmFacebook);
                        layFb.addView(ivFbbtn);

                        Button textFbBtn = new Button(mContext);
                        // Id 1 routes clicks to the Facebook case in onClick.
                        textFbBtn.setId(1);
                        // The label spans the row width minus one button height and is aligned
                        // right, leaving a square area on the left for the icon.
                        RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(_widthBtn - _heightBtn, _heightBtn);
                        paramsText.addRule(RelativeLayout.CENTER_VERTICAL);
                        paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        textFbBtn.setLayoutParams(paramsText);
                        textFbBtn.setBackgroundColor(Color.TRANSPARENT);
                        textFbBtn.setText(mContext.getResources().getString(R.string.lbl_login_facebook));

                        // A null transformation stops the theme's all-caps style from changing the
                        // label text.
                        textFbBtn.setTransformationMethod(null);
                        // Pixel units, because _sizeButton is already computed in pixels.
                        textFbBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, _sizeButton);
                        textFbBtn.setTypeface(null, Typeface.BOLD);
                        textFbBtn.setTextColor(Color.parseColor(GameConstant.color_white));
                        textFbBtn.setOnClickListener(this);
                        layFb.addView(textFbBtn);
                    }
                }

                //google
                GradientDrawable gradientGg = new GradientDrawable();
                gradientGg.setShape(GradientDrawable.RECTANGLE);
                gradientGg.setCornerRadius(_padding);
                gradientGg.setColor(Color.parseColor(GameConstant.color_google));
                {
                    // Unlike the Facebook row, the Google row is always added.
                    RelativeLayout layGoogle = new RelativeLayout(mContext);
                    params2 = new LinearLayout.LayoutParams(_widthBtn, _heightBtn);

                    params2.setMargins(0, 0, 0, 30);
                    layGoogle.setLayoutParams(params2);
                    layGoogle.setBackground(GameCommont.makeDrawableSelector(gradientGg, gradientGg));
                    layContent.addView(layGoogle);

                    // Same three-step icon lookup as for Facebook, with the Google file names.
                    InputStream inputStream = getClass().getResourceAsStream("icons/gss_ic_gg.png");
                    Bitmap bmGoogle = GameCommont.decodeStream(inputStream);
                    if (bmGoogle == null) {
                        inputStream = GameCommont.openAsset(getContext().getAssets(), "gss_ic_gg.png");
                        bmGoogle = GameCommont.decodeStream(inputStream);
                    }

                    if (bmGoogle == null)
                        bmGoogle = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_gg);
                    ImageView ivGoogle = new ImageView(mContext);
                    // The Google icon is the button height minus 3 pixels, with no margin, so it
                    // nearly fills the height against the left edge.
                    int _with = _heightBtn - 3;
                    RelativeLayout.LayoutParams paramsIcons = new RelativeLayout.LayoutParams(_with, _with);
                    paramsIcons.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    paramsIcons.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsIcons.setMargins(0, 0, 0, 0);
                    ivGoogle.setPadding(0, 0, 0, 0);
                    ivGoogle.setLayoutParams(paramsIcons);
                    ivGoogle.setImageBitmap(bmGoogle);
                    layGoogle.addView(ivGoogle);

                    TextView textGoogle = new TextView(mContext);
                    // Id 2 routes clicks to showGGDialog.
                    textGoogle.setId(2);
                    RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(_widthBtn-_heightBtn, _heightBtn);
                    paramsText.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    textGoogle.setLayoutParams(paramsText);
                    textGoogle.setBackgroundColor(Color.TRANSPARENT);
                    textGoogle.setText(mContext.getResources().getString(R.string.lbl_login_google));

                    textGoogle.setTransformationMethod(null);
                    textGoogle.setTextSize(TypedValue.COMPLEX_UNIT_PX, _sizeButton);
                    textGoogle.setTypeface(null,Typeface.BOLD);
                    textGoogle.setTextColor(Color.parseColor(GameConstant.color_white));
                    textGoogle.setOnClickListener(this);
                    textGoogle.setPadding(0, 0, 0, 0);
                    // Single line, no ellipsis and horizontal scrolling together keep a long label
                    // on one line, cut at the edge instead of wrapped or shortened with dots.
                    textGoogle.setSingleLine(true);
                    textGoogle.setEllipsize(null);
                    textGoogle.setHorizontallyScrolling(true);
                    textGoogle.setGravity(Gravity.CENTER);
                    layGoogle.addView(textGoogle);
                }

                View separator = new View(mContext);
                // A full-width 1px line. Its top margin is half of paddingDown and its bottom
                // margin is all of it, e.g. 15px and 30px when the title row is 150px.
                LinearLayout.LayoutParams separator_params = new LinearLayout.LayoutParams(dialogWidth, 1);
                separator_params.setMargins(0, _paddingDown/2, 0, _paddingDown);
                separator.setLayoutParams(separator_params);
                separator.setBackgroundColor(Color.parseColor(GameConstant.color_border));
                layContent.addView(separator);

                //Login by ID
                GradientDrawable gradientId = new GradientDrawable();
                gradientId.setShape(GradientDrawable.RECTANGLE);
                gradientId.setCornerRadius(_padding);
                gradientId.setColor(Color.parseColor(GameConstant.color_yellow));
                {
                    btnLogin = new Button(mContext);
                    // Id 3 routes clicks to the ID login dialog.
                    btnLogin.setId(3);
                    params2 = new LinearLayout.LayoutParams(_widthBtn, _heightBtn);
                    params2.setMargins(0, 0, 0, 30);
                    btnLogin.setLayoutParams(params2);
                    btnLogin.setPadding(0, 0, 0, 0);

                    btnLogin.setBackground(GameCommont.makeDrawableSelector(gradientId, gradientId));

                    btnLogin.setText(mContext.getResources().getString(R.string.lbl_login_id));
                    btnLogin.setTransformationMethod(null);
                    btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    btnLogin.setTypeface(null,Typeface.BOLD);
                    btnLogin.setTextColor(Color.parseColor(GameConstant.color_white));
                    btnLogin.setOnClickListener(this);
                    layContent.addView(btnLogin);
                }

                LinearLayout layGroup = new LinearLayout(mContext);
                // The guest group is 1.5 button heights tall, e.g. 180px for 120px buttons, and
                // centers its button.
                params2 = new LinearLayout.LayoutParams(dialogWidth, (int) (_heightBtn*1.5));
                layGroup.setLayoutParams(params2);
                layGroup.setOrientation(LinearLayout.VERTICAL);
                layGroup.setGravity(Gravity.CENTER);
                layGroup.setPadding(_paddingLeft,0,_paddingLeft,0);
                layContent.addView(layGroup);

                //Play now
                {
                    btnPlaynow = new Button(mContext);
                    // Id 4 routes clicks to callPlayNow.
                    btnPlaynow.setId(4);
                    LinearLayout.LayoutParams paramsh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsh.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);
                    btnPlaynow.setPadding(0,0,0,0);
                    btnPlaynow.setLayoutParams(paramsh);
                    btnPlaynow.setBackgroundColor(Color.TRANSPARENT);
                    btnPlaynow.setText(mContext.getResources().getString(R.string.lbl_play_guest));
                    btnPlaynow.setTransformationMethod(null);
                    btnPlaynow.setTextSize(TypedValue.COMPLEX_UNIT_PX, _sizeButton);
                    btnPlaynow.setTypeface(null,Typeface.BOLD);
                    btnPlaynow.setTextColor(Color.parseColor(GameConstant.color_gray));
                    btnPlaynow.setSelected(true);
                    btnPlaynow.setOnClickListener(this);
                    layGroup.addView(btnPlaynow);

                    // In the censorship environment the guest button is GONE, so guest login
                    // cannot start there. A null enviroment throws here; the button has already
                    // been added, so it stays visible and the catch below handles the exception.
                    if(GameConstant.enviroment.equalsIgnoreCase(GameConstant.defined_censorship)) btnPlaynow.setVisibility(View.GONE);
                }

            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * If a token is stored, it logs in with that token, and on success only fetches the profile
     * without ever showing the dialog. If that login fails, or no token is stored, the dialog is
     * shown. The isShowing checks prevent a second show call.
     */
    public void showDialog() {

        String accessToken = GameUtils.getAccessToken(mContext);
        // Logs only whether the token is empty, never its value.
        String message = TextUtils.isEmpty(accessToken) ? "empty" : "present";
        Log.d("check token", message);


        if(!TextUtils.isEmpty(accessToken)) {
            DialogUtils.callLoginByAccessToken(mContext, GameUtils.getAccessToken(mContext), new IGameByAccessToken() {
                @Override
                public void onLoginSuccessful() {
                    // The profile callback has nothing to close, since this path never showed the
                    // dialog.
                    DialogUtils.callProfile(mContext, iGosuOauthListener, new DialogUtils.OnCallbackListener() {
                        @Override
                        public void onCallbackSuccessful() {

                        }
                    });
                }

                @Override
                public void onLoginFailed() {
                    if(!isShowing()) {
                        show();
                    }
                }
            });
        } else {
            if(!isShowing()) {
                show();
            }
        }
    }

    /**
     * Dispatches on the ids 1 to 4 given in createDialog; any other id does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1:
                // Facebook sign-in. A usable token_for_business in the returned data is used
                // directly; otherwise the failure is logged and the profile is fetched again with
                // requestMeByApi.
                FacebookManager.getInstance((Activity) mContext).setApplicationId(GameConstant.faceapp_id)
                        .signIn(new FacebookManager.iLoginResult() {

                            @Override
                            public void onSuccess(String token, JSONObject data) {
                                try {
                                    String token_business = null;
                                    if (data != null) {
                                        if (data.has("token_for_business"))
                                            token_business = data.getString("token_for_business");

                                    }
                                    // Null, empty and short values count as missing: "abc123" (6
                                    // characters) takes the retry path, while a 7-character value
                                    // is accepted.
                                    if (token_business == null || token_business.isEmpty() || token_business.length() <= 6) {
                                        try {
                                            String _status = "";
                                            // The log code is NullInfo when data is null, and
                                            // NullToken with the data JSON as status when data
                                            // exists but lacks the token. Logging errors are
                                            // dropped so the retry still runs.
                                            String _log = GameConstant.fbLoginErrorNullInfo;
                                            if (data != null) {
                                                _log = GameConstant.fbLoginErrorNullToken;
                                                _status = data.toString();
                                            }


                                            NetworkManager.getInstance().sdkLog(GameConstant.client_id, _log, _status);
                                        } catch (Exception ex) {
                                        }

                                        // Retry fetching the profile through the Graph API
                                        FacebookManager.getInstance((Activity) mContext).requestMeByApi(token, new FacebookManager.iLoginResult() {
                                            @Override
                                            public void onSuccess(String data, JSONObject jsonObject) {
                                                try {

                                                    String token_business = null;
                                                    if (jsonObject.has("token_for_business"))
                                                        token_business = jsonObject.getString("token_for_business");

                                                    if (token_business == null || token_business.isEmpty() || token_business.length() <= 6) {
                                                        // Throwing here sends a missing token to the same
                                                        // error dialog as a parse failure.
                                                        throw new Exception("Error1");
                                                    } else {
                                                        // The username is the business token with
                                                        // "@facebook" appended. The email falls back to the
                                                        // Facebook id when it is absent or empty.
                                                        String username = token_business + "@facebook";
                                                        String id = jsonObject.getString("id");
                                                        String email = jsonObject.has("email") && !jsonObject.getString("email").isEmpty() ? jsonObject.getString("email") : id;
                                                        // In this retry path, the callback's first string
                                                        // argument is passed as the OpenID token.
                                                        DialogMain.this.callLogin(username, email, "openid", "facebook", data);
                                                    }
                                                } catch (Exception ex) {
                                                    // Retry failures show error content 3_2, which keeps
                                                    // them apart from first-pass failures, which show
                                                    // content 3.
                                                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_3_2));
                                                }
                                            }

                                            @Override
                                            public void onFail(int code, String message) {
                                                Log.d("fbUser23", message);
                                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_3_2));
                                            }

                                            @Override
                                            public void onCancelled() {

                                            }
                                        });
                                    } else {
                                        String username = token_business + "@facebook";
                                        String id = data.getString("id");
                                        String email = data.has("email") && !data.getString("email").isEmpty() ? data.getString("email") : id;

                                        // In the direct path, the token from signIn is sent as the
                                        // OpenID token.
                                        DialogMain.this.callLogin(username, email, "openid", "facebook", token);
                                    }


                                } catch (Exception ex) {
                                    // Any exception in the direct path, such as a missing "id"
                                    // field, ends here with error content 3.
                                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_3));
                                }
                            }

                            @Override
                            public void onFail(int code, String message) {
                                // Shows the message supplied with the sign-in failure.
                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), message);
                            }

                            @Override
                            public void onCancelled() {

                            }
                        });

                Log.d("SDK_TAG:", "FB");
                break;
            case 2:
                showGGDialog();
                break;
            case 3:
                // The dialog closes before the ID dialog opens, and the same listener is handed
                // on.
                this.dismiss();
                new DialogLoginID(mContext,iGosuOauthListener).show();
                break;
            case 4:
                callPlayNow();
                break;
            default:
                break;
        }
    }

    /**
     * Overload without an OpenID token; it sends an empty string, as the guest path does.
     */
    private void callLogin(String username, String email, String accountType, String openIDPartner) {
        callLogin(username, email, accountType, openIDPartner, "");
    }
    /**
     * Builds a register request with a random password, the device id and brand, and a signature
     * computed from the username. The RequestService subclass is only constructed here; no further
     * call is made on it. The response is handled in its overrides.
     */
    private void callLogin(String username, String email, String accountType, String openIDPartner, String openIdToken) {
        MobileGateway.Register_Request request = MobileGateway.Register_Request.newBuilder()
                .setUserName(username)
                .setPassword(GameUtils.getRandomPass())
                .setAccountType(accountType)
                .setEmail(email)
                .setOpenIDPartner(openIDPartner)
                .setGameID(GameConstant.game_id)
                .setClientID(GameConstant.client_id)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setDeviceBrand(GameUtils.getDeviceName())
                .setAppToken("APP_TOKEN_PLACEHOLDER")
                .setOpenIDToken(openIdToken)
                .setSdkSignature(GameConstant.sdk_signature)
                .setSignature(GameUtils.getSignatureMD5(mContext, username))
                .build();

        // Logs only the account type and partner, not the username or token.
        Log.d("SDK:callLogin:request", accountType + ":" + openIDPartner);
        new RequestService(mContext, request, RequestMethod.Register, true,true) {
            @Override
            public void onSuccessResponse(Object response) {
                try {
                    MobileGateway.Register_Response result = (MobileGateway.Register_Response)response;
                    if(GosuSDK.LOG_TAG) Log.d(GameConstant.SDK_TAG, "onRegister:"+result.toString());
                    // Both 200 and 201 count as success.
                    if (result.getReturnCode() == ResponseStatus.STATUS_200
                            || result.getReturnCode() == ResponseStatus.STATUS_201){
                        // The username and access token are stored before the profile call, so
                        // later code sees the new session even if the profile step fails.
                        GameConstant.username = username;
                        GameUtils.saveUsername(mContext, username);
                        GameUtils.saveAccessToken(mContext, result.getAccessToken());
                        // Objects.equals is null-safe. "playnow" marks the session as guest; every
                        // other type, including "openid" from Facebook and Google, marks it as
                        // OpenID.
                        if (Objects.equals(accountType, "playnow")) {
                            GameUtils.saveFlagOpenId(mContext,false);
                            GameUtils.saveFlagGuest(mContext,true);
                        }else {
                            GameUtils.saveFlagOpenId(mContext, true);
                            GameUtils.saveFlagGuest(mContext, false);
                        }

                        // The dialog closes only once the profile callback succeeds; if it does
                        // not, the dialog stays open.
                        DialogUtils.callProfile(mContext, iGosuOauthListener, new DialogUtils.OnCallbackListener() {
                            @Override
                            public void onCallbackSuccessful() {
                                DialogMain.this.dismiss();
                            }
                        });
                    } else if (result.getReturnCode() == ResponseStatus.STATUS_500)
                        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_500,""+result.getReturnCode()));
                    else
                        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_501,""+result.getReturnCode()));
                } catch (Exception e) {

                }
            }

            @Override
            public void onResponseError() {
                // A request error closes the dialog without showing a message here.
                DialogMain.this.dismiss();
            }
        };
    }

    private void callPlayNow() {
        // Guest login uses the device id as the username, with an empty email and partner.
        callLogin(GameUtils.getDeviceId(mContext), "", "playnow", "");
    }

    private void getFBProfile(final AccessToken token){
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try{
                            if (object != null) {
                                String username = object.getString("token_for_business") + "@facebook";
                                String email = object.getString("email");
                                DialogMain.this.callLogin(username, email, "openid", "facebook", token.getToken());
                            } else
                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_3));

                        } catch (Exception ex){
                            GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_3));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the Graph response to the listed fields, which include the two read in the
        // callback.
        parameters.putString("fields", "id,name,email,token_for_business,ids_for_business");
        request.setParameters(parameters);
        // Runs asynchronously; onCompleted handles the result later.
        request.executeAsync();
    }

    /**
     * Google sign-in. The email serves as both username and email, and the access token is sent as
     * the OpenID token. The SDK language is reapplied on success and on failure before anything
     * else happens.
     */
    private void showGGDialog() {
        GoogleManager.getInstance((Activity)mContext).signIn(new GoogleManager.iLoginResult() {
            @Override
            public void onSuccess(String _accessToken, String _email, String _fullName) {
                Log.d("SDK:GG:onSuccess", "success");
                GosuSDK.getInstance().setLanguage(GameConstant.sdk_language);
                String username = _email;
                String email = _email;
                DialogMain.this.callLogin(username, email, "openid", "google", _accessToken);
            }

            @Override
            public void onFail(int code, String message) {
                GosuSDK.getInstance().setLanguage(GameConstant.sdk_language);
                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), mContext.getResources().getString(R.string.txt_error_content_1));
            }
        });
    }

    public void checCallbackLoginResult(int requestCode, int resultCode, Intent data) {

    }
}
