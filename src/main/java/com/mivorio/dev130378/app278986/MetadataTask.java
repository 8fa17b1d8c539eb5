package com.mivorio.dev130378.app278986;

/** A running track-info lookup as Radio37067 holds it, to cancel it. */
public interface MetadataTask {

    /**
     * Same signature as AsyncTask.cancel(boolean), so a task holding that method satisfies this
     * interface as it is.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
