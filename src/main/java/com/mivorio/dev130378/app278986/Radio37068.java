/*
 * Runs a radio playlist screen: it shows the track list, drives playback through a bound
 * AudioService, and offers track info, sharing, set-as-sound and cache actions from each row's
 * context menu. The playlist is built straight from resource arrays or loaded and expanded by
 * Radio37068_PlaylistManager, whose results come back as local broadcasts and reach the service
 * through syncServicePlaylist. Service state flows back through AudioServiceReceiver, which
 * updates the title, time label, play and pause buttons and the pause blinker. Binding and
 * receiver registration happen in onStart and are undone in onStop, and several flows chain across
 * permission, settings and dialog callbacks through shared pending fields.
 */
package com.mivorio.dev130378.app278986;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio37068 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Phase of the pause blinker: false makes the next tick hide the elapsed time, true makes it
	 * show it again.
	 */
	private boolean blinkOn = false;
	// Toggles the elapsed time view while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies blinkOn and then flips it, so starting from false the label goes
			// invisible, visible, invisible. A tick that runs before the label has been looked up
			// does nothing and leaves the phase as it was.
			if (Radio37068.this.timeCurrentView != null)
			{
				if (Radio37068.this.blinkOn)
				{
					Radio37068.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					Radio37068.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}

				Radio37068.this.blinkOn = !Radio37068.this.blinkOn;
			}
		}
	});
	/**
	 * -1 means no label id yet; onCreate fills it from ColorUtils.getLabelId, and the share
	 * fallback text turns it back into a label through ColorUtils.getLabel.
	 */
	int themeId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, as in the row menu groups) and row position
	 * of a set-as-sound request that waits on a permission; -1 means none. They carry the request
	 * across the write-settings screen, the storage permission prompt and the confirm dialog, and
	 * each end of that chain resets both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle; it is saved as StatusText so the title comes back after
	 * recreation, and it is compared with no_track when playback stops.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Content of the track info dialog (id 2). onPrepareDialog fills the rows from these fields,
	 * and onSaveInstanceState and onCreate carry them across recreation so the rebuilt dialog
	 * shows the same text at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean trackInfoShowing;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as
	 * GettingTrackInfo, so after recreation the progress dialog is prepared again and the fetch
	 * restarts.
	 */
	AudioItem pendingItem;
	private AudioCacheService audioCacheService;
	/**
	 * Row to play once both the service and the list are ready, read from the AutoPlayTrack launch
	 * extra; -1 means none. autoPlayPending asks for row 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private Toast toast = null;
	private final Handler handler = new Handler();
	/**
	 * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml refuses a live stream whose uri equals this value, and the dialog then opens
	 * without server stats; the value is kept across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Replaced by applyThemeColor with a colour computed from themeColor and the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private static boolean enabled = true;
	private int lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Colour used to tint play, pause and stop and to colour the title and time text.
	 * applyThemeColor leaves the initial value in place when it is given -1 and the theme has no
	 * toolbar_theme attribute.
	 */
	private int themeColor = -536870913;
	private int toolbarColor;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set when the framework asks for a non-configuration instance, cleared again in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * refreshNeeded decides whether the options menu keeps its refresh item; progressPending
	 * remembers a request to show refresh progress that came before that item existed.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * serviceBinding is set once bindService has been called and reset only in onStop, so onStart
	 * does not start a second bind while one is pending or held.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Connection to AudioService. Once connected, the activity and the service settle on one
	 * playlist, the player bar is refreshed, and any pending auto-play starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			Playlist newPlaylist;

			// The binder must be a ServiceBinder; its serviceRef yields the service object that
			// all later calls on audioService use.
			Radio37068.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio37068.this.serviceBound = true;
			isTimeEnabled();
			Radio37068.this.refreshPlayerUi();
			// A service already paused on this playlist starts the blinker here, so the blink
			// shows without waiting for a later state broadcast.
			if (Radio37068.this.audioService != null && Radio37068.this.isCurrentPlaylist())
			{
				if (Radio37068.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (Radio37068.this.blinker != null)
					{
						Radio37068.this.blinker.start();
					}
				}
			}

			// Without a playlist of its own the activity has nothing to sync yet; auto-play then
			// waits for setupTrackList after the playlist arrives.
			if (Radio37068.this.playlist == null || Radio37068.this.audioService == null)
			{
				return;
			}

			newPlaylist = Radio37068.this.audioService.getPlaylist();
			// When the service already holds this same playlist, the activity adopts the service's
			// instance so both share one current index and state. A non-empty different playlist
			// in the service is left alone, and an empty or absent one is replaced with the
			// activity's.
			if (newPlaylist != null && newPlaylist.size() != 0)
			{
				if (Radio37068.this.playlist.isSamePlaylist(newPlaylist))
				{
					Radio37068.this.playlist = newPlaylist;
					Radio37068.this.audioService.playerType = 3;
					Radio37068.this.audioService.setCacheEnabled(false);
					isCacheEnabled();
					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter) Radio37068.this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
			}
			else
			{
				Radio37068.this.audioService.setPlaylist(Radio37068.this.playlist);
				Radio37068.this.audioService.playerType = 3;
				Radio37068.this.audioService.setCacheEnabled(false);
			}

			isCacheEnabled();
			// An explicit row wins over autoPlayPending, which plays row 0. Both requests are
			// cleared so the play happens only once.
			if (Radio37068.this.autoPlayTrack >= 0)
			{
				Radio37068.this.playTrack(Radio37068.this.autoPlayTrack);
				Radio37068.this.autoPlayTrack = -1;
				Radio37068.this.autoPlayPending = false;
			}
			else if (Radio37068.this.autoPlayPending)
			{
				Radio37068.this.playTrack(0);
				Radio37068.this.autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag drops here; audioService keeps its last reference until onDestroy.
			Radio37068.this.serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService, which the row menu cache actions and CacheSyncTask call
	 * directly while it is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			Radio37068.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio37068.this.cacheBound = true;
			// switchFile points the service at audio_cache.dat, then mergeAndDelete folds this
			// screen's Radio37068_cache.dat into it and removes that file.
			Radio37068.this.audioCacheService.switchFile("audio_cache.dat");
			Radio37068.this.audioCacheService.mergeAndDelete("Radio37068_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Radio37068.this.cacheBound = false;
			// Losing the cache service also drops the player controller.
			Radio37068.this.playerController = null;
			isCacheEnabled();
		}
	};
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlayerController playerController;
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The loop reposts itself only while isPlaying, so it ends on its own at pause or stop
			// and refreshPlayerUi starts it again. A position of -1 shows 0:00.
			if (Radio37068.this.audioService != null)
			{
				int position;

				// With a seek bar both the bar and the label move and the repost goes through the
				// bar; without one only the label updates and the repost goes through
				// timeCurrentView.
				if (Radio37068.this.seekBar != null)
				{
					position = Radio37068.this.audioService.getPosition();
					if (position != -1)
					{
						Radio37068.this.seekBar.setProgress(position);
						Radio37068.this.setTimeText(TimeFormatter.format(position));
					}
					else
					{
						Radio37068.this.seekBar.setProgress(position);
						Radio37068.this.setTimeText("0:00");
					}

					if (Radio37068.this.audioService.isPlaying())
					{
						Radio37068.this.seekBar.postDelayed(Radio37068.this.progressUpdater, 1000L);
					}

					return;
				}

				isTimeEnabled();
				position = Radio37068.this.audioService.getPosition();
				if (position != -1)
				{
					Radio37068.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					Radio37068.this.setTimeText("0:00");
				}

				if (Radio37068.this.audioService.isPlaying())
				{
					Radio37068.this.timeCurrentView.postDelayed(Radio37068.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this player: seek bar off, time label on, now-playing text on,
	 * cache off.
	 */
	private static boolean isSeekEnabled()
	{
		return false;
	}

	private static boolean isTimeEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Repeat mode given to each playlist adopted from the playlist manager.
	 */
	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the path
	 * the service gives for that name exists; a null or empty name never reaches the file system.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds share text for an item: the title with artist, album and year in brackets, then the
	 * uri for remote items; with no title, the bare uri. For title Song, artist Band, no album,
	 * year 1999 and remote uri u, the name is "Song (Band, 1999) u". The name always goes through
	 * the listening_to string, so a null item gives that string with an empty name.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String trackName;

		trackName = "";
		if (item != null)
		{
			String itemTitle;

			itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist;
				String album;
				String year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;

				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// Only non-empty parts are joined with ", ", so no empty brackets or doubled
				// commas appear; artist and year alone give "(Band, 1999)", album alone gives
				// "(Album)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String title;

					title = itemTitle + " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						String str;

						str = title + album;
						if (hasYear)
						{
							str += ", " + year;
						}

						title = str;
					}
					else if (hasYear)
					{
						title += year;
					}

					itemTitle = title + ")";
				}

				if (item.isRemote())
				{
					// itemTitle is non-empty on this path, so the uri always follows a single
					// space.
					trackName = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				}
				else
				{
					trackName = itemTitle;
				}
			}
			else
			{
				String name;

				name = item.uri;
				if (name != null && name.length() > 0)
				{
					trackName = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Handles a set-as-sound request once settings write access is settled. Request types 1, 2 and
	 * 3 map to setAsSound types 1, 2 and 4, the ringtone, notification and alarm codes of
	 * getSoundTypeName. Without the storage permission, the request type doubles as the permission
	 * request code, which onRequestPermissionsResult maps back to the same types.
	 */
	private void setSoundWithPermission(int level1, final int level2)
	{
		this.pendingSoundType = level1;
		this.pendingTrackIndex = level2;
		// checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When the system says a rationale is due, the reason is shown first; only the
			// positive button goes on to the permission request, and any other answer or a cancel
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// -1 is DialogInterface.BUTTON_POSITIVE; the negative button shares
							// this listener and lands in default.
							case -1:
							{
								ActivityCompat.requestPermissions(Radio37068.this, new String[]
									{
										"android.permission.WRITE_EXTERNAL_STORAGE"
									}, Radio37068.this.pendingSoundType);
								break;
							}

							default:
							{
								Radio37068.this.pendingSoundType = -1;
								Radio37068.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio37068.this.pendingSoundType = -1;
						Radio37068.this.pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
				{
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, level1);
			}
		}
		else
		{
			// Permission already held: the request runs at once and the pending fields are
			// cleared. A type outside 1 to 3 does nothing.
			switch (level1)
			{
				case 1:
				{
					this.setAsSound(level2, 1);
					break;
				}

				case 2:
				{
					this.setAsSound(level2, 2);
					break;
				}

				case 3:
				{
					this.setAsSound(level2, 4);
					break;
				}
			}

			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
	 * milliseconds for the manager to judge the saved copy. The outcome comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.action.LOAD", null, this, Radio37068_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37068_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Completes a live stream info fetch: the task and pending item are cleared at once, then the
	 * progress dialog is swapped for the info dialog. With server stats the title gets the stream
	 * title after a blank line and the Shoutcast row lists status, listeners and bitrate; artist,
	 * album and year are always emptied on this path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		this.infoTask = null;
		this.pendingItem = null;
		// The handler is created with the activity on the main thread, so posting keeps the dialog
		// work on that thread whichever thread calls back.
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog discards the managed progress dialog, so a later showDialog(3)
					// builds a fresh one and runs onPrepareDialog again.
					Radio37068.this.removeDialog(3);
					Radio37068.this.trackInfoShoutcast = "";
					// StreamInfo.empty() is compared by identity; that shared value means no stats
					// were fetched.
					if (info != null && info != StreamInfo.empty())
					{
						String metadata;
						String newline;

						newline = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0)
						{
							Radio37068.this.trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
						}
						else
						{
							Radio37068.this.trackInfoTitle = item.title;
						}

						metadata = "";
						// A status of 0 reads as offline, any other value as online.
						metadata = metadata + (info.status != 0 ? Radio37068.this.getString(R.string.metadata_status_online) : Radio37068.this.getString(R.string.metadata_status_offline)) + newline;
						metadata += Radio37068.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						metadata += Radio37068.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						metadata += Radio37068.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						metadata += Radio37068.this.getString(R.string.metadata_bitrate, info.bitrate);
						Radio37068.this.trackInfoShoutcast = metadata;
					}
					else
					{
						Radio37068.this.trackInfoTitle = item.title;
					}

					Radio37068.this.trackInfoArtist = "";
					Radio37068.this.trackInfoAlbum = "";
					Radio37068.this.trackInfoYear = "";
					Radio37068.this.trackInfoDescription = item.description;
					Radio37068.this.trackInfoScrollY = 0;
					Radio37068.this.trackInfoShowing = true;
					// trackInfoShowing is set before showDialog because onPrepareDialog fills the
					// rows only while it is true.
					Radio37068.this.showDialog(2);
					Radio37068.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The helper files' names for showTrackInfo and for three statements of its twin code.
	void extractTrackInfo(AudioItem item, StreamInfo info) { showTrackInfo(item, info); }
	void dismissLoadingDialog() { pendingItem = null; }
	void showShareItem() { trackInfoScrollY = 0; }
	void showTrackInfoIfActive() { infoTask = null; }

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which can be
	 * separate objects, and saves it under PLAYLIST_MODE so getPlaylistMode prefers it on later
	 * builds. commit writes synchronously. A toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist audioPlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}

		if (this.audioService != null)
		{
			audioPlaylist = this.audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}

		prefs = this.getPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service is told through setRepeatMode, the activity's
	 * playlist takes the mode directly, and the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		prefs = this.getPrefs();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
	 * uri passes.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play and pause swap visibility: pause shows only while playing and this activity's playlist
	 * is the service's, play shows otherwise. Each button is looked up on first use.
	 */
	private void updateControls(boolean playing)
	{
		boolean show;

		show = playing && this.isCurrentPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (show)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (show)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Used when Settings.System.canWrite is false: after confirmation it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the request from the pending fields.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
	{
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case -1:
					{
						Radio37068.this.startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS").setData(Uri.parse("package:com.mivorio.dev130378.app278986")), 50);
						break;
					}

					default:
					{
						Radio37068.this.pendingSoundType = -1;
						Radio37068.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Radio37068.this.pendingSoundType = -1;
				Radio37068.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * color is the toolbar text colour, or -1 to derive it: the toolbar_theme attribute names a
	 * swatch whose foreground colour is used. accentColor then starts as themeColor and is refined
	 * from the same swatch. The colour finally tints play, pause and stop and colours the title
	 * and time text.
	 */
	private void applyThemeColor(int color)
	{
		ImageView pauseView;
		ImageView playView;
		ImageView stopView;
		TextView timeView;
		TextView titleView;

		if (color != -1)
		{
			this.themeColor = color;
		}
		else
		{
			int themeId;

			themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int swatchColor;

				swatchColor = ThemeUtils.getToolbarTheme(this, themeId);
				color = ThemeUtils.getForegroundColor(swatchColor);
				this.themeColor = color;
			}
		}

		this.accentColor = this.themeColor;
		int swatchId;

		swatchId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (swatchId != 0)
		{
			int swatchColor;

			swatchColor = ThemeUtils.getToolbarTheme(this, swatchId);
			this.accentColor = ThemeUtils.getAccentColor(swatchColor, this.themeColor);
		}

		playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(this.themeColor);
		}

		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(this.themeColor);
		}

		stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks the preconditions for setting a track as a system sound and hands the work to
	 * SetRingtoneService with the item, the playlist folder and the type (1, 2 or 4). External
	 * storage must be mounted, the row valid, the item not a live stream, and a ringtone needs
	 * telephony; each failure shows its own toast. The outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int track, int type)
	{
		AudioItem item;
		Intent intent;

		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				item = null;
				if (this.playlist.isValidIndex(track))
				{
					item = this.playlist.getItem(track);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeName throws for any type other than 1, 2 or 4, so callers
						// must pass one of those.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time label on first use; the same cached reference is what the blinker and the
	 * progress loop use.
	 */
	private void setTimeText(String timeText)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Plays row i: the row becomes the playlist's current index, then the service gets the
	 * playlist and a play intent with TRACK_INDEX. Nothing plays if the adapter has no item at i
	 * or the service reference is still null.
	 */
	private void playTrack(int i)
	{
		PlaylistAdapter adapter;
		AudioItem item;

		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(i);
		}

		// The item comes from the adapter, so a row missing there stops the play even though the
		// playlist index has already moved.
		adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(i);
		}

		if (item == null)
		{
			return;
		}

		if (this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			// playerType 3 matches the PLAYER_TYPE extra that this activity sends with its play
			// and start intents.
			this.audioService.playerType = 3;
			this.audioService.setCacheEnabled(false);
			Intent intent;

			intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing trackTitleView makes refreshPlayerUi treat the title as unset and fill it
			// from the service's now-playing text.
			this.trackTitleView = null;
			// startService alone delivers the play; binding again is needed only when the
			// connection flag has dropped, and onServiceConnected then refreshes the player bar.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, 1);
			}
			else
			{
				this.refreshPlayerUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the title can still be restored
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps setAsSound type codes to display names: 1 ringtone, 2 notification sound, 4 alarm
	 * sound. Any other value, including 3, throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id;

		switch (soundType)
		{
			case 1:
			{
				id = R.string.ringtone;
				break;
			}

			case 2:
			{
				id = R.string.notification_sound;
				break;
			}

			case 4:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return this.getString(id);
	}

	/**
	 * Evaluates to radio_event.
	 */
	private static String analyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. A bare playlist with
	 * path, automatic expand mode, the saved or current shuffle mode and repeat off is handed over
	 * through setCurrentPlaylist before the EXPAND intent starts. The intent names the four
	 * resource arrays and asks for a save afterwards, and refresh progress stays on until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio37068_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio37068/radio_playlist_278986_130378_37068";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio37068_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio37068_track_files);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio37068_track_titles);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio37068_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio37068_track_types);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37068_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list and runs deferred auto-play. The adapter is created once
	 * and afterwards only receives the new playlist, and the list scrolls back to listIndex saved
	 * by savePosition, 0 when absent.
	 */
	private void setupTrackList()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio37068));
		}
		else
		{
			PlaylistAdapter existingAdapter;

			existingAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (existingAdapter != null)
			{
				existingAdapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs;
		int pos;

		prefs = this.getPreferences(0);
		if (prefs != null)
		{
			pos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(pos);
			}
		}

		if (this.playlist != null)
		{
			if (this.audioService != null)
			{
				boolean isSamePlaylist;

				// Auto-play only takes over when the service is stopped, or paused on a different
				// playlist, so a track already playing or paused on this playlist is not
				// restarted. autoPlayTrack is cleared either way; autoPlayPending is cleared once
				// handled, and with neither request the method returns early.
				if (this.autoPlayTrack >= 0)
				{
					isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					{
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				}
				else if (this.autoPlayPending)
				{
					isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					{
						this.playTrack(0);
					}
				}
				else
				{
					return;
				}

				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE; savePosition and
	 * setupTrackList use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", 0);
	}

	/**
	 * The mode saved under PLAYLIST_MODE comes first, then this playlist's, then the service's,
	 * and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode;
		String saved;

		mode = null;
		saved = this.getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant.
		if (saved != null)
		{
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row as listIndex, with NO_POSITION (-1) saved as 0, plus the
	 * playlist's state name and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePosition()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int pos;

		if (this.layoutManager != null)
		{
			pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			prefs = this.getPreferences(0);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service reference is set and its playlist is the same playlist as the
	 * activity's, as isSamePlaylist decides; the receivers and the prev and next buttons use this
	 * to ignore or redirect actions for another playlist.
	 */
	private boolean isCurrentPlaylist()
	{
		boolean track;

		track = false;
		if (this.audioService != null)
		{
			if (this.playlist != null)
			{
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				{
					track = true;
				}
			}
		}

		return track;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * getSystemService("phone") gives the TelephonyManager, and phone type 0 is PHONE_TYPE_NONE.
	 * Only a device reporting no phone radio gives false; a missing manager counts as telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Until the refresh item is in the menu, progressPending makes onCreateOptionsMenu call this
	 * again once the item exists; the flag also survives recreation.
	 */
	private void showRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.b(this.refreshItem);
			this.progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}

	/**
	 * progressPending is cleared in every case, so a later menu build does not bring the progress
	 * back.
	 */
	private void hideRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.a(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Syncs the player bar with the service, only for this playlist. While the service is active
	 * it sets the title if unset, shows the position (-1 as 0:00) and, while playing, starts the
	 * one-second progressUpdater loop; otherwise it shows 0:00. The buttons follow isPlaying.
	 */
	private void refreshPlayerUi()
	{
		String label;
		int position;

		if (this.audioService != null && this.isCurrentPlaylist())
		{
			if (this.audioService.isActive())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				position = this.audioService.getPosition();
				if (position != -1)
				{
					label = TimeFormatter.format(position);
				}
				else
				{
					label = "0:00";
				}

				this.setTimeText(label);
				if (this.audioService.isPlaying() && this.timeCurrentView != null)
				{
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else
			{
				this.setTimeText("0:00");
			}

			this.updateControls(this.audioService.isPlaying());
		}
	}

	/**
	 * Saves the current playlist to the JSON file through the manager service. The playlist
	 * travels through setCurrentPlaylist, set before the SAVE intent starts, and the reply is
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.action.SAVE", null, this, Radio37068_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37068_playlist.json");
		Radio37068_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing changes without a service or a new playlist.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist;

			oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.isDebugEnabled();
				// Index carry-over runs only when the service's playlist does not match the
				// activity's. Inside that branch, an old playlist that is not the same playlist as
				// the new one makes the method return without touching the service.
				if (!oldPlaylist.matches(this.playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The old index is kept when it still points at the service's current item;
					// otherwise that item is looked up in the new list, first as an item and then
					// by uri. Example: old index -1, service playing uri u, and u found at row 4
					// only by uri, gives row 4. An index that is invalid in the new list is not
					// applied.
					int newTrackIndex = oldPlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem()))
					{
						AudioItem track = this.audioService.getCurrentItem();
						if (track != null)
						{
							// Look the current track up in the new list by item, then by uri
							newTrackIndex = newPlaylist.indexOf(track);
							if (newTrackIndex == -1)
							{
								newTrackIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// Whenever the service had a playlist, the new one copies the service's playback
				// state so the state survives the swap.
				newPlaylist.state = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * A negative position is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		this.playTrack(position);
		analyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected reads back. Ringtone also requires telephony.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item;

		item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled && this.hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio37068_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access is now granted and a request is pending, it moves on to the storage permission step;
	 * if access is still missing, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1)
				{
					this.setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar. Play pushes the playlist and starts the play action at the current
	 * index, 0 without a playlist; pause and stop send their actions. Prev and next go to the
	 * service only when it plays this playlist; otherwise they just move this playlist's index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		int id;
		Intent intent;

		if (view == null)
		{
			return;
		}

		id = view.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isCurrentPlaylist is true only with a service reference, so audioService is non-null
			// here.
			if (isCurrentPlaylist())
			{
				intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter;

				adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylist())
			{
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceSource.MANUAL);
				RecyclerView.Adapter adapter;

				adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode;

			// A null playlist or repeat mode starts the cycle from OFF: OFF goes to ONE_TRACK,
			// ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
			mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The switch starts from this playlist's current mode, so each tap moves to the next one.
			switch (mode)
			{
				case OFF:
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Dispatches row menu actions by group id, with the item id as the row position. An item id of
	 * -1 or an unknown group goes to the superclass. Sound actions check their enabled flag, then
	 * go straight to setSoundWithPermission when settings can be written, or through
	 * requestWriteSettingsPermission first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId;
		int groupId;

		itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		groupId = menuItem.getGroupId();
		switch (groupId)
		{
			case 1:
			{
				if (!this.ringtoneEnabled)
				{
					break;
				}

				if (this.canWriteSettings())
				{
					this.setSoundWithPermission(1, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(1, itemId);
				}

				break;
			}

			case 2:
			{
				if (!this.notificationEnabled)
				{
					break;
				}

				if (this.canWriteSettings())
				{
					this.setSoundWithPermission(2, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(2, itemId);
				}

				break;
			}

			case 3:
			{
				if (!this.alarmEnabled)
				{
					break;
				}

				if (this.canWriteSettings())
				{
					this.setSoundWithPermission(3, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(3, itemId);
				}

				break;
			}

			case 4:
			{
				if (this.shareEnabled)
				{
					Intent intent;
					AudioItem track;
					String item;

					// A null intent after this block means a toast was shown and no share starts.
					intent = null;
					track = null;
					if (this.playlist != null)
					{
						track = this.playlist.getItem(itemId);
						if (track != null)
						{
							item = this.formatNowPlaying(track);
							if (item.length() == 0)
							{
								// When the formatted text is empty, the fallback names the app
								// label from themeId.
								item = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", item);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						this.startActivity(intent);
						return true;
					}
					else
					{
						break;
					}
				}

				break;
			}

			case 6:
			{
				AudioItem item;
				if (this.playlist != null)
				{
					item = this.playlist.getItem(itemId);
					if (item != null)
					{
						item.type.isLiveStream();
						this.pendingItem = item;
						// Showing the progress dialog makes onPrepareDialog for id 3 start the
						// fetch for pendingItem.
						this.showDialog(3);
					}
				}

				break;
			}

			// Groups 11 to 19 do not come from onCreateItemMenu. Group 11 downloads a file and
			// then plays it: a PLAY intent for this row, wrapped as a PendingIntent, goes to the
			// cache service as the action to fire once the download succeeds.
			case 11:
			{
				if (this.playlist != null)
				{
					final AudioItem item;

					item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode;
						Playlist currentPlaylist;
						String title;
						Intent intent;
						Intent loadIntent;
						PendingIntent successIntent;

						// Each PendingIntent gets its own request code from IdGenerator, so
						// intents for different rows that differ only in extras are not merged
						// into one.
						requestCode = IdGenerator.nextId();
						currentPlaylist = this.playlist;
						title = item.title;
						intent = new Intent("com.mivorio.dev130378.app278986.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX", Radio37068_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false)
						{
							// An empty title is left out of the intent.
							intent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", title);
						}

						loadIntent = Radio37068_PlaylistManager.createLoadIntent(this, "Radio37068_playlist.json");
						// The PLAY intent also carries a PendingIntent that reloads the saved
						// playlist JSON through the manager.
						intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						successIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (successIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download starts through a DOWNLOAD intent with AUTOPLAY set.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.startDownload(item.uri, false, true, successIntent);
							}
							else
							{
								Intent serviceIntent;

								serviceIntent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", successIntent);
								this.startService(serviceIntent);
							}

							analyticsEventName();
							this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					// Returns true for any row once a playlist exists, even when the item was not
					// downloadable.
					return true;
				}

				break;
			}

			// Group 12 downloads without playing, again directly or through an intent with
			// AUTOPLAY false; only downloadable, non-live items qualify.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem item;

					item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.downloadFile(item.uri);
						}
						else
						{
							Intent intent;

							intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
							this.startService(intent);
						}

						return true;
					}
				}

				break;
			}

			// Group 13 stops a running download and needs the cache service bound.
			case 13:
			{
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem item;

					item = this.playlist.getItem(itemId);
					if (item != null)
					{
						this.audioCacheService.stopDownload(item.uri);
						return true;
					}
				}

				break;
			}

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
			{
				this.playTrack(itemId);
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			// Group 16 pauses and 17 stops, but only when the row is the service's current track
			// on this playlist; otherwise the case breaks and the method still returns true.
			case 16:
			case 17:
			{
				if (this.audioService != null && this.playlist != null)
				{
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
						this.audioService.setCacheEnabled(false);
						Intent intent;

						intent = new Intent(groupId == 17 ? this.audioService.getStopAction() : this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
						return true;
					}
				}

				break;
			}

			// Group 18 resets a row's saved progress to 0, first stopping playback if the row is
			// the current track; the list redraws when anything changed.
			case 18:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean cached;

					cached = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
						this.audioService.setCacheEnabled(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null)
						{
							this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
						}

						cached = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
						cached = true;
					}

					if (cached)
					{
						RecyclerView.Adapter adapter;

						adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Group 19 deletes the cached file, directly or through a DELETE intent.
			case 19:
			{
				if (this.playlist != null)
				{
					AudioItem item;

					item = this.playlist.getItem(itemId);
					if (item != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent intent;

							intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item.uri);
							this.startService(intent);
						}

						return true;
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Sets up the screen and starts getting the playlist. Controls are inflated from a stub,
	 * buttons wired, the list given a linear layout and saved dialog and title state restored.
	 * With the manager idle, an expandable playlist is loaded from JSON and any other is built
	 * straight from the resource arrays; with the manager busy, its broadcast delivers the
	 * playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio37068_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With -1 (View.NO_ID) the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
			
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (this.themeId == -1)
		{
			this.themeId = ColorUtils.getLabelId(this);
		}
		
		boolean showTrackInfo;
		showTrackInfo = false;
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = showTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item also makes showTrackInfo true, so a playlist load started
			// below asks for max age 0.
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
			{
				showTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent;
		intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		if (!Radio37068_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio37068_track_types, R.array.Radio37068_track_files);
			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// A saved playlist up to 86400000 ms (one day) old is accepted, but 0 is passed
				// while a track info dialog is showing or pending.
				this.loadPlaylist(!this.trackInfoShowing && !showTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander;

				expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio37068/radio_playlist_278986_130378_37068";
				expander = expander.loadFromResources(this, R.array.Radio37068_track_files, R.array.Radio37068_track_titles, R.array.Radio37068_track_descriptions, R.array.Radio37068_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				// Built directly, so no manager broadcast follows; setupTrackList attaches it here
				// instead.
				this.playlist = expander.build();
				this.setupTrackList();
			}
		}
		else
		{
			// Recreation restores these flags from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio37068_track_types, R.array.Radio37068_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if (Radio37068_PlaylistManager.isExpanding(this))
			{
				this.showRefreshProgress();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this
		// screen.
		this.setVolumeControlStream(3);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the colour from the theme until onToolbarSwatchReady
		// supplies one.
		this.applyThemeColor(-1);
	}

	/**
	 * Creates the managed dialogs: 2 is the track info view, whose OK and cancel clear
	 * trackInfoShowing; 3 is an indeterminate progress dialog whose cancel stops the info task.
	 * Their content is filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case 2:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						Radio37068.this.trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						Radio37068.this.trackInfoShowing = false;
					}
				}).create();
				return dialog;
			}

			case 3:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling acts only while a task runs; removeDialog then makes the next
						// showDialog(3) build a new dialog.
						if (Radio37068.this.infoTask != null)
						{
							Radio37068.this.infoTask.cancel(true);
							Radio37068.this.infoTask = null;
							Radio37068.this.pendingItem = null;
							Radio37068.this.removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * With showShareAction the share item is forced onto the toolbar with an icon. The refresh
	 * item stays only while refreshNeeded holds, and a progress request made before the menu
	 * existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;
		MenuInflater inflater;

		inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction)
		{
			MenuItem share;

			share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				this.showRefreshProgress();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch and drops references before the activity goes away.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Share text comes from the service when it is active: the listening_to line for its
	 * now-playing text unless that is empty or no_track, then the uri of a remote item. Otherwise
	 * the playlist's current item is formatted. An empty result falls back to the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String shareText = "";
				String trackName;

				if (this.audioService != null && this.audioService.isActive())
				{
					trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackName);
					}

					AudioItem audio;

					audio = this.audioService.getCurrentItem();
					if (audio != null && audio.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += audio.uri;
					}
				}
				else
				{
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						trackName = this.formatNowPlaying(this.playlist.getCurrentItem());
						if (trackName.length() > 0)
						{
							shareText = trackName;
						}
					}
				}

				if (shareText.length() == 0)
				{
					shareText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.themeId));
				}

				Intent intent;
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent stopIntent;
					stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				savePosition();
				this.expandPlaylist();
				analyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Shuffle choices leave handled false, so the superclass also receives the item after
			// the mode is set.
			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one the item goes on to the superclass.
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List position and track state are saved each time the activity leaves the foreground.
		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For id 2 it fills the title and shows each of
	 * the artist, album, year, Shoutcast and description rows only when its text is non-empty; for
	 * id 3 it starts the info fetch for pendingItem, or removes the progress dialog when there is
	 * none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (this.trackInfoShowing && this.trackInfoView != null)
			{
				TextView titleView;

				titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows track_has_no_title.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View line;
				View row;
				TextView valueView;

				// Artist row
				row = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (row != null)
					{
						row.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null)
					{
						row.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				// Album row
				row = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (row != null)
					{
						row.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null)
					{
						row.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				// Year row
				row = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (row != null)
					{
						row.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null)
					{
						row.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				// Shoutcast info row
				row = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (row != null)
					{
						row.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (row != null)
					{
						row.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				// Description row
				row = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (row != null)
					{
						row.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (valueView != null)
					{
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView;

						scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the view has been laid out
							// with its new text.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (row != null)
					{
						row.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			if (this.pendingItem != null)
			{
				final AudioItem item;
				item = this.pendingItem;
				// Live streams query the server with ShoutcastInfoTask unless their uri equals
				// lastBadHtml; then the info dialog opens at once without server stats.
				if (item.type.isLiveStream())
				{
					if (this.isNewBadHtml(item.uri))
					{
						ShoutcastInfoTask shoutcastTask;

						this.pendingItem = item;
						shoutcastTask = new ShoutcastInfoTask(new StreamInfoCallback()
						{
							@Override
							public final void onStreamInfoComplete(StreamInfo info)
							{
								Radio37068.this.showTrackInfo(item, info);
							}
						});
						this.infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
						return;
					}

					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}

				// Other items read tags from the file. The callback clears the fetch state and
				// posts the dialog switch to the main thread; a null result shows an error toast
				// instead of the dialog.
				this.pendingItem = item;
				final TrackInfoCallback callback;
				callback = new TrackInfoCallback()
				{
					@Override
					public final void onTrackInfoComplete(final AssetMetadata result)
					{
						Runnable showResult;

						infoTask = null;
						pendingItem = null;
						showResult = new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								if (result != null)
								{
									String title;

									title = result.getTitle();
									if (title != null && title.length() > 0)
									{
										// The fetched title and description win when non-empty;
										// otherwise the item's own values are used.
										trackInfoTitle = title;
									}
									else
									{
										trackInfoTitle = item.title;
									}

									trackInfoDescription = result.getDescription();
									if (trackInfoDescription == null || trackInfoDescription.length() == 0)
									{
										trackInfoDescription = item.description;
									}

									trackInfoArtist = result.getArtist();
									trackInfoAlbum = result.getAlbum();
									trackInfoYear = result.getYear();
									trackInfoShoutcast = "";
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
								else
								{
									Toast.makeText(Radio37068.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
								}
							}
						};

						if (handler != null)
						{
							handler.post(showResult);
						}
					}
				};
				// Assets are opened by name under the playlist folder when one is set. For folder
				// radio and uri a.mp3 the asset opened is radio/a.mp3.
				if (item.isAsset())
				{
					this.infoTask = new AssetInfoTask(callback);
					try
					{
						String name;
						name = item.uri;
						if (this.playlist != null && this.playlist.folder != null && !"".equals(playlist.folder))
						{
							name = playlist.folder + "/" + name;
						}
						((AssetInfoTask) this.infoTask).execute(new AssetFileDescriptor[] {this.getAssets().openFd(name)});
					}
					catch (IOException e)
					{
						// A missing or unreadable asset clears the fetch state and posts a toast
						// naming the last path part of the uri, then removes the progress dialog.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									File trackFile;

									trackFile = new File(item.uri);
									Toast.makeText(Radio37068.this, Radio37068.this.getString(R.string.error_getting_track_info_from_asset, trackFile.getName()), Toast.LENGTH_LONG).show();
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				else
				{
					this.infoTask = new StreamInfoTask(callback);
					((StreamInfoTask) this.infoTask).execute(new String[] {item.uri});
				}
				return;
			}
			else if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Radio37068.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Request codes 1, 2 and 3 are sound types from setSoundWithPermission; a grant maps them to
	 * setAsSound types 1, 2 and 4 for the row in pendingTrackIndex. The pending request is cleared
	 * whatever the result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 1);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 2);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSound(this.pendingTrackIndex, 4);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back from the background, an expandable playlist is refreshed by the manager's
		// stored status: EXPANDED expands again from resources, SAVED reloads the JSON accepting
		// up to one day of age, any other status does nothing.
		if (this.playlistExpandable)
		{
			PlaylistStatus status;
			AdManager.reset();
			status = Radio37068_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		final Object result;

		this.retainingInstance = true;
		result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * Saves the fetch in progress and the info dialog's content. The scroll offset is read from
	 * the live view only while the dialog shows; otherwise the key is left out and onCreate reads
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null)
		{
			View scrollView;

			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with a START intent and player type 3, and to the cache service, both
	 * with flag 1 (BIND_AUTO_CREATE) so each service is created if needed. The three receivers are
	 * registered with LocalBroadcastManager only when not already held; onStop unregisters and
	 * nulls them, so the next onStart registers them again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent;
			intent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, 1);
		}

		// The cache service is bound as well, for the cache actions of the row menus and the cache
		// files set in cacheConnection.
		if (!this.cacheBound)
		{
			this.bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
		}

		IntentFilter filter;
		if (this.audioReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes at once with whatever service reference remains; a new connection refreshes
		// again when it arrives.
		this.refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds both services, unregisters the receivers and hides refresh progress.
	 * The title and seek bar references are cleared so they are looked up again after a restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Radio37068_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound)
		{
			// unbindService does not call onServiceDisconnected, so both flags are reset here.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// swatchColor -1 means no swatch, so only the text colour is applied; a textColor of -1 in
		// turn makes applyThemeColor derive the colour from the theme.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout;
			controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with playback. activity
	 * must be assigned before execute. The result is whether any entry changed, and onPostExecute
	 * then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio37068 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean wifiOnly, mobileOnly;
			boolean changes = false;
			boolean isPlaying;
			Playlist playlist;

			playlist = this.activity.playlist;
			if (playlist != null && this.activity.audioCacheService != null)
			{
				// The two NetworkState answers gate the rest: isCacheAllowed decides whether a
				// downloaded file may stay marked, isDownloadAllowed whether queued downloads
				// start.
				wifiOnly = NetworkState.isCacheAllowed();
				mobileOnly = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null)
				{
					AudioItem currentItem;

					// isPlaying here means the service holds this playlist, not that audio is
					// running; for another playlist the current item is AudioItem.none(), so no
					// row matches it.
					isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					if (isPlaying)
					{
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.none();
					}

					// The loop stops early once the task is cancelled.
					for (int i = 0, count = this.activity.playlist.size(); i < count && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);

							if (this.activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A set downloaded flag is cleared unless caching is allowed and
								// the file still exists; a DOWNLOADED state without the flag gets
								// the flag back when both hold, or falls to NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!(wifiOnly && this.activity.cacheFileExists(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setItemFlag(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiOnly && this.activity.cacheFileExists(cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changes = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads are started when isDownloadAllowed is true.
								if (mobileOnly && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaying || !current)
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}

							// Mirror the service's playback state on the current item
							if (isPlaying && current)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changes = true;
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; rows that need no change
					// continue before changes is set.
					for (int i = 0, count = this.activity.playlist.size(); i < count && !this.isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (this.activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (wifiOnly && this.activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}

									this.activity.audioCacheService.setItemFlag(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiOnly && this.activity.cacheFileExists(cacheItem.fileName))
									{
										this.activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}

								changes = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService service = this.activity.audioCacheService;
			}

			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changes;
			changes = ((Boolean) result).booleanValue();
			if (!this.isCancelled() && changes && this.activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter;
				adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the player bar. Every broadcast is ignored while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String stateName, text;

			action = intent.getAction();
			if (!Radio37068.this.isCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action))
			{
				stateName = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name. Preparing shows pause and
				// resets time to 0:00; Playing refreshes and restarts the progress loop; Stopped
				// resets bar and time and clears a real title; Paused shows play and starts the
				// blinker. The list redraws after any state.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (Radio37068.this.audioService != null)
						{
							Radio37068.this.setTrackTitle(Radio37068.this.audioService.getNowPlayingText());
						}

						Radio37068.this.updateControls(true);
						if (Radio37068.this.blinker != null && timeCurrentView != null)
						{
							Radio37068.this.blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						Radio37068.this.setTimeText("0:00");
						break;
					}

					case Playing:
					{
						isSeekEnabled();
						isTimeEnabled();
						Radio37068.this.refreshPlayerUi();
						Radio37068.this.updateControls(true);
						if (Radio37068.this.blinker != null && timeCurrentView != null)
						{
							Radio37068.this.blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) Radio37068.this.findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						Radio37068.this.setTimeText("0:00");
						Radio37068.this.updateControls(false);
						if (Radio37068.this.blinker != null && timeCurrentView != null)
						{
							Radio37068.this.blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A title equal to no_track is kept; any other text is cleared.
						if (Radio37068.this.statusText != null && !Radio37068.this.statusText.equals(Radio37068.this.getString(R.string.no_track)))
						{
							Radio37068.this.setTrackTitle("");
						}
						break;
					}

					case Paused:
					{
						Radio37068.this.updateControls(false);
						if (Radio37068.this.blinker != null)
						{
							Radio37068.this.blinker.start();
						}
						break;
					}

					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter;
				adapter = Radio37068.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}
			else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position arrives in SEEK_POSITION, 0 when missing.
				if (seekBar != null)
				{
					int position;
					position = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Radio37068.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					isTimeEnabled();
					int position = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
					Radio37068.this.setTimeText(TimeFormatter.format(position));
				}
				return;
			}
			else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				text = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped, a real title on
				// screen is cleared instead of replaced.
				if (text == null || text.length() == 0)
				{
					text = Radio37068.this.getString(R.string.no_track);
				}
				else if (Radio37068.this.audioService != null && Radio37068.this.audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (Radio37068.this.statusText != null && !Radio37068.this.statusText.equals(Radio37068.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}

				Radio37068.this.setTrackTitle(text);
				return;
			}
			else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action))
			{
				text = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
				if (text != null)
				{
					Radio37068.this.setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, gets repeat from defaultRepeatMode and the saved shuffle mode, is synced into
	 * the service and shown; a failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String statusAsString;
			PlaylistStatus status;
	
			action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean autoPlay;
				autoPlay = false;
				// autoPlay is decided against the old playlist, before the new one replaces it:
				// true when the service has no playlist or holds the same playlist as the
				// activity.
				if (Radio37068.this.audioService != null)
				{
					if (Radio37068.this.audioService.getPlaylist() == null || Radio37068.this.audioService.getPlaylist().isSamePlaylist(Radio37068.this.playlist))
					{
						autoPlay = true;
					}
				}

				final Playlist.RepeatMode repeatMode;
				repeatMode = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode;
				shuffleMode = Radio37068.this.getPlaylistMode();

				Playlist generatedPlaylist;
				generatedPlaylist = Radio37068_PlaylistManager.getCurrentPlaylist();
				if (generatedPlaylist != null)
				{
					Radio37068.this.playlist = generatedPlaylist;
					Radio37068.this.playlist.repeatMode = repeatMode;
					Radio37068.this.playlist.shuffleMode = shuffleMode;
				}
				else
				{
					return;
				}

				Radio37068.this.syncServicePlaylist(Radio37068.this.playlist);
				Radio37068.this.setupTrackList();
				// The loaded playlist is written straight back, so the JSON file holds it with its
				// new modes and synced index.
				Radio37068.this.savePlaylist();
				if (autoPlay)
				{
					// With autoPlay the service gets the new playlist here, even when
					// syncServicePlaylist returned early for a different playlist.
					Radio37068.this.audioService.setPlaylist(Radio37068.this.playlist);
					Radio37068.this.audioService.playerType = 3;
				}

				isSeekEnabled();
				isTimeEnabled();
				Radio37068.this.refreshPlayerUi();
				if (Radio37068.this.audioService != null && Radio37068.this.isCurrentPlaylist())
				{
					if (Radio37068.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (Radio37068.this.blinker != null)
						{
							Radio37068.this.blinker.start();
						}
					}
				}

				isCacheEnabled();
			}
			else if ("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Radio37068.this.expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoPlay2;
				
				autoPlay2 = false;
				if (Radio37068.this.audioService != null)
				{
					if (Radio37068.this.audioService.getPlaylist() == null || Radio37068.this.audioService.getPlaylist().isSamePlaylist(Radio37068.this.playlist))
					{
						autoPlay2 = true;
					}
				}

				final Playlist.RepeatMode repeatMode2 = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = Radio37068.this.getPlaylistMode();
				Playlist generatedPlaylist2 = Radio37068_PlaylistManager.getCurrentPlaylist();
				if (generatedPlaylist2 != null)
				{
					Radio37068.this.playlist = generatedPlaylist2;
					Radio37068.this.playlist.repeatMode = repeatMode2;
					Radio37068.this.playlist.shuffleMode = shuffleMode2;
				}
				else
				{
					Radio37068.this.hideRefreshProgress();
					return;
				}

				Radio37068.this.syncServicePlaylist(Radio37068.this.playlist);
				Radio37068.this.setupTrackList();
				if (autoPlay2)
				{
					Radio37068.this.audioService.setPlaylist(Radio37068.this.playlist);
					Radio37068.this.audioService.playerType = 3;
				}

				isCacheEnabled();
				// Expansion ends here, so refresh progress is hidden; the save was already
				// requested by expandPlaylist through SAVE_AFTER_EXPANDING.
				Radio37068.this.hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app278986.Radio37068.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS names a PlaylistStatus constant; only ERROR_EXPANDING needs action,
				// hiding the progress started by expandPlaylist.
				statusAsString = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
				if (statusAsString != null)
				{
					status = PlaylistStatus.valueOf(statusAsString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							Radio37068.this.hideRefreshProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
