/*
 * Shows the owner's dialog 2 for one item using only the item's title and description, with
 * artist, album, year and the shoutcast field set empty.
 */
package com.mivorio.dev130378.app278986;

final class Radio37061ShowTrackInfoRunnable implements Runnable {
  Radio37061ShowTrackInfoRunnable(Radio37061 radio37061, AudioItem item) {
    super();
    owner = radio37061;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Radio37061.resetTrackInfoState(owner);
    // Unlike the callback, this cancels the pending load before setting the fields rather than
    // after refreshing the views.
    Radio37061.cancelTrackInfoLoad(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio37061.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  private final AudioItem item;
  private final Radio37061 owner;
}
