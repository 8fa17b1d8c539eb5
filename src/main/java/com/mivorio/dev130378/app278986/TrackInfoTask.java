package com.mivorio.dev130378.app278986;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A track-info lookup as the screens hold it (to cancel it), with the listener forms they hand to it.
 * {@link MetadataFetchTask} does the work. Params: a stream URI string or an AssetFileDescriptor.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> implements MetadataTask {

    /**
     * Receives a lookup; each screen overrides its forms. A file's tags come as (title, album, artist,
     * year), empty strings when unreadable; the info form gets the stream's info
     * ({@link StreamInfo#empty()} for a file or a host that did not answer), {@code onTrackInfoFailed}
     * a stream's unusable status page or unreadable tags.
     */
    public interface Listener {

        /**
         * Both tag forms put album before artist: (title, album, artist, year).
         */
        default void onTrackInfoLoaded(String title, String album, String artist, String year) {
        }

        default void onTrackInfoReady(String title, String album, String artist, String year) {
        }

        /**
         * A host that did not answer comes here as StreamInfo.empty(), not through
         * onTrackInfoFailed.
         */
        default void onTrackInfoReady(StreamInfo info) {
        }

        default void onTrackInfoFailed() {
        }
    }

    /**
     * Receives the info ({@link StreamInfo#empty()} for a file or a host that did not answer), or the
     * looked-up URL after an unusable status page or unreadable tags (Radio37065).
     */
    public interface Callback {

        void onTaskComplete(StreamInfo info);

        /**
         * This receives the looked-up URL, not a message. A host that did not answer goes to
         * onTaskComplete with empty() instead.
         */
        void onException(String url);
    }

    /** Hears of the start, then gets the info ({@link StreamInfo#empty()} when there is none) (Radio191383). */
    public interface TrackInfoCallback {

        void onPreExecute();

        void onPostExecute(Context context, AudioItem item, StreamInfo info);
    }
}
