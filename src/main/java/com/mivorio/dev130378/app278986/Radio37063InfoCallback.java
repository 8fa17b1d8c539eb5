/*
 * Takes a track-info result for one item and fills Radio37063's fields: artist, album and genre
 * from the result, the URL from the item, comment blank. It then sets trackInfoReady and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio37063InfoCallback implements InfoCallback{
    private final Radio37063 radio;
    private final AudioItem item;

    Radio37063InfoCallback(Radio37063 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio37063.resetTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and genre, but the title and URL still come from the
        // item.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoGenre = info.genre;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoGenre = "";
        }
        this.radio.trackInfoComment = "";
        this.radio.trackInfoUrl = this.item.url;
        Radio37063.refreshTrackInfoViews(this.radio);
        // trackInfoReady is set before cancelTrackInfoLoad runs and before dialog 2 is shown.
        this.radio.trackInfoReady = true;
        Radio37063.cancelTrackInfoLoad(this.radio);
        this.radio.showDialog(2);
    }
}
