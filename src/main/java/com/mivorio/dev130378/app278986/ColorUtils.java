package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Arrays;

/**
 * The app name the screens fall back to in their share text ("Listening to ..."), kept as a token
 * (the label's string resource id, resolved once in onCreate) and turned into text when needed;
 * and the index and title of a screen in the main menu (R.array.activity_000_classes).
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The app label's string resource id, or 0 if the label is not a resource. */
    public static int getDefaultColor(Context context) {
        // labelRes is 0 when the label is given as plain text; getDisplayName then falls back to
        // loadLabel.
        return context.getApplicationInfo().labelRes;
    }

    public static int getAccentColor(Context context) {
        return getDefaultColor(context);
    }

    public static int getLabelId(Context context) {
        return getDefaultColor(context);
    }

    /** The text of a token from getDefaultColor; any other value (such as -1 or 0) gives the app label. */
    public static String getDisplayName(Context context, int token) {
        // Only positive values are looked up as resources; 0 and -1 fall through to loadLabel.
        if (token > 0) {
            return context.getString(token);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }

    public static String getColorName(Context context, int token) {
        return getDisplayName(context, token);
    }

    public static String toDisplayString(Context context, int token) {
        return getDisplayName(context, token);
    }

    public static String getLabel(Context context, int token) {
        return getDisplayName(context, token);
    }

    public static String getTitle(Context context, int token) {
        return getDisplayName(context, token);
    }

    /** Position of this screen's class in the main menu, -1 if it is not listed there. */
    public static int getActivityIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches the simple class name, so the array lists names without package; a class not
        // listed gives -1.
        return Arrays.asList(classes).indexOf(context.getClass().getSimpleName());
    }

    /** The main-menu title (R.string.<Name>_activity_title) of the entry at index; the app label if there is none. */
    public static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no such string exists; e.g. entry "Player" looks up
            // "Player_activity_title".
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        // -1 is never taken as a token, so this is always the app label.
        return getDisplayName(context, -1);
    }
}
