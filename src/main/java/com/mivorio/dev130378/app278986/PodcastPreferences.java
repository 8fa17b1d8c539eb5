/*
 * Reads the app's player type from the default shared preferences, where it is stored under
 * PLAYER_TYPE as an enum constant name.
 */
package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player preferences. */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // When nothing is stored this falls back to STREAM; a stored name that matches no
        // PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
