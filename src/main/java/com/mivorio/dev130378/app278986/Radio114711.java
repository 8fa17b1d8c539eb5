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
import android.content.res.AssetManager;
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

public class Radio114711 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener
{
  // Context menu groups and permission request codes.
  private static final int RINGTONE = 1;
  /**
   * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND also serve as the storage permission request
   * code: checkPermissionThenSetRingtone passes them to requestPermissions and
   * onRequestPermissionsResult switches on them again, so the three values must stay distinct from
   * each other.
   */
  private static final int NOTIFICATION_SOUND = 2;
  private static final int ALARM_SOUND = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO = 6;
  // Download a file from a URL and play it when it completes.
  private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
  // Download a file from a URL.
  private static final int DOWNLOAD_TRACK = 12;
  // Cancel a download.
  private static final int CANCEL_DOWNLOAD = 13;
  /**
   * PLAY_TRACK through DELETE_TRACK are matched as menu group ids in onContextItemSelected;
   * PLAY_TRACK and PLAY_PAUSE_TRACK share one branch that calls playTrack, while PAUSE_TRACK,
   * STOP_TRACK and UPDATE_PROGRESS check whether the service is playing this playlist at that
   * index.
   */
  private static final int PLAY_TRACK = 14;
  private static final int PLAY_PAUSE_TRACK = 15;
  private static final int PAUSE_TRACK = 16;
  private static final int STOP_TRACK = 17;
  private static final int UPDATE_PROGRESS = 18;
  private static final int DELETE_TRACK = 19;

  // Dialog ids.
  private static final int SHOWING_TRACK_DIALOG = 2;
  /**
   * Dialog ids live in their own namespace for showDialog, onCreateDialog and onPrepareDialog, so
   * SHOWING_TRACK_DIALOG sharing the value 2 with NOTIFICATION_SOUND causes no clash.
   */
  private static final int GETTING_TRACK_DIALOG = 3;

  // User interface
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Last text passed to setTitleText, kept even when the title view is missing so it can be saved
   * in instance state; the Stopped and now-playing handlers compare it with the no_track string to
   * decide whether to blank the title.
   */
  private String statusText;
  /**
   * Null until onCreateOptionsMenu finds the refresh item; while it is null, showRefreshItem only
   * records the request in startProgressWhenReady for the menu code to apply later.
   */
  private MenuItem refreshItem;
  private View trackInfoView;
  /**
   * Phase of the pause blink: when true the next blinker tick shows the time view, when false it
   * hides it, and each tick flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so it posts to the thread that built the activity; the track info
   * callbacks use it to run dialog changes there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; stays -1 if no default display is returned.
   */
  private int rotation = -1;

  // Music player service
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Overwritten in onStart from PodcastPreferences; the intents this class sends to the service
   * pass the player type 3 instead.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The activity's playlist; the adapter and, once handed over with setPlaylist, the service work
   * from it, and PlaylistManagerReceiver replaces it when a load or expansion finishes.
   */
  private Playlist playlist;
  private PlayerController playerController;
  /**
   * serviceBound is set only in onServiceConnected, while serviceBindRequested is set before
   * bindService, so onStart and playTrack do not bind a second time while a connection is still
   * pending; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // Other activity data
  private Toast toast = null;
  /**
   * Pending request to start the refresh action's progress, held until onCreateOptionsMenu has a
   * refresh item to apply it to; saved in instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist resources need expansion through the manager; decides whether onStop
   * saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once the service connects or the playlist view is refreshed;
   * onCreate starts it false and each consumer clears it after use.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the first of
   * onServiceConnected or refreshPlaylistView that sees it with a service present uses it and
   * resets it to -1 so the track starts only once.
   */
  private int autoPlayTrack = -1;
  private boolean retainedForConfig;
  /**
   * Menu group (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) of the ringtone request in progress,
   * kept across the write-settings screen and the permission prompt; -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Despite its name it carries the playlist track index for the pending ringtone request, since
   * setRingtone passes trackIndex in this position; -1 when nothing is pending.
   */
  private int pendingPermissionCode = -1;

  // Cache synchronization data
  private CacheSyncTask cacheSyncTask;
  /**
   * Set in cacheConnection when the cache service connects and cleared when it disconnects or
   * onStop unbinds it; onStart binds only while it is false.
   */
  private boolean cacheBound;

  // Theme data
  private static boolean firstRun = true;
  /**
   * Background colour taken from the toolbar swatch and painted on the music controls in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  private int toolbarTextColor = -536870913;
  private int toolbarThemeColor = -536870913;
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  /**
   * -1 means not yet resolved; onCreate fills it from ColorUtils, and the share actions turn it
   * into display text when there is nothing else to share.
   */
  int accentColor = -1;

  // Hide or show share button.
  private boolean shareVisible = true;

  // Enable or disable ringtone context menu option.
  private boolean ringtoneAllowed = false;
  // Enable or disable notification sound context menu option.
  private boolean notificationSoundAllowed = false;
  // Enable or disable alarm sound context menu option.
  private boolean alarmSoundAllowed = false;
  // Enable or disable share context menu option.
  private boolean shareAllowed = true;

  // Track info dialog data
  TrackInfoTask loadTask;
  /**
   * Item whose track info is being fetched; it is saved as the GettingTrackInfo parcelable, and a
   * non-null value after restore tells onCreate not to force a playlist load.
   */
  AudioItem pendingItem;
  /**
   * Uri of the last live item whose metadata fetch returned null; isNewBadHtml compares against it
   * so that stream is not fetched again and the dialog opens with empty info instead; persisted
   * under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog should be filled; OK and cancel on that dialog clear it, and
   * onSaveInstanceState uses it to decide whether to capture the scroll position.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo fields are the texts onPrepareDialog puts into the info dialog; setTrackInfo or
   * the TrackInfoTask callback fill them, and they are saved and restored so a recreated dialog
   * shows the same values.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoYear;
  /**
   * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
   * by a posted scrollTo when the description is shown; new info resets it to 0.
   */
  int trackInfoScrollY;

  /**
   * Handles audio service when activity's connection to it is established,
   * suspended, or lost.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder binder) {
      // The binder is expected to be a ServiceBinder whose serviceReference leads to the
      // AudioService; the checks below still guard against get() returning null.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceReference.get();
      serviceBound = true;
      // Runs before the playlist hand-off, so the UI first mirrors whatever the service is already
      // playing; it does nothing unless that is this playlist.
      Radio114711.this.syncPlayerUi();
      // Reconnecting to a service that is already paused on this playlist produces no Paused
      // broadcast, so the blinker is started here to show the paused state.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        // A service with no playlist or an empty one adopts this activity's playlist; playerType
        // is set to 3 after each hand-off in this class, and caching is turned off here.
        if (playlistFromService == null || playlistFromService.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
        }
        else if (playlist.isSamePlaylist(playlistFromService)) {
          playlist = playlistFromService;
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
          PlaylistAdapter adapter =
              (PlaylistAdapter)recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlistFromService);
          }
        }
        // An explicit auto-play index wins over autoPlayPending; both are cleared afterwards.
        // Example: launched with AutoPlayTrack 2, the connection calls playTrack(2) and sets
        // autoPlayTrack back to -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Handles audio cache service when activity's connection to it is
   * established, suspended, or lost.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService =
          (AudioCacheService)serviceBinder.serviceReference.get();
      // switchFile with the shared audio_cache.dat is called before mergeAndDelete with this
      // activity's own cache file name, in that order, on every connection.
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio114711_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // playerController is dropped together with the cache connection.
      cacheBound = false;
      playerController = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Without the time view there is nothing to blink, and blinkOn is left unchanged.
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service and reposts itself one second later
   * only while the service reports playing, so the loop ends by itself on pause or stop;
   * syncPlayerUi starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      // With a seek bar the repost is scheduled on it; without one it is scheduled on
      // timeCurrentView, which setTimeText looks up if it was dropped.
      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the service has none to report, so the time text falls back to
        // 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          Radio114711.this.setTimeText(
              TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          Radio114711.this.setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
      else {
        int position = audioService.getPosition();
        if (position != -1) {
          Radio114711.this.setTimeText(
              TimeFormatter.format(position));
        }
        else {
          Radio114711.this.setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * The parent screen counts as reachable only when the theme checker reports support for the
   * material theme.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isThemeSupported(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio114711_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Lower-cases the type name and appends a suffix: "Radio" becomes "radio" and the result is
   * "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Fixed to OFF, so each playlist loaded or expanded through PlaylistManagerReceiver starts with
   * repeat off.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Records the list scroll position, playback state name and current track in this activity's
   * private preferences; refreshPlaylistView later reads listIndex back to restore the scroll.
   * Called from onPause and before a manual refresh, and does nothing before onCreate has made the
   * layout manager.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    int listPosition = 0;
    // NO_POSITION, for example with an empty list or no row fully visible, leaves the stored
    // position at 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex != RecyclerView.NO_POSITION) {
      listPosition = listIndex;
    }
    // commit writes synchronously, so the values are on disk before onPause returns.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listPosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.state.name());
          int currentTrack = playlist.getCurrentIndex();
          editor.putInt("currentTrack", currentTrack);
        }
        editor.commit();
      }
    }
  }

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
   * activity-private preferences that savePlaybackState uses.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * The saved mode comes first, then the playlist's, then the service's, and SEQUENTIAL last.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      // A saved string is never null here, so it short-circuits the playlist and service lookups;
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
      // name, and setPlaybackMode only ever stores name().
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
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

  /**
   * Sets the mode on both the activity's playlist and the service's, since they can be separate
   * objects, then persists it so getShuffleMode prefers it later; menu items pass a null
   * description and stay silent, while the shuffle indicator passes text that is toasted.
   */
  private void setPlaybackMode(Playlist.ShuffleMode shuffleMode,
      String description) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    // The service's playlist is read only when the service is connected; without it just the local
    // playlist and the preference change.
    Playlist playlistFromService = null;
    if (audioService != null) {
      playlistFromService = audioService.getPlaylist();
    }
    if (playlistFromService != null) {
      playlistFromService.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // A null or empty description shows no toast.
    if (description != null && description.length() > 0) {
      showToast(description);
    }
  }

  /**
   * Same pattern as setPlaybackMode, but the service receives the mode through its setRepeatMode
   * method and the value is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
      String description) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // REPEAT_MODE is written here, while playlists loaded through the manager take their repeat
    // mode from getRepeatMode.
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (description != null && description.length() > 0) {
      showToast(description);
    }
  }

  /**
   * Calls MenuItemCompat.b on the refresh item when it exists; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu repeats the call once the item is found.
   */
  private void showRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.b(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Calls MenuItemCompat.a on the refresh item and clears startProgressWhenReady in any case, so a
   * later menu creation does not restart the progress.
   */
  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.a(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * A missing TelephonyManager is counted as available; otherwise only PHONE_TYPE_NONE makes this
   * false. It hides the ringtone menu entry and blocks setting a ringtone on such devices.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager =
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Needs the cache service bound to map the path to a cache file; a null or empty path, or an
   * unbound service, gives false.
   */
  private boolean isFileAvailable(String path) {
    return audioCacheService != null && path != null && path.length() > 0 &&
        new File(audioCacheService.getCacheFilePath(path)).exists();
  }

  /**
   * Mirrors AudioService broadcasts onto the player controls; every action is ignored unless the
   * service is playing this activity's playlist, so events for another playlist leave this screen
   * alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The check runs before the action is examined, so even ERROR and position updates are
      // dropped for other playlists.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
        String stateName =
            intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
        // stateName must be the name of a PlaybackState constant; valueOf throws on any other
        // value, including null.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Stopped:
            // onStop clears seekBar, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            Radio114711.this.setTimeText("0:00");
            Radio114711.this.updateControlButtons(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // Stopping blanks the title unless it currently shows the no_track text, which stays
            // as a placeholder.
            if (Radio114711.this.statusText != null &&
                !Radio114711.this.statusText.equals(
                    getString(R.string.no_track))) {
              Radio114711.this.setTitleText("");
            }
            break;
          // Preparing shows the now-playing text and puts the buttons in the playing layout while
          // the position is reset to 0:00.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            Radio114711.this.updateControlButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            Radio114711.this.setTimeText("0:00");
            break;
          // syncPlayerUi restarts the one-second progress loop; the blinker is stopped and the
          // time view forced visible so it is not left hidden.
          case Playing:
            syncPlayerUi();
            Radio114711.this.updateControlButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the blinker; the last elapsed time stays as it was.
          case Paused:
            Radio114711.this.updateControlButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // After any state change the list is redrawn so row indicators follow the new state;
        // recycler is set in onCreate before receivers are registered in onStart.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          Radio114711.this.setTimeText(
              TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
          Radio114711.this.setTimeText(
              TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              Radio114711.this.statusText != null &&
              !Radio114711.this.statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTitleText(text);
      }
      else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
        if (error != null) {
          setTitleText(error);
        }
      }
    }
  }

  /**
   * Receives Radio114711_PlaylistManager results and applies a loaded or expanded playlist to the
   * activity, the list and, when allowed, the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // this one, so only then is the new playlist handed over and a different playlist in the
        // service is left untouched.
        boolean playing = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        // Loaded playlists always get repeat OFF and the shuffle mode chosen by getShuffleMode,
        // whatever they carried before.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio114711.this.getShuffleMode();
        Playlist newPlaylist = Radio114711_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio114711.this.playlist = newPlaylist;
          Radio114711.this.playlist.repeatMode = repeatMode;
          Radio114711.this.playlist.shuffleMode = shuffleMode;
          // Aligns the new playlist's current index and state with what the service is playing
          // before the list is redrawn.
          syncPlaylistSelection(Radio114711.this.playlist);
          refreshPlaylistView();
          // Only the loaded branch saves here; the expansion request already asks the manager to
          // save after expanding.
          savePlaylist();
          if (playing) {
            audioService.setPlaylist(Radio114711.this.playlist);
            audioService.playerType = 3;
          }
          syncPlayerUi();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt by expanding the resource arrays, and the
        // refresh progress is shown until that finishes.
        expandPlaylist();
      }
      else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio114711.this.getShuffleMode();
        Playlist newPlaylist = Radio114711_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio114711.this.playlist = newPlaylist;
          Radio114711.this.playlist.repeatMode = repeatMode;
          Radio114711.this.playlist.shuffleMode = shuffleMode;
          syncPlaylistSelection(Radio114711.this.playlist);
          refreshPlaylistView();
          if (playing) {
            audioService.setPlaylist(Radio114711.this.playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager returns no playlist, so the refresh progress always stops
        // once expansion reports back.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Status strings must be PlaylistStatus constant names for valueOf; only ERROR_EXPANDING
        // changes the UI by stopping the refresh progress, and loading or saving errors leave it
        // as it is.
        String extraStatus = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
        if (extraStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshItem();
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reuses one Toast so rapid messages replace each other instead of queueing; null or empty text
   * shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing with
   * back or a tap outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * False when either side is missing; sameness is whatever Playlist.isSamePlaylist decides, not
   * object identity.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Shows exactly one of play and pause for buttons that exist: pause while playing, play
   * otherwise; buttons are looked up again because onStop and lifecycle changes can leave the
   * fields null.
   */
  private void updateControlButtons(boolean playing) {
    // A true argument still shows the play button when the service is busy with another playlist.
    playing = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the text first so statusText is current even when no title view exists yet.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Looks the time view up lazily; with no such view in the layout the text is dropped.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Background reconciliation of each playlist item's cache record with the files on disk and the
   * service's playback state; doInBackground returns a Boolean saying whether the list must be
   * redrawn, and onPostExecute applies it on the main thread.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    Radio114711 activity;

    @Override
    protected final Object doInBackground(Object[] doParams) {
      // Set whenever a cache record is changed, so the adapter is notified only when something
      // moved.
      boolean needsNotify = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        final boolean cacheEnabled = NetworkState.isCacheEnabled();
        final boolean wifiConnected = NetworkState.isWifiConnected();
        if (activity.audioService != null) {
          // When the service is playing another playlist, AudioItem.empty() stands in as the
          // current item so no row here is treated as current.
          final boolean activePlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem currentAudioItem = (activePlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty());
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean current = audioItem.isSameAs(currentAudioItem);
              // States are read from the CacheItem fetched here, before any of the updates below,
              // so every test in this iteration works from that one snapshot.
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A record flagged as cached loses the flag when caching is disabled or its file
                // is gone.
                if (cacheItem.cached) {
                  boolean fileAvailable = cacheEnabled && activity.isFileAvailable(cacheItem.filePath);
                  if (!fileAvailable) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    needsNotify = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileAvailable = cacheEnabled && activity.isFileAvailable(cacheItem.filePath);
                  if (fileAvailable) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needsNotify = true;
                }
                // Off Wi-Fi, or on Wi-Fi for any state but QUEUED, PLAYING or STREAMING records
                // that are not the service's current item become STOPPED; on Wi-Fi a QUEUED item
                // that is downloadable and not live starts downloading. Example: Wi-Fi off, a
                // STREAMING item that is not current becomes STOPPED.
                if (!wifiConnected || cacheItem.state != CacheItem.CacheState.QUEUED) {
                  if (cacheItem.state == CacheItem.CacheState.PLAYING ||
                      cacheItem.state == CacheItem.CacheState.STREAMING) {
                    if (!activePlaylist || !current) {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      needsNotify = true;
                    }
                  }
                }
                else if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                  // Nothing to do.
                }
                else {
                  // Queued downloads are started only while Wi-Fi is connected.
                  activity.audioCacheService.downloadFile(audioItem.uri);
                }
              }
              // Sits outside the hasItem check, so the current item's status is written from live
              // playback even without an existing record: STREAMING or PLAYING while playing,
              // PAUSED while paused, unchanged when stopped.
              if (activePlaylist && current) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    needsNotify = true;
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    needsNotify = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  needsNotify = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file-availability checks run; no playback or download
          // states change.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean fileAvailable = cacheEnabled && activity.isFileAvailable(cacheItem.filePath);
                  if (!fileAvailable) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    needsNotify = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileAvailable = cacheEnabled && activity.isFileAvailable(cacheItem.filePath);
                  if (fileAvailable) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needsNotify = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        if (activity.audioCacheService == null) {
        }
      }
      // Boxed so the untyped AsyncTask can pass it to onPostExecute.
      return new Boolean(needsNotify);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean needsNotify = (Boolean)result;
      // A cancelled task's result is dropped, and nothing is redrawn if the activity has no list.
      if (!isCancelled() && needsNotify && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
      // Nothing to do.
    }
  }

  /**
   * From API 23 writing system settings needs a separate user grant checked with
   * Settings.System.canWrite; on earlier versions it is treated as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The request code is the menu group passed to requestPermissions and pendingPermissionCode
   * holds the track index; when the first result is granted the track is set as that kind of
   * sound.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // A denial or an empty result array, as when the prompt is interrupted, sets nothing.
    switch (requestCode) {
      case RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every result, including codes handed to super.
    pendingRequestCode = -1;
    pendingPermissionCode = -1;
  }

  /**
   * Explains the need first, then opens the system write-settings screen for this package with
   * request code 50; onActivityResult resumes the flow from the stored pending values, and any
   * other outcome of the dialog clears them.
   */
  private void requestWriteSettingsThenSetRingtone(
      final int requestCode,
      final int permissionCode) {
    // Stored before the dialog opens because the answer arrives later through onActivityResult.
    pendingRequestCode = requestCode;
    pendingPermissionCode = permissionCode;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                // Request code 50 is the only case onActivityResult handles.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
          }
        }
    );
  }

  /**
   * Second step of the ringtone flow: ensures WRITE_EXTERNAL_STORAGE, showing a rationale dialog
   * first when the system asks for one, requesting directly otherwise, and acting at once when it
   * is already granted.
   */
  private void checkPermissionThenSetRingtone(int requestCode, int permissionCode) {
    pendingRequestCode = requestCode;
    pendingPermissionCode = permissionCode;
    // Pending values are stored first so onRequestPermissionsResult can finish the request after
    // the system prompt.
    if (ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads pendingRequestCode, which still holds the requestCode stored above
                    // unless the flow was reset in between.
                    ActivityCompat.requestPermissions(
                        Radio114711.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
              }
            }
        );
      } else {
        // Here the group itself is the permission request code, which onRequestPermissionsResult
        // switches on.
        ActivityCompat.requestPermissions(
            this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Already granted: the group maps straight to its RingtoneManager type and the track index
      // from pendingPermissionCode is applied, then both pending values are cleared.
      switch (requestCode) {
        case RINGTONE:
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND:
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND:
          setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Entry from the context menu; the track index travels in the permissionCode position through
   * the whole permission flow.
   */
  private void setRingtone(int requestCode, int trackIndex) {
    if (canWriteSettings()) {
      checkPermissionThenSetRingtone(requestCode, trackIndex);
    }
    else {
      // Request permission to write system settings.
      requestWriteSettingsThenSetRingtone(requestCode, trackIndex);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any type other than alarm,
   * notification or ringtone throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resource = R.string.ringtone;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resource = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resource = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resource = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resource);
  }

  /**
   * Validates in order and stops at the first failure with a long toast: storage mounted, a
   * playlist present, a valid index with an item, not a live stream, and for ringtones a phone
   * present. Only then does SetRingtoneService get the item, the playlist folder and the type.
   */
  private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast
          .makeText(
              this,
              (getString(
                  R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeName(ringtoneType))),
              Toast.LENGTH_LONG)
          .show();
      return;
    }
    // Copied to a local so the checks and the intent all use the same playlist object.
    Playlist playlist = this.playlist;
    if (playlist == null) {
      Toast
          .makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
          .show();
      return;
    }
    AudioItem item = null;
    // An out-of-range index leaves item null and ends in the could-not-get-item toast.
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }
    if (item == null) {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG)
          .show();
      return;
    }
    // Live streams have no fixed file, so they are refused for every sound type.
    if (item.type.isLive()) {
      Toast.makeText(
          this,
          getString(
              R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG)
          .show();
      return;
    }
    // The phone check applies only to ringtones; notification and alarm sounds pass on devices
    // without telephony.
    if (!isPhoneAvailable() &&
        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG)
          .show();
      return;
    }
    Intent intent =
        new Intent(this, SetRingtoneService.class);
    intent.putExtra(
        "com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER",
        playlist.folder);
    intent.putExtra(
        "com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    // The outcome comes back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
    startService(intent);
  }

  /**
   * Picks the control tint and tints the play, pause and stop icons and the title and time texts
   * with it; toolbarTextColor gets a contrast colour but the views here use toolbarThemeColor.
   */
  private void applyToolbarTheme(int swatchColor) {
    // -1 means no swatch: the text colour of the toolbar_theme attribute is used, and when that
    // attribute resolves to 0 the previous toolbarThemeColor stays.
    if (swatchColor == -1) {
      int toolbarTheme =
          ThemeUtils
              .getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int palette =
            ThemeUtils.getTextColor(
                ThemeUtils
                    .resolveTheme(this, toolbarTheme));
        toolbarThemeColor = palette;
      }
    }
    else {
      toolbarThemeColor = swatchColor;
    }
    // Defaults to the tint itself and is replaced by the theme's contrast colour when the toolbar
    // theme attribute exists.
    toolbarTextColor = toolbarThemeColor;
    int actionTheme = ThemeUtils
        .getAttributeResourceId(this, R.attr.toolbar_theme);
    if (actionTheme != 0) {
      toolbarTextColor = ThemeUtils.getContrastColor(
          ThemeUtils.resolveTheme(this, actionTheme), toolbarThemeColor);
    }
    // Views are looked up fresh each call, so views missing from the layout are skipped.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(
          toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(
          toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(toolbarThemeColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarThemeColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(
          toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A palette of -1 leaves the controls' background alone; the tint is reapplied either way, with
   * swatchIndex as applyToolbarTheme's argument and -1 falling back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int palette, int swatchIndex) {
    if (palette != -1) {
      toolbarColor = palette;
      LinearLayout playerLayout =
          (LinearLayout)findViewById(
              R.id.music_controls);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(swatchIndex);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the views, restores saved dialog and menu state, picks up an auto-play request, and
   * obtains a playlist either from the manager or by building it from resource arrays; services
   * are bound later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for registering and unregistering the receivers in onStart and onStop.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.
        Radio114711_activity_title);

    // The control bar is inflated into the ViewStub; with NO_ID as the inflated id the inflated
    // root keeps the id from its own layout, and a failed inflation hides the stub.
    ViewStub musicStub = (ViewStub)
        findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.radio_controls);
      musicStub.setInflatedId(View.NO_ID);
      View inflated = musicStub.inflate();
      if (inflated == null) {
        musicStub.setVisibility(View.GONE);
      }
    }
    // Button lookups come after inflation because the buttons live in the inflated controls.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Construct the RecyclerView.
    recycler =
        (RecyclerView)findViewById(R.id.recycler);
    // recycler is assumed present in audio_main; fixed size tells RecyclerView that adapter
    // changes do not resize it.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // The accent colour is resolved once and kept while the field stays set.
    if (accentColor == -1) {
      accentColor = ColorUtils.getAccentColor(this);
    }

    // True when a track info fetch was in progress before recreation; it then stops onCreate from
    // forcing a fresh playlist load.
    boolean gettingTracks = false;
    // Only a recreated activity restores the dialog texts, the status text and the menu flags; on
    // a fresh start they keep their defaults.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml =
          savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable(
              "GettingTrackInfo");
      if (pendingItem != null) {
        gettingTracks = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      // The saved status is shown at once so the title does not flash empty.
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so a recreated activity does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack =
          intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Three routes: manager without a playlist and expandable resources means load through the
    // manager; without expandable resources the playlist is built here; when the manager already
    // has one it is reused.
    if (!Radio114711_PlaylistManager.hasPlaylist(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Radio114711_track_types,
          R.array.Radio114711_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // With no restored dialog the load passes a maximum age of 86400000 ms, that is 24 hours;
        // otherwise it passes 0.
        boolean forceExpand = !showingTrackInfo && !gettingTracks;
        loadPlaylist(forceExpand ? 86400000L : 0L);
      }
      else {
        // Non-expandable tracks are built synchronously from the resource arrays and shown at
        // once, without involving the manager.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio114711/radio_playlist_278986_130378_114711";
        Playlist.PlaylistExpander tracks = expander.addTracks(
            this,
            R.array.Radio114711_track_files,
            R.array.Radio114711_track_titles,
            R.array.Radio114711_track_descriptions,
            R.array.Radio114711_track_types);
        // Same path, expand mode and repeat setting as expandPlaylist uses, so both routes produce
        // comparable playlists.
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    }
    else {
      // After recreation playlistExpandable and needRefreshAction were already restored from the
      // bundle, so they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Radio114711_track_types,
            R.array.Radio114711_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running in the manager shows the refresh progress again.
      if (Radio114711_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
      // The manager's playlist can be null here, in which case the list stays empty until a
      // broadcast arrives.
      playlist = Radio114711_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        refreshPlaylistView();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation in the rotation field when a default display is returned.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Initial tint from the theme; onToolbarSwatchReady may apply a swatch later.
    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling the task stops its callbacks from posting dialogs to a destroyed activity;
   * audioService is dropped so the service is not held.
   */
  @Override
  protected void onDestroy() {
    // Runs before super.onDestroy so the task is cancelled while the activity is still intact.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Scroll and playback state are saved each time the screen leaves the foreground;
   * retainedForConfig is reset here and set again in onRetainCustomNonConfigurationInstance.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainedForConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * True only for a non-null uri different from the last failed one. Example: lastBadHtml is null
   * and the uri is "x", giving true; after a failed fetch of "x" the same call gives false.
   */
  private boolean isNewBadHtml(String html) {
    boolean isNewBadHtml = false;
    if (html != null) {
      isNewBadHtml = !html.equals(lastBadHtml);
    }
    return isNewBadHtml;
  }

  /**
   * Builds share text: the title, then album, artist and details in parentheses in that order,
   * separated by commas and skipping empty parts, then the uri when it is shareable; the whole is
   * wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String shoutcast = audioItem.details;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
        // Example: title "A", empty album, artist "B", details "C" gives "A (B, C)"; with none of
        // the three the parentheses are left out.
        if (hasAlbum || hasArtist || hasShoutcast) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasShoutcast) title += ", " + shoutcast;
          }
          else if (hasArtist) {
            title += artist;
            if (hasShoutcast) title += ", " + shoutcast;
          }
          else if (hasShoutcast) title += shoutcast;
          title += ")";
        }
        shareText = title;
        // A space separates the uri from the title text, giving "A (B, C) uri" when the item has a
        // shareable uri.
        if (audioItem.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += audioItem.uri;
        }
      }
      else {
        // Without a title the uri alone is shared, and here no shareable check is made.
        String fileUri = audioItem.uri;
        if (fileUri != null && fileUri.length() > 0) {
          shareText = audioItem.uri;
        }
      }
    }
    // Even an empty item text ends up inside the listening_to string.
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Managed dialogs: each is created once per id and filled by onPrepareDialog before every show;
   * removeDialog discards one so the next showDialog builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case GETTING_TRACK_DIALOG:
        // An indeterminate spinner shown while a track info task runs.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(
            getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the task, forgets the pending item and discards the
        // dialog; with no task running the cancel does none of these.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (loadTask != null) {
                  loadTask.cancel(true);
                  loadTask = null;
                  pendingItem = null;
                  removeDialog(GETTING_TRACK_DIALOG);
                }
              }
            }
        );
        dialog = progressDialog;
        break;
      case SHOWING_TRACK_DIALOG:
        LayoutInflater inflater =
            LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll position.
        trackInfoView =
            inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear showingTrackInfo, so a later save records that the
                    // dialog is closed.
                    showingTrackInfo = false;
                  }
                }
            )
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }
            )
            .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Fills the track info dialog from the trackInfo fields, or starts the fetch behind the spinner
   * dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case SHOWING_TRACK_DIALOG:
        // The dialog is filled only while showingTrackInfo is true and the view exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView =
              (TextView)trackInfoView.findViewById(R.id.title_text);
          String titleText = trackInfoTitle;
          // A null or empty title shows the track_has_no_title text instead.
          if (titleText == null || titleText.length() == 0) {
            titleText = getString(R.string.track_has_no_title);
          }
          if (titleTextView != null) {
            titleTextView.setText(titleText);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, the trackInfoShoutcast field and description follow one pattern:
          // heading, divider line and text are shown together when the value is non-empty and all
          // hidden otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView =
              (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView =
              (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView =
              (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView =
              (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll is applied in a posted Runnable so it runs after the new text
                // has been laid out; scrolling earlier would have no content to move through.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Starts the fetch for pendingItem: live items with a new uri use MetadataFetchTask, live
      // items whose last fetch failed show empty info at once, asset items use AssetInfoTask, and
      // other items use StreamInfoTask; with no pending item the spinner is discarded.
      case GETTING_TRACK_DIALOG:
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLive()) {
            // A live uri that last returned no metadata skips the network fetch.
            if (isNewBadHtml(item.uri)) {
              pendingItem = item;
              final MetadataFetchTask.Listener callback =
                  new MetadataFetchTask.Listener() {
                    @Override
                    public void onMetadataFetched(StreamInfo info) {
                      // A null result marks this uri as failing, so the next request for it skips
                      // fetching.
                      if (info == null) {
                        lastBadHtml = item.uri;
                      }
                      onTrackInfoReady(item, info);
                    }
                  };
              MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
              this.loadTask = metadataTask;
              metadataTask.execute(new String[] {item.uri});
            }
            else {
              // StreamInfo.empty() leads setTrackInfo to its title-only branch.
              onTrackInfoReady(item, StreamInfo.empty());
            }
          }
          else {
            // The item stays pending until the callback clears it, so it is saved if the activity
            // is recreated during the fetch.
            pendingItem = item;
            final TrackInfoTask.Listener callback =
                new TrackInfoTask.Listener() {
                  @Override
                  public void onTrackInfoLoaded(final String title,
                      final String album, final String artist,
                      final String year) {
                    // Task state is cleared first; the dialog work is then posted to the handler
                    // so it runs on the handler's thread whichever thread invokes the callback.
                    pendingItem = null;
                    loadTask = null;
                    if (handler != null) {
                      handler.post(new Runnable() {
                        @Override
                        public void run() {
                          removeDialog(GETTING_TRACK_DIALOG);
                          // A missing or empty loaded title falls back to the item's own title;
                          // the trackInfoShoutcast field is blanked and the description comes from
                          // the item.
                          trackInfoTitle = title != null && title.length() > 0
                              ? title : item.title;
                          trackInfoAlbum = album;
                          trackInfoArtist = artist;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = item.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(SHOWING_TRACK_DIALOG);
                        }
                      });
                    }
                  }
                };
            // Assets are opened here to get a file descriptor for the task; other items are passed
            // to StreamInfoTask by uri.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              this.loadTask = assetTask;
              try {
                AssetFileDescriptor fileDescriptor;
                AssetManager am = getAssets();
                String fileUri = item.uri;
                String folder = playlist.folder;
                // The playlist folder, when set, prefixes the asset path. Example: folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  fileUri = folder + "/" + fileUri;
                }
                fileDescriptor = am.openFd(fileUri);
                assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
              }
              catch (IOException e) {
                // When the asset cannot be opened, the dialog still appears with the item's basic
                // title and description via setTrackInfo(item, null).
                e.printStackTrace();
                loadTask = null;
                pendingItem = null;
                if (this.handler != null) {
                  this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(GETTING_TRACK_DIALOG);
                      setTrackInfo(item, null);
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(SHOWING_TRACK_DIALOG);
                    }
                  });
                }
              }
            }
            else {
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              this.loadTask = streamTask;
              streamTask.execute(new String[] {item.uri});
            }
          }
        }
        else if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GETTING_TRACK_DIALOG);
            }
          });
        }
        break;
    }
  }

  /**
   * With stream info, the title gains the song title after a blank line and the trackInfoShoutcast
   * field gets status, listener, peak, maximum and bitrate lines; without it the title is the
   * item's and that field is empty. Artist, album and year are blanked either way.
   */
  private void setTrackInfo(AudioItem item, StreamInfo info) {
    String description;
    // Info equal to StreamInfo.empty() takes the same title-only branch as null.
    if (info != null && info != StreamInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        description = item.title + newLine + newLine +
            info.getSongTitle();
      } else {
        description = item.title;
      }
      trackInfoTitle = description;
      // A status of 0 selects the offline text and any other value the online text.
      description =
          (info.status == 0
          ? getString(R.string.metadata_status_offline)
          : getString(R.string.metadata_status_online)) +
          newLine +
          getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners) +
          newLine +
          getString(R.string.metadata_peak_listeners,
              info.peakListeners) +
          newLine +
          getString(R.string.metadata_max_listeners,
              info.maxListeners) +
          newLine +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      description = "";
    }
    trackInfoShoutcast = description;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task state at once and posts the swap from spinner to info dialog onto the handler.
   */
  void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
    loadTask = null;
    pendingItem = null;
    if (this.handler != null) {
      this.handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(GETTING_TRACK_DIALOG);
              setTrackInfo(item, info);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(SHOWING_TRACK_DIALOG);
              isNewBadHtml(item.uri);
            }
          }
      );
    }
  }

  // The helper files' names for three statements of the inline track info callbacks (onPrepareDialog).
  void clearTrackInfo() { pendingItem = null; }
  void updateTrackInfoView() { trackInfoScrollY = 0; }
  void setupTrackInfoDialog() { loadTask = null; }

  /**
   * Creates the adapter on first use with this activity as click and context-menu listener, later
   * just swaps in the current playlist; then restores the saved scroll and consumes a pending
   * auto-play.
   */
  private void refreshPlaylistView() {
    if (recycler == null) {
      return;
    }
    // Rows use the audio_list_row_radio114711 layout; the adapter receives the same playlist
    // reference the activity holds.
    if (recycler.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this,
          this, this,
          playlist,
          R.layout.audio_list_row_radio114711);
      recycler.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter =
          (PlaylistAdapter)recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // listIndex was written by savePlaybackState; 0 is used when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play only starts when the service is stopped or paused on another playlist, but the
    // request is cleared either way. Example: autoPlayTrack 3 while the service is paused on this
    // playlist does not play and resets to -1.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playing)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playing)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Places the playlist in the manager's static slot first, then asks the manager to save it to
   * Radio114711_playlist.json; completion comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.SAVE", null, this,
        Radio114711_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio114711_playlist.json");
    Radio114711_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Seeds the manager with an empty playlist carrying the path and modes, then asks it to expand
   * the four resource arrays and save the result; PLAYLIST_EXPANDED or ERROR ends the refresh
   * progress started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio114711_PlaylistManager.class);
    // Same settings as the synchronous build in onCreate, so an expanded playlist matches one
    // built directly.
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.path = "Radio114711/radio_playlist_278986_130378_114711";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio114711_PlaylistManager.setPlaylist(
        expander.build()
    );
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio114711_track_files);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio114711_track_titles);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio114711_track_descriptions);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio114711_track_types);
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio114711_playlist.json");
    // Saving after expansion means a later load finds the playlist without expanding again.
    expandIntent.putExtra(
        "com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshItem();
  }

  /**
   * Asks the manager to load the saved JSON playlist no older than the given age; the answer is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
   */
  private void loadPlaylist(long expireMilliseconds) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.action.LOAD", null, this,
        Radio114711_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
        "Radio114711_playlist.json");
    // onCreate passes 86400000 ms, that is 24 hours, or 0; onRestart passes 24 hours.
    loadIntent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS",
        expireMilliseconds);
    startService(loadIntent);
  }

  /**
   * When the service holds an equivalent playlist in a different object, the new playlist's
   * current index is matched to the service's current item, its state is copied from the service,
   * and it is handed to the service; a service holding another playlist is left untouched.
   */
  private void syncPlaylistSelection(Playlist playlist) {
    if (audioService == null) {
      return;
    }
    if (playlist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        int index = -1;
        Playlist.ensureLoaded();
        // matches compares with the activity's playlist field, which the receiver has already set
        // to this argument.
        if (!svcPlaylist.matches((Object) Radio114711.this.playlist)) {
          // A different playlist in the service ends the method without handing this one over.
          if (!svcPlaylist.isSamePlaylist(playlist)) {
            return;
          }
          boolean ok = false;
          // The service playlist's own index is trusted only when its item there equals the
          // service's current item.
          index = svcPlaylist.getCurrentIndex();
          if (index != -1) {
            if (AudioItem.areSame(
                svcPlaylist.getItem(index),
                audioService.getCurrentItem())) {
              ok = true;
            }
          }
          // Otherwise the current item is searched in the new playlist, first as an item and then
          // by uri. Example: the item was at index 4 in the old list and sits at index 2 in the
          // new one, so indexOf returns 2.
          if (!ok) {
            AudioItem item =
                audioService.getCurrentItem();
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the playlist's current index as it was.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // State is copied even when the playlists match, so rows show the service's playing or
        // paused state.
        playlist.state = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Row click from the adapter; negative positions such as NO_POSITION are ignored.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the current index, then, if the adapter has an item there and the service is connected,
   * hands over the playlist and starts the play action for that index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // Set before the adapter lookup, so the index moves even when nothing is sent to the
      // service.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    Object item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    // No row at the index or no connected service sends nothing.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setCachingEnabled(false);
      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Clearing the title view makes the next syncPlayerUi fetch the now-playing text again,
      // since it only sets the title when this field is null.
      trackTitleView = null;
      // Binds with the play intent when not yet connected; onServiceConnected then syncs the UI.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlayerUi();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog state, the pending fetch and the menu flags so onCreate can
   * rebuild them after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo",
          pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll position is captured only while the info dialog is showing and its view
    // exists.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
   * Binds the audio and cache services, registers the three local receivers and syncs the
   * controls; onStop undoes each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Create and connect to audio player service so files can be played.
    playerType = PodcastPreferences.getPlayerType(this);
    // The start intent asks for player type 3; when the bind completes, onServiceConnected hands
    // over the playlist and handles auto-play.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev130378.app278986.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
      bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound as well, for the cache actions of the row menus and the cache
    // files set in cacheConnection.
    if (!cacheBound) {
      // The cache service is bound whenever cacheBound is false.
      bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register to receive messages.
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only when its field is null, so onStart without a
      // matching onStop does not register twice.
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app278986.Radio114711.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistReceiver, filter);
      }
    }

    // On the first start the service is usually not connected yet, so this does nothing and the
    // connection callback syncs instead.
    syncPlayerUi();
  }

  /**
   * Brings the title, time and buttons in line with the service, only when it is playing this
   * playlist.
   */
  private void syncPlayerUi() {
    // A service busy with another playlist leaves the controls as they are.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is set only when trackTitleView has been cleared, as by playTrack or onStop,
        // so live now-playing broadcasts are not overwritten.
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          Radio114711.this.setTimeText(
              TimeFormatter.format(position));
        }
        else {
          Radio114711.this.setTimeText("0:00");
        }
        // The progress loop starts one second later and only while playing; without a time view it
        // is not started.
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else {
        Radio114711.this.setTimeText("0:00");
      }
      // Passes the live playing flag, which updateControlButtons combines with the playlist check.
      Radio114711.this.updateControlButtons(audioService.isPlaying());
    }
  }

  /**
   * Saves an unsaved expandable playlist, cancels cache syncing, unbinds both services,
   * unregisters the receivers and drops view references so onStart can rebuild everything.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Only an expandable playlist without a saved copy is written out.
    if (playlistExpandable &&
        !Radio114711_PlaylistManager.hasSavedPlaylist(this)) {
      savePlaylist();
    }
    // Cancelling stops the item loop at its next isCancelled check and suppresses the redraw in
    // onPostExecute.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both bind flags are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unregister from broadcast manager.
    if (audioServiceReceiver != null){
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null){
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null){
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // View references are dropped so setTitleText and the receiver look them up again after
    // restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * For expandable playlists, returning to the screen refreshes from the manager: an EXPANDED
   * status expands again, SAVED reloads with a 24-hour maximum age, and other statuses change
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      // getStatus reports what the manager last did with this playlist.
      PlaylistStatus status = Radio114711_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Resumes the ringtone flow on return from the write-settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // The result code is not used; the permission is re-checked directly, and pending values
        // are cleared if it was not granted.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
            checkPermissionThenSetRingtone(pendingRequestCode, pendingPermissionCode);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingPermissionCode = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each entry carries the track position as its item id and the action as its group, so
   * onContextItemSelected reads both back; an invalid position adds nothing.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists; a missing item gets a generic header.
        menu.add(TRACK_INFO, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Sound options appear only when their flag allows them, and the ringtone option also needs
      // telephony.
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(RINGTONE, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(NOTIFICATION_SOUND, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(ALARM_SOUND, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  /**
   * Share is forced into the action bar when shareVisible; the refresh item is kept only when
   * needRefreshAction, and any progress requested before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A showRefreshItem call made before the menu existed is replayed now that refreshItem is
      // set.
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls the base class's three-argument variant with the inflater and menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handles the options menu; handled stays false for items not matched here so
   * super.onOptionsItemSelected gets them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Scroll and state are saved before the playlist is rebuilt, so the list can return to the
        // same place.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Stop goes through the service's own stop action; without a service the item is still
      // treated as handled.
      case R.id.stop:
        if (audioService != null) {
          startService(
              new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast
            .makeText(this,
                R.string.no_current_track,
                Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;
      // Shuffle items change the mode silently, with no toast.
      case R.id.shuffle_mode_on:
        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat items change nothing without a playlist, leaving the item unhandled here.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      // Share text comes from the service's now-playing text and shareable uri, else from the
      // playlist's current item through formatNowPlaying, and otherwise from the listening_to
      // string with the accent colour's display text.
      case R.id.share:
        String shareText = "";
        // The now-playing text counts only when non-empty and not the no_track placeholder.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentAudioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Used when the service has no track but the playlist has a current index.
          AudioItem currentAudioItem = playlist.getCurrentItem();
          shareText = formatNowPlaying(currentAudioItem);
        }
        // Empty share text takes the fallback so the chooser never gets an empty message.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
                  ColorUtils.toDisplayString(this,
                          accentColor));
        }
        // A plain-text ACTION_SEND lets the user pick any app that accepts text.
        Intent sharingIntent = new Intent(
            android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(
            android.content.Intent.EXTRA_TEXT,
            shareText);
        startActivity(sharingIntent);
        handled = true;
        break;
    }
    // Unhandled items go to super, and its false result is returned unchanged.
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Routes the player control buttons; play, pause and stop need a connected service, while
   * previous and next move the local index when the service is not playing this playlist.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    // Play hands the playlist to the service and starts at the playlist's current index, or 0 when
    // there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        int trackIndex = playlist != null
            ? playlist.getCurrentIndex()
            : 0;
        intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      // Pause and stop go through the service's actions and do nothing without a connected
      // service.
      if (audioService != null) {
        startService(new Intent(
            audioService.getPauseAction(), null,
            this, audioService.getClass()));
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(
            audioService.getStopAction(), null,
            this, audioService.getClass()));
      }
    }
    else if (viewId == R.id.prev) {
      // With the service on this playlist the service moves tracks; otherwise only the local
      // current index moves and the list is redrawn, without starting playback.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(
            audioService.getPreviousAction(), null,
            this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast
            .makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
            .show();
      }
    }
    else if (viewId == R.id.next) {
      // Same split as previous, with the manual advance source when moving locally.
      if (isPlayingThisPlaylist()) {
        startService(
            new Intent(
                audioService.getNextAction(), null,
                this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceSource.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast
            .makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
            .show();
      }
    }
    else if (viewId == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state; any
      // mode other than SEQUENTIAL switches to SEQUENTIAL.
      Playlist.ShuffleMode currentShuffleMode =
          getShuffleMode();
      if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaybackMode(
            Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaybackMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // A missing playlist or repeat mode is treated as OFF.
      Playlist.RepeatMode currentRepeatMode =
          playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's
      // current mode.
      switch (currentRepeatMode) {
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Dispatches context menu picks: the item id is the track position set in onTrackContextMenu and
   * the group id selects the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    // An item id of -1 carries no position, so super handles it.
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    // Each known group returns true even when its checks fail, so the pick is consumed either way.
    switch (item.getGroupId()) {
      case TRACK_INFO:
        // The item becomes pendingItem and the spinner opens; onPrepareDialog then starts the
        // matching fetch.
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLive();
            pendingItem = audioItem;
            showDialog(GETTING_TRACK_DIALOG);
          }
        }
        return true;
      case RINGTONE:
        // Each sound option re-checks its flag, since the menu could be built before a flag
        // changes.
        if (ringtoneAllowed) {
          setRingtone(RINGTONE, trackIndex);
        }
        return true;
      case NOTIFICATION_SOUND:
        if (notificationSoundAllowed) {
          setRingtone(NOTIFICATION_SOUND, trackIndex);
        }
        return true;
      case ALARM_SOUND:
        if (alarmSoundAllowed) {
          setRingtone(ALARM_SOUND, trackIndex);
        }
        return true;
      case SHARE:
        // Sharing one row uses formatNowPlaying on that item and falls back to the accent-colour
        // text; a missing item or playlist shows an error toast instead.
        if (shareAllowed) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(trackIndex);
            if (audioItem != null) {
              String shareText =
                  formatNowPlaying(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        ColorUtils.toDisplayString(this,
                                accentColor));
              }
              sharingIntent = new Intent(
                  android.content.Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(
                  android.content.Intent.EXTRA_TEXT,
                  shareText);
            }
            else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG)
                .show();
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
        }
        return true;
      // Downloads a downloadable, non-live track and has it played when done: a PendingIntent to
      // AudioService's play action is given to the cache service directly when bound, or in a
      // DOWNLOAD intent with AUTOPLAY otherwise.
      case DOWNLOAD_AND_PLAY_TRACK:
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLive()) {
            // PendingIntents with the same intent and request code are merged by Android, so
            // separate ids from IdGenerator keep this play intent and the playlist load intent
            // apart.
            int notificationId = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String audioTitle = audioItem.title;
            // The play intent carries the track index, player type 3, the playlist id, the
            // manager's action prefix, the title when there is one, and a PendingIntent that loads
            // Radio114711_playlist.json.
            Intent updateIntent = new Intent(
                "com.mivorio.dev130378.app278986.audio.action.PLAY",
                null, this, AudioService.class);
            updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
            updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX",
                Radio114711_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", audioTitle);
            }
            Intent loadIntent = Radio114711_PlaylistManager.createLoadIntent(this, "Radio114711_playlist.json");
            updateIntent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, updateIntent, 0);
            // If no PendingIntent is obtained, a toast reports that the audio service cannot start
            // and nothing is downloaded.
            if (pendingIntent == null) {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service takes the request directly; otherwise an intent to
            // AudioCacheService carries the uri, the AUTOPLAY flag and the play intent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(
                  audioItem.uri,
                  false,
                  true,
                  pendingIntent);
            } else {
              Intent cacheIntent =
                  new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(),
                      AudioCacheService.class);
              cacheIntent.putExtra(
                  "com.mivorio.dev130378.app278986.extra.FROM_URI",
                  audioItem.uri);
              cacheIntent.putExtra(
                  "com.mivorio.dev130378.app278986.extra.AUTOPLAY",
                  true);
              cacheIntent.putExtra(
                  "com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT",
                  pendingIntent);
              startService(cacheIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Downloads without playing: a direct call when the cache service is bound, otherwise a
      // DOWNLOAD intent with AUTOPLAY false.
      case DOWNLOAD_TRACK:
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent cacheIntent =
                new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            cacheIntent.putExtra(
                "com.mivorio.dev130378.app278986.extra.FROM_URI",
                audioItem.uri);
            cacheIntent.putExtra(
                "com.mivorio.dev130378.app278986.extra.AUTOPLAY",
                false);
            startService(cacheIntent);
          }
        }
        return true;
      // Cancelling needs the bound cache service; without it the pick does nothing.
      case CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem =
              playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case PLAY_TRACK:
      case PLAY_PAUSE_TRACK:
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the service is playing this playlist and the track is its
      // current one; they go through the service's actions after setting player type 3 and turning
      // caching off.
      case PAUSE_TRACK:
        if (audioService != null &&
            playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
          }
        }
        return true;
      case STOP_TRACK:
        if (audioService != null &&
            playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
          }
        }
        return true;
      // Resets a track's stored progress to 0; when it is the service's current track on this
      // playlist, playback is stopped first, and the list is redrawn when anything changed.
      case UPDATE_PROGRESS:
        boolean needsUpdate = false;
        if (audioService != null &&
            playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            // Stopping before the reset stops playback before the progress is set to 0.
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.updateProgress(
                  playlist.getItemUri(trackIndex), 0);
            }
            needsUpdate = true;
          }
          else if (audioCacheService != null) {
            // For any other track the progress is reset through the cache service, and with no
            // cache service nothing changes.
            audioCacheService.updateProgress(
                playlist.getItemUri(trackIndex), 0);
            needsUpdate = true;
          }
          if (needsUpdate) {
            RecyclerView.Adapter adapter =
                recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Deletes a cached track file: a direct call when the cache service is bound, otherwise a
      // DELETE intent with the track's uri.
      case DELETE_TRACK:
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
              return true;
            }
            Intent cacheIntent =
                new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            cacheIntent.putExtra(
                "com.mivorio.dev130378.app278986.extra.FROM_URI",
                audioItem.uri);
            startService(cacheIntent);
          }
        }
        return true;
      // Unknown groups go to super so menus added elsewhere keep working.
      default:
        return super.onContextItemSelected(item);
    }
  }
}
