/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio114711ShowTrackInfoFailedRunnable
    implements Runnable
{
    final Radio114711 radio;

    Radio114711ShowTrackInfoFailedRunnable(Radio114711 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
