package com.mivorio.dev130378.app278986;

final class Radio83591$17
		implements Runnable {
	final Radio83591 this$0;
	final AudioItem val$item;

	Radio83591$17(Radio83591 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with no lookup, then clears the other detail
		// fields before showing dialog 2.
		this.this$0.removeDialog(3);
		Radio83591.access$5200(this.this$0);
		Radio83591.access$5400(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Radio83591.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
