/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * intent is handled one at a time on a worker thread, and each outcome goes out as a local
 * broadcast. The playlist being worked on sits in a static field that the static accessors share
 * with other components. The latest status is written to private SharedPreferences, so the static
 * status queries work without a service instance. CANCEL is acted on in onStartCommand on the main
 * thread, which sets flags and cancels the live loader or expander while a queued task is still
 * running.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio191382_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are built on this same prefix, so receivers can rebuild them from
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Extras use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app278986.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The preference file holds only the status enum name, stored under PREFERENCE_STATUS.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it is kept between service instances. It is replaced only after a successful load
	 * or expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The lifecycle callbacks run on the main thread while onHandleIntent runs on the worker
	 * thread, so these fields are volatile to make each thread see the other's writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy here and also in isSaving, because an expand may end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	// Radio191382 calls isSaving under this name.
	static boolean isBusySaving(ContextWrapper context) { return isSaving(context); }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus only ever writes enum names, so
	 * valueOf can parse them.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Gets the broadcast action prefix so that a receiver can construct the
	 * specific actions from the base.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check, which only runs when maxAge is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio191382_PlaylistManager.class);
		intent.putExtra(Radio191382_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio191382_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio191382_PlaylistManager() {
		super("Radio191382_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses fileLoader, so while the status is SAVING the loader is left alone and a
		// save in progress is not cut short.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null)
				&& (fileLoader.isStarted() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms. createLoadIntent always
				// passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1 * 24 * 60 * 60 * 1000L);// default one day

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loadPlaylist returns. CANCELLED_LOADING then
				// overrides any status the load set.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.playlistId);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.playlistId;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after an expand needs the extra to be true (it defaults to false) and a
				// filename that is not empty.
				boolean saveAfterExpanding = !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					// reported here, then handled again by the checks below
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so a CANCEL arriving in onStartCommand can reach it
						// while addTracks is still running.
						expander = new Playlist.PlaylistExpander(playlistId,
								playlist.album);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes its icon, genre, year and url from the
							// current playlist.
							expander.defaultIcon = playlist.defaultIcon;
							expander.genre = playlist.genre;
							expander.year = playlist.year;
							expander.url = playlist.url;
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is tested first, so a cancelled expand is never reported as
				// expanded even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					// The audio service is told about the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);	
					// The audio service hears about the expanded playlist before it becomes
					// current and before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.playlistId);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED first and
				// then SAVED or an error.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time. savePlaylist sets SAVING again
				// after validating its input.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The real handling happened in onStartCommand, so by the time CANCEL comes off
				// the queue there is nothing left to do.
				return;
			}
		}
	}

	/**
	 * Sets a status for each outcome: FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns null on
	 * every outcome but FRESH. The loader is stored in a field so it can be cancelled from the
	 * main thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null)
			return null;
		Playlist playlist = null;
		try {
			long loadTime = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A cancelled load returns null without changing the status. The caller's cancellation
			// check then reports it.
			if (fileLoader.isCancelled() || fileLoader.isFailed()) {
				if (fileLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: loadTime 1,000,000 and savedTime 900,000 give an age of 100,000, which is
			// within one day, so the playlist is used. A negative age, meaning the file claims to
			// be saved in the future, is treated as stale.
			long age = loadTime - fileLoader.savedTime;
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileLoader.getPlaylist(this);
			// FRESH is set only after getPlaylist returns, so an exception thrown there leaves
			// ERROR_LOADING or NOT_FOUND.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or an empty filename is reported as ERROR_SAVING without touching any
		// file.
		if ((p == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces fileLoader with one that wraps the playlist to save. onDestroy skips cancelling
		// it while the status is SAVING.
		fileLoader = new Playlist.PlaylistFile(p);
		if (fileLoader == null)
			return;
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name is always sent. The filename and playlist id are added only when they are
	 * not null, so receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistNotSavedIntent = new Intent();
		playlistNotSavedIntent.setAction(BROADCAST_ERROR);
		playlistNotSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotSavedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistNotSavedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistNotSavedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistNotSavedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}

		}

		// Every intent, CANCEL included, is still handed to IntentService so that it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first so that the broadcasts sent next report this status. commit
		// writes at once, so the static readers see it immediately.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREFERENCE_STATUS, status.name());
			editor.commit();
		}

	}

}
