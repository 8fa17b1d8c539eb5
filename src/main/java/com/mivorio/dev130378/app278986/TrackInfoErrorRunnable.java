/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio191381 radio;

    TrackInfoErrorRunnable(final Radio191381 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
