/*
 * Handles a station lookup for one item. Success goes to Radio83591.showTrackInfo with the stored
 * item. Failure keeps the html in lastBadHtml.
 */
package com.mivorio.dev130378.app278986;

final class Radio83591StationListener
		implements StationInfoTask.Callback {
	final Radio83591 owner;
	final AudioItem item;

	Radio83591StationListener(Radio83591 radio, AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		Radio83591.showTrackInfo(this.owner, this.item, stationInfo);
	}

	@Override
	public final void onFailure(String html, int code) {
		// The html is kept only for codes -3 and -1.
		if ((code == -3) || (code == -1)) {
			this.owner.lastBadHtml = html;
		}
	}
}
