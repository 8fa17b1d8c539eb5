/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app278986;

import android.widget.Toast;

final class Radio37062ShowTrackInfoFailedRunnable implements Runnable
{
	final Radio37062 owner;

	Radio37062ShowTrackInfoFailedRunnable(Radio37062 instance)
	{
		owner = instance;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it does not stay on screen behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
