package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under a file name to that app-private file and replies
 * SAVED or ERROR with the FILENAME. Started with startForegroundService, so it goes into the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev130378.app278986.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification savingNotification(Context context) {
        // Shared by the saver and the updater; setOnlyAlertOnce keeps repeated starts from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes a map to an app-private file. */
    static void save(Context context, AudioCacheMap map, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents. openFileOutput rejects a name containing a
        // path separator.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both calls happen before super hands the intent to the worker thread, as a service
        // started with startForegroundService must promptly call startForeground. The updater uses
        // the same id, so the two services share one notification.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under this name, nothing is written and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, map, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write is only logged; the reply stays ERROR.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, and this removes the saving
        // notification.
        stopForeground(true);
        super.onDestroy();
    }
}
