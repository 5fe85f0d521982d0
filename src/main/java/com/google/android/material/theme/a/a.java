/*
 * Gives a view a Context wrapped with the materialThemeOverlay style, which is resolved from the
 * view's attributes, default style attribute and default style resource. Any android:theme or
 * theme attribute on the view is then applied on top. The original context is returned when no
 * overlay is found, or when the context is already a ContextThemeWrapper with that overlay.
 * Helpers a and b each read their attributes and recycle the TypedArray before returning.
 */
package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class a {
    /**
     * Order matters: android:theme at index 0 wins over R.attr.theme at index 1.
     */
    private static final int[] a = new int[] {android.R.attr.theme, R.attr.theme};
    private static final int[] b = new int[] {R.attr.materialThemeOverlay};

    private static int a(Context context, AttributeSet attrs) {
        TypedArray themeAttributes = context.obtainStyledAttributes(attrs, a);
        int androidThemeId = themeAttributes.getResourceId(0, 0);
        int m3ThemeId = themeAttributes.getResourceId(1, 0);
        themeAttributes.recycle();
        // A 0 result means neither theme attribute is set.
        return androidThemeId != 0 ? androidThemeId : m3ThemeId;
    }

    private static int b(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styleAttributes = context.obtainStyledAttributes(
                attrs, b, defStyleAttr, defStyleRes);
        // Yields 0 when materialThemeOverlay is not set anywhere in the style chain.
        int styleResId = styleAttributes.getResourceId(0, 0);
        styleAttributes.recycle();
        return styleResId;
    }

    public static Context c(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = b(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping again when the context is already a ContextThemeWrapper carrying this same style id.
        boolean wasContextWrapped = (context instanceof ContextThemeWrapper)
                && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        if (styleResId != 0 && !wasContextWrapped) {
            Context wrappedContext = new ContextThemeWrapper(context, styleResId);
            // Read from the unwrapped context, so only the view's own attributes decide the extra
            // theme.
            int themeOverlayId = a(context, attrs);
            if (themeOverlayId != 0) {
                // Forced application lets the view's explicit theme override values from the
                // overlay.
                wrappedContext.getTheme().applyStyle(themeOverlayId, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
