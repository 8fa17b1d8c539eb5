package com.mivorio.dev130378.app278986;

/**
 * Receives a track-info lookup (Radio83591). {@code gotInfo} gets the looked-up URL and the info;
 * {@code hadError} a message and the URL of a stream whose status page is unusable ("" for any other
 * failure).
 */
public interface StreamListener {

    /**
     * The first argument holds the looked-up URL, not page content.
     */
    void gotInfo(String html, StreamInfo info);

    void hadError(String message, String html);
}
