/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank.
 */
package com.mivorio.dev130378.app278986;

final class Radio191383ShowTrackInfoRunnable
  implements Runnable
{
  final Radio191383 owner;
  final AudioItem item;

  Radio191383ShowTrackInfoRunnable(Radio191383 radio191383, AudioItem audioItem)
  {
    this.owner = radio191383;
    this.item=audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio191383.resetTrackInfoState(this.owner);
    // Here cancelTrackInfoLoad runs straight after the reset and before any field is set, whereas
    // Radio191383InfoCallback calls it after setting trackInfoShowing.
    Radio191383.cancelTrackInfoLoad(this.owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio191383.refreshTrackInfoViews(owner);
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
