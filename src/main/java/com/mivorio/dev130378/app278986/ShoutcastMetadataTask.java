package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup under Radio191382's name. */
public final class ShoutcastMetadataTask extends MetadataFetchTask {

    /**
     * Passes true, like the other status page lookups.
     */
    public ShoutcastMetadataTask(Callback listener) {
        super(listener, true);
    }
}
