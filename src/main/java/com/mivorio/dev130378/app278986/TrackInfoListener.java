/*
 * Forwards stream info to radio.showTrackInfo for the stored item. On an error it keeps the
 * message in radio.lastBadHtml only for error types -3 and -1.
 */
package com.mivorio.dev130378.app278986;

final class TrackInfoListener implements PlaylistListener {
    final Radio191381 radio;
    final AudioItem item;

    TrackInfoListener(final Radio191381 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String message, final int errorType) {
        // Every other error type falls through the switch and is ignored.
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
        }
    }
}
