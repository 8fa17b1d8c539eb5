/*
 * Fills the owner activity's track info fields for one audio item once track details arrive, then
 * removes dialog 3 and shows dialog 2 on the owner, after the views are refreshed and the pending
 * load is cancelled.
 */
package com.mivorio.dev130378.app278986;

final class Radio37061InfoCallback implements InfoCallback {
  Radio37061InfoCallback(Radio37061 radio37061, AudioItem item) {
    super();
    owner = radio37061;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    Radio37061.resetTrackInfoState(owner);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog: artist, album and year become empty strings, while
    // title and description always come from the item.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio37061.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Radio37061.cancelTrackInfoLoad(owner);
    owner.showDialog(2);
  }

  private final AudioItem item;
  private final Radio37061 owner;
}
