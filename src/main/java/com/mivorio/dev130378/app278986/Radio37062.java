/*
 * Runs a radio playlist screen: it builds or loads the station list, shows it in a RecyclerView,
 * and drives playback through a bound AudioService, while a bound AudioCacheService handles
 * downloads and saved positions. onCreate either builds the playlist from resource arrays at once
 * or asks Radio37062_PlaylistManager to load or expand it. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them in
 * turn. Audio-service broadcasts update the title, time, seek bar and play/pause buttons, and
 * playlist-manager broadcasts swap in a finished playlist and sync it with the service. Row
 * context menus lead to permission-gated ringtone, notification and alarm requests, to cache
 * actions, and to a progress-then-info dialog pair for track details.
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

public class Radio37062
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean uiUpdatesEnabled = true;

    // Properties used for analytics logs.

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio37062_activity_title); }

    /**
     * Yields "radio_event"; the string is rebuilt on every call.
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    // Toolbar color support.

    private int toolbarColor; // current color of the toolbar

    /**
     * Returns false; this screen colours its own control strip in onToolbarSwatchReady instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Mechanism used to determine if theme is Material or not.

    private static MivorioActivity.ThemeChecker themeChecker =
            new MivorioActivity.ThemeChecker();

    /**
     * Parent navigation is offered only when the shared ThemeChecker reports the "material" theme
     * for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material"); }

    /**
     * Reads the activity_000_classes string array from resources on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes); }

    // Selected theme color.

    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and the audio
     * receiver compares it with the no_track string to decide whether a shown title still needs
     * clearing.
     */
    private String statusText;

    // Current playlist, audio service, and cache service.

    private Playlist playlist; // current playlist

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy. While it is null the
     * play, pause and stop buttons do nothing.
     */
    private AudioService audioService; // current audio service
    /**
     * Set in cacheConnection. While it is null, the download, queue and delete menu actions send
     * an explicit intent to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService; // current cache service

    /**
     * In-process broadcast manager used to register and unregister all three receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Values saved when selecting permission for ringtone, notification, or alarm sound.

    private int pendingPermType = -1;
    /**
     * With pendingPermType, remembers a sound request across a permission dialog or the system
     * settings screen. The type is the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and the index is the playlist position. A value of -1 in either field means nothing is
     * pending.
     */
    private int pendingPermIndex = -1;

    // Option to start refresh when receiving option menu for the first time.
    private boolean startProgressWhenReady;

    // Playback mode we are using.

    private PlayerType playbackMode = PlayerType.STREAM;

    // View with track info options.

    private View trackInfoView; // current view with track info
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState while
     * the dialog shows and re-applied by a posted scrollTo in onPrepareDialog. It is reset to 0
     * for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by the info-task listener or fillStreamTrackInfo, saved and
     * restored across recreation, and rendered by onPrepareDialog. A null or empty value hides its
     * section, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled on save, and when it is restored onCreate
     * treats a dialog as open and forces a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it. Listeners clear it as soon as the task reports.
     */
    TrackInfoTask trackInfoTask;

    // Stream for which track info was last found to be unavailable.
    volatile String lastBadHtml;

    // Theme color used for buttons, text, etc.

    private int themeColor = 0xdfffffff; // theme color used for buttons, text, etc.
    /**
     * Recomputed in applyThemeColor from the toolbar style and themeColor; it starts equal to
     * themeColor.
     */
    private int themeColorAlt = 0xdfffffff; // theme color used on multi-color backgrounds

    // Service connections.

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose reference yields an AudioService; any other
            // binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Start time ticker if the player is paused on this playlist.

            refreshPlaybackUi();
            // A player paused on this playlist is shown by blinking the time text. The progress
            // updater only reschedules itself while playing, so it does not cover the paused case.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist with ours, the service's instance is adopted so its current index and
            // state show in the list. If the service holds none or an empty one, it is given ours.
            // A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        // playerType 3 is the same value sent as PLAYER_TYPE in the START and PLAY
                        // intents. It is set again, with widget control off, each time this screen
                        // takes over the service.
                        audioService.playerType = 3;
                        audioService.setWidgetControl(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                else {
                    // No playlist is assigned to service, set it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setWidgetControl(false);
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra (default -1). It is
                // consumed here once, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    // Requested to auto play a specific track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    // Auto start the first track.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding marks a bind in flight, so onStart does not issue a second bindService before
     * the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both file names are set on every connection, so the service reads and writes this
            // screen's own cache and settings files.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // Set the files used to store the cache and its settings.

            cacheService.setCacheFileName("audio_cache.dat");
            cacheService.setSettingsFileName("Radio37062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Guards both the bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;

    private PlayerController cacheRequest;

    // UI elements.

    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText. It is also the view that blinks, and the view the
     * progress updater re-posts on when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * On each blink tick the time is shown when this is true and hidden when false, and then the
     * flag flips.
     */
    private boolean timeBlinkState = false;
    /**
     * playTrack and onStop clear this, and refreshPlaybackUi rewrites the title only while it is
     * null. Clearing it therefore forces the next refresh to take the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single reused Toast. showToast swaps its text, so quick mode presses update one message
     * instead of queueing several.
     */
    private Toast toast = null;

    // Show/hide options and menu options.

    private boolean ringtoneAllowed = false;
    /**
     * These flags both decide which rows onCreateTrackContextMenu adds and gate the matching
     * actions in onContextItemSelected. The ringtone row also requires telephony.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the action bar with its icon; when false, it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * True when the track resources contain expandable items. It chooses the load-or-expand path
     * in onCreate, the resume step in onRestart and the save in onStop, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    // Set while the activity is being recreated for a configuration change.

    private boolean retaining;

    // List elements.

    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in savePlaybackState and to scroll back to it in
     * refreshList.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Present only when needRefreshAction keeps the refresh item in the menu. It is null until the
     * menu is created, which is why startRefreshProgress may have to defer its request.
     */
    private MenuItem refreshItem;
    /**
     * Keys in the activity's own preferences (getPreferences), written by savePlaybackState. Only
     * LIST_INDEX is read back, in refreshList.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Holds the display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Handler used to delay posting of certain tasks.

    private final Handler handler = new Handler();

    /**
     * If the refresh item exists, it is handed off at once and the parked flag is cleared.
     * Otherwise the request is parked in startProgressWhenReady, and onCreateOptionsMenu replays
     * it once the item has been found.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The parked request is cleared even when no refresh item exists, so a later menu creation
     * does not start progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Radio37062_activity_title);

        // Initialize music control view.

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The stub is replaced by radio_controls. NO_ID leaves the inflated root with the id set
        // in that layout rather than giving it a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Initialize the play / pause / stop buttons.

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up only if not already held, and every button found routes its
        // clicks to onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize the recycler view list.

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize it, so adapter
        // refreshes avoid relaying out the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Prepare theme color to use for indicators.

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // Restore current state.

        boolean dialogCreated;

        // dialogCreated records whether a track-info or progress dialog was open before
        // recreation. When it is true, the playlist load below is forced fresh with a maximum age
        // of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogCreated = showingTrackInfo;
            // The "LastBad7Html" key must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                dialogCreated = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes back on the title view at once, before any service
            // connection exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogCreated = false;
        }

        // Get parameters passed to us, if any.

        Intent intent = getIntent();
        // Extras are read only on first creation. After recreation autoPlayTrack keeps its field
        // default of -1, so a requested track is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Restore the playlist.

        if (!Radio37062_PlaylistManager.isLoading(this)) {
            // Only load the playlist if not already being loaded.

            playlistExpandable =
                    Playlist.hasExpandableItems(this,
                            R.array.Radio37062_track_types,
                            R.array.Radio37062_track_files);

            // Expandable items mean the playlist comes from the manager. The refresh action is
            // enabled, and the list fills in later when a PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // broadcast arrives.
            if (playlistExpandable) {
                // Playlist has expandable items. Load it (don't expand it yet).

                needRefreshAction = true;

                // maxAge is 0 while a dialog is being restored and 86400000 ms (24 hours)
                // otherwise. For example, a cold start with no dialog passes 86400000 to
                // loadPlaylist as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || dialogCreated ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else
            {
                // No expandable playlist items. Create playlist right now.

                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same path, expand mode, repeat mode and owner class on
                // its builder.
                builder.path = "Radio37062/radio_playlist_278986_130378_37062";

                Playlist.PlaylistExpander filledBuilder =
                        builder.fromResources(this,
                                R.array.Radio37062_track_files,
                                R.array.Radio37062_track_titles,
                                R.array.Radio37062_track_descriptions,
                                R.array.Radio37062_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();
                // Without expandable items the playlist is complete when built, so it is shown
                // immediately and the manager broadcasts play no part.
                playlist = filledBuilder.build();

                refreshList();
            }
        }
        else
        {
            // Playlist is already busy loading.

            if (savedInstanceState == null) {
                // A load is already running, so none is started here. On a fresh start the flags
                // are recomputed; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable =
                        Playlist.hasExpandableItems(this,
                                R.array.Radio37062_track_types,
                                R.array.Radio37062_track_files);
            }

            // The refresh spinner is requested only while the manager reports an expansion in
            // progress.
            if (Radio37062_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Make volume control keys control music volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ads.

        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the current display rotation.

        Display display =
                ((WindowManager)getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();

        // The rotation is stored only when a display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // Initialize theme color.

        applyThemeColor(-1);
    }

    /**
     * A themeColor of -1 means derive the colour: the toolbar_theme style's colour is looked up
     * and its contrast colour used. If the theme lacks that attribute, the current themeColor is
     * kept. Any other value is used as given. The result tints the play, pause and stop images
     * (SRC_IN keeps only their shape) and colours the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        // If we are using "current theme color", get the color now.
        if (themeColor == -1) {
            int toolbarRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                int themeColor2 = ThemeUtils.getColorFromStyle(this, toolbarRef);
                themeColor = ThemeUtils.getContrastColor(themeColor2);
                this.themeColor = themeColor;
            }
        } else {
            // Use the passed-in color.
            this.themeColor = themeColor;
        }

        // Determine alternate theme color.
        themeColorAlt = this.themeColor;

        // themeColorAlt starts as themeColor and is replaced by the alternate of the toolbar
        // colour and themeColor when the style exists.
        int toolbarRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarRef != 0) {
            themeColorAlt = ThemeUtils.getAlternateColor(
                    ThemeUtils.getColorFromStyle(this, toolbarRef),
                    this.themeColor);
        }

        // Apply theme color to runtime images.
        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.themeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.themeColor);

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A toolbarColor of -1 leaves the control strip's background unchanged. themeColor goes on to
     * applyThemeColor, where -1 means derive it again.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    /**
     * Negative indices are ignored. Any other index goes to playTrack, which reads the item from
     * the adapter.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each row's group id is its action type (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position. onContextItemSelected reads the pair back the
     * same way. A missing playlist or an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        // Add context menu items.

        AudioItem audioItem = playlist.getItem(position);

        // The info row is offered only for a real item. Without one, a generic header is used, but
        // the sound and share rows can still appear.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * From API 23 (M), changing system sounds needs the WRITE_SETTINGS grant, checked with
     * Settings.System.canWrite. Earlier versions are treated as granted.
     */
    private boolean canWriteSettings() {
        // Newer Android versions require explicit permission to change ringtone.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Request code 50 is the one used when opening ACTION_MANAGE_WRITE_SETTINGS in
     * requestWriteSettingsPermission. That screen returns no useful result, so the grant is
     * re-checked directly. If granted, the parked request moves on to the storage-permission step;
     * if not, it is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from Write Settings permission Activity.
            // Make sure permission is accepted, then continue pending ringtone operation.
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingPermIndex != -1)
                    setSoundWithPermission(pendingPermType, pendingPermIndex);
            } else {
                pendingPermType = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the playlist index and the group id carries the action, as set in
     * onCreateTrackContextMenu. An id of -1 is not a row item and goes to the base class, as do
     * unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        int type = item.getGroupId();

        switch (type) {
            // Ringtone, notification and alarm share one flow. If write-settings is already
            // allowed, the request moves to the storage-permission check; otherwise the user is
            // asked first and the request continues in onActivityResult.
            case 1:
                // Set ringtone for selected track.

                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                // Set notification sound for selected track.

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                // Set alarm sound for selected track.

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Share information about selected track.

                if (shareAllowed) {
                    // The share text comes from describeItem, with a generic listening_to line
                    // using the app title if it is empty. A missing playlist or item sends nothing
                    // and only shows a toast.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            String text = describeItem(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Stores the item and opens the progress dialog (id 3); onPrepareDialog then starts
            // the info task for pendingItem.
            case 6:
                // Show track info for selected track.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, for cacheable non-stream items only. A PLAY PendingIntent for
            // AudioService carries the track index, player type 3, the playlist id, the manager
            // prefix and the title. It also carries a nested PendingIntent that loads
            // Radio37062_playlist.json. The whole bundle is handed to the cache service with the
            // download request.
            case 11:
                // Download the selected item and play it when the download completes.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one with the same action. Extras are not part of PendingIntent matching,
                        // and with flags 0 a match would return the old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio37062_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio37062_PlaylistManager.createLoadIntent(this,
                                "Radio37062_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If getService returns null, no download starts and an error toast is
                        // shown; in both cases the event counts as handled.
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent to AudioCacheService carries the URI,
                            // AUTOPLAY true and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a plain download without autoplay, through the bound service or a DOWNLOAD
            // intent with AUTOPLAY false. Streams and non-cacheable items are skipped.
            case 12:
                // Download selected audio item.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            // Acts only with the cache service bound, passing the item's URI to playCached;
            // otherwise nothing happens.
            case 13:
                // Cancel the download of the selected audio item.

                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.playCached(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen index and report the event as handled at once.
            case 14:
            case 15:
                playTrack(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause here and stop below act only when this playlist is the service's and the
            // chosen row is its current track; other rows are ignored.
            case 16:
                // Pause selected audio item if it's the current one.

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setWidgetControl(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop selected audio item if it's the current one.

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setWidgetControl(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of this playlist in the service, the service's own position is
            // reset and the cached position set to 0. For any other row only the cached position
            // is cleared, which needs the cache service. The list is redrawn only when something
            // was actually reset.
            case 18:
                // Reset the saved position of the selected audio item.

                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setWidgetControl(false);

                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.setPosition(playlist.getItemUri(itemIndex), 0);

                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter =
                                this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached copy through the bound service, or through a DELETE intent
            // carrying the URI when the service is unbound.
            case 19:
                // Delete selected audio item from the cache.

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev130378.app278986.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Managed dialogs: id 2 shows track info and id 3 shows fetch progress. Dialog 2 keeps
     * trackInfoView so onPrepareDialog can fill it. Its OK and cancel handlers clear
     * showingTrackInfo, so the saved state no longer marks it open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2:
                // Create the track info dialog.

                LayoutInflater inflater =
                        LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return trackInfoDialog;

            // Cancelling stops any running task and removes the dialog rather than just dismissing
            // it, so the next showDialog(3) builds a new dialog and starts a new fetch.
            case 3:
                // Create the "getting track info" progress dialog.

                ProgressDialog dlg = new ProgressDialog(this);
                String str = getString(R.string.getting_track_info);
                dlg.setMessage(str);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The menu shape follows the flags: share is pinned or removed according to showShareAction,
     * and refresh is kept only when needRefreshAction is set. A progress request parked before the
     * menu existed is replayed here once refreshItem has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Extract reference to Refresh item.

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, /*hasPreferences*/true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each case sets handled. Items left unhandled go on to the base class, including the two
     * shuffle items, which do so after their mode has been set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // List position and state are saved first. The manager then rebuilds the playlist, and
            // the PLAYLIST_EXPANDED broadcast delivers it later.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Make sure we have a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                // Make sure we have a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Make sure we have a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // Share text is chosen in order: first, the service's now-playing text (unless empty
            // or equal to no_track) plus the item URI when shouldShareUri allows. Failing that,
            // the playlist's current item through describeItem. Failing that, a generic line with
            // the app title. For example, now-playing "Show" with a shareable URI gives the
            // listening_to text, a space, then the URI.
            case R.id.share:

                String text = "";

                if (audioService != null  && audioService.hasTrack()) {

                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, track);

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.shouldShareUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = describeItem(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop is sent as a service intent built from the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    // Tell audio service to stop.

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saving on every pause keeps the list position and player state current for refreshList's
     * next scroll restore.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position and playback state.

        savePlaybackState();

        retaining = false;
    }

    /**
     * Runs on every showing of a managed dialog. For id 2 it fills the info view from the
     * trackInfo fields; for id 3 it starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            // The info view is filled only while showingTrackInfo is set and the view has been
            // inflated by onCreateDialog.
            case 2:
                // Show information for selected track.

                if (showingTrackInfo && trackInfoView != null) {
                    String s;
                    TextView tv;

                    // Title.

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        s = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(s);
                    }

                    // Artist.

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section from here on (artist, album, year, Shoutcast, description)
                    // shows its heading, divider and text only for a non-empty value. Otherwise
                    // all three are set to GONE, which also removes their space.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Album.

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Year.

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Shoutcast.

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Description.

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out, once
                            // the scroll range includes it.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // The fetch is chosen by item type. Streams use StreamInfoTask, unless the URI equals
            // lastBadHtml, in which case empty info is shown at once. Assets use AssetInfoTask on
            // a file descriptor. Everything else uses FileInfoTask on the URI. Each path returns
            // after starting its task.
            case 3:
                // Start background task to get the track info.

                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        // Get streaming info, unless it is known to be unavailable.

                        if (isNewHtml(audioItem.uri)) {
                            // isNewHtml is also false for a null URI, so such items go straight to
                            // the empty-info branch below.
                            pendingItem = audioItem;
                            StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfoReady(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    // On success the progress dialog is removed and the info dialog shown. An
                    // empty tag title falls back to the item's title, Shoutcast info is blanked,
                    // and the description comes from the item. For example, a file with no title
                    // tag and artist "X" shows the playlist title with an artist section.
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (audioItem.isAsset()) {
                        // Track info for assets file.

                        AssetInfoTask assetTask =
                                new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;

                        // Asset paths sit under playlist.folder when it is set. For example,
                        // folder "radio" and URI "a.mp3" open "radio/a.mp3"; with no folder the
                        // URI is used as is.
                        try {
                            String from = audioItem.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + from
                                    : from;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and
                            // showTrackInfo runs with null stream info, which shows only the item
                            // title.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, /*streamInfo*/null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Track info for a file.

                    FileInfoTask fileTask = new FileInfoTask(infoListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // No item to get info for; dismiss the progress dialog.

                if (handler != null) {
                    // With no pendingItem there is nothing to fetch. The progress dialog's removal
                    // is posted to the handler rather than done inside this preparation callback.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies only to expandable playlists. Ads are refreshed and the manager's saved status picks
     * the next step. EXPANDED starts a new expansion, SAVED reloads from disk accepting data up to
     * 86400000 ms (24 hours) old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable, resume the expanding process.

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status =
                    Radio37062_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setSoundWithPermission, and are mapped
     * here to RingtoneManager types. The request goes ahead only if the first result is granted.
     * The pending values are cleared afterwards in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request to write to External Storage permission completed
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Request to write to External Storage permission completed
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Request to write to External Storage permission completed
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendToRingtoneService(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermType = -1;
        pendingPermIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is kept for a configuration change; it stays set until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The description scroll is captured from the live
     * view only while the info dialog shows; otherwise no TrackInfoScrollY is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewDesc = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewDesc != null) {
                trackInfoScrollY = scrollViewDesc.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Both binds use BIND_AUTO_CREATE, so the services are created if they are not already
     * running. cacheBound skips rebinding a connected cache service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore current playback mode setting.

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service for playback.

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app278986.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType this class assigns to the service elsewhere.
            intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheConnection.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service.

        if (audioServiceReceiver == null) {
            // Five audio-service actions are accepted. CATEGORY_DEFAULT is added so broadcasts
            // carrying that category also match the filter.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the ringtone service.

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the playlist manager.

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // onStop does not clear audioService, so this refresh can use the earlier reference before
        // the new bind completes.
        refreshPlaybackUi();

    }

    /**
     * Order of teardown: persist an expandable playlist unless a save is already running, cancel
     * the cache sync, unbind both services, and unregister the receivers. Then drop the cached
     * title and seek-bar views so they are looked up again, and end refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless it is already being saved.

        if (playlistExpandable && !Radio37062_PlaylistManager.isSaving(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service.

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers.

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Start playing the specified track.

    private void playTrack(int trackIndex) {
        // The playlist's current index moves even when playback cannot start, so the choice is
        // kept on the playlist.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the track to be played.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist. Without an adapter, an item or
        // the service, nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem == null)
            return;
        if (audioService == null)
            return;

        // The service receives this playlist every time, replacing any other, before the PLAY
        // intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setWidgetControl(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the title view makes the refreshPlaybackUi below fetch the new now-playing
        // text.
        trackTitleView = null;

        // Bind to the service if not already bound.

        if (!serviceBound) {
            // If the connection has dropped, the play intent itself is used to bind again;
            // onServiceConnected refreshes the UI when the bind completes.
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    // Set the status text in the bottom of the screen.

    private void setTrackTitle(String status) {
        // The text is stored even when no title view exists, so it is still saved and restored
        // later.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    // Set the current time text.

    private void setCurrentTimeText(String str) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(str);
    }

    /**
     * Runs once a second while playing. It shows the position on the seek bar if one exists,
     * otherwise only in the time text, and re-posts itself on that view. Once the service stops
     * playing it no longer re-posts, so the loop ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition =
                            audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int currentPosition =
                        audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(formatTime(currentPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Blinks the current time while playback is paused.

    private BlinkController progressTicker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * The tick timing belongs to BlinkController; each tick toggles the time view's visibility.
     */
    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Stops only when the time view exists, then forces the view visible so a blink cannot leave
     * it hidden.
     */
    private void stopBlinking() {
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, then zeroes both the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when the service and playlist both exist and isSamePlaylist matches. Receivers and
     * buttons use it so that playback of another playlist does not drive this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing and the service
     * holds this playlist, so playback of another playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaying2 =
                isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying2 ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying2 ? View.VISIBLE : View.GONE);
    }

    /**
     * The playlist travels through Radio37062_PlaylistManager.setCurrentPlaylist, not in the
     * intent; the SAVE intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.action.SAVE",
                null,
                this,
                Radio37062_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
                "Radio37062_playlist.json");
        Radio37062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * shuffleMode - new shuffle mode to set.
     * toastMessage - toast message to show (use null if no message is wanted).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is applied to this playlist and to the service's playlist, then persisted by
        // name under PLAYLIST_MODE, which getShuffleMode reads first from then on. commit writes
        // synchronously.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * repeatMode - new repeat mode to set.
     * toastMessage - toast message to show (use null if no message is wanted).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat mode goes to the service, this playlist and the REPEAT_MODE preference. The toast
        // appears only for a non-empty message, so menu callers pass null.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A null or empty message shows nothing; otherwise the shared toast is created once and its
     * text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes clicks by view id. Play always targets the playlist's current index, or 0 without a
     * playlist. Previous and next go through the service when it plays this playlist; otherwise
     * they only move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        // Play button pressed.

        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Tell audio service to play

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Pause button pressed.

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent2);
            }
        }

        // Stop button pressed.

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
        }

        // Previous button pressed.

        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Tell the audio service to go to the previous track.

                Intent intent2 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent2);
            }

            else {

                // Set playlist to previous track.

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // Next button pressed.

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Tell audio service to go to the next track.

                Intent intent2 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent2);
            }

            else {

                // Set playlist to next track.

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // Shuffle indicator pressed.

        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes based on the effective mode from getShuffleMode; any
            // mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        // Repeat indicator pressed.

        else if (id == R.id.indicator_repeat) {
            // Example: from OFF a press sets ONE_TRACK, the next press ALL_TRACKS, and the next
            // OFF again. A missing playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // The cycle starts from the playlist's current mode, so each press moves to the next one.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is rewritten only while
     * trackTitleView is null. The time is set, and while playing the once-a-second updater is
     * posted on the time view.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            // Update the current track title.

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the current time and play position.

                int currentPosition =
                        audioService.getCurrentPosition();
                setCurrentTimeText(currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }

            // No valid track selected.

            else {
                setCurrentTimeText("0:00");
            }

            // Update the play and pause buttons based on current playing state.

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True while the info dialog is meant to be open. It is saved and restored, and cleared by the
     * dialog's OK and cancel handlers. A restored true forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;

    // Radio37062InfoCallback's and Radio37062ShowTrackInfoRunnable's names for three statements of
    // showTrackInfo's twin code.
    void resetTrackInfoState() { pendingItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }
    void cancelTrackInfoLoad() { trackInfoTask = null; }

    /**
     * Clears the task state at once, then posts the dialog swap to the handler. The posted step
     * removes progress dialog 3, fills the fields from the stream info, resets the scroll, and
     * marks and shows dialog 2. A null streamInfo gives the title-only view.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Task work finished.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Done getting track info.
                    removeDialog(3);

                    fillStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Real stream info (neither null nor the StreamInfo.empty() instance, compared by identity)
     * adds the stream title under the item title, plus five status lines. Otherwise only the item
     * title is used and the Shoutcast text is empty. Artist, album and year are always blanked.
     * For example, title "Station A" and stream title "Song B" give "Station A", two line breaks,
     * then "Song B".
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String info;

        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // Add Shoutcast info to the dialog contents.

            String newLine = System.getProperty("line.separator");

            if (streamInfo.getStreamTitle().length() > 0)
                trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getStreamTitle();
            else
                trackInfoTitle = audioItem.title;

            // A status of 0 reads as offline and any other value as online. The bitrate line comes
            // last, with no trailing line break.
            info = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine;
            info += getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
            info += getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) + newLine;
            info += getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) + newLine;
            info += getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            // No Shoutcast info, show track title only.

            trackInfoTitle = audioItem.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True only with the cache service bound, a non-empty name, and a file at the service's path
     * for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with the audio service's playlist and assigns it.

    private void syncWithService(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. With a service that has no playlist,
        // newPlaylist is simply assigned to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // prepareComparison must run before matches or isSamePlaylist compare the two
                // playlists.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // When the service's playlist differs from this.playlist but is the same list
                    // as newPlaylist, the current track is carried over. A service holding some
                    // other list returns here without being given newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index. If that index is -1 or points at a
                    // different item than the service's current one, the current item is searched
                    // for in newPlaylist, first as an item and then by URI. Example: index 4
                    // holding another item while the current item sits at 2 in newPlaylist gives
                    // 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied onto
                // newPlaylist before the service takes newPlaylist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the URI after a
     * space when shouldShareUri allows, and wraps the result in listening_to. With no title, the
     * URI alone is used. Example: title "Song", no album, artist "Band", year "Y" gives "Song
     * (Band, Y)".
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    s = audioItem.uri;
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUri()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    s = title;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service plays this playlist. STATE_CHANGED sets buttons,
     * blinking, seek bar and title by playback state, then redraws the list. POSITION_CHANGED sets
     * the time and, if present, the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title, and
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update interface for this playlist only.

            if (!isPlayingThisPlaylist())
                return;

            // Audio service state changed.

            if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing counts as playing for the buttons, resets the time to 0:00, and
                    // takes the title from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears a title that is still shown, leaving the no_track text in
                    // place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear track title if it wasn't cleared already.

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time instead of advancing it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh the recycler view to show changes to the current track.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Audio position changed.

            else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    int currentPosition =
                            intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(currentPosition));
                }
            }

            // "Now playing" text changed.

            else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the player is stopped
                // blanks a title still shown instead of replacing it.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // While stopped, clear a title that is still shown.

                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }

            // Error returned from audio service.

            else if (!"com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED and any other action
                // change nothing. A null message leaves the title as it is.
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");

                if (trackTitle != null)
                    setTrackTitle(trackTitle);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on storage and with the player's state. It returns whether anything changed, and
     * onPostExecute redraws the list only in that case. All state is reached through the activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio37062 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Storage and download availability are read once per pass, not once per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), and playlistMatches being false already keeps any row
                    // from being treated as current.
                    AudioItem currentItem = playlistMatches
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean currentItemMatch = audioItem.isSameItem(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A flagged record whose file is gone, or whose storage is
                            // unavailable, is unflagged. An unflagged DOWNLOADED record is flagged
                            // when its file exists and reset to NONE when it does not. Example:
                            // DOWNLOADED with a missing file becomes NONE and marks the pass as
                            // changed.
                            if (item.flagged) {
                                // The flagged file must still exist.

                                if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setFlagged(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState itemState = item.state;

                            // QUEUED items are passed to queueDownload only while downloads are
                            // allowed. PLAYING or STREAMING records that no longer match the
                            // player's current item are set to STOPPED.
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                // Start the queued download unless the item is a stream.

                                if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatches || !currentItemMatch)) {
                                // This item is no longer playing.

                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mark the current item with the player's state.

                        if (playlistMatches && currentItemMatch) {
                            // The current item's record gets STREAMING, PLAYING or PAUSED from the
                            // player; a stopped player leaves the record unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the flag reconciliation runs. Every record
                    // that reaches the end of an iteration counts as a change.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.flagged) {
                                if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlagged(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setFlagged(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws only when the task was not cancelled, something changed, and the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Refresh list if items have changed.

            if (!this.isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Reacts to the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED starts an expansion, and ERROR stops the refresh progress for ERROR_EXPANDING.
     * SAVED needs no action here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Expandable playlist has been loaded.

            if ("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restoreTrack is computed before playlist is replaced, so it compares the
                // service's playlist with the previous one. A service with no playlist also
                // qualifies.
                boolean restoreTrack =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Every adopted playlist gets repeat OFF from getRepeatMode and the effective
                // shuffle mode from getShuffleMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist =
                        Radio37062_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    // The loaded playlist is handed back to the manager for saving right after it
                    // is shown.
                    savePlaylist();

                    if (restoreTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No expandable playlist has been saved to disk.

            if ("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the full expansion path takes over.
                expandPlaylist();
                return;
            }

            // Playlist has been expanded.

            if ("com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, but without saving here, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // ends afterwards even if no playlist was available.
                boolean restoreTrack =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist =
                        Radio37062_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (restoreTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Update UI to reflect the end of retrieving the playlist.

                stopRefreshProgress();
                return;
            }

            // Playlist manager reported an error.

            if (!"com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR carrying a STATUS extra is examined. Of the error statuses, only
                // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A fresh playlist with the shared path, modes and owner class is placed in the manager before
     * the EXPAND intent goes out. The intent carries the four resource array ids, the save file
     * and SAVE_AFTER_EXPANDING true. Progress starts at once and ends on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist.

        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio37062_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Radio37062/radio_playlist_278986_130378_37062";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio37062_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio37062_track_files);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio37062_track_titles);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio37062_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio37062_track_types);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
                "Radio37062_playlist.json");
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, and on later calls only swaps the playlist. Then it
     * restores the saved scroll row and handles any requested auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // Update the recycler view adapter.

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, // context
                    this, // click listener
                    this, // context menu listener
                    playlist, // data set
                    R.layout.audio_list_row_radio37062)); // row layout
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position of the list.

        SharedPreferences prefs = getPreferences(0);

        // LIST_INDEX is the first fully visible row saved by savePlaybackState; it defaults to 0.
        if (prefs != null) {
            int index =
                    prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play a requested track if the player is stopped, or paused on another playlist.

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so a player that is already playing is not taken over. autoPlayTrack is
            // cleared either way. Example: AutoPlayTrack 2 with the service paused on this
            // playlist leaves playback alone and resets to -1.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay)
                    return;

                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The intent carries only the file name and the maximum age. The outcome arrives in
     * PlaylistManagerReceiver's PLAYLIST_LOADED or PLAYLIST_NOT_LOADED branch.
     */
    private void loadPlaylist(long acceptableAge) {
        // Ask the playlist manager to load the playlist from disk.

        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37062.PlaylistManager.action.LOAD",
                null,
                this,
                Radio37062_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
                "Radio37062_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(intent);
    }

    /**
     * A named preferences file for the audio modes, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", 0);
    }

    /**
     * Returns OFF on every call.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Example: with no saved PLAYLIST_MODE, a playlist set to SHUFFLE yields SHUFFLE. A saved name
     * that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode comes first, then the playlist's, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in the
     * activity's own preferences, writing synchronously with commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // A position of -1 (no row fully visible, or an empty list) is stored as 0. For
            // example, with rows 3 to 9 fully visible, 3 is stored.
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the first visible list position.

                    editor.putInt(LIST_INDEX, index);

                    // Add current playlist state, if available.

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no track was requested. It is set from the AutoPlayTrack extra on first creation
     * and consumed by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay; // if true, need to start playing after playlist is ready

    /**
     * Set for expandable playlists in onCreate and saved across recreation.
     */
    private boolean needRefreshAction; // if true, Refresh action should appear in action bar

    // Sends the selected track to the ringtone service.

    private void sendToRingtoneService(int index, int soundType) {
        // soundType here is a RingtoneManager type. The checks run in order: external storage
        // mounted, playlist present, valid index and item, not a stream, and telephony for
        // ringtones. Each failure shows its own toast. Only full success starts SetRingtoneService
        // with the item, the playlist folder and the type.
        int errorMessageId;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // Don't try to set a live stream.
                    if (audioItem.type.isStream()) {
                        errorMessageId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this,
                                getString(errorMessageId, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Don't try to set a ringtone on a device without telephony.
                    else if (!hasTelephony() && (soundType == 1 /*ringtone*/)) {
                        // The comparison with 1 matches RingtoneManager.TYPE_RINGTONE, so only
                        // ringtones need telephony.
                        errorMessageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    errorMessageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this,
                    getString(errorMessageId, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /* Converts a ringtone / notification sound / alarm sound type to its display name. */

    private String getSoundTypeName(int soundType) {
        // Accepts only the three RingtoneManager types and throws IllegalArgumentException for
        // anything else, so callers must pass converted types and not menu group numbers.
        String soundTypeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /* Broadcast receiver for status updates from the SetRingtoneService class. */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;

        return hasTelephony;
    }

    /**
     * This is the second gate after write-settings: WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, the request stays parked and is requested with soundType (1 to 3) as the request
     * code, after a rationale dialog when the system suggests one. onRequestPermissionsResult then
     * resumes it. If already granted, the type is mapped and sent at once; for example, alarm (3)
     * becomes TYPE_ALARM.
     */
    private void setSoundWithPermission(int soundType, int audioIndex) {
        // Record what operation we are performing in case the user backs out.

        pendingPermType = soundType;
        pendingPermIndex = audioIndex;

        // Check to see if we've been granted permission to write to the external file system.

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);

                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                boolean prohibit = false;

                                // One listener serves both buttons. Only the positive button
                                // requests the permission; any other button drops the parked
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio37062.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission isn't granted.
                                        prohibit = true;
                                        break;
                                }

                                if (prohibit) {
                                    pendingPermType = -1;
                                    pendingPermIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Abort pending operation.
                                pendingPermType = -1;
                                pendingPermIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }

        // Permission granted. Commence with ringtone selection.

        switch (soundType) {
            case 1:
                sendToRingtoneService(audioIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                sendToRingtoneService(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                sendToRingtoneService(audioIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset our pending variables since the action has been carried out.

        pendingPermType = -1;
        pendingPermIndex = -1;
    }

    /**
     * Parks the request, then on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up. Cancel, any other button, or backing out
     * clears the parked request.
     */
    private void requestWriteSettingsPermission(int soundType, int audioIndex) {
        // Record what operation we are performing in case the user backs out.

        pendingPermType = soundType;
        pendingPermIndex = audioIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        boolean prohibit = false;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Bring up the system Write Settings permission screen.

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission isn't granted.
                                prohibit = true;
                                break;
                        }

                        if (prohibit) {
                            // Abort pending operation.
                            pendingPermType = -1;
                            pendingPermIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Abort pending operation.
                        pendingPermType = -1;
                        pendingPermIndex = -1;
                    }
                });
    }

    /**
     * A single click listener receives both OK and Cancel and tells them apart by its which
     * argument. Backing out of the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; any other URI may be fetched.
     */
    private boolean isNewHtml(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }
}
