package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio83591$18
		implements Runnable {
	final Radio83591 this$0;

	Radio83591$18(Radio83591 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
