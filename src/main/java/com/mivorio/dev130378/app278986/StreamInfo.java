package com.mivorio.dev130378.app278986;

/**
 * What a live stream's Shoutcast v1 status page (7.html) tells: listeners, stream status, bitrate and
 * the song on air. The screens read the same values under several names.
 */
public class StreamInfo {

    /** The one "no data" instance; the screens compare with it by identity. A StationInfo, so it also
     *  fits the listeners that take one. */
    private static final StationInfo EMPTY = new StationInfo();

    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /** Stream status, 0 = offline; under the four names the screens read. */
    int status;
    /**
     * Keep these three equal to status, since each screen reads only its own name.
     */
    int online;
    int serverStatus;
    int streamStatus;
    String songTitle = "";

    /**
     * Both names return the same shared object, so a == check against either one finds "no data";
     * creating a second empty instance would break those checks.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    static StreamInfo none() {
        return EMPTY;
    }

    /** The song on air; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * This and the three getters below all return the song title, whatever their names say.
     */
    public String getName() {
        return getSongTitle();
    }

    public String getStreamTitle() {
        return getSongTitle();
    }

    public String getCurrentSong() {
        return getSongTitle();
    }

    public String getDescription() {
        return getSongTitle();
    }
}
