/*
 * Fills the radio's track fields when track info arrives and shows dialog 2, following the same
 * steps as ShowBasicTrackInfoRunnable but taking artist, album and year from the TrackInfo.
 */
package com.mivorio.dev130378.app278986;

final class TrackInfoReadyCallback implements InfoCallback {
    final Radio191381 radio;
    final AudioItem item;

    TrackInfoReadyCallback(final Radio191381 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.removeTrackInfoRunnables();
        radio.removeTrackPic();
        radio.trackTitle = item.title;
        // A null trackInfo gives the same blank artist, album and year as the basic view, so the
        // dialog still opens with the item's title and description.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.addTrackPic();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
