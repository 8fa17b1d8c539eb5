/*
 * Gets the result of a track-info load for one item. Success is handed to the owner's
 * showTrackInfo. On failure the returned html is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app278986;

final class Radio37066StationListener implements TrackInfoLoader.Callback {
	final Radio37066 owner;
	final AudioItem item;

	Radio37066StationListener(Radio37066 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 store the html, and every other code is ignored.
		switch (code) {
		default:
			return;
		case -1:
		case -3:
			this.owner.lastBadHtml = html;
		}
	}
}
