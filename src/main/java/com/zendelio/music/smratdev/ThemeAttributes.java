package com.zendelio.music.smratdev;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, such as the toolbar theme the player bar takes its
 * colours from.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The colour the context's theme gives attr, or -1 when the theme has none.
     */
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * The style resource the context's theme gives attr, or 0 when the theme has none.
     */
    static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style themeResId laid over it, as a view with that theme
     * sees it.
     */
    static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (the default colour of its state list).
     */
    static int getDefaultColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * color dimmed by the theme's disabledAlpha, for controls that are off.
     */
    static int getAdjustedColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(Color.alpha(color) * a.getFloat(0, 0.5f));
            return (alpha << 24) | (color & 0xFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
