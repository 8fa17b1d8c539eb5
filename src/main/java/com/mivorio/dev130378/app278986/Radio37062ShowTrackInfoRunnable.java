/*
 * Shows the track-info dialog for an item with only title and description filled, every other
 * track field blank.
 */
package com.mivorio.dev130378.app278986;

final class Radio37062ShowTrackInfoRunnable implements Runnable 
{
	final Radio37062 owner;
	final AudioItem item;
	
	Radio37062ShowTrackInfoRunnable(Radio37062 instance, AudioItem itm)
	{
		owner = instance;
		item = itm;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Here cancelTrackInfoLoad runs before any field is set, not after the showing flag as in
		// Radio37062InfoCallback.
		owner.cancelTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;      
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);		      
	}
}
