package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup under Radio37068's helper's name (not Playlist.PlaylistLoader). */
public final class PlaylistLoader extends MetadataFetchTask {

    /** {@link com.mivorio.dev130378.app278986.PlaylistListener} under this loader's name. */
    public interface PlaylistListener extends com.mivorio.dev130378.app278986.PlaylistListener {
    }

    /**
     * Both callbacks arrive on the given listener through the shared PlaylistListener interface.
     */
    public PlaylistLoader(PlaylistListener listener) {
        super(listener, true);
    }
}
