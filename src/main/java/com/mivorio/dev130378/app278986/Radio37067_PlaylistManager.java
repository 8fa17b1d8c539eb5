/*
 * Runs load, expand and save requests on the IntentService worker thread, one at a time, chosen by
 * the intent action. It reports each outcome as a local broadcast carrying the filename, the
 * playlist id or the status name. A single static playlist is shared between requests: a
 * successful load or expand replaces it, and expand and save read it, so they need an earlier load
 * or setCurrentPlaylist call. Each stage writes its status both to a volatile field and to private
 * shared preferences, which the static helpers read back from any context. A cancel intent is
 * handled on the main thread: it flags the running load or expand task and stops the service.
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

public class Radio37067_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so for the rest of this instance every later load
	 * ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds whichever PlaylistFile was created last, for a load or a save, so that cancel and
	 * onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives the service being destroyed and a later instance's expand or save
	 * still finds the playlist stored earlier.
	 */
	private static Playlist currentPlaylist;

	public Radio37067_PlaylistManager() {
		super("Radio37067_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is caught here because onStartCommand runs on the main thread; in
			// onHandleIntent it would only be seen after the running work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loadTask != null) {
					// The load task is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stop any work that is still running, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
				loadTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// Unlike the load task, the expander is cancelled whatever the status.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day; createLoadIntent passes 0, which loadPlaylist
				// treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading returns, so a cancel that arrives during the load
					// gives CANCELLED_LOADING even when a playlist was read. The expandTask check
					// sees any expander left over from an earlier expand request.
					if (cancelRequested || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the shared playlist before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist; the status stays FRESH.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whichever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.playlistId;
					Playlist expandedPlaylist = null;
					// Each id must name a string-array resource; a missing extra leaves 0, and
					// getStringArray(0) throws Resources.NotFoundException, which nothing here
					// catches.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING; only an empty filename turns saving off here.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.playlistId);
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before it builds, so a cancel on the main thread
							// can reach it while it runs; it takes id, title, artist, image URL,
							// album and genre from the current playlist.
							expandTask = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
							if (expandTask != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expandTask.artist = playlist.artist;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.album = playlist.album;
								expandTask.genre = playlist.genre;
								expandedPlaylist = expandTask
									.withEntries(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancelled expander wins over a built result, so no expanded broadcast
					// follows a cancel.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Send broadcast intent indicating playlist expanded.
						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// The save runs in the same worker call, after the expanded broadcast, and
						// moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							// Write the expanded playlist to file.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand deals with cancel logic, so otherwise ignore here.
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh enough; otherwise it returns null and leaves the
	 * reason in status. Age is the start time minus the file's lastModified. With the default
	 * 86,400,000 ms and a file written two hours earlier, age is 7,200,000 and the playlist is
	 * read. A lastModified in the future gives a negative age and counts as stale unless
	 * maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				long start = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					long lastModified = loadTask.lastModified;
					long age = start - lastModified;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						loadedPlaylist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService, before onHandleIntent stores
						// it and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.isFailed()) {
					// Failed without an exception; a cancelled load leaves the status unchanged.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * The new PlaylistFile replaces loadTask, so a cancel request also marks this save task, while
	 * onDestroy leaves it alone as long as status is SAVING. A rejected argument or an IOException
	 * ends in ERROR_SAVING and an error broadcast; only a finished save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The broadcast carries the status name at send time, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		// Send broadcast intent indicating an error.
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Uses commit, which is synchronous, so the static getters see the new status as soon as this
	 * returns; the file name must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so a LOADING or EXPANDING left by an interrupted run still counts
	 * until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Radio37067 calls these under other names.
	static Playlist getPlaylist() { return getCurrentPlaylist(); }
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	static boolean isActive(ContextWrapper context) { return isLoadingOrExpanding(context); }
	static boolean isBusy(ContextWrapper context) { return isSavingOrExpanding(context); }
	static String getPrefix() { return getPrefsName(); }

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio37067_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Builds an explicit intent for this service; max age 0 turns off the staleness check, so any
	 * existing file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio37067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static final String ACTION_LOAD = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_EXPAND = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_SAVE = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".action.CANCEL";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	// Broadcast intent actions.
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";

	// Broadcast intent extras.
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences keys
	static final String PREF_STATUS = "STATUS";

	/**
	 * Has a trailing dot and is not the preferences file name that setStatus and getStatus use.
	 */
	public static String getPrefsName() {
		return "com.mivorio.dev130378.app278986.Radio37067" + ".PlaylistManager.";
	}
}
