package com.mivorio.dev130378.app278986;

/** Receives a live stream's info, {@link StreamInfo#empty()} when there is none (Radio37068). */
public interface StreamInfoCallback {

    /**
     * Compare info with StreamInfo.empty() by identity to tell "no data" from real values.
     */
    void onStreamInfoComplete(StreamInfo info);
}
