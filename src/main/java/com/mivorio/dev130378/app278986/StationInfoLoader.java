package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup under Radio37067's helper's name. */
public final class StationInfoLoader extends MetadataFetchTask {

    /** {@link com.mivorio.dev130378.app278986.PlaylistListener} under Radio37067's names. */
    public interface PlaylistListener extends com.mivorio.dev130378.app278986.PlaylistListener {

        void onTrackReady(StationInfo info);

        void onErrorMessage(String url, int code);

        @Override
        default void onStreamInfo(StreamInfo info) {
            // Assumes the task delivers a StationInfo. Any other StreamInfo subtype throws
            // ClassCastException.
            onTrackReady((StationInfo) info);
        }

        @Override
        default void onError(String url, int code) {
            // Errors reach onErrorMessage unchanged.
            onErrorMessage(url, code);
        }
    }

    public StationInfoLoader(PlaylistListener listener) {
        super(listener, true);
    }
}
