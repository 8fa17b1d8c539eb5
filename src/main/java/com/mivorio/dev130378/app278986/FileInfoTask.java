package com.mivorio.dev130378.app278986;

/** Reads the tags of a file track, under Radio37062's name. */
public final class FileInfoTask extends StreamInfoTask {

    /**
     * Behaves exactly as StreamInfoTask; only the name differs.
     */
    public FileInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }
}
