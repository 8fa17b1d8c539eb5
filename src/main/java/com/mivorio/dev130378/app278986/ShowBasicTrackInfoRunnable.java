/*
 * Shows the track dialog using only the item's own title and description, clearing any pending
 * track-info work and blanking the artist, album, year and shoutcast fields first.
 */
package com.mivorio.dev130378.app278986;

final class ShowBasicTrackInfoRunnable implements Runnable {
    final Radio191381 radio;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(final Radio191381 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together from
        // this path.
        radio.removeDialog(3);
        radio.removeTrackInfoRunnables();
        radio.removeTrackPic();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.addTrackPic();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
