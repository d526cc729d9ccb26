package com.valmelia.wsfdffghhfff;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours that tint the player controls from the activity theme and from the toolbar
 * theme that it names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute holds, such as the style in R.attr.toolbar_theme;
     * 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * A context whose theme is the given style laid over the context's own theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the theme.
     */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the theme, or fallback when the theme gives none.
     */
    public static int getInactiveColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallback;
    }

    /**
     * The colour that a theme attribute holds, either a colour value or a colour (state list)
     * resource; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
