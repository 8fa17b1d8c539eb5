/*
 * Shows the track-info dialog for an item using only its title and URL, with artist, album, genre
 * and comment blank.
 */
package com.mivorio.dev130378.app278986;

final class Radio37063ShowTrackInfoRunnable implements Runnable {
    private final Radio37063 radio;
    private final AudioItem item;

    Radio37063ShowTrackInfoRunnable(Radio37063 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio37063.resetTrackInfoState(this.radio);
        // cancelTrackInfoLoad runs right after the reset, before the fields are set, unlike
        // Radio37063InfoCallback, which calls it after trackInfoReady.
        Radio37063.cancelTrackInfoLoad(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoGenre = "";
        this.radio.trackInfoComment = "";
        // The URL, not a description, fills the second item-based field on this activity.
        this.radio.trackInfoUrl = this.item.url;
        Radio37063.refreshTrackInfoViews(this.radio);
        this.radio.trackInfoReady = true;
        this.radio.showDialog(2);
    }
}
