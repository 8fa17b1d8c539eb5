/*
 * Runs a radio station list screen: it shows a playlist that is either built straight from
 * resource arrays or loaded and expanded by Radio191383_PlaylistManager, and it sends play, pause,
 * stop, previous and next to a bound AudioService as intents. Results come back as local
 * broadcasts: playlist load and expand results, playback state, position and now-playing text.
 * Each kind is handled by an inner receiver that is registered in onStart and removed in onStop.
 * The player and cache services are bound in onStart and unbound in onStop, and when the player
 * connects, the screen and the service settle on one playlist. Row context menus open a track info
 * dialog filled by background tasks, share a track, drive cache actions, and run a ringtone path
 * that may pass through the write-settings screen and a storage permission request before reaching
 * SetRingtoneService.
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
 * The activity is its own click, row tap and row context menu listener, as passed to
 * PlaylistAdapter in refreshPlaylistView.
 */
public class Radio191383 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
	    PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Analytics type; getAnalyticsEventName lowercases it and appends a suffix.
	 */
	private static final String EVENT_NAME = "Radio";

	/**
	 * Shared prefix of the action and extra strings built below.
	 */
	private static final String ROOT_PREFIX = "com.mivorio.dev130378.app278986.";

    /**
     * These keys serve two stores. EXTRA_PLAYER_STATE, EXTRA_CURRENT_INDEX and EXTRA_LIST_INDEX go
     * to the activity's own SharedPreferences in savePlaybackState. The track info, refresh and
     * status keys go into the instance state Bundle. EXTRA_AUTO_PLAY_TRACK and
     * EXTRA_FROM_NOTIFICATION are read from the launching intent.
     */
    private static final String EXTRA_PLAYER_STATE = "playerState";
	private static final String EXTRA_CURRENT_INDEX = "currentTrack";
	private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_NOW_PLAYING = "StatusText";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Named preferences file holding the shuffle and repeat modes written by setShuffleMode and
	 * setRepeatMode. It is separate from the per-activity preferences that hold the list position.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev130378.app278986.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * File the manager loads the playlist from and saves it to.
	 */
	private static final String PLAYLIST_FILENAME = "Radio191383_playlist.json";
	/**
	 * Id set on every Playlist built here through the builder.
	 */
	private static final String PLAYLIST_NAME = "Radio191383/radio_playlist_278986_130378_191383";
	/**
	 * Maximum playlist file age passed to the manager on load: 86,400,000 ms is 24 × 60 × 60 ×
	 * 1000, one day.
	 */
	private static final long EXPIRATION_THRESHOLD_MILLISECS = 86400000L;
    /**
     * Shared by all instances; isParentReachable asks it about the current theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Ringtone type selectors passed through setRingtoneWithPermission; they double as storage
     * permission request codes, and onRequestPermissionsResult maps each back to a RingtoneManager
     * type.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Dialog ids for showDialog. They share values with SET_ALARM and SET_NOTIFICATION, but dialog
     * ids and permission request codes are separate number spaces, so the overlap does not mix
     * them.
     */
    private static final int SHOW_GETTING_TRACK_INFO = 3;
    private static final int SHOW_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Player type sent to AudioService in EXTRA_PLAYER_TYPE and assigned to its playerType field
     * wherever this screen hands it a playlist.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * -1 means not yet resolved. onCreate replaces it with ColorUtils.getDefaultColor, and the
     * share text falls back to that color's name.
     */
    int defaultThemeColor = -1;
    /**
     * Both fields hold -1 when no ringtone request is pending. Otherwise they carry the SET_* type
     * and the playlist position across the settings screen and the permission dialog round trips.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyThemeColor replaces it whenever a color is given
     * or the toolbar theme resolves, and secondaryColor is derived from it.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between the player's onServiceConnected and the next unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind again before the connection
     * callback arrives; it is cleared together with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Set in the cache connection callback, so onStop unbinds the cache service only once it has
     * connected.
     */
    private boolean cacheBound;

    private static boolean initialized = true;

	/**
	 * Intent actions understood by Radio191383_PlaylistManager; loadPlaylist, expandPlaylist and
	 * savePlaylist send them.
	 */
	private static final String ACTION_EXPAND                       =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD                         =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE                         =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.action.SAVE";

	/**
	 * Results broadcast back by the manager and handled by PlaylistManagerReceiver; NOT_LOADED
	 * leads to an expansion.
	 */
	private static final String BROADCAST_EXPANDED                  =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED                    =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED                =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED                     =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR            =
			"com.mivorio.dev130378.app278986.Radio191383.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys for manager requests. Loads carry the file name and max age, expansions carry the
	 * resource array ids and the save flag, and error broadcasts carry the status name.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX       = ROOT_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_PLAYLISTFILE_NAME             = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS             = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_BUILDER_FILES_RES_ID          = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_BUILDER_TITLES_RES_ID         = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_BUILDER_DESCRIPTIONS_RES_ID   = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_BUILDER_TRACK_TYPES_RES_ID    = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING          = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                        = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";

	/**
	 * Broadcasts listened for by SetRingtoneReceiver, and the extras setRingtone puts on the
	 * SetRingtoneService intent.
	 */
	private static final String BROADCAST_RINGTONE_SET              = "com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR            = "com.mivorio.dev130378.app278986.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM                    = ROOT_PREFIX + "SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER_NAME             = ROOT_PREFIX + "SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE                 = ROOT_PREFIX + "SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Actions for starting and playing on AudioService, and for the cache download and delete
	 * requests sent when no AudioCacheService is bound.
	 */
	private static final String ACTION_START                        = ROOT_PREFIX + "audio.action.START";
	private static final String ACTION_PLAY                         = ROOT_PREFIX + "audio.action.PLAY";
	private static final String ACTION_CACHE_DOWNLOAD               = ROOT_PREFIX + "AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE                 = ROOT_PREFIX + "AudioCache.action.DELETE";

	/**
	 * Playback broadcasts received by AudioServiceReceiver while the screen is started.
	 */
	private static final String BROADCAST_TRACK_CHANGED             = ROOT_PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_STATE_CHANGED             = ROOT_PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED          = ROOT_PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED  = ROOT_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR                     = ROOT_PREFIX + "broadcast.ERROR";

	/**
	 * Extras read from those broadcasts and put on play and download intents. The PLAYLIST_*
	 * extras let a deferred play intent name and reload this playlist.
	 */
	private static final String EXTRA_ERROR_MESSAGE                 = ROOT_PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_SEEK_POSITION                 = ROOT_PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT              = ROOT_PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_STATE                         = ROOT_PREFIX + "extra.STATE";
	private static final String EXTRA_TRACK_INDEX                   = ROOT_PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE                   = ROOT_PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID                   = ROOT_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX       = ROOT_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE                         = ROOT_PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT          = ROOT_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_DOWNLOAD_FROM_URI             = ROOT_PREFIX + "extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY                      = ROOT_PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT               = ROOT_PREFIX + "extra.AUTOPLAY_INTENT";

	/**
	 * Context menu group ids. The menu item id carries the playlist position, so the group and the
	 * id together name both the action and the track.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_REPLAY = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE = 19;

	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;

	/**
	 * Asks the manager to load the saved playlist file in the background; the answer arrives later
	 * as BROADCAST_LOADED or BROADCAST_NOT_LOADED. maxAgeMillisecs is forwarded as is, and
	 * onCreate passes 0 instead of one day when a track info dialog was showing or pending.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		//
		// Load the playlist on a service thread
		//
		Intent intent = new Intent(ACTION_LOAD, null, this, Radio191383_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLISTFILE_NAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio191383_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the toolbar menu. Items that set handled to false are also passed to the superclass,
     * and the method returns false only when neither this switch nor the superclass took the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true; the cases below clear it for items the superclass must also see.
        boolean handled = true;
        Playlist.ShuffleMode sMode;
        Playlist.RepeatMode rMode;
        switch (item.getItemId()) {
            // Stop goes to the service as an intent carrying the service's own stop action, so
            // nothing happens while no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The list position is saved before re-expanding, so refreshPlaylistView can scroll
            // back to it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
	        // Shuffle items change the mode without a toast and still reach the superclass,
	        // because handled is cleared.
	        case R.id.shuffle_mode_on:
		        sMode = Playlist.ShuffleMode.SHUFFLE;
		        setShuffleMode(sMode, null);
		        handled = false;
		        break;
	        case R.id.shuffle_mode_off:
		        sMode = Playlist.ShuffleMode.SEQUENTIAL;
		        setShuffleMode(sMode, null);
		        handled = false;
		        break;
            // Repeat items act only when a playlist exists; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rMode, null);
                } else {
                    handled = false;
                }
                break;
	        // This screen never reports a current track here, whatever is playing.
	        case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text is taken first from the service's current track, then from this
            // playlist's current item, and finally from the theme color's name, and is sent as a
            // plain text ACTION_SEND.
            case R.id.share:
                Intent intent;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    // A title equal to the no_track placeholder is not shared.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.url;
                    }
                } else {
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText; index -1 means there is no current item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrent();
                        nowPlaying = buildListeningText(current);
                    }
                }
                // Reached when neither source produced text, for example with no service track and
                // no current playlist index.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultThemeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items are offered to the superclass, and its answer decides the return value.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the track info dialog's fields, the pending info request and the refresh flags so that
     * onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS, progressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_NOW_PLAYING, statusText);
    }

    /**
     * Formats an item as its title followed by the non-empty album, artist and detail in
     * parentheses, then the url when showsUrl is true, all wrapped in the listening_to string. For
     * title Jazz, no album, artist Host and detail Live, the inner text is Jazz (Host, Live). With
     * album A, an empty artist and detail D, it is Jazz (A, D).
     */
    private String buildListeningText(AudioItem current) {
        String nowPlaying = "";
        if (current != null) {
            String mainText = current.title;
            if (mainText != null && mainText.length() > 0) {
                String subtext1 = current.album;
                String subtext2 = current.artist;
                String subtext3 = current.detail;
                boolean hasSubtext1 = subtext1 != null && subtext1.length() > 0;
                boolean hasSubtext2 = subtext2 != null && subtext2.length() > 0;
                boolean hasSubtext3 = subtext3 != null && subtext3.length() > 0;
                // Separators are added only between parts that exist, so no leading or doubled
                // comma appears.
                if (hasSubtext1 || hasSubtext2 || hasSubtext3) {
                    mainText += " (";
                    if (hasSubtext1) {
                        mainText += subtext1;
                        if (hasSubtext2) {
                            mainText += ", ";
                            mainText += subtext2;
                        }
                        if (hasSubtext3) {
                            mainText += ", ";
                            mainText += subtext3;
                        }
                    } else {
                        if (hasSubtext2) {
                            mainText += subtext2;
                            if (hasSubtext3) {
                                mainText += ", ";
                                mainText += subtext3;
                            }
                        } else {
                            if (hasSubtext3) {
                                mainText += subtext3;
                            }
                        }
                    }
                    mainText += ")";
                }
                nowPlaying = mainText;
                // The url is joined with one space after any title text.
                if (current.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.url;
                }
            } else {
                // Without a title the url alone is used, and showsUrl is not consulted.
                String url = current.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = current.url;
                }
            }
        }
        // A null item still yields listening_to formatted with an empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a stopped player blanks the title, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Completes a ringtone request after the storage permission dialog. The request code is the
     * SET_* type, and a grant resumes with the stored pending position; a denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
	    // Pending state is cleared whatever the outcome, including codes handled by the
	    // superclass.
	    permissionRequestCode = -1;
	    pendingPermissionIndex = -1;
    }

    /**
     * Return from the write-settings screen. The result code is ignored and canWriteSettings is
     * checked again. If writing is allowed, the stored type and position continue to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingPermissionIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist, the network and
	 * the player, and returns whether any row needs redrawing. The outer activity is held in a
	 * field and read from the worker thread, and the result is applied on the UI thread in
	 * onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio191383 activity;

		public CacheSyncTask(final Radio191383 activity) {
			this.activity = activity;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(final Object[] objects) {
			boolean doUiUpdate = false;
			// The playlist is read once; the loops below read activity.playlist again for size and
			// items.
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
				// Network state is read once per pass, so every item in the pass sees the same
				// Wi-Fi and data-allowed values.
				boolean isWifi = NetworkState.isWifi();
				boolean isDataAllowed = NetworkState.isDataAllowed();
				if (activity.audioService != null) {
					boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist owns the player, AudioItem.empty() is used as the
					// current item in place of the service's item.
					AudioItem current = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int c = activity.playlist.size();
					// The loop checks isCancelled on every step, so cancel(true) in onStop ends a
					// pass between items.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String currentFileName = item.url;
							boolean isCurrent = item.isSameAs(current);
							if (audioCacheService.hasItem(currentFileName)) {
								CacheItem cacheItem = audioCacheService.getItem(currentFileName);
								// A flagged entry keeps its flag only while on Wi-Fi with its
								// cached file present.
								if (cacheItem.flag) {
									if (!(isWifi && activity.isCachedItem(cacheItem.filePath))) {
										audioCacheService.setItemFlag(currentFileName, false);
										doUiUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// A downloaded entry is flagged when on Wi-Fi with its file
									// present; otherwise its status falls back to NONE. A row
									// redraw is requested either way.
									if (isWifi && activity.isCachedItem(cacheItem.filePath)) {
										audioCacheService.setItemFlag(currentFileName, true);
									} else {
										audioCacheService.setItemStatus(currentFileName, CacheItem.State.NONE);
									}
									doUiUpdate = true;
								}
								// State-driven steps follow. A queued entry starts downloading
								// when data use is allowed and the item is cacheable and not a
								// live stream. An entry still marked playing or streaming that is
								// not the player's current item is set to STOPPED.
								CacheItem.State currentState = cacheItem.state;
								if (isDataAllowed && currentState == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										audioCacheService.downloadFile(item.url);
									}
								} else if ((currentState == CacheItem.State.PLAYING || currentState == CacheItem.State.STREAMING)
										&& (!isPlaylistActive || !isCurrent)) {
									audioCacheService.setItemStatus(currentFileName, CacheItem.State.STOPPED);
									doUiUpdate = true;
								}
							}
							// The player's current item gets STREAMING, PLAYING or PAUSED from the
							// service, even when it had no cache entry before.
							if (isPlaylistActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService.setItemStatus(currentFileName, CacheItem.State.STREAMING);
									} else {
										audioCacheService.setItemStatus(currentFileName, CacheItem.State.PLAYING);
									}
									doUiUpdate = true;
								} else if (activity.audioService.isPaused()) {
									audioCacheService.setItemStatus(currentFileName, CacheItem.State.PAUSED);
									doUiUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the flag and downloaded-state checks run.
					int c = activity.playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String currentFileName = item.url;
							if (audioCacheService.hasItem(currentFileName)) {
								CacheItem cacheItem = audioCacheService.getItem(currentFileName);
								if (cacheItem.flag) {
									if (!(isWifi && activity.isCachedItem(cacheItem.filePath))) {
										audioCacheService.setItemFlag(currentFileName, false);
										doUiUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (isWifi && activity.isCachedItem(cacheItem.filePath)) {
										audioCacheService.setItemFlag(currentFileName, true);
									} else {
										audioCacheService.setItemStatus(currentFileName, CacheItem.State.NONE);
									}
									doUiUpdate = true;
								}
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it from the untyped AsyncTask result.
			return Boolean.valueOf(doUiUpdate);
		}

		/**
		 * Redraws the whole list once, and only when the pass changed something and was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			Boolean doDataChanged = (Boolean) result;
			if (!isCancelled() && doDataChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * List widget and its layout manager; savePlaybackState and refreshPlaylistView use the
     * manager to save and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	//
	// Playlist
	//
	private Playlist playlist;
    /**
     * Set from Playlist.hasResourceTracks over the track type and file arrays. True selects the
     * manager load and expand path, with saving in onStop and the refresh menu item. False builds
     * the playlist straight from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Like autoPlayTrack but for track 0; refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedOnConfigChange;

	//
	// Broadcast receivers
	//
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	//
	// Audio Cache
	//
    private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheTracker cacheTracker;

	//
	// Audio Service
	//
	private AudioService audioService;
	/**
	 * Inflated for the SHOW_TRACK_INFO dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by setTrackInfo and kept in the instance state so that a
	 * recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; onPrepareDialog fills
     * nothing while it is false.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    /**
     * isNewHtml treats a url equal to this value as not new, so a live stream with that url opens
     * its dialog without a metadata fetch. The value is restored from the instance state.
     */
    volatile String lastBadHtml;
	/**
	 * Info task now running behind the progress dialog; it is cancelled when that dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Item whose info is being fetched; showTrackInfo and the failure paths clear it. A non-null
	 * value saved in the instance state makes onCreate load the playlist with a zero max age.
	 */
	AudioItem pendingItem;

	/**
	 * Last extended toolbar color, used as the controls background.
	 */
	private int toolbarColor;

	/**
	 * True when the service plays this screen's playlist; the playback broadcasts and the
	 * play/pause button state depend on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant for
	 * system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
	public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
					// Play hands this playlist to the service before sending the intent, so the
					// index refers to the same list. Without a playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
	                audioService.playerType = PLAYER_TYPE_RADIO;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index =  (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(intent);
	                String eventName = getAnalyticsEventName();
	                String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise only this playlist's current index moves and the rows are redrawn,
                // with no playback started.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceSource src = Playlist.AdvanceSource.MANUAL;
                        playlist.advance(src);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
	            // The toggle uses getPlaylistMode, so a stored preference wins over the playlist's
	            // own mode when choosing the next state.
	            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF, and toasts the new state.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
	                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
	                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
	                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Applies playback broadcasts to the controls; it is registered only between onStart and
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this screen's playlist, so the
			// controls only follow playback of this list.
			if (!isPlaylistActive()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must name a PlaybackState constant; valueOf throws on a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, and resets the time to
					// zero before position updates arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the title unless it already shows the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused, the blinker alternates the time text between shown and hidden.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their per-item status follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// A position moves the seek bar when one has been found; the time text is updated
				// either way.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text becomes the no_track placeholder. Non-empty text arriving while
				// stopped is blanked, unless the title already shows that placeholder or has never
				// been set.
				String playingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (playingText == null || playingText.length() == 0) {
					playingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							playingText = "";
						}
					}
				}
				setTrackTitle(playingText);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				// Error messages replace the title; a broadcast without a message leaves it
				// unchanged.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Brings the title, time and buttons in line with the service, but only when it plays this
	 * playlist. While playing, it schedules positionUpdater one second ahead, and that runnable
	 * keeps rescheduling itself.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				// The title is set from the service only when the title view is not cached, which
				// playTrack and onStop arrange by clearing it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getPosition();
				// -1 from getPosition means no position, shown as 0:00.
				String position_text = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(position_text);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(final String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Cached lookup of the title view, nulled in playTrack and onStop to force a fresh lookup.
	 */
	private TextView trackTitleView;

	/**
	 * Looks the time view up lazily and does nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(final String position_text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position_text);
		}
	}

	/**
	 * The pause button shows only when the argument is true and this playlist is active; otherwise
	 * play shows. When both buttons exist, exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean play = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The blinker alternates the time text's visibility; stopBlinking restores VISIBLE so the time
	 * is not left hidden mid-cycle.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds and caches the seek bar, which positionUpdater and the position broadcasts then move.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Listens for the two ringtone broadcasts while the screen is started; registration happens in
	 * onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
			}
		}

	}

	/**
	 * Resolves the shuffle mode. A stored preference comes first, then the playlist's mode, then
	 * the service's, and SEQUENTIAL when none exists. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String saved = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
        return mode;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * Named preferences, reachable by any code that opens the same file name, unlike
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes the list scroll position and, when a playlist exists, its playback state name and
     * current index to the activity's preferences. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, position);
	                if (playlist != null) {
		                editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
		                editor.putInt(EXTRA_CURRENT_INDEX, playlist.getCurrentIndex());
	                }
                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

	/**
	 * When the refresh menu item does not exist yet, progressWhenReady remembers the request and
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a later menu creation does not start a
	 * stale spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates the seek bar and the time text once a second while playing. It posts itself through
	 * the seek bar when present and through the time view otherwise, and stops rescheduling when
	 * playback stops or the service reference is gone.
	 */
	private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
	        if (audioService == null) {
		        return;
	        }
	        if (seekBar != null) {
		        int position = audioService.getPosition();
		        // With no position, -1 is passed to the seek bar as progress and the text shows
		        // 0:00.
		        if (position != -1) {
		            seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormatter.format(position));
		        } else {
		            seekBar.setProgress(position);
		            setCurrentTimeText("0:00");
		        }
		        if (audioService.isPlaying()) {
		            seekBar.postDelayed(this, 1000L);
		        }
		        return;
	        }
		    int position = audioService.getPosition();
		    String position_text = (position != -1) ? TimeFormatter.format(position) : "0:00";
	        setCurrentTimeText(position_text);
	        if (audioService.isPlaying()) {
		        currentTimeView.postDelayed(this, 1000L);
	        }
        }
    };

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result, then
     * shows the refresh spinner. The template built here carries the id, modes and owner class,
     * and it is stored through the manager's static setter before the request is sent.
     * BROADCAST_EXPANDED or an ERROR_EXPANDING status ends the spinner.
     */
    private void expandPlaylist() {
	    Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio191383_PlaylistManager.class);

	    Playlist.Builder builder = new Playlist.Builder(this);
	    builder.playlistId = PLAYLIST_NAME;
	    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.ownerClass = getClass().getName();
	    Radio191383_PlaylistManager.setCurrentPlaylist(builder.build());

	    // The ids of the four parallel arrays (files, titles, descriptions and types) travel as
	    // extras rather than the arrays themselves.
	    intent.putExtra(EXTRA_BUILDER_FILES_RES_ID, R.array.Radio191383_track_files);
	    intent.putExtra(EXTRA_BUILDER_TITLES_RES_ID, R.array.Radio191383_track_titles);
	    intent.putExtra(EXTRA_BUILDER_DESCRIPTIONS_RES_ID, R.array.Radio191383_track_descriptions);
	    intent.putExtra(EXTRA_BUILDER_TRACK_TYPES_RES_ID, R.array.Radio191383_track_types);

	    intent.putExtra(EXTRA_PLAYLISTFILE_NAME, PLAYLIST_FILENAME);

	    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
	    startService(intent);
	    startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first row, then handles a pending
     * autoplay once both the playlist and the player exist.
     */
    private void refreshPlaylistView() {
	    if (recyclerView == null) {
		    return;
	    }
        int layoutId = R.layout.audio_list_row_radio191383;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
	            adapter.setPlaylist(playlist);
            }
        }

        // The list position comes from savePlaybackState and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Returning here leaves autoPlayTrack and autoPlayFirst set, so onServiceConnected can
        // start them when the player binds.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
	        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	        // Autoplay runs when the service reports isActive, or when it is paused on a different
	        // playlist. When it is paused on this same playlist, the request is dropped without
	        // playing.
	        if (audioService.isActive() ||
			        (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The track request is consumed whether or not it played.
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
	        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	        if (audioService.isActive() ||
			        (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

	/**
	 * Returns true when there is no TelephonyManager or when the device reports any phone type
	 * other than PHONE_TYPE_NONE. setRingtone refuses ringtones when this is false, and the
	 * ringtone menu entry needs it to be true.
	 */
	private boolean isNotPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A null url counts as not new.
	 */
	private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound and the file it maps the path to exists; a null or
     * empty path gives false.
     */
    private boolean isCachedItem(final String path) {
        boolean isCached = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            File file = new File(audioCacheService.getFilePath(path));
            if (file.exists()) {
                isCached = true;
            }
        }
        return isCached;
    }

	/**
	 * Ends an info request. It clears the running task and the pending item at once, then, later
	 * on the main thread through the handler, replaces the progress dialog with the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio191383.this.removeDialog(SHOW_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
                    // A new info dialog always starts at the top.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    Radio191383.this.showDialog(SHOW_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	// The helper files' names for showTrackInfo and for three statements of its twin code.
	static void showTrackInfo(Radio191383 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
	/**
	 * Sets only the saved scroll offset to 0; no view is touched.
	 */
	static void refreshTrackInfoViews(Radio191383 radio) { radio.trackInfoScrollY = 0; }
	/**
	 * Clears the pending item alone; any running task keeps going.
	 */
	static void resetTrackInfoState(Radio191383 radio) { radio.pendingItem = null; }
	/**
	 * Drops the task reference without cancelling the task.
	 */
	static void cancelTrackInfoLoad(Radio191383 radio) { radio.currentTask = null; }

	/**
	 * Fills the dialog fields from an item and optional stream info. Artist, album and year are
	 * always blanked, so those sections hide.
	 */
	private void setTrackInfo(final AudioItem item, final StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference. Info that is null or that value gives only
		// the item title and an empty station block, which hides that section.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With item title Jazz and stream name Jazz FM, the title reads Jazz, then two line
			// separators, then Jazz FM; an empty stream name leaves just Jazz.
			trackInfoTitle = info.getName().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
			String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String current = getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String max = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			// The station block is five lines: online or offline, current and unique listeners,
			// peak, max, and bitrate.
			shoutcast = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max
					+ lineSeparator + bitrate;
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
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Yields radio_event from EVENT_NAME.
	 */
	private static String getAnalyticsEventName() {
		return EVENT_NAME.toLowerCase() + "_event";
	}

	/**
	 * Sets up the controls and the list, restores saved dialog and status state, and reads a
	 * launch autoplay request. It then chooses how the playlist arrives: directly from resources,
	 * through a manager load, or by waiting for a manager that is already busy.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio191383_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// Must call stub.setVisibility(View.VISIBLE) or
			// stub.inflate(), otherwise the ViewStub will remain
			// with Visibility = GONE, and findViewById(...) will fail
			stub.setInflatedId(-1);
			View rootView = stub.inflate();
			if (rootView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after inflation because they live in the stub's layout.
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

		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// it can skip relayout of the list view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultThemeColor == -1) {
			defaultThemeColor = ColorUtils.getDefaultColor(this);
		}

		boolean restoredFromLaunch = false;

		// The restored fields feed the dialog and spinner logic below; a pending item marks an
		// info request interrupted by recreation.
		if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            restoredFromLaunch = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum  = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist  = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear  = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast  = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription  = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(EXTRA_NOW_PLAYING);
	        if (statusText != null) {
		        setTrackTitle(statusText);
	        }
            progressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}

		{
			Intent intent = getIntent();
			// Autoplay is read only on a fresh launch, so recreation does not replay the requested
			// track.
			if (intent != null && savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
				boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
			}
			autoPlayFirst = false;
		}

		// If the manager is not already loading or expanding, the right path starts now; otherwise
		// its result arrives by broadcast.
		if (!Radio191383_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasResourceTracks(this,
					R.array.Radio191383_track_types, R.array.Radio191383_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Refresh is offered for expandable playlists. The load uses a zero max age when a
				// dialog was showing or pending, and one day otherwise.
				loadPlaylist(trackInfoShowing || restoredFromLaunch ? 0L : EXPIRATION_THRESHOLD_MILLISECS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = PLAYLIST_NAME;
				builder = builder.withResources(this,
						R.array.Radio191383_track_files, R.array.Radio191383_track_titles,
						R.array.Radio191383_track_descriptions,
						R.array.Radio191383_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh launch; after
			// recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResourceTracks(this,
						R.array.Radio191383_track_types, R.array.Radio191383_track_files);
				refreshNeeded = playlistExpandable;
			}
			// A running expansion shows the spinner, deferred to menu creation if needed.
			if (Radio191383_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation =  display.getRotation();
        }

		// -1 derives the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Tints the control icons and texts. With -1 the color comes from the toolbar theme when it
	 * resolves; if it does not, the previous textColor stays. secondaryColor defaults to textColor
	 * and is derived from the theme when possible.
	 */
	private void applyThemeColor(int newColor) {
		if (newColor == -1) {
			int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (theme != 0) {
				newColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, theme));
				textColor = newColor;
			}
		} else {
			textColor = newColor;
		}
		secondaryColor = textColor;
		int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getDerivedColor(ThemeUtils.getThemeResource(this, theme), textColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called with the toolbar swatch. An extended color of -1 leaves the controls background
	 * unchanged, and the text color goes through applyThemeColor, where -1 again means the theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarExtendedColor, final int textColor) {
		if (toolbarExtendedColor != -1) {
			toolbarColor = toolbarExtendedColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

    /**
     * Inflates the options menu. showShareAction either pins share to the bar or removes it, and
     * refresh exists only while refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// refreshItem is kept so the spinner helpers can reach it, and a spinner requested before
		// the menu existed starts here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task with interruption and clears references before the activity goes away;
     * unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
	    pendingItem = null;

	    audioService = null;

		super.onDestroy();
	}

    /**
     * Marks that the framework asked for retained state, as on a configuration change; onPause
     * sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedOnConfigChange = false;
    }

	/**
	 * Parent navigation is available only under a theme the checker matches to material.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

    /**
     * Returning from the background re-syncs an expandable playlist with the manager: an EXPANDED
     * status triggers a new expansion, and SAVED reloads with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio191383_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRATION_THRESHOLD_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each step. It ends by syncing the controls with a player that may already be connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The player bind carries the radio player type, and bindRequested stops repeated binds
        // while the first is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheConnection.
        if (!cacheBound) {
            bindService(new Intent(ROOT_PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if absent, so repeated onStart calls never
        // register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_LOADED);
            filter.addAction(BROADCAST_NOT_LOADED);
            filter.addAction(BROADCAST_SAVED);
            filter.addAction(BROADCAST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // With no service reference this does nothing; onServiceConnected calls it again once
        // bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio191383_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find them afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs by id; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and removes the
                // dialog, so it is rebuilt for the next request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
	                        pendingItem = null;
                            removeDialog(SHOW_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            case SHOW_TRACK_INFO:
                // The view is inflated anew for each created dialog and kept in trackInfoView for
                // onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Before each show, this either fills the info dialog from the stored fields or starts the
     * fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO) {
            // Nothing is filled unless a show is in progress and the view exists.
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text together when its field is
            // non-empty, and hides all three otherwise. The same pattern repeats for the album,
            // year, station block and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, after the new text is laid
                    // out, so scrollTo has content to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == SHOW_GETTING_TRACK_INFO) {
            // With no pending item, the progress dialog is removed through the handler once
            // showDialog has returned.
            final AudioItem item = pendingItem;
            if (item == null) {
	            if (handler != null) {
		            handler.post(new Runnable() {
			            @Override
			            public void run() {
				            Radio191383.this.removeDialog(SHOW_GETTING_TRACK_INFO);
			            }
		            });
	            }
            } else {
                // A live stream fetches metadata only when its url is new; otherwise the dialog
                // opens with empty info.
                if (item.trackType.isLiveStream()) {
	                if (isNewHtml(item.url)) {
		                pendingItem = item;
		                TrackInfoTask.TrackInfoCallback metadataFetchCallback = new TrackInfoTask.TrackInfoCallback() {
			                @Override
			                public void onPreExecute() {
			                }

			                @Override
			                public void onPostExecute(final Context context, final AudioItem result, final StreamInfo info) {
				                showTrackInfo(item, info);
			                }
		                };
		                MetadataFetchTask metadataTask = new MetadataFetchTask(metadataFetchCallback);
		                currentTask = metadataTask;
		                // The task is stored in currentTask so the progress dialog's cancel can
		                // stop it.
		                metadataTask.execute(new String[]{item.url});
	                } else {
                        showTrackInfo(item, StreamInfo.empty());
	                }

                } else {
	                pendingItem = item;
	                TrackInfoTask.TrackInfoCallback infoFetchCallback = new TrackInfoTask.TrackInfoCallback() {
		                @Override
		                public void onPreExecute() {
		                }

		                @Override
		                public void onPostExecute(final Context context, final AudioItem result, final StreamInfo info) {
							showTrackInfo(item, info);
		                }
	                };
	                // Assets open through AssetManager with the playlist folder as a prefix:
	                // folder radio and url a.mp3 give radio/a.mp3. Other items use a stream info
	                // task on the url.
	                if (item.isAsset()) {
		                AssetInfoTask assetTask = new AssetInfoTask(infoFetchCallback);
		                currentTask = assetTask;
						try {
							String path = item.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
			                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
		                    currentTask = null;
			                pendingItem = null;
	                        if (handler != null) {
		                        handler.post(new Runnable() {
			                        @Override
			                        public void run() {
				                        Radio191383.this.removeDialog(SHOW_GETTING_TRACK_INFO);
				                        showTrackInfo(item, StreamInfo.empty());
			                        }
		                        });
	                        }
		                    return;
		                }
	                } else {
		                StreamInfoTask streamTask = new StreamInfoTask(infoFetchCallback);
		                currentTask = streamTask;
		                streamTask.execute(new String[]{item.url});
	                }
                }
            }
        }
    }

    /**
     * -1 means none. It is set from the launching intent and consumed by refreshPlaylistView or
     * onServiceConnected, whichever finds both the playlist and the player first.
     */
    private int autoPlayTrack = -1;

	/**
	 * A row tap plays the tapped track; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
	}

    /**
     * Each tick of the blinker flips the time text between visible and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
	            currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean blinkState = false;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
	/**
	 * Created with the activity and posting to its thread; used to change dialogs after task
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starts a track through the service. The playlist index is set first, even when the adapter
	 * item or the service is missing and the method returns early. When the service connection has
	 * dropped, the same play intent is used to bind again.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// The item comes from the adapter, which holds the playlist given in refreshPlaylistView
		// or onServiceConnected.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
		audioService.setAutoStart(false);
		String action = audioService.getPlayAction();
		Intent intent = new Intent(action, null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		startService(intent);

		// Clearing the cached title view makes updatePlaybackUi take the title from the service.
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

    /**
     * Connection to the cache service. On connect it switches the service to audio_cache.dat and
     * then asks it to merge and delete Radio191383_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio191383_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(final ComponentName name) {
		    // audioCacheService keeps its last value after a disconnect.
		    cacheBound = false;
		    cacheTracker = null;
	    }
    };

    /**
     * Hands snap, a new version of this screen's playlist, to the service. If the service's old
     * playlist matches the playlist field, only the playback state is copied. Otherwise the old
     * playlist must be the same playlist as snap, or the method returns without changing anything;
     * when it is, the current index is carried over or found again before the state is copied.
     */
    private void syncServicePlaylist(final Playlist snap) {
	    if (audioService == null || snap == null) {
		    return;
	    }

	    Playlist oldPlaylist = audioService.getPlaylist();
	    if (oldPlaylist != null) {
	        // Playlist.reset() runs on every handover from an existing service playlist.
	        Playlist.reset();
	        if (!oldPlaylist.matches((Object) playlist)) {
	            if (!oldPlaylist.isSameAs(snap)) {
	                return;
	            }
	            // The old index is kept if it still points at the service's current item;
	            // otherwise that item is searched in snap, first by item and then by url. For
	            // example, if old index 4 holds B while the service plays C, found at index 7 in
	            // snap, snap's index becomes 7.
	            int newIndex = oldPlaylist.getCurrentIndex();
	            if (newIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
	                AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null) {
	                    newIndex = snap.indexOf(currentItem);
	                    if (newIndex == -1) {
	                        newIndex = snap.indexOfUrl(currentItem.url);
	                    }
	                } else {
	                    newIndex = -1;
	                }
	            }
	            // An index that is not valid for snap, including -1, leaves snap's index
	            // unchanged.
	            if (snap.isValidIndex(newIndex)) {
	                snap.setCurrentIndex(newIndex);
	            }
	        }
	        // The service's state is copied so that the list shows playing or paused correctly.
	        snap.playbackState = audioService.getPlaybackState();
	    }
		audioService.setPlaylist(snap);
        audioService.playerType = PLAYER_TYPE_RADIO;
	}

	/**
	 * Connection to AudioService. On connect, an empty service playlist is replaced by this
	 * screen's playlist, and an equal one is adopted here so that both sides share one instance
	 * and index. A different playlist stays in the service. A pending autoplay then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
	        serviceBound = true;
            updatePlaybackUi();
	        if (audioService != null && isPlaylistActive()) {
		        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
		        }
	        }
			if (playlist == null || audioService == null) {
				return;
			}
			Playlist snap = audioService.getPlaylist();
	        if (snap == null || snap.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
		        audioService.setAutoStart(false);
	        } else if (playlist.isSameAs(snap)) {
		        // Adopting the service's instance keeps its current index and state, and the
		        // adapter is pointed at it.
		        playlist = snap;
                audioService.playerType = PLAYER_TYPE_RADIO;
		        audioService.setAutoStart(false);
		        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        if (adapter != null) {
			        adapter.setPlaylist(snap);
		        }
	        }
	        // Autoplay waits until here when refreshPlaylistView ran before the service connected.
	        if (autoPlayTrack >= 0) {
		        playTrack(autoPlayTrack);
		        autoPlayTrack = -1;
		        autoPlayFirst = false;
	        } else if (autoPlayFirst) {
		        playTrack(0);
		        autoPlayFirst = false;
	        }
		}

		// Only the flag is cleared; audioService stays set, so the next playTrack binds again.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Builds the row context menu. Each entry's id is the row position, and its group id picks the
	 * action in onContextItemSelected. The ringtone, notification and alarm entries depend on
	 * their switches, and the ringtone entry also needs isNotPhoneDevice to be true.
	 */
	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		    // Track info is offered only for a real item.
		    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
		int order = 0;
		if (ringtoneAllowed && isNotPhoneDevice()) {
            menu.add(GROUP_SET_RINGTONE, position, order, R.string.audio_context_menu_ringtone);
		}
        order = 0;
        if (notificationAllowed) {
            menu.add(GROUP_SET_NOTIFICATION, position,
                    order, R.string.audio_context_menu_notification_sound);
        }
        order = 0;
        if (alarmAllowed) {
            menu.add(GROUP_SET_ALARM, position, order, R.string.audio_context_menu_alarm_sound);
        }
        order = 0;
        if (shareAllowed) {
            menu.add(GROUP_SHARE, position, order, R.string.audio_context_menu_share);
        }
	}

    /**
     * Runs the chosen row action. A break inside any group reaches the final return true, so the
     * event counts as consumed even when nothing was done; only unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = null;
	    int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
	    int groupId = item.getGroupId();
	    AudioItem playlistItem;
	    switch(groupId) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
	                playlistItem = playlist.getItem(position);
				    if (playlistItem != null) {
					    boolean isLiveStream = playlistItem.trackType.isLiveStream();
		                pendingItem = playlistItem;
	                    showDialog(SHOW_GETTING_TRACK_INFO);
					}
                }
			    break;
	        // When system settings are writable, a ringtone action goes straight to the storage
	        // permission step; otherwise the user is first sent to the write-settings screen.
	        case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(SET_RINGTONE, position);
                        return true;
                    } else {
	                    requestWriteSettingsPermission(SET_RINGTONE, position);
                        return true;
                    }
                }
			    break;
		    case GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(SET_NOTIFICATION, position);
                        return true;
                    } else {
	                    requestWriteSettingsPermission(SET_NOTIFICATION, position);
                        return true;
                    }
                }
			    break;
		    case GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(SET_ALARM, position);
                        return true;
                    } else {
	                    requestWriteSettingsPermission(SET_ALARM, position);
                        return true;
                    }
                }
			    break;
		    // Share builds the same listening text as the toolbar share, for the chosen row.
		    case GROUP_SHARE:
				if (shareAllowed) {
					if (playlist != null) {
						playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String nowPlaying = buildListeningText(playlistItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultThemeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                            show();
						}
					} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			    break;
		    // A download goes through the bound cache service, or as a service intent when none is
		    // bound. Live streams and uncacheable items are skipped.
		    case GROUP_DOWNLOAD:
			    if (playlist == null) {
				    break;
			    }
			    playlistItem = playlist.getItem(position);
			    if (playlistItem == null) {
				    break;
			    }
			    if (!playlistItem.isCacheable()
					    || playlistItem.trackType.isLiveStream()) {
				    break;
			    }
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(playlistItem.url);
                } else {
                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, playlistItem.url);
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent);
                }
			    return true;
		    // Download and play builds a play intent for this row and a reload intent for this
		    // playlist, wraps both in PendingIntents, and gives them to the cache service with the
		    // download.
		    case GROUP_DOWNLOAD_AND_PLAY: {
			    if (playlist == null) {
				    break;
			    }
			    playlistItem = playlist.getItem(position);
			    if (playlistItem == null) {
				    break;
			    }
			    if (!playlistItem.isCacheable()
					    || playlistItem.trackType.isLiveStream()) {
				    break;
			    }
			    // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
			    // are compared without their extras, so with flags 0 an equal code would return an
			    // earlier PendingIntent that still holds its old extras.
			    int requestCode = IdGenerator.next();
			    Playlist snap = playlist;
			    String title = playlistItem.title;
			    Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
			    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			    playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			    if (snap != null) {
				    playIntent.putExtra(EXTRA_PLAYLIST_ID, snap.id);
			    }
			    playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio191383_PlaylistManager.getActionPrefix());
			    if (title != null && !title.isEmpty()) {
				    playIntent.putExtra(EXTRA_TITLE, title);
			    }
			    // A reload request for this playlist file travels inside the play intent.
			    Intent loadIntent = Radio191383_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			    playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
					    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			    if (pendingPlayIntent != null) {
				    if (audioCacheService != null) {
					    audioCacheService.startDownload(playlistItem.url, false, true, pendingPlayIntent);
				    } else {
					    intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					    intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, playlistItem.url);
					    intent.putExtra(EXTRA_AUTOPLAY, true);
					    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingPlayIntent);
					    startService(intent);
				    }
				    getAnalyticsEventName();
				    getActivityTitleForAnalytics();
				    return true;
			    }
			    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
					    show();
			    return true;
		    }
		    // Replay and play both start the track at this position.
		    case GROUP_REPLAY:
			case GROUP_PLAY:
		    	playTrack(position);
		    	getAnalyticsEventName();
		    	getActivityTitleForAnalytics();
				return true;
		    // Pause and stop act only on the current track of the playlist the service is playing.
		    case GROUP_PAUSE_TRACK:
			    if (audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
			            }
			        }
			    }
			    break;
		    case GROUP_STOP_TRACK:
			    if (audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
			            }
			        }
			    }
			    break;
		    // Delete removes the cached file, through the bound service or a service intent.
		    case GROUP_DELETE:
			    if (playlist == null) {
				    break;
			    }
			    playlistItem = playlist.getItem(position);
			    if (playlistItem == null) {
				    break;
			    }
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(playlistItem.url);
                } else {
                    intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(EXTRA_DOWNLOAD_FROM_URI, playlistItem.url);
                    startService(intent);
                }
				return true;
		    case GROUP_CANCEL_DOWNLOAD:
			    if (playlist != null && audioCacheService != null) {
				    playlistItem = playlist.getItem(position);
				    if (playlistItem == null) {
					    break;
				    }
	                audioCacheService.cancelDownload(playlistItem.url);
			        return true;
			    }
		        break;
		    // Reset clears the service's current track when it is this row, and sets the row's
		    // stored progress to 0 when the cache service is bound. The list is redrawn after
		    // either step.
		    case GROUP_RESET: {
				if (audioService == null) {
					break;
				}
				if (playlist == null) {
					break;
				}
				boolean updated = false;
		        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
			        audioService.setAutoStart(false);
			        audioService.clearCurrent();
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(position), 0);
					}
					updated = true;
		        } else if (audioCacheService != null) {
	                audioCacheService.updateProgress(playlist.getUrl(position), 0);
				    updated = true;
		        }
			    if (updated) {
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				        return true;
				    }
			    }
			    break;
		    }
        // Other groups belong to the superclass.
        default:
            return super.onContextItemSelected(item);
		}

    	// Breaks from the groups above also end here, so the event counts as consumed.
    	return true;
    }

	/**
	 * Second step of a ringtone request. It records the type and position, then checks
	 * WRITE_EXTERNAL_STORAGE. Without that permission, a rationale dialog or a direct request
	 * follows and onRequestPermissionsResult finishes the job; with it, setRingtone runs at once
	 * and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int position) {
		this.permissionRequestCode = type;
		this.pendingPermissionIndex = position;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored SET_* type, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Radio191383.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio191383.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio191383.this.permissionRequestCode = -1;
								Radio191383.this.pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Radio191383.this.permissionRequestCode = -1;
						Radio191383.this.pendingPermissionIndex = -1;
					}
				};
				showPermissionDialog(message, positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		switch (type) {
			case SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.permissionRequestCode = -1;
		this.pendingPermissionIndex = -1;
	}

	/**
	 * First step when system settings are not writable: it explains, then opens the write-settings
	 * screen for this package. The answer comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS, and declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		this.permissionRequestCode = type;
		this.pendingPermissionIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
						Radio191383.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio191383.this.permissionRequestCode = -1;
						Radio191383.this.pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Radio191383.this.permissionRequestCode = -1;
				Radio191383.this.pendingPermissionIndex = -1;
			}
		};
		showPermissionDialog(message, positiveListener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by which.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Final checks before handing the item to SetRingtoneService: external storage must be
	 * mounted, the item must be valid and not a live stream, and for ringtones isNotPhoneDevice
	 * must be true. Each failure shows its own toast.
	 */
	private void setRingtone(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
							show();
				} else {
					if (!item.trackType.isLiveStream()) {
						// Only the ringtone type is refused when isNotPhoneDevice is false;
						// notification and alarm sounds still go ahead.
						if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(EXTRA_AUDIO_ITEM, item);
							intent.putExtra(EXTRA_AUDIO_FOLDER_NAME, playlist.folder);
							intent.putExtra(EXTRA_RINGTONE_TYPE, type);
							startService(intent);
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores it; a null or empty
	 * description shows no toast.
	 */
	void setRepeatMode(final Playlist.RepeatMode mode, final String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
	    if (description != null && description.length() > 0) {
		    showToast(description);
	    }
    }

	/**
	 * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
	 * object after onServiceConnected, then stores it for getPlaylistMode.
	 */
	void setShuffleMode(final Playlist.ShuffleMode mode, final String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
	    if (description != null && description.length() > 0) {
		    showToast(description);
	    }
	}

    /**
     * One Toast is reused, so a new message replaces the shown text rather than queuing another
     * toast.
     */
    private void showToast(final String message) {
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

    /**
     * Publishes the current playlist to the manager and asks it to save to PLAYLIST_FILENAME;
     * BROADCAST_SAVED confirms.
     */
    private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Radio191383_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLISTFILE_NAME, PLAYLIST_FILENAME);
		Radio191383_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Receives manager results. A load or expansion replaces the playlist, reapplies the modes,
	 * syncs the service and redraws the list; a missing saved file falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent result) {
            String action = result.getAction();
            if (BROADCAST_LOADED.equals(action)) {
				// migrating is decided before the field is replaced: it is true when the service
				// has no playlist or holds this screen's old one, and only then is the new
				// playlist handed over.
				boolean migrating = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            // Repeat is reset to OFF on every load, and shuffle is taken from getPlaylistMode.
	            Playlist loaded = Radio191383_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
	                playlist = loaded;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
		            refreshPlaylistView();
					// A loaded playlist is saved again right away.
					savePlaylist();
					if (migrating) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE_RADIO;
		            }
			        updatePlaybackUi();
		            if (audioService != null && isPlaylistActive()
				            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
		            }
	            }
            } else if (BROADCAST_NOT_LOADED.equals(action)) {
	            Radio191383.this.expandPlaylist();
            } else if (BROADCAST_EXPANDED.equals(action)) {
				boolean migrating = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio191383_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (migrating) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE_RADIO;
		            }
	            }
	            // The spinner stops even when no expanded playlist was available.
	            stopRefreshSpinner();
            } else if (BROADCAST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusName = result.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
	                // Only an expansion error ends the spinner; load and save errors leave the
	                // screen unchanged. An unknown status name makes valueOf throw.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	                switch (status) {
		                case ERROR_SAVING:
		                case ERROR_LOADING:
			                break;
		                case ERROR_EXPANDING:
			                stopRefreshSpinner();
			                break;
		                default:
			                break;
					}
                }
            }
        }
    }

    /**
     * Switches for the context menu entries and their handlers; with these initial values, only
     * share is offered.
     */
    private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

    /**
     * Pins the share item to the toolbar when true and removes it when false.
     */
    private boolean showShareAction = true;

    @Override
    public void onBackPressed() {
	    super.onBackPressed();
    }

}
