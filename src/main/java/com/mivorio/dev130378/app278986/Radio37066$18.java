package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37066$18 implements Runnable {
	final Radio37066 this$0;

	Radio37066$18(Radio37066 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
