package com.mivorio.dev130378.app278986;

/**
 * Reads the tags of a file track from its URI or path; built with a {@link Listener} (Radio37062) it
 * reads a live stream's status page instead.
 */
public class StreamInfoTask extends MetadataFetchTask {

    /** Receives a stream's info, {@link StreamInfo#empty()} when there is none. */
    public interface Listener {

        void onStreamInfoReady(StreamInfo info);
    }

    public StreamInfoTask(Listener listener) {
        // true makes the task read the stream's status page; every other constructor passes false.
        super(listener, true);
    }

    /**
     * These constructors differ only in listener type; each passes false, so the task reads a file
     * track's tags.
     */
    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener, false);
    }

    public StreamInfoTask(com.mivorio.dev130378.app278986.TrackInfoCallback listener) {
        super(listener, false);
    }

    public StreamInfoTask(TrackInfoTask.TrackInfoCallback listener) {
        super(listener, false);
    }

    public StreamInfoTask(TrackInfoTask.Callback listener) {
        super(listener, false);
    }

    public StreamInfoTask(MetadataFetchTask.Callback listener) {
        super(listener, false);
    }

    public StreamInfoTask(OnFetchCompleteListener listener) {
        super(listener, false);
    }

    public StreamInfoTask(StreamListener listener) {
        super(listener, false);
    }
}
