/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

    final class Radio37065ShowTrackInfoFailedRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; the activity serves as the toast's context.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        final Radio37065 outer;

        Radio37065ShowTrackInfoFailedRunnable(Radio37065 radio37065)
        {
            outer = radio37065;
        }
}
