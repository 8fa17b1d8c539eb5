/*
 * Drives a radio station screen: it builds or requests a playlist of tracks from resource arrays,
 * shows it in a RecyclerView, and sends play, pause, stop and download requests as intents to
 * AudioService and AudioCacheService, which it binds in onStart and unbinds in onStop. When tracks
 * need expanding, the playlist travels through the Radio37065_PlaylistManager service and comes
 * back by local broadcast to PlaylistManagerReceiver, which swaps it in, hands it to the audio
 * service through syncServicePlaylist and redraws the list via refreshList. AudioServiceReceiver
 * turns playback broadcasts into updates of the buttons, the title and the elapsed time, while row
 * context menus lead to track-info dialogs and to ringtone requests gated by permission dialogs.
 * Pending requests, dialog contents and the refresh-progress flag live in fields saved to the
 * instance bundle, so a recreated screen resumes them.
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

public class Radio37065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener{

	/**
	 * Polls the bound service once per second for the elapsed time and mirrors it into the seek
	 * bar, when one exists, and into the time text. It posts itself again only while isPlaying()
	 * is true, so the loop ends by itself on pause or stop, and refreshPlaybackUi starts it again.
	 * A position of -1 means the service has none: the text then reads "0:00" while the seek bar
	 * still receives -1.
	 */
	private Runnable positionUpdater = new Runnable() {
		public final void run() {
			// Without a service nothing is posted again, so the loop also ends once the reference
			// is gone.
			if (Radio37065.this.audioService == null) {
				return;
			}

			int i1;
			// The next tick is posted on the seek bar if present, otherwise on the time text view;
			// either way it runs on the main thread after 1000 ms.
			if (Radio37065.this.seekBar != null) {
				i1 = Radio37065.this.audioService.getPosition();
				if (i1 != -1) {
					Radio37065.this.seekBar.setProgress(i1);
					Radio37065.this.setTimeText(TimeFormatter.format(i1));
				} else {
					Radio37065.this.seekBar.setProgress(i1);
					Radio37065.this.setTimeText("0:00");
				}

				if (Radio37065.this.audioService.isPlaying()) {
					Radio37065.this.seekBar.postDelayed(this, 1000L);
				}
			} else {
				i1 = Radio37065.this.audioService.getPosition();
				if (i1 != -1) {
					Radio37065.this.setTimeText(TimeFormatter.format(i1));
				} else {
					Radio37065.this.setTimeText("0:00");
				}

				if (Radio37065.this.audioService.isPlaying()) {
					Radio37065.this.timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * True between cacheConnection's onServiceConnected and the unbind in onStop; onStart binds
	 * the cache service only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * On connect it keeps the service instance taken from the binder, marks it bound and makes two
	 * calls in a fixed order: switchFile with the shared "audio_cache.dat" name, then
	 * mergeAndDelete with this screen's own "Radio37065_cache.dat" name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Radio37065.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Radio37065.this.cacheBound = true;
			Radio37065.this.cacheService.switchFile("audio_cache.dat");
			Radio37065.this.cacheService.mergeAndDelete("Radio37065_cache.dat");
		}

		// Clearing the flag lets the next onStart bind again; cacheService itself keeps its last
		// value here.
		public final void onServiceDisconnected(ComponentName name) {
			Radio37065.this.cacheBound = false;
			Radio37065.this.playerController = null;
		}
	};

	/**
	 * Cancelled and dropped in onStop; its background pass reads this activity's playlist and both
	 * service references.
	 */
	private MetadataLoadTask metadataLoadTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog, applied again after the description is set;
	 * showTrackInfo resets it to 0 for each new track, and a save with no dialog open leaves it
	 * out, so a restore falls back to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The text fields from here down hold what dialog 2 shows; showTrackInfo fills them, the
	 * instance bundle carries them across recreation, and onPrepareDialog hides each section whose
	 * value is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched while progress dialog 3 is up; onPrepareDialog reads it to
	 * start the fetch and showTrackInfo clears it. It is saved under "GettingTrackInfo", and a
	 * non-null restored value sets the max age of an onCreate playlist load to 0.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URL whose stream metadata fetch last failed; isNewHtml compares against it, so dialog 3
	 * shows empty info for that URL at once instead of fetching again. It is saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays hold tracks that need expanding; then the playlist comes from
	 * Radio37065_PlaylistManager, is saved in onStop and is reloaded or expanded again in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playback of track 0 once the playlist and the service are both ready; onCreate sets
	 * it to false, and refreshList and playerConnection clear it after use.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu entry, null until onCreateOptionsMenu runs or when that entry was removed;
	 * startRefresh and stopRefresh act on it only when it is set.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that refresh progress began before the menu existed, so onCreateOptionsMenu can call
	 * startRefresh again; it is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Keeps the refresh entry in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while info dialog 2 should be up; its OK button and its cancel clear it, and
	 * onPrepareDialog skips filling the view when it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list; the manager's loaded or expanded list replaces it, and
	 * playerConnection swaps in the service's own instance when both hold the same playlist.
	 */
	private Playlist playlist;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Set once playerConnection connects; serviceBinding below marks a bind in flight, so onStart
	 * does not bind a second time before then.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private PlayerController playerController;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private String statusText;

	/**
	 * Track index and type of a ringtone request waiting on a permission step; -1 in both means
	 * none, and each outcome of the dialogs and permission results resets them.
	 */
	private int pendingTrackIndex = -1;

	private int pendingRingtoneType = -1;

	/**
	 * Shared by all instances; isParentReachable asks it whether this activity uses the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * These flags choose which row context-menu entries onCreateTrackContextMenu adds and which
	 * onContextItemSelected acts on; with these initial values share is on and the ringtone,
	 * notification and alarm entries are off.
	 */
	private boolean showRingtoneMenu = false;

	private boolean showNotificationMenu = false;

	private boolean showAlarmMenu = false;

	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabled = true;

	/**
	 * Visibility phase of the paused blink; the blink runnable flips it on each call.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * One toast reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;

	/**
	 * The three receivers are non-null only while registered with the local broadcast manager,
	 * between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Tint for the control icons and texts; applyThemeColor replaces it when a toolbar theme color
	 * is found, and themeColorAlt is derived from it.
	 */
	private int themeColor = -536870913;

	private int themeColorAlt = -536870913;

	/**
	 * Last swatch color from onToolbarSwatchReady, used as the controls' background.
	 */
	private int toolbarColor;

	/**
	 * -1 marks a value not yet computed; onCreate fills it from ColorUtils, and its label ends up
	 * in share text when nothing better exists.
	 */
	int accentColor = -1;

	// Blinks the elapsed time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each call flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE
		// keeps the view's layout space, so the controls do not shift while it blinks. The audio
		// receiver stops the blink and forces VISIBLE on play, prepare and stop.
		public final void run() {
			if (Radio37065.this.timeCurrentView != null) {
				if (Radio37065.this.titleBlinkVisible) {
					Radio37065.this.timeCurrentView.setVisibility(0);
				} else {
					Radio37065.this.timeCurrentView.setVisibility(4);
				}

				Radio37065.this.titleBlinkVisible = !Radio37065.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Built while the activity is constructed, so its work runs on the main thread after the
	 * current call returns; onPrepareDialog relies on this to remove its own dialog, and
	 * showTrackInfo to touch views from whatever thread calls it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh launch; -1 means none, and
	 * it is consumed once by refreshList or playerConnection, whichever first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettings. The grant is checked with canWriteSettings rather than resultCode;
	 * when allowed and a request is pending, it moves on to the storage-permission step with the
	 * saved type and track, otherwise the pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int rtype;
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					rtype = this.pendingRingtoneType;
					int idx = this.pendingTrackIndex;
					this.applyRingtoneWithPermission(rtype, idx);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the base class's delayed load, the content ad is loaded into the same layout onCreate
	 * used.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected void onUserLeaveHint() {
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio37065_activity_title);
	}

	/**
	 * Lowercases the type name, giving "radio_event".
	 */
	private static String getEventName() {
		String base = "Radio".toLowerCase();
		return base + "_event";
	}

	/**
	 * True only when the shared theme checker matches the "material" theme for this activity.
	 */
	protected boolean isParentReachable() {
		return themeChecker.matches(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets audio_main, whose ids the lookups in onCreate expect: the controls stub, the recycler
	 * and the ad layout.
	 */
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: views and the layout manager are set up before the playlist branch because
	 * refreshList needs the recycler, and saved state is restored before it because
	 * showingTrackInfo and pendingItem choose the load's max age.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio37065_activity_title);
		// The controls stub is swapped for radio_controls; setInflatedId(-1), View.NO_ID, leaves
		// the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(8);
			}
		}

		// Buttons are looked up lazily and each is optional; a layout without one simply gets no
		// listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Tells the recycler that adapter changes do not alter its own size, so it can skip a full
		// relayout on updates.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ColorUtils.getAccentColor(this);
		}

		boolean showing = false;
		// A non-null bundle means recreation: dialog and refresh state come back from it, and the
		// saved status text is written straight to the title view.
		if (icicle != null) {
			this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = icicle.getString("LastBad7Html");
			this.pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showing = true;
			}

			this.trackInfoTitle = icicle.getString("TrackInfoTitle");
			this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			this.trackInfoArtist = icicle.getString("TrackInfoArtist");
			this.trackInfoYear = icicle.getString("TrackInfoYear");
			this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = icicle.getString("TrackInfoDescription");
			this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			this.statusText = icicle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Intent extras are read only on a fresh launch, so recreation after rotation does not
		// replay the autoplay request.
		if (intent != null && icicle == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// by broadcast; otherwise the playlist is built here from the resource arrays and shown at
		// once.
		if (!Radio37065_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Radio37065_track_types, R.array.Radio37065_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Max age is 0 when an info dialog was showing or being fetched, else 86,400,000
				// ms, which is 24 hours; a plain fresh launch, for example, passes 86,400,000.
				long maxAgeMillis = this.showingTrackInfo || showing ? 0L : 86400000L;
				this.loadPlaylist(maxAgeMillis);
			} else {
				// Same settings as expandPlaylist, but here the tracks are added directly from the
				// four resource arrays with addTracks, so no service round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Radio37065/radio_playlist_278986_130378_37065";
				expander = expander.addTracks(this, R.array.Radio37065_track_files, R.array.Radio37065_track_titles, R.array.Radio37065_track_descriptions, R.array.Radio37065_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffle = this.getShuffleMode();
				expander.shuffleMode = shuffle;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// While the manager is still loading or expanding, its broadcast will deliver the
			// playlist; on a fresh start the expandable flags are recomputed, and an expansion in
			// progress turns on refresh progress.
			if (icicle == null) {
				this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Radio37065_track_types, R.array.Radio37065_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio37065_PlaylistManager.isExpanding(this)) {
				this.startRefresh();
			}
		}

		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume
		// on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// "window" is Context.WINDOW_SERVICE.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the tint from the toolbar theme.
		this.applyThemeColor(-1);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by applyRingtoneWithPermission, and code
	 * 3 becomes setRingtone type 4, the alarm type getTypeLabel knows. A result of 0 is
	 * PERMISSION_GRANTED, and an empty grant array counts as denied. Pending state is cleared for
	 * every code, including those handed to the base class.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then either explains the storage permission first in a confirm dialog,
	 * asks for it directly with the type as request code, or, when already granted, sets the sound
	 * at once. Types 1 and 2 pass through and 3 becomes 4. Example: alarm on track 5 with
	 * permission granted calls setRingtone(5, 4) and resets both pending fields to -1.
	 */
	private void applyRingtoneWithPermission(int type, int trackIndex) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int button) {
						switch(button) {
						// -2 is the negative button and -1 the positive one; any other code drops
						// the request.
						case -2:
							Radio37065.this.pendingRingtoneType = -1;
							Radio37065.this.pendingTrackIndex = -1;
							break;
						case -1:
							// The request code is the stored type, so onRequestPermissionsResult
							// can map it back to a sound type.
							ActivityCompat.requestPermissions(Radio37065.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio37065.this.pendingRingtoneType);
							break;
						default:
							Radio37065.this.pendingRingtoneType = -1;
							Radio37065.this.pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Radio37065.this.pendingRingtoneType = -1;
						Radio37065.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// With no rationale to show, the system prompt comes at once and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch(type) {
			case 1:
				this.setRingtone(trackIndex, 1);
				break;
			case 2:
				this.setRingtone(trackIndex, 2);
				break;
			case 3:
				this.setRingtone(trackIndex, 4);
			}

			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Saving in onPause writes the list position and track before the screen may be killed;
	 * refreshList reads the position back.
	 */
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * With the menu entry present, progress is applied to it right away through the compat helper;
	 * otherwise the flag defers it until onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(this.refreshItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu creation does not start progress again.
	 */
	private void stopRefresh() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(this.refreshItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Asks the manager service to read the playlist file within maxAgeMillis; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.LOAD", (Uri)null, this, Radio37065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37065_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Flag 1 is Context.BIND_AUTO_CREATE, so the service is created when needed;
		// serviceBinding stays true until onStop, blocking a second bind while the first is
		// pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", (Uri)null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
			this.bindService(startServiceIntent, this.playerConnection, 1);
		}

		// The cache service is bound as well, for the cache actions of the row menus and the cache
		// files set in cacheConnection.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", (Uri)null, this,
					AudioCacheService.class), this.cacheConnection, 1);
		}

		IntentFilter filter;
		// Registered with the local broadcast manager, these receivers get only broadcasts sent
		// within this app's process; onStop unregisters and nulls each one.
		if (this.audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// audioService is not cleared in onStop, so after a restart this updates the controls from
		// the earlier binding; on first start it is null and nothing happens.
		this.refreshPlaybackUi();
	}

	/**
	 * For expandable playlists the manager's last status picks the action: EXPANDED runs a new
	 * expansion, SAVED reloads the file with a 24-hour max age, and any other status leaves the
	 * playlist as it is.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio37065_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	/**
	 * Share is shown as an action when allowed, 2 being MenuItem.SHOW_AS_ACTION_ALWAYS. The
	 * refresh entry is kept and remembered only when needRefreshAction is set, and progress
	 * deferred before the menu existed is replayed here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefresh();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for entries it handled; shuffle entries, and repeat entries with no playlist,
	 * leave handled false, so the base class also gets them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch(itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			handled = true;
			break;
		// The list position is saved first so the refreshed list can scroll back to it.
		case R.id.refresh:
			this.savePosition();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, (String)null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, (String)null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, (String)null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, (String)null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, (String)null);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}

			handled = true;
			break;
		// Share text prefers the service's now-playing text, unless it is the "no track" string,
		// plus the current item's shareable URI; without a current service track it uses the
		// playlist's current item, and with no text at all the label of the accent color.
		case R.id.share:
			String text = "";
			if (this.audioService != null && this.audioService.hasCurrentTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem item1 = this.audioService.getCurrentItem();
				if (item1 != null && item1.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item1.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				text = this.buildTrackText(currentItem);
			}

			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.accentColor));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}

		return !handled ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only, appends the URI when
	 * shareable, and wraps the result in the listening_to string. For example title "Jazz", artist
	 * "Band", album "Live" and no year give "Jazz (Band, Live)". A track without a title uses its
	 * URI alone, and a null item yields the format with empty text.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				trackText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, trackText);
	}

	/**
	 * Teardown mirrors onStart: the expandable playlist is saved unless the manager is already
	 * saving or expanding, the metadata task is cancelled, both services are unbound with their
	 * flags reset so onStart binds again, and the receivers are unregistered.
	 */
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio37065_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.metadataLoadTask != null) {
			this.metadataLoadTask.cancel(true);
			this.metadataLoadTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these views makes the next update look them up again and lets refreshPlaybackUi
		// rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefresh();
	}

	/**
	 * Cancels any info fetch and drops the item and service references before the base teardown.
	 */
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets the flag before delegating; onPause clears it.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is saved only while the info
	 * dialog is showing, read live from its scroll view.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		View scrollView;
		if (this.showingTrackInfo && this.trackInfoView != null) {
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * The manager gets the playlist through its static holder before the service starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.SAVE", (Uri)null, this, Radio37065_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37065_playlist.json");
		Radio37065_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Writes the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * player state and current index, to this activity's private preferences. commit() writes
	 * synchronously, so the values are stored before onPause returns.
	 */
	private void savePosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						String state = this.playlist.playerState.name();
						editor.putString("playerState", state);
						int trackIndex = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}

					editor.commit();
				}
			}
		}

	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one listener that tells them apart by the button code.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The expander carries only settings; the track resource ids travel as extras for the manager
	 * to fill the list, and SAVE_AFTER_EXPANDING asks it to write the file afterwards. Refresh
	 * progress starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio37065_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Radio37065/radio_playlist_278986_130378_37065";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode shuffle = this.getShuffleMode();
		expander.shuffleMode = shuffle;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Playlist expandedList = expander.build();
		Radio37065_PlaylistManager.setCurrentPlaylist(expandedList);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio37065_track_files);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio37065_track_titles);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio37065_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio37065_track_types);
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37065_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefresh();
	}

	/**
	 * The first call creates the adapter with this activity as both click and context-menu
	 * listener; later calls only swap the playlist in. It then scrolls to the saved row and, with
	 * a service bound, handles pending autoplay.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio37065);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			boolean startPlaying;
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist. Example: paused on this same playlist gives
				// false, so the paused track is left alone, yet autoPlayTrack is still reset to
				// -1.
				startPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist;
				if (startPlaying) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// With no explicit track and no first-track request there is nothing to play.
				if (!this.autoPlayFirst) {
					return;
				}

				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				startPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist;
				if (startPlaying) {
					this.playTrack(0);
				}
			}

			this.autoPlayFirst = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, so the modes persist beyond
	 * this activity.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", 0);
	}

	/**
	 * Returns the saved mode, else this screen's playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The stored name comes from setShuffleMode's name() call, so valueOf finds the matching
		// constant.
		String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The screen's and the service's playlists get the same mode, it is persisted for
	 * getShuffleMode, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		android.content.SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the mode
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		android.content.SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * Play hands this screen's playlist to the service and starts at its current index, or at 0
	 * without a playlist. Previous and next go to the service only when it holds this playlist;
	 * otherwise they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				// playerType 3 matches the PLAYER_TYPE extra this screen sends in onStart and on
				// its play intents.
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// getShuffleMode returns the saved mode first, so the toggle flips what was last
			// persisted.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
					? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The switch starts from the playlist's current mode, so each tap moves to the next mode.
			switch(repeatMode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item is read through the adapter, so nothing plays before refreshList has set one. The
	 * play intent also serves to bind when no binding exists; otherwise the controls are refreshed
	 * now. Clearing trackTitleView makes refreshPlaybackUi write the new title.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
				this.startService(intent);
				this.trackTitleView = null;
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(intent, this.playerConnection, 1);
				} else {
					this.refreshPlaybackUi();
				}
			}

		}
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * On connect the controls are refreshed and the blink resumes if this playlist is paused. The
	 * playlists are then reconciled: an empty service playlist receives this screen's, the same
	 * playlist makes this screen adopt the service's instance so index and state agree, and a
	 * different one is left alone. Pending autoplay runs last, an explicit track taking precedence
	 * over track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio37065.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Radio37065.this.serviceBound = true;
			Radio37065.this.refreshPlaybackUi();
			if (Radio37065.this.audioService != null && Radio37065.this.isPlayingThisPlaylist() && Radio37065.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio37065.this.blinkController != null) {
				Radio37065.this.blinkController.start();
			}
			if (Radio37065.this.playlist != null && Radio37065.this.audioService != null) {
				Playlist list = Radio37065.this.audioService.getPlaylist();
				if (list == null || list.size() == 0) {
					Radio37065.this.audioService.setPlaylist(Radio37065.this.playlist);
					Radio37065.this.audioService.playerType = 3;
					Radio37065.this.audioService.setAutoPlay(false);
				} else if (Radio37065.this.playlist.isSamePlaylist(list)) {
					Radio37065.this.playlist = list;
					Radio37065.this.audioService.playerType = 3;
					Radio37065.this.audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Radio37065.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}

				if (Radio37065.this.autoPlayTrack >= 0) {
					Radio37065.this.playTrack(Radio37065.this.autoPlayTrack);
					Radio37065.this.autoPlayTrack = -1;
					Radio37065.this.autoPlayFirst = false;
				} else if (Radio37065.this.autoPlayFirst) {
					Radio37065.this.playTrack(0);
					Radio37065.this.autoPlayFirst = false;
				}
			}

		}

		// Only the bound flag is cleared; audioService keeps its last value.
		public final void onServiceDisconnected(ComponentName name) {
			Radio37065.this.serviceBound = false;
		}
	};

	/**
	 * Compares the two playlists only; it does not check whether the service is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
			return isSamePlaylist;
		} else {
			return false;
		}
	}

	/**
	 * Acts only while the service holds this playlist. The title is written only when
	 * trackTitleView is null, which onStop and playTrack arrange, and the position updater is
	 * started only while playing.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null) {
			if (this.isPlayingThisPlaylist()) {
				if (this.audioService.hasCurrentTrack()) {
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.setTimeText(TimeFormatter.format(position));
					} else {
						this.setTimeText("0:00");
					}

					if (this.audioService.isPlaying() && this.timeCurrentView != null) {
						this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
					}
				} else {
					this.setTimeText("0:00");
				}

				this.setPlayPauseVisible(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The argument means playing: with it true and this playlist in the service, play becomes GONE
	 * (8) and pause VISIBLE (0), otherwise the reverse. GONE removes the hidden button from layout
	 * so the other takes its place.
	 */
	private void setPlayPauseVisible(boolean playVisible) {
		boolean playShowing = playVisible && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playShowing) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playShowing) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}

	}

	/**
	 * Each entry's item id is the track index and its group id the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share; onContextItemSelected reads both back. The ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.showRingtoneMenu && this.isPhoneDevice()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationMenu) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmMenu) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.showShareMenu) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id carries the track index, -1 meaning none of these entries. Actions that break
	 * out of the switch still end in return true.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		} else {
			AudioItem audioItem;
			Intent intent = null;
			switch(item.getGroupId()) {
			// Sound entries go straight to the storage step when system settings may be written,
			// otherwise to the write-settings request first.
			case 1:
				if (this.showRingtoneMenu) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(1, trackIndex);
					} else {
						this.requestWriteSettings(1, trackIndex);
					}

					return true;
				}
				break;
			case 2:
				if (this.showNotificationMenu) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(2, trackIndex);
					} else {
						this.requestWriteSettings(2, trackIndex);
					}

					return true;
				}
				break;
			case 3:
				if (this.showAlarmMenu) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(3, trackIndex);
					} else {
						this.requestWriteSettings(3, trackIndex);
					}

					return true;
				}
				break;
			case 4:
				if (this.showShareMenu) {
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String trackText = this.buildTrackText(audioItem);
							if (trackText.length() == 0) {
								trackText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.accentColor));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}

					if (intent != null) {
						this.startActivity(intent);
						return true;
					}
				}
				break;
			// Shows progress dialog 3, whose onPrepareDialog starts the fetch for pendingItem.
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}

				return true;
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				return super.onContextItemSelected(item);
			// Builds a PendingIntent that will start playback of this track, carrying the playlist
			// id and a nested PendingIntent that reloads the playlist file, then starts a download
			// that fires it. Fresh request codes from IdGenerator keep both PendingIntents from
			// matching, and so reusing, earlier ones. Live streams and non-downloadable items are
			// skipped.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.PLAY", (Uri)null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							String actionPrefix = Radio37065_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", title);
							}

							String file = "Radio37065_playlist.json";
							Intent loadIntent = Radio37065_PlaylistManager.createLoadIntent(this, file);
							int loadRequestCode = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service gets the call directly; otherwise a
								// DOWNLOAD intent carries the same request.
								if (this.cacheService != null) {
									String fromUri = audioItem.uri;
									this.cacheService.startDownload(fromUri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
								return true;
							}

							getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			// Queues a download without autoplay, again directly or by intent.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.queueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
							this.startService(intent);
						}

						return true;
					}
				}
				break;
			// Cancel works only through the bound cache service.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			// Pause here and stop below act only when the row is the current track of the playlist
			// the service holds.
			case 16:
				boolean toggledPause = false;
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(pauseIntent);
					toggledPause = true;
				}

				if (toggledPause) {
					return true;
				}
				break;
			case 17:
				boolean stopped = false;
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
					this.startService(stopIntent);
					stopped = true;
				}

				if (stopped) {
					return true;
				}
				break;
			// Rewinds: for the service's current track both the service position and the cached
			// progress are reset; for another track only the cached progress is set to 0, and only
			// with the cache service bound.
			case 18:
				boolean needRefresh = false;
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.resetPosition();
						if (this.cacheService != null) {
							this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
						}

						needRefresh = true;
					} else if (this.cacheService != null) {
						this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the downloaded copy by direct call or by DELETE intent.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}

						return true;
					}
				}
			}

			return true;
		}
	}

	/**
	 * True when there is no telephony manager or its phone type is not 0,
	 * TelephonyManager.PHONE_TYPE_NONE.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can carry the title
	 * across recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}

	}

	private void setTimeText(String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}

	}

	/**
	 * Dialog 2 shows track info in trackInfoView and clears showingTrackInfo on OK or cancel;
	 * dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
	 * dialog, so the next showDialog(3) builds a new one. Other ids go to the base class.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final ProgressDialog progressDialog;
		final AlertDialog.Builder builder;
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
			AlertDialog.Builder alertBuilder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int button) {
					Radio37065.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					Radio37065.this.showingTrackInfo = false;
				}
			});
			dialog = alertBuilder.create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (Radio37065.this.trackInfoTask != null) {
						Radio37065.this.trackInfoTask.cancel(true);
						Radio37065.this.trackInfoTask = null;
						Radio37065.this.pendingItem = null;
						Radio37065.this.removeDialog(3);
					}

				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
	 * fetch for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView infoText;
		View infoView;
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			// The title falls back to the "no title" string; each following section shows heading,
			// line and text only when its value is non-empty, else all three are GONE.
			infoText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (infoText != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					infoText.setText(this.trackInfoTitle);
				} else {
					infoText.setText(this.getString(R.string.track_has_no_title));
				}
			}

			infoView = this.trackInfoView.findViewById(R.id.artist_heading);
			View linePart = this.trackInfoView.findViewById(R.id.artist_line);
			infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (infoView != null) {
					infoView.setVisibility(0);
				}

				if (linePart != null) {
					linePart.setVisibility(0);
				}

				if (infoText != null) {
					infoText.setText(this.trackInfoArtist);
					infoText.setVisibility(0);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(8);
				}

				if (linePart != null) {
					linePart.setVisibility(8);
				}

				if (infoText != null) {
					infoText.setVisibility(8);
				}
			}

			infoView = this.trackInfoView.findViewById(R.id.album_heading);
			linePart = this.trackInfoView.findViewById(R.id.album_line);
			infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (infoView != null) {
					infoView.setVisibility(0);
				}

				if (linePart != null) {
					linePart.setVisibility(0);
				}

				if (infoText != null) {
					infoText.setText(this.trackInfoAlbum);
					infoText.setVisibility(0);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(8);
				}

				if (linePart != null) {
					linePart.setVisibility(8);
				}

				if (infoText != null) {
					infoText.setVisibility(8);
				}
			}

			infoView = this.trackInfoView.findViewById(R.id.year_heading);
			linePart = this.trackInfoView.findViewById(R.id.year_line);
			infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (infoView != null) {
					infoView.setVisibility(0);
				}

				if (linePart != null) {
					linePart.setVisibility(0);
				}

				if (infoText != null) {
					infoText.setText(this.trackInfoYear);
					infoText.setVisibility(0);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(8);
				}

				if (linePart != null) {
					linePart.setVisibility(8);
				}

				if (infoText != null) {
					infoText.setVisibility(8);
				}
			}

			infoView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			linePart = this.trackInfoView.findViewById(R.id.shoutcast_line);
			infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (infoView != null) {
					infoView.setVisibility(0);
				}

				if (linePart != null) {
					linePart.setVisibility(0);
				}

				if (infoText != null) {
					infoText.setText(this.trackInfoShoutcast);
					infoText.setVisibility(0);
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(8);
				}

				if (linePart != null) {
					linePart.setVisibility(8);
				}

				if (infoText != null) {
					infoText.setVisibility(8);
				}
			}

			infoView = this.trackInfoView.findViewById(R.id.description_heading);
			linePart = this.trackInfoView.findViewById(R.id.description_line);
			infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (infoView != null) {
					infoView.setVisibility(0);
				}

				if (linePart != null) {
					linePart.setVisibility(0);
				}

				if (infoText != null) {
					infoText.setText(this.trackInfoDescription);
					infoText.setVisibility(0);
					// The scroll is posted so it runs after the new text has been laid out and the
					// saved offset can be reached.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, Radio37065.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (infoView != null) {
					infoView.setVisibility(8);
				}

				if (linePart != null) {
					linePart.setVisibility(8);
				}

				if (infoText != null) {
					infoText.setVisibility(8);
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless this URL failed last time, in which case
			// empty info is shown at once. Other items use AssetInfoTask for bundled assets and
			// StreamInfoTask otherwise.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							public final void onTaskComplete(StreamInfo info) {
								Radio37065.this.showTrackInfo(item, info);
							}

							public final void onException(String urlString) {
								// The failing URL is remembered, so the next request for it skips
								// the fetch.
								Radio37065.this.lastBadHtml = urlString;
								Radio37065.this.showTrackInfo(item, StreamInfo.empty());
							}
						};
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
						this.trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						public final void onTaskComplete(StreamInfo info) {
							Radio37065.this.showTrackInfo(item, info);
						}

						public final void onException(String urlString) {
							Radio37065.this.showTrackInfo(item, null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetInfoTask;

						try {
							String fileName = item.uri;
							String folder = this.playlist.folder;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingItem = null;
							// showTrackInfo is posted rather than called, so the dialog it removes
							// has finished preparing.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										Radio37065.this.showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					public final void run() {
						Radio37065.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Clears the task and pending item at once, then on the main thread removes the progress
	 * dialog, fills the info fields and shows dialog 2. With real stream info the title gains the
	 * description after a blank line, and the status block lists online or offline, listeners,
	 * peak, maximum and bitrate, one per line; with empty or null info only the title is set.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Radio37065.this.removeDialog(3);
					String shoutcast = "";
					String separator;
					String trackInfoDesc;
					if (info != null && info != StreamInfo.empty()) {
						separator = System.getProperty("line.separator");
						String description = info.getDescription();
						if (description.length() > 0) {
							// Example: title "Station" and description "Jazz" give "Station", an
							// empty line, then "Jazz".
							Radio37065.this.trackInfoTitle = item.title + separator + separator + description;
						} else {
							Radio37065.this.trackInfoTitle = item.title;
						}

						// Any non-zero serverStatus reads as online.
						trackInfoDesc = Radio37065.this.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoDesc = trackInfoDesc + separator + Radio37065.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoDesc = trackInfoDesc + separator + Radio37065.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoDesc = trackInfoDesc + separator + Radio37065.this.getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoDesc = trackInfoDesc + separator + Radio37065.this.getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = trackInfoDesc;
					} else {
						Radio37065.this.trackInfoTitle = item.title;
					}

					Radio37065.this.trackInfoShoutcast = shoutcast;
					separator = "";
					Radio37065.this.trackInfoArtist = separator;
					Radio37065.this.trackInfoAlbum = separator;
					Radio37065.this.trackInfoYear = separator;
					Radio37065.this.trackInfoDescription = item.description;
					Radio37065.this.trackInfoScrollY = 0;
					Radio37065.this.showingTrackInfo = true;
					Radio37065.this.showDialog(2);
					Radio37065.this.isNewHtml(item.uri);
				}
			});
		}

	}

	// The helper files' names for showTrackInfo and for three statements of its twin code; their
	// names for lastBadHtml and for the info dialog's fields and flag.
	static void showTrackInfo(Radio37065 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
	static void refreshTrackInfoViews(Radio37065 radio) { radio.trackInfoScrollY = 0; }
	static void resetTrackInfoState(Radio37065 radio) { radio.pendingItem = null; }
	static void cancelTrackInfoLoad(Radio37065 radio) { radio.trackInfoTask = null; }
	String streamStatusMessage, infoTitle, infoArtist, infoAlbum, infoArtworkUrl, infoComment, infoUrl;
	boolean infoReady;

	/**
	 * True for any non-null URL that differs from the last failed one; with lastBadHtml null,
	 * every non-null URL counts as new.
	 */
	private boolean isNewHtml(String htmlSource) {
		return htmlSource != null && !htmlSource.equals(this.lastBadHtml);
	}

	/**
	 * -1 means derive: the toolbar theme's color is read and a contrasting color used, and if the
	 * attribute does not resolve the previous tint stays. themeColorAlt becomes a color readable
	 * against the toolbar. Icons are tinted with SRC_IN, which keeps each icon's shape and
	 * replaces its color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getColor(this, toolbarTheme);
				themeColor = ThemeUtils.getContrastColor(themeColor);
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		this.themeColorAlt = this.themeColor;
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int toolbarColor = ThemeUtils.getColor(this, theme);
			this.themeColorAlt = ThemeUtils.getReadableColor(toolbarColor, this.themeColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView)this.findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text color is passed on, so -1
	 * there also makes applyThemeColor derive the tint.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColor(textColor);
	}

	/**
	 * Asks first, then opens the system write-settings screen for this package with request code
	 * 50; onActivityResult continues with the saved type and track, while negative or cancel
	 * clears them.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int button) {
				switch(button) {
				case -2:
					Radio37065.this.pendingRingtoneType = -1;
					Radio37065.this.pendingTrackIndex = -1;
					break;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
					Radio37065.this.startActivityForResult(intent, 50);
					break;
				default:
					Radio37065.this.pendingRingtoneType = -1;
					Radio37065.this.pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Radio37065.this.pendingRingtoneType = -1;
				Radio37065.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	/**
	 * External storage must report "mounted", Environment.MEDIA_MOUNTED. Live streams are refused,
	 * and type 1 is refused on devices without a phone radio; anything else goes to
	 * SetRingtoneService with the item, the playlist folder and the type. Types arriving here are
	 * 1, 2 or 4, all of which getTypeLabel accepts.
	 */
	private void setRingtone(int trackIndex, int type) {
		String extState = Environment.getExternalStorageState();
		if (!"mounted".equals(extState)) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else {
			if (this.playlist != null) {
				AudioItem actualItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					actualItem = this.playlist.getItem(trackIndex);
				}

				if (actualItem != null) {
					if (actualItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (this.isPhoneDevice() || type != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", actualItem);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}

		}
	}

	/**
	 * Type 3 falls into the default case and throws IllegalArgumentException; callers turn the
	 * alarm menu type 3 into 4 first.
	 */
	private String getTypeLabel(int type) {
		int stringId;
		switch(type) {
		case 1:
			stringId = R.string.ringtone;
			break;
		case 2:
			stringId = R.string.notification_sound;
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case 4:
			stringId = R.string.alarm_sound;
		}

		return this.getString(stringId);
	}

	/**
	 * Null or empty messages are ignored; the toast is created once with duration 0, LENGTH_SHORT,
	 * and reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer there is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	// Hands the loaded playlist to the audio service, keeping its current track when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			// With no service playlist the new one is simply handed over.
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// this.playlist is already newPlaylist when the receiver calls this. If the
				// service's list does not match it and is not the same playlist either, the
				// service keeps its own and nothing is handed over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if its item equals the item actually
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by URI. Example: index 3 while the playing item now sits at
					// 5 in the new list gives 5.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem playingItem = this.audioService.getCurrentItem();
						if (playingItem != null) {
							currentTrack = newPlaylist.indexOf(playingItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// An index not valid in the new list, such as -1, leaves the list's current
					// index as is.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copying the state keeps the screen's view of playing or paused right after the
				// swap.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED maps each
	 * playback state to the buttons and the blink, then redraws the rows; POSITION_CHANGED updates
	 * time and seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as
	 * title; TRACK_CHANGED changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio37065.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name, so the extra must hold a
					// PlaybackState constant name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch(playbackState) {
					case Playing:
						Radio37065.this.refreshPlaybackUi();
						Radio37065.this.setPlayPauseVisible(true);
						if (Radio37065.this.blinkController != null && Radio37065.this.timeCurrentView != null) {
							Radio37065.this.blinkController.stop();
							Radio37065.this.timeCurrentView.setVisibility(0);
						}
						break;
					case Preparing:
						if (Radio37065.this.audioService != null) {
							Radio37065.this.setTrackTitle(Radio37065.this.audioService.getNowPlayingText());
						}

						Radio37065.this.setPlayPauseVisible(true);
						if (Radio37065.this.blinkController != null && Radio37065.this.timeCurrentView != null) {
							Radio37065.this.blinkController.stop();
							Radio37065.this.timeCurrentView.setVisibility(0);
						}

						if (Radio37065.this.seekBar != null) {
							Radio37065.this.seekBar.setProgress(0);
						}

						Radio37065.this.setTimeText("0:00");
						break;
					case Stopped:
						if (Radio37065.this.seekBar == null) {
							Radio37065.this.seekBar = (SeekBar)Radio37065.this.findViewById(R.id.seekbar);
						}

						if (Radio37065.this.seekBar != null) {
							Radio37065.this.seekBar.setProgress(0);
						}

						Radio37065.this.setTimeText("0:00");
						Radio37065.this.setPlayPauseVisible(false);
						if (Radio37065.this.blinkController != null && Radio37065.this.timeCurrentView != null) {
							Radio37065.this.blinkController.stop();
							Radio37065.this.timeCurrentView.setVisibility(0);
						}

						// On stop the title is blanked unless it already reads "no track".
						if (Radio37065.this.statusText != null && !Radio37065.this.statusText.equals(Radio37065.this.getString(R.string.no_track))) {
							Radio37065.this.setTrackTitle("");
						}
						break;
					case Paused:
						Radio37065.this.setPlayPauseVisible(false);
						if (Radio37065.this.blinkController != null) {
							Radio37065.this.blinkController.start();
						}
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = Radio37065.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio37065.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
						Radio37065.this.seekBar.setProgress(seekPosition);
						Radio37065.this.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
						Radio37065.this.setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Empty text becomes the "no track" string; while stopped with a real
						// title showing, new text is blanked instead.
						if (Radio37065.this.audioService != null && Radio37065.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio37065.this.statusText != null && !Radio37065.this.statusText.equals(Radio37065.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = Radio37065.this.getString(R.string.no_track);
					}

					Radio37065.this.setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Radio37065.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both swap in the manager's playlist with
	 * repeat OFF and the saved shuffle mode, pass it to the service and redraw; LOADED also saves
	 * it back and refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with
	 * ERROR_EXPANDING status stops refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusExtra;
			boolean isSamePlaylist;
			Playlist.ShuffleMode shuffleMode;
			if ("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, against the old playlist: true when the service has no
				// playlist or holds the same one, in which case it gets the new instance too.
				isSamePlaylist = Radio37065.this.audioService != null && (Radio37065.this.audioService.getPlaylist() == null || Radio37065.this.audioService.getPlaylist().isSamePlaylist(Radio37065.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio37065.this.getShuffleMode();
				Playlist loadedPlaylist = Radio37065_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio37065.this.playlist = loadedPlaylist;
					Radio37065.this.playlist.repeatMode = repeatMode;
					Radio37065.this.playlist.shuffleMode = shuffleMode;
					Radio37065.this.syncServicePlaylist(Radio37065.this.playlist);
					Radio37065.this.refreshList();
					// The PLAYLIST_SAVED reply to this save changes nothing here.
					Radio37065.this.savePlaylist();
					if (isSamePlaylist) {
						Radio37065.this.audioService.setPlaylist(Radio37065.this.playlist);
						Radio37065.this.audioService.playerType = 3;
					}

					Radio37065.this.refreshPlaybackUi();
					if (Radio37065.this.audioService != null && Radio37065.this.isPlayingThisPlaylist() && Radio37065.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio37065.this.blinkController != null) {
						Radio37065.this.blinkController.start();
					}
				}
			} else if ("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio37065.this.expandPlaylist();
			} else if ("com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isSamePlaylist = Radio37065.this.audioService != null && (Radio37065.this.audioService.getPlaylist() == null || Radio37065.this.audioService.getPlaylist().isSamePlaylist(Radio37065.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = Radio37065.this.getShuffleMode();
				Playlist expandedPlaylist = Radio37065_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio37065.this.playlist = expandedPlaylist;
					Radio37065.this.playlist.repeatMode = repeatMode;
					Radio37065.this.playlist.shuffleMode = shuffleMode;
					Radio37065.this.syncServicePlaylist(Radio37065.this.playlist);
					Radio37065.this.refreshList();
					if (isSamePlaylist) {
						Radio37065.this.audioService.setPlaylist(Radio37065.this.playlist);
						Radio37065.this.audioService.playerType = 3;
					}
				}

				// Progress stops even when the manager had no playlist to hand over.
				Radio37065.this.stopRefresh();
			} else if (!"com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev130378.app278986.Radio37065.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusExtra = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws for an unknown status name. ERROR_EXPANDING runs stopRefresh
					// and then falls through to the empty cases.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch(status) {
					case ERROR_EXPANDING:
						Radio37065.this.stopRefresh();
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
					}
				}
			}

		}
	}

	/**
	 * Brings the cache service's records in line with the files on disk and with current playback,
	 * in the background, and redraws the rows when anything changed. activity must be set before
	 * execute(), and the loops check isCancelled() on each track, so onStop's cancel ends them
	 * early.
	 */
	final class MetadataLoadTask extends AsyncTask {
		Radio37065 activity;

		protected final void onPostExecute(Object result) {
			Boolean changesMade = (Boolean)result;
			// A cancelled task or a pass with no change skips the redraw.
			if (!this.isCancelled() && changesMade.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		protected final void onCancelled() {
		}

		protected final Object doInBackground(Object[] parms) {
			boolean changesMade = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean isPlayingThisPlaylist;
				AudioItem playingItem;
				// With caching disabled every file counts as missing; for example a cached item
				// whose file exists still has its flag cleared.
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean isConnected = NetworkState.isConnected();
				if (this.activity.audioService != null) {
					isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					playingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = this.activity.playlist.size();

					for(int trackIndex = 0; trackIndex < max && !this.isCancelled(); ++trackIndex) {
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uriString = item.uri;
							boolean isPlayingThisTrack = item.isSameAs(playingItem);
							if (this.activity.cacheService.hasItem(uriString)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
								// A cached entry without its file loses the flag; a DOWNLOADED
								// entry not yet flagged gets the flag if the file exists, or goes
								// back to NONE.
								if (cacheItem.cached) {
									boolean fileExists = cacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										this.activity.cacheService.setItemFlag(uriString, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										this.activity.cacheService.setItemFlag(uriString, true);
									} else {
										this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are sent again only when connected, and only
								// for downloadable non-live items; a PLAYING or STREAMING mark on
								// any track other than the playing one becomes STOPPED.
								if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isPlayingThisTrack) {
										this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}

							// The playing track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is skipped
							// without counting as a change.
							if (isPlayingThisPlaylist && isPlayingThisTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}

								changesMade = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and no playback state is
					// written.
					int max = this.activity.playlist.size();

					for(int trackIndex = 0; trackIndex < max && !this.isCancelled(); ++trackIndex) {
						playingItem = this.activity.playlist.getItem(trackIndex);
						if (playingItem != null) {
							String uriString = playingItem.uri;
							if (this.activity.cacheService.hasItem(uriString)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uriString);
								if (cacheItem.cached) {
									boolean fileExists = cacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										this.activity.cacheService.setItemFlag(uriString, false);
									} else {
										continue;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean fileExists = cacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										this.activity.cacheService.setItemFlag(uriString, true);
									} else {
										this.activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}
								}

								changesMade = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(changesMade);
		}
	}
}
