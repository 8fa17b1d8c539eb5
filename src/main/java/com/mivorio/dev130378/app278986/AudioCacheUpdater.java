package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app278986.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME): in its registered map, else in the map read from the file, else in a new
 * one; then saves that file. Replies SAVED with the request's extras, or ERROR with the KEY.
 * Started with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * This key differs from the loader's and the saver's FILENAME extra.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev130378.app278986.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev130378.app278986.extra.PATH";
    private static final String BROADCAST = "com.mivorio.dev130378.app278986.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply = new Intent(BROADCAST + "SAVED");
        // The SAVED reply carries every extra of the request: KEY, PATH and AUDIO_CACHE_FILENAME.
        reply.putExtras(intent.getExtras());
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map. A corrupt file (IOException from read)
                    // falls through to ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Each setter goes through put, so a registered map's status listener is told three
            // times. A read or new map has no listener.
            map.setFlag(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            // The whole map is written back under the same file name.
            AudioCacheSaver.save(this, map, filename);
        } catch (IOException e) {
            e.printStackTrace();
            // The ERROR reply carries only the KEY, not the other request extras.
            reply = new Intent(BROADCAST + "ERROR").putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty and removes the shared saving notification.
        stopForeground(true);
        super.onDestroy();
    }
}
