package com.mivorio.dev130378.app278986;

final class Radio37066$17 implements Runnable {
	final Radio37066 this$0;
	final AudioItem val$item;

	Radio37066$17(Radio37066 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio37066.resetTrackInfo(this.this$0);
		// Here the dialog is prepared before the fields are set, unlike the metadata listener,
		// which prepares it after the labels are updated.
		Radio37066.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio37066.updateTrackInfoLabels(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
