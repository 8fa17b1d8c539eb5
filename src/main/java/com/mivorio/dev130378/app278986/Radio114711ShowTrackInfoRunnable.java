/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast fields blank.
 */
package com.mivorio.dev130378.app278986;

final class Radio114711ShowTrackInfoRunnable
    implements Runnable
{
    final Radio114711 radio;
    final AudioItem item;

    Radio114711ShowTrackInfoRunnable(Radio114711 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here setupTrackInfoDialog runs before the fields are filled, while
        // Radio114711InfoCallback calls it after updating the view.
        radio.setupTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
