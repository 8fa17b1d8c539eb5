/*
 * Closes dialog 3 on the outer screen and shows a toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37067ShowTrackInfoFailedRunnable
		implements Runnable
{
	final Radio37067 outer;
	Radio37067ShowTrackInfoFailedRunnable(Radio37067 radio)
	{
		this.outer = radio;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
