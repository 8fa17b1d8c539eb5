package com.mivorio.dev130378.app278986;

/**
 * One entry of the audio cache, as a snapshot: AudioCacheMap replaces the item on every change.
 * The screens read the same values under several field names, all set from one value.
 */
public class CacheItem {

    /** Radio191383's name for the states: each constant is the CacheState of the same name. */
    public interface State {
        CacheState NONE = CacheState.NONE;
        CacheState QUEUED = CacheState.QUEUED;
        CacheState DOWNLOADING = CacheState.DOWNLOADING;
        CacheState DOWNLOADED = CacheState.DOWNLOADED;
        CacheState CANCELLED = CacheState.CANCELLED;
        CacheState ERROR = CacheState.ERROR;
        CacheState READY = CacheState.READY;
        CacheState PLAYING = CacheState.PLAYING;
        CacheState STREAMING = CacheState.STREAMING;
        CacheState PAUSED = CacheState.PAUSED;
        CacheState STOPPED = CacheState.STOPPED;
    }

    /**
     * Each State constant is this enum's value of the same name, so == matches across both names.
     */
    public enum CacheState implements State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one instance; its fields are final, so no caller can change
     * it.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    public final CacheState state;
    /** Whether the file is in the cache (set by setItemFlag). */
    public final boolean cached;
    public final boolean pinned;
    public final boolean flagged;
    public final boolean flag;
    public final boolean downloaded;
    /** The cached file's path. */
    public final String filePath;
    public final String path;
    public final String fileName;
    /** Saved playback progress. */
    public final int progress;

    public CacheItem(CacheState state, boolean cached, String filePath, int progress) {
        this.state = state;
        this.cached = cached;
        // pinned, flagged, flag and downloaded always equal cached.
        this.pinned = cached;
        this.flagged = cached;
        this.flag = cached;
        this.downloaded = cached;
        this.filePath = filePath;
        // path and fileName always equal filePath; fileName holds the whole path, not only the
        // name.
        this.path = filePath;
        this.fileName = filePath;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
