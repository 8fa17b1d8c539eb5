/*
 * Shows one radio playlist in a RecyclerView with a play, pause and stop bar, and drives playback
 * by sending intents to a bound AudioService rather than playing anything itself. The playlist
 * comes in one of two ways: it is built straight from resource arrays, or, when those arrays need
 * expanding, it is requested from Radio191381_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts replace the playlist field and pass it to the service through
 * setPlaylist. onStart binds the audio and cache services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields can be null while actions run.
 * Playback broadcasts flow back into the title, time text, seek bar and buttons. Row menus lead to
 * sharing, cache downloads, ringtone saving after two permission steps, and a track info dialog
 * filled by async fetches through showTrackInfo.
 */
package com.mivorio.dev130378.app278986;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Row taps and row context menus arrive through the PlaylistAdapter listener interfaces, while the
 * control buttons and indicators come through onClick. Most actions do not change playback
 * directly: they build intents for AudioService, AudioCacheService, SetRingtoneService or the
 * playlist manager and start them. For that reason audioService and audioCacheService are checked
 * for null before almost every use.
 */
public class Radio191381 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. A key changed in one
	 * place but not the other silently restores null, false or 0 instead of the saved value.
	 */
	private static final String RESTORE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String RESTORE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String RESTORE_LAST_BAD_HTML = "LastBad" + 7 + "Html";
	private static final String RESTORE_TITLE = "TrackInfoTitle";
	private static final String RESTORE_ALBUM = "TrackInfoAlbum";
	private static final String RESTORE_ARTIST = "TrackInfoArtist";
	private static final String RESTORE_YEAR = "TrackInfoYear";
	private static final String RESTORE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String RESTORE_DESCRIPTION = "TrackInfoDescription";
	private static final String RESTORE_SCROLL_Y = "TrackInfoScrollY";
	private static final String RESTORE_STATUS_TEXT = "StatusText";
	private static final String RESTORE_PROGRESS = "StartProgressWhenActionReady";
	private static final String RESTORE_REFRESH = "NeedRefreshAction";
	private static final String RESTORE_EXPANDABLE = "PlaylistIsExpandable";
	private static boolean enabled = true;
	/**
	 * -1 marks the theme colour as not yet read. onCreate fills it from Utilities.getThemeColor,
	 * and it is passed to Utilities.applicationName when share text falls back to the app name.
	 */
	int themeColor = -1;
	/**
	 * Remember which save action waits for a permission (1 ringtone, 2 notification sound, 3
	 * alarm, the same numbers as the context menu groups) and which track index it is for. -1 in
	 * either means nothing is pending; cancels, denials and completed saves put both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * True while the track info dialog (id 2) is up. Its OK button or cancel clears it, it is
	 * saved across recreation, and when restored true it makes onCreate reload the playlist with
	 * no age limit.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Set when the track resource arrays need the playlist manager to expand them. It gates the
	 * reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu entry; onCreateOptionsMenu removes the entry when this is false.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh animation that was requested before refreshItem existed, so that
	 * onCreateOptionsMenu can apply it once the menu is built.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * One Toast is reused by showToast, so quick successive messages update the same toast.
	 */
	private Toast toast = null;
	private int toolbarSwatchColor;
	/**
	 * Colour used to tint the playback controls. applyThemeColors overwrites it, either from the
	 * toolbar theme or from the swatch callback.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound only when the
	 * connection arrives. onStart checks both so that a second bind is not issued while the first
	 * is still pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Whether cacheServiceConnection is bound. onStart binds only when this is false, and onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Gate the context menu entries and their handlers. With the values they start with, only the
	 * share entry is offered for a row.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the toolbar share action is pinned to the action bar; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	/**
	 * Visibility that the blinker applies next to the time text; it flips on every blinker run.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created while the activity is constructed, so its posts run on the main thread.
	 * showTrackInfo and onPrepareDialog use it to touch dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * A running cache reconciliation, which onStop cancels and drops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the inflated track info layout. onCreateDialog(2) creates it, and onPrepareDialog
	 * and onSaveInstanceState read it.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo fills these fields, onPrepareDialog(2)
	 * shows them, and the saved Bundle carries them across recreation. A null or empty field hides
	 * its section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured on save and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The fetch started by onPrepareDialog(3). It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	String trackDescription;
	/**
	 * Path for which live metadata is not fetched; isNewBadHtml compares item paths against it.
	 * Because the field is volatile, a write is visible to other threads at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose information the progress dialog (id 3) is fetching. It is saved as a Parcelable
	 * so that a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved for
	 * recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Rotation of the default display at the time onCreate ran.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
	 * consumed once, by refreshList or by the service connection, whichever first has both a
	 * playlist and a service. autoPlayPending plays track 0 the same way.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only for an expandable playlist. Its reference is kept so that
		// updateRefreshMenuItem and stopRefreshAnimation can reach it, and a refresh requested
		// before the menu existed is applied here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshMenuItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the items fully handled here. The shuffle items, and the repeat items
		// when there is no playlist, leave handled false so the base class also sees them.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				// Share text is chosen in this order: the service's now-playing title plus the
				// current item's path when it is shareable; otherwise the playlist's current item
				// via buildTrackDescription; otherwise the app name. With now-playing "Song A" and
				// a shareable item, the text is listening_to formatted with "Song A", followed by
				// a space and the item path.
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getTitle();
					// The no_track title is not shared as if it were a track name.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + current.path;
					}
				} else if (playlist != null) {
					int index = playlist.currentIndex();
					if (index != -1) {
						title = buildTrackDescription(playlist.current());
					}
				}
				if (title.length() == 0) {
					String appName = Utilities.applicationName(this, themeColor);
					title = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent to the service as an intent carrying its stop action and
					// targeting the service's own class.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// Saves the list position and track state before asking the manager to rebuild the
				// playlist. The refresh animation starts inside expandPlaylist and stops when
				// PLAYLIST_EXPANDED or an expanding error arrives.
				savePreferencesState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				// The new mode is applied and saved, but handled stays false so the base class
				// also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Each control becomes an intent for the bound service, so with no service most buttons do
		// nothing. Prev and next send to the service only when it plays this playlist. Otherwise
		// they move the local cursor and redraw the rows.
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service receives this playlist before the play intent, so TRACK_INDEX
					// refers to it. playerType 3 matches the PLAYER_TYPE extra sent with the
					// intent. Without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.currentIndex() : 0;
					intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getPlaybackMode reports, which prefers the saved preference.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is
				// saved and announced with a toast.
				Playlist.RepeatMode repeatMode = getPlaybackRepeat();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int trackIndex) {
		// Negative positions are ignored.
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int arg1) {
		// Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info), and the item id carries the track index, which onContextItemSelected reads back.
		// An invalid index adds nothing, and the ringtone entry also needs telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(arg1)) {
				AudioItem audioItem = playlist.get(arg1);
				if (audioItem != null) {
					String title = audioItem.title;
					menu.setHeaderTitle(title);
					menu.add(6, arg1, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, arg1, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, arg1, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, arg1, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, arg1, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int messageId;

		// The item id is the track index set by onTrackContextMenu. An index of -1, or a group not
		// listed below, goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			boolean should = true; // every known group consumes the item
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// The settings permission comes first. Without it,
						// requestWriteSettingsPermission stores the action, and onActivityResult
						// later resumes with checkPermissionAndSave, which then asks for storage
						// permission.
						if (canWriteSettings()) {
							checkPermissionAndSave(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSave(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSave(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						// intent stays null when no text can be built, so nothing is started and a
						// toast explains why.
						intent = null;
						if (playlist != null) {
							AudioItem current = playlist.get(index);
							if (current != null) {
								String s = buildTrackDescription(current);
								if (s.length() == 0) {
									String appName = Utilities.applicationName(this, themeColor);
									s = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null) {
							audioItem.kind.isLive();
							// Dialog 3 is the progress dialog. onPrepareDialog starts the fetch
							// for pendingTrackItem, and showTrackInfo later swaps it for the info
							// dialog.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download to cache, then play
					if (playlist != null) {
						AudioItem current = playlist.get(index);
						// Only cacheable, non-live items are downloaded; others are skipped
						// without a message.
						if (current != null && current.isCacheable() && !current.kind.isLive()) {
							// The play intent is wrapped in a PendingIntent that the cache service
							// receives with the download request. It carries what the audio
							// service needs to rebuild the list: playlist id, manager action
							// prefix, optional title, and a second PendingIntent that reloads the
							// saved playlist file. Each PendingIntent gets a fresh request code
							// from IdGenerator, because PendingIntents with equal intents and
							// request codes are shared.
							final int requestCode = IdGenerator.next();
							int flags = 0;
							Playlist currentList = playlist;
							String title = current.title;
							String aIntent = "com.mivorio.dev130378.app278986.audio.action.PLAY";
							intent = new Intent(aIntent, null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
							if (currentList != null) {
								intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", currentList.id);
							}
							intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX", Radio191381_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", title);
							}
							Intent load = Radio191381_PlaylistManager.createLoadIntent(this, "Radio191381_playlist.json");
							intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
							PendingIntent pi = PendingIntent.getService(this, requestCode, intent, flags);
							if (pi != null) {
								// With the cache service bound, the call is direct. Otherwise the
								// same request is sent as a DOWNLOAD intent with AUTOPLAY true,
								// which starts the service if needed.
								if (audioCacheService != null) {
									audioCacheService.startDownload(current.path, false, true, pi);
								} else {
									intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String path = current.path;
									intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", path);
									intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								messageId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem current = playlist.get(index);
						if (current != null && current.isCacheable() && !current.kind.isLive()) {
							// A plain download takes the same route as group 11, but with AUTOPLAY
							// false and no play intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(current.path);
							} else {
								intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String path = current.path;
								intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", path);
								intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.path);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only when the service is on this playlist and the index
					// can be played. They also turn off the service's auto play.
					if (audioService != null && playlist != null) {
						final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						boolean canPlay = isSame && playlist.canPlayAt(index);
						if (canPlay) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						boolean canPlay = isSame && playlist.canPlayAt(index);
						if (canPlay) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // replay from the start
					// Replay resets the service position when the service plays this list and the
					// index is playable. In both cases, a bound cache service also zeroes the
					// stored progress for that path. Rows are redrawn only when one of these
					// happened.
					if (audioService != null && playlist != null) {
						boolean shouldNotify = false;
						final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						boolean canPlay = isSame && playlist.canPlayAt(index);
						if (canPlay) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								String from = playlist.pathAt(index);
								audioCacheService.updateProgress(from, 0);
							}
							shouldNotify = true;
						} else if (audioCacheService != null) {
							String from = playlist.pathAt(index);
							audioCacheService.updateProgress(from, 0);
							shouldNotify = true;
						}
						if (shouldNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					// Deletion uses the bound cache service or, when it is unbound, a DELETE
					// intent carrying the path.
					if (playlist != null) {
						AudioItem current = playlist.get(index);
						if (current != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(current.path);
							} else {
								intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								String path = current.path;
								intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", path);
								startService(intent);
							}
						}
					}
					break;
				default:
					should = false;
					break;
			}
			if (should)
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends a space and
	 * the path for shareable items, and wraps the result in listening_to. With title "T", artist
	 * "A" and year "1999" the inner text is "T (A, 1999)"; with only album "B" it is "T (B)". An
	 * item without a title uses its path alone, and a null item yields listening_to formatted with
	 * an empty string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String title = "";
		if (item != null) {
			String value = item.title;
			if (value != null && value.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					value = value + " (";
					if (hasArtist) {
						value = value + artist;
						if (hasAlbum) {
							value = value + ", " + album;
						}
						if (hasYear) {
							value = value + ", " + year;
						}
					} else if (hasAlbum) {
						value = value + album;
						if (hasYear) {
							value = value + ", " + year;
						}
					} else if (hasYear) {
						value = value + year;
					}
					value = value + ")";
				}
				if (item.isShareable()) {
					if (value.length() > 0) {
						value = value + " ";
					}
					value = value + item.path;
				}
				title = value;
			} else {
				String path = item.path;
				if (path != null && path.length() > 0) {
					title = item.path;
				}
			}
		}
		String s = getString(R.string.listening_to, title);
		return s;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts from the audio, ringtone and playlist manager services arrive through
		// this manager once onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio191381_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The control bar comes from a ViewStub. setInflatedId(-1), which is View.NO_ID,
			// leaves the inflated root with the id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up here and again in updatePlayPauseButtons, so either may run
		// first.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Many handlers dereference recyclerView without a check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = Utilities.getThemeColor(this);
		}
		// True when the saved state shows the info dialog or a fetch under way. The playlist is
		// then reloaded with no age limit.
		boolean workerFragmentLost = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(RESTORE_SHOWING_TRACK_INFO);
			workerFragmentLost = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(RESTORE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(RESTORE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
				workerFragmentLost = true;
			trackTitle = savedInstanceState.getString(RESTORE_TITLE);
			trackAlbum = savedInstanceState.getString(RESTORE_ALBUM);
			trackArtist = savedInstanceState.getString(RESTORE_ARTIST);
			trackYear = savedInstanceState.getString(RESTORE_YEAR);
			trackShoutcast = savedInstanceState.getString(RESTORE_SHOUTCAST);
			trackDescription = savedInstanceState.getString(RESTORE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(RESTORE_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(RESTORE_STATUS_TEXT);
			// The status text is restored before the services connect, so the control bar shows
			// the last status at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(RESTORE_PROGRESS, false);
			needRefresh = savedInstanceState.getBoolean(RESTORE_REFRESH, false);
			playlistExpandable = savedInstanceState.getBoolean(RESTORE_EXPANDABLE);
		}
		Intent intent = getIntent();
		// The launch intent is read only on first creation, so a rotation does not replay the auto
		// play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When no load is running, an expandable playlist is requested from the manager with a
		// one-day limit (86400 * 1000 = 86,400,000 ms), or with 0 when info state was restored. A
		// fixed playlist is built here from the resource arrays and shown at once. When a load is
		// already running, its result arrives later as a broadcast, and only the flags and the
		// refresh animation are set up here.
		if (!Radio191381_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio191381_track_types, R.array.Radio191381_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long waitMillisecs = 86400 * 1000;
				if (showingTrackInfo || workerFragmentLost) {
					// always reload when track info is being shown or fetched
					waitMillisecs = 0L;
				}
				loadPlaylist(waitMillisecs);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Radio191381/radio_playlist_278986_130378_191381";
				pe = pe.withTracks(this, R.array.Radio191381_track_files, R.array.Radio191381_track_titles, R.array.Radio191381_track_descriptions, R.array.Radio191381_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The shuffle mode comes from getPlaybackMode, and repeat is set to OFF on this
				// path.
				pe.shuffleMode = getPlaybackMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClass = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		} else {
			// During a running load, expandability is recomputed only on a fresh start, because a
			// recreated activity already restored it from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio191381_track_types, R.array.Radio191381_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio191381_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the toolbar colour from the theme.
		applyThemeColors(-1);
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, reported by
	 * devices without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item exists, it calls MenuItemCompat on the item and clears progressWhenReady.
	 * When it does not, the flag is set so that onCreateOptionsMenu applies the request once the
	 * menu exists.
	 */
	private void updateRefreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Counterpart of updateRefreshMenuItem. It also clears progressWhenReady, so a refresh request
	 * that was not yet applied is dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is rewritten only when
	 * trackTitleView was cleared, which playTrack and onStop do. A position of -1 shows as 0:00,
	 * and while playing, progressRunnable is scheduled one second later to keep the time moving.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isServicePlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String text = audioService.getTitle();
					setTrackTitle(text);
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Compares with isSameAs rather than by reference. Returns false when the service or the
	 * playlist is missing.
	 */
	private boolean isServicePlayingThisPlaylist() {
		boolean isTheSame = false;
		if (audioService != null && playlist != null) {
			Playlist audioServiceList = audioService.getPlaylist();
			isTheSame = playlist.isSameAs(audioServiceList);
		}
		return isTheSame;
	}

	/**
	 * Applies the mode to this list and to the service's list, then stores its enum name under
	 * PLAYLIST_MODE in the file from getPrefs. commit writes synchronously, and getPlaybackMode
	 * reads the name back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Null and empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and callers tell them apart by the which argument.
		// Dismissing the dialog without a button goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void applyThemeColors(int toolbarColor) {
		// -1 means derive the colour from the toolbar_theme attribute. If the theme has no such
		// attribute, the previous toolbarColor is kept. toolbarTextColor is computed against that
		// colour, while the play, pause and stop icons and the title and time texts are tinted
		// with toolbarColor itself.
		if (toolbarColor == -1) {
			int toolbarThemeID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeID != 0) {
				Context ctw = ThemeUtils.getThemedContext(this, toolbarThemeID);
				toolbarColor = ThemeUtils.getToolbarColor(ctw);
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		int sendColor = this.toolbarColor;
		this.toolbarTextColor = sendColor;
		int toolbarThemeID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeID != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarThemeID);
			this.toolbarTextColor = ThemeUtils.getTextColor(context, this.toolbarColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode saved by setShuffleMode comes first. Without one, the mode of this list or of the
	 * service is used, and SEQUENTIAL otherwise.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		if (saved != null) {
			// valueOf throws IllegalArgumentException when the stored name is not a current
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (shuffleMode == null) {
			// With no saved mode, the local list wins over the service, and SEQUENTIAL applies
			// when neither exists.
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getPlaybackRepeat() {
		// Returns the saved repeat mode, or OFF when none has been stored.
		String saved = getPrefs().getString("REPEAT_MODE", null);
		if (saved != null) {
			return Playlist.RepeatMode.valueOf(saved);
		}
		return Playlist.RepeatMode.OFF;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the shared ThemeChecker accepts "material" for this
		// activity.
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio191381_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position lives
		// separately, in the per-activity file from getPreferences.
		return getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", Context.MODE_PRIVATE);
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager to load the saved playlist file, passing the age limit in milliseconds.
		// The answer comes back as PLAYLIST_LOADED, which installs the list, or
		// PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.LOAD", null, this, Radio191381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191381_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.SAVE", null, this, Radio191381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191381_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// starts, because the intent carries only the file name.
		Radio191381_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void savePreferencesState() {
		if (layoutManager != null) {
			// Stores the first fully visible row under listIndex for refreshList, using 0 when no
			// row is fully visible. When a playlist exists, it also stores the playback state name
			// and the current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.currentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio191381_PlaylistManager.class);
		// Seeds the manager with an expander that carries the key, modes and owner but no tracks;
		// the resource array ids in the intent let the manager fill it. The intent also asks for a
		// save after expanding. The refresh animation started at the end stops on
		// PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Radio191381/radio_playlist_278986_130378_191381";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getPlaybackMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClass = getClass().getName();
		Radio191381_PlaylistManager.setLoadedPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio191381_track_files);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio191381_track_titles);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio191381_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio191381_track_types);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191381_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M there is no runtime grant for system settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	private void requestWriteSettingsPermission(int requestCode, int arg) {
		// Stores the action and index, then offers the system write-settings screen for this
		// package with request code 50. The negative button and a cancel clear the pending pair.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The result code is not consulted; the permission is checked again directly. On
			// success, the stored action continues to the storage permission step.
			if (canWriteSettings()) {
				// we have now permission to write system settings
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					// Both values must be set, so a pair cleared by a cancel does nothing here.
					checkPermissionAndSave(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkPermissionAndSave(int requestCode, int index) {
		// This is the second step after the settings permission, and it needs
		// WRITE_EXTERNAL_STORAGE. If that is granted, the save runs at once and the pending pair
		// is cleared. If not, the permission is requested, after a rationale dialog when the
		// system asks for one. The action number (1 to 3) is used as the request code so
		// onRequestPermissionsResult can map the answer back to a ringtone type.
		pendingRequestCode = requestCode;
		pendingRequestArg = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds requestCode at this point,
								// because it was set at the top of the method.
								ActivityCompat.requestPermissions(Radio191381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
			case 1: // ringtone
				setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification
				setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm
				setTrackAs(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 match the save actions. An empty grantResults, which the system
		// delivers when the request is interrupted, saves nothing. The pending pair is cleared
		// whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	private void setTrackAs(int index, int ringtoneType) {
		// Checks, in order, that external storage is mounted, that the index gives an item, that
		// the item is not a live stream, and that ringtones have telephony. Each failure is
		// explained with a toast. SetRingtoneService does the saving, given the item, the playlist
		// folder and the type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.get(index);
			}
			if (audioItem != null) {
				if (audioItem.kind.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		int resID = R.string.ringtone;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String type = getString(resID);
		return type;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private void refreshList() {
		// Creates the adapter on the first call and afterwards swaps in the current playlist, then
		// scrolls to the row stored by savePreferencesState. A pending auto play starts only when
		// the service is active, or paused on another list, but the request is used up either way.
		// With no service yet, the request is left for onServiceConnected.
		if (recyclerView == null) {
			return;
		}
		int layoutID = R.layout.audio_list_row_radio191381;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutID));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist audioList = audioService.getPlaylist();
				final boolean isSame = playlist.isSameAs(audioList);
				// For example, AutoPlayTrack 2 with the service active plays track 2 and then
				// resets autoPlayTrack to -1.
				if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				final Playlist audioList = audioService.getPlaylist();
				final boolean isSame = playlist.isSameAs(audioList);
				if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int index) {
		// Moves the local cursor, then plays only when the adapter has an item at that index and a
		// service reference exists. The service gets this playlist first, with auto play off.
		// trackTitleView is cleared so updatePlaybackUi rewrites the title. When the service is
		// not yet bound, the same intent is used to bind, and the connection callback refreshes
		// the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service reference comes out of the ServiceBinder's ref, and the controls refresh
			// at once. A service paused on this list also starts the time blinker.
			audioService = (AudioService) ((ServiceBinder) binder).ref.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isServicePlayingThisPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			// adopt the service's playlist if it is playing this one
			if (playlist != null && audioService != null) {
				// A non-empty service list that isSameAs this one replaces the local list and goes
				// to the adapter, so the rows show the service's current index. A missing or empty
				// service list is given this one instead, and a non-empty different list is left
				// alone. Pending auto play runs afterwards.
				Playlist result = audioService.getPlaylist();
				if (result != null && result.size() != 0) {
					if (playlist.isSameAs(result)) {
						playlist = result;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(result);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).ref.get();
			cacheBound = true;
			// The cache file is selected before the merge call that follows.
			audioCacheService.switchFile("audio_cache.dat");
			// Merge (and delete) old version if present
			audioCacheService.mergeAndDelete("Radio191381_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// trackInfoLoader is dropped together with the cache connection.
			trackInfoLoader = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			// STATE_CHANGED maps the STATE extra through PlaybackState.valueOf, so the sender must
			// use the enum's names. Every row is redrawn after any state change.
			final String action = broadcastIntent.getAction();
			if (!isServicePlayingThisPlaylist()) {
				// ignore other lists
				return;
			}
			if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
				String s = broadcastIntent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
				broadcastIntent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
				switch (playbackState) {
					case Paused:
						// Paused brings back the play button and starts the time text blinking.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing takes a new title from the service, shows the pause button, keeps
					// the time text steady and resets progress to zero.
					case Preparing:
						if (audioService != null) {
							String text = audioService.getTitle();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// Stopped looks up the seek bar if needed, resets progress and time, and
						// blanks the title unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar only if it has been found; the time text
				// updates either way.
				if (seekBar != null) {
					int position = broadcastIntent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = broadcastIntent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = broadcastIntent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, non-empty text is
				// blanked unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
				// Playback errors replace the title text; a missing message leaves the title as it
				// is.
				String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Each run flips the time text between visible and invisible, and BlinkController decides when
	 * runs happen. Paused states start it, while playing, preparing and stopped states stop it and
	 * force the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded or expanded list takes the saved repeat and shuffle modes, is synced with
			// the service by setPlayPlaylist, and is shown by refreshList. isTheSame is true when
			// the service has no list or the same one, and only then is the new list handed to the
			// service again.
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isTheSame = false;
				if (audioService != null) {
					Playlist currentList = audioService.getPlaylist();
					if (currentList == null || currentList.isSameAs(playlist))
						isTheSame = true;
				}
				Playlist.RepeatMode repeatMode = getPlaybackRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The loaded list is passed through the manager's static slot, not through the
				// intent.
				Playlist loadedList = Radio191381_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlayPlaylist(playlist);
					refreshList();
					// A loaded list is written back at once. An expanded list is not, because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					if (isTheSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isServicePlayingThisPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isTheSame = false;
				if (audioService != null) {
					Playlist currentList = audioService.getPlaylist();
					if (currentList == null || currentList.isSameAs(playlist))
						isTheSame = true;
				}
				Playlist.RepeatMode repeatMode = getPlaybackRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedList = Radio191381_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlayPlaylist(playlist);
					refreshList();
					if (isTheSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText holds a PlaylistStatus name and shadows the field of the
				// same name. Only ERROR_EXPANDING stops the refresh animation, since expansion is
				// what started it.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	private void setPlayPlaylist(Playlist newPlaylist) {
		// Keeps the service in step with a new list. When the service's list does not match the
		// current playlist but isSameAs newPlaylist, the playing position is carried over. The
		// service list's index is used if it points at the service's current item; otherwise the
		// current item is searched in newPlaylist, then its path. A service list that is neither
		// is left untouched. In the remaining cases, newPlaylist takes the service's playback
		// state when the service has a list, and is then given to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.currentIndex();
					if (index == -1 || !AudioItem.areSameTrack(serviceList.get(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								String path = serviceItem.path;
								index = newPlaylist.indexOfPath(path);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's cursor unchanged.
					// For example, an item found only by indexOfPath at 4 moves the cursor to 4.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Polls the service once and reschedules itself one second later while the service still
	 * plays. It posts on the seek bar when that has been found, and on the time text otherwise.
	 * Once playback stops, the chain ends. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	private void setTimeText(String text) {
		// The time view is looked up on first use, and a layout without it makes the call do
		// nothing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when no view exists, so the text survives into
		// onSaveInstanceState. onStop clears trackTitleView, so the view is looked up again here.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch, then drops the pending item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and track state are saved every time the activity leaves the
		// foreground.
		savePreferencesState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable list is refreshed according to the
		// manager's status. EXPANDED runs the expansion again, SAVED reloads the file with a
		// one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.restart();
			PlaylistStatus status = Radio191381_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when set. Otherwise onCreate reads null and treats the
		// fetch as finished.
		if (pendingTrackItem != null) {
			outState.putParcelable(RESTORE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(RESTORE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(RESTORE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog shows. Otherwise the key is absent,
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(RESTORE_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(RESTORE_TITLE, trackTitle);
		outState.putString(RESTORE_ALBUM, trackAlbum);
		outState.putString(RESTORE_ARTIST, trackArtist);
		outState.putString(RESTORE_YEAR, trackYear);
		outState.putString(RESTORE_SHOUTCAST, trackShoutcast);
		outState.putString(RESTORE_DESCRIPTION, trackDescription);
		outState.putBoolean(RESTORE_PROGRESS, progressWhenReady);
		outState.putBoolean(RESTORE_REFRESH, needRefresh);
		outState.putBoolean(RESTORE_EXPANDABLE, playlistExpandable);
		outState.putString(RESTORE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);
	// Binds with a START intent and player type 3. The guard skips the bind while the service is
	// bound or a bind is pending.
	if (!serviceBound && !serviceBinding) {
		serviceBinding = true;
		Intent intent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	// The cache service is bound as well, for the cache actions of the row menus and the cache
	// files set in cacheServiceConnection.
	if (!cacheBound) {
		// BIND_AUTO_CREATE creates the cache service if it is not already running.
		bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}
	// Receivers are created and registered only when absent, and onStop unregisters and nulls
	// them, so the activity hears these broadcasts only while started.
	if (audioServiceReceiver == null) {
				IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
				filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
				filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
				// Indicates a playback error.
				filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new AudioServiceReceiver();
				if (audioServiceReceiver != null) {
					localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
	}
	if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
	}
	if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio191381.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
		// Refreshes the controls from whatever service reference is held; with no reference,
		// nothing changes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved on each stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio191381_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// Unbind from the service
			unbindService(audioServiceConnection);
			// serviceBinding is cleared too, so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped; setTrackTitle and the Stopped handler look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the control bar background unchanged. textColor is passed to
		// applyThemeColors as the tint colour.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// only show the pause button while this playlist is the one playing
		boolean showPause = isPlaying && isServicePlayingThisPlaylist();
		// Play and pause swap visibility, and each button is looked up if not yet cached.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and a file exists at
		// the service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk, the network
	 * state and what the service is playing. activity must be set before execute. doInBackground
	 * returns whether any record changed, and onPostExecute then redraws the rows unless the task
	 * was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio191381 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean refresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both network flags are read once for the whole pass.
				boolean wifiAvailable = NetworkState.isWifi();
				boolean mobileAvailable = NetworkState.isMobileAllowed();
				if (activity.audioService != null) {
					boolean isTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, no row can match AudioItem.none(), so
					// no row is treated as playing.
					AudioItem currentItem = isTheSame ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item == null)
							continue;
						String path = item.path;
						boolean isPlaying = item.isSameTrack(currentItem);
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							// Flagged entries lose their flag when Wi-Fi is off or the file is
							// gone. DOWNLOADED entries gain the flag when the file is reachable
							// and otherwise drop back to NONE; either way the rows need redrawing.
							if (cacheItem.flagged) {
								boolean available = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!available) {
									activity.audioCacheService.setItemFlag(path, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean available = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (available) {
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads restart when mobile data is allowed. PLAYING or
							// STREAMING records on any row other than the service's current item
							// are reset to STOPPED.
							if (mobileAvailable && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.kind.isLive()) {
									activity.audioCacheService.downloadFile(item.path);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!isTheSame || !isPlaying) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
						}
						// The current row's record mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other state the row is skipped
						// without a change.
						if (isTheSame && isPlaying) {
							AudioCacheService srv = activity.audioCacheService;
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							srv.setItemStatus(path, cacheState);
							refresh = true;
						}
					}
				} else {
					// Without the audio service, only the flag and downloaded state are
					// reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.get(i);
						if (item == null)
							continue;
						String path = item.path;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.flagged) {
								boolean available = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!available) {
									activity.audioCacheService.setItemFlag(path, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean available = wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
								if (available) {
									activity.audioCacheService.setItemFlag(path, true);
								} else {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService srv = activity.audioCacheService;
			}
			return new Boolean(refresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the list.
			if (isCancelled()) {
				return;
			}
			Boolean refresh = (Boolean) result;
			if (refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		// Clears the task and the pending item at once. Posting through handler then puts the
		// dialog work on the main thread, whatever thread calls this. The progress dialog is
		// removed, the info fields are rebuilt, and dialog 2 is shown, which onPrepareDialog
		// fills.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					final String title = audioItem.title;
					String shoutcast = "";
					// Without stream data, only the item's title is shown. With it, a non-empty
					// stream name is appended after a blank line: title "Jazz" and name "Late"
					// give "Jazz", an empty line, then "Late". The statistics block lists status,
					// current and unique listeners, peak, maximum and bitrate on separate lines.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackTitle = title;
					} else {
						String sep = System.getProperty("line.separator");
						String name = streamInfo.getName();
						if (name.length() > 0) {
							trackTitle = title + sep + sep + streamInfo.getName();
						} else {
							trackTitle = title;
						}
						int statusID = streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						StringBuilder sb = new StringBuilder();
						sb.append(getString(statusID));
						sb.append(sep);
						sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
						shoutcast = sb.toString();
					}
					trackShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.path);
				}
			});
		}
	}

	// The helper files' names for three statements of showTrackInfo's twin code.
	void removeTrackInfoRunnables() { pendingTrackItem = null; }
	/**
	 * Resets the saved scroll offset, as showTrackInfo does before showing the dialog.
	 */
	void addTrackPic() { trackInfoScrollY = 0; }
	/**
	 * Drops the task reference without cancelling the task.
	 */
	void removeTrackPic() { trackInfoTask = null; }

	private boolean isNewBadHtml(String html) {
		// A null path is never new; any other path is new unless it equals lastBadHtml. For live
		// items, false makes onPrepareDialog show empty info instead of fetching.
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		ProgressDialog progressDialog;
		switch (id) {
			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// When a fetch is running, cancelling stops it and removes the progress
						// dialog, so the dialog is created fresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Closing the dialog either way clears showingTrackInfo, so it is no
						// longer saved as showing.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, statistics, description) is shown with its
				// heading and divider only when its text is non-empty. An empty title shows
				// track_has_no_title.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String value;
					if (trackTitle != null && trackTitle.length() > 0) {
						value = trackTitle;
					} else {
						value = getString(R.string.track_has_no_title);
					}
					titleView.setText(value);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView labelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackArtist);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackAlbum);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackYear);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackShoutcast);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				labelView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (labelView != null) {
						labelView.setText(trackDescription);
						labelView.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it happens after the new text is laid out;
							// only the description branch restores it.
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				{
					// Live items fetch stream metadata unless their path equals lastBadHtml. Other
					// items read asset data or stream data. Each callback ends in showTrackInfo,
					// which removes this dialog.
					final AudioItem current = pendingTrackItem;
					if (current != null) {
						if (current.kind.isLive()) {
							if (isNewBadHtml(current.path)) {
								pendingTrackItem = current;
								TrackInfoCallback liveCallback = new TrackInfoCallback() {
									@Override
									public void onTrackInfo(StreamInfo streamInfo) {
										showTrackInfo(current, streamInfo);
									}
								};
								MetadataFetchTask metadataTask = new MetadataFetchTask(liveCallback);
								trackInfoTask = metadataTask;
								metadataTask.execute(current.path);
							} else {
								showTrackInfo(current, StreamInfo.empty());
							}
						} else {
							pendingTrackItem = current;
							TrackInfoCallback callback = new TrackInfoCallback() {
								@Override
								public void onTrackInfo(StreamInfo streamInfo) {
									showTrackInfo(current, streamInfo);
								}
							};
							if (current.isAsset()) {
								AssetInfoTask assetTask = new AssetInfoTask(callback);
								trackInfoTask = assetTask;
								try {
									String path = current.path;
									String folder = playlist != null ? playlist.folder : null;
									// Asset paths are prefixed with the playlist folder, so folder
									// "music" and path "a.mp3" open "music/a.mp3".
									if (folder != null && !"".equals(folder)) {
										path = folder + "/" + path;
									}
									AssetFileDescriptor afd = getAssets().openFd(path);
									assetTask.execute(afd);
								} catch (IOException e) {
									e.printStackTrace();
									// A missing asset still ends in the info dialog, showing only
									// the title.
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(current, StreamInfo.empty());
											}
										});
									}
								}
							} else {
								StreamInfoTask streamTask = new StreamInfoTask(callback);
								trackInfoTask = streamTask;
								streamTask.execute(current.path);
							}
						}
					} else if (handler != null) {
						// nothing to fetch (e.g. after a restart), drop the progress dialog
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	private static String eventName() {
		// Lowercases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
}
