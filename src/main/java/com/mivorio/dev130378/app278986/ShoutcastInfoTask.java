package com.mivorio.dev130378.app278986;

/** A live stream's status page lookup under Radio37067's and Radio37068's name. */
public final class ShoutcastInfoTask extends MetadataFetchTask {

    /**
     * Both constructors pass true to MetadataFetchTask.
     */
    public ShoutcastInfoTask(OnFetchCompleteListener listener) {
        super(listener, true);
    }

    public ShoutcastInfoTask(StreamInfoCallback listener) {
        super(listener, true);
    }
}
