/*
 * Shows one radio playlist and lets the user control playback of it. The activity binds to an
 * audio playback service and an audio cache service, and mirrors the playback state in on-screen
 * controls: play/pause buttons, time text, a seek bar, and a blinking time while paused. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved as a JSON
 * file by a playlist manager service, which answers with local broadcasts. The service connection,
 * the playlist receiver and refreshPlaylistView all write the same playlist field, and auto-play
 * waits until both the playlist and the service exist. Bindings and receivers are made in onStart
 * and released in onStop.
 */
package com.mivorio.dev130378.app278986;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio191382 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; it is read only by isParentReachable, which asks
     * whether the current theme matches "material".
     */
    private static MivorioActivity.ThemeChecker sharedHelper = new MivorioActivity.ThemeChecker();

    /**
     * These STATE_ keys are the Bundle keys that onSaveInstanceState writes and onCreate reads
     * back, so the two methods must keep using the same constants.
     */
    private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * This key stores lastBadHtml, so a URI whose metadata fetch came back empty is still skipped
     * after the activity is recreated.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Toolbar colour received in onToolbarSwatchReady and painted behind the music controls.
     */
    private int barColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view can't be found. It is
     * saved across recreation and compared against the no_track string by the broadcast receiver.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Every use checks
     * it for null, because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected or onStop.
     * onStart uses it to avoid binding twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync pass outlives the visible activity.
     */
    private CacheSyncTask infoTask;
    /**
     * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is restored after recreation and set to zero
     * whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they are saved so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. A non-null value saved
     * in the state bundle makes onCreate treat the info dialog as still needed.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is currently running. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    MetadataFetchTask currentTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. isNewHtml compares
     * against it so the same stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist's track arrays need expanding through the playlist manager. It decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Set when updateRefreshAction runs before refreshItem exists, so that onCreateOptionsMenu can
     * repeat the call once the item has been found.
     */
    private boolean refreshProgress;
    /**
     * Whether the refresh action stays in the options menu. It is only set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlayerController playerController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to ColorUtils.getTitle to build the share text when no track description is
     * available.
     */
    int fallbackTitleId = -1;
    /**
     * -1 means no request is pending. Codes 1, 2 and 3 select ringtone, notification and alarm.
     * pendingSoundType actually carries the playlist row index, because the menu handlers pass the
     * position in that slot.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint for the controls until applyThemeColor replaces it.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested stops onStart and
     * playTrack from both calling bindService, and onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * As initialised, only the share entry is enabled. The ringtone, notification and alarm menu
     * entries are added only when their flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick; it decides whether the time text is shown or hidden next.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, so it posts to the thread that built the activity.
     * Metadata callbacks use it to change dialogs from that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView finds both a playlist and a service uses it, then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Once connected, updates the controls and then reconciles playlists. If the service already
     * holds a non-empty playlist that matches this one, the activity adopts the service's object.
     * If the service holds none, or an empty one, the activity pushes its own.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder; any other binder type would throw
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (null != audioService && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist c = audioService.getPlaylist();
                if (c != null && c.size() != 0) {
                    // Switching to the service's instance means the current index and playback
                    // state seen here are the ones the service changes.
                    if (playlist.isSameAs(c)) {
                        playlist = c;
                        // The same player type value is written every time this activity hands the
                        // service a playlist or a play request.
                        audioService.playerType = 3;
                        audioService.setRememberPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(c);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRememberPosition(false);
                }
                // An explicit start row wins over autoPlayPending. Returning early skips the row-0
                // path, but both flags are cleared first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on cacheService is non-null, which enables the direct cache calls in the
            // context menu and in isCachedFileAvailable.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The two file calls run in this order on every connect: switchFile first, then
            // mergeAndDelete with this activity's own cache file name.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio191382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playerController = null;
        }
    };

    /**
     * Each tick shows or hides the time text by the current blinkVisible and then flips it.
     * blinkVisible starts false, so the first tick hides the text; stopBlinking forces it visible
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the time, and the seek bar when one was found, from the service position, then posts
     * itself again after 1000 ms while the service is playing. Once playback stops the chain ends
     * on its own. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the view runs the next update on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" and leaves out blank parts. For example, title "Song"
     * with only artist "A" and year "1999" gives "Song (A, 1999)"; title with album "X" and year
     * "2001" gives "Song (X, 2001)". A shareable URI is appended after a space. Without a title
     * the URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no album, artist or year the parentheses are left out entirely, so the
                // title stands alone.
                if (!hasAlbum && !hasArtist && !hasYear) {
                    //use title only
                    description = title;
                } else {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            description += year;
                        }
                    } else {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    description += ")";
                }
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                String file = track.uri;
                if (file != null && file.length() > 0) {
                    description = track.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, description);
        return listeningTo;
    }

    /**
     * Records the pending request, then checks storage write permission. If it is missing, the
     * method either shows a rationale dialog or asks for the permission directly, and
     * onRequestPermissionsResult finishes the job for codes 1, 2 or 3. If permission is already
     * granted, it maps 1, 2 and 3 to ringtone, notification and alarm at once and clears the
     * pending values.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed is the stored
                                        // pendingRequestCode, so onRequestPermissionsResult can
                                        // map the answer back to a sound type.
                                        ActivityCompat.requestPermissions(Radio191382.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio191382.this.pendingRequestCode);
                                        break;
                                    // The negative button falls through into default, so both
                                    // Cancel and any other button clear the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                    default:
                                        Radio191382.this.pendingRequestCode = -1;
                                        Radio191382.this.pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog without a button also drops the pending
                                // request, leaving nothing for a later permission result to act
                                // on.
                                Radio191382.this.pendingRequestCode = -1;
                                Radio191382.this.pendingSoundType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSystemSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared only on this granted path; the request paths keep
            // them for the permission callback.
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist's JSON file and passes the caller's
     * maximum age along. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.action.LOAD", null, this,
                Radio191382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191382_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);

        startService(intent);
    }

    /**
     * Clears the fetch state at once, because it may be called from a task callback, and posts the
     * dialog changes to the handler. The posted code closes progress dialog 3, fills the fields,
     * resets the scroll, sets showingTrackInfo and then shows dialog 2. Filling must come before
     * showDialog because onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The helper files' names for showTrackInfo and for three statements of its twin code.
    static void showTrackInfo(Radio191382 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
    /**
     * Each static helper makes a single assignment on the given instance and posts nothing. Unlike
     * the instance showTrackInfo, they don't close or open any dialog.
     */
    static void clearTrackState(Radio191382 radio) { radio.pendingItem = null; }
    static void refreshTrackInfoViews(Radio191382 radio) { radio.trackInfoScrollY = 0; }
    static void prepareTrackDialog(Radio191382 radio) { radio.currentTask = null; }

    /**
     * With real stream info, the title becomes the item title, a blank line, then the song title.
     * The shoutcast block lists online or offline status (non-zero status means online), current
     * and unique listeners, peak, maximum and bitrate, one per line. Without stream info only the
     * item title is set and the shoutcast text is empty. Artist, album and year are always
     * blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", an empty line,
            // then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. The mode is stored under PLAYLIST_MODE with a synchronous commit so getPlaylistMode
     * reads it back at once. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist c = audioService != null ? audioService.getPlaylist() : null;
        if (c != null) {
            c.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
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
     * Routes the mode through the service's setRepeatMode, mirrors it on the local playlist and
     * stores its name under REPEAT_MODE. The menu items pass null, so they change the mode without
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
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

    /**
     * OK and Cancel share one listener, which is why the listeners switch on the button id. Back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only if the service is playing and the
     * playlist it plays is this one. Buttons are looked up lazily because onStop can run before
     * they have been found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service isn't bound or the name is null or empty. Otherwise it checks
     * that a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI is never new. While lastBadHtml is null, any non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Stores the pending request and asks the user. On OK it opens the system write-settings
     * screen for this package with request code 50. onActivityResult then rechecks the permission
     * and moves on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Intent permit = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app's
                                // package.
                                permit.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                                startActivityForResult(permit, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            default:
                                Radio191382.this.pendingRequestCode = -1;
                                Radio191382.this.pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio191382.this.pendingRequestCode = -1;
                        Radio191382.this.pendingSoundType = -1;
                    }
                });

    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing changes unless both the service and the new playlist exist. When the service has
        // no playlist, the new one is handed over with no index carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist c = audioService.getPlaylist();
            if (c != null) {
                Playlist.isBusy();
                // If the service already holds this activity's own playlist object, no index work
                // is needed. Otherwise the service's playlist must match the new one, or the
                // method returns without replacing what the service is playing.
                if (!c.isIdentical(playlist)) {
                    if (!c.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the item being played.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by URI. Nothing playing gives -1.
                    int a = c.getCurrentIndex();
                    if (a == -1 || !AudioItem.areSame(c.getItem(a), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            a = newPlaylist.indexOf(item);
                            if (a == -1) {
                                a = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            a = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(a)) {
                        newPlaylist.setCurrentIndex(a);
                    }
                }
                // Copying the state keeps the activity's controls and the saved playerState in
                // step with the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance and only updates its text, instead of creating a new toast per
     * message. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (null != message) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means the colour is derived from the toolbar theme attribute; if that theme can't be
     * resolved, textColor keeps its previous value. Any other value is used as given. The play,
     * pause and stop images are tinted, and the title and time text are recoloured.
     */
    private void applyThemeColor(int hexColor) {
        if (hexColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                hexColor = ThemeUtils.getTextColor(ThemeUtils.getThemeInfo(this, themeId));
                textColor = hexColor;
            }
        } else {
            textColor = hexColor;
        }
        // The accent colour starts as the text colour and is replaced only when a toolbar theme
        // resolves.
        accentColor = textColor;
        int secondaryTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeInfo(this, secondaryTheme), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-null item. Live
     * streams are refused, and so are ringtones on devices with no phone radio. Everything else
     * goes to SetRingtoneService with the item, the audio folder and the RingtoneManager type.
     * Each refusal shows a long toast naming the sound type.
     */
    private void setSystemSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    // A live stream has no file to assign as a system sound, so the user is told
                    // instead.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily because the field starts null and is filled on first use.
     */
    private void setTimeText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the row current, takes the item from the adapter, and hands the playlist plus a play
     * intent with TRACK_INDEX to the service. Without a bound service or an adapter item nothing
     * happens. recyclerView must already exist, which onCreate ensures.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != item && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRememberPosition(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text, since it only sets the title when this field is null.
            trackTitleView = null;
            // If the service started but isn't bound yet, it is bound here and onServiceConnected
            // later updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even if the view can't be found, so the saved state still has the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the alarm, notification and ringtone types are accepted; any other value throws
     * IllegalArgumentException. setSystemSound only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with only the source path, shuffle, repeat OFF and the class name as id,
     * and stores it as the manager's current playlist before sending the EXPAND intent. The intent
     * carries the file, title, description and type arrays and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio191382_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Radio191382.this);
        expander.sourcePath = "Radio191382/radio_playlist_278986_130378_191382";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio191382_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio191382_track_files);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio191382_track_titles);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio191382_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio191382_track_types);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191382_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action is updated now, or the request is remembered in refreshProgress if
        // the menu doesn't exist yet.
        updateRefreshAction();
    }

    /**
     * Creates the adapter once, later only swaps its playlist, and scrolls back to the row saved
     * by saveListPosition. Auto-play then runs only if the service is stopped, or paused on
     * another playlist. Example: autoPlayTrack 2 while the service is paused on this same playlist
     * plays nothing, but autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio191382);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is private to this activity, separate from the named audio preferences
        // file.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing is waiting to auto-play, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", 0);
        return prefs;
    }

    /**
     * A stored mode name wins; an unknown name makes valueOf throw. Without one, the playlist's
     * mode is returned, then the service's, and SEQUENTIAL only when neither exists. The fallbacks
     * return directly, so they may return null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's state name and current index. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guards most UI updates, so playback of another playlist doesn't change this screen's
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs the time view; the forced VISIBLE stops the text being left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (null != blinker && null != timeCurrentView) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so the check always passes there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
        return (null == tm) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item exists it is updated and the flag cleared. Otherwise refreshProgress is set
     * so onCreateOptionsMenu repeats the call.
     */
    private void updateRefreshAction() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Zeroes the seek bar, which is looked up lazily, and shows 0:00.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * refreshProgress is cleared in both cases, so a later menu creation won't repeat a stale
     * request.
     */
    private void hideRefreshAction() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist. While the service is active, it sets
     * the title only if the title view was dropped, writes the position (0:00 for -1), and starts
     * progressUpdater if playing. Otherwise it only shows 0:00. The buttons are synced every time.
     */
    private void refreshPlaybackUi() {
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (null != timeCurrentView) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored in the manager before the SAVE intent is sent. The manager replies
     * with PLAYLIST_SAVED, which the receiver takes no action on.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.action.SAVE", null, this,
                Radio191382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio191382_playlist.json");
        Radio191382_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventPrefix = Radio191382.getEventPrefix();
        String acitivityTitle = getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id is the row position. onContextItemSelected decodes both. The info entry needs a
     * non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same condition setSystemSound
            // enforces.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio191382_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        int arrayRes = R.array.activity_000_classes;
        String[] names = this.getResources().getStringArray(arrayRes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = false;
        // Reachable only when the shared theme checker matches "material".
        result = sharedHelper.matchesTheme(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean input = true;
        boolean result = false;
        result = input;
        return result;
    }

    /**
     * Request code 50 is the write-settings screen. Permission is rechecked with canWriteSettings
     * rather than taken from resultCode. When granted, the stored request moves on to the storage
     * permission step; otherwise it is dropped. super is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean permitted = false;
        switch (requestCode) {
            case 50:
                permitted = canWriteSettings();
                if (permitted) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands over the playlist and its current index (0 without a playlist). Pause and stop
     * send action intents. Previous and next go to the service when it plays this playlist;
     * otherwise they move the local selection and redraw, or show a toast when there is no
     * playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String acitivityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only a service playing this playlist is asked to skip; otherwise the move stays
                // local.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null result, is switched back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means an item this class didn't create with a
        // position.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // The ringtone, notification and alarm groups first need write-settings permission and
            // then storage permission. The row position goes in the sound-type slot that
            // setSystemSound reads as a track index.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The share text comes from describeTrack; the empty check falls back to the
            // listening_to text with the fallback title. A missing item or playlist shows a toast
            // and no intent is sent.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getTitle(this, fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Storing the item before showDialog(3) is what lets onPrepareDialog start the
            // metadata fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        item2.type.isLiveStream();
                        this.pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live track and plays it afterwards. A PendingIntent for
            // AudioService's PLAY action carries the row, player type, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist. It goes straight
            // to a bound cache service, or else in a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the PendingIntents distinct.
                        // Intents that differ only in extras would otherwise match an existing
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlistToPlay = playlist;
                        String trackTitle = item2.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app278986.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX", Radio191382_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio191382_PlaylistManager.createLoadIntent(this, "Radio191382_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != pending) {
                            if (null != cacheService) {
                                cacheService.startDownload(item2.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", pending);
                                this.startService(cacheIntent);
                            }
                            String eventPrefix = getEventPrefix();
                            String acitivityTitle = this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent still consumes the selection, but only a toast is
                        // shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Same guard as group 11, but the download is only queued, with AUTOPLAY false when
            // sent by intent.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2 && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            // Stopping a download needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && null != cacheService) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        cacheService.stopDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                String eventPrefix = getEventPrefix();
                String acitivityTitle = this.getActivityTitleForAnalytics();
                break;
            // Pauses only if this row is the current track of the playlist the service is playing.
            case 16:
                if (null != audioService && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setRememberPosition(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (null != audioService && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setRememberPosition(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the playing track, resets both the service progress and the cached progress. For
            // other rows, only the cached progress is reset, and only when the cache service is
            // bound. The list is redrawn only if something changed.
            case 18:
                if (null != audioService && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean change = false;
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setRememberPosition(false);
                        audioService.resetProgress();
                        if (null != cacheService) {
                            cacheService.updateProgress(playlist.getTrackUri(position), 0);
                        }
                        change = true;
                    } else if (null != cacheService) {
                        cacheService.updateProgress(playlist.getTrackUri(position), 0);
                        change = true;
                    }
                    if (change) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the item from the cache directly, or by a DELETE intent to the cache service
            // when it isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (null != item2) {
                        if (null != cacheService) {
                            cacheService.removeFromCache(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app278986.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", item2.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to super; every handled group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls and wires the buttons, then sets up the list and restores saved
     * dialog, status and menu state. It decides where the playlist comes from: if the manager
     * isn't busy, an expandable playlist is loaded from JSON and any other is built from resource
     * arrays right away. While the manager is busy, only the flags are worked out. Ads, display
     * rotation and theme colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio191382_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean needToShowInfoDialog;
        if (savedInstanceState != null) {
            // A saved pendingItem means an info fetch was interrupted, so the info dialog still
            // counts as needed.
            needToShowInfoDialog = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = needToShowInfoDialog;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            if (null != pendingItem) {
                needToShowInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            needToShowInfoDialog = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity doesn't
        // start the track again.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio191382_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio191382_track_types, R.array.Radio191382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMsec = 0;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. When the info dialog is showing
                // or being restored, 0 is passed instead.
                if (!showingTrackInfo && !needToShowInfoDialog) {
                    maxAgeMsec = 86400000L;
                }
                loadPlaylist(maxAgeMsec);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.sourcePath = "Radio191382/radio_playlist_278986_130378_191382";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio191382_track_files,
                        R.array.Radio191382_track_titles,
                        R.array.Radio191382_track_descriptions,
                        R.array.Radio191382_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                // A playlist built from resources needs no manager round trip, so the list is
                // filled immediately.
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored bundle already holds these flags, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                boolean result = false;
                result = Playlist.isExpandable(this, R.array.Radio191382_track_types, R.array.Radio191382_track_files);
                if (result) {
                    needRefreshAction = true;
                }
                playlistExpandable = result;
            }
            if (Radio191382_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around a fresh trackInfoView; OK and cancel both
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops
     * the running task and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog and keeps
                        // pendingItem.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set; it is stored in refreshItem and a remembered
     * progress request is repeated. Otherwise refreshItem is cleared so later updates only set the
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops a late callback from posting dialog work to a destroyed activity.
        if (null != currentTask) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle items change the mode but still fall through to
     * super, as do the repeat items when there is no playlist, and super's answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back after the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String acitivityTitle = this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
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
            case R.id.share:
                shareTitleFromStatus();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!processed) {
            boolean retVal = super.onOptionsItemSelected(item);
            if (retVal) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * While the service is active, uses the now-playing text (unless it is the no_track
     * placeholder) plus a shareable URI. Otherwise describes the playlist's current item.
     * shareTitle supplies the fallback.
     */
    private void shareTitleFromStatus() {
        String title = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            title = describeTrack(item);
        }
        shareTitle(title);
    }

    /**
     * An empty title becomes listening_to with the fallback title before the plain-text send
     * intent is started.
     */
    private void shareTitle(String title) {
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ColorUtils.getTitle(this, fallbackTitleId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
    }

    @Override
    protected void onPause() {
        // Saving the position here lets refreshPlaylistView restore it after a reload or
        // recreation.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title (or track_has_no_title) and shows the artist, album, year,
     * shoutcast and description sections only when non-empty. For dialog 3, starts the metadata
     * fetch for pendingItem, or closes the dialog with a toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is refilled only while showingTrackInfo is set; otherwise the dialog keeps
            // whatever it showed last.
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    View view = trackInfoView;
                    TextView text = (TextView) view
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View subHeading = view
                            .findViewById(R.id.artist_heading);
                    View subLine = view.findViewById(R.id.artist_line);
                    TextView subText = (TextView) view
                            .findViewById(R.id.artist_text);
                    // Each section is a heading, a divider line and a text view, and all three are
                    // hidden together when the field is null or empty.
                    if (trackInfoArtist == null
                            || trackInfoArtist.length() == 0) {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.GONE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    } else {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.VISIBLE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoArtist);
                            subText.setVisibility(View.VISIBLE);
                        }
                    }
                    subHeading = view
                            .findViewById(R.id.album_heading);
                    subLine = view.findViewById(R.id.album_line);
                    subText = (TextView) view
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum == null
                            || trackInfoAlbum.length() == 0) {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.GONE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    } else {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.VISIBLE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoAlbum);
                            subText.setVisibility(View.VISIBLE);
                        }
                    }
                    subHeading = view
                            .findViewById(R.id.year_heading);
                    subLine = view.findViewById(R.id.year_line);
                    subText = (TextView) view
                            .findViewById(R.id.year_text);
                    if (trackInfoYear == null
                            || trackInfoYear.length() == 0) {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.GONE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    } else {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.VISIBLE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoYear);
                            subText.setVisibility(View.VISIBLE);
                        }
                    }
                    subHeading = view
                            .findViewById(R.id.shoutcast_heading);
                    subLine = view
                            .findViewById(R.id.shoutcast_line);
                    subText = (TextView) view
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() == 0) {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.GONE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    } else {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.VISIBLE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoShoutcast);
                            subText.setVisibility(View.VISIBLE);
                        }
                    }
                    subHeading = view
                            .findViewById(R.id.description_heading);
                    subLine = view
                            .findViewById(R.id.description_line);
                    subText = (TextView) view
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null
                            || trackInfoDescription.length() == 0) {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.GONE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.GONE);
                        }
                        if (subText != null) {
                            subText.setVisibility(View.GONE);
                        }
                    } else {
                        if (subHeading != null) {
                            subHeading.setVisibility(View.VISIBLE);
                        }
                        if (subLine != null) {
                            subLine.setVisibility(View.VISIBLE);
                        }
                        if (subText != null) {
                            subText.setText(trackInfoDescription);
                            subText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view
                                    .findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted so the saved scroll offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream gets a Shoutcast metadata fetch, unless the same URI already came
                // back empty. In that case the info is shown at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                            @Override
                            public void onMetadata(MetadataFetchTask sender, StreamInfo result) {
                                // An empty result records the URI as bad and still shows the
                                // dialog with only the item's own fields.
                                if (result == null || result == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                } else {
                                    showTrackInfo(item, result);
                                }
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // For non-live items a null result closes the progress dialog and shows a toast
                // instead of an info dialog.
                MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                    @Override
                    public void onMetadata(MetadataFetchTask sender, StreamInfo result) {
                        if (result != null) {
                            showTrackInfo(item, result);
                        } else {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Radio191382.this,
                                                R.string.could_not_get_track_info,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                };
                // Assets are read through a file descriptor opened here on the calling thread;
                // other items are fetched by URI in StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;
                    try {
                        String file = item.uri;
                        String folder = playlist.audioFolder;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null or
                        // empty folder leaves the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset can't be opened, the fetch state is cleared and the
                        // progress dialog closes with a toast.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio191382.this,
                                            R.string.could_not_get_track_info,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // There is no item to fetch, for example when the dialog was shown without one being
            // set.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio191382.this,
                                R.string.could_not_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 apply the stored row as ringtone, notification or alarm when the first
     * result is granted; a denial does nothing. The pending values are cleared afterwards for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are resynced. An EXPANDED status triggers a new expansion and
        // SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio191382_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so its absence reads back as null in onCreate. The
     * info dialog's scroll offset is read live from its scroll view before the track info strings,
     * menu flags and status text are saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingItem) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_PROGRESS, refreshProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or already requested, and
     * binds the cache service unless bound. Registers each of the three local receivers once.
     * refreshPlaybackUi then does nothing until audioService and a matching playlist exist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheConnection.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver field doubles as its registration flag: non-null means registered, and
            // onStop nulls it after unregistering.
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Radio191382_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarRgb, int textColorRgb) {
        // -1 means no toolbar colour, so the controls keep their background; the text colour is
        // still applied, with -1 meaning theme-derived.
        if (toolbarRgb != -1) {
            barColor = toolbarRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyThemeColor(textColorRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the stored shuffle
     * mode, reconcile it with the service and redraw the list. LOADED also saves it back and
     * refreshes the controls and blinking. NOT_LOADED falls back to expanding from resources. Only
     * expansion results hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before playlist is replaced, so it compares the service's
                // playlist with the old one.
                if (null != audioService
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (null != audioService
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio191382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app278986.Radio191382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED adjusts
     * the title, buttons, time and blinking for each state and then redraws the list.
     * POSITION_CHANGED moves the time and the seek bar when present. NOW_PLAYING_TEXT_CHANGED and
     * ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String val = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with statusText "Song", a new text "Song B" is shown as
                // an empty title; an empty text becomes no_track.
                if (val == null || val.length() == 0) {
                    val = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    val = "";
                }
                setTrackTitle(val);
            } else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed. radio must be set before execute, because it is used without a
     * null check. A cached flag is kept only when connected and the file exists; DOWNLOADED
     * records are flagged or reset to NONE.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio191382 radio;

        @Override
        protected Object doInBackground(Object... objects) {
            //sync cache state with playlist
            boolean changed = false;
            if (null != radio.playlist && null != radio.cacheService) {
                // connected is part of every file check below, so with no connection every cached
                // flag is cleared.
                boolean connected = NetworkState.isConnected();
                boolean authorized = NetworkState.isDownloadAllowed();
                if (null != radio.audioService) {
                    boolean playlistIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // playing track, so the rows are compared against it.
                    AudioItem songPlaying = playlistIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            String key = item.uri;
                            boolean itemIsPlaying = item.isSameAs(songPlaying);
                            if (radio.cacheService.contains(key)) {
                                CacheItem ci = radio.cacheService.getItem(key);
                                if (ci.cached) {
                                    boolean verified = connected && radio.isCachedFileAvailable(ci.fileName);
                                    if (!verified) {
                                        radio.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = connected && radio.isCachedFileAvailable(ci.fileName);
                                    if (verified) {
                                        radio.cacheService.setItemFlag(key, true);
                                    } else {
                                        radio.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued records are re-queued only when downloads are allowed and
                                // the item is downloadable and not live.
                                if (authorized && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !itemIsPlaying)) {
                                    radio.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's record is set to STREAMING or PLAYING, or to
                            // PAUSED, to match the service.
                            if (playlistIsPlaying && itemIsPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file checks run; no playback states are
                    // touched.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (null != item) {
                            String key = item.uri;
                            if (radio.cacheService.contains(key)) {
                                CacheItem ci = radio.cacheService.getItem(key);
                                if (ci.cached) {
                                    boolean verified = connected && radio.isCachedFileAvailable(ci.fileName);
                                    if (!verified) {
                                        radio.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean verified = connected && radio.isCachedFileAvailable(ci.fileName);
                                    if (verified) {
                                        radio.cacheService.setItemFlag(key, true);
                                    } else {
                                        radio.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is redrawn only when the pass finished and changed at least one record.
            if (!isCancelled() && changed) {
                if (null != radio.recyclerView) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
