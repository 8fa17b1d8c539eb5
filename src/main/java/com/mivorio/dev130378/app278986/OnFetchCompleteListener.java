package com.mivorio.dev130378.app278986;

/** Receives a track-info lookup's info, {@link StreamInfo#empty()} when there is none (Radio37067). */
public interface OnFetchCompleteListener {

    /**
     * A failed lookup passes StreamInfo.empty(), not null, and no error code.
     */
    void onFetchComplete(StreamInfo info);
}
