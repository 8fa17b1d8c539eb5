package com.mivorio.dev130378.app278986;

import android.content.Context;

/** Radio37062's names for the app-name token and its text (see ColorUtils). */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Both methods hand straight on to ColorUtils, and this class holds no state.
     */
    public static int getAccentColor(Context context) {
        return ColorUtils.getDefaultColor(context);
    }

    public static String getAppTitle(Context context, int token) {
        return ColorUtils.getDisplayName(context, token);
    }
}
