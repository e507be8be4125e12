/*
 * The layout the three form screens share (DialogLoginID, DialogForgotPass, DialogLinkID), built
 * in code like the other sign-in screens: a title with a close icon, one underlined input row per
 * hint, an optional link and a submit button. The constructor sizes the dialog from the shared
 * screen dimensions. Submitting with an empty field shows the invalid-input dialog and sends
 * nothing.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameCommont;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;

import java.io.IOException;

/**
 * onClick switches on the view ids set in createDialog: 1 (close icon), 3 (link) and 4 (submit).
 */
abstract class DialogForm extends Dialog implements View.OnClickListener {
    /**
     * Protected so a subclass can open the next screen with the same context and listener, as
     * DialogForgotPass does on close and on success.
     */
    protected Context mContext;
    protected IGameOauthListener iGosuOauthListener;
    /**
     * Set by SwitchScreen and read by createDialog, so the sizes have to exist before the layout
     * is built.
     */
    private int dialogWidth;
    private int dialogHeight;
    private LinearLayout mDialog;
    /**
     * One field per hint, in hint order: index i of input() is the row built from hints[i].
     */
    private EditText[] inputs;

    /**
     * link is the string of the link under the inputs, or 0 for none.
     */
    DialogForm(Context context, IGameOauthListener iGosuOauthListener, int title, int[] hints, int link, int submit) {
        super(context);
        this.mContext = context;
        this.iGosuOauthListener = iGosuOauthListener;

        // Has to come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background, so only the rounded GradientDrawable from
        // createDialog is visible.
        Drawable d = new ColorDrawable(Color.WHITE);
        d.setAlpha(0);
        getWindow().setBackgroundDrawable(d);
        // Runs before createDialog because the layout params use these sizes. The row count is the
        // number of hints.
        SwitchScreen(GameConstant.sizeWight, GameConstant.sizeHeight, hints.length);
        createDialog(title, hints, link, submit);
        setContentView(mDialog);
        // Returning true for the back key's release keeps Dialog from cancelling on back. Other
        // keys return false and are handled as usual.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is swallowed; the close icon leaves the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
        // With back and outside touches both blocked, only the subclass's handlers close the
        // dialog.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The width as in DialogActiveAccount; the height gives each row a sixth of the width.
     */
    public void SwitchScreen(int width, int height, int rows) {
        // Using the shorter side gives the same width in either orientation. On a tablet it is
        // half that side plus 60dp; on a phone it is the side minus 60 raw pixels, for example
        // 1080x2340 gives 1020.
        if (GameUtils.isTablet(mContext)) {
            dialogWidth = Math.min(width, height) / 2 + (int) GameCommont.convertDpToPixel(60, mContext);
        } else {
            dialogWidth = Math.min(width, height) - 60;
        }
        // Three fixed rows (header, link and submit) plus one per input, each a sixth of the
        // width. With 2 inputs and width 1020 this is 1020*5/6 = 850; integer division rounds
        // down, and the 1-pixel underlines are not counted.
        dialogHeight = dialogWidth * (rows + 3) / 6;
    }

    private void createDialog(int title, int[] hints, int link, int submit) {
        mDialog = new LinearLayout(mContext);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke(1, Color.parseColor(GameConstant.color_border));
        background.setCornerRadius(GameCommont.convertDpToPixel(5, mContext));
        background.setColor(Color.parseColor(GameConstant.color_bg));
        mDialog.setOrientation(LinearLayout.VERTICAL);
        mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
        mDialog.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, dialogHeight));
        mDialog.setBackground(background);

        // A sixth of the width, the same unit the height formula uses, so width 1020 gives
        // 170-pixel rows. Row width leaves 30dp on each side.
        int rowHeight = dialogWidth / 6;
        int rowWidth = dialogWidth - 2 * (int) GameCommont.convertDpToPixel(30, mContext);
        // As in the other screens, a missing close icon asset ends the build here.
        try {
            RelativeLayout rltHeader = new RelativeLayout(mContext);
            rltHeader.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, rowHeight));
            mDialog.addView(rltHeader);

            TextView lblTitle = new TextView(mContext);
            RelativeLayout.LayoutParams layoutTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
            lblTitle.setLayoutParams(layoutTitle);
            lblTitle.setText(mContext.getResources().getString(title));
            lblTitle.setTextSize(19);
            lblTitle.setTextColor(Color.parseColor(GameConstant.color_black));
            rltHeader.addView(lblTitle);

            // Three sources are tried in turn, each only if the one before gave null: a resource
            // next to the class, then an app asset, then the drawable resource.
            Bitmap btmClose = GameCommont.decodeStream(getClass().getResourceAsStream("icons/gss_close_black.png"));
            if (btmClose == null) {
                btmClose = GameCommont.decodeStream(GameCommont.openAsset(getContext().getAssets(), "gss_close_black.png"));
            }
            if (btmClose == null) {
                btmClose = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.gss_close_black);
            }
            ImageView imgClose = new ImageView(mContext);
            imgClose.setId(1);
            // The icon is a third of a row in size, inset from the right by a quarter of a row.
            RelativeLayout.LayoutParams layoutClose = new RelativeLayout.LayoutParams(rowHeight / 3, rowHeight / 3);
            layoutClose.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutClose.setMargins(0, 0, rowHeight / 4, 0);
            imgClose.setLayoutParams(layoutClose);
            // The same drawable is used for both selector states, so pressing the icon does not
            // change how it looks.
            imgClose.setImageDrawable(GameCommont.makeDrawableSelector(GameUtils.toDrawable(mContext, btmClose), GameUtils.toDrawable(mContext, btmClose)));
            imgClose.setOnClickListener(this);
            rltHeader.addView(imgClose);

            inputs = new EditText[hints.length];
            for (int i = 0; i < hints.length; i++) {
                EditText edt = new EditText(mContext);
                edt.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, rowHeight));
                edt.setHint(mContext.getResources().getString(hints[i]));
                edt.setSingleLine(true);
                // Password rows are recognised by their hint string. Only these rows get the
                // password bit, which input() checks to decide whether to trim.
                if (hints[i] == R.string.lbl_password || hints[i] == R.string.lbl_new_password) {
                    edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                edt.setBackgroundColor(Color.TRANSPARENT);
                edt.setTextColor(Color.parseColor(GameConstant.color_black));
                edt.setHintTextColor(Color.parseColor(GameConstant.color_gray));
                mDialog.addView(edt);
                inputs[i] = edt;

                View mLine = new View(mContext);
                mLine.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, 1));
                mLine.setBackgroundColor(Color.parseColor(GameConstant.color_black));
                mDialog.addView(mLine);
            }

            // The link row is always added, so the height from SwitchScreen still fits. With link
            // 0 it has no text and no listener, so id 3 never reaches onClick.
            TextView txtLink = new TextView(mContext);
            txtLink.setId(3);
            txtLink.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, rowHeight));
            txtLink.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            if (link != 0) {
                txtLink.setText(mContext.getResources().getString(link));
                txtLink.setTextSize(13);
                txtLink.setTextColor(Color.parseColor(GameConstant.color_yellow));
                txtLink.setOnClickListener(this);
            }
            mDialog.addView(txtLink);

            GradientDrawable btnBackground = new GradientDrawable();
            btnBackground.setShape(GradientDrawable.RECTANGLE);
            // A radius of half the row height gives the button round ends.
            btnBackground.setCornerRadius(rowHeight / 2);
            btnBackground.setColor(Color.parseColor(GameConstant.color_yellow));
            Button btnSubmit = new Button(mContext);
            btnSubmit.setId(4);
            btnSubmit.setLayoutParams(new LinearLayout.LayoutParams(rowWidth, rowHeight));
            btnSubmit.setPadding(0, 0, 0, 0);
            btnSubmit.setBackground(GameCommont.makeDrawableSelector(btnBackground, btnBackground));
            btnSubmit.setText(mContext.getResources().getString(submit));
            // Clearing the transformation stops Button's default all-caps display, so the label
            // shows as written.
            btnSubmit.setTransformationMethod(null);
            btnSubmit.setTextSize(17);
            btnSubmit.setTypeface(null, Typeface.BOLD);
            btnSubmit.setTextColor(Color.parseColor(GameConstant.color_white));
            btnSubmit.setOnClickListener(this);
            mDialog.addView(btnSubmit);
        } catch (IOException e) {
            // Only the trace is printed. Views added before the exception stay in mDialog, and
            // later ones are never added.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1:
                onClose();
                break;
            case 3:
                onLink();
                break;
            case 4:
                // Every field is checked after trimming, passwords included. A password of only
                // spaces counts as empty here, even though input() would return it untrimmed.
                for (EditText edt : inputs) {
                    if (TextUtils.isEmpty(edt.getText().toString().trim())) {
                        // Returns before onSubmit, so nothing is sent while any field is blank.
                        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_invalid), mContext.getResources().getString(R.string.txt_empty_field));
                        return;
                    }
                }
                onSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * The text of input row i; user names are trimmed, passwords are taken as typed.
     */
    protected String input(int i) {
        // For example, a name typed as "  bob " gives "bob", while a password " p1 " is returned
        // with its spaces.
        String text = inputs[i].getText().toString();
        return (inputs[i].getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? text : text.trim();
    }

    /**
     * The error dialog for a return code other than 200, as the other screens show it; 201 gets
     * the text text201 unless it is 0.
     */
    protected void showError(int returnCode, int text201) {
        String message;
        // 201 uses text201 only when it is non-zero; otherwise 201 falls through to the 501 text.
        // 500 gets the 500 text, and any other code, such as 404, gets the 501 text with the
        // number filled in.
        if (returnCode == ResponseStatus.STATUS_201 && text201 != 0) {
            message = mContext.getResources().getString(text201);
        } else if (returnCode == ResponseStatus.STATUS_500) {
            message = mContext.getResources().getString(R.string.txt_error_content_500, "" + returnCode);
        } else {
            message = mContext.getResources().getString(R.string.txt_error_content_501, "" + returnCode);
        }
        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error), message);
    }

    /**
     * The subclass has to dismiss the dialog itself, since the back key and outside touches do
     * not.
     */
    protected abstract void onClose();

    /**
     * Called only after every field has passed the empty check in onClick.
     */
    protected abstract void onSubmit();

    /**
     * Does nothing by default. It runs only for forms built with a non-zero link, the only case
     * where the link gets a listener.
     */
    protected void onLink() {
    }
}
