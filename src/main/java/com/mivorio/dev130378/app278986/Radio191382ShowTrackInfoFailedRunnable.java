/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio191382ShowTrackInfoFailedRunnable implements Runnable {
  final Radio191382 radio;

  Radio191382ShowTrackInfoFailedRunnable(Radio191382 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
