/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from four string-array resources, and saving it to a file. onHandleIntent picks
 * the step from the intent action, records progress through setStatus into private shared
 * preferences so that the static getStatus helpers can read it from elsewhere, and reports each
 * outcome as a local broadcast. The loaded or expanded playlist is kept in a static field that
 * later expand and save requests use. Cancellation arrives through onStartCommand on the main
 * thread and flags the running loader or expander through volatile fields.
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

public class Radio37066_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app278986.Radio37066.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app278986.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Shared across requests: set by a successful load or expand, and read by expand and save, so
	 * a save or expand before any load finds null and fails.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this service instance counts as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio37066_PlaylistManager()
	{
		super(Radio37066_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
	 * readable file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio37066_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file name is ACTION_PREFIX without its trailing dot, the same name
		// setStatus writes to. When nothing has been stored yet, UNKNOWN is returned.
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the playlist only when the file loads without error or cancellation and is not too
	 * old; in every other case it returns null and leaves the reason in the status. A cancelled
	 * load sets no status here, so it stays LOADING until onHandleIntent checks for cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before reading, so the file's age is measured from when the
				// load started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasError())
				{
					// Loaded file, now see if it's too old
					boolean tooOld = false;
					if (maxAgeMilliSecs > 0)
					{
						final long age = now - this.loader.modifiedTime;
						// A modified time in the future gives a negative age and is also treated
						// as too old. For example, with a one-hour limit (3,600,000 ms), a file
						// modified two hours earlier has an age of 7,200,000 ms and is marked
						// STALE.
						if ((age < 0) || (age > maxAgeMilliSecs))
						{
							tooOld = true;
						}
					}
					
					if (!tooOld)
					{
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// ERROR_SAVING path at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
					// Returning here keeps the error status and error broadcast below from
					// following a successful save.
					return;
				}
				catch (final IOException exc)
				{
					exc.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field copy is what broadcastError puts into EXTRA_STATUS, so callers set the status
		// before broadcasting. commit writes synchronously, so readers of getStatus see the new
		// value as soon as this returns.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Relies on setStatus having been called first, because the receiver learns the failure
		// reason only from this status name.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running read or write is marked cancelled, except while saving, so that closing the
		// service does not cut a save short.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting()))
		{
			this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		
		if ((this.expander != null) && (this.expander.isPreparing() || this.expander.isExpanding()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default limit is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, (24 * 60 * 60 * 1000));

				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after the load returns, through the service flag or
					// the loader itself. In that case the result is discarded even when a playlist
					// was read, and the status becomes CANCELLED_LOADING.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent intent2 = new Intent();
								intent2.setAction(BCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(intent2);
							}
						}
						else
						{
							final Intent intent2 = new Intent();
							intent2.setAction(BCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent2.putExtra(EXTRA_STATUS, this.status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final boolean saveAfterExpand;
					Playlist playlist2 = null;
	
					// A missing resource ID defaults to 0. All four IDs are read with
					// getStringArray, so the caller must supply each of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets the save flag through, because it is not equal to
					// "". savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander is stored in the volatile field so that a cancel
							// arriving on the main thread can call cancel on it while expand runs.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
	
								// The metadata is copied from the source playlist, so the expanded
								// playlist keeps the creator, image, annotation and info.
								final Playlist.PlaylistExpander expander = this.expander;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								playlist2 = expander.expand(files, titles, descriptions, trackTypesStrings).getPlaylist();
							}
						}
					}
	
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even when it returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist2 != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist2);
						if (playlist2 != null)
						{
							final Intent intent2 = new Intent();
							intent2.setAction(BCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist2;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
							this.broadcaster.sendBroadcast(intent2);
						}
	
						// Saving runs only after the expanded broadcast, and it uses the playlist
						// that currentPlaylist now points to.
						if (saveAfterExpand)
						{
							savePlaylist(playlist2, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself and then replaces it with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
	 * or expand is still running on the worker thread. The cancel intent is still passed on to
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Handle cancel command
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
