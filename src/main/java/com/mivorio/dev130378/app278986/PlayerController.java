/*
 * The cache operations the screens call on AudioCacheService, given as 13 abstract methods. Every
 * default method only forwards its arguments unchanged to one of those 13 and adds no logic. An
 * implementation therefore overrides the abstract methods, and the names that lead to the same
 * abstract method then behave alike.
 */
package com.mivorio.dev130378.app278986;

import android.app.PendingIntent;

import com.mivorio.dev130378.app278986.CacheItem.CacheState;

/**
 * The calls the screens make on the audio cache (AudioCacheService). The default methods are the
 * other names some screens use for the same calls.
 */
public interface PlayerController {

    /** Told of every status change of a cache item. */
    interface Listener {
        /**
         * Gets the item's key and the state it has just entered; nothing in this interface
         * registers a listener.
         */
        void onStatusChanged(String key, CacheState newState);
    }

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setItemStatus(String key, CacheState status);

    CacheItem getItem(String key);

    boolean deleteFile(String fromUri);

    void switchFile(String filename);

    void setItemFlag(String key, boolean flag);

    /**
     * playAfter and playIntent belong to this call only; the shorter startDownload overload below
     * goes to downloadFile instead.
     */
    boolean startDownload(String url, boolean overwrite, boolean playAfter, PendingIntent playIntent);

    void updateProgress(String filename, int progress);

    void mergeAndDelete(String filename);

    /**
     * Overriding one of these aliases changes only that name; the other names for the same call
     * keep forwarding to the abstract method.
     */
    default String getCacheFilePath(String key) {
        return getFilePath(key);
    }

    default String getCachedFilePath(String key) {
        return getFilePath(key);
    }

    default boolean contains(String key) {
        return hasItem(key);
    }

    default boolean isTracked(String key) {
        return hasItem(key);
    }

    default boolean queueDownload(String fromUri) {
        return downloadFile(fromUri);
    }

    /**
     * Shares its name with the four-argument abstract startDownload; Java chooses by argument
     * count, so a one-argument call ends in downloadFile.
     */
    default boolean startDownload(String fromUri) {
        return downloadFile(fromUri);
    }

    default boolean downloadAndPlay(String url, boolean overwrite, boolean playAfter, PendingIntent playIntent) {
        return startDownload(url, overwrite, playAfter, playIntent);
    }

    default boolean download(String url, boolean overwrite, boolean playAfter, PendingIntent playIntent) {
        return startDownload(url, overwrite, playAfter, playIntent);
    }

    default void stopDownload(String fromUri) {
        cancelDownload(fromUri);
    }

    default void remove(String fromUri) {
        cancelDownload(fromUri);
    }

    default void playCached(String fromUri) {
        cancelDownload(fromUri);
    }

    default boolean removeFromCache(String fromUri) {
        return deleteFile(fromUri);
    }

    default boolean deleteDownload(String fromUri) {
        return deleteFile(fromUri);
    }

    default boolean deleteCached(String fromUri) {
        return deleteFile(fromUri);
    }

    default boolean delete(String fromUri) {
        return deleteFile(fromUri);
    }

    default boolean deleteCachedFile(String fromUri) {
        return deleteFile(fromUri);
    }

    default void setProgress(String key, int progress) {
        updateProgress(key, progress);
    }

    default void setPosition(String key, int progress) {
        updateProgress(key, progress);
    }

    default void deleteFile(String key, int progress) {
        updateProgress(key, progress);
    }

    /**
     * Returns whatever getItem returns for the key, null included, without a check of its own.
     */
    default CacheItem getCacheItem(String key) {
        return getItem(key);
    }

    default void setDownloaded(String key, boolean flag) {
        setItemFlag(key, flag);
    }

    default void setFlagged(String key, boolean flag) {
        setItemFlag(key, flag);
    }

    default void setCached(String key, boolean flag) {
        setItemFlag(key, flag);
    }

    default void setState(String key, CacheState state) {
        setItemStatus(key, state);
    }

    /**
     * Three names lead to switchFile, each passing the filename unchanged.
     */
    default void setCacheIndexFile(String filename) {
        switchFile(filename);
    }

    default void setCacheFileName(String filename) {
        switchFile(filename);
    }

    default void setIndexFile(String filename) {
        switchFile(filename);
    }

    default void setPlaylistCacheFile(String filename) {
        mergeAndDelete(filename);
    }

    default void setSettingsFileName(String filename) {
        mergeAndDelete(filename);
    }

    default void setMediaCacheFile(String filename) {
        mergeAndDelete(filename);
    }
}
