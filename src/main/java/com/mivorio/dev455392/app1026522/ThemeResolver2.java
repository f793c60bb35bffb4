/*
 * Static lookups against a Context's theme: attribute references, a themed wrapper context, the
 * primary text colour and alpha-dimmed colours. When values must come from a theme other than the
 * context's own, wrap the context with getThemeFor first and pass the wrapper to the other
 * methods.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a page's theme, e.g. for the control bar drawn in the toolbar's theme. */
final class ThemeResolver2 {
    private ThemeResolver2() {
    }

    /** The resource an attribute of the context's theme refers to, or 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so chained references are followed. An attribute that ends in a
        // plain value rather than a resource also gives 0, because resourceId is then 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context drawn with the given theme. */
    static Context getThemeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which stands out on the theme's background. */
    static int getContrastColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // Falls back to black when the theme has no primary text colour. The recycle in
            // finally returns the TypedArray even if getColor throws.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The base colour dimmed by the theme's disabled alpha: the look of a mode that is off. */
    static int getAccentVariant(Context context, int baseColor) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // Keeps the RGB bits and scales only the alpha. For example, 0xFF3366CC with alpha 0.5
        // gives round(255 * 0.5) = 128, so the result is 0x803366CC. 0.5 is also the fallback when
        // the theme lacks disabledAlpha.
        return (baseColor & 0x00FFFFFF) | (Math.round(Color.alpha(baseColor) * alpha) << 24);
    }

    /** The colour a colour attribute of the context's theme holds, or 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // A missing attribute gives 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
