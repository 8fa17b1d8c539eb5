/*
 * On receiving track info, closes dialog 3 and the loading dialog, fills the Radio37068 track info
 * fields from the item's title and description and the info's artist, album and year, then opens
 * dialog 2.
 */
package com.mivorio.dev130378.app278986;

final class TrackInfoReceiver implements InfoCallback {
	TrackInfoReceiver(Radio37068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.dismissLoadingDialog();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showShareItem();
		radio.trackInfoShowing = true;
		radio.showTrackInfoIfActive();
		radio.showDialog(2);
	}

	final Radio37068 radio;
	final AudioItem item;
}
