package com.mivorio.dev130378.app278986;

/**
 * Receives a live stream's status page lookup: when it failed, first the stream URL and the error code
 * (-1 the page gives no status, -2 the host did not answer, -3 a malformed URL), then the info
 * ({@link StreamInfo#empty()} after a failure). The values handed on are {@link StationInfo}s.
 * The nested listeners of the lookups extend it under their own method names.
 */
public interface PlaylistListener {

    /**
     * Called for every lookup, including after onError, so it must accept StreamInfo.empty().
     */
    void onStreamInfo(StreamInfo info);

    void onError(String url, int code);
}
