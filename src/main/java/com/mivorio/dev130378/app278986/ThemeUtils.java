package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the screens' control bar, worked out from the toolbar theme their activity theme
 * names in R.attr.toolbar_theme. Each screen calls these under its own names.
 */
public final class ThemeUtils {

    /** The light foreground the screens start with. */
    private static final int LIGHT_FOREGROUND = 0xDFFFFFFF;
    /**
     * The dark foreground, used on light toolbar colours.
     */
    private static final int DARK_FOREGROUND = 0xDE000000;

    private ThemeUtils() {
    }

    /** The style a theme attribute points to, 0 if the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute the
        // theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The aliases below all delegate to resolveAttribute, so behaviour stays identical under every
     * name.
     */
    public static int getAttrResourceId(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int getAttributeResourceId(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int getThemeResourceId(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int getThemeResId(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int resolveThemeAttribute(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int resolveThemeAttr(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    public static int resolveToolbarTheme(Context context, int attr) {
        return resolveAttribute(context, attr);
    }

    /** The context's theme with the style laid over it. */
    public static Context getThemedContext(Context context, int style) {
        // A new wrapper on each call; the passed context's own theme is not changed.
        return new ContextThemeWrapper(context, style);
    }

    public static Context resolveTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeStyle(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getTheme(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeInfo(Context context, int style) {
        return getThemedContext(context, style);
    }

    public static Context getThemeResource(Context context, int style) {
        return getThemedContext(context, style);
    }

    /** The foreground (primary text colour) of a themed context. */
    public static int getTextColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Read the colour before recycle(); the TypedArray must not be used after it.
        ColorStateList colors = values.getColorStateList(0);
        values.recycle();
        // A theme without textColorPrimary gets the light foreground.
        return colors != null ? colors.getDefaultColor() : LIGHT_FOREGROUND;
    }

    public static int getPrimaryColor(Context themed) {
        return getTextColor(themed);
    }

    public static int getThemeColor(Context themed) {
        return getTextColor(themed);
    }

    /** The foreground on the toolbar (Radio191381 applies it to its icons and text). */
    public static int getToolbarColor(Context themed) {
        return getTextColor(themed);
    }

    /** The toolbar background of a style: the colorPrimary it gives the theme, 0 if none. */
    public static int getColorFromStyle(Context context, int style) {
        // With no colorPrimary this is 0, which isLight treats as dark, so the contrast colour is
        // the light foreground.
        return getToolbarBackground(getThemedContext(context, style));
    }

    public static int getColor(Context context, int style) {
        return getColorFromStyle(context, style);
    }

    public static int getToolbarTheme(Context context, int style) {
        return getColorFromStyle(context, style);
    }

    /** A foreground readable on the background: light on a dark colour, dark on a light one. */
    public static int getContrastColor(int background) {
        // For example, white 0xFFFFFFFF weighs 255000 and gets DARK_FOREGROUND; black gets
        // LIGHT_FOREGROUND.
        return isLight(background) ? DARK_FOREGROUND : LIGHT_FOREGROUND;
    }

    public static int getForegroundColor(int background) {
        return getContrastColor(background);
    }

    /** The foreground if it reads on the toolbar colour, else the toolbar's contrast colour. */
    public static int getReadableColor(int toolbar, int foreground) {
        // Equal lightness means the foreground would fade into the toolbar, so it is swapped. For
        // example, a white toolbar and LIGHT_FOREGROUND are both light, giving DARK_FOREGROUND.
        return isLight(toolbar) == isLight(foreground) ? getContrastColor(toolbar) : foreground;
    }

    public static int getAlternateColor(int toolbar, int foreground) {
        return getReadableColor(toolbar, foreground);
    }

    public static int getAccentColor(int toolbar, int foreground) {
        return getReadableColor(toolbar, foreground);
    }

    /** The foreground if it reads on the themed context's toolbar colour, else that colour's contrast colour. */
    public static int getTintColor(Context themed, int foreground) {
        return getReadableColor(getToolbarBackground(themed), foreground);
    }

    public static int getTextColor(Context themed, int foreground) {
        return getTintColor(themed, foreground);
    }

    public static int getTintedColor(Context themed, int foreground) {
        return getTintColor(themed, foreground);
    }

    public static int getDerivedColor(Context themed, int foreground) {
        return getTintColor(themed, foreground);
    }

    public static int getAccentColor(Context themed, int foreground) {
        return getTintColor(themed, foreground);
    }

    public static int getContrastColor(Context themed, int foreground) {
        return getTintColor(themed, foreground);
    }

    private static int getToolbarBackground(Context themed) {
        // This is the platform attribute; when the theme does not set it, the default 0 comes
        // back.
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    private static boolean isLight(int color) {
        // The weights sum to 1000, so 128000 is the midpoint of 0-255 scaled up. Alpha is ignored.
        // Grey 0x80 on all channels gives exactly 128000, which counts as dark.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
    }
}
