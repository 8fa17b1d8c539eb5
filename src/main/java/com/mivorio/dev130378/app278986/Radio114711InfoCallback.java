/*
 * Takes a track-info result for one audio item, fills the radio activity's track-info fields from
 * it and the item, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev130378.app278986;

final class Radio114711InfoCallback
    implements InfoCallback
{
    final Radio114711 radio;
    final AudioItem item;

    Radio114711InfoCallback(Radio114711 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank; title and
        // description always come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The view is refreshed only after every field is set, so it shows this item's values
        // together.
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.setupTrackInfoDialog();
        radio.showDialog(2);
    }
}
