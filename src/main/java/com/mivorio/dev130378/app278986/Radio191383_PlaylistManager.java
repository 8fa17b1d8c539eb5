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
 * A Service that loads, expands and saves playlists in a background thread.
 *
 * <p>The service uses the following intents:
 * <ul>
 *	  <li><code>Intent</code> with action {@link #ACTION_LOAD} to load a
 *        playlist with the file specified in the <code>Intent</code>'s
 *        extra data (identified by the key {@link #EXTRA_FILENAME}).</li>
 *	  <li><code>Intent</code> with action {@link #ACTION_EXPAND} to expand the
 *        currently loaded playlist.</li>
 *		<li><code>Intent</code> with action {@link #ACTION_SAVE} to save a
 *        playlist to the file specified in the <code>Intent</code>'s
 *        extra data (identified by the key {@link #EXTRA_FILENAME}).</li>
 *	  <li><code>Intent</code> with action {@link #ACTION_CANCEL} to cancel the
 *        ongoing operation.</li>
 *	</ul>
 *
 * <p>After loading, saving or expanding the playlist, the <code>PlaylistManager</code>
 * service will broadcast an <code>Intent</code> corresponding to the action,
 * except when an error occurs, in which case the Intent's action will be
 * {@link #BROADCAST_ACTION_ERROR}.
 *
 * <p>The broadcast <code>Intent</code> may contain extra data:
 *  <ul>
 *	 <li>the filename of the playlist (identified with <code>EXTRA_FILENAME</code>)</li>
 * <li>the ID of the playlist (identified with <code>EXTRA_PLAYLIST_ID</code>)</li>
 * <li>the status of the operation (identified with <code>EXTRA_STATUS</code>)</li>
 *	</ul>
 *
 * <p>All <code>Intent</code>s are processed by one single background
 * thread in the order they are received.
 */
public class Radio191383_PlaylistManager extends IntentService {
	//----------------------------------------------------------------------------------------
	// Name bases
	//----------------------------------------------------------------------------------------

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.";

	/**
	 * Actions and broadcasts share one prefix but differ by suffix, so an action name never equals
	 * a broadcast name.
	 */
	private static final String BUNDLE_ID_BASE = ACTION_PREFIX + "action.";

	private static final String BROADCAST_BASE = ACTION_PREFIX;

	/**
	 * The name of the <code>SharedPreferences</code> file holding the playlist status.
	 */
	private static final String PLAYLIST_PREFERENCES = "com.mivorio.dev130378.app278986.Radio191383.PlaylistManager";

	//----------------------------------------------------------------------------------------
	// Actions
	//----------------------------------------------------------------------------------------

	/**
	 * The Intent action used to instruct the service to load a playlist
	 * from a file specified in the Intent's <code>extra</code> data
	 * (identified by the key <code>EXTRA_FILENAME</code>).
	 *
	 * <p>Input: filename of the playlist to be loaded - {@link #EXTRA_FILENAME};
	 *           optionally the maximum age allowed - {@link #EXTRA_MAX_AGE_MILLISECS}
     *
	 * <p>If the playlist's age is more than the maximum allowed age, it
	 * will not be loaded. A maximum age of zero or less disables the check.
	 *
	 * <p>Output: a broadcast with action {@link #BROADCAST_ACTION_PLAYLIST_LOADED} containing
	 *            the file name and the playlist's ID.
	 */
	public static final String ACTION_LOAD = BUNDLE_ID_BASE + "LOAD";

    /**
     * The Intent action used to instruct the service to expand the currently loaded playlist.
     */
    public static final String ACTION_EXPAND = BUNDLE_ID_BASE + "EXPAND";

    /**
	 * The Intent action used to instruct the service to save the currently
     * loaded playlist to a file specified in the Intent's <code>extra</code>
     * data (identified by the key <code>EXTRA_FILENAME</code>).
	 *
	 * <p>Input: filename of the playlist - {@link #EXTRA_FILENAME}
	 */
    public static final String ACTION_SAVE = BUNDLE_ID_BASE + "SAVE";

    /**
     * The Intent action used to instruct the service to cancel the ongoing operation.
     *
     * <p>Input: none
     */
    public static final String ACTION_CANCEL = BUNDLE_ID_BASE + "CANCEL";

	//----------------------------------------------------------------------------------------
	// Broadcasts
	//----------------------------------------------------------------------------------------

	public static final String BROADCAST_ACTION_PLAYLIST_BASE = BROADCAST_BASE + "broadcast.";

	/**
	 * The Intent action used to broadcast a message
	 * indicating that the playlist has been successfully saved to a file.
     *
     * <p>Extra input string: the file name of the saved playlist - {@link #EXTRA_FILENAME}
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PLAYLIST_BASE + "PLAYLIST_SAVED";

	/**
	 * The Intent action used to broadcast a message
	 * indicating that the playlist has been successfully loaded from a file.
     *
     * <p>Extra input string: the file name of the loaded playlist - {@link #EXTRA_FILENAME}
     * <p>Extra input string: the ID of the loaded playlist - {@link #EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PLAYLIST_BASE + "PLAYLIST_LOADED";

	/**
	 * The Intent action used to broadcast a message
	 * indicating that the playlist has NOT been loaded from a file, e.g., because
     * the local file is outdated.
     *
     * <p>Extra input string: the file name of the playlist - {@link #EXTRA_FILENAME}
     * <p>Extra input string: the status - {@link #EXTRA_STATUS}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PLAYLIST_BASE + "PLAYLIST_NOT_LOADED";

    /**
	  * The Intent action used to broadcast a message indicating an
	  * error during playlist loading, expanding or saving. The status with the details
	  * is contained in extra input string {@link #EXTRA_STATUS}.
      *
      * <p>Extra input string: the playlist's file name - {@link #EXTRA_FILENAME}
      * <p>Extra input string: the playlist's ID - {@link #EXTRA_PLAYLIST_ID}
      * <p>Extra input string: the status - {@link #EXTRA_STATUS}
	  */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PLAYLIST_BASE + "ERROR";

    /**
     * The Intent action used to broadcast a message indicating that the
     * playlist has been successfully expanded.
     *
     * <p>Extra input string: the playlist's ID - {@link #EXTRA_PLAYLIST_ID}
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PLAYLIST_BASE + "PLAYLIST_EXPANDED";

    //----------------------------------------------------------------------------------------
	// Extra data keys
	//----------------------------------------------------------------------------------------

	public static final String EXTRA_BASE = "com.mivorio.dev130378.app278986.PlaylistManager.extra.";

	/** The name of the file being loaded or saved. */
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	/** The ID of the playlist being loaded or saved. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/** The status of a playlist. */
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * The name of the <code>SharedPreferences</code> key under which
     * the current playlist status is stored.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * The maximum age of the playlist in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * The resource ID extras default to zero when absent, and getStringArray with zero throws, so
     * an expand intent must carry all four.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE +"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * The playlist to be broadcasted in the broadcast messages.
     */
    private static Playlist currentPlaylist;

	/**
	 * The number of milliseconds in one day.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 24*3600*1000;

	/**
	 * Exposes the shared prefix so other components can match this service's action and broadcast
	 * names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The playlist file used for the current load or save operation.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * The expander used for the current expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The status of the current operation.
	 */
	private volatile PlaylistStatus status;

	/**
	 * A flag that is set to true to cancel an ongoing operation.
	 */
	private volatile boolean cancelled;

    /**
     * The local broadcast manager used to send messages to the rest of the app.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * The thread name passed to IntentService identifies its single worker thread; status starts
	 * as UNKNOWN until the first operation.
	 */
	public Radio191383_PlaylistManager() {
		super("Radio191383_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an <code>Intent</code> to load a playlist.
	 *
	 * @param context
	 *  The context where the <code>Intent</code> is going to be used.
     * @param filename
     *  The name of the file where the json playlist file is stored.
     *
	 * @return A new <code>Intent</code> to be used in <code>startService()</code>.
	 */
    static Intent createLoadIntent(Context context, String filename) {
		// Setting the component makes this an explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio191383_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the staleness check, so intents built here load the
        // playlist regardless of age.
        intent.putExtra(Radio191383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file, returning null if it is older
	 * than the given maximum age or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                
             	loader.load(this, filename);
                // On cancel the status is left as it was, so the caller checks
                // playlistLoadCancelled; a failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A negative age means the file's timestamp is in the future; with the check
                // enabled that is treated as stale too.
                final long age = currentTimeMillis - loader.timestamp;
                // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms old gives STALE;
                // maxAgeMillis 0 skips this test.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // The playlist is too old, don't use it.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
        		playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException fnfExc) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioExc) {
	            ioExc.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}

    /**
     * Returns the status as recorded in the shared preferences.
     *
     * <p>This method is safe to be called from any thread since it does not
     * use the <code>status</code> member variable.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREFERENCES_KEY_STATUS))) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a partly written file is not left
		// behind by cancelling.
		if ((status != PlaylistStatus.SAVING)
				 && (loader != null)
				 && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
	 * Returns true if the playlist load operation has been cancelled.
	 */
	private boolean playlistLoadCancelled() {
		// Any of the three flags counts, because cancel may reach the loader, the expander or only
		// the service flag.
		return cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled());
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day, unlike createLoadIntent,
                // which passes zero.
                final long maxAgeMillis = intent.getLongExtra(Radio191383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading so a cancelled load reports an error even
                // if a playlist was produced.
                if (playlistLoadCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on a successful load; on failure the
                    // previous playlist stays current.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
				} else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					final String playlistId = oldPlaylist.id;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, but savePlaylist rejects it and broadcasts
	                // a save error.
	                final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This branch does not return, so after broadcasting the error the code falls
					// through with resources null and newPlaylist null, and a second error may
					// follow.
					if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
	                }

					Resources resources = (!cancelled && oldPlaylist != null) ? getResources() : null;
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
				        	final String[] stationFileNames = resources.getStringArray(filesResId);
				        	final String[] channelNames = resources.getStringArray(titlesResId);
				        	final String[] descriptions = resources.getStringArray(descriptionsResId);
				        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				        	expander.author = oldPlaylist.author;
				        	expander.imageUrl = oldPlaylist.imageUrl;
				        	expander.description = oldPlaylist.description;
				        	expander.website = oldPlaylist.website;
			                newPlaylist = expander.expand(stationFileNames, channelNames, descriptions, trackTypes).build();
						}
					}
					if ((expander != null) && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
	                    return;
	                }
					
	                if (newPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
	                    // Audio service is told with the new playlist before currentPlaylist is
	                    // switched to it.
	                    AudioService.playlistExpanded(newPlaylist);
	                    if (newPlaylist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = newPlaylist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    
			            // Saving runs on the same worker thread, so the saved broadcast follows
			            // the expanded broadcast.
			            if (saveAfter) {
	                        savePlaylist(newPlaylist, filename);
	                    }
			        } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
		            }	            
				} else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand.
	        }
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// do nothing
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
	        // onStartCommand runs on the main thread before the intent is queued, so cancel takes
	        // effect while the worker is still busy with an earlier intent.
	        cancelled = true;
	        if (loader != null) {
	        	loader.state = Playlist.PlaylistFile.State.CANCELLED;
	        }
	        if (expander != null) {
	        	expander.cancel();
	        }
            // stopSelf ends the service after queued intents are handled, which leads to
            // onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** 
     * Saves a playlist to a file. 
     */
	private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename all end with ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
		
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error report that follows for the failure paths.
                return;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
                // fall through
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;

        // The status is also written to private preferences so readStatus can see it from other
        // threads and components.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS,  status.name());
                // commit writes synchronously, so a following readStatus sees the new value.
                editor.commit();
            }
        }
	}

    /**
     * Returns true if the recorded status shows that a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the recorded status shows that a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the recorded status shows that a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // Radio191383 calls readStatus and isSavingOrExpanding under these names.
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
    static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }

	/**
	 * Broadcasts a message indicating an error during playlist loading, expanding or saving.
	 * The status with the details is contained in extra input string EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name is read from the member field, so setStatus must be called before this
	    // method.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Returns the playlist currently held by the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist currently held by the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
