/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37063ShowTrackInfoFailedRunnable implements Runnable {
    private final Radio37063 radio;

    Radio37063ShowTrackInfoFailedRunnable(Radio37063 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The activity itself is the toast's context, so it must still exist when this runs.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
