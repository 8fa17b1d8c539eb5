/*
 * Removes the owner's dialog 3 and shows a long toast on the owner saying the track info could not
 * be obtained.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37061ShowTrackInfoFailedRunnable implements Runnable {
  Radio37061ShowTrackInfoFailedRunnable(Radio37061 radio37061) {
    super();
    owner = radio37061;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio37061   owner;
}
