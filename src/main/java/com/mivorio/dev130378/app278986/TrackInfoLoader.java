package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup under Radio191381's name, for a top-level PlaylistListener. */
public final class TrackInfoLoader extends MetadataFetchTask {

    public TrackInfoLoader(com.mivorio.dev130378.app278986.PlaylistListener listener) {
        // true selects the status page lookup, as StreamInfoTask's Listener constructor does.
        super(listener, true);
    }
}
