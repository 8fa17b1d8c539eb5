/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio191383ShowTrackInfoFailedRunnable
  implements Runnable
{
  final Radio191383 owner;

  Radio191383ShowTrackInfoFailedRunnable(Radio191383 radio191383)
  {
	  owner = radio191383;
   }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast, so it does not stay open after the failure.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
