/*
 * Copies an item's title and description and the loaded artist, album and year into the owner's
 * track fields. It then refreshes the views, calls cancelTrackInfoLoad and opens dialog 2 after
 * closing dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio83591InfoCallback
		implements TrackInfoCallback {
	final Radio83591 owner;
	final AudioItem item;

	Radio83591InfoCallback(Radio83591 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		// The reset runs first so the fields set next survive it.
		Radio83591.resetTrackInfoState(this.owner);
		this.owner.trackTitle = this.item.title;
		// A null trackInfo yields empty artist, album and year strings instead of null.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Radio83591.refreshTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Radio83591.cancelTrackInfoLoad(this.owner);
		this.owner.showDialog(2);
	}
}
