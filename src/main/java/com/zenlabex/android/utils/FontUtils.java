/*
 * Applies the app's bundled fonts to text views, choosing the bold or regular face from the view's
 * current style. Both faces are loaded from assets on first use and kept in static fields for the
 * life of the process.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    public static Typeface getBoldTypeface(Context context) {
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINOT-Bold.otf");
        }
        return boldTypeface;
    }
    /**
     * The original style bits, italic included, are passed back to setTypeface; a view with no
     * typeface gets the regular face with Typeface.NORMAL.
     */
    public static void applyFontForStyle(TextView view) {
        Typeface t = view.getTypeface();
        int style = Typeface.NORMAL;

        if (t != null) {
            style = t.getStyle();
        }

        boolean bold = false;
        if (t != null && (style & Typeface.BOLD) == Typeface.BOLD) {
            bold = true;
        }

        Context context = view.getContext();
        Typeface typeface = bold ? getBoldTypeface(context) : getRegularTypeface(context);

        view.setTypeface(typeface, style);
    }

    public static Typeface getRegularTypeface(Context context){
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINOT.otf");
        }
        return regularTypeface;
    }
}
