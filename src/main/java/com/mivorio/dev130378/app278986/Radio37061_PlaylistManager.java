/*
 * Runs playlist work (loading a playlist file, expanding a shell playlist from string-array
 * resources, and saving) one request at a time on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Each step records a PlaylistStatus both in the instance
 * field and in private SharedPreferences, so other components can query progress through the
 * static status helpers without binding to the service. The most recently loaded or expanded
 * playlist is kept in a static field that the expand and save actions read as their input. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the loader and expander
 * that the worker thread is using.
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

public class Radio37061_PlaylistManager extends IntentService
{	
	/**
	 * Intent actions the service accepts; the cancel action is acted on in onStartCommand rather
	 * than waiting in the worker queue.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.LOAD"; 
	public static final String ACTION_CANCEL_LOAD_PLAYLIST = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.EXPAND";
	/**
	 * Local broadcast actions sent back to the app; every failure path uses the single ERROR
	 * action, with the status name in EXTRA_PLAYLIST_MANAGER_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_PREFS_NAME = 
		"com.mivorio.dev130378.app278986.Radio37061.PlaylistManager";
	public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age in milliseconds for a loaded file; 0 turns the staleness check off, and a
	 * missing extra defaults to one day.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE = "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS";
	/**
	 * Resource IDs of the four parallel string arrays handed to the expander; each defaults to 0
	 * when the extra is absent.
	 */
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String STATUS_VALUE_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	// Playlist that was most recently loaded or expanded. 
	private static Playlist currentPlaylist;	
	/**
	 * In-memory copy of the last status set by this instance; broadcastError and the NOT_LOADED
	 * broadcast send its name, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is always read if it
	 * loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio37061_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		loadIntent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE, (long) 0);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefsName() {
		return PLAYLIST_MANAGER_PREFS_NAME + ".";
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand may
	 * end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Radio37061 calls these under other names.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	static boolean isActive(ContextWrapper context) { return isLoading(context); }
	static boolean isBusy(ContextWrapper context) { return isSaving(context); }
	static String getPrefix() { return getPrefsName(); }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist manager's current status.
	 * @param context A Context instance
	 * @return current status of the manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted value rather than an instance field, so callers outside the service
		// see the state the worker last committed; with no stored key the result is UNKNOWN.
		SharedPreferences sp = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_VALUE_KEY))
			status = PlaylistStatus.valueOf(sp.getString(STATUS_VALUE_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Radio37061_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Radio37061_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread, so it can flag work the worker is in the middle of; the
			// cancel intent still reaches onHandleIntent afterwards, where it does nothing.
			if (ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long keepFresh) {
		long started = 0;
		Playlist playlist = null;

		// Stored in the field before loading so a cancel or onDestroy can mark this loader
		// CANCELLED while load() runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the file at load start; for example, with keepFresh one day
					// (86,400,000) and a timestamp 100,000,000 ms before start, elapsed exceeds
					// keepFresh and the result is STALE with a null playlist. A timestamp later
					// than the start gives a negative age, which also counts as stale.
					long elapsed = started - loader.timestamp;
					if ((keepFresh > 0) && (elapsed < 0 || elapsed > keepFresh)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh, successfully read playlist is passed to AudioService;
						// stale, failed, cancelled or missing files return null, and a cancelled
						// load sets no status here, leaving it to the caller.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	@Override
	public void onDestroy() {
		// A loader in use for saving is left running, so a save in progress is not cut off when
		// the service stops.
		if (status != PlaylistStatus.SAVING &&
			(loader != null && (loader.isPending() || loader.isRunning())))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
		// file access.
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused as the saver, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences sp = null;
		SharedPreferences.Editor ed = null;
		
		// commit writes synchronously, so getStatus called after this returns sees the new value.
		this.status = status;
		sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS_VALUE_KEY, status.name());
				ed.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				long keepFresh = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, keepFresh);
					// Cancellation wins even if a playlist was read; this also catches an expander
					// left cancelled by an earlier expand in this service instance.
					if (cancelled ||  
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the input for later expand and save requests and for
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,
									filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						} 
					} else {
						// Sent when loading ended without a playlist, such as STALE, NOT_FOUND or
						// ERROR_LOADING; the status extra tells which.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS,
								status.name());
						bcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,
								filename);
						localBroadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				boolean save = false;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The expand action works from the static current playlist, which a load or
				// setCurrentPlaylist must have provided first; with none, it fails with
				// ERROR_EXPANDING and no playlist ID.
				Playlist shell = currentPlaylist;
				if (shell != null) {
					String playlistId = shell.id;
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0); 
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0); 
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0); 
					final String saveAsFilename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
					// A null filename still enables saving when the flag is set, and savePlaylist
					// then reports ERROR_SAVING; only an empty string turns saving off here.
					save = !"".equals(saveAsFilename) &&
						intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
								false);
					// Checks a cancel that arrived before expansion began; the expander's own flag
					// is checked after expand returns.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shell.id);
					} else if (shell != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(shell.id, shell.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = shell.description;
								expander.copyright = shell.copyright;
								expander.author = shell.author;
								expander.link = shell.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded result, the same playlist that
						// becomes the current playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shell as the current playlist
							// before any save, so a later save action writes the expanded version.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners get the
						// expanded playlist before the SAVED or error broadcast.
						if (save)
							savePlaylist(playlist, saveAsFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this point; savePlaylist sets SAVING again or
				// ERROR_SAVING if there is no playlist or filename.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
			} else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
