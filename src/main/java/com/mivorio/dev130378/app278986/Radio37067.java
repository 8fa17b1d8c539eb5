/*
 * Shows a radio track list in a RecyclerView and drives playback by binding to AudioService and
 * caching by binding to AudioCacheService, with on-screen controls and per-row context menus. The
 * track list is either built at once from resource arrays or loaded, expanded and saved by
 * Radio37067_PlaylistManager. The manager hands playlists over through its static
 * getPlaylist/setPlaylist and reports results as local broadcasts, which PlaylistManagerReceiver
 * pushes into the audio service. AudioServiceReceiver turns playback broadcasts into title, time
 * and button updates. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. pendingType and pendingIndex carry a ringtone, notification or
 * alarm request through the write-settings and storage permission steps.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own row-click listener, row context-menu listener and button listener, so
 * the adapter and the control buttons all call back into this one object.
 */
public class Radio37067 extends MivorioActivity
        implements TrackListAdapter.OnTrackContextMenuListener, TrackListAdapter.OnTrackClickListener,
        View.OnClickListener {
    /**
     * The list shown and played. It is replaced by loaded or expanded playlists from the manager,
     * and by the service's own instance when the service holds the same playlist, so the two can
     * then share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private PlayerController playerController;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quickly repeated mode changes update its text instead of
     * creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * cacheBound plays the same role for the cache service.
     */
    private boolean audioBound = false;
    private boolean cacheBound = false;
    /**
     * Set when a bind to the audio service has been asked for but has not connected yet, so
     * onStart and playTrack do not issue a second bind; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Each tick flips the current-time view between shown and hidden. blinkVisible starts false,
     * so the first tick hides the view and the second shows it. The controller is started on the
     * Paused state and stopped on Preparing, Playing and Stopped, where the view is also forced
     * visible so it cannot stay hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the row menu entries; onCreateTrackContextMenu adds an entry only when its flag is
     * true and onContextItemSelected checks the same flag again. With the values set here, rows
     * offer only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share item is pinned as an action or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;
    /**
     * Auto-play requests. autoPlayTrack comes from the launching intent on a fresh start and is
     * reset to -1 once used; autoPlayFirst is set false in onCreate. Both are consumed either when
     * the service connects or in refreshPlaylistView.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private static boolean firstLaunch = true;
    private int displayRotation = -1;
    /**
     * Menu group (1 to 3) and row index of a sound request that is waiting on a dialog, a
     * permission result or the write-settings screen; -1 in both means nothing is pending, and
     * every path that ends such a request resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item of the current options menu, or null before the menu is created or when
     * refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was wanted before the menu item existed, so
     * onCreateOptionsMenu can call updateRefreshMenu once the item is found; saved across
     * recreation.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Resource id of the app name, resolved lazily in onCreate and used for the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Starting colors; applyThemeColor replaces textColor when a toolbar theme resource is found
     * or a foreground color is passed in, and derives tintColor from it.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * prevents a double registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Fetched in onCreate, before onStart registers receivers with it; every receiver here is
     * registered on it, so only broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Context menu groups; the first three also serve as permission request codes.
    private static final int MI_GROUP_RINGTONE = 1;
    private static final int MI_GROUP_NOTIFICATION = 2;
    private static final int MI_GROUP_ALARM = 3;
    private static final int MI_GROUP_SHARE = 4;
    private static final int MI_GROUP_INFO = 6;
    /**
     * Groups 11 to 19 are handled by onContextItemSelected; for every group the menu item id
     * carries the row index and the group id selects the action.
     */
    private static final int MI_GROUP_CACHE_AND_PLAY = 11;
    private static final int MI_GROUP_LOAD_INTO_CACHE = 12;
    private static final int MI_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MI_GROUP_PLAY = 14;
    private static final int MI_GROUP_RESUME = 15;
    private static final int MI_GROUP_PAUSE = 16;
    private static final int MI_GROUP_STOP = 17;
    private static final int MI_GROUP_DELETE_CACHED_COPY = 18;
    private static final int MI_GROUP_DELETE = 19;

    /**
     * File name handed to the playlist manager for load, save and expand, and to the load intent
     * built for cache-and-play.
     */
    private static final String PLAYLIST_FNAME = "Radio37067_playlist.json";

    /**
     * Takes a RingtoneManager type, not a menu group, and starts SetRingtoneService with the item,
     * the playlist folder and the type. Each failed check ends in a long toast: no mounted
     * external storage, no playlist, a bad index, a live stream, or a ringtone on a device without
     * a phone.
     */
    private void setSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist yields null here, which leads to the error toast
                // below.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.get(index) : null;
                if (audioItem != null) {
                    // Live streams have no file that could be set as a sound, so they are refused
                    // with the sound type's name in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so callers must pass one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text: the title, then a parenthesised list of the non-empty artist, album
     * and year joined by commas, then the URI for web links, all placed into the listening_to
     * format string. Example: title "Song", no artist, album "Live", year "1999" gives "Song
     * (Live, 1999)". With an empty title the URI alone is used, and with a null item the format
     * gets an empty string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Web links get their URI after the title and optional parentheses, separated by
                // one space.
                if (audioItem.isWebLink()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                title = "";
                String sourceUri = audioItem.uri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request in pendingType and pendingIndex, then checks WRITE_EXTERNAL_STORAGE. If
     * it is missing, either a rationale dialog or a direct system request follows, and the result
     * comes back in onRequestPermissionsResult with the menu group as request code. If it is
     * granted, the group is mapped to a RingtoneManager type, setSound runs at once and the
     * pending pair is cleared.
     */
    private void applySound(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that one should be shown,
            // typically after an earlier refusal; the negative button, any other button value and
            // cancelling all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the menu group (1, 2 or 3), which matches
                                        // the case labels in onRequestPermissionsResult, so the
                                        // result is routed to the right sound type.
                                        ActivityCompat.requestPermissions(Radio37067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system request goes out directly, using the group as
                // request code as well.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Example: MI_GROUP_NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION; any
            // other group sets nothing but still clears the pending pair below.
            switch (type) {
                case MI_GROUP_RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MI_GROUP_NOTIFICATION:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MI_GROUP_ALARM:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The permission was already held, so no result callback will come and the pending
            // request is finished here.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult can tell the
     * write-settings screen's result from the others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the request, then asks through a dialog whether to open the system write-settings
     * screen for this package. The positive button starts that screen for a result;
     * onActivityResult then checks canWriteSettings again and passes the pending pair to
     * applySound, which may still ask for the storage permission, so the two steps chain in that
     * order.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open directly on this
                                // app's own toggle.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                                Radio37067.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Android 6.0 (API 23) and later need the runtime check; on older versions there is no such
     * check, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes telephony unless a TelephonyManager is found and reports PHONE_TYPE_NONE; a null
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            // Any type other than the three sound types is a programming error and throws instead
            // of returning a name.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }


    /**
     * On connection: refresh the controls, start blinking if this playlist is paused, reconcile
     * playlists with the service, then run any pending auto-play. It runs again after each bind in
     * onStart, so all of these steps repeat whenever the activity returns to the foreground.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's stored reference; the null checks below allow
            // for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            refreshPlayerUi();

            // Resuming onto a paused track restores the blinking time display that the Paused
            // broadcast would have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciliation needs both sides; with no playlist yet, the manager's load or expand
            // broadcast performs it later through syncPlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance keeps its current index and state, and
                    // gives the adapter the same object the service advances.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStreaming(false);
                        TrackListAdapter recyclerAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStreaming(false);
                }

                // An explicit track from the intent wins over play-first; both flags are cleared
                // so auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connection the cache service is told the index file and the media cache file to use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // These names are set on every connection, so the service uses them before any cache
            // action from the row menus is sent.
            audioCacheService.setIndexFile("audio_cache.dat");
            audioCacheService.setMediaCacheFile(MEDIA_CACHE_FNAME);
        }

        // Losing the cache service also drops the playerController reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playerController = null;
        }
    };

    /**
     * Marks the index as current, then, when the adapter has that row and the service is bound,
     * pushes the playlist into the service and starts it with the play action and TRACK_INDEX
     * extra. With no bound service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter row is looked up instead of the playlist, so a tap is ignored when the
        // adapter has no item at that position.
        TrackListAdapter recyclerAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem tappedItem = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(index) : null;
        if (tappedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStreaming(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // refreshPlayerUi sets the title only while trackTitleView is null, so clearing it
            // here makes the next refresh show the new track's title.
            trackTitleView = null;
            // Not bound yet: bind with the same intent; onServiceConnected then refreshes the
            // controls.
            if (!audioBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing; it is saved with the instance state and
     * compared with the no_track text by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * The time view is looked up once and cached; a missing view is skipped without error.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    /**
     * Polls the service for the position and writes it to the seek bar and time text. A position
     * of -1 shows "0:00". The runnable posts itself again after 1000 ms only while the service
     * reports playing, so polling stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position; the text falls back to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting through the seek bar keeps the loop on the UI thread; the other
                    // branch posts through the time view instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is kept up to date.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then saves the enum name under PLAYLIST_MODE, which currentShuffleMode
     * reads back with valueOf. The toast is skipped for a null or empty message, as the options
     * menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Setting the service's copy too lets the change take effect for playback when the service
        // holds a playlist that is not the activity's instance.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so the value is on disk before a later currentShuffleMode
        // call reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sends the mode to the service through its setter, sets it on the activity's playlist and
     * saves it under REPEAT_MODE, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the text and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created on first use with an empty text that setText then replaces.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    // The helper files' names for showTrackInfo and for three statements of its twin code.
    static void showTrackInfo(Radio37067 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
    /**
     * A zero offset makes the next info dialog open scrolled to the top, because onPrepareDialog
     * scrolls the description to this value.
     */
    static void refreshTrackInfoViews(Radio37067 radio) { radio.trackInfoScrollY = 0; }
    /**
     * With pendingTrack null, the next DIALOG_WAIT preparation finds no track and only removes the
     * wait dialog.
     */
    static void resetTrackInfoState(Radio37067 radio) { radio.pendingTrack = null; }
    /**
     * With metadataTask null, cancelling the wait dialog no longer cancels a fetch, because its
     * cancel listener acts only on a non-null task.
     */
    static void cancelTrackInfoLoad(Radio37067 radio) { radio.metadataTask = null; }

    /**
     * Receives the finished fetch for an item and shows its info dialog. The fetch is over, so the
     * task and pending track are cleared first. The dialog work is posted to handler, which was
     * created with the activity and so runs it on the activity's thread whichever thread the fetch
     * listener used.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrack = null;

        // The wait dialog is removed before the info dialog is shown so the two never appear
        // together.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_WAIT);

                // The comparison is by reference, so only the object returned by
                // StreamInfo.empty() or a null counts as no stream info and leaves the shoutcast
                // section empty.
                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                } else {
                    // A stream title is placed below the item title after a blank line made from
                    // two line separators.
                    String separator = System.getProperty("line.separator");
                    if (streamInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + separator + separator + streamInfo.getStreamTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // One status line (online when streamStatus is not 0, offline for 0) followed
                    // by current and unique listeners, peak, maximum and bitrate, each on its own
                    // line.
                    trackInfoShoutcast = getString(streamInfo.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }

                // Artist, album and year are never filled by this path, so onPrepareDialog hides
                // those three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_INFO);

                isNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. The live-stream branch of
     * DIALOG_WAIT fetches stream info only when this is true, and otherwise shows the dialog with
     * empty info.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Created when the activity is constructed, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs on
     * every showDialog call.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    /**
     * True while the info dialog is meant to be visible; set by showTrackInfo, cleared by its OK
     * button or by cancelling, and saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a parcelable, and its presence after a restore
     * counts as restoring track info in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch, if any; cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Saved and restored under the LastBad7Html key; isNewBadHtml compares URLs against it.
     */
    volatile String lastBadHtml;
    private String statusText;
    private View trackInfoView;

    /**
     * Content of the info dialog, kept in fields and saved with the instance state so the dialog
     * can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Row-tap entry point from the adapter.
     */
    @Override
    public final void onTrackClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (index < 0) return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always "radio_event": the literal lowercased plus a suffix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then gets a playlist
     * in one of three ways: load it from file through the manager, build it at once from resource
     * arrays, or wait for a manager that is already running. The service bind happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio37067_activity_title);
        // The stub is filled with the radio control bar; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; onClick also handles prev, next, shuffle and
        // repeat ids for views that are set up with this listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Rows do not change the list's size, so setHasFixedSize lets the list skip remeasuring
        // itself on item changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since -1 is the unset value.
        if (appNameId == -1) appNameId = AppInfo.getDefaultNameId(this);

        boolean restoringTrackInfo;
        // Restoring after recreation: dialog texts, status text, refresh flags and the expandable
        // flag come back from the bundle, and the title view is refilled from statusText.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, which changes the max
            // age passed to loadPlaylist below.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Carries the wish to show refresh progress across recreation, until the menu item
            // exists.
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity, for example after
        // rotation, does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The manager is idle: an expandable list is loaded from file, and a fixed list is built
        // from the resource arrays at once and shown.
        if (!Radio37067_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio37067_track_types,
                    R.array.Radio37067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms (24 hours) normally and 0 while the info dialog is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The name, modes and activity class name here match those used by expandPlaylist,
                // so the two build equivalent playlists.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Radio37067/radio_playlist_278986_130378_37067";
                Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Radio37067_track_files,
                        R.array.Radio37067_track_titles,
                        R.array.Radio37067_track_descriptions,
                        R.array.Radio37067_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: on a fresh start only the expandable flag is recomputed; the
            // playlist arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio37067_track_types,
                        R.array.Radio37067_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows refresh progress, or records the wish for it
            // until the menu exists.
            if (Radio37067_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        // The default display's rotation is stored when one is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Cache file name handed to the cache service on every connection.
     */
    private static final String MEDIA_CACHE_FNAME = "Radio37067_cache.dat";

    /**
     * Whether the resource track list must be expanded by the manager; decides saving in onStop
     * and reloading in onRestart, and is saved with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Builds a row's context menu with the row index as every item's id and the action as its
     * group; nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.get(index);

            if (audioItem != null) {
                // The item's title becomes the header and the info entry is offered; a null item
                // gets the generic header and no info entry.
                menu.setHeaderTitle(audioItem.title);

                menu.add(MI_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MI_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MI_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            }

            if (alarmAllowed) {
                menu.add(MI_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MI_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id read as the playlist row index. Each handled
     * group returns true; the default case and an id of -1 go to the base class, covering menu
     * items that did not come from this list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem audioItem = null;

        // -1 is not a row index, so the item is not one of this list's entries.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The sound groups below check write-settings access first; applySound then checks the
        // storage permission, so both may be requested in turn.
        int groupId = item.getGroupId();
        switch (groupId) {
            case MI_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySound(MI_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettings(MI_GROUP_RINGTONE, index);
                    }
                }
                break;
            case MI_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySound(MI_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(MI_GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case MI_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySound(MI_GROUP_ALARM, index);
                    } else {
                        requestWriteSettings(MI_GROUP_ALARM, index);
                    }
                }
                break;
            // Shares the item's now-playing text as plain text; the app name replaces it when the
            // text is empty. Missing playlist or item ends in an error toast instead.
            case MI_GROUP_SHARE:
                if (shareAllowed) {
                    String title = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.get(index);

                        if (audioItem != null) {
                            // nowPlayingText wraps the text in the listening_to format string.
                            title = nowPlayingText(audioItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Radio37067.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio37067.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Showing DIALOG_WAIT leads to onPrepareDialog, which starts the metadata fetch for
            // pendingTrack.
            case MI_GROUP_INFO:
                if (playlist != null) {
                    audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_WAIT);
                        } else {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                }
                break;
            // Only remote, non-live items can be cached. A bound cache service queues the download
            // directly; otherwise the service is started with the DOWNLOAD action and AUTOPLAY
            // false.
            case MI_GROUP_LOAD_INTO_CACHE:
                if (playlist != null) {
                    audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isRemote() == true) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Needs the bound cache service; there is no started-service fallback for removal.
            case MI_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.get(index);
                    if (audioItem != null) {
                        audioCacheService.remove(audioItem.uri);
                    }
                }
                break;
            // Play and resume both restart the chosen row through playTrack.
            case MI_GROUP_PLAY:
            case MI_GROUP_RESUME:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current item; other rows are ignored.
            case MI_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean contains = same && playlist.isCurrent(index);
                    if (contains) {
                        audioService.playerType = 3;
                        audioService.setStreaming(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MI_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean contains = same && playlist.isCurrent(index);
                    if (contains) {
                        audioService.playerType = 3;
                        audioService.setStreaming(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Downloads a remote, non-live item into the cache and then plays it. A PendingIntent
            // for the service's play action, carrying the track index, player type, playlist id,
            // manager prefix, title and a nested playlist-load PendingIntent, is handed to the
            // cache service, which receives it together with an autoplay value of true.
            case MI_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.get(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load intent distinct from earlier ones, since PendingIntents with equal
                        // intents and request codes would otherwise be reused.
                        int requestCode = IdGenerator.next();
                        PendingIntent loadIntent = null;
                        PendingIntent playIntent = null;
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;

                        // The explicit PLAY action targets AudioService itself, since this intent
                        // may be fired without a bound service.
                        Intent playServiceIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.PLAY",
                                null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", p.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio37067_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", trackTitle);
                        }
                        // The nested load intent lets the receiver reload this playlist file from
                        // PLAYLIST_FNAME before playing.
                        Intent loadServiceIntent = Radio37067_PlaylistManager.createLoadIntent(this, PLAYLIST_FNAME);
                        loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0);
                        playServiceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);

                        // Without a play intent nothing is downloaded and an error toast is shown.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deletes the cached file of a row. For the current item of the service's playlist the
            // player is released first, then the file is deleted through the cache service. The
            // adapter is refreshed when a deletion was requested, so the row's cache state
            // updates.
            case MI_GROUP_DELETE_CACHED_COPY:
                boolean cached = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    // The cached flag is set here even when the cache service is not bound and no
                    // file is deleted.
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setStreaming(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(playlist.getUri(index), 0);
                        }
                        cached = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.deleteFile(playlist.getUri(index), 0);
                        cached = true;
                    }
                    if (cached) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item through the bound cache service, or through the DELETE action of a
            // started one when it is not bound.
            case MI_GROUP_DELETE:
                if (playlist != null) {
                    audioItem = playlist.get(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent is reachable only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio37067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Named preferences for shuffle and repeat mode, while list position and player state use
     * getPreferences, whose file is named after this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, else the playlist's, else the service's, else SEQUENTIAL.
     * Example: nothing saved, no playlist and no bound service gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // valueOf throws IllegalArgumentException if the saved string is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        // A null here can also come from the playlist or service fallback, which is returned as
        // is.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Passes the refresh item to MenuItemCompat when it exists and clears progressWhenReady; with
     * no item yet, progressWhenReady is set so onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void updateRefreshMenu() {
        boolean start = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            start = false;
        }

        progressWhenReady = start;
    }

    /**
     * Passes the refresh item to MenuItemCompat when it exists and clears progressWhenReady, so a
     * rebuilt menu does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * every listener, then restores the saved scroll position. With a bound service it runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio37067));
        } else {
            TrackListAdapter recyclerAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by saveListIndex on pause; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only if the service is stopped, or paused on a different playlist.
        // Example: the service is paused on this same playlist, so nothing starts and the paused
        // track is kept.
        if (playlist != null && audioService != null) {
            boolean start = false;
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or (paused and not same).
                if (audioService.isStopped()
                        || audioService.isPaused() && (!same)) {
                    start = true;
                }

                if (start) {
                    playTrack(autoPlayTrack);
                }

                // The track request is used up even when playback did not start.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && (!same)) {
                    start = true;
                }

                if (start) {
                    playTrack(0);
                }
            } else {
                // No auto-play request: return without touching autoPlayFirst.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as the activity's, whatever the
     * playback state; the receivers use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates title, time and buttons from the service, but only while the service holds this
     * playlist. Time text is "0:00" when the service is inactive or has no position. Position
     * polling is started when playing.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // Only a cleared title view, after onStop or playTrack, gets the service's
                // now-playing text; other times the broadcasts keep the title current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String timeString = "0:00";
                if (pos != -1) {
                    timeString = TimeFormatter.format(pos);
                }
                setCurrentTimeText(timeString);

                // Polling starts after 1000 ms, and progressRunnable continues it while playing.
                if (audioService.isPlaying() == true) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play while this playlist is playing, and the reverse otherwise;
     * playback of another playlist shows play. Buttons are looked up if not yet cached.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles cache entries of the activity's playlist with files on disk and with the player:
     * marks entries cached or uncached, re-queues queued downloads on mobile data, and gives the
     * current item its playing, streaming or paused state. doInBackground reports whether any
     * entry changed, and onPostExecute then refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio37067 activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Network type is read once for the whole pass.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isMobile();
                if (this.activity.audioService != null) {
                    // playerItem is AudioItem.empty() when the service holds another playlist, so
                    // no row counts as the player's item.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean playerIsOnThisItem = item.matches(playerItem);
                            // Only items already known to the cache are reconciled.
                            if (this.activity.audioCacheService.contains(sourceUri) == true) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    // hasLocalFile is true only on Wi-Fi with a non-empty file
                                    // name whose file exists; a cached entry without such a file
                                    // is marked uncached.
                                    boolean hasLocalFile = wifi && (activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!hasLocalFile) {
                                        this.activity.audioCacheService.setCached(sourceUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded but uncached entry becomes cached when its file
                                    // is found, or is reset to NONE otherwise; either way a change
                                    // is reported.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasLocalFile = wifi && (activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (hasLocalFile) {
                                            this.activity.audioCacheService.setCached(sourceUri, true);
                                        } else {
                                            this.activity.audioCacheService.setState(sourceUri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Entries left in a playing or streaming state that are not the
                                // player's item are set to STOPPED. On mobile data, QUEUED entries
                                // go to the else branch instead.
                                CacheItem.CacheState state = cacheItem.state;
                                if (!mobile || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!playlistPlaying || !playerIsOnThisItem) {
                                            this.activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isRemote()) {
                                    if (!item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }

                            // The player's item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, each reported as a change.
                            if (playlistPlaying && playerIsOnThisItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file reconciliation runs; playback states are
                    // left alone.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.get(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (this.activity.audioCacheService.contains(sourceUri) == true) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.cached) {
                                    boolean hasLocalFile = wifi && (activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!hasLocalFile) {
                                        this.activity.audioCacheService.setCached(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = wifi && (activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (hasLocalFile) {
                                        this.activity.audioCacheService.setCached(sourceUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            // true when any entry was changed during this pass.
            return (changed ? true : false);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache does not refresh the list.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result == true) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts the manager's EXPAND action with a fresh playlist and the ids of the four resource
     * arrays, asking it to save to PLAYLIST_FNAME when done, then shows refresh progress. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent plmIntent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio37067_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio37067/radio_playlist_278986_130378_37067";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        // The playlist is handed over through the manager's static field before the service is
        // started, so it is in place when the EXPAND intent is handled.
        Radio37067_PlaylistManager.setPlaylist(builder.build());
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio37067_track_files);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio37067_track_titles);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio37067_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio37067_track_types);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", PLAYLIST_FNAME);
        // The manager saves the result itself, which is why the EXPANDED branch of the receiver
        // does not call savePlaylist.
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);
        updateRefreshMenu();
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, to
     * this activity's preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
            if (pos == -1) pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static field, then asks it to save to
     * PLAYLIST_FNAME; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent plmIntent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.action.SAVE",
                null,
                this,
                Radio37067_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", PLAYLIST_FNAME);
        // Set before startService so the manager finds it when the SAVE intent arrives.
        Radio37067_PlaylistManager.setPlaylist(playlist);
        startService(plmIntent);
    }

    /**
     * Asks the manager to load PLAYLIST_FNAME with the given max age; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent plmIntent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.action.LOAD",
                null,
                this,
                Radio37067_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", PLAYLIST_FNAME);
        plmIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(plmIntent);
    }

    /**
     * Pushes a newly loaded or expanded playlist into the service, carrying over the current track
     * and player state. If the service holds a different playlist, it is left untouched. If the
     * service holds none, the new playlist is simply handed over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // When the service's playlist already matches the activity's, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        int index = servicePlaylist.getCurrentIndex();

                        // The service's index is used when it still points at the playing item;
                        // otherwise the item is searched for in the new playlist.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index),
                                audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();

                            if (current != null) {
                                index = newPlaylist.indexOf(current);

                                // Example: the new playlist holds a fresh object for the playing
                                // track, so indexOf gives -1 and the match falls back to the URI.
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(current.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        // The service plays another playlist, so it is not replaced.
                        return;
                    }
                }

                // The new playlist gets the service's state, so the list shows the right playing
                // or paused row.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the control bar: play, pause and stop go to the service as intents; prev and next go
     * to the service when it holds this playlist and otherwise move the local current index;
     * shuffle and repeat cycle modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the play request asks for track 0.
                        serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Not playing this playlist: only the highlighted row moves, and the adapter is
                // refreshed to redraw it.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                    // null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the menu, pins or removes share, keeps refresh only when needRefreshAction is set
     * and replays pending refresh progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its own icon; otherwise it is removed.
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item is remembered so updateRefreshMenu and hideRefreshProgress can act on it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; processed false passes the item on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int id = item.getItemId();

        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(Radio37067.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items set the mode without a toast and leave processed false, so the base
            // class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            // Saves the scroll position, then starts a fresh expansion.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Builds share text from the service's now-playing text when it is active, else from
            // the playlist's current item, else from the app name.
            case R.id.share:
                String title = "";

                if (audioService != null && audioService.isActive()) {
                    String serviceTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing and is skipped.
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isWebLink()) {
                            if (title.length() > 0) title += " ";
                            title += audioItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 leaves the title empty, leading to the app-name
                    // fallback.
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();

                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            title = nowPlayingText(audioItem);
                        }
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            default:
                processed = false;
        }

        // Handled items return true; others return whatever the base class returns.
        if (processed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Saves the info-dialog contents and refresh flags that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll offset is read from the live ScrollView only while the dialog
        // is visible; otherwise the stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Updates the screen from AudioService broadcasts, ignoring all of them unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String event = intent.getAction();

            // Broadcasts about another playlist would show foreign titles and times here, so they
            // are dropped.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: shows the new title, switches to pause, stops blinking and resets
                    // time and progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped: resets progress and time, shows play and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared on stop, while the no_track text is left as it
                        // is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Row states change with the playback state, so the list is redrawn.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(event)) {
                // SEEK_POSITION defaults to 0 when missing.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                // Empty text becomes no_track; while the service is stopped and a real title was
                // shown, the title is cleared instead. Example: stopped with statusText "Song" and
                // incoming text "Song" sets "".
                String text = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(event)) {

            } else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(event)) {
                // Error messages replace the title; a null message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist becomes the activity's and
     * is synced into the service, a missing file starts an expansion, and an expansion error ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every playlist from the manager gets repeat OFF and the current shuffle mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            if ("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The play decision is made before the playlist is replaced: the service is given
                // the new one only if it has none or had the old playlist.
                boolean play = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        play = true;
                    }
                }

                // Read from the manager's static field, where its service left the result.
                Playlist loadedPlaylist = Radio37067_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the current track and state before the list and service
                    // are updated.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving, since the expand intent asked the
                // manager to save.
                boolean play = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSameAs(playlist)) {
                        play = true;
                    }
                }

                Playlist expandedPlaylist = Radio37067_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only expansion errors change the
                    // screen.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the control and text colors. A foregroundColor of -1 means take the text color from the
     * toolbar theme; textColor is applied to the play, pause and stop icons and to the title and
     * time texts.
     */
    private void applyThemeColor(int foregroundColor) {
        // When the theme resource cannot be found, textColor keeps its previous value.
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            this.textColor = foregroundColor;
        }

        // tintColor starts as the text color and is replaced by the theme's tint when a theme
        // resource is found.
        this.tintColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemeStyle(this, themeResId),
                    this.textColor);
        }

        // SRC_IN recolors each icon's shape entirely with the text color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called with the toolbar's palette colors; -1 means no background color, so the control bar's
     * color stays as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int foregroundColor) {
        // The control bar takes the toolbar's background color, and the foreground color goes on
        // to applyThemeColor.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Result of the write-settings screen: with access granted the pending request continues in
     * applySound, which may still ask for storage access; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; a request already cleared elsewhere is not replayed.
                if (pendingType != -1 && pendingIndex != -1) {
                    applySound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the managed dialogs on every show: DIALOG_INFO gets its texts, and DIALOG_WAIT starts
     * the metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section's heading, divider and text are shown together when its text is
            // non-empty and hidden together otherwise.
            case DIALOG_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (field != null) {
                        // A missing title shows the track_has_no_title text.
                        field.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    field = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the description has been laid
                            // out; it applies only when a description is shown.
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                // trackInfoScrollY is read when the post runs, so a restored
                                // offset is used.
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the metadata fetch for pendingTrack, picking a task by item kind; each
            // completed task calls showTrackInfo. A prepare call without a pending track only
            // removes the wait dialog.
            case DIALOG_WAIT:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // Live streams get shoutcast info only for a URL that isNewBadHtml accepts;
                    // otherwise the dialog opens at once with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            OnFetchCompleteListener liveListener = new OnFetchCompleteListener() {
                                @Override
                                public void onFetchComplete(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(liveListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingTrack = audioItem;
                    OnFetchCompleteListener lcl = new OnFetchCompleteListener() {
                        @Override
                        public void onFetchComplete(StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // Asset items are read through a file descriptor from the app's assets.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(lcl);
                        metadataTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // The playlist folder is prefixed to the path when present. Example:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            return;
                        } catch (IOException ioe) {
                            // A missing asset ends the fetch: task and pending track are cleared,
                            // the wait dialog is removed and a toast names the track.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_WAIT);
                                        Toast.makeText(Radio37067.this,
                                                getString(R.string.error_no_metadata, audioItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item goes through StreamInfoTask with its URI.
                    StreamInfoTask streamTask = new StreamInfoTask(lcl);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                } else {
                    // Nothing to fetch, so the wait dialog is removed through a post instead of
                    // during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_WAIT);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the two managed dialogs once; their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio37067.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio37067.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the dialog in either way clears
                                        // showingTrackInfo, so it is not restored after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            // An indeterminate wait dialog shown while metadata is fetched.
            case DIALOG_WAIT:
                ProgressDialog pd = new ProgressDialog(Radio37067.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and forgets the pending track, so
                                // showTrackInfo is not expected afterwards.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_WAIT);
                                }
                            }
                        });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, then refreshes the
     * controls. Each step is skipped when already done, and onStop undoes all of them, so repeated
     * start and stop cycles stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only when neither bound nor pending prevents duplicate binds between onStart and
        // a bind started by playTrack.
        if (audioBound == false && bindRequested == false) {
            bindRequested = true;
            // The START action and player type 3 go with the bind intent to AudioService.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheServiceConnection.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists every action AudioServiceReceiver handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio37067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, audioService is null and this does nothing;
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // refreshPlaylistView reads this position back when the list is shown again.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy with this playlist.
        if (playlistExpandable && !Radio37067_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags are cleared so the next onStart binds again.
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes refreshPlayerUi fill in the title after the next
        // start; the seek bar is looked up again on the next stop state.
        trackTitleView = null;
        seekBar = null;

        // Progress is hidden so it does not stay on after the screen returns.
        hideRefreshProgress();
    }

    /**
     * Cancels any running fetch and drops the pending track and the service reference before the
     * base class finishes.
     */
    @Override
    protected void onDestroy() {
        // Cancelling stops the task's result from reaching showTrackInfo after the activity is
        // gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the background an expandable list is refreshed by the manager's status:
     * EXPANDED starts a new expansion, and SAVED reloads the file with a 24-hour (86400000 ms) max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists built from resources need no refresh.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio37067_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Storage permission results, keyed by the menu group used as request code; a grant sets the
     * matching sound for pendingIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case MI_GROUP_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }  //	Don't do anything, user did not grant permission.
                break;
            case MI_GROUP_NOTIFICATION:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                } //	Do nothing. The user did not grant permission.
                break;
            case MI_GROUP_RINGTONE:
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                //	Do nothing. The user did not grant permission.
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // The pending request is finished whether or not permission was granted.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
