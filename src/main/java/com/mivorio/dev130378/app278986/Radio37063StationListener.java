/*
 * Routes a stream lookup for one item: info goes to Radio37063.showTrackInfo, and certain status
 * codes store the URL.
 */
package com.mivorio.dev130378.app278986;

final class Radio37063StationListener implements MetadataFetchTask.PlaylistListener {
    private final Radio37063 radio;
    private final AudioItem item;

    Radio37063StationListener(Radio37063 radio, AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio37063.showTrackInfo(this.radio, this.item, info);
    }

    @Override
    public final void onStatus(String url, int response) {
        // only responses -3 and -1 record the url
        if (response != -3 && response != -1) {
            return;
        }
        // Each later -3 or -1 status overwrites failedUrl, so it holds only the most recent such
        // URL.
        this.radio.failedUrl = url;
    }
}
