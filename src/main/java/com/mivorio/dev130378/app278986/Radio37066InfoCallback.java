/*
 * Fills the owner's track-info fields for one audio item once its metadata arrives, then swaps
 * dialog 3 for dialog 2. The title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package com.mivorio.dev130378.app278986;

final class Radio37066InfoCallback implements TrackMetadataListener {
	final Radio37066 owner;
	final AudioItem item;

	Radio37066InfoCallback(Radio37066 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(3);
		// The reset runs before any field is written, so it cannot wipe the values set below.
		Radio37066.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio37066.updateTrackInfoLabels(this.owner);
		this.owner.showingTrackInfo = true;
		Radio37066.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
