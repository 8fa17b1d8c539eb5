package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37061ShowTrackInfoFailedRunnable implements Runnable {
  Radio37061ShowTrackInfoFailedRunnable(Radio37061 radio37061) {
    super();
    this$0 = radio37061;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the failure toast so it does not stay on screen.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio37061   this$0;
}
