package com.mivorio.dev130378.app278986;

final class Radio37061ShowTrackInfoRunnable implements Runnable {
  Radio37061ShowTrackInfoRunnable(Radio37061 radio37061, AudioItem item) {
    super();
    this$0 = radio37061;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows only the item's title and description, with all other track fields empty.
    this$0.removeDialog(3);
    Radio37061.access$5200(this$0);
    Radio37061.access$5400(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio37061.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  private final AudioItem item;
  private final Radio37061 this$0;
}
