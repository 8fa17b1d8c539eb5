/*
 * Routes a station lookup for one item: results go to Radio191382.showTrackInfo, and certain codes
 * record the URL.
 */
package com.mivorio.dev130378.app278986;

final class Radio191382StationListener implements StationInfoTask.PlaylistListener {
  final Radio191382 radio;
  final AudioItem item;

  Radio191382StationListener(Radio191382 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStationInfo(StationInfo streamInfo) {
    Radio191382.showTrackInfo(this.radio, this.item, streamInfo);
  }

  @Override
  public final void onRequestResult(String url, int responseCode) {
    // Only -3 and -1 store the URL in lastBadHtml; other codes leave it unchanged.
    if ((responseCode == -3) || (responseCode == -1)) {
      this.radio.lastBadHtml = url;
    }
  }
}
