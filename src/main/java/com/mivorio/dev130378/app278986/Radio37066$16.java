package com.mivorio.dev130378.app278986;

final class Radio37066$16 implements TrackMetadataListener {
	final Radio37066 this$0;
	final AudioItem val$item;

	Radio37066$16(Radio37066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	/**
	 * Shows the track info dialog filled from metadata, or with empty artist, album and year when
	 * metadata is null.
	 */
	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio37066.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			// Empty strings, not null, so updateTrackInfoLabels gets text for every label.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio37066.updateTrackInfoLabels(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio37066.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
