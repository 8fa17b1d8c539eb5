/*
 * Routes a stream lookup for one item: info goes to Radio37065.showTrackInfo, and status codes -3
 * and -1 store the string passed with them.
 */
package com.mivorio.dev130378.app278986;

    final class Radio37065StationListener implements MetadataFetchTask.PlaylistListener
    {

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            Radio37065.showTrackInfo(outer, item, streaminfo);
        }

        @Override
        public final void onStatus(String s, int i)
        {
            // The default case returns at once; only -3 and -1 overwrite streamStatusMessage, so
            // it keeps the latest such string.
            switch(i)
            {
            default:
                return;

            case -3: 
            case -1: 
                outer.streamStatusMessage = s;
                break;
            }
        }

        final Radio37065 outer;
        final AudioItem item;

        Radio37065StationListener(Radio37065 radio37065, AudioItem audioitem)
        {
            outer = radio37065;
            item = audioitem;
        }
}
