/*
 * Takes a track-info result for one item and fills Radio37065's fields: artist, album and artwork
 * URL from the result, the URL from the item, comment blank. It then sets infoReady, runs
 * cancelTrackInfoLoad and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app278986;

    final class Radio37065InfoCallback implements InfoCallback
    {

        @Override
        public final void onInfoReceived(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            Radio37065.resetTrackInfoState(outer);
            outer.infoTitle = item.title;
            // A null result blanks artist, album and artwork URL, but the title and URL still come
            // from the item.
            if(trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoArtworkUrl = trackinfo.artworkUrl;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoArtworkUrl = "";
            }
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Radio37065.refreshTrackInfoViews(outer);
            // infoReady is set before cancelTrackInfoLoad and before the dialog is shown.
            outer.infoReady = true;
            Radio37065.cancelTrackInfoLoad(outer);
            outer.showDialog(2);
        }

        final Radio37065 outer;
        final AudioItem item;

        Radio37065InfoCallback(Radio37065 radio37065, AudioItem audioitem)
        {
            outer = radio37065;
            item = audioitem;
        }
}
