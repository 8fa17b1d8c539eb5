package com.mivorio.dev130378.app278986;

/**
 * Listener that hands a ready station track to the outer activity for the given item.
 */
final class Radio37067StationListener
		implements StationInfoLoader.PlaylistListener
{
	final Radio37067 outer;
	final AudioItem item;
	Radio37067StationListener(Radio37067 paramRadio37067, AudioItem paramAudioItem)
	{
		this.outer = paramRadio37067;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackReady(StationInfo paramStationInfo)
	{
		Radio37067.showTrackInfo(this.outer, this.item, paramStationInfo);
	}
	
	@Override
	public final void onErrorMessage(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 keep the text as the last bad HTML; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.outer.lastBadHtml = paramString;
		}
	}
}
