/*
 * Loads, expands and saves a playlist on the single IntentService worker thread, reporting each
 * outcome through in-process local broadcasts. LOAD reads a file into a Playlist; EXPAND builds a
 * new playlist from the current one plus string-array resources and may then save it; SAVE writes
 * the current playlist. A static current playlist links these steps: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it. Each step records a status both in a field and in shared
 * preferences, so the static helpers can query progress without a service instance. CANCEL is
 * handled in onStartCommand on the main thread, which flags and cancels whatever loader or
 * expander the worker is using.
 */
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

public class Radio37065_PlaylistManager extends IntentService {

	// Action Type
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.LOAD";
	/**
	 * EXPAND needs the current playlist to be set first, either by a prior LOAD or through
	 * setCurrentPlaylist.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.CANCEL";
	//
	// Broadcast action
	//
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when LOAD finishes without a playlist; EXTRA_STATUS tells receivers whether the file
	 * was stale, missing or unreadable.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for validation failures, cancellations and expand or save errors; it carries the status
	 * name and, when known, the filename or playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.ERROR";
	// Extra data for actions and broadcasts
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or a negative value disables the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives individual service instances and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	// static	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches
	 * after their heavy work.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME = "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Radio37065_PlaylistManager() {
		super("Radio37065_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context,Radio37065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // Zero turns off the staleness check, so this intent loads the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //
    // Loads the playlist file; returns null if it is missing, too old or could not be read
    //
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) { 
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			Playlist playlist = null;
			try {											// check file modification date if required
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// lastModified is only meaningful after open succeeded, which is why the age
					// is computed inside this branch.
					long age = now - loader.lastModified;
					// A negative age means the file's modification time is later than now, and it
					// is treated as stale too. Example: with a limit of 1000 and a file written
					// 1500 ms ago, age 1500 > 1000, so STALE is set and null is returned.
					if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;	// too old
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the new playlist before onHandleIntent makes
					// it current and broadcasts it.
					AudioService.playlistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {								// normal - allow return null
				// NOT_FOUND leaves the playlist null, so the caller broadcasts PLAYLIST_NOT_LOADED
				// rather than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}							
		return null;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
        	// Without a stored status, the result stays UNKNOWN; otherwise the stored enum name is
        	// converted back with valueOf.
        	if (prefs.contains(PREF_STATUS)) {
				String pref = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(pref);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys use a
		// different one.
		return "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; anything else, or an IOException
	 * while writing, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {		
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * The status is committed synchronously so that readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers must set the failure status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * These helpers read the persisted status, so they work from any component without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
   
	@Override
    public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING, so a write in progress
		// is allowed to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED; 	// cancel unless a save is in progress
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time, so LOAD, EXPAND and SAVE never run at once
        // within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is absent, a positive default applies and the age check stays on;
            	// createLoadIntent always passes 0.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename,null);
                	return;
                }
            	Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, because any of these three flags may have
                // been set from the main thread while the load ran.
                if (cancelled || 
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) { 	// a cancel request may have arrived while loading
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename,null);
                	return;
                }
                if (playlist != null) {		
                	if (playlist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The loaded playlist becomes the source for later EXPAND and SAVE
                		// requests.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                	return;
                }
            	Intent broadcast = new Intent();
        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	// The status is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
            	// ERROR_LOADING.
            	broadcast.putExtra(EXTRA_STATUS, status.name());
               	broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (ACTION_EXPAND.equals(action)) { 	// unlike LOAD, EXPAND takes the playlist from a static object
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist source = currentPlaylist;
            	if (source == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null,null);
            		return;
            	}
            	// The source id is captured first so that error broadcasts can still name the
            	// playlist when expansion yields nothing.
            	String playlistId = source.id;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(Radio37065_PlaylistManager.EXTRA_FILENAME);
                // A missing filename still lets save be requested; savePlaylist then rejects it
                // and reports ERROR_SAVING.
                boolean save = !("".equals(filename)) && intent.getBooleanExtra(Radio37065_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);             
                Playlist playlist;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING); // to set status before broadcasting 
                	broadcastError(null,source.id);  
                	playlist = null;
                } else { // do the heavy stuff
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							// The four arrays are passed together to addTracks, each looked up by
							// the resource id from its extra.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist inherits the source's artist, album, genre and
							// image.
							expander.artist = source.artist;
							expander.album = source.album;
							expander.genre = source.genre;
							expander.image = source.image;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();	
						} else {
							playlist = null;		
						}
					} else {
						playlist = null;
					}
                }  
				// The expander may be cancelled from onStartCommand during addTracks or build, so
				// its result is discarded in that case.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				} 
                if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// The service is given the expanded playlist, which becomes current below.
                	AudioService.playlistExpanded(playlist);
                	if (playlist != null) {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The expanded playlist replaces the source as current, so a following
                		// SAVE writes the expanded version.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                	// Saving happens after the EXPANDED broadcast, so receivers learn of the
                	// expansion before the save result.
                	if (save) {
                		savePlaylist(playlist,filename);
                	}                          			
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,playlistId);	
                }
                return;
            }
        	if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	// SAVE always writes whichever playlist is current when the intent is handled; a
            	// null one leads to ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist,filename);
                return;
            }
        	if (ACTION_CANCEL.equals(action)) {
        		// already handled in onStartCommand
                return;
            }
        }
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            // This runs on the main thread before the intent is queued, so cancellation reaches
            // the worker while it is still busy; the queued CANCEL is later ignored by
            // onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if (loader != null) {
            		loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
		// The super call queues the intent for onHandleIntent, so it is needed for every action,
		// including CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }
}
