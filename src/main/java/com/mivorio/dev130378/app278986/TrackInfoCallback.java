package com.mivorio.dev130378.app278986;

/**
 * Receives a track-info lookup. Each implementor overrides the form it needs: the info
 * ({@link StreamInfo#empty()} for a file or a failure), or for a file the tags (null when they cannot be
 * read) as {@link AssetMetadata} or {@link TrackInfo}.
 */
public interface TrackInfoCallback {

    /**
     * The defaults do nothing, so a form that is not overridden is silently dropped.
     */
    default void onTrackInfo(StreamInfo info) {
    }

    default void onTrackInfoComplete(AssetMetadata tags) {
    }

    /**
     * The tags are null when the file cannot be read.
     */
    default void onTrackInfo(TrackInfo tags) {
    }
}
