/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService handling per-track downloads. onStart binds both services and registers
 * broadcast receivers, and onStop saves, unbinds and unregisters, so every use of a service field
 * is null-checked. The playlist is built directly from resource arrays or, when expandable, loaded
 * or expanded by Audio302105_PlaylistManager, whose broadcasts install it and pass it to the
 * service through syncServicePlaylist. Shuffle and repeat modes live in shared preferences and are
 * pushed to both playlists. Track info runs progress dialog 3 while a metadata task works, then
 * shows dialog 2 from trackInfo fields that survive recreation.
 */
package com.valmelia.wsfdffghhfff;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

public class Audio302105 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoStartEnabled = true;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches on it. REQUEST_CANCELED is the sentinel pendingRequestCode holds
     * when no ringtone, notification or alarm request is waiting.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
    private static final int REQUEST_CANCELED = -1;

    /**
     * Background colour from onToolbarSwatchReady, applied to the music_controls layout. It stays
     * 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and restored in onCreate. The Stopped and now-playing handlers compare it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it set and clears only playerBound, so every use is guarded by a null check rather
     * than by the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;

    /**
     * Cache service obtained through cacheConnection. Context actions call it directly when it is
     * present; otherwise they start AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so a
     * stopped activity gets no list refresh from it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info layout inflated for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads the description's scroll position from it. It is null until dialog
     * 2 is first created.
     */
    private View trackInfoView;

    /**
     * Contents of dialog 2. The fetch callbacks and fillShoutcastTrackInfo write these before
     * showDialog(2), and onPrepareDialog reads them. onSaveInstanceState saves each under its own
     * key so the dialog can be rebuilt after recreation. An empty or null field hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched; non-null means dialog 3 is in progress. It is saved as
     * GettingTrackInfo, and finding it in saved state makes onCreate treat the track-info dialog
     * as being restored. The completion and failure paths clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy, and the
     * completion paths set it to null.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error; differsFromLastBadHtml
     * uses it to skip another fetch of the same URI. It is saved as LastBad7Html. Declared
     * volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that Audio302105_PlaylistManager must load or
     * expand. It decides whether onStop saves, whether onRestart reloads and whether the refresh
     * action is offered. It is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is the spinner. It is null before the menu is created
     * and when the refresh item was removed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be shown. The dialog's OK and cancel handlers clear it. It is
     * saved, so a restored activity loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a service connection it may be the same object as the
     * service's playlist, and index and mode changes made here are then seen by the service as
     * well.
     */
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Station whose name fills the share text when no track text is available. It is -1 until
     * onCreate takes StationNames.getDefaultId.
     */
    int stationId = -1;
    /**
     * Pending sound request: code 1 is ringtone, 2 notification and 3 alarm, paired with the track
     * index. Both are stored before any permission prompt and replayed once permission arrives.
     * Each denial, cancel or completion resets them to REQUEST_CANCELED and -1.
     */
    private int pendingRequestCode = REQUEST_CANCELED;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons; applyToolbarTheme replaces these defaults. activeTint marks
     * enabled modes and the transport buttons, and inactiveTint marks shuffle or repeat when off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * playerBound is true from onServiceConnected until disconnect or onStop. playerBindRequested
     * is set when bindService is called, so onStart does not bind again while a connection is
     * pending. onStop unbinds when either flag is set.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the current-time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread. Work posted to it by the
     * metadata callbacks therefore runs where views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * On connection, the seek bar is refreshed and the time text starts blinking when playback is
     * paused. The service's playlist is then reconciled with the activity's, and the indicators
     * are updated from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes the activity's playlist, with auto-start off, so
                // connecting alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists are the same playlist, the activity adopts the service's
                    // instance so its current index and playback state show in the list, and the
                    // adapter is pointed at it. A different playlist in the service is left alone.
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play that is still owed starts the first track once the service is
                // available.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Once bound, the cache service is switched to this screen's cache file, so cache lookups
     * refer to this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio302105_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The load task reference is dropped along with the binding.
            cacheLoadTask = null;
        }
    };

    /**
     * Polls the service once per second while it plays. Each run shows the position and reposts
     * itself only if isPlaying is still true, so pausing or stopping ends the loop. updateSeekBar
     * starts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playingProgress = audioService.getPosition();
                    if (playingProgress != -1) {
                        seekBar.setProgress(playingProgress);
                        String text = TimeFormatter.format(playingProgress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(playingProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Return from the system write-settings screen. If the permission is now held and a request is
     * pending, setTrackAsSound resumes it, which may still ask for storage permission. Without the
     * permission the pending request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                int savedRequestCode = pendingRequestCode;
                int savedTrackIndex = pendingTrackIndex;
                if (savedRequestCode != REQUEST_CANCELED && savedTrackIndex != -1) {
                    setTrackAsSound(savedRequestCode, savedTrackIndex);
                }
            } else {
                pendingRequestCode = REQUEST_CANCELED;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a bound service. Prev and next go to the
     * service when it is playing this playlist; otherwise they only move the playlist's current
     * index and redraw the rows.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 when there is no playlist. PLAYER_TYPE is 0 in
                // every intent here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The intent names the service's own action and class, so startService
                    // delivers the command to the running AudioService.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // When the service is not playing this list, the selection moves locally,
                        // and the next Play starts from the new current index.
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text confirms the
                // new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each press.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * matching onCreateContextMenu. Group 6 is track info, 1 to 3 set the track as ringtone,
     * notification or alarm sound, and 4 shares. Groups 11 to 19 act on the cache or the player.
     * An item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Track info shows progress dialog 3; its onPrepareDialog starts the metadata fetch
            // for trackInfoItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            } else {
                switch (groupId) {
                    case 1:
                        // Setting a sound needs the write-settings permission first. Without it,
                        // the request is parked, the settings screen is offered, and
                        // onActivityResult continues the request.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSound(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSound(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        return true;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSound(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        return true;
                    case 4:
                        if (shareEnabled) {
                            // The share text is the track's now-playing text, or the station name
                            // when that text is empty. With no playlist, or no item at that index,
                            // noticeId picks the error toast instead.
                            int noticeId = 0;
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    noticeId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                noticeId = R.string.error_no_playlist;
                            }
                            if (intent != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, noticeId, Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    default:
                        switch (groupId) {
                            // Groups 11 and 12 queue a download of a cacheable, non-live item,
                            // with auto-play on and off respectively. The bound cache service is
                            // called directly; otherwise the same request goes by intent to
                            // AudioCacheService.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true);
                                        } else {
                                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                            startService(intent);
                                        }
                                        // Leaves the switch and ends at the shared return true at
                                        // the bottom of the method.
                                        break;
                                    }
                                }
                                return true;
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, false);
                                        } else {
                                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                                return true;
                            // Group 13 cancels a download and needs the bound cache service. Group
                            // 19 deletes the cached file, by direct call or by intent.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null ) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 19:
                                if (playlist != null ) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                                return true;

                            // Groups 14 and 15 both play the chosen track, then leave the switch.
                            case 14:
                            case 15:
                                playTrackAt(trackIndex);
                                break;
                            // Group 16 pauses and group 17 stops, but only when the chosen row is
                            // the current track of the playlist the service is playing; otherwise
                            // nothing is sent.
                            case 16: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                return true;
                            }
                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs( audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                return true;
                            }

                            // Group 18 rewinds. If the row is the service's current track, the
                            // player seeks to 0; for any track, its stored cache progress is reset
                            // to 0 when the cache service is bound. The list is redrawn only when
                            // something changed.
                            case 18: {
                                boolean needRefresh = false;
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart( false );
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        needRefresh = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        needRefresh = true;
                                    }

                                    if (needRefresh) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores saved state, then
     * picks the playlist source. The playlist manager may already be loading or expanding for an
     * earlier instance, in which case its broadcast delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302105_activity_title);
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            layoutStub.setInflatedId(View.NO_ID);
            if (layoutStub.inflate() == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null ) {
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

        ImageButton ibutton = (ImageButton)findViewById(R.id.prev);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.next);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        ibutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ibutton != null){
            ibutton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // restoringTrackInfo is true when saved state shows dialog 2 or a metadata fetch in
        // progress. It selects a max age of 0 for the playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // The saved title is written back into the track title view.
            if (statusText != null) {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file. The max
        // age is 0 if track info is showing or being restored, and otherwise 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, one day. A plain playlist is built right here from the four resource
        // arrays.
        if (!Audio302105_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302105_track_types, R.array.Audio302105_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same playlist id and track arrays are used in expandPlaylist, so both paths
                // describe one playlist.
                builder.id = "Audio302105/playlist_785424_703316_302105";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources( this,
                            R.array.Audio302105_track_files,
                            R.array.Audio302105_track_titles,
                            R.array.Audio302105_track_descriptions,
                            R.array.Audio302105_track_types );
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                // The modes come from preferences, so a rebuilt playlist keeps the user's shuffle
                // and repeat choices.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes whether refresh is offered;
            // a restored activity keeps its saved flags. A running expansion shows the spinner
            // immediately.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio302105_track_types, R.array.Audio302105_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302105_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd( this, adViewLayout );

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info from trackInfoView; both its OK button and cancelling clear
     * showingTrackInfo, so it is not brought back after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setTitle( R.string.track_info_dialog_title );
                builder.setView( trackInfoView );
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // creates and prepares it again and starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced onto the toolbar when enabled and removed otherwise. The refresh item stays
     * only when needRefreshAction is set, and a spinner start owed from before the menu existed is
     * carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
            menu.removeItem( R.id.share );
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout)findViewById( R.id.contentAdLayout);
        AdManager.loadContentAd( this, adViewLayout);
    }

    /**
     * Cancels the metadata task so that no callback shows dialogs on a destroyed activity, then
     * drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the menu items for modes, refresh, stop and share. The shuffle cases leave handled
     * false, so after the mode changes the item still goes to the superclass. The repeat cases
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int option = item.getItemId();

        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (option) {
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode( mode, null );
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    handled = true;
                }
                break;
            // Refresh saves scroll and playback state, then asks the manager to expand the
            // playlist again. The result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // With a prepared service, the text is the service's now-playing text inside the
            // listening_to string, followed by a space and the URI of a shareable current item.
            // Now-playing text equal to no_track is not used. Without a prepared service, the text
            // is built from the playlist's current item by buildNowPlayingText.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        String uri = audioItem.uri;
                        shareText += uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(audioItem);
                        }
                    }
                }

                // When nothing else applies, the share names the station for stationId.
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName( this, stationId );
                    shareText = getString(R.string.listening_to, stationName);
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the metadata fetch for
     * trackInfoItem. Both run each time the managed dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional field has a heading, a divider line and a text. All three are shown
            // when the field is non-empty and hidden otherwise, so absent data leaves no empty
            // row. Only the title falls back, to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null ) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null ) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeaderView != null ) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null ) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if ( yearLineView != null ) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility( View.GONE );
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility( View.GONE );
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById( R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById( R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null ) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so the scroll
                        // happens after the new description text is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams get server statistics from MetadataFetchTask. A URI that failed
                // last time is not fetched again and shows only the item's title and description.
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the failed URI stops the next request for the same
                                // stream from fetching again.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, DownloadResult.empty());
                            }
                        });
                        metadataTask = task;

                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Other items read their tags through a TrackInfoCallback. A null TrackInfo
                    // counts as failure and shows only the item's title and description; a result
                    // shows its title, album, artist and year. Both paths swap dialog 3 for dialog
                    // 2 on the UI handler.
                    trackInfoItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                onTrackInfoFailed();
                            } else {
                                onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
                            }
                        }

                        public void onTrackInfoFailed() {
                            metadataTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            metadataTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog( 3 );
                                        // An empty metadata title falls back to the playlist
                                        // item's title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist's folder when it has one; for example,
                    // folder "music" and uri "a.mp3" give "music/a.mp3". If openFd fails, the code
                    // takes the same fallback as a failed read.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String assetFile = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URI by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleOption = R.id.shuffle_mode_on;

                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOption = R.id.shuffle_mode_off;
                }

                MenuItem option = subMenu.findItem(shuffleOption);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int repeatOption = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatOption = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;
                }

                MenuItem option = subMenu.findItem(repeatOption);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from setTrackAsSound, whose request code is the
     * pending sound kind: 1, 2 or 3. A grant starts the request for pendingTrackIndex, since the
     * callback carries no index. The pending pair is cleared afterward in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = REQUEST_CANCELED;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns from being stopped, an expandable playlist is refreshed according
     * to the manager's status. EXPANDED expands again, SAVED reloads with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The description scroll offset is
     * captured only while dialog 2 is showing; otherwise that key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds the player and cache services once per start; playerBindRequested blocks a second bind
     * while the first connection is still pending. The player's START intent carries PLAYER_TYPE
     * 0. Receivers for player, ringtone and playlist-manager broadcasts are registered only if not
     * already registered, and onStop undoes each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows whatever state is known now; the connection callback refreshes it again once the
        // service is bound.
        updateSeekBar();
    }

    /**
     * An expandable playlist is handed to the manager for saving unless the manager is already
     * saving or expanding. Both services are unbound together because onStart binds them together.
     * Receivers are unregistered, and a blinking time text is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio302105_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clearing the cached views makes setTrackTitle and updateSeekBar look them up again, and
        // updateSeekBar then also resets the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The text colour still goes to
     * applyToolbarTheme, where -1 means the theme's own colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound and is playing the same playlist as this screen. The
     * controls and the service broadcast handling are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the listening_to text for an item: the title, then album, artist and year in
     * brackets, each only when non-empty, then the URI if the item is shareable. Title T, album A,
     * no artist and year Y give T (A, Y); artist R alone gives T (R). With no title, the URI alone
     * is used. Empty text returns an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String albumYear = audioItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = albumYear != null && albumYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = name + " (";
                    if (hasAlbum) {
                        text += albumName;
                        if (hasArtist) {
                            text += ", " + artistName;
                        }
                        if (hasYear) {
                            text += ", " + albumYear;
                        }
                    } else {
                        if (hasArtist) {
                            text += artistName;
                            if (hasYear) {
                                text += ", " + albumYear;
                            }
                        } else {
                            if (hasYear) {
                                text += albumYear;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = name;
                }

                if (audioItem.isShareable()) {
                    if (text.length() > 0 ) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings permission that the user
     * grants in system settings; older versions need no check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Records the request, then makes sure storage permission is held. With it, the kind code maps
     * to a RingtoneManager type and the request starts at once. Without it, the request goes
     * through the system prompt, preceded by an explanation dialog when the platform asks for one,
     * and resumes in onRequestPermissionsResult.
     */
    private void setTrackAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, so the
                                // code stored at the start of this call is the one the result
                                // handler receives.
                                ActivityCompat.requestPermissions(
                                        Audio302105.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = REQUEST_CANCELED;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = REQUEST_CANCELED;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString( R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = REQUEST_CANCELED;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Live streams cannot become a sound, and a ringtone needs a phone radio; both refusals name
     * the sound kind. Otherwise SetRingtoneService receives the item, its playlist folder and the
     * type. An invalid index or a missing playlist shows an error toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Any storage state other than mounted refuses the request with a message that names the
        // kind.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        String typeLabel = getTypeLabel(ringtoneType);
                        Toast message = Toast.makeText(Audio302105.this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG);
                        message.show();
                    } else if (!hasPhoneRadio()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast message = Toast.makeText(Audio302105.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        message.show();
                    } else {
                        Intent intent = new Intent(Audio302105.this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService( intent );
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(ringtoneType);
            Toast message = Toast.makeText(Audio302105.this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG);
            message.show();
        }
    }

    /**
     * Reports a radio unless the telephony service says PHONE_TYPE_NONE; with no TelephonyManager
     * it assumes one is present.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }
        return hasPhoneRadio;
    }

    /**
     * Localised name of a sound kind for messages. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage( message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Parks the request and offers the system screen for this package's write-settings permission.
     * Declining or cancelling clears the parked request. The screen's return reaches
     * onActivityResult with REQUEST_CODE_MODIFY_SYSTEM_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = REQUEST_CANCELED;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = REQUEST_CANCELED;
                pendingTrackIndex = -1;
            }
        };

        String message = getString( R.string.write_settings_permission_request);
        showConfirmDialog( message, listener, cancelListener );
    }

    /**
     * True when the URL is non-null and differs from the last failed one. A null URL gives false,
     * so the caller shows empty info instead of fetching.
     */
    private boolean differsFromLastBadHtml(String url) {
        String badHtml = lastBadHtml;
        return url != null && !url.equals(badHtml);
    }

    /**
     * Result path for live streams: clears the task state at once, then on the handler replaces
     * dialog 3 with dialog 2, filled from the result and scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A real result extends the title with the current song after a blank line and lists status,
     * listeners, peak, maximum and bitrate, one per line. A status of 0 reads as offline, and any
     * other value as online. A missing or empty result shows the title alone. The tag fields are
     * cleared because stream results carry none.
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list does not match the activity's playlist, the new list is
                // adopted only if it is the same playlist as the service's, with its current index
                // realigned below. A different playlist returns early and leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if the new list's item there
                    // equals the service's current item. Otherwise the current item is looked up in
                    // the new list, first by equality and then by URI. The index is -1 when the
                    // service has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list. When the service had no playlist, the new list is handed over
                // unchanged.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the index as current, then plays it only if the adapter has an item there. The service
     * receives the playlist and a PLAY intent with TRACK_INDEX. trackTitleView is cleared so the
     * next updateSeekBar sets the title from the service. If the player is not yet bound, the same
     * intent also binds, and the connection callback refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart( false );
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio302105.this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!playerBound) {
                    playerBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if ( toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the title even when the view is not found, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up on first use and kept; onStop does not clear this view.
     */
    private void setCurrentTimeText(String playbackText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(playbackText);
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * startProgressWhenReady means a start is still owed. While the refresh menu item does not exist yet,
     * the flag stays true and onCreateOptionsMenu() starts the spinner once it finds the item. The
     * flag survives rotation as StartProgressWhenActionReady.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if ( refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * While playback is paused, each tick toggles the current-time text between visible and
     * invisible. Callers that stop the blinker set the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mode preferences for this screen. They are kept separate from the activity-private file that
     * getPreferences uses for scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode by enum name, SEQUENTIAL when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and
     * preferences, then shows the optional message. Turning shuffle on reshuffles the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list.
                // When both are the same object, as after onServiceConnected adopts the service's
                // list, it was just shuffled above and is not shuffled a second time.
                boolean shuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL and any other mode
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    color = inactiveTint;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeTint;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(defaultDrawable);
                    color = inactiveTint;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode by enum name, OFF when nothing is stored, with the same
     * fallback order as getPlaylistMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
               mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the service and the local playlist, then updates the icon and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null) {
            audioService.setRepeatMode( mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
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

    /**
     * OFF shows the repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    color = inactiveTint;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable singleDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(singleDrawable);
                    color = activeTint;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable allDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(allDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultDrawable);
                    color = inactiveTint;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * -1 derives the active tint from the toolbar theme's primary colour and leaves it unchanged
     * when no toolbar theme is set; any other value is used directly. The inactive tint is derived
     * from the active one under the toolbar theme, or equals it. The transport buttons and time
     * texts take the active tint, and shuffle and repeat take the inactive one until their
     * updaters run.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = toolbarTextColor;
            }
        } else {
            activeTint = toolbarTextColor;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById( R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null ) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor( activeTint );
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager returns -1 for none. With a
     * playlist, it also stores the playback state name and the current index. Nothing is written
     * before layoutManager exists.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterward swaps its playlist, then scrolls to the
     * saved row. An owed auto-play starts track 0 when the service is stopped, or when it is
     * paused on another playlist; a pause on this playlist is left alone. The flag is cleared once
     * the playlist and service are both present.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = null;
            RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
            if (existingAdapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302105);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) existingAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();
                    boolean play = stopped;
                    if (!play && paused && !samePlaylist) {
                        play = true;
                    }
                    if (play) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302105_activity_title);
    }

    /**
     * The playlist reaches the manager through a static slot. It is set before startService so
     * that it is in place when the SAVE request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.action.SAVE", null, this, Audio302105_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302105_playlist.json");
        Audio302105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.action.LOAD", null, this, Audio302105_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302105_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a fresh playlist shell with this screen's id and modes in the manager's static slot,
     * sends the four resource array ids to expand from, and asks for a save afterward. The spinner
     * runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status is reported.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302105_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302105/playlist_785424_703316_302105";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio302105_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302105_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302105_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302105_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302105_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302105_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service plays this
     * playlist. When the service is prepared, max is the duration, and progress and both time
     * texts come from the service, with -1 shown as 0:00. The once-a-second updater starts if the
     * service is playing. The listener seeks only on user drags, and only for this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int playingProgress = audioService.getPosition();
                    String text;
                    if (playingProgress != -1) {
                        seekBar.setProgress(playingProgress);
                        text = TimeFormatter.format(playingProgress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when playback is running on this screen's playlist; otherwise
     * play shows, even while another playlist plays in the service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase()
                + "_event";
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, with the group id as the action and the row position as
     * the item id for onContextItemSelected. Track info is offered only when the item exists, and
     * ringtone only on devices with a phone radio. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if ( playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle( audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED install the manager's current playlist with
     * the stored modes, sync it to the service and redraw. NOT_LOADED starts an expansion from
     * resources, and ERROR stops the spinner when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. It is true when the service is bound and
                // holds either no playlist or the same playlist as the old local one; in that case
                // the service is handed the new list below.
                boolean serviceUsesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio302105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once. The EXPANDED branch skips this
                    // because the expansion request already asks the manager to save.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio302105_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to deliver.
                stopRefreshSpinner();
            } else if ("com.valmelia.wsfdffghhfff.Audio302105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Save and load errors need no change to the screen; only a failed expansion
                    // ends the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts update the controls only while the service plays this screen's playlist;
     * all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateText);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing shows the new title, the pause button and a steady zeroed time. Paused
                // shows play and blinks the time. Playing resyncs the seek bar, which restarts the
                // updater. Stopped zeroes progress, shows play and clears the title unless it
                // already reads no_track. Every valid state then redraws the list rows.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title does not
                // already read no_track, the title is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra( "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback, in the background.
     * activity must be set before execute. The Boolean result says whether any record changed, and
     * onPostExecute redraws the list when it did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio302105 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service. Each loop checks isCancelled, so the
            // cancel in onStop ends the task between tracks.
            if (activePlaylist != null && activity.cacheService != null) {
                boolean allowCacheSync = NetworkUtils.isCacheAvailable();
                boolean allowQueued = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, so no track
                    // receives a playback status below.
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String audioURI = track.uri;
                            boolean isCurrentTrack = track.matches(current);
                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioURI);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is cleared when its file is not
                                    // on disk. fileExists is also false whenever cache sync is
                                    // unavailable, so every downloaded record is cleared in that
                                    // case.
                                    boolean fileExists = allowCacheSync && activity.cacheService != null && audioURI != null && audioURI.length() > 0 && (new File(activity.cacheService.getFilePath(audioURI))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(audioURI, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING record on a track that is not the service's
                                // current one is reset to STOPPED.
                                if (allowQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(audioURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; in any other state it
                            // is skipped.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(audioURI, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String audioURI = track.uri;
                            if (activity.cacheService.hasItem(audioURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioURI);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = allowCacheSync && activity.cacheService != null && audioURI != null && audioURI.length() > 0 && (new File(activity.cacheService.getFilePath(audioURI))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(audioURI, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed != null && changed.booleanValue()) {
                RecyclerView recycler = activity.recyclerView;
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
