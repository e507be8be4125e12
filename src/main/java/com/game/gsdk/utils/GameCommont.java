package com.game.gsdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.game.gsdk.inteface.IGameOauthListener;

/**
 * State and drawing helpers shared by the sign-in screens.
 */
public class GameCommont {
    /**
     * The listener of the open sign-in chooser, so the app hears logout too.
     */
    public static IGameOauthListener iGosuOauthListener;

    public static float convertDpToPixel(float dp, Context context) {
        return GameUtils.convertDpToPixel(dp, context);
    }

    /**
     * Shows pressed while the view is pressed and normal otherwise.
     */
    public static Drawable makeDrawableSelector(Drawable normal, Drawable pressed) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{}, normal);
        return selector;
    }
}
