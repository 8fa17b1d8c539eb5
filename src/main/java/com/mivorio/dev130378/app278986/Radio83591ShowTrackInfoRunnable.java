/*
 * Opens dialog 2 for an item whose metadata is not available. After dialog 3 is removed, it resets
 * the state and calls cancelTrackInfoLoad. It then sets the title and description from the item,
 * blanks the other fields and refreshes the views.
 */
package com.mivorio.dev130378.app278986;

final class Radio83591ShowTrackInfoRunnable
		implements Runnable {
	final Radio83591 owner;
	final AudioItem item;

	Radio83591ShowTrackInfoRunnable(Radio83591 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Reset and cancel precede the assignments so they cannot undo them.
		Radio83591.resetTrackInfoState(this.owner);
		Radio83591.cancelTrackInfoLoad(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Radio83591.refreshTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
