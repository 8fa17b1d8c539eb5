package com.mivorio.dev130378.app278986;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen's intent; ActivityNotFoundException reaches the caller, which handles it. */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    /**
     * No catch here: a missing activity throws to the caller.
     */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
