package com.mivorio.dev130378.app278986;

/** The tags of a track under Radio37068's getter names. */
public class AssetMetadata extends TrackInfo {

    /**
     * These getters return the inherited TrackInfo fields unchanged, so a missing tag stays null.
     */
    public String getTitle() {
        return title;
    }

    /** The tags hold no description: always empty, so the screen falls back to the item's own. */
    public String getDescription() {
        return "";
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
