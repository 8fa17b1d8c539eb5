/*
 * Shows the track-info dialog for an item with only its title and description filled, every other
 * track field blank.
 */
package com.mivorio.dev130378.app278986;

final class Radio191382ShowTrackInfoRunnable implements Runnable {
  final Radio191382 radio;
  final AudioItem item;

  Radio191382ShowTrackInfoRunnable(Radio191382 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio191382.clearTrackState(this.radio);
    // In this path prepareTrackDialog runs right after the reset and before the fields are set,
    // the reverse of Radio191382InfoCallback.
    Radio191382.prepareTrackDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio191382.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
