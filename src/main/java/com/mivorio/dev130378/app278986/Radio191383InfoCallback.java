/*
 * Takes a track-info result for one item, fills Radio191383's track-info fields, sets
 * trackInfoShowing and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio191383InfoCallback
  implements InfoCallback
{
  final Radio191383 owner;
  final AudioItem item;

  Radio191383InfoCallback(Radio191383 radio191383, AudioItem item)
  {
    this.owner = radio191383;
    this.item=item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Radio191383.resetTrackInfoState(this.owner);
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank while title and description still come
    // from the item.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is cleared whichever branch ran.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio191383.refreshTrackInfoViews(owner);
    owner.trackInfoShowing = true;
    // cancelTrackInfoLoad runs after the showing flag is set and just before the dialog appears.
    Radio191383.cancelTrackInfoLoad(owner);
    owner.showDialog(2);
  }
}
