/*
 * Each constructor passes its listener to MetadataFetchTask with the flag false and adds nothing
 * else, so the task behaves the same whichever listener type the caller holds.
 */
package com.mivorio.dev130378.app278986;

/** Reads the tags of an asset track; execute() takes its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends MetadataFetchTask {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, false);
    }

    public AssetInfoTask(com.mivorio.dev130378.app278986.TrackInfoCallback listener) {
        super(listener, false);
    }

    public AssetInfoTask(TrackInfoTask.TrackInfoCallback listener) {
        super(listener, false);
    }

    public AssetInfoTask(TrackInfoTask.Callback listener) {
        super(listener, false);
    }

    public AssetInfoTask(MetadataFetchTask.Callback listener) {
        super(listener, false);
    }

    public AssetInfoTask(OnFetchCompleteListener listener) {
        super(listener, false);
    }

    public AssetInfoTask(StreamListener listener) {
        super(listener, false);
    }
}
