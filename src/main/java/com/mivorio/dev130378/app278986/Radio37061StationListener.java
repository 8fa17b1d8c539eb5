/*
 * Passes station info for one audio item on to Radio37061.showTrackInfo, and for some result codes
 * keeps the received text in the owner's lastBadHtml field.
 */
package com.mivorio.dev130378.app278986;

final class Radio37061StationListener implements StationInfoTask.PlaylistListener {
  Radio37061StationListener(Radio37061 radio37061, AudioItem item1) {
    super();
    owner = radio37061;
    item = item1;
  }

  @Override
  public final void onStationInfo(final StationInfo info) {
    Radio37061.showTrackInfo(owner, item, info);
  }

  @Override
  public final void onResult(final String html, final int result) {
    // Only the result codes -3 and -1 keep the received text.
    if (result == -3 || result == -1)
      owner.lastBadHtml = html;
  }

  private final AudioItem item;
  private final Radio37061 owner;
}
