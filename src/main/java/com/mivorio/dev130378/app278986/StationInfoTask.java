package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup for the station listeners. */
public final class StationInfoTask extends MetadataFetchTask {

    /** {@link com.mivorio.dev130378.app278986.PlaylistListener} taking a StationInfo, the error under either name. */
    public interface Callback extends com.mivorio.dev130378.app278986.PlaylistListener {

        void onStationInfo(StationInfo info);

        @Override
        default void onStreamInfo(StreamInfo info) {
            // Throws ClassCastException if the info is not a StationInfo.
            onStationInfo((StationInfo) info);
        }

        @Override
        default void onError(String url, int code) {
            onFailure(url, code);
        }

        /**
         * Ignores failures by default; implementers override this to react.
         */
        default void onFailure(String url, int code) {
        }
    }

    /** {@link com.mivorio.dev130378.app278986.PlaylistListener} with the info and the error under several names. */
    public interface PlaylistListener extends com.mivorio.dev130378.app278986.PlaylistListener {

        @Override
        default void onStreamInfo(StreamInfo info) {
            // Uses the same cast; the default onStationInfo does nothing.
            onStationInfo((StationInfo) info);
        }

        default void onStationInfo(StationInfo info) {
        }

        @Override
        default void onError(String url, int code) {
            // Both hooks run, onRequestResult first. Each does nothing unless overridden.
            onRequestResult(url, code);
            onResult(url, code);
        }

        default void onRequestResult(String url, int code) {
        }

        default void onResult(String url, int code) {
        }
    }

    /**
     * One constructor per listener shape. Both pass true to MetadataFetchTask.
     */
    public StationInfoTask(Callback listener) {
        super(listener, true);
    }

    public StationInfoTask(PlaylistListener listener) {
        super(listener, true);
    }
}
