/*
 * Takes a track-info result for one item and fills Radio191382's track-info fields through its
 * static helpers, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio191382InfoCallback implements InfoCallback {
  final Radio191382 radio;
  final AudioItem item;

  Radio191382InfoCallback(Radio191382 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio191382.clearTrackState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // With a null result, artist, album and year are blank, but the dialog is still shown with the
    // item's title and description.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio191382.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    // prepareTrackDialog runs after the fields are set and the views refreshed.
    Radio191382.prepareTrackDialog(this.radio);
    this.radio.showDialog(2);
  }
}
