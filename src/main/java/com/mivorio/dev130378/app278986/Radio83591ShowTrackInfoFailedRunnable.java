/*
 * Closes dialog 3 on the owner and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio83591ShowTrackInfoFailedRunnable
		implements Runnable {
	final Radio83591 owner;

	Radio83591ShowTrackInfoFailedRunnable(Radio83591 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
