/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * reporting results through local broadcasts and through a status that setStatus keeps both in a
 * field and in private SharedPreferences, so static helpers can read it from any ContextWrapper.
 * LOAD reads a file through PlaylistFile and may reject it as too old. EXPAND builds a playlist
 * from string-array resources around the static currentPlaylist using PlaylistExpander, and may
 * save it afterwards. SAVE writes currentPlaylist out. A CANCEL intent is acted on in
 * onStartCommand by flagging the running loader and expander rather than waiting in the queue.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev130378.app278986.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app278986.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio114711_PlaylistManager extends IntentService {
    /**
     * The worker thread writes loader and expander, and onStartCommand and onDestroy read them on
     * the main thread; volatile makes the latest reference and the cancelled flag visible across
     * those threads.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. EXPAND and SAVE read it as their input,
     * LOAD and a successful EXPAND replace it, and setCurrentPlaylist lets other classes set it.
     */
    private static Playlist currentPlaylist;
    /**
     * The in-memory copy of the status; broadcastError reads this field, so setStatus must be
     * called before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio114711_PlaylistManager() {
        super("Radio114711_PlaylistManager");
    }

    /**
     * The max-age extra is 0, which makes loadPlaylist skip the age check, so a load started from
     * this intent accepts any file timestamp; without the extra, onHandleIntent would default to
     * 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.LOAD", null,
                context, Radio114711_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the header read fails or is cancelled, or when the file is stale, missing
     * or unreadable. Each of these cases except cancellation leaves its own status; a cancelled
     * read sets no status, so onHandleIntent can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the header is read, so the time spent reading counts toward the
                // file's age.
                final long now = System.currentTimeMillis();

                loader.readHeader(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long age = now - loader.timestamp;

                // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
                // maxAge and the file is STALE. A timestamp in the future gives a negative age and
                // is also STALE. A maxAge of 0 or less accepts any age.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service
     * instance. It returns UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            final String statusName = sharedPreferences.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING and an
     * error broadcast. Otherwise the status goes to SAVING, then either to SAVED with a
     * PLAYLIST_SAVED broadcast carrying the filename, or to ERROR_SAVING with an error broadcast
     * when the write throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with every error, and adds the filename and playlist ID extras
     * only when they are non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // Radio114711 calls these under other names.
    static boolean hasPlaylist(final ContextWrapper wrapper) { return isLoadingOrExpanding(wrapper); }
    static boolean hasSavedPlaylist(final ContextWrapper wrapper) { return isSavingOrExpanding(wrapper); }
    static void setPlaylist(final Playlist playlist) { setCurrentPlaylist(playlist); }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still writing during SAVING is left running so that destruction does
        // not cut a save short; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = PlaylistFile.CancelState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME");
                // When the intent lacks this extra, the maximum age defaults to 86400000 ms, which
                // is one day.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                Playlist playlist = null;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded with CANCELLED_LOADING when a cancel flag was
                    // set.
                    if (cancelled ||
                            ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                statusIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", filename);
                                statusIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        } else {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            statusIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS", status.name());
                            statusIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one source even if setCurrentPlaylist
                // replaces the static field meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = sourcePlaylist.id;
                    // All four array IDs default to 0 when absent, and 0 is not a valid resource
                    // ID, so callers must supply each one.
                    final int referenceList = intent.getIntExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int referenceTitles = intent.getIntExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int referenceArtists = intent.getIntExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int referenceDurations = intent.getIntExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename still lets a
                    // save be requested, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save =
                            ("".equals(filename) ? false :
                                    intent.getBooleanExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(referenceList);
                                final String[] titles = resources.getStringArray(referenceTitles);
                                final String[] descriptions = resources.getStringArray(referenceArtists);
                                final String[] trackTypes = resources.getStringArray(referenceDurations);
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.type = sourcePlaylist.type;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Expander cancellation takes precedence over a result, so a cancelled
                    // expansion reports CANCELLED_EXPANDING even if expand returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED and
                            // a following SAVE intent use the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded, expanded or
                // set, the null playlist yields ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time and would only reach it after the running job ends. The intent is still passed
        // to super, and onHandleIntent then does nothing for it.
        if ((intent != null) && ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.cancelState = PlaylistFile.CancelState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
