package com.mivorio.dev130378.app278986;

final class Radio83591$16
		implements TrackInfoCallback {
	final Radio83591 this$0;
	final AudioItem val$item;

	Radio83591$16(Radio83591 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio83591.access$5200(this.this$0);
		// The title and description come from the item; if trackInfo is null, the other fields are
		// cleared to empty strings so older values are not shown.
		this.this$0.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The Shoutcast field is always cleared, since it does not apply to a playlist item.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Radio83591.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio83591.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
