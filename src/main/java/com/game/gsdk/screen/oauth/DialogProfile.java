/*
 * Builds a fixed-size profile dialog with a header and close icon, an account row, a logo row and
 * a three-row menu, all stacked in one vertical layout. The constructor makes the window
 * background transparent, calls SwitchScreen to derive dialogWidth and dialogHeight from
 * GameConstant's screen size, then createDialog to build the view tree from those sizes. The guest
 * flag from GameUtils decides two things: which account text is shown, and whether the bind menu
 * row is enabled. The close icon and the menu rows are all wired to onClick.
 */
package com.game.gsdk.screen.oauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;

import java.io.IOException;

public class DialogProfile extends Dialog implements View.OnClickListener {
    private Context mContext;
    private IGameOauthListener iGosuOauthListener;

    /**
     * Pixel sizes computed once by SwitchScreen. createDialog divides dialogHeight into six equal
     * units.
     */
    private int dialogWidth, dialogHeight;

    /**
     * Root view passed to setContentView. It is created and given its background before
     * createDialog's try block, so it exists even if icon loading throws.
     */
    private LinearLayout mDialog = null;

    public DialogProfile(Context context, IGameOauthListener iGosuOauthListener) {
        super(context);
        this.mContext = context;
        this.iGosuOauthListener = iGosuOauthListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A white ColorDrawable with alpha 0 is fully transparent, so only the rounded, bordered
        // shape of mDialog shows.
        Drawable d = new ColorDrawable(Color.WHITE);
        d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);
        // Sizes must be known before createDialog, because every layout parameter there is derived
        // from them.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight);
        createDialog();
        setContentView(mDialog);
        this.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming the Back release keeps Back from closing the dialog; only a dismiss
                // call can close it.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {

                    return true;
                }
                return false; // Event không xử lý tiếp
            }
        });
        this.setCanceledOnTouchOutside(false);
    }
    /*Tính toán chiều dài và chiều rộng của dialog*/
    public void SwitchScreen(int widthScreen, int heightScreen) {
        // Both branches use the shorter screen side. On a tablet, the width is half of it plus
        // 60dp; on a phone, it is the side minus 60 raw pixels, so 1080x1920 gives 1020.
        if (GameUtils.isTablet(mContext)) {
            dialogWidth = (int) (Math.min(widthScreen, heightScreen) / 2 + GameCommont.convertDpToPixel(60, mContext));
        } else {
            dialogWidth = Math.min(widthScreen, heightScreen) - 60;
        }
        // The height is 50dp (as converted by pxFromDp) less than the width. If that conversion
        // gives 150 px, a width of 1020 gives a height of 870.
        dialogHeight = dialogWidth - GameUtils.pxFromDp(getContext(), 50);
    }
    public void createDialog() {
        final int sdk = Build.VERSION.SDK_INT;
        //LinearLayout mainLayout
        mDialog = new LinearLayout(mContext);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // The stroke width is 1 raw pixel, while the corner radius is 5dp.
        shape.setStroke(1, Color.parseColor(GameConstant.color_border));
        shape.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
        shape.setColor(Color.parseColor(GameConstant.color_bg));
        mDialog.setOrientation(LinearLayout.VERTICAL);
        mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
        mDialog.setLayoutParams(params);
        // View.setBackground only exists from API 16; older devices use setBackgroundDrawable.
        if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.setBackgroundDrawable(shape);
        } else {
            mDialog.setBackground(shape);
        }
        try {
            /*Load icon*/
            Bitmap ic_close = GameCommont.decodeStream(getClass().getResourceAsStream("icons/gss_close_nofocus.png"));
            if (ic_close == null) {
                ic_close = GameCommont.decodeStream(GameCommont.openAsset(getContext().getAssets(), "gss_close_nofocus.png"));
            }
            if (ic_close == null) {
                ic_close = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_close_nofocus);
            }
            /*MAIN Layout*/
            LinearLayout mLayout = new LinearLayout(mContext);
            // Same size as the root, so the six units below fill the whole dialog.
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(dialogWidth, dialogHeight);
            mParams.setMargins(0, 0, 0, 0);
            mLayout.setLayoutParams(mParams);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mDialog.addView(mLayout);
            // The header takes 1 unit, the body 2 and the menu 3, which sums to dialogHeight.
            // Integer division can leave up to 5 px unused; 870 gives 145 per unit.
            int sizeItem = dialogHeight / 6;
            /*HEADER*/
            RelativeLayout headerLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(dialogWidth, sizeItem);
            headerParams.setMargins(0, 0, 0, 0);
            headerLayout.setLayoutParams(headerParams);
            mLayout.addView(headerLayout);

            TextView tv_header = new TextView(mContext);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tv_header.setLayoutParams(tvParams);
            tv_header.setText(mContext.getResources().getString(R.string.lbl_id));
            tv_header.setTextSize(19);
            tv_header.setTypeface(null, Typeface.BOLD);
            tv_header.setTextColor(Color.parseColor(GameConstant.color_black));
            headerLayout.addView(tv_header);

            ImageView btnClose = new ImageView(mContext);
            // Id 1 is also given to bodyContent. This is harmless because RelativeLayout resolves
            // id rules only among siblings in the same parent.
            btnClose.setId(1);
            RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(sizeItem, sizeItem);
            params_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnClose.setLayoutParams(params_close);
            // Padding of a third of the square on each side leaves the middle third for the icon,
            // and ScaleType.CENTER draws it unscaled.
            btnClose.setPadding(sizeItem / 3, sizeItem / 3, sizeItem / 3, sizeItem / 3);
            btnClose.setScaleType(ImageView.ScaleType.CENTER);
            // The same bitmap is used for both selector states, so pressing the icon causes no
            // visible change.
            btnClose.setImageDrawable(GameCommont.makeDrawableSelector(GameUtils.toDrawable(mContext, ic_close), GameUtils.toDrawable(mContext, ic_close)));
            btnClose.setBackgroundColor(Color.TRANSPARENT);
            btnClose.setOnClickListener(this);
            headerLayout.addView(btnClose);
            /*BODY*/
            RelativeLayout bodyLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(dialogWidth, sizeItem * 2);
            bodyLayout.setLayoutParams(bodyParams);
            mLayout.addView(bodyLayout);

            int pEdge = (int)GameCommont.convertDpToPixel(30, mContext);
            // A quarter unit of space above the account row; the logo row gets the same amount
            // below it.
            int pTop = sizeItem / 4;

            RelativeLayout bodyContent = new RelativeLayout(mContext);
            bodyContent.setId(1);
            RelativeLayout.LayoutParams bodyCParams = new RelativeLayout.LayoutParams(dialogWidth, sizeItem);
            bodyCParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bodyCParams.setMargins(0, pTop, 0, 0);
            bodyContent.setPadding(pEdge, 0, pEdge, 0);
            bodyContent.setLayoutParams(bodyCParams);
            bodyLayout.addView(bodyContent);

            Bitmap ic_logo_id_gosu = GameCommont.decodeStream(getClass().getResourceAsStream("icons/gss_ic_user.png"));
            if (ic_logo_id_gosu == null) {
                ic_logo_id_gosu = GameCommont.decodeStream(GameCommont.openAsset(getContext().getAssets(), "gss_ic_user.png"));
            }
            if (ic_logo_id_gosu == null) {
                ic_logo_id_gosu = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_ic_user);
            }
            ImageView imgIconContent = new ImageView(mContext);
            imgIconContent.setId(2);
            // The icon is a square a quarter unit wide, vertically centred at the left edge of its
            // row.
            RelativeLayout.LayoutParams imgCParams = new RelativeLayout.LayoutParams(sizeItem / 4, sizeItem / 4);
            imgCParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imgCParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imgCParams.setMargins(0, 0, 0, 0);
            imgIconContent.setPadding(0, 0, 0, 0);
            imgIconContent.setLayoutParams(imgCParams);
            imgIconContent.setImageBitmap(ic_logo_id_gosu);
            bodyContent.addView(imgIconContent);

            TextView tv_id_gosu = new TextView(mContext);
            RelativeLayout.LayoutParams tvCParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvCParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The text sits right of the icon, with a pEdge/2 gap before it.
            tvCParams.addRule(RelativeLayout.RIGHT_OF, imgIconContent.getId());
            tv_id_gosu.setLayoutParams(tvCParams);
            tv_id_gosu.setPadding(pEdge / 2, 0, pEdge, 0);
            tv_id_gosu.setTextSize(15);
            tv_id_gosu.setTextColor(Color.parseColor(GameConstant.color_black));
            String str_id_game="";
            // A signed-in account shows its username. A guest shows game_id with id_play_now_en
            // appended directly, with no separator.
            if (!GameUtils.getFlagGuest(mContext)) {
                str_id_game = GameConstant.username;
            }else{
                str_id_game = GameConstant.game_id + GameConstant.id_play_now_en;
            }
            // The opening font tag colors the shown id #69B324 in place of the black text color.
            tv_id_gosu.setText(Html.fromHtml("<font color=#69B324>"+str_id_game+"<font color=#FFFFFF>"));
            bodyContent.addView(tv_id_gosu);

            /*Logo*/
            Bitmap ic_logo_gosu = GameCommont.decodeStream(getClass().getResourceAsStream("icons/gss_gosu_logo.png"));
            if (ic_logo_gosu == null) {
                ic_logo_gosu = GameCommont.decodeStream(GameCommont.openAsset(getContext().getAssets(), "gss_gosu_logo.png"));
            }
            if (ic_logo_gosu == null) {
                ic_logo_gosu = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_gosu_logo);
            }
            RelativeLayout bodyContentGosu = new RelativeLayout(mContext);
            bodyContentGosu.setId(3);
            RelativeLayout.LayoutParams bodyCParamsGosu = new RelativeLayout.LayoutParams(dialogWidth, sizeItem);
            // BELOW places the logo row under the account row by id; both rows live in bodyLayout,
            // two units tall.
            bodyCParamsGosu.addRule(RelativeLayout.BELOW, bodyContent.getId());
            bodyCParamsGosu.setMargins(0, 0, 0, pTop);
            bodyContentGosu.setPadding(pEdge, 0, pEdge, 0);
            bodyContentGosu.setLayoutParams(bodyCParamsGosu);
            bodyLayout.addView(bodyContentGosu);

            ImageView imgIconContentGosu = new ImageView(mContext);
            imgIconContentGosu.setId(4);
            RelativeLayout.LayoutParams imgCParamsGosu = new RelativeLayout.LayoutParams(sizeItem / 4, sizeItem / 4);
            imgCParamsGosu.addRule(RelativeLayout.CENTER_VERTICAL);
            imgCParamsGosu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imgCParamsGosu.setMargins(0, 0, 0, 0);
            imgIconContentGosu.setPadding(0, 0, 0, 0);
            imgIconContentGosu.setLayoutParams(imgCParamsGosu);
            imgIconContentGosu.setImageBitmap(ic_logo_gosu);
            bodyContentGosu.addView(imgIconContentGosu);

            TextView tv_id_gosu_gosu = new TextView(mContext);
            RelativeLayout.LayoutParams tvCParamsGosu = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvCParamsGosu.addRule(RelativeLayout.CENTER_VERTICAL);
            tvCParamsGosu.addRule(RelativeLayout.RIGHT_OF, imgIconContentGosu.getId());
            tv_id_gosu_gosu.setLayoutParams(tvCParamsGosu);
            tv_id_gosu_gosu.setPadding(pEdge / 2, 0, pEdge, 0);
            tv_id_gosu_gosu.setTextSize(15);
            tv_id_gosu_gosu.setTextColor(Color.parseColor(GameConstant.color_black));
            bodyContentGosu.addView(tv_id_gosu_gosu);

            View viewLine = new View(mContext);
            // A 1-pixel-high divider in the border color, pinned to the bottom of the body area.
            RelativeLayout.LayoutParams params_line = new RelativeLayout.LayoutParams(dialogWidth, 1);
            params_line.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewLine.setLayoutParams(params_line);
            viewLine.setBackgroundColor(Color.parseColor(GameConstant.color_border));
            bodyLayout.addView(viewLine);
            /*MENU*/
            RelativeLayout menuLayout = new RelativeLayout(mContext);
            // Three units tall with pEdge side padding. It holds three single-line rows, each one
            // unit high, chained by BELOW through ids 5, 6 and 7.
            RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(dialogWidth, sizeItem * 3);
            menuLayout.setLayoutParams(menuParams);
            menuLayout.setPadding(pEdge, 0, pEdge, 0);
            mLayout.addView(menuLayout);

            TextView tv_bind = new TextView(mContext);
            tv_bind.setId(5);
            RelativeLayout.LayoutParams tvBParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sizeItem);
            tv_bind.setLayoutParams(tvBParams);
            tv_bind.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv_bind.setSingleLine();
            // For a guest, the bind row is enabled and black. Otherwise it shows a fixed literal
            // label in the border color and is disabled, so it does not deliver clicks.
            if (GameUtils.getFlagGuest(mContext)){
                tv_bind.setText("*   " + mContext.getResources().getString(R.string.lbl_bind_account));
                tv_bind.setEnabled(true);
                tv_bind.setTextColor(Color.parseColor(GameConstant.color_black));
            }else{
                tv_bind.setText("*   "+"Đã liên kết");
                tv_bind.setEnabled(false);
                tv_bind.setTextColor(Color.parseColor(GameConstant.color_border));
            }
            tv_bind.setOnClickListener(this);
            menuLayout.addView(tv_bind);

            TextView tv_confirm_otp = new TextView(mContext);
            tv_confirm_otp.setId(6);
            RelativeLayout.LayoutParams tvOtpParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sizeItem);
            // The OTP row is placed under the bind row; the password row below is in turn placed
            // under this one.
            tvOtpParams.addRule(RelativeLayout.BELOW, tv_bind.getId());
            tv_confirm_otp.setLayoutParams(tvOtpParams);
            tv_confirm_otp.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv_confirm_otp.setSingleLine();
            tv_confirm_otp.setOnClickListener(this);
            menuLayout.addView(tv_confirm_otp);

            TextView tv_change_pass = new TextView(mContext);
            tv_change_pass.setId(7);
            RelativeLayout.LayoutParams tvPassParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, sizeItem);
            tvPassParams.addRule(RelativeLayout.BELOW, tv_confirm_otp.getId());
            tv_change_pass.setLayoutParams(tvPassParams);
            tv_change_pass.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tv_change_pass.setSingleLine();
            // Labelled from the lbl_change_password string resource.
            tv_change_pass.setText("*   " + mContext.getResources().getString(R.string.lbl_change_password));
            tv_change_pass.setOnClickListener(this);
            menuLayout.addView(tv_change_pass);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        // The switch has only a default branch, so taps on the close icon or any menu row return
        // with no effect.
        switch (v.getId()) {
            default:
                break;
        }
    }
}
