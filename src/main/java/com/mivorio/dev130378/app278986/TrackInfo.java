package com.mivorio.dev130378.app278986;

/** The tags of an audio file (empty strings where a tag is missing). */
public class TrackInfo {

    /**
     * Defaults to "" so a tag that is never set needs no null check.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    /** Read by Radio37065's callback; the tags carry no artwork URL, so it stays null. */
    String artworkUrl;
}
