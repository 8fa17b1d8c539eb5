/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file and hands the slow work
 * to other services through intents: AudioCacheLoader reads a cache file, AudioCacheSaver writes
 * one, FileDownloader fetches audio, and AudioCacheUpdater records a download in a cache file that
 * is not current. Each of those services replies by local broadcast, and the four inner receivers
 * turn the replies into item state changes and AudioCache broadcasts. Maps move between components
 * by filename through the static cacheMaps registry, not inside intents. Downloads keep the
 * service in the foreground, counted by activeDownloads, so every started download has to end in
 * onDownloadFinished. lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.mivorio.dev130378.app278986;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev130378.app278986.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlayerController {

    /**
     * Built on first use by getNotificationBuilder and then reused, so the progress updates from
     * FileDownloaderReceiver change the same builder that startDownload used to enter the
     * foreground.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchFile or
     * setCurrentFile sets it. Download and cancel intents carry it so that replies can be matched
     * to the current map.
     */
    private String currentFilename = "";
    /**
     * Set to the current time on every item state change and after each load. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the save in progress, or empty when there is none. startSaver will not start a
     * second save under the same name until the saver replies. AudioCacheSaverReceiver ignores
     * replies for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty when there is none. startLoader uses it to skip a
     * repeated request, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only
     * for this name.
     */
    private String loadingFilename;
    /**
     * When it is non-empty, this file is loaded by startLoader as soon as the current save
     * succeeds, is cancelled or fails.
     */
    private String pendingFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * URLs handed to FileDownloader, or reported as downloading, that have not finished yet. It is
     * kept as null rather than as an empty set, and every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. It goes up in startDownload and
     * down in onDownloadFinished, and the notification is removed when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Static, so registered maps outlive any one service instance. startSaver stores a map here
     * under the filename it puts in the saver intent. mergeLoaded looks up maps here by the
     * filename a loader reply names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the result of a delete started by the map itself into a DELETED broadcast, or into an
     * ERROR broadcast with a localized message containing the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(String filename, String filePath, boolean success) {
            if (success)
                broadcastDeleted(filename, filePath);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Runs on each item state change in whichever map it is attached to. It rebroadcasts the
     * change as STATUS_CHANGE with the state name and item key, then forwards it to statusListener
     * when that is set.
     */
    private Listener cacheListener = new Listener() {
        @Override
        public void onStatusChanged(String key, CacheState newState) {
            // Every state change marks the cache as unsaved, including short-lived ones such as
            // QUEUED or DOWNLOADING. As a result, the saveIfChanged call in onDownloadFinished
            // normally finds work to do.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app278986.extra.STATUS", newState.name());
            intent.putExtra("com.mivorio.dev130378.app278986.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };
    /**
     * The map created here has no status listener yet. onCreate attaches cacheListener to it
     * before any request is handled.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional extra receiver of status changes. cacheListener checks it for null before each
     * call.
     */
    private Listener statusListener;

    /**
     * A null map removes the entry, and a null or empty filename is ignored. The concurrent
     * registry is created on the first call.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty key, before anything has been registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    /**
     * Saves under currentFilename only when something changed after the last confirmed save. If no
     * file is current, startSaver receives an empty name and does nothing.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;
        saveCache(currentFilename);
    }

    /**
     * Stores the flag "notfound_" + filename in the service's private preferences. mergeAndDelete
     * reads that flag and skips any file that has already been merged or that the loader could not
     * find. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Always saves the in-use cacheMap, even when filename is not currentFilename. switchFile
     * relies on this: it registers the current map under the old name and then saves it under that
     * name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under the filename before starting the saver, because the intent carries
     * only the name. savingFilename is set before the start so that a repeated call for the same
     * name returns early. A call with a different name replaces savingFilename, after which
     * replies for the earlier name are ignored. On API 26 and later, startForegroundService
     * requires the started service to call startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null)
            return;
        if (filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under filename, a fresh empty map is registered there and the loader
     * is asked to fill it; the LOADED reply later calls back here with merge set to true. If a map
     * is registered, it is adopted with this service's listeners attached. When merge is true, the
     * entries of the map in use are first folded into it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            // The identity check skips merging a map into itself, which happens when the
            // registered map is already the one in use.
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * True only when the last change is strictly later than the last confirmed save. Both fields
     * start at 0, so a new service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this instance and use the service through its
        // PlayerController methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must be set before anything else, because cacheListener and every
        // receiver send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need an existing channel. The "audio_cache" channel
        // is created at low importance, with no lights, vibration or badge, and it is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already provided a map. It is replaced only when it is null or the
        // shared EMPTY instance, and in every case it gets cacheListener so that its changes are
        // broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = cacheListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app278986.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app278986.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app278986.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered once per instance. The null check on the field keeps a
            // repeated onCreate from registering a second copy.
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving state is cleared together with registering the receiver, so that no
                // stale name can block the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads: with loadingFilename empty, the first startLoader call for
                // any name goes ahead.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond making sure the
        // service is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.START")) {
            // Starting the service needs no further work.
        }
        else if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver receives an empty name and ignores it.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is true, the save is skipped if nothing changed after the last
            // confirmed save. When it is false, the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
                filename = currentFilename;
            // Uses the same fallback to currentFilename. startLoader ignores an empty name and a
            // name that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.SET_ITEM")) {
            // Items are not set through this action.
        }
        else if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.OVERWRITE",false);
            boolean playAfter = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY",false);
            // This PendingIntent is sent right away if the URL is already cached, or is passed
            // through FileDownloader and sent once the download completes.
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, force, playAfter, playIntent);
        }
        else if (action.equals("com.mivorio.dev130378.app278986.AudioCache.action.DELETE")) {
            // DELETE reads the item key from the FROM_URI extra, the same extra that DOWNLOAD
            // uses.
            String key = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
            deleteFile(key);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no reply can reach this instance after it is
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already unregistered at this point, so this final save's reply no
        // longer updates lastSaveTime or sends an AudioCache SAVED broadcast from this instance.
        saveIfChanged();
        // The listeners are detached because the map may remain in the static cacheMaps registry.
        // Without this, later changes would call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. Receivers cannot tell
     * from it which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast that names the item or file in FILE and carries a readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Plain download request: no overwrite, no autoplay. The result is that of startDownload.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only items that are QUEUED or DOWNLOADING are cancelled. The item's state changes later,
        // when FileDownloaderReceiver gets the downloader's CANCELLED broadcast.
        if (cacheMap == null)
            return;
        if (fromUri == null || fromUri.length() <= 0)
            return;
        CacheState state = cacheMap.getState(fromUri);
        if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING)
            return;
        // The cancel request carries the URL, a timestamp and the current cache filename, the same
        // identifying extras that startDownload sends.
        Intent intent = new Intent("com.mivorio.dev130378.app278986.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev130378.app278986.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    @Override
    public final boolean hasItem(String key) {
        // This query and the ones that follow delegate to cacheMap. After onDestroy has cleared
        // it, they return false, an empty path or CacheItem.empty().
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    @Override
    public final void setItemStatus(String key, CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final void updateProgress(String filename, int progress) {
        // Forwards a progress value to the item with this key. Nothing happens once cacheMap is
        // null.
        if (cacheMap != null)
            cacheMap.setProgress(filename, progress);
    }

    @Override
    public final boolean deleteFile(final String fromUri) {
        // Returns false when there is no map, the key is empty, the device is offline or the item
        // is not cached. Otherwise it returns true before any file work finishes.
        if (cacheMap == null)
            return false;
        if (fromUri == null || fromUri.length() <= 0)
            return false;
        if (!NetworkState.isOnline())
            return false;
        if (!cacheMap.isCached(fromUri))
            return false;
        final String filePath = cacheMap.getFilePath(fromUri);
        // An empty stored path counts as success, and the item is left unchanged.
        if (filePath == null || filePath.length() <= 0)
            return true;
        File f = new File(filePath);
        // A file that is already gone counts as deleted: the flag is cleared and the state reset
        // to READY. No DELETED broadcast is sent in this case.
        if (!f.exists()) {
            cacheMap.setFlag(fromUri, false);
            cacheMap.setState(fromUri, CacheState.READY);
            return true;
        }
        // The file is deleted on a background FileDeleter. Only a successful delete resets the
        // item and broadcasts DELETED; a failure broadcasts ERROR with the path.
        new FileDeleter(new FileDeleter.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setState(fromUri, CacheState.READY);
                    broadcastDeleted(fromUri, filePath);
                }
                else
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }).execute(filePath);
        return true;
    }

    @Override
    public final void switchFile(String filename) {
        // filename must not be null. Switching to the file already in use does nothing.
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;
            // If no file has been chosen yet, the new file takes over and its map absorbs the
            // in-memory entries gathered so far (merge set to true).
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            // The outgoing map is registered under the old name and saved under it, so that a
            // later switch back can adopt it from the registry instead of loading from disk.
            putCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        // When cacheMap is null, there is nothing to save and the new file is adopted or loaded
        // without a merge.
        setCurrentFile(filename, false);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public final boolean startDownload(String url, boolean overwrite, boolean playAfter, PendingIntent playIntent) {
        // A URL that is already pending returns true before the counter changes, so one finish
        // still balances one increment.
        boolean pending = isPending(url);
        if (pending)
            return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Foreground is entered and activeDownloads is incremented before the validity checks. The
        // early false and true returns below release it through onDownloadFinished.
        activeDownloads++;
        // Every later path either releases this foreground slot through onDownloadFinished or,
        // once the request is queued, leaves the release to the broadcast receivers.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || url == null || url.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // Unless overwrite is set, an item the map marks as cached whose file still exists is not
        // downloaded again. If the map marks it cached but the file is gone, the code falls
        // through to a new download.
        if (!overwrite && cacheMap.isCached(url)) {
            String cachePath = cacheMap.getFilePath(url);
            File f = new File(cachePath);
            if (f.exists()) {
                // The already-cached path marks the item READY, broadcasts ALREADY_IN_CACHE with
                // the path, and sends the autoplay intent if one was given.
                cacheMap.setState(url, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev130378.app278986.extra.TO_PATH", cachePath);
                broadcastManager.sendBroadcast(intent);
                if (playAfter && playIntent != null) {
                    try {
                        playIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Ignore.
                    }
                }
                onDownloadFinished();
                return true;
            }
        }
        if (!NetworkState.isOnline()) {
            onDownloadFinished();
            return false;
        }
        // The item is set to QUEUED before the downloader starts, so the STATUS_CHANGE broadcast
        // goes out first. mkdirs returns false when the directory already exists, which is why its
        // result is ignored.
        cacheMap.setState(url, CacheState.QUEUED);
        //noinspection ResultOfMethodCallIgnored
        new File(cacheMap.getCacheDir()).mkdirs();
        // The map computes the target path and stores it on the item. The intent then reads it
        // back through getFilePath.
        String cacheFilePath = cacheMap.getDownloadPath(url);
        cacheMap.setFilePath(url, cacheFilePath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", url);
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.TO_PATH", cacheMap.getFilePath(url));
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", playAfter);
        // The current cache filename goes with the request, and replies bring it back.
        // FileDownloaderReceiver compares it with currentFilename to decide whether the current
        // map owns the download.
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null)
            downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", playIntent);
        downloadIntent.putExtra("com.mivorio.dev130378.app278986.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev130378.app278986.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // The URL is marked pending only after the downloader has been started. Receivers use
        // pending status to decide whether to release the foreground count.
        addPending(url);
        return true;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        // Null-safe membership test: a null set or a null URL means not pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final void mergeAndDelete(String filename) {
        // filename must not be null. The inner length check repeats the one above.
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        // Files flagged by markNotFound are never asked for again, whether they were merged before
        // or were found missing.
        if (notFound)
            return;
        if (filename.equals(currentFilename))
            return;
        // Asks the loader to read the other file with MERGE_AND_DELETE set. A LOADED reply goes to
        // mergeLoaded, and a FILE_NOT_FOUND reply sets the not-found flag.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void startLoader(String filename) {
        // Ignores empty names and a name that is already loading. Setting loadingFilename before
        // the start blocks a duplicate request.
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load that was waiting for a save is dropped from the queue once it has started
        // directly.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Takes the map the loader registered under filename, folds the current entries into it, and
     * makes it the current map under currentFilename. It then deletes the source file and forgets
     * that name. Returns false without changing anything when the name is empty, is the current
     * file, or has no registered map.
     */
    private boolean mergeLoaded(String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        if (filename.equals(currentFilename))
            return false;
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
            return false;
        if (map != null) {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            if (map != cacheMap && cacheMap != null)
                map.mergeFrom(cacheMap);
            cacheMap = map;
            // The map is re-registered under the current name so that later saves and lookups find
            // the merged result there.
            putCacheMap(currentFilename, cacheMap);
        }
        // Schedule deletion of original file.
        final File inputFile = getFileStreamPath(filename);
        final String inputFilePath = inputFile.getAbsolutePath();
        if (inputFile.exists()) {
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean success) {
                    // Nothing to do once the file is gone.
                }
            }).execute(inputFilePath);
        }
        // Flagging the name, together with removing its registration below, makes a later
        // mergeAndDelete for the same file return before starting the loader.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once with fixed title, icon and flags. Only the content text and progress change
        // afterwards.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/', or the
     * whole string otherwise. For example, "/data/cache/song.mp3" becomes "song.mp3", "a\\b.mp3"
     * becomes "b.mp3", and null becomes "".
     */
    private static String baseName(String path) {
        if (path == null)
            return "";
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            path = path.substring(index + 1);
        return path;
    }

    /**
     * Removes the URL and drops the set once it is empty, which keeps the null-means-empty rule.
     */
    void removePending(String fromUri) {
        if (pendingDownloads == null)
            return;
        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty())
            pendingDownloads = null;
    }

    /**
     * The set is created on demand, and an ArraySet suits the few entries it holds at once.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * With two active downloads, the first finish takes the count from 2 to 1 and returns. The
     * second takes it to 0, saves if anything changed, and removes the notification. Values below
     * zero are reset to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads > 0)
            return;
        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not current.
     * Nothing happens if the filename, URL or path is empty.
     */
    private void requestSetDownloaded(String filename, String fromUri, String filePath, Intent intent) {
        if (filename == null || filename.isEmpty())
            return;
        if (fromUri == null || fromUri.isEmpty())
            return;
        if (filePath == null || filePath.isEmpty())
            return;
        Intent updaterIntent = new Intent("com.mivorio.dev130378.app278986.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // All extras of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
        // first, then the filename, key and path are set explicitly. The updater's reply therefore
        // still holds the autoplay data that AudioCacheUpdaterReceiver reads.
        if (intent != null)
            updaterIntent.putExtras(intent.getExtras());
        updaterIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.mivorio.dev130378.app278986.extra.KEY", fromUri);
        updaterIntent.putExtra("com.mivorio.dev130378.app278986.extra.PATH", filePath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    // Receives file downloader broadcasts and converts them into AudioCache broadcasts.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.AUDIO_CACHE_FILENAME");
            // A broadcast concerns this service when it names the current cache file, or when its
            // URL is an item of the current map. A missing filename counts as not current.
            boolean currentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads started from elsewhere are also marked DOWNLOADING and pending
                    // once their item is in the current map, and the event is rebroadcast with the
                    // target path.
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev130378.app278986.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (currentFile || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.TO_PATH");
                    // A finished download is flagged, set to DOWNLOADED, and starts playback if
                    // AUTOPLAY was requested.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                    boolean playAfter = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                    PendingIntent playIntent;
                    if (playAfter) {
                        playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // The foreground count is released only for downloads this service counted:
                    // every download for the current file, or a pending URL for another file.
                    boolean finishDownload = currentFile;
                    if (!currentFile) {
                        if (isPending(fromUri))
                            finishDownload = true;
                    }
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (finishDownload)
                        onDownloadFinished();
                }
                // Record the download in the saved cache of the other file.
                if (!currentFile) {
                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.TO_PATH");
                    // For another file, the updater records the download in that file's saved
                    // cache. This runs even when the item is also in the current map, so both
                    // branches can act on one broadcast.
                    requestSetDownloaded(filename, fromUri, toPath, intent);
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!currentFile && !cacheMap.hasItem(fromUri))
                    return;
                // With an unknown total of 0, setProgress(0, 0, false) hides the bar. With 5 of 10
                // MiB done, the bar is half full.
                long progressBytes = intent.getLongExtra("com.mivorio.dev130378.app278986.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app278986.extra.TOTAL_BYTES", 0);
                String contentText = "";
                String toPath = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.TO_PATH");
                if (toPath != null) {
                    contentText = baseName(toPath);
                }
                Notification notification = getNotificationBuilder().setContentText(contentText)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Posting with the id used by startForeground updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.mivorio.dev130378.app278986.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!currentFile && !cacheMap.hasItem(fromUri))
                    return;
                // A cancelled item's state changes whenever the broadcast concerns this service.
                // The foreground count is released only when this service owns the download.
                cacheMap.setState(fromUri, CacheState.CANCELLED);
                boolean finishDownload = currentFile;
                if (!currentFile) {
                    if (isPending(fromUri))
                        finishDownload = true;
                }
                if (finishDownload) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!currentFile && !cacheMap.hasItem(fromUri))
                    return;
                // The item is set to ERROR, then an AudioCache ERROR is sent: with the
                // downloader's message when there is one, or the generic broadcastError otherwise.
                cacheMap.setState(fromUri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev130378.app278986.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();
                boolean finishDownload = currentFile;
                if (!currentFile) {
                    if (isPending(fromUri))
                        finishDownload = true;
                }
                // Ownership is decided as for DOWNLOADED: the current file always counts, and
                // another file counts only when the URL is pending.
                if (finishDownload) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies for a name other than savingFilename are ignored. SAVED, CANCELLED and ERROR
            // each clear the saving state and start any load waiting in pendingFilename.
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // The save start time is used, not the reply time, so that changes made
                        // during the save stay unsaved. For example, a save started at 1000, a
                        // change at 1500 and SAVED at 2000 leave lastSaveTime at 1000, which is
                        // below 1500.
                        lastSaveTime = saveStartTime;
                        Intent saveIntent = new Intent();
                        saveIntent.setAction("com.mivorio.dev130378.app278986.AudioCache.broadcast.SAVED");
                        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        saveIntent.putExtra("com.mivorio.dev130378.app278986.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(saveIntent);
                        // Load the file that was waiting for the save.
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A cancelled save is reported with the filename, and lastSaveTime is left
                        // unchanged, so the changes still count as unsaved.
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // A failed save sends the generic error and also leaves lastSaveTime
                        // unchanged.
                        broadcastError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge request goes to mergeLoaded. Only a successful merge marks the cache
                    // changed, so that the merged map gets saved, and broadcasts LOADED.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeLoaded(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // An ordinary load takes effect only for the current file. The loaded map is
                    // adopted with merge true, so entries gathered during loading are kept.
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Update the modification time, so any loading changes
                        // will be saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    return;
                }
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                // A cancelled load is reported only when it is the one being tracked.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.MERGE_AND_DELETE", false);
                // For merge requests, a missing file is flagged so that mergeAndDelete will not
                // ask for it again. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file for the tracked ordinary load is reported as a generic error, and
                // the tracking is cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.MERGE_AND_DELETE", false);
                // Errors during merge requests are dropped without a broadcast and without a
                // not-found flag, so a later mergeAndDelete may try the file again.
                if (mergeAndDelete)
                    return;
                // An error on the tracked ordinary load is reported as a generic error, and
                // loadingFilename is cleared so the same file can be requested again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Once the updater has stored a download in another cache file, autoplay is sent if
            // requested and DOWNLOADED is broadcast. The foreground count is released only if the
            // URL is still pending.
            if ("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.PATH");
                boolean playAfter = intent.getBooleanExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                PendingIntent playIntent;
                if (playAfter) {
                    playIntent = intent.getParcelableExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore.
                        }
                    }
                }
                // FileDownloaderReceiver may already have removed the URL from the pending set. In
                // that case only the broadcast is sent, which avoids releasing the count twice.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    onDownloadFinished();
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // A cancelled or failed update sends no broadcast. It only releases the foreground
                // count for a pending URL.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Same release as for CANCELLED: pending status is the single guard against
                // decrementing activeDownloads twice.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
                return;
            }
        }
    }

}
