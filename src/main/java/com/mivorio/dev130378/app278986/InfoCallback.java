package com.mivorio.dev130378.app278986;

/** Receives a file's tags (null when they cannot be read); each implementor overrides one of the names. */
public interface InfoCallback {

    /**
     * All three are empty defaults, so an implementor overrides only the name its caller uses.
     */
    default void onTrackInfo(TrackInfo tags) {
    }

    default void onInfo(TrackInfo tags) {
    }

    default void onInfoReceived(TrackInfo tags) {
    }
}
