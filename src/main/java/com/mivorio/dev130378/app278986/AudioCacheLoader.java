/*
 * Runs on IntentService's single worker thread, one request at a time. The named file is parsed
 * into a map and registered with AudioCacheService, and a local broadcast whose action ends in the
 * outcome tells the requester; MERGE_AND_DELETE is only echoed back.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache file, registers its map with AudioCacheService under the file name
 * and replies LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev130378.app278986.extra.MERGE_AND_DELETE";
    /**
     * The outcome word is appended to this prefix, giving for example
     * ...AudioCacheLoader.broadcast.LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev130378.app278986.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // FileNotFoundException is caught before IOException because it is a subclass; this order
        // keeps a missing file apart from a broken one.
        try (InputStream in = openFileInput(filename)) {
            // The map is registered only after the whole file has parsed; read turns bad JSON into
            // an IOException, so a corrupt file replies ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // This is false when the request lacked the extra.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
