/*
 * Shows dialog 2 for an item without loaded metadata. After dialog 3 is removed, the state is
 * reset and cancelTrackInfoLoad runs. Only the item's title and description are then filled in,
 * the rest are blanked, and the views refresh.
 */
package com.mivorio.dev130378.app278986;

final class Radio37067ShowTrackInfoRunnable
		implements Runnable
{
	final Radio37067 outer;
	final AudioItem item;
	Radio37067ShowTrackInfoRunnable(Radio37067 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Reset and cancel run before the assignments so neither can clear the values set below.
		Radio37067.resetTrackInfoState(this.outer);
		Radio37067.cancelTrackInfoLoad(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio37067.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
