/*
 * Runs playlist work as an IntentService. Load, expand and save intents are handled one at a time
 * on the service's worker thread, while a cancel intent is acted on at once in onStartCommand.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static isLoading, isSaving and isExpanding checks can read it without a service instance.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which expand and save later
 * read, so a load normally comes first. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio37064_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX =
		"com.mivorio.dev130378.app278986.Radio37064.PlaylistManager.";

    private static final String PREFERENCES_NAME =
		"com.mivorio.dev130378.app278986.Radio37064.PlaylistManager";

    static final String EXTRA_PREFIX =
			"com.mivorio.dev130378.app278986.PlaylistManager.";

    private static final String BROADCAST_PREFIX =ACTION_PREFIX+"broadcast.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX+"PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING, because an expand intent can write its result to a
     * file when asked.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING and also for EXPANDING. All three checks read the persisted status, not the
     * in-memory field, so they work from outside the service.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile. It also supplies the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    /**
     * Shared by every instance and by static callers. Successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * With no stored STATUS key the result is UNKNOWN. Otherwise the stored text, which setStatus
     * writes as an enum name, is mapped back with Enum.valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
	{
        SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (preferences == null || !preferences.contains("STATUS")) return PlaylistStatus.UNKNOWN;

		return Enum.valueOf(PlaylistStatus.class,
            preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
	}

    // Stores the status both in memory and in the shared preferences
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;

        SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putString("STATUS",status.name());
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		editor.commit();
    }

    static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,null,context,
            Radio37064_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME,filename);

		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

		return intent;
	}

    /**
     * The reader or writer in use. It is volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by a cancel intent and checked after a load and before an expansion.
     */
    private volatile boolean cancelled = false;

    public Radio37064_PlaylistManager() {
		super("Radio37064_PlaylistManager");
	}

    @Override
    public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
	{
		// A pending or running read is cancelled by setting its state. This is skipped while the
		// status is SAVING, so a write under way is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Cancel intents are handled here on the main thread rather than waiting in the queue,
        // where they would only run after the current intent ends. The intent still goes to super
        // and is queued, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) loader.state = Playlist.PlaylistFile.State.CANCELLED;

			if (expander != null) expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// 86,400,000 ms is one day, used when the extra is absent. buildLoadIntent always
			// sends 0 instead.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}

            // On failure loadPlaylist has already set a status such as NOT_FOUND, STALE or
            // ERROR_LOADING, and the NOT_LOADED broadcast below reports it.
            Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);

			// Checked after the load returns, so a cancel that arrived during the read wins over
			// whatever result the read produced.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so that receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_STATUS,status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);

			broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works from whatever the last successful load or expand left. With none, the outer
			// else reports ERROR_EXPANDING with neither filename nor id.
			Playlist downloadedPlaylist = currentPlaylist;

			Playlist playlist = null;

			if (downloadedPlaylist != null) {
				String playlistID = downloadedPlaylist.id;

				// Each resource id defaults to 0 when its extra is missing.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving needs the flag and a filename other than the empty string. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean toFile = (!"".equals(outputFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,downloadedPlaylist.id);
				} else if (downloadedPlaylist != null) {
					Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(downloadedPlaylist.id,
							downloadedPlaylist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResID);

							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(
								descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);

							// Copies the downloaded playlist's metadata onto the expander before
							// expand runs over the four arrays.
							expander.author = downloadedPlaylist.author;
							expander.description = downloadedPlaylist.description;

							expander.type = downloadedPlaylist.type;
							expander.imageUrl = downloadedPlaylist.imageUrl;

							playlist = expander.
								expand(files,titles,descriptions,trackTypes).getResult();
						}
					}
				}

				// A cancel from onStartCommand reaches the expander directly, so its flag is
				// checked before any result is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistID);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The listener is given the expanded result.
					AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the downloaded one, so a later SAVE
						// writes the expanded form.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

                    // Runs only after the EXPANDED broadcast, so receivers learn of the expansion
                    // before the save outcome.
                    if (toFile) {
                        savePlaylist(playlist,outputFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,downloadedPlaylist.id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
        } else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(
				currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
        }
	}

    /**
     * Returns null after setting NOT_FOUND, ERROR_LOADING or STALE. A cancelled read also returns
     * null, but leaves the status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // NOT_FOUND to be reported separately.
            try
			{
                // The clock is read before the file, so time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();

				loader.read(this,filename);

				if (loader.isCancelled()) return null;

				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the age
				// exceeds the limit and the status becomes STALE. With a max age of 0 the age is
				// ignored.
				long ageMilliSecs = now-loader.timestamp;

				// A negative age means the file's time lies in the future
				if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

                Playlist playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException ex)
			{
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return null;
	}

    private void savePlaylist(Playlist playlist, String filename) {
		// Missing input is reported as ERROR_SAVING before any writer is made.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing loader with the writer means onDestroy, seeing SAVING, leaves it running. A
		// cancel intent still marks it CANCELLED.
		loader = new Playlist.PlaylistFile(playlist);

		if (loader == null) return;

		try {
			loader.write(this,filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_FILENAME,filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

    /**
     * Reads the status field, so callers set the error status first, and each caller here does.
     */
    private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS,status.name());

		// Null arguments are left out, so receivers find the extra absent.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
