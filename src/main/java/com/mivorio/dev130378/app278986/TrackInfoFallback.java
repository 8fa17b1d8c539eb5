/*
 * When run, swaps the progress dialog for track info dialog 2, filled only from the item's title
 * and description, with artist, album, year and Shoutcast fields set empty before the dialog is
 * shown.
 */
package com.mivorio.dev130378.app278986;

final class TrackInfoFallback implements Runnable {
	TrackInfoFallback(Radio37068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.dismissLoadingDialog();
		radio.showTrackInfoIfActive();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showShareItem();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}

	final Radio37068 radio;
	final AudioItem item;
}
