/*
 * Routes a stream lookup for one item: info goes to showTrackInfo, and some error codes record the
 * URL.
 */
package com.mivorio.dev130378.app278986;

final class Radio37062StationListener implements MetadataFetchTask.PlaylistListener 
{
	final Radio37062 owner;
	final AudioItem item;
	
	Radio37062StationListener(Radio37062 instance, AudioItem itm)
	{
		owner = instance;
		item = itm;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Only -3 and -1 store the URL in lastBadHtml; every other code does nothing.
		switch (error)
		{
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
