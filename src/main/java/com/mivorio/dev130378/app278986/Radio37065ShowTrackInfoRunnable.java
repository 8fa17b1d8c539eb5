/*
 * Shows the track-info dialog for an item using only its title and URL, with artist, album,
 * artwork URL and comment blank.
 */
package com.mivorio.dev130378.app278986;

    final class Radio37065ShowTrackInfoRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Radio37065.resetTrackInfoState(outer);
            // cancelTrackInfoLoad runs right after the reset, before the fields are set, whereas
            // Radio37065InfoCallback calls it after infoReady.
            Radio37065.cancelTrackInfoLoad(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoArtworkUrl = "";
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Radio37065.refreshTrackInfoViews(outer);
            outer.infoReady = true;
            outer.showDialog(2);
        }

        final Radio37065 outer;
        final AudioItem item;

        Radio37065ShowTrackInfoRunnable(Radio37065 radio37065, AudioItem audioitem)
        {
            outer = radio37065;
            item = audioitem;
        }
}
