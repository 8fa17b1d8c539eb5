/*
 * Shows dialog 2 for an item when no metadata is available. After dialog 3 is removed, the
 * track-info state is reset and prepared. Only the title and description are then taken from the
 * item, and the other fields are blanked before the labels refresh.
 */
package com.mivorio.dev130378.app278986;

final class Radio37066ShowTrackInfoRunnable implements Runnable {
	final Radio37066 owner;
	final AudioItem item;

	Radio37066ShowTrackInfoRunnable(Radio37066 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The reset and prepare steps run before the fields are set, so they cannot overwrite
		// them.
		Radio37066.resetTrackInfo(this.owner);
		Radio37066.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio37066.updateTrackInfoLabels(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
