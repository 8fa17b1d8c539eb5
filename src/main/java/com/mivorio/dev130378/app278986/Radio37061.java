/*
 * Shows a radio playlist with play, pause and stop controls, plays it through a bound
 * AudioService, and mirrors that service's local broadcasts onto the title, time label, seek bar,
 * buttons and rows. The playlist is built at once from string-array resources or, when those
 * resources mark it expandable, requested from Radio37061_PlaylistManager. The manager's results
 * arrive as broadcasts that PlaylistManagerReceiver turns into a new playlist for the service.
 * onStart binds both services and registers three receivers, and onStop undoes them. Row context
 * menus reach onContextItemSelected, which by group id shows track info, shares, drives cache
 * downloads, or sets ringtones after a permission flow.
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
 * The activity is its own click listener for the control buttons, and its own row click and row
 * context-menu listener for PlaylistAdapter; refreshList passes this for both adapter callbacks
 * when it creates the adapter.
 */
public class Radio37061 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the five AudioService actions and
     * unregistered in onStop, so events that occur while the activity is stopped are never
     * delivered here; the syncPlaybackUi calls in onStart and onServiceConnected catch up instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every event is dropped unless the service holds a playlist that isSame as this
            // screen's, so playback started from another list never changes these controls.
            if (!Radio37061.this.isPlaylistPlaying()) {
                return;
            }

            // The state arrives as an enum constant name; Enum.valueOf throws if the extra is
            // missing or names no PlaybackState constant, so the service and this switch must
            // agree on the names.
            if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is starting: the title comes from the service, the buttons
                    // already show pause, any pause blinking stops with the time label left
                    // visible, and the seek bar and label are rewound to 0:00 before position
                    // updates begin.
                    case Preparing:
                        if (Radio37061.this.audioService != null) {
                            Radio37061.this.setTrackTitle(Radio37061.this.audioService.getNowPlayingText());
                        }
                        Radio37061.this.updatePlayPauseButtons(true);
                        Radio37061.this.stopBlinking();
                        if (Radio37061.this.seekBar != null) {
                            Radio37061.this.seekBar.setProgress(0);
                        }
                        Radio37061.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress also finds the seek bar if it is not cached yet. The title
                        // is cleared only when it currently shows something other than the
                        // no_track text, so an untitled screen keeps reading no_track after a
                        // stop.
                        Radio37061.this.resetProgress();
                        Radio37061.this.updatePlayPauseButtons(false);
                        Radio37061.this.stopBlinking();
                        if (Radio37061.this.statusText != null &&
                                !Radio37061.this.statusText.equals(Radio37061.this.getString(R.string.no_track))) {
                            Radio37061.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi refreshes the time label and, while playing, posts the
                        // once-a-second progressRunnable; it rewrites the title only when
                        // trackTitleView has been dropped, as onStop and playTrack do.
                        Radio37061.this.syncPlaybackUi();
                        Radio37061.this.updatePlayPauseButtons(true);
                        Radio37061.this.stopBlinking();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts blinking the time label; the
                        // Preparing, Stopped and Playing branches all stop the blink again.
                        Radio37061.this.updatePlayPauseButtons(false);
                        Radio37061.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Whatever the new state, all rows are rebound so the adapter redraws them against
                // it.
                RecyclerView.Adapter adapter = Radio37061.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0. The time label is always updated through
                // TimeFormatter, while the seek bar moves only once it has been found, which
                // happens in resetProgress.
                if (Radio37061.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    Radio37061.this.seekBar.setProgress(seekPos);
                    Radio37061.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    Radio37061.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is replaced by an empty
                // title while the service is Stopped and the title shows something other than
                // no_track, the same case in which the Stopped branch clears the title, so a text
                // arriving after the stop does not bring the title back.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio37061.this.getString(R.string.no_track);
                } else if (Radio37061.this.audioService != null &&
                        Radio37061.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio37061.this.statusText != null &&
                        !Radio37061.this.statusText.equals(Radio37061.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio37061.this.setTrackTitle(nowPlaying);
                return;
            }

            // Only the ERROR action gets past this test, because it requires the action to equal
            // ERROR; TRACK_CHANGED and anything else end here with no effect. An error message,
            // when present, replaces the track title and is kept in statusText.
            if (!"com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Radio37061.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives Radio37061_PlaylistManager's outcomes. The playlist itself is not in the intent; it
     * is read through the static Radio37061_PlaylistManager.getPlaylist, and a null there leaves
     * the current playlist and list unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is decided before the swap, against the old playlist: true when the
                // service is bound and holds either no playlist or one isSame as the old one.
                // Example: a bound service with a null playlist gives true, so the new list is
                // handed to it below.
                boolean playing = Radio37061.this.audioService != null
                        && (Radio37061.this.audioService.getPlaylist() == null
                        || Radio37061.this.audioService.getPlaylist().isSame(Radio37061.this.playlist));

                // Every load resets repeat to OFF, while shuffle follows getPlaylistMode, so a
                // stored PLAYLIST_MODE survives the reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio37061.this.getPlaylistMode();

                Playlist loaded = Radio37061_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Radio37061.this.playlist = loaded;
                    Radio37061.this.playlist.repeatMode = repeatMode;
                    Radio37061.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position into the new list and hands the
                    // list to a bound service; see syncServicePlaylist for the case in which the
                    // service keeps its own list.
                    Radio37061.this.syncServicePlaylist(Radio37061.this.playlist);

                    Radio37061.this.refreshList();
                    // The loaded list is written back through savePlaylist, which places it in the
                    // manager's static slot before starting the SAVE request.
                    Radio37061.this.savePlaylist();

                    // When playing, the service is given this list again; every setPlaylist call
                    // on the service in this class is followed by playerType = 3.
                    if (playing) {
                        Radio37061.this.audioService.setPlaylist(Radio37061.this.playlist);
                        Radio37061.this.audioService.playerType = 3;
                    }

                    Radio37061.this.syncPlaybackUi();

                    // syncPlaybackUi only sets buttons, title and time, so a service paused on
                    // this list needs the blink restarted here.
                    if (Radio37061.this.audioService != null
                            && Radio37061.this.isPlaylistPlaying()
                            && Radio37061.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio37061.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so an expansion from resources is requested
                // instead; refreshPlaylist also starts the refresh progress, which
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status later ends.
                Radio37061.this.refreshPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, minus the save, because refreshPlaylist asked the
                // manager to save after expanding, and minus the UI sync and blink restart.
                boolean playing = Radio37061.this.audioService != null
                        && (Radio37061.this.audioService.getPlaylist() == null
                        || Radio37061.this.audioService.getPlaylist().isSame(Radio37061.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio37061.this.getPlaylistMode();

                Playlist loaded = Radio37061_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Radio37061.this.playlist = loaded;
                    Radio37061.this.playlist.repeatMode = repeatMode;
                    Radio37061.this.playlist.shuffleMode = shuffleMode;

                    Radio37061.this.syncServicePlaylist(Radio37061.this.playlist);
                    Radio37061.this.refreshList();

                    if (playing) {
                        Radio37061.this.audioService.setPlaylist(Radio37061.this.playlist);
                        Radio37061.this.audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so a finished expansion always ends
                // the refresh progress.
                Radio37061.this.hideRefreshAction();
                return;
            }

            // Only the manager's ERROR action gets in, by the same kind of test as in
            // AudioServiceReceiver. Its STATUS extra names a PlaylistStatus constant parsed with
            // valueOf, which throws for an unknown name.
            if (!"com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING changes anything, ending the refresh progress; save and
                    // load errors and other statuses leave the screen unchanged.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio37061.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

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
     * Reconciles, off the main thread, the cache service's record for each track of the playlist
     * with the files on disk, the network and current playback, returning whether any record
     * changed so onPostExecute can redraw the list. onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and service references the background loop reads; it must be
         * assigned before execute, as doInBackground dereferences it without a check.
         */
        Radio37061 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is modified; starting a queued download does not count
            // as a change.
            boolean dirty = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per run, so a connection change during the loop is
                // seen only on the next run.
                boolean hasInternet = NetworkState.isConnected();
                boolean hasWifi = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    // The service's current item only counts when the service plays this list;
                    // otherwise AudioItem.empty() is the item each track is compared against.
                    boolean playlistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also ends as soon as the task is cancelled; null entries are
                    // skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Only URIs the cache service tracks have records to check, and
                        // getCacheItem is used without a null check on that basis.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A record flagged downloaded keeps the flag only while there is a
                            // connection and its file exists. Example: offline with the file still
                            // on disk, hasInternet is false, so the flag is cleared anyway.
                            if (cacheItem.downloaded) {
                                if (!(hasInternet && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasInternet && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records start downloading only on Wi-Fi and only for
                            // cacheable, non-live items.
                            if (hasWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !isCurrent)) {
                                // A record still in PLAYING or STREAMING whose track is not the
                                // one this list is playing is moved to STOPPED, whether the
                                // service plays another list or a different track of this one.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current track takes its state from the service even when it is
                        // untracked: STREAMING or PLAYING while playing, PAUSED while paused; in
                        // any other service state continue skips it without marking a change.
                        if (playlistPlaying && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(uri, newState);
                            dirty = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Untracked URIs and
                    // records whose flags already agree with the disk are skipped by continue
                    // before dirty is set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (!activity.audioCacheService.isTracked(uri)) continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        if (cacheItem.downloaded) {
                            if (hasInternet && activity.isCachedFilePresent(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (hasInternet && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        dirty = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady when its source color
     * is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * StatusText and compared against no_track when stopping.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection and nulled in onDestroy; it stays null until
     * the first bind completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheServiceConnection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects; the download, queue and delete actions of the row
     * menu fall back to intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its onPostExecute redraws the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved while it shows and reapplied after the
     * description is set; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, written by fillTrackInfo and carried across recreation in the
     * saved-state bundle under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for progress dialog 3; when it comes back from saved
     * state, onCreate asks for a maxAge of 0.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewBadHtml makes dialog 3 show
     * that stream's info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist expandable; only then is it loaded, saved
     * and refreshed through Radio37061_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both a playlist and the service are available;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for refresh progress made while refreshMenuItem was null;
     * onCreateOptionsMenu replays it, and it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both dialog buttons clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; once the service holds a list isSame as it,
     * onServiceConnected swaps this for the service's instance so both share one object.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate computes the color; used for the display name in share texts.
     */
    int defaultColor = -1;
    /**
     * Ringtone request waiting on a permission answer: the menu group (1 ringtone, 2 notification,
     * 3 alarm) and the track position. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg  = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Color applied to control icons and texts until applyThemeColor resolves the toolbar's text
     * color.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding keeps onStart from binding a second time while a bind is in flight; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the context-menu entries and the handling of groups 1 to 3.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * canShare gates per-track sharing in the row menu; showShareAction decides whether the
     * toolbar share item is shown or removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI thread
     * even when the poster is a background callback.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played on the
     * first service connection or the first refreshList with a service, then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder carrying a reference to the service; get() may yield
            // null, and the guarded calls below allow for that.
            Radio37061.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio37061.this.serviceBound = true;
            Radio37061.this.syncPlaybackUi();
            if (Radio37061.this.audioService != null && Radio37061.this.isPlaylistPlaying()
                    && Radio37061.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio37061.this.startBlinking();
            }
            // Reconciles the two lists: a non-empty service list that isSame as ours replaces ours
            // so both share one object and its current index; a non-empty different list is left
            // to the service; an empty or missing one is replaced by ours. Auto-resume is turned
            // off in both cases that touch the service.
            if (Radio37061.this.playlist != null && Radio37061.this.audioService != null) {
                Playlist servicePlaylist = Radio37061.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio37061.this.playlist.isSame(servicePlaylist)) {
                        Radio37061.this.playlist = servicePlaylist;
                        Radio37061.this.audioService.playerType = 3;
                        Radio37061.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio37061.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio37061.this.audioService.setPlaylist(Radio37061.this.playlist);
                    Radio37061.this.audioService.playerType = 3;
                    Radio37061.this.audioService.setAutoResume(false);
                }
                // AutoPlayTrack wins over startPlaybackPending and clears both, so at most one
                // track is started on connect.
                if (Radio37061.this.autoPlayTrack >= 0) {
                    Radio37061.this.playTrack(Radio37061.this.autoPlayTrack);
                    Radio37061.this.autoPlayTrack = -1;
                    Radio37061.this.startPlaybackPending = false;
                    return;
                }
                if (Radio37061.this.startPlaybackPending) {
                    Radio37061.this.playTrack(0);
                    Radio37061.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            Radio37061.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio37061.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio37061.this.cacheBound = true;
            // The index file and this screen's playlist cache file are set on every connect, right
            // after the field is assigned and before any menu action can reach the service.
            Radio37061.this.audioCacheService.setCacheIndexFile("audio_cache.dat");
            Radio37061.this.audioCacheService.setPlaylistCacheFile("Radio37061_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio37061.this.cacheBound = false;
            // Disconnecting also drops cacheListener, while audioCacheService keeps its value.
            Radio37061.this.cacheListener = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // BlinkController decides when this runs; each tick flips the label between visible and
        // invisible and does nothing until the time view has been looked up.
        @Override
        public final void run() {
            if (Radio37061.this.currentTimeView != null) {
                if (Radio37061.this.blinkVisible) {
                    Radio37061.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio37061.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio37061.this.blinkVisible = !Radio37061.this.blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second: each run draws the current position and reposts
            // itself only while isPlaying is true, so pausing or stopping ends the loop without an
            // explicit removal.
            if (Radio37061.this.audioService == null) return;

            if (Radio37061.this.seekBar != null) {
                int currentPos = Radio37061.this.audioService.getPosition();
                // -1 from getPosition means no position; the label then shows 0:00 and the bar
                // receives -1 as progress.
                if (currentPos != -1) {
                    Radio37061.this.seekBar.setProgress(currentPos);
                    Radio37061.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    Radio37061.this.seekBar.setProgress(currentPos);
                    Radio37061.this.setCurrentTimeText("0:00");
                }
                if (Radio37061.this.audioService.isPlaying()) {
                    Radio37061.this.seekBar.postDelayed(Radio37061.this.progressRunnable, 1000L);
                }
            } else {
                int currentPos = Radio37061.this.audioService.getPosition();
                if (currentPos != -1) {
                    Radio37061.this.setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    Radio37061.this.setCurrentTimeText("0:00");
                }
                // Without a seek bar the repost goes through the time label's view queue instead.
                if (Radio37061.this.audioService.isPlaying()) {
                    Radio37061.this.currentTimeView.postDelayed(Radio37061.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Handles the control buttons and the shuffle and repeat indicators; unknown ids and a null
     * view do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands our list to the service and starts it at the list's current index (0
            // without a list), so it resumes from whichever row is selected; before the service is
            // bound the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                int startIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.mivorio.dev130378.app278986.extra.TRACK_INDEX",
                        startIndex);
                playIntent.putExtra(
                        "com.mivorio.dev130378.app278986.extra.PLAYER_TYPE",
                        3);

                // Sent with startService, so the service is started rather than only bound.
                startService(playIntent);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            // Pause and stop are only sent once the service is bound; earlier taps are ignored.
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }
            return;
        }

        if (id == R.id.prev) {
            // While the service plays our list it changes track itself; otherwise only the local
            // index moves and rows are redrawn to show the new selection, without starting
            // playback. Next below works the same way with a MANUAL advance.
            if (this.isPlaylistPlaying()) {
                Intent prevIntent = new Intent(this.audioService.getPrevAction(), null,
                        this, this.audioService.getClass());
                startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter =
                        this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so a stored PLAYLIST_MODE decides the current
            // state; any mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = this.getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, so each tap on the indicator
            // moves to the next mode.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with
            // a toast; a null repeat mode or a missing playlist counts as OFF.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Looks the time label up on first use and caches it; while the layout lacks it, the text is
     * dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Inflates the controls, builds the list and restores saved state, then either builds the
     * playlist from resources at once or leaves it to Radio37061_PlaylistManager, whose answer
     * arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio37061_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The content layout must contain R.id.recycler, since the list is used without a null
        // check here and in many other methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getDefaultColor(this);
        }

        boolean hasTrackInfoExtras = false;

        // The keys read here must stay identical to those written in onSaveInstanceState,
        // including LastBad7Html and StartProgressWhenActionReady.
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                hasTrackInfoExtras = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText through setTrackTitle both shows it and keeps it in the field.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Pending playback is never carried over from a previous instance.
        this.startPlaybackPending = false;

        // While Radio37061_PlaylistManager.isActive is false the playlist is set up here;
        // otherwise no playlist is built, and only the expandable and refresh flags and the
        // refresh progress are handled.
        if (!Radio37061_PlaylistManager.isActive(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio37061_track_types,
                    R.array.Radio37061_track_files);

            if (this.playlistExpandable) {

                // A saved list up to 24 hours old is accepted on a normal start; a maxAge of 0 is
                // asked for when track info was showing or being fetched before recreation.
                long maxAgeMs = !this.showingTrackInfo && !hasTrackInfoExtras
                        ? 86400000L     // 24 hours
                        : 0L;

                this.needRefreshAction = true;
                this.loadPlaylist(maxAgeMs);

            } else {

                // Not expandable: the list is built synchronously from the file, title,
                // description and type arrays with AUTOMATIC expansion, the stored shuffle mode
                // and repeat OFF, and shown at once without a manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Radio37061/" + "radio_playlist_278986_130378_37061";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio37061_track_files,
                        R.array.Radio37061_track_titles,
                        R.array.Radio37061_track_descriptions,
                        R.array.Radio37061_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode =
                        this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();

                this.playlist = resourceExpander.build();

                this.refreshList();
            }
        } else {

            // After recreation the restored expandable and refresh flags are kept rather than
            // recomputed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio37061_track_types,
                        R.array.Radio37061_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio37061_PlaylistManager.isExpanding(this)) {
                // With the menu not yet created this only sets startProgressWhenReady, which
                // onCreateOptionsMenu later honours.
                this.updateRefreshMenuItem();
            }
        }

        this.setVolumeControlStream(3);

        // Load ads
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to resolve the text color from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Cancels a running track info fetch and drops the service reference; unbinding and receiver
     * removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely when
        // showShareAction is false.
        if (this.showShareAction) {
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

        // The refresh item is kept only when needRefreshAction is set; a progress request stored
        // in startProgressWhenReady while the menu did not exist is applied now.
        if (this.needRefreshAction) {

            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.updateRefreshMenuItem();
            }
        } else {
            // Dropping the field makes later progress requests fall back to
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean handled = false;

        // Always answers with the no_current_track toast, whatever is playing.
        if (itemId == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;

        } else if (itemId == R.id.refresh) {

            // Scroll position and current track are stored before the list is re-expanded, so
            // refreshList can scroll back to the stored row afterwards.
            this.savePlaybackState();

            this.refreshPlaylist();

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();

            handled = true;

        } else if (itemId == R.id.repeat_mode_off) {

            // The repeat items act only with a playlist; without one, handled stays false and the
            // item goes to the superclass.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_all) {

            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_single) {

            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (itemId == R.id.shuffle_mode_off) {

            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {

            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.stop) {

            if (this.audioService != null) {
                Intent stopIntent = new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());
                this.startService(stopIntent);
            }
            handled = true;

        } else if (itemId == R.id.share) {

            // With the service on a track, the text is the listening_to string around its
            // now-playing text (unless empty or no_track), plus the item's URI when shouldShareUri
            // allows; otherwise buildNowPlayingText of the playlist's current track. Example:
            // now-playing text Song and shareable URI U give listening_to formatted with Song, a
            // space, then U.
            String currentTitle = "";

            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null
                        && nowPlaying.length() > 0
                        && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    currentTitle = this.getString(
                            R.string.listening_to, nowPlaying);
                }

                AudioItem currentAudioItem = this.audioService.getCurrentItem();
                if (currentAudioItem != null && currentAudioItem.shouldShareUri()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += currentAudioItem.uri;
                }

            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {

                AudioItem currentAudioItem = this.playlist.getCurrentItem();
                currentTitle = this.buildNowPlayingText(currentAudioItem);
            }

            // Used when both branches left the text empty, such as when the service has a track
            // without a usable title or a shareable URI, or when neither branch ran.
            if (currentTitle.length() == 0) {
                currentTitle = this.getString(R.string.listening_to,
                        ColorUtils.getDisplayName(this, this.defaultColor));
            }

            // Create the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A plain ACTION_SEND with only EXTRA_TEXT, started directly without a chooser.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);

            this.startActivity(shareIntent);

            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Group ids pick the action and the item id is the track position: groups 1 to 4 and 6 come
     * from onTrackContextMenu, and groups 11 to 19 are handled the same way for cache and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item without an id has no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is remembered and progress dialog 3 is opened; the fetch started in
        // its onPrepareDialog later swaps it for dialog 2 through showTrackInfo.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();

                    this.gettingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 share one flow: when settings can already be written, go straight to
            // the storage permission step; otherwise send the user to the write-settings screen
            // first, and onActivityResult continues with the stored request.
            case 1:
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsThenSet(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsThenSet(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsThenSet(3, itemId);
                    return true;
                }
                break;
            case 4:
                // Per-track share: a missing playlist or item shows a toast instead, and the text
                // comes from buildNowPlayingText.
                if (this.canShare) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = this.buildNowPlayingText(audioItem);
                            // The fallback applies only when that result is empty, and then uses
                            // the display name for defaultColor.
                            if (shareText.length() == 0) {
                                shareText = this.getString(
                                        R.string.listening_to,
                                        ColorUtils.getDisplayName(this, this.defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download and play, only for cacheable, non-live items: a PLAY intent for this track,
            // carrying the list id, manager prefix, title and a nested load request, is wrapped in
            // a PendingIntent that is handed to the cache service together with the download
            // request.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {

                        // Fresh IdGenerator ids serve as PendingIntent request codes, so these
                        // pending intents do not match and replace earlier ones built from similar
                        // intents.
                        int uniqueId = IdGenerator.next();

                        Playlist playlistForIntent = this.playlist;
                        String titleForIntent = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app278986.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.PLAYER_TYPE",
                                3);

                        if (playlistForIntent != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.PLAYLIST_ID",
                                    playlistForIntent.id);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio37061_PlaylistManager.getPrefix());

                        if (titleForIntent != null && !titleForIntent.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.TITLE",
                                    titleForIntent);
                        }

                        // The nested load intent names Radio37061_playlist.json and travels inside
                        // the play intent as PLAYLIST_LOAD_INTENT.
                        Intent loadCacheIntent =
                                Radio37061_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio37061_playlist.json");

                        playIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadCacheIntent,
                                        0));

                        // If this pending intent cannot be obtained, a toast reports that the
                        // audio service cannot be started and the item still counts as handled.
                        PendingIntent activityPendingIntent = PendingIntent.getService(
                                this,
                                uniqueId,
                                playIntent,
                                0);

                        if (activityPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY true and the pending
                        // intent attached.
                        AudioCacheService cacheService = this.audioCacheService;

                        if (cacheService != null) {
                            cacheService.downloadAndPlay(
                                    audioItem.uri,
                                    false,
                                    true,
                                    activityPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                    audioItem.uri);

                            downloadIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.AUTOPLAY",
                                    true);

                            downloadIntent.putExtra(
                                    "com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT",
                                    activityPendingIntent);

                            this.startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;
            // Queue a download without playing: a direct call when the cache service is bound,
            // else a DOWNLOAD intent with AUTOPLAY false; live and non-cacheable items are
            // ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {

                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }

                        Intent queueIntent = new Intent(
                                "com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        queueIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                audioItem.uri);

                        queueIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.AUTOPLAY",
                                false);

                        this.startService(queueIntent);

                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null
                        && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both play groups start the selected row through playTrack, which also binds the
            // service when needed.
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; otherwise the case breaks and the item is still reported as
                // handled by the final return.
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {

                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(pauseIntent);

                    return true;
                }
                break;
            case 17:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {

                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(stopIntent);

                    return true;
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {

                    boolean resetCache = false;

                    // Resetting progress: for the service's current track the player is reset as
                    // well, then the cached progress for the row's URI goes to 0 when the cache
                    // service is bound. Rows are redrawn only after a reset; a missing adapter
                    // falls through to the final return true.
                    boolean deselectedPlaylistTrack =
                            this.playlist.isSame(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId);

                    if (deselectedPlaylistTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPlayer();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getUri(itemId),
                                    0);
                        }

                        resetCache = true;
                    } else if (this.audioCacheService != null) {
                        // A row that is not the service's current track only has its cached
                        // progress reset; without a cache service nothing changes and the case
                        // breaks.
                        this.audioCacheService.setProgress(
                                this.playlist.getUri(itemId),
                                0);
                        resetCache = true;
                    }

                    if (resetCache) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete a download: a direct call with the cache service bound, else a DELETE intent
            // to AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev130378.app278986.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);

                        deleteIntent.putExtra(
                                "com.mivorio.dev130378.app278986.extra.FROM_URI",
                                audioItem.uri);

                        this.startService(deleteIntent);

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks lands here, so menu items whose conditions failed are still
        // consumed without action.
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio37061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Class names of possible parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item, always wrapped in listening_to. A title gets album,
     * artist and year appended in parentheses, comma-separated in that order and only for
     * non-empty parts; for example title T, album A and year Y give "T (A, Y)". A null item yields
     * listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";

        if (audioItem != null) {

            String name = audioItem.title;
            if (name != null && name.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String detailString = name + " (";
                    if (hasAlbum) {
                        detailString += album;

                        if (hasArtist) {
                            detailString += ", " + artist;
                        }

                        if (hasYear) {
                            detailString += ", " + year;
                        }
                    } else if (hasArtist) {
                        detailString += artist;

                        if (hasYear) {
                            detailString += ", " + year;
                        }
                    } else if (hasYear) {
                        detailString += year;
                    }
                    detailString += ")";
                    name = detailString;
                }

                // Example: with shareable URI U, "T (A, Y)" becomes "T (A, Y) U".
                if (audioItem.shouldShareUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }

                nowPlayingText = name;
            } else {
                // Untitled items fall back to the URI; an empty URI leaves the name empty, which
                // still passes through listening_to below.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen was opened. If writing is now
        // allowed and a ringtone request is pending, the flow moves on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {

            boolean granted = canWriteSettings();
            if (granted) {
                if (this.pendingRequestCode != -1
                        && this.pendingRequestArg != -1) {
                    this.requestStoragePermissionThenSet(
                            this.pendingRequestCode,
                            this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg  = -1;
            }
        }

        // The superclass always sees the result too, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // The request code is the pending menu group passed to requestPermissions; groups 1, 2 and
        // 3 become the RingtoneManager types TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM, the same mapping requestStoragePermissionThenSet uses. A denied or empty
        // result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingRequestArg, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRequestArg  = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while track
     * info is showing, and null strings are stored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saved on every pause, so refreshList can restore the scroll position on the next start.
        this.savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are revisited: an EXPANDED manager status starts a new
        // expansion, and SAVED reloads the file, accepting one up to 24 hours old.
        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio37061_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on each start, so a changed preference is picked up after returning to this screen.
        this.sourceMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart during a pending bind does
        // not bind again.
        if (!this.serviceBound && !this.serviceBinding) {

            this.serviceBinding = true;

            // The service is bound here with the START action and playerType 3; playTrack binds
            // with a PLAY intent instead.
            Intent startIntent = new Intent(
                    "com.mivorio.dev130378.app278986.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra(
                    "com.mivorio.dev130378.app278986.extra.PLAYER_TYPE",
                    3);

            this.bindService(startIntent,
                    this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheServiceConnection.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so there is one registration per started period.
        if (this.audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");

            filter.addAction(
                    "com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        filter);
            }
        }

        if (this.setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");

            filter.addAction(
                    "com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        filter);
            }
        }

        if (this.playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction(
                    "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        filter);
            }
        }

        // Catches up with playback that changed while stopped; on the first start the bind has not
        // completed yet, so this returns at once.
        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless Radio37061_PlaylistManager.isBusy is
        // true.
        if (this.playlistExpandable) {
            if (!Radio37061_PlaylistManager.isBusy(this)) {
                this.savePlaylist();
            }
        }

        // Cancelling with interrupt true lets the cache loop stop at its next isCancelled check,
        // and onPostExecute will not run.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Each binding is undone only once its connection has reported in, as tracked by
        // serviceBound and cacheBound; clearing the flags lets onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound  = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes syncPlaybackUi rewrite the title and resetProgress look
        // up the seek bar again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Any refresh progress is ended and the pending progress request is dropped.
        this.hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows fetched track info and dialog 3 is the indeterminate progress shown while
     * fetching; showDialog caches each, and onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Radio37061.this.showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Radio37061.this.showingTrackInfo = false;
                                    }
                                });

                return builder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one; when no task is running the cancel changes no
                // state.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio37061.this.trackInfoTask != null) {
                            Radio37061.this.trackInfoTask.cancel(true);
                            Radio37061.this.trackInfoTask = null;
                            Radio37061.this.gettingTrackInfoItem = null;
                            Radio37061.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section's heading, divider and text are hidden together when its value is empty
            // and shown otherwise; the title falls back to track_has_no_title. Because
            // fillTrackInfo empties artist, album and year, those sections stay hidden after a
            // fresh fetch.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleText =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null
                        || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null
                        || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null
                        || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null
                        || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null
                        || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // An empty description returns here, so the saved scroll offset is reapplied
                    // only when a description is shown.
                    return;
                }

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted to run after the current pass, once the new texts
                        // are in place.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio37061.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }

        } else if (id == 3) {

            // Dialog 3 starts the fetch that will replace it with dialog 2: live streams go
            // through MetadataFetchTask, assets through AssetInfoTask and other items through
            // StreamInfoTask, each reporting to showTrackInfo.
            final AudioItem item = this.gettingTrackInfoItem;

            if (item != null) {

                if (item.type.isLive()) {

                    // A live stream whose URI equals lastBadHtml is not fetched again; its info is
                    // shown at once with StreamInfo.none().
                    if (this.isNewBadHtml(item.uri)) {

                        this.gettingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                Radio37061.this.showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                // Recording the URI before showing makes the next info request for
                                // this stream skip the fetch.
                                Radio37061.this.lastBadHtml = item.uri;
                                Radio37061.this.showTrackInfo(item, StreamInfo.none());
                            }
                        };

                        MetadataFetchTask metadataTask =
                                new MetadataFetchTask(listener);

                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.none());
                    return;
                }

                // Non-live items always fetch; their failures show the dialog with
                // StreamInfo.none() but do not record lastBadHtml.
                this.gettingTrackInfoItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo streamInfo) {
                        Radio37061.this.showTrackInfo(item, streamInfo);
                    }

                    @Override
                    public void onTrackInfoFailed() {
                        Radio37061.this.showTrackInfo(item, StreamInfo.none());
                    }
                };

                // Assets are opened from the playlist folder: folder music and URI a.mp3 give
                // music/a.mp3, and an empty or null folder uses the URI alone. The playlist must
                // exist here, as its folder is read unchecked.
                if (item.isAsset()) {

                    AssetInfoTask assetInfoTask =
                            new AssetInfoTask(listener);

                    this.trackInfoTask = assetInfoTask;

                    try {
                        String filePath = item.uri;
                        String folder = this.playlist.folder;

                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + filePath
                                : filePath;

                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;

                    } catch (IOException e) {
                        // When the asset cannot be opened the fetch state is cleared and the
                        // dialog is shown with null info, which fillTrackInfo treats like
                        // StreamInfo.none().
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio37061.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask streamInfoTask =
                        new StreamInfoTask(listener);

                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch: a toast is shown and dialog 3 removed, posted so this runs after
            // the prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Radio37061.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        Radio37061.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in our list, then starts it only if the adapter yields an item and the
     * service is known; the service is given this list first, so TRACK_INDEX refers to it. Without
     * a bound service it binds with the same intent and leaves UI sync to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes syncPlaybackUi, here or after connecting,
            // rewrite the title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE, as used in onStart.
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.syncPlaybackUi();
        }
    }

    /**
     * Fills the row menu: track info only when the row has an item, the ringtone entry only on
     * devices with telephony, and each entry behind its can flag; the menu group id later selects
     * the action in onContextItemSelected.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.canSetRingtone && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then explains why writing settings is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored request; Cancel or dismissing clears it.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackPosition) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg  = trackPosition;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent panelIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                panelIntent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                                Radio37061.this.startActivityForResult(panelIntent, 50);
                                break;
                            }
                            default:
                                Radio37061.this.pendingRequestCode = -1;
                                Radio37061.this.pendingRequestArg  = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio37061.this.pendingRequestCode = -1;
                        Radio37061.this.pendingRequestArg  = -1;
                    }
                }
        );
    }

    /**
     * Stores the request, then, without the storage permission, either shows a rationale first or
     * asks the system directly, using the group as request code so onRequestPermissionsResult
     * knows the type; with the permission it starts the set at once.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int trackPosition) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestArg  = trackPosition;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // requestPermissions answers in onRequestPermissionsResult
                                        // with this code, the pending group.
                                        ActivityCompat.requestPermissions(
                                                Radio37061.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio37061.this.pendingRequestCode);
                                        break;
                                    }
                                    default:
                                        // Cancel and dismiss both drop the pending request, so no
                                        // later result acts on it.
                                        Radio37061.this.pendingRequestCode = -1;
                                        Radio37061.this.pendingRequestArg  = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio37061.this.pendingRequestCode = -1;
                                Radio37061.this.pendingRequestArg  = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Permission already held: the group maps to a RingtoneManager type right away. Example:
        // group 3 with storage granted calls startSetRingtone(position, 4).
        switch (ringtoneType) {
            case 1:
                this.startSetRingtone(trackPosition, 1);
                break;
            case 2:
                this.startSetRingtone(trackPosition, 2);
                break;
            case 3:
                this.startSetRingtone(trackPosition, 4);
                break;
            default:
                break;
        }
        // Cleared here only on this direct path; the request paths keep it for the result
        // callbacks.
        this.pendingRequestCode = -1;
        this.pendingRequestArg  = -1;
    }

    /**
     * Validates in order, toasting and stopping at the first failure: external storage mounted, a
     * playlist present, a valid row with an item, not a live stream, and telephony when setting a
     * ringtone; then SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType) {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so an out-of-range position reports
        // error_could_not_get_selected_item.
        AudioItem item = this.playlist.isValidIndex(trackPosition) ? this.playlist.getItem(trackPosition) : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds pass on devices
        // without it.
        if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws, so
     * callers must pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    /**
     * The text is stored even when no title view exists, so it is saved and compared later; the
     * view is looked up once and cached.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        String result = "Radio".toLowerCase() + "_event";
        return result;
    }

    /**
     * -1 means resolve the text color from the toolbar_theme attribute; if that attribute is 0 the
     * current textColor is kept. The color then tints the play, pause and stop icons and colors
     * the title and time texts. tintColor starts as textColor and is replaced by the themed tint
     * when the attribute resolves.
     */
    private void applyThemeColor(int textColorArg) {
        if (textColorArg == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColorArg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColorArg;
            }
        } else {
            this.textColor = textColorArg;
        }

        this.tintColor = this.textColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A source color of -1 leaves the controls background untouched; the theme color is applied to
     * icons and texts either way, where -1 again means resolving it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int sourceColorForDefault, int themeColor) {
        if (sourceColorForDefault != -1) {
            this.toolbarColor = sourceColorForDefault;
            LinearLayout controlsLayout =
                    (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(themeColor);
    }

    /**
     * Empty and without a super call, so the superclass's handling of this callback is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the mode into our list, into the service's list (which may be the same object), and
     * into the PLAYLIST_MODE preference that getPlaylistMode prefers; commit writes synchronously
     * before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write; the mode is also
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Sends Radio37061_PlaylistManager a LOAD request for Radio37061_playlist.json with
     * maxAgeMillis as MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.LOAD", null,
                this, Radio37061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37061_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as both listeners, or swaps the playlist into
     * the existing one, then scrolls to the listIndex stored by savePlaybackState.
     */
    private void refreshList() {
        boolean startPlayback;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio37061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is private to this activity class, the same file savePlaybackState
        // writes.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Pending auto-play runs only with a service: a track starts when the service is stopped,
        // or paused on another list; paused on this list it stays paused. Either way the pending
        // request is cleared. Example: autoPlayTrack 2 with the service stopped plays row 2.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                startPlayback = this.playlist.isSame(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !startPlayback)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.startPlaybackPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                startPlayback = this.playlist.isSame(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !startPlayback)) {
                    this.playTrack(0);
                }
            } else {
                // Nothing pending, so startPlaybackPending is left as it is.
                return;
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise only a phone type of 0,
     * PHONE_TYPE_NONE, means none.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Starts an expansion: an expander-built list with this screen's path, modes and owner is
     * placed in the manager's static slot, the intent names the four resource arrays and asks for
     * saving after expanding, and the refresh progress starts.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio37061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio37061" + "/radio_playlist_278986_130378_37061";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio37061_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio37061_track_files);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio37061_track_titles);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio37061_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio37061_track_types);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio37061_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Preferences named after AudioActivity that hold PLAYLIST_MODE and REPEAT_MODE; unlike
     * getPreferences(0), used for the scroll position, this file is not tied to this activity
     * class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                "com.mivorio.dev130378.app278986.AudioActivity",
                0);
    }

    /**
     * The saved mode is used when there is one. Otherwise the playlist's mode, then the service's
     * mode, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name matching no ShuffleMode makes valueOf throw; a playlist whose
            // shuffleMode is null returns null rather than falling through.
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none) plus
     * the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playerState.name());

                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list isSame as ours, whatever its playback state,
     * including stopped or paused.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Empty or null messages are ignored; a toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * True for any non-null URL other than the last failed one; for example, after a failure on
     * URL A, A gives false and B gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main-thread handler: remove
     * progress dialog 3, fill the texts, reset scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 rather than dismissing it discards the progress instance,
                    // so the next track info request creates a fresh one.
                    Radio37061.this.removeDialog(3);
                    Radio37061.this.fillTrackInfo(audioItem, streamInfo);
                    Radio37061.this.trackInfoScrollY = 0;
                    Radio37061.this.showingTrackInfo = true;
                    Radio37061.this.showDialog(2);
                    Radio37061.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // The helper files' names for showTrackInfo and for three statements of its twin code.
    static void showTrackInfo(Radio37061 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
    /**
     * Each of these three resets a single track-info field on the given activity.
     */
    static void refreshTrackInfoViews(Radio37061 radio) { radio.trackInfoScrollY = 0; }
    static void resetTrackInfoState(Radio37061 radio) { radio.gettingTrackInfoItem = null; }
    static void cancelTrackInfoLoad(Radio37061 radio) { radio.trackInfoTask = null; }

    /**
     * Real stream info puts the current song under the title after two line breaks and builds the
     * stream block from status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Example: title Radio and song S give Radio, a blank line, then S. Null or
     * StreamInfo.none() keeps the title alone with an empty stream block.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.none()) {
            String lineBreak = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getCurrentSong().length() > 0
                    ? audioItem.title + lineBreak + lineBreak + streamInfo.getCurrentSong()
                    : audioItem.title;

            shoutcast = this.getString(
                    streamInfo.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineBreak
                    + this.getString(
                            R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + lineBreak
                    + this.getString(
                            R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + lineBreak
                    + this.getString(
                            R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + lineBreak
                    + this.getString(
                            R.string.metadata_bitrate,
                            streamInfo.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so only title, stream block and description
        // can show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks for the file at
     * the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track position in sync.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only when the service holds a list isSame as newPlaylist but not matching this.playlist
        // is its position carried over; a non-matching list that is not isSame stays in the
        // service unchanged. When a service list exists, newPlaylist takes the service's playback
        // state.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item being played;
                    // otherwise the playing item is searched in newPlaylist by identity, then by
                    // URI. Example: service index 4 holds another item and the playing item sits
                    // at 6 in newPlaylist, so 6 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newPlaylist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list, so a newly bound service gets newPlaylist
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Forces the time label visible because a stop can land on the hidden half of the blink;
     * nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Rewinds bar and label to zero, finding the seek bar on first use; this is the only place the
     * seekBar field is filled.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The playlist is passed through the manager's static slot, not the intent, so it must be set
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app278986.Radio37061.PlaylistManager.action.SAVE",
                null,
                this,
                Radio37061_PlaylistManager.class);

        String FILENAME = "Radio37061_playlist.json";
        intent.putExtra(
                "com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME",
                FILENAME);

        Radio37061_PlaylistManager.setPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * With the menu item present the progress call is made now and the pending flag cleared;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem() {

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings controls in line with the service, but only while it holds our list. The title is
     * rewritten only when trackTitleView is null, the time label shows the position or 0:00, and
     * while playing the once-a-second progressRunnable is posted when the time label exists.
     */
    private void syncPlaybackUi() {

        if (this.audioService == null || !this.isPlaylistPlaying()) {
            return;
        }

        if (this.audioService.hasCurrentTrack()) {
            if (this.trackTitleView == null) {
                String name = this.audioService.getNowPlayingText();
                this.setTrackTitle(name);
            }

            int pos = this.audioService.getPosition();
            if (pos != -1) {
                String timeText = TimeFormatter.format(pos);
                this.setCurrentTimeText(timeText);
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            if (isPlaying && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.setCurrentTimeText("0:00");
        }

        // Read again after the branch so the buttons follow the service even when it has no
        // current track.
        boolean isPlaying = this.audioService.isPlaying();
        this.updatePlayPauseButtons(isPlaying);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only when the service holds our list; play and pause are never visible
        // together, and the stop button is left as it is.
        boolean isPlaying_ = (isPlaying && this.isPlaylistPlaying());

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying_) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying_) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
