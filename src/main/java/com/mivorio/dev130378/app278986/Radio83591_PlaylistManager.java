/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a file into the
 * static currentPlaylist. EXPAND rebuilds that playlist from four string-array resources and can
 * then save it, and SAVE writes currentPlaylist to a file. setStatus records each step both in the
 * status field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from any context. Results go out as local broadcasts, while CANCEL is caught
 * in onStartCommand ahead of the queue and stops the running loader or expander through the
 * volatile fields.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Radio83591_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String APS0NUL = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager";
    /**
     * Prefix with a trailing dot that getActionPrefix hands out; each action and broadcast name
     * below begins with it.
     */
    private static final String APS0NAME = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.";

    private static final String LOAD = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each EXPAND job replaces the previous instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by every load and save, so it always refers to the most recent file job;
	 * onStartCommand and onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistFile loader;
    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist callers; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * the broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and not reset anywhere in this class; LOAD and EXPAND
	 * check it to report CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
	 */
	private volatile boolean cancelled;

    public Radio83591_PlaylistManager() {
        super("Radio83591_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request aimed at this service for the given file.
     */
    static Intent createLoadIntent(Context cx,String filename)
    {
        Intent iLoad = new Intent(LOAD, null, cx, Radio83591_PlaylistManager.class);
        iLoad.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check, so any cached copy is accepted
        iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 *
                DateUtils.SECOND_IN_MILLIS);
        return iLoad;
    }

    /**
     * Returns the read playlist or null, with the reason left in status: NOT_FOUND, ERROR_LOADING,
     * STALE, or still LOADING if the loader was cancelled. The age uses the time taken before
     * prepare, so a slow prepare does not count against the file. Example: maxAge 86,400,000 (one
     * day) and lastModified 172,800,000 ms before nowMillis give an age of 172,800,000, which is
     * above maxAge, so the result is STALE and null. A lastModified later than nowMillis gives a
     * negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename,long maxAge)
    {
        Playlist pl=null;

        // read playlist from file
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null){
            try{
                long nowMillis=System.currentTimeMillis();
                this.loader.prepare(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.isFailed())) { // cancelled or failed
                    if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = nowMillis - this.loader.lastModified;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The listener hears about the playlist before onHandleIntent checks for
                        // cancellation. It can therefore receive a playlist that is then reported
                        // as cancelled and never stored in currentPlaylist.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the persisted status, so any component can call it without binding to the service. In
     * the shown code only setStatus writes this key, always as an enum name that valueOf maps
     * back. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cx)
    {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=cx.getSharedPreferences(APS0NUL, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix()
    {
        // prefix shared by the actions and broadcasts of this service
        return APS0NAME;
    }

    // Radio83591 calls it under this name.
    static String getPrefix() { return getActionPrefix(); }

    /**
     * Set the current playlist held by this service.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Writes pl to filename and sends the saved broadcast with the filename. A null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        // save playlist with expanded track list
        if ((pl != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(pl);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast "playlist saved" intent
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                return; // normal completion
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // if we get here, then something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Updates memory and preferences together; commit writes synchronously on the worker thread,
     * so a getStatus call made afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = getSharedPreferences(APS0NUL, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS",s.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, so callers set the failure status first,
     * as each caller here does.
     */
    private void broadcastError(String filename,String playlistId)
    {
        // broadcast error intent
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cx)
    {
        boolean result=false;

        if (getStatus(cx) == PlaylistStatus.EXPANDING) result=true;

        return result;
    }

    /**
     * EXPANDING counts here and also in isSaving; an expand job can end with a save.
     */
    static boolean isLoading(ContextWrapper cx)
    {
        boolean result=false;

        PlaylistStatus s=getStatus(cx);
        if ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING)) result=true;

        return result;
    }

    static boolean isSaving(ContextWrapper cx)
    {
        boolean result=false;

        PlaylistStatus s=getStatus(cx);
        if ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)) result=true;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set up broadcast manager, used to broadcast status of any playlist loaded
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader holds a write in progress and is left to finish; the expander
        // is cancelled whenever it is running or started.
        if (status != PlaylistStatus.SAVING) {
            // cancel any loader - unless save in progress
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state= Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        // cancel any expander
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isStarted())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist pl;
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sends 0, which
                // turns the age check off.
                long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    pl=loadPlaylist(filename,maxAge);
                    // Cancellation outranks the result. Even a loaded playlist is dropped,
                    // currentPlaylist keeps its old value, and only the error broadcast is sent.
                    if ((cancelled)
                            || ((this.loader != null) && (this.loader.isCancelled()))
                            || ((this.expander != null) && (this.expander.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (pl == null) {
                            // playlist not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // successfully loaded
                            if (pl != null) {
                                // broadcast "playlist loaded" intent with filename and current playlist id
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or setCurrentPlaylist left here. With none, the job falls
                // through to ERROR_EXPANDING and an error broadcast that carries no filename or
                // id.
                pl = currentPlaylist;
				String expandedUri=null;
                if (pl != null) {
					// The original id is kept so that the cancel and error broadcasts can name the
					// playlist even when no expanded one is built.
					expandedUri=pl.id;
                    // All four array ids must be supplied; 0 is only the default for a missing
                    // extra, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the extra is true and the filename is not empty. A null
                    // filename still passes this test, and savePlaylist then refuses it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPl = null;
                    if (cancelled) {
                        // bomb out first!!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,pl.id);
                    } else {
                        if (pl != null) {
                            final Resources r = this.getResources();
                            if (r != null) {
                                this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                if (this.expander != null) {
                                    final String[] f = r.getStringArray(filesResId);
                                    final String[] t = r.getStringArray(titlesResId);
                                    final String[] d = r.getStringArray(descriptionsResId);
                                    final String[] tt = r.getStringArray(trackTypesResId);

                                    // The expanded playlist inherits these paths and the media
                                    // type from the source; only the track data comes from the
                                    // arrays.
                                    this.expander.basePath = pl.basePath;
                                    this.expander.mediaType = pl.mediaType;
                                    this.expander.artworkPath = pl.artworkPath;
                                    this.expander.iconPath = pl.iconPath;

                                    expandedPl = this.expander.withTracks(f, t, d, tt).build();
                                }
                            }
                        }
                    }

                    // Checked after building because a CANCEL can arrive from the main thread
                    // while withTracks runs; this path returns without saving.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,expandedUri);
                        return;
                    }
                    if (expandedPl != null) {
                        // successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist, and currentPlaylist is
                        // replaced with expandedPl just below.
                        AudioService.onPlaylistExpanded(expandedPl);

                        // broadcast "playlist expanded" intent
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPl;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            // save playlist with expanded track list
                            savePlaylist(expandedPl, filename);
                        }
                    } else {
                        // something went wrong
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,expandedUri);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
				}
            } else if (SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null currentPlaylist or filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so CANCEL reaches a running job
     * instead of waiting behind it. super still queues the CANCEL intent, and onHandleIntent
     * ignores it. stopSelf ends the service, and onDestroy then runs its own cancel checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // implemented to accommodate CANCEL directly
        if (intent != null){
            if (CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state= Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
