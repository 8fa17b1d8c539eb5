/*
 * Runs playlist load, expand and save requests on an IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so the static
 * is/readStatus helpers can query it from other components. LOAD reads a file through
 * Playlist.PlaylistFile, checks its age and stores the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from that one plus string-array resources, and SAVE writes it back.
 * Outcomes go out as local broadcasts. CANCEL is acted on in onStartCommand on the main thread,
 * which sets a volatile flag and cancels whichever loader or expander is active.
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

public class Radio191381_PlaylistManager extends IntentService {
	private static final String SP_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance in the process; it is replaced by a
	 * successful load, a successful expand or setLoadedPlaylist, and it is what SAVE and EXPAND
	 * work on.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set by CANCEL it is never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio191381_PlaylistManager() {
		super("Radio191381_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above 0; an intent without this extra gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Intent action specifying load
		Intent serviceIntent = new Intent(
				"com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.LOAD",
				null, context, Radio191381_PlaylistManager.class);

		// Filename extra
		serviceIntent.putExtra(
				"com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
				fileName);

		// Max playlist age
		final long MAX_AGE_MILLISECS_DEF = 0;
		serviceIntent.putExtra(
				"com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS",
				MAX_AGE_MILLISECS_DEF);

		return serviceIntent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, with the status set to
	 * match; a cancel without failure leaves the status as set by the caller. The local variable
	 * shadows the static, so the caller must store the result.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long loadTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The timestamp is taken before load, so load time does not count as age.
					// Example: start 1000, file timestamp 400, max 500 gives age 600, which is
					// STALE; a negative age, meaning a file timestamp in the future, is also
					// STALE.
					long age = loadTimestamp - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so callers without the service instance
	 * still see the last setStatus; valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app278986.Radio191381.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SP_KEY_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS,
        			PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}

	// Radio191381 calls readStatus under this name.
	static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null name skips saving and goes straight to ERROR_SAVING plus
	 * an error broadcast; on success it sets SAVED and broadcasts PLAYLIST_SAVED with the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = ((playlist == null) || (fileName == null) || ""
				.equals(fileName));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(String fileName, String loadedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", fileName);
		}
		if (loadedPlaylistId != null) {
			intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID",
					loadedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here as well as loading.
		return (PlaylistStatus.SAVING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not cancelled, so a save in progress runs on; in any other
		// status a pending or running loader is marked cancelled. A pending or running expander is
		// cancelled in every status.
		boolean stopped = PlaylistStatus.SAVING.equals(status);
		if (!stopped && (playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.LOAD".equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty file name fails at once with ERROR_LOADING.
				boolean error = ((fileName == null) || "".equals(fileName));
				if (!error) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading and outranks a loaded playlist, which
					// is then dropped without being stored or broadcast.
					error = cancelled ||
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled());
					if (error) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Notify listeners
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this successful path.
							loadedPlaylist = playlist;
							outIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", fileName);
							outIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						// Playlist not loaded
						Intent outIntent = new Intent();
						outIntent.setAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status so receivers can tell STALE, NOT_FOUND and
						// ERROR_LOADING apart.
						outIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand
				setStatus(PlaylistStatus.EXPANDING);

				// Check loaded playlist and get expander resources IDs
				String expandedPlaylistId = null;
				Playlist playlist = null;
				boolean cancelled;
				// Snapshot of the static, so the expand works on one playlist even if the static
				// is replaced meanwhile.
				Playlist loadedPlaylist = Radio191381_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					expandedPlaylistId = loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent
							.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so saving is attempted and then ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent
							.getBooleanExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					// A CANCEL received before the build starts stops the expand here.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(typesResId);
								playlistExpander.artist = loadedPlaylist.artist;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.album = loadedPlaylist.album;
								playlistExpander.description = loadedPlaylist.description;
								playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// An expander cancelled during the build discards its result.
					cancelled = ((playlistExpander != null) && playlistExpander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						return;
					}
					if (playlist != null) {
						// Order: set EXPANDED, tell AudioService, replace the static, broadcast,
						// then optionally save the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the expanded playlist, which only
						// becomes the static playlist a few lines below.
						AudioService.onPlaylistExpanded(playlist);

						// Notify listeners
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio191381_PlaylistManager.loadedPlaylist = playlist;
							outIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
						return;
					}
				}
				// Reached when there is no loaded playlist, when resources are null or when the
				// build returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.SAVE".equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static holds; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent
						.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelled by client
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service also runs onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent; there CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
