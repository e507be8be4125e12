package com.game.gsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.game.gsdk.inteface.IGameOauthListener;

import java.io.IOException;
import java.io.InputStream;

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

    /**
     * Decodes the stream and closes it. A null stream, as getResourceAsStream gives for a resource
     * that isn't there, gives null, so the screens go on to the next place an icon may be.
     */
    public static Bitmap decodeStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    /**
     * The asset, or null when the app has no asset of that name.
     */
    public static InputStream openAsset(AssetManager assets, String name) {
        try {
            return assets.open(name);
        } catch (IOException e) {
            return null;
        }
    }
}
