package com.mivorio.dev130378.app278986;

import android.content.Context;

/** Radio191381's names for the app-name token and its text (see ColorUtils). */
public final class Utilities {

    private Utilities() {
    }

    public static int getThemeColor(Context context) {
        // Both methods only delegate to ColorUtils; the behaviour lives there.
        return ColorUtils.getDefaultColor(context);
    }

    public static String applicationName(Context context, int token) {
        return ColorUtils.getDisplayName(context, token);
    }
}
