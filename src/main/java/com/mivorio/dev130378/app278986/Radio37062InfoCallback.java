/*
 * Takes a track-info result for one item, fills Radio37062's track-info fields, then shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio37062InfoCallback implements InfoCallback 
{
	final Radio37062 owner;
	final AudioItem item;
	
	Radio37062InfoCallback(Radio37062 instance, AudioItem itm)
	{
		owner = instance;
		item = itm;
	}
	
	@Override
	public final void onInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;     
		// With a null result the dialog still appears, artist, album and year blank, title and
		// description from the item.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";		
		owner.trackInfoDescription = item.description;      
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// cancelTrackInfoLoad runs after the showing flag is set and before the dialog is shown.
		owner.cancelTrackInfoLoad();
		owner.showDialog(2);
	}
}
