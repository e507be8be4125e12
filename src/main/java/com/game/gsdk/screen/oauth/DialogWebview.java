/*
 * Full-window dialog that shows the policy page or the terms page from GameConstant in a WebView,
 * with a round close button pinned to the top-right corner. The constructor sets up a transparent,
 * undimmed window, then createDialog builds the view tree and sets it as the content. onClick
 * dismisses the dialog when the view with id 1, the close button, is tapped.
 */
package com.game.gsdk.screen.oauth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.game.gsdk.R;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;

import java.io.IOException;

/**
 * DialogWebview là màn hình hiển thị chính sách và điều khoản
 */

public class DialogWebview extends Dialog implements View.OnClickListener {

    private RelativeLayout mDialog;
    private WebView webview;
    private ProgressBar progbar;
    private Context mContext;

    /**
     * webtype 0 loads the policy page and 1 loads the terms page; any other value leaves the
     * WebView empty.
     */
    public DialogWebview(Context context, int webtype) {
        super(context);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Need this line for remove statusbar transparent when use full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // createDialog sets the content view, and the window is then resized to fill the screen.
        createDialog(webtype);
        // Need this line for remove statusbar mark with Landscape
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Amount blur background: 0-1
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        // Writing the attributes back applies the zero dim, so the screen behind the dialog is not
        // darkened.
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        // Id 1 is the id given to the close button in createDialog, so taps on any other view are
        // ignored.
        if (view.getId() == 1){
            this.dismiss();
        }
    }

    public void createDialog(int webtype) {
        // If no source yields an icon, or reading one throws IOException, imgClose stays null and
        // the close button shows only its background.
        Bitmap imgClose = null;
        try {
            // The icon is looked up in three places: classpath resource, then asset, then
            // drawable, each used when the one before is missing or does not decode.
            imgClose = GameCommont.decodeStream(getClass().getResourceAsStream("/icons/gss_close_nofocus.png"));
            if (imgClose == null) {

                imgClose = GameCommont.decodeStream(GameCommont.openAsset(mContext.getAssets(), "gss_close_nofocus.png"));

            }
            if (imgClose ==null) {
                imgClose = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gss_close_nofocus);
            }
        } catch (IOException err) {

        }

        GradientDrawable dialogok = new GradientDrawable();
        dialogok.setShape(GradientDrawable.RECTANGLE);
        dialogok.setCornerRadius(GameCommont.convertDpToPixel(5.0F, mContext));
        dialogok.setColor(Color.WHITE);

        int currentapiVersion = Build.VERSION.SDK_INT;

        mDialog = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                GameConstant.sizeWight, GameConstant.sizeHeight);
        mDialog.setLayoutParams(layoutParams);
        // setBackground does not exist below API 16, so older devices use the older
        // setBackgroundDrawable call.
        if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.setBackgroundDrawable(dialogok);
        } else {
            mDialog.setBackground(dialogok);
        }

        progbar = new ProgressBar(mContext);
        RelativeLayout.LayoutParams progbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progbarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progbar.setLayoutParams(progbarLayoutParams);
        // The progress bar starts hidden and is added after the WebView, so it would draw on top
        // of the page if made visible.
        progbar.setVisibility(View.GONE);

        webview = new WebView(mContext);
        RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(webviewLayoutParams);
        webview.setBackgroundColor(Color.WHITE);
        // Fix webview view using Mobile version
        webview.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webview.getSettings().setJavaScriptEnabled(true);
        mDialog.addView(webview);
        mDialog.addView(progbar);

        if (webtype == 0) {
            webview.loadUrl(GameConstant.policypage);
        } else if (webtype == 1) {
            webview.loadUrl(GameConstant.termpage);
        }

        // Close View
        int bt_size = (int) GameUtils.convertDpToPixel(30, mContext);
        int bt_margin = (int) GameUtils.convertDpToPixel(10, mContext);


        GradientDrawable btcancel = new GradientDrawable();
        btcancel.setShape(GradientDrawable.RECTANGLE);
        // A radius of half the button size rounds the square into a circle; at density 2, 30dp is
        // 60px with a radius of 30px.
        btcancel.setCornerRadius(bt_size / 2);
        btcancel.setColor(Color.parseColor(GameConstant.color_black));

        ImageView gsosdk_close = new ImageView(mContext);
        // This id is the one onClick tests for to dismiss the dialog.
        gsosdk_close.setId(1);

        RelativeLayout.LayoutParams gsosdk_close_params = new RelativeLayout.LayoutParams(
                bt_size, bt_size);
        gsosdk_close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        gsosdk_close_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        gsosdk_close_params.setMargins(bt_margin, bt_margin, bt_margin, bt_margin);
        gsosdk_close.setLayoutParams(gsosdk_close_params);
        // Padding of 10dp on each side of the 30dp button leaves a 10dp centre area, in which the
        // icon is drawn unscaled.
        gsosdk_close.setPadding(bt_margin, bt_margin, bt_margin, bt_margin);
        gsosdk_close.setImageBitmap(imgClose);
        gsosdk_close.setScaleType(ImageView.ScaleType.CENTER);
        // The same drawable is used for both selector states, so the button looks unchanged when
        // pressed.
        gsosdk_close.setBackground(GameCommont.makeDrawableSelector(btcancel, btcancel));
        gsosdk_close.setOnClickListener(this);

        mDialog.addView(gsosdk_close);
        setContentView(mDialog);
    }
}
