package com.mivorio.dev130378.app278986;

import android.webkit.URLUtil;

import com.mivorio.dev130378.app278986.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's URL). Shared with the loader, saver and updater
 * worker threads, so every access holds the map's lock. Saved as one JSON object per key.
 */
public class AudioCacheMap {

    /** Told when the map itself deletes an item's file. */
    public interface Listener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /** Shared placeholder; never gets listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Insertion-ordered, so write saves keys in the order they were first added. Replacing an
     * existing key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    PlayerController.Listener statusListener;
    Listener deleteListener;

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Directory of the downloaded audio: "audio" in the app's cache directory, which Android hands
     * to every app process as java.io.tmpdir.
     */
    public static String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** The file a URL is downloaded to; the same for the same URL, so players find it unbound. */
    public static String getDownloadPath(String url) {
        // guessFileName only supplies the extension. The name is the hex of url.hashCode(), so the
        // same URL always maps to the same file.
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        // A name with no dot gives no extension.
        String extension = dot >= 0 ? name.substring(dot) : "";
        // toHexString prints a negative hash unsigned, for example -1 gives "ffffffff". Names are
        // therefore 1 to 8 hex digits with no sign.
        return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + extension).getAbsolutePath();
    }

    /** Copies every entry of the other map into this one; the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map's lock is released before this one is taken, so the two locks are never
        // held together and merges in both directions cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll bypasses put, so the status listener is not told about merged entries.
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A key gives its item's path, or "" without one. Anything else is taken as a file: an
     * absolute path is returned as it is, a bare name is taken to be in the cache directory.
     */
    public synchronized String getFilePath(String keyOrFile) {
        CacheItem item = items.get(keyOrFile);
        // The key lookup comes first, so a string that is both a key and a path gives the item's
        // path.
        if (item != null)
            return item.filePath;
        if (keyOrFile == null || keyOrFile.isEmpty())
            return "";
        if (new File(keyOrFile).isAbsolute())
            return keyOrFile;
        return new File(getCacheDir(), keyOrFile).getAbsolutePath();
    }

    public synchronized CacheState getState(String key) {
        // getItem never returns null; an unknown key gives CacheItem.empty().
        return getItem(key).state;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setState(String key, CacheState state) {
        // Items are replaced, never changed in place. An unknown key starts from the empty item,
        // so any setter adds the key.
        CacheItem item = getItem(key);
        put(key, new CacheItem(state, item.cached, item.filePath, item.progress));
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.state, flag, item.filePath, item.progress));
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.state, item.cached, item.filePath, progress));
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.state, item.cached, path, item.progress));
    }

    /** Every change goes to the status listener, so that it gets saved. */
    private void put(String key, CacheItem item) {
        // Only reached from the synchronized setters, so the listener runs while this map's lock
        // is held.
        items.put(key, item);
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
        // loop only ends there.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        // A map read from a file has neither a delete nor a status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                map.items.put(key, new CacheItem(CacheState.valueOf(item.getString("state")),
                        item.getBoolean("cached"), item.getString("path"), item.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the stream write below happens after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                            .put("cached", item.cached).put("path", item.filePath).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // UTF-8, matching the decoding in read.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
