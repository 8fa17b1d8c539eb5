package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev130378.app278986.PlaylistStatus.*;

/**
 * Manage loading, expanding and saving of playlists
 * @see IntentService
 */
public class Radio37062_PlaylistManager extends IntentService {


    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile. It is never reset, so once set it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist stays in place after this service is destroyed and is shared by
     * every instance in the process.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio37062_PlaylistManager() {
        super("Radio37062_PlaylistManager");
    }

    static public String getPrefix() {
        return "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.";
    }

    static final public String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final public String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final public String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final public String ACTION_SAVE = getPrefix() + "action.SAVE";

    static final public String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    static final public String LOAD_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final public String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final public String EXPAND_EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID";
    static final public String EXPAND_EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID";
    static final public String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final public String EXPAND_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME";
    static final public String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID";
    static final public String EXTRA_STATUS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS";
    static final public String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final public String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final public String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final public String PREFS_NAME = "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager";
    static final public String PREFS_STATUS = "STATUS";

    static Intent createLoadIntent(Context c, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Radio37062_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check. Without this extra, onHandleIntent falls back to
        // a 24 hour limit.
        loadIntent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Load specified playlist file or return null if playlist older than maxAge
     * @param filename name of playlist file
     * @param maxAge maximum age of playlist when loaded, 0 for no check, files older than this
     *               will not be loaded
     * @return Playlist  the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist retval = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // fail when playlist older than maxAge
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load is cancelled, retval stays null and the status is left at whatever
                // the caller set, normally LOADING; a failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()){
                    final long age = now - loader.timestamp;
                    // A negative age means the file's timestamp is in the future, and that also
                    // counts as stale. For example, with maxAge 86,400,000 and a file written 25
                    // hours ago, the age is 90,000,000, so the playlist is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)){
                        // playlist too old
                        setStatus(STALE);
                        // Returns before toPlaylist and AudioService run. The STALE status then
                        // goes out in the PLAYLIST_NOT_LOADED broadcast.
                        return null;
                    }
                    retval = loader.toPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(retval);
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Read saved status
     * @return PlaylistStatus of playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper c){
        PlaylistStatus retval = UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // check if a status is stored in the settings
            if (prefs.contains(PREFS_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * Check if expander is running
     * @param c Context of calling activity
     * @return true when expander is running
     */
    static boolean isExpanding(ContextWrapper c){
        // Reads the persisted status, so it works from other components without a reference to the
        // service.
        return readStatus(c) == EXPANDING;
    }

    /**
     * Check if loader is running
     * @param c Context of calling activity
     * @return true when loading or expanding
     */
    static boolean isLoading(ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading because the expand step runs as part of getting a playlist
        // ready.
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * Check if saver is running
     * @return true when saving or expanding
     */
    static boolean isSaving(ContextWrapper c){
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as saving because an expand can end with a save.
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * Access playlist that was loaded or expanded
     * @return Playlist that is loaded into the playlist manager
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Set playlist
     * @param playlist  Playlist that is to be loaded into the playlist manager
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Save specified playlist to specified file
     * @param playlist playlist to save
     * @param filename filename to write playlist to
     */
    private void savePlaylist(Playlist playlist, String filename){
        Intent intent;
        boolean saveFailed = true;
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because this method is also reached from the expand path, where the
            // status is still EXPANDED.
            setStatus(SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    saveFailed = false;
                    //// Tell the UI the playlist has been saved
                    // Creates an Intent for the broadcast
                    intent = new Intent();
                    // Sets the action for the broadcast
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    // Sets the category for the broadcast
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Adds data to the broadcast
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // saveFailed is still true after an invalid argument or an IOException, so both end up in
        // this one error report.
        if (saveFailed){
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of the Playlist Manager and save this status in settings
     * @param status PlaylistStatus indicating current state
     */
    private void setStatus(PlaylistStatus status){
        // The in-memory status is later copied into the error and not-loaded broadcasts.
        this.status = status;
        // save status to permanent settings
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error via intent
     * @param szFilename name of playlist file
     * @param szPlaylistId id of playlist
     */
    private void broadcastError(String szFilename, String szPlaylistId){
        // Create an Intent for the broadcast
        Intent intent = new Intent();
        // Set the action for the broadcast
        intent.setAction(BROADCAST_ERROR);
        // Set the category for the broadcast
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds status to the broadcast
        intent.putExtra(EXTRA_STATUS, status.name());
        if (szFilename != null) {
            // Adds filename to the broadcast
            intent.putExtra(EXTRA_FILENAME, szFilename);
        }
        if (szPlaylistId != null) {
            // Adds playlist id to the broadcast
            intent.putExtra(EXTRA_PLAYLIST_ID, szPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader that is saving is left alone, so the file write can finish.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            // stop the loader unless it is saving
            loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            Playlist loadedList, expandedList;
            Resources res;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // action is LOAD
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)){
                    // no playlist specified, so don't bother to start
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedList = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. A cancelled run reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedList != null){
                            //// Tell the UI the playlist has been loaded
                            // Creates an Intent for the broadcast
                            broadcastIntent = new Intent();
                            // Sets the action for the broadcast
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // Sets the category for the broadcast
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // store loaded playlist
                            setCurrentPlaylist(loadedList);
                            // Adds filename to the broadcast
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Adds playlist id to the broadcast
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            //// Tell the UI the playlist could not be loaded
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // action is EXPAND
                setStatus(EXPANDING);
                String id = null;
                expandedList = null;
                // Expanding only works on a playlist that is already held in currentPlaylist.
                if ((loadedList = getCurrentPlaylist()) != null) {
                    id = loadedList.id;
                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist.
                    final int resIdFiles = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled){
                        // user cancelled, so don't bother to start
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, loadedList.id);
                    } else if (loadedList != null && (res = getResources()) != null) {
                        if ((expander = new Playlist.PlaylistExpander(loadedList.id, loadedList.name)) != null) {
                            String[] files = res.getStringArray(resIdFiles);
                            String[] titles = res.getStringArray(resIdTitles);
                            String[] descriptions = res.getStringArray(resIdDescriptions);
                            String[] types = res.getStringArray(resIdTrackTypes);
                            expander.description = loadedList.description;
                            expander.author = loadedList.author;
                            expander.imageUrl = loadedList.imageUrl;
                            expander.website = loadedList.website;
                            expandedList = expander.expand(files, titles, descriptions, types).getResult();
                        }
                    }
                    // This is checked before the result, so a cancel wins even when a partial list
                    // came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded list, and this
                        // happens before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            //// Tell the UI the playlist has been expanded
                            // Creates an Intent for the broadcast
                            broadcastIntent = new Intent();
                            // Sets the action for the broadcast
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            // Sets the category for the broadcast
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // store expanded playlist
                            setCurrentPlaylist(expandedList);
                            // Adds playlist id to the broadcast
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding){
                            // do Save if flag is set
                            savePlaylist(expandedList, filename);
                        }

                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist, so the error carries neither an id nor a
                    // filename.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again; this earlier call also covers the time before it
                // does.
                setStatus(SAVING);
                //// Save the Playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // flag loader to cancel
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // The cancel intent is still handed to super and queued, and it does nothing when
                // it reaches onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
