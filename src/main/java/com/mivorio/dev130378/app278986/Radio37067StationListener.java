/*
 * Receives a station-info lookup for one item. On success it passes the item and the info to
 * Radio37067.showTrackInfo. On failure it keeps the html in lastBadHtml.
 */
package com.mivorio.dev130378.app278986;

final class Radio37067StationListener
		implements StationInfoLoader.PlaylistListener
{
	final Radio37067 outer;
	final AudioItem item;
	Radio37067StationListener(Radio37067 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackReady(StationInfo stationInfo)
	{
		Radio37067.showTrackInfo(this.outer, this.item, stationInfo);
	}
	
	@Override
	public final void onErrorMessage(String html, int code)
	{
		// Only codes -3 and -1 are recorded, and other codes are dropped.
		if ((code == -3) || (code == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
}
