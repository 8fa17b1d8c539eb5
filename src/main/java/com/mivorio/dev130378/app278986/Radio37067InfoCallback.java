/*
 * Puts an item's title and description and the loaded artist, album and year into the outer
 * screen's fields. It then refreshes the views, calls cancelTrackInfoLoad and opens dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio37067InfoCallback
		implements InfoCallback
{
	final Radio37067 outer;
	final AudioItem item;
	Radio37067InfoCallback(Radio37067 radio, AudioItem item)
	{
		this.outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		// The reset comes first so it cannot erase the fields assigned after it.
		Radio37067.resetTrackInfoState(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With a null trackInfo, artist, album and year become empty strings, never null.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio37067.refreshTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Radio37067.cancelTrackInfoLoad(this.outer);
		this.outer.showDialog(2);
	}
}
