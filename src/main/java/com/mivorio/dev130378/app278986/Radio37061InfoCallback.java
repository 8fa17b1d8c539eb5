package com.mivorio.dev130378.app278986;

final class Radio37061InfoCallback implements InfoCallback {
  Radio37061InfoCallback(Radio37061 radio37061, AudioItem item) {
    super();
    this$0 = radio37061;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio37061.access$5200(this$0);
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio37061.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio37061.access$5400(this$0);
    this$0.showDialog(2);
  }

  private final AudioItem item;
  private final Radio37061 this$0;
}
