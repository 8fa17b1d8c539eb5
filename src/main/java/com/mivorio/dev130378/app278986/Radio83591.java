/*
 * Runs a radio playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * downloads, shows the playlist in a RecyclerView through AudioListAdapter, and mirrors the
 * service in a small control bar. Commands go out as intents started on the service's class.
 * State, position and now-playing text come back as local broadcasts, which AudioServiceReceiver
 * ignores unless the service holds this screen's playlist. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by Radio83591_PlaylistManager,
 * whose broadcasts swap the result in and sync it into the service. Bindings and receivers are set
 * up in onStart and torn down in onStop.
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
import android.media.AudioManager;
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
 * The activity is its own click listener and its own row-click and row-context-menu listener. That
 * is why refreshPlaylistAdapter passes this activity to AudioListAdapter three times, and why the
 * three control buttons are all routed to the single onClick below.
 */
public class Radio83591 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean default_flag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * the only shown caller.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last non-empty html handed to a listener's hadError. gotInfo clears it and
     * isNewHtml compares against it. It is saved and restored under the LastBad7Html key so it
     * survives recreation.
     */
    volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager.
	 * onStop saves the playlist and onRestart reloads or re-expands it only while this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by the service connection callback and by refreshPlaylistAdapter to start track 0,
	 * then cleared. onCreate sets it to false on every creation.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills that dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track* values are what the info dialog shows. showTrackInfo writes them, and they are
     * saved and restored with the instance state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceStartRequested stops onStart from binding a second time while a bind is pending but
     * not yet connected. onStop resets both flags after it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private AudioService audioService;
    /**
     * Set by cacheConnection's callbacks and cleared in onStop after unbinding. onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * replays updateRefreshMenuItem once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    @android.support.annotation.Nullable
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlayerController loadTask;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. When it is non-null in saved
	 * state, onCreate treats the dialog as showing.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. It is cleared on success, on failure, on cancel and in onDestroy, so
	 * a non-null value means a fetch is in flight.
	 */
	TrackInfoTask trackInfoTask;
    private Radio83591.CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text put in the title label. It is saved under StatusText and compared against
     * no_track when the player stops.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * A value of -1 means no permission request is pending. The code is the menu group (1
     * ringtone, 2 notification, 3 alarm). Despite its name, pendingRingtoneType carries the row
     * position that setAsSound later uses as its index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    @android.support.annotation.Nullable
    private Toast toast = null;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from ColorUtils. Its colour name is
     * the fallback text when sharing finds nothing to say.
     */
    int accentColor = -1;
    /**
     * Set from the swatch background in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls before any drawing
     * uses them.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * These four flags gate which row menu entries appear and whether a chosen entry acts. Of the
     * four, only sharing starts enabled, and none of them is changed elsewhere in this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper. The track info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * A track index from the launch intent's AutoPlayTrack extra. A value of -1 means none. It is
	 * consumed once, either by the service connection or by refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

    /**
     * Updates the playback position once a second for as long as the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms on whichever view is present, but only while isPlaying()
        // stays true, so the loop ends by itself after a pause or stop. A position of -1 means
        // there is no position: the label shows 0:00 and the seek bar still receives -1.
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is reached through the ServiceBinder's serviceRef. audio_cache.dat is
        // made the cache file first, and only then is mergeAndDelete called with
        // Radio83591_cache.dat.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio83591_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once connected, the playback UI is refreshed, the local playlist is reconciled with the
        // service's playlist, and any pending autoplay request runs.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the controls reflect the service even when no playlist has been loaded
            // yet.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the blink timer is stopped so the time
            // label stays steady.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkTimer.stop();
            }
            if (playlist != null && audioService != null) {
                // Now that we're connected, we need to get the current playlist from the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, its instance is adopted so
                    // the current index and state are shared with it. A different, non-empty
                    // service playlist is left alone, and this screen's list is not pushed into
                    // the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist,
                    // which is not auto-played.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch autoplay request wins over playFirstOnConnect. Both are cleared here so
                // that a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Each tick shows or hides the time label and flips blinkVisible. The receiver starts the
     * timer on Stopped, Preparing and Playing and stops it on Paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	    // result code is ignored and canWriteSettings is asked again. If the permission is now
	    // granted, the saved request continues to the storage check; otherwise the pending request
	    // is dropped.
	    switch (requestCode) {
		case 50: {
		    if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
			} else {
		        pendingRequestCode = -1;
		        pendingRingtoneType = -1;
			}
			
			break;
		} 
        default: {
			break;
	    }
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Builds the share text for one item. Example: title Song, no album, artist Band, year 1999
     * gives "Song (Band, 1999)". If showsUrl() is true, a space and the url follow. Without a
     * title, only the url is used. A null item passes an empty string to the listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Only non-empty album, artist and year values go inside the parentheses, joined
                // by ", " in that order.
                if (showAlbum || showArtist || showYear) {
                    text += " (";
                    if (showAlbum) {
                        text += album;
                        if (showArtist) {
                            text += ", " + artist;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showArtist) {
                        text += artist;
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                nowPlaying = text;

            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

	/**
	 * Saves the request so that the dialog callbacks and onRequestPermissionsResult can find it.
	 * If WRITE_EXTERNAL_STORAGE is already granted, request 1, 2 or 3 maps straight to sound type
	 * 1, 2 or 4 in setAsSound. Otherwise the permission is requested, either directly or after a
	 * rationale dialog whose OK button makes the request.
	 */
	private void ensureStoragePermission(final int requestCode, final int ringtoneType) {
	    pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

    	if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			// Explain to the user why we need to write the file
    		    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    		    		// The same listener serves both buttons. Only OK continues, with the saved
    		    		// pending code; cancel and any other outcome clear the pending pair.
    		    		switch (which) {
    		    		case DialogInterface.BUTTON_POSITIVE:
    		    			ActivityCompat.requestPermissions(Radio83591.this,
    		    					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
    		    			break;
    		    		case DialogInterface.BUTTON_NEGATIVE:
    		    	        pendingRequestCode = -1;
    		    	        pendingRingtoneType = -1;
    		    			break;
    		    		default:
    		    	        pendingRequestCode = -1;
    		    	        pendingRingtoneType = -1;
    		    			break;
    		    		}
    				}
    			};
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		    	        pendingRequestCode = -1;
		    	        pendingRingtoneType = -1;
					}
    			};

    			showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
    		} else {
    			// No explanation needed, we can request the permission here, and a dialog box will pop up asking the user for permission
    			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
    		}
    		
    		// Returns before the reset below, so the pending pair stays set until
    		// onRequestPermissionsResult delivers the answer.
    		return;
    		
    	} else {
    		switch (requestCode) {
    		case 1: {
    			setAsSound(ringtoneType, 1);
    			break;
    		}
    		case 2: {
    			setAsSound(ringtoneType, 2);
    			break;
    		}
    		case 3: {
    			setAsSound(ringtoneType, 4);
    			break;
    		}
    		}
    	}

    	// The immediate path has finished here, so nothing is left pending.
    	pendingRequestCode = -1;
    	pendingRingtoneType = -1;
	}

	/**
	 * Before API 23 (Marshmallow) WRITE_SETTINGS is granted at install time, so only newer systems
	 * need the runtime check through Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play pushes this playlist into the service and starts it at the playlist's current
			// index, or 0 when there is no playlist, so Play resumes whichever row is marked
			// current.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getStartAction(), null, Radio83591.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
				startService(intent);

				String event = getAnalyticsEventName();
				String itemId = getActivityTitleForAnalytics();
			}
			return;

		} else if (id == R.id.pause) {
			// Pause and stop act only when a service is connected. They send the service's own
			// action strings rather than fixed ones.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio83591.this, audioService.getClass());
				startService(intent);
			}
			return;

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio83591.this, audioService.getClass());
				startService(intent);
			}
			return;

		} else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are forwarded to it.
            // Otherwise only the local current index moves and the list redraws to show the new
            // mark; no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio83591.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio83591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			return;

		} else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio83591.this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio83591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			return;

        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from getShuffleMode, so a saved preference decides the first state
            // even when the playlist says otherwise.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;

        } else if (id == R.id.indicator_repeat) {
            // The switch starts from this playlist's current mode, so each tap moves to the next one.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // A null repeatMode counts as OFF, so the first tap on a fresh playlist selects
                // ONE_TRACK.
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

    /**
     * Called when the user taps an item in the list.
     */
    @Override
    public void onTrackClick(final int position) {
        // Negative positions are rejected here because playTrack does not check its index before
        // setting it on the playlist.
        if (position < 0) {
            return;
        }

        playTrack(position);
        String event = getAnalyticsEventName();
        String itemId = getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, so -1 marks an entry that is not a row action and
        // is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
        case 6: {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    if (audioItem.kind.isLive()) {

                    }
                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads pendingTrackItem to choose and start the fetch.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        case 1: {
            if (ringtoneAllowed) {
                // On API 23 and later, setting a system sound first needs WRITE_SETTINGS. Without
                // it, the user is sent to the settings screen, whose return passes through
                // onActivityResult(50) and then to the storage check.
                if (canWriteSettings()) {
                    ensureStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                
                return true;
            }
            break;
        }
        case 2: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                return true;
            }
            break;
        }
        case 3: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                return true;
            }
            break;
        }
        case 4: {
            if (shareAllowed) {
                String nowPlaying = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        nowPlaying = formatNowPlaying(audioItem);
                        if (nowPlaying.length() == 0) {
                            // A second fallback in case the formatted text comes out empty: the
                            // name of the accent colour is used instead.
                            nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(Radio83591.this, this.accentColor));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                    } else {
                        Toast.makeText(Radio83591.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio83591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }
        // Only downloadable, non-live items qualify. A PLAY intent for AudioService is built with
        // the row index, player type 3, the playlist id, the manager prefix and the title, wrapped
        // in a PendingIntent, and handed over for the cache service to use once the download
        // finishes.
        case 11: {
            // Download the track, then play it.
            if (playlist != null) {
                final AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
                    final int downloadRequestId = IdGenerator.next();

                    final Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;

                    Intent callback = new Intent("com.mivorio.dev130378.app278986.audio.action.PLAY", null, this, AudioService.class);
                    callback.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", position);
                    callback.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        callback.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    callback.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_MANAGER_PREFIX", Radio83591_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        callback.putExtra("com.mivorio.dev130378.app278986.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio83591_PlaylistManager.createLoadIntent(this, "Radio83591_playlist.json");
                    // A service PendingIntent for loading Radio83591_playlist.json through the
                    // playlist manager travels with the callback. A fresh IdGenerator id keeps its
                    // request code apart from that of onComplete.
                    callback.putExtra("com.mivorio.dev130378.app278986.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent onComplete = PendingIntent.getService(this, downloadRequestId, callback, 0);

                    if (onComplete != null) {
                        // A bound cache service gets the download directly. Otherwise a DOWNLOAD
                        // intent carries the url, AUTOPLAY true and the same completion
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, onComplete);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY_INTENT", onComplete);
                            startService(intent);
                        }
                        String event = getAnalyticsEventName();
                        String itemId = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Same eligibility as group 11, but the download carries no callback; the unbound path
        // sends AUTOPLAY false.
        case 12: {
            // Download the track without playing it.
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.url);
                    } else {
                        intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev130378.app278986.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    return true;
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; there is no intent fallback as there is for
        // download and delete.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            break;
        }
        // Groups 14 and 15 both simply play the row.
        case 14:
        case 15: {
            playTrack(position);

            String event = getAnalyticsEventName();
            String itemId = getActivityTitleForAnalytics();
            return true;
        }
        // Pause and stop from the row menu act only when the service holds this same playlist and
        // the row is playable. Otherwise they fall through to the closing return true without
        // doing anything.
        case 16: {
            boolean isValid = false;
            if (audioService != null) {
                if (playlist != null) {
                    isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
                }
                if (isValid) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
            break;
        }
        case 17: {
            boolean isValid = false;
            if (audioService != null) {
                if (playlist != null) {
                    isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
                }
                if (isValid) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
            break;
        }
        // Resets the row's cache progress to 0. When the service holds this playlist and the row
        // is playable, the service's pending work is also cleared. The list redraws whenever
        // progress was reset.
        case 18: {
            boolean needRefresh = false;
            if (audioService != null && playlist != null) {
                boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position);
                if (isValid) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.clearPending();
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.urlAt(position), 0);
                    }
                    needRefresh = true;

                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.urlAt(position), 0);
                    needRefresh = true;
                }

                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

            break;
        }
        // Deleting works with or without the bound cache service; without it, a DELETE intent
        // carries the url.
        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.url);
                    } else {
                        intent = new Intent("com.mivorio.dev130378.app278986.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app278986.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);

        }

        // Any matched group that breaks out of its case ends here, so the menu event is consumed
        // even when nothing was done.
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83591_activity_title);

        // The control bar is inflated from the stub as radio_controls. setInflatedId(NO_ID) keeps
        // the root's own layout id instead of replacing it.
        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.radio_controls);
            audioStub.setInflatedId(View.NO_ID);
            View audioView = audioStub.inflate();
            if (audioView == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and all three report to onClick.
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

        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

	    boolean showingInfoDialog = false;
	    // A non-null GettingTrackInfo item means the progress dialog was open. showingInfoDialog
	    // then makes the load below pass a max age of 0 instead of one day.
	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrackItem != null) {
			    showingInfoDialog = true;
		    }		    

		    trackTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackYear = savedInstanceState.getString("TrackInfoYear");
		    trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent startIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is still loading, this only reflects that state. The expandability
        // flags are computed on a fresh start only, and a running expansion asks for refresh
        // progress, which is deferred through startProgressWhenReady if the menu is not built yet.
        if (Radio83591_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83591_track_types, R.array.Radio83591_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83591_PlaylistManager.isExpanding(this)) {
                // need something to show that we're updating.
                updateRefreshMenuItem();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83591_track_types, R.array.Radio83591_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A dialog that was open at save time forces 0 instead.
                long maxAgeMilliSecs = showingTrackInfo || showingInfoDialog ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliSecs);

            } else {
                // A non-expandable playlist is built on the spot from the resource arrays, with
                // AUTOMATIC expansion, the current shuffle mode, repeat OFF and this class as
                // owner, and then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio83591/radio_playlist_278986_130378_83591";

                expander = expander.withResources(this, R.array.Radio83591_track_files, R.array.Radio83591_track_titles,
                                R.array.Radio83591_track_descriptions, R.array.Radio83591_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.owner = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
		
	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Radio83591.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 means the text colour is resolved from the toolbar theme rather than from a
        // swatch.
        applyToolbarColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
            AlertDialog.Builder bld = new AlertDialog.Builder(this);

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			bld.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int which) {
		    		   showingTrackInfo = false;
		    	   }
		       })
		       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       showingTrackInfo = false;
                   }
               });

			return bld.create();
			
		case 3:
		    ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
		    return pd;
        }

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share item as an action if sharing is enabled, otherwise remove it.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when a refresh action is wanted. A progress request
        // deferred earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

	    // A three-argument overload of the superclass finishes building the menu.
	    return super.onCreateOptionsMenu(inflater, menu, true);   
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(Radio83591.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy() {
	    // Stops any running info fetch and drops the item and service references as the activity
	    // goes away.
	    if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
	    }
	    pendingTrackItem = null;
	    audioService = null;

	    super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handledItem = false;

        final int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handledItem = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledItem = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledItem = true;
            }

        } else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.goto_current_track) {
            // Always only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledItem = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio83591.this, audioService.getClass());
                startService(intent);
            }
            handledItem = true;

        } else if (id == R.id.share) {
            String nowPlaying = "";
            // Sharing prefers the service's current title, unless it equals the no_track text,
            // plus the url when showsUrl() is set. Otherwise it uses this playlist's current item,
            // and then the accent colour name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                final String currentTitle = audioService.getCurrentTitle();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.url;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                nowPlaying = formatNowPlaying(playlist.currentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(Radio83591.this, this.accentColor));
            }
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);

            handledItem = true;

        } else if (id == R.id.refresh) {
            // Saves the scroll and playback state before the expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();

            String event = getAnalyticsEventName();
            String itemId = getActivityTitleForAnalytics();

            handledItem = true;
        }

        if (!handledItem) {
			if (super.onOptionsItemSelected(item)) {
			    handledItem = true;
            }
		}
		
		return handledItem;
	}

    @Override
    protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    
	    TextView tv;
	    String text;

	    switch(id) {
	    case 2:
		    // Fills the info dialog only while it should be visible and its view exists.
		    if (!showingTrackInfo || trackInfoView == null) {
			    return;
		    }
		    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (tv != null) {
			    text = trackTitle;
	    		if (text == null || text.length() <= 0) {
	    			text = getString(R.string.track_has_no_title);
	    		}
			    
		    	tv.setText(text);
		    }

		    View heading;
		    View line;

		    // For artist, album, year, shoutcast and description alike, an empty value hides the
		    // heading, the separator line and the text together, so the dialog shows only known
		    // fields.
		    heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
		    	if (tv != null) {
		    		tv.setText(trackArtist);
		    		tv.setVisibility(View.VISIBLE);
		    	}
		    } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
		    	if (tv != null) {
		    		tv.setVisibility(View.GONE);
		    	}
		    }

		    heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		    if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
		    	if (tv != null) {
		    		tv.setText(trackAlbum);
		    		tv.setVisibility(View.VISIBLE);
		    	}
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
		    	if (tv != null) {
				    tv.setVisibility(View.GONE);
		    	}
		    }
		    
		    heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		    if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
		    	if (tv != null) {
		    		tv.setText(trackYear);
		    		tv.setVisibility(View.VISIBLE);
		    	}
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
		    	if (tv != null) {
				    tv.setVisibility(View.GONE);
		    	}
		    }
		    
		    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
		    	if (tv != null) {
		    		tv.setText(trackShoutcast);
		    		tv.setVisibility(View.VISIBLE);
		    	}
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
		    	if (tv != null) {
				    tv.setVisibility(View.GONE);
		    	}
		    }
		    
		    heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
		    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
		    if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
		    	if (tv != null) {
		    		tv.setText(trackDescription);
		    		tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description text has been
                        // applied, rather than against the old content.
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
		    	if (tv != null) {
				    tv.setVisibility(View.GONE);
		    	}
		    }

	    	break;
        case 3: {
            // Starts the fetch that suits pendingTrackItem. Every listener outcome ends in
            // showTrackInfo; errors pass StreamInfo.empty() and keep a non-empty html in
            // lastBadHtml.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.kind.isLive()) {
                    // For a live item, MetadataFetchTask runs only when isNewHtml accepts the
                    // item's url; otherwise the dialog goes straight to empty info.
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        final AudioItem item = audioItem;
                        final StreamListener listener = new StreamListener() {
                            @Override
                            public void gotInfo(String html, StreamInfo streamInfo) {
                                lastBadHtml = null;
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void hadError(String message, String html) {
                                if (html != null && html.length() > 0) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.url });
                    } else {
                        // Don't bother fetching the site again; we got a bad html block.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }

                } else {
                    pendingTrackItem = audioItem;
                    final AudioItem item = audioItem;
                    final StreamListener listener = new StreamListener() {
                        @Override
                        public void gotInfo(String html, StreamInfo streamInfo) {
                            lastBadHtml = null;
                            showTrackInfo(item, streamInfo);
                        }

                        @Override
                        public void hadError(String message, String html) {
                            if (html != null && html.length() > 0) {
                                lastBadHtml = html;
                            }
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };

                    // Asset items are read through a file descriptor from the app's assets.
                    // Example: folder radio and url a.mp3 open radio/a.mp3; an empty folder uses
                    // the url alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the state is cleared and the dialog
                            // is removed in a posted runnable, so the removal happens after
                            // onPrepareDialog returns. The url is shown as a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(item.url);
                                    }
                                });
                            }
                        }

                    } else {
                        // Other items are non-live and not assets, and are probed by url with
                        // StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.url });
                    }
                }
            } else {
                // A prepared dialog 3 with no item has nothing to fetch, so it is removed again.
                if (handler != null) {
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case 1: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    setAsSound(pendingRingtoneType, 1);
	        }
	        break;
	    }
	    case 2: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    setAsSound(pendingRingtoneType, 2);
	        }
	        break;
	    }
	    case 3: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	    setAsSound(pendingRingtoneType, 4);
	        }
	        break;
	    }
	    default: {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    }
	    
	    pendingRequestCode = -1;
	    pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
		// expansion; a SAVED one reloads the file with a one-day max age.
		if (playlistExpandable) {
		    AdManager.resume();
	    
		    PlaylistStatus status = Radio83591_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
		        
		    } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L;
                loadPlaylist(maxAgeMilliSecs);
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is stored only while a fetch is running. Its presence is what tells
        // onCreate that the progress dialog was open.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

	    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The dialog's scroll is read live only while it is showing. Otherwise TrackInfoScrollY is
	    // not written and onCreate falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			    trackInfoScrollY = scrollView.getScrollY();
			    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
	    }

	    bundle.putString("TrackInfoTitle", trackTitle);
	    bundle.putString("TrackInfoAlbum", trackAlbum);
	    bundle.putString("TrackInfoArtist", trackArtist);
	    bundle.putString("TrackInfoYear", trackYear);
	    bundle.putString("TrackInfoShoutcast", trackShoutcast);
	    bundle.putString("TrackInfoDescription", trackDescription);

	    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start so that changes made elsewhere take
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3. serviceStartRequested guards against a
        // second bind before the connection callback arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app278986.audio.action.START", null, Radio83591.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound as well, for the cache actions of the row menus and the cache
        // files set in cacheConnection.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev130378.app278986.AudioCache.action.START", null, Radio83591.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so the pairs stay balanced across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app278986.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app278986.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date right away if the service is already connected from an
        // earlier bind.
        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null, as after onStop or playTrack clears it, so broadcast titles are not
     * overwritten otherwise. The time label shows the current position, or 0:00 when it is -1, and
     * the progress loop starts when playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }
                    int length = audioService.getPosition();
                    String trackLength = length != -1 ? format(length) : "0:00";
                    setCurrentTimeText(trackLength);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    String text = "0:00";

                    setCurrentTimeText(text);
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving,
        // which avoids a second overlapping save.
        if (playlistExpandable && !Radio83591_PlaylistManager.isSaving(Radio83591.this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound and all three receivers removed. The cached title view and
        // seek bar are dropped so they are looked up again after the next start.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Ends any refresh progress display, since the receiver that would end it is now
        // unregistered.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 leaves the control bar colour unchanged; the foreground is always
        // passed on.
        if (background != -1) {
            this.toolbarColor = background;

            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the text colour comes from the toolbar_theme's primary colour, or keeps the
     * previous value when that attribute resolves to 0; otherwise the given colour is used. The
     * accent is the theme's tint of that colour. SRC_IN recolours the play, pause and stop icons
     * while keeping their alpha.
     */
    private void applyToolbarColors(final int toolbarAccentColor) {
        int finalTextColor;
        if (toolbarAccentColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                finalTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
            } else {
                finalTextColor = this.toolbarTextColor;
            }
            this.toolbarTextColor = finalTextColor;

        } else {
            this.toolbarTextColor = toolbarAccentColor;
        }

        int finalAccentColor = this.toolbarTextColor;

        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            finalAccentColor = ThemeUtils.getTintedColor(ThemeUtils.getTheme(this, resId), toolbarTextColor);
        }

        this.toolbarAccentColor = finalAccentColor;

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }

        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is checked with the "material" argument through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), the per-activity file that holds listIndex and the saved
     * playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app278986.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load Radio83591_playlist.json no older than the given age. The
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.LOAD", null, Radio83591.this, Radio83591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio83591_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds a template playlist with the storage key, the current shuffle mode, repeat OFF and
     * this class as owner, and hands it over through setCurrentPlaylist. The manager gets the
     * resource array ids and the file name by extras, plus SAVE_AFTER_EXPANDING. Refresh progress
     * starts straight away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83591_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio83591/radio_playlist_278986_130378_83591";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.owner = getClass().getName();

        Radio83591_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83591_track_files);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83591_track_titles);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83591_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83591_track_types);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio83591_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenuItem();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83591);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
	            adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState, or 0 when none was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, playback starts if the service is active, or if
                // it is paused on another playlist. Example: paused on this same playlist, so
                // nothing starts.
                if (audioService.isActive() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without an autoplay index, playback starts only when playFirstOnConnect is set;
                // the flag is cleared either way once a service and playlist exist.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
     * intent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.action.SAVE", null, Radio83591.this, Radio83591_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.FILENAME", "Radio83591_playlist.json");
        Radio83591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Here index is the row and ringtoneType is 1, 2 or 4. The sound is refused when external
     * storage is not mounted, the row is invalid, the item is live, or a ringtone is asked for on
     * a device without phone service. Otherwise SetRingtoneService gets the item, the folder and
     * the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Check if external storage is available
    	boolean mExternalStorageAvailable;
    	// "mounted" is the value of Environment.MEDIA_MOUNTED, the only state in which the file
    	// can be written.
    	if ("mounted".equals(Environment.getExternalStorageState())) {
    	    // We can read and write the media
    		mExternalStorageAvailable = true;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but we can't do what we need
    		mExternalStorageAvailable = false;
    	}
    	
    	if (!mExternalStorageAvailable) {
    		Toast.makeText(Radio83591.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.itemAt(index);
            }
            if (audioItem != null) {
                if (audioItem.kind.isLive()) {
                    Toast.makeText(Radio83591.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(Radio83591.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Radio83591.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app278986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(Radio83591.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Radio83591.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, with -1 becoming 0, and the playlist's player state name
     * and current index. commit() writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode saved under PLAYLIST_MODE comes first, then this playlist's, then the service's,
     * and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            // Enum.valueOf never returns null and throws for a stored name that is not a
            // ShuffleMode constant, so the null check below matters only when nothing was saved.
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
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
     * Maps sound type 1, 2 or 4 to its display name and throws for any other value. The callers
     * pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
        case 1: {
            stringId = R.string.ringtone;
            break;
        }
        case 2: {
            stringId = R.string.notification_sound;
            break;
        }
        case 4: {
            stringId = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
        
        return getString(stringId);
    }

    /**
     * Saves the request, then asks for confirmation. OK opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package with request code 50; the negative button or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Explain to the user why we need to write the settings
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app278986"));
                startActivityForResult(intent, 50);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;

            default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * back-press dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
	
	/**
	 * The check behind most UI updates: true only when both a service and a playlist exist and the
	 * service's playlist is the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's current track
	 * and playback state when it is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist already matches this.playlist, only the player state is copied.
        // Otherwise the service playlist must be the same playlist as newPlaylist, or the service
        // is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the service's current
                    // item. Otherwise the item is looked up in newPlaylist, by item and then by
                    // url. Example: the current url sits at row 4 of the new list, so row 4
                    // becomes current.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is written to both this playlist and the service's playlist, then persisted under
     * PLAYLIST_MODE so getShuffleMode returns it first. A toast appears only when a message is
     * given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, this playlist and the REPEAT_MODE preference; the menu path passes
     * null, so no toast is shown there.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept alongside the label so that it can be saved and compared with
        // no_track.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The label view is looked up lazily and kept, so callers may run before or after the control
     * bar is inflated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying;
        if (!isPlayingThisPlaylist()) {
            showPauseButton = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the text rather than
     * queuing separate toasts.
     */
    private void showToast(String message) {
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
     * Marks the row current and then starts it only if the adapter has an item there and a service
     * is connected. Clearing trackTitleView lets refreshPlaybackUi write the new title. An unbound
     * service is bound again with the same intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStartAction(), null, Radio83591.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app278986.extra.TRACK_INDEX", index);

                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending item and task at once, then posts the dialog work to the handler.
     * StreamInfo.empty() is compared by reference to tell real info from an error.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String title;
                String status;
                if (info != null && info != StreamInfo.empty()) {
                    String eol = System.getProperty("line.separator");
                    // A non-empty description is appended after a blank line using the platform
                    // line separator. Example: title News with description Talk gives News, an
                    // empty line, then Talk.
                    title = (info.getDescription().length() > 0) ? (item.title + eol + eol + info.getDescription())
                            : item.title;
                    status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    title = item.title;
                    status = "";
                }
                trackTitle = title;
                trackShoutcast = status;
                // Artist, album and year are always blanked here, so only title, shoutcast status
                // and description can appear for these items.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }

    // The helper files' names for showTrackInfo and for three statements of its twin code.
    static void showTrackInfo(Radio83591 radio, AudioItem item, StreamInfo info) { radio.showTrackInfo(item, info); }
    /**
     * Each of the three static helpers here performs a single field assignment on the given
     * instance.
     */
    static void refreshTrackInfoViews(Radio83591 radio) { radio.trackInfoScrollY = 0; }
    static void resetTrackInfoState(Radio83591 radio) { radio.pendingTrackItem = null; }
    static void cancelTrackInfoLoad(Radio83591 radio) { radio.trackInfoTask = null; }

    private static String getAnalyticsEventName() {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private static String format(int position) {
        return DurationFormatter.format(position);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * location the service gives for that path.
     */
    private static boolean isCachedFile(Radio83591 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * With a menu item, progress is applied through MenuItemCompat and the deferral flag is
     * cleared. Without one, the request is deferred until onCreateOptionsMenu runs.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferral flag even without a menu item, so a later menu build does not restart
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Supplies audio_main, the layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Dispatches the audio service's local broadcasts by action, after first dropping any that
     * arrive while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // First, make sure these broadcasts are for us.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app278986.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app278986.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw, since only PlaybackState
                // constant names are accepted.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the seek bar and the time label, shows play, blinks the time,
                    // and clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing takes the title from the service and shows pause before any
                    // position has arrived.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getCurrentTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused stops the blink; unlike the other states, the time label's visibility
                    // is left unchanged.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                }
                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app278986.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when one exists; the time label is updated either way,
                // with 0 when the extra is missing.
                if (seekBar != null) {
                    // This happens every so often while a track is being played.  It updates
                    // both the progress bar, which represents how far through the track we are, and
                    // the text showing the current position.
                    int observedPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(observedPosition);
                    setCurrentTimeText(format(observedPosition));
                } else {
                    int observedPosition = intent.getIntExtra("com.mivorio.dev130378.app278986.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(format(observedPosition));
                }
            } else if ("com.mivorio.dev130378.app278986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev130378.app278986.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app278986.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded results replace this playlist
     * and are synced into the service; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the swap below: it asks whether the
                // service had no playlist or held the previous one.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistResult = Radio83591_PlaylistManager.getCurrentPlaylist();
                if (playlistResult != null) {
                    playlist = playlistResult;
                    // A loaded playlist always starts with repeat OFF and the shuffle mode from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded result is saved back through the manager straight after it is
                    // shown.
                    savePlaylist();

                    if (shouldPlay) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.stop();
                    }
                }

            } else if ("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving; the refresh progress ends
                // afterwards even when there is no result.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null
                        ||audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistResult = Radio83591_PlaylistManager.getCurrentPlaylist();
                if (playlistResult != null) {
	                playlist = playlistResult;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

	                syncServicePlaylist(playlist);
	                refreshPlaylistAdapter();
	                if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
	                }
                }
                hideRefreshAction();

            } else if ("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.  If we need to handle an error, it's below.

            } else if ("com.mivorio.dev130378.app278986.Radio83591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.mivorio.dev130378.app278986.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    // Only an expansion error needs action, because it leaves refresh progress
                    // running; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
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
     * Reconciles each playlist row's cache entry with the network rules and the player's state on
     * a background thread, reading owner's fields directly. The returned Boolean says whether any
     * row changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83591 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean doRefresh = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // allowStreaming decides whether cached files may stay pinned, and startDownload
                // whether queued downloads may begin.
                boolean allowStreaming = NetworkState.canUseCache();
                boolean startDownload = NetworkState.isQueueAllowed();

                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (isThisPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        // For another playlist, an empty item stands in as the current track, so
                        // no row counts as current.
                        currentTrack = AudioItem.empty();
                    }
                    // Make sure none are Pinned if we can't use the cache.
                    int songCount = owner.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSame(currentTrack);

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. A downloaded, unpinned entry becomes NONE in the same
                                // cases and is pinned otherwise.
                                if (cacheItem.pinned) {
                                    // If the user is switching the cache off, or we have allowed caching but the file is now
                                    // missing, unpin it.
                                    if (!allowStreaming || !isCachedFile(owner, cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        doRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the user has allowed caching again, but the file is no longer available, update
                                        // the status.
                                        if (!allowStreaming || !isCachedFile(owner, cacheItem.path)) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        }
                                        doRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when allowed and the item is
                                // downloadable and not live. A PLAYING or STREAMING entry that is
                                // no longer the current track becomes STOPPED.
                                if (startDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.kind.isLive()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        doRefresh = true;
                                    }
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped current track keeps its
                            // state.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    doRefresh = true;

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }

                } else {
                    // Make sure none are Pinned if we can't use the cache.
                    int songCount = owner.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // If the user is switching the cache off, or we have allowed caching but the file is now
                                    // missing, unpin it.
                                    if (!allowStreaming || !isCachedFile(owner, cacheItem.path)) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        doRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // If the user has allowed caching again, but the file is no longer available, update
                                        // the status.
                                        if (!allowStreaming || !isCachedFile(owner, cacheItem.path)) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        }
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                if (owner.audioCacheService != null) {

                }
            }
            return new Boolean(doRefresh);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean) result;
            // A cancelled task never refreshes the list, even if it had already changed entries.
            boolean refresh = !isCancelled() && doRefresh;
            if (refresh) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
