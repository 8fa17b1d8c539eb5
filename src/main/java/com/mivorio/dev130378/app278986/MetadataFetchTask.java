/*
 * Runs a track-info lookup on an AsyncTask: doInBackground takes a URL string or an
 * AssetFileDescriptor and, per the live flag, reads a Shoutcast status page or media tags. A
 * failure records an error code and message through fail() and yields null. onPostExecute then
 * tests the single stored listener against the supported listener types in a fixed order and calls
 * the first match. The url, code and message fields carry state from the background step to that
 * dispatch.
 */
package com.mivorio.dev130378.app278986;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The track-info lookup. Built as itself it reads a live stream's Shoutcast v1 status page
 * {@code <scheme>://<host>:<port>/7.html}; {@link AssetInfoTask} and {@link StreamInfoTask} read the
 * tags of an asset or a file with MediaMetadataRetriever. The result goes to the listener in
 * onPostExecute, never after cancel(). Errors: -1 the page gives no status (or the tags cannot be read),
 * -2 the host did not answer, -3 a malformed URL; the screens remember a stream that gave -1 or -3 and
 * do not ask it again.
 */
public class MetadataFetchTask extends TrackInfoTask {

    /** Receives a stream's info; null when its status page is unusable (Radio114711). */
    public interface Listener {

        void onMetadataFetched(StreamInfo info);
    }

    /** Receives the info, {@link StreamInfo#empty()} for a file; null after an unusable page or tags (Radio191382). */
    public interface Callback {

        void onMetadata(MetadataFetchTask sender, StreamInfo info);
    }

    /** {@link com.mivorio.dev130378.app278986.PlaylistListener} with the error under either name. */
    public interface PlaylistListener extends com.mivorio.dev130378.app278986.PlaylistListener {

        /**
         * An implementor may override either onError or onStatus; the default routes one to the
         * other.
         */
        @Override
        default void onError(String url, int code) {
            onStatus(url, code);
        }

        default void onStatus(String url, int code) {
        }
    }

    /**
     * Applied separately to connecting and to each read wait.
     */
    private static final int TIMEOUT_MS = 15000;
    /** More than a status page holds; a server that sends its audio stream instead is not read on. */
    private static final int PAGE_LIMIT = 16384;
    /**
     * Reluctant and DOTALL: takes the text up to the first closing tag, even across line breaks,
     * in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Typed Object so every listener type shares one field; an object implementing several types
     * is served only by the first match in onPostExecute.
     */
    private final Object listener;
    private final boolean live;
    /**
     * Set only when params[0] is a String; stays null for an AssetFileDescriptor.
     */
    private String url;
    /**
     * Stays 0 unless fail() runs, so 0 means success in onPostExecute.
     */
    private int code;
    private String message;

    /**
     * Every public constructor passes live = true; only this one can select readTags with false.
     */
    MetadataFetchTask(Object listener, boolean live) {
        this.listener = listener;
        this.live = live;
    }

    public MetadataFetchTask(Listener listener) {
        this(listener, true);
    }

    public MetadataFetchTask(com.mivorio.dev130378.app278986.TrackInfoCallback listener) {
        this(listener, true);
    }

    public MetadataFetchTask(TrackInfoTask.TrackInfoCallback listener) {
        this(listener, true);
    }

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        this(listener, true);
    }

    public MetadataFetchTask(TrackInfoTask.Callback listener) {
        this(listener, true);
    }

    public MetadataFetchTask(StreamListener listener) {
        this(listener, true);
    }

    public MetadataFetchTask(PlaylistListener listener) {
        this(listener, true);
    }

    /**
     * Of all the listener types, only TrackInfoTask.TrackInfoCallback hears of the start.
     */
    @Override
    protected void onPreExecute() {
        if (listener instanceof TrackInfoTask.TrackInfoCallback) {
            ((TrackInfoTask.TrackInfoCallback) listener).onPreExecute();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (params[0] instanceof String) {
            url = (String) params[0];
        }
        return live ? readStatusPage(url) : readTags(params[0]);
    }

    private StationInfo readStatusPage(String uri) {
        URL page;
        try {
            URL stream = new URL(uri);
            // E.g. "file:/a.mp3" parses as a URL but has an empty host, giving -3.
            if (stream.getHost().isEmpty()) {
                return fail(-3, "no host in " + uri);
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(-3, e.toString());
        }
        StringBuilder text = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast v1 server answers other agents with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer is -1, not -2, because the host did answer.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(-1, page + ": HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] buffer = new char[1024];
                int count;
                // Stops once at least PAGE_LIMIT chars are held, so the text can pass the limit by
                // up to one 1024-char buffer; read returns -1 at end of stream, which also ends
                // the loop.
                while (text.length() < PAGE_LIMIT && (count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
                reader.close();
            } finally {
                // In finally so the connection is dropped on the early return for a non-200 code
                // too.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers connect and read timeouts as well as refused connections.
            return fail(-2, e.toString());
        }
        // The body holds: current listeners, status, peak, max, unique listeners, bitrate, song title.
        Matcher body = BODY.matcher(text);
        // The limit of 7 keeps commas inside the song title in the last field:
        // "5,1,10,100,4,128,A, B" gives fields[6] = "A, B".
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(-1, page + " gives no status");
        }
        StationInfo info = new StationInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The one status number is copied into all four status fields of the info.
            info.status = info.online = info.serverStatus = info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(-1, page + " gives no status: " + e.getMessage());
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /** The tags of an AssetFileDescriptor (closed afterwards), a file path or a URI. */
    private AssetMetadata readTags(Object source) {
        // The released retriever is not reused; each lookup builds its own.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (url.startsWith("/")) {
                retriever.setDataSource(url);
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            AssetMetadata tags = new AssetMetadata();
            tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (RuntimeException e) {
            return fail(-1, e.toString());
        } finally {
            // Runs on success and failure alike, so the retriever is released and a passed
            // descriptor closed either way.
            try {
                retriever.release();
                if (source instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) source).close();
                }
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    /**
     * Turns a missing tag into "", so the tag fields of a successful lookup are never null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Generic so each reader can return its own result type as null while the code and message
     * wait for onPostExecute.
     */
    private <T> T fail(int code, String message) {
        this.code = code;
        this.message = message;
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; code and message are as fail() left them.
     */
    @Override
    protected void onPostExecute(Object result) {
        // A -2 (host did not answer) is not counted as bad, so Listener and Callback still get the
        // empty info rather than null.
        boolean bad = code == -1 || code == -3;
        // When the result is not a StationInfo (tags, or null after a failure), info is
        // StreamInfo.empty(), so most listeners get a non-null value even on failure.
        StationInfo info = result instanceof StationInfo ? (StationInfo) result : (StationInfo) StreamInfo.empty();
        AssetMetadata tags = result instanceof AssetMetadata ? (AssetMetadata) result : null;
        if (listener instanceof Listener) {
            ((Listener) listener).onMetadataFetched(bad ? null : info);
        } else if (listener instanceof TrackInfoTask.Listener) {
            TrackInfoTask.Listener l = (TrackInfoTask.Listener) listener;
            // File lookups call both tag methods, with an empty AssetMetadata when the tags
            // failed, before the failed-or-ready call below.
            if (!live) {
                AssetMetadata t = tags != null ? tags : new AssetMetadata();
                l.onTrackInfoLoaded(t.title, t.album, t.artist, t.year);
                l.onTrackInfoReady(t.title, t.album, t.artist, t.year);
            }
            if (bad) {
                l.onTrackInfoFailed();
            } else {
                l.onTrackInfoReady(info);
            }
        } else if (listener instanceof TrackInfoTask.Callback) {
            if (bad) {
                ((TrackInfoTask.Callback) listener).onException(url);
            } else {
                ((TrackInfoTask.Callback) listener).onTaskComplete(info);
            }
        } else if (listener instanceof TrackInfoTask.TrackInfoCallback) {
            ((TrackInfoTask.TrackInfoCallback) listener).onPostExecute(null, null, info);
        } else if (listener instanceof com.mivorio.dev130378.app278986.TrackInfoCallback) {
            // For a file lookup the first onTrackInfo gets the empty stream info; the tags,
            // possibly null after a failure, follow through the other overload.
            com.mivorio.dev130378.app278986.TrackInfoCallback c = (com.mivorio.dev130378.app278986.TrackInfoCallback) listener;
            c.onTrackInfo(info);
            if (!live) {
                c.onTrackInfoComplete(tags);
                c.onTrackInfo(tags);
            }
        } else if (listener instanceof Callback) {
            ((Callback) listener).onMetadata(this, bad ? null : info);
        } else if (listener instanceof StreamListener) {
            // Any nonzero code, -2 included, goes to hadError; the URL is passed only for a live
            // lookup that gave -1 or -3, otherwise "".
            if (code == 0) {
                ((StreamListener) listener).gotInfo(url, info);
            } else {
                ((StreamListener) listener).hadError(message, live && bad ? url : "");
            }
        } else if (listener instanceof OnFetchCompleteListener) {
            ((OnFetchCompleteListener) listener).onFetchComplete(info);
        } else if (listener instanceof StreamInfoCallback) {
            ((StreamInfoCallback) listener).onStreamInfoComplete(info);
        } else if (listener instanceof StreamInfoTask.Listener) {
            ((StreamInfoTask.Listener) listener).onStreamInfoReady(info);
        } else if (listener instanceof com.mivorio.dev130378.app278986.PlaylistListener) {
            com.mivorio.dev130378.app278986.PlaylistListener p = (com.mivorio.dev130378.app278986.PlaylistListener) listener;
            // onError comes first and onStreamInfo always follows, with the empty info after a
            // failure.
            if (code != 0) {
                p.onError(url, code);
            }
            p.onStreamInfo(info);
        }
    }
}
