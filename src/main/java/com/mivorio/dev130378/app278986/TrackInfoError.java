/*
 * When run, removes dialog 3 from the Radio37068 instance and shows the unable-to-get-track-info
 * message as a long toast.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	TrackInfoError(Radio37068 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio37068 radio;
}
