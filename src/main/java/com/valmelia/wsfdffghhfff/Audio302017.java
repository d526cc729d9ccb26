/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows them in a RecyclerView,
 * and drives playback through a bound AudioService, while a bound AudioCacheService keeps records
 * of downloaded copies. onCreate either builds the playlist from resource arrays or asks
 * Audio302017_PlaylistManager to load or expand it, and PlaylistManagerReceiver picks up the
 * result and hands it to the service. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so the two must stay paired. Player broadcasts
 * move the controls only while the service holds this screen's playlist. Context menu rows can set
 * a track as a system sound after a chained write-settings and storage permission flow, share it,
 * or open a track info dialog.
 */
package com.valmelia.wsfdffghhfff;

import android.content.pm.PackageManager;
import android.media.AudioManager;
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

/**
 * Listens to its own control buttons through onClick, and to row taps and long presses from
 * PlaylistAdapter. updateRecyclerAdapter passes this activity to the adapter as both of those
 * listeners.
 */
public class Audio302017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugFlag = true;
    /**
     * Shared by every instance; isParentReachable queries it with the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station is chosen yet. onCreate replaces it with StationNames.getDefaultId, and
     * both share actions use that station's name when no track text is available.
     */
    int stationId = -1;
    /**
     * Request code of a set-as-sound flow that is waiting on a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing is pending. Every end of the flow, granted or not,
     * resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending request. It is kept beside pendingRequestCode so the row
     * survives the round trip through the permission prompt or the system settings screen.
     */
    private int pendingItemIndex = -1;

    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR, and unregistered in onStop. It mirrors the service's state onto the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String intentAction = intent.getAction();
            // Until the service connects, or while it holds another playlist, every broadcast is
            // dropped, so another screen's playback never moves these controls.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Each state sets the play/pause pair and the current-time view. Preparing and
                // Stopped also rewind the seek bar to 0 and show "0:00".
                switch (playbackState) {
                    case Preparing:
                        // The title is read from the service rather than from the intent, so it
                        // changes as soon as a new track starts preparing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stopping the blink and forcing VISIBLE keeps the time from being left
                        // hidden when the previous state was Paused.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a broadcast after a restart may need a fresh
                        // lookup before the bar can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds real text; a null statusText or
                        // the "no track" string is left as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // setupSeekBar reads duration and position from the service and starts the
                        // once-a-second progress polling.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // Paused blinks the current time instead of hiding it, so the position
                            // stays readable.
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current track. recyclerView is set in onCreate and is not null-checked
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // feeds both the bar and the formatted time.
                    int seekPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                return;
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. Otherwise, when the
                // service is Stopped and the title already shows real text, the new text is
                // replaced by "", so a stopped player keeps a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            } else if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // TRACK_CHANGED reaches no branch and has no effect; only ERROR changes the
                // screen, by putting its message in the title slot.
                if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, and reports whether any record changed so the list can be redrawn.
     * activity must be assigned before execute, because doInBackground dereferences it at once.
     * onStop cancels a running task, and the loops check isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302017 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean dirty = false;
            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (activityPlaylist != null && activity.cacheService != null) {
                // Storage readiness and download permission are read once, so every row in one
                // pass is judged against the same values.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // serviceTrack is only used together with serviceTracksOurPlaylist being true,
                    // so the empty placeholder never marks a row as the service's track.
                    boolean serviceTracksOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = serviceTracksOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean sameAsServiceTrack = audioItem.matches(serviceTrack);
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem item = activity.cacheService.getItem(trackUri);
                                // A record that claims a download is cleared when storage is
                                // unavailable or the cache file is gone, so the row stops
                                // presenting a missing file as downloaded.
                                if (item.downloaded && !(storageReady && activity.isCachedFile(trackUri))) {
                                    activity.cacheService.setDownloaded(trackUri, false);
                                    dirty = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued rows are started only when downloads are allowed now;
                                // live streams and non-cacheable items stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceTracksOurPlaylist || !sameAsServiceTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED, so only the
                                    // service's own track can carry a playing status.
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's own track takes its status from the service: playing
                            // while streaming gives STREAMING, playing from a file gives PLAYING,
                            // and paused gives PAUSED. Any other state, such as stopped, skips the
                            // row through continue and leaves its record unchanged.
                            if (serviceTracksOurPlaylist && sameAsServiceTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(trackUri, state);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag is reconciled, and
                    // playing statuses are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem andromoAudioItem = activity.playlist.getItem(i);
                        if (andromoAudioItem != null) {
                            String itemUri = andromoAudioItem.uri;
                            if (activity.cacheService.hasItem(itemUri) && activity.cacheService.getItem(itemUri).downloaded
                                    && !(storageReady && activity.isCachedFile(itemUri))) {
                                activity.cacheService.setDownloaded(itemUri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the AsyncTask is used raw here; onPostExecute casts it
            // back to Boolean.
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean refresh = (Boolean) result;
            // The adapter is refreshed only when the pass finished uncancelled and changed at
            // least one record.
            if (!isCancelled() && refresh && activity.recyclerView != null && (adapter = activity.recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Last palette color from onToolbarSwatchReady, used as the background of the controls row.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It is saved in onSaveInstanceState, restored in onCreate,
     * and compared with the "no track" string when the player stops.
     */
    private String statusText;
    /**
     * Set when the cache service connects. CacheSyncTask and the download, cancel and delete menu
     * actions use it, and most of those actions fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set when the service connects and cleared only in onDestroy, so after a disconnect it can
     * still point at the last service.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Managed dialog ids: 3 is the progress dialog shown while info loads, and 2 is the info
     * dialog itself.
     */
    private static final int GETTING_TRACK_INFO_ID = 3;
    private static final int SHOWING_TRACK_INFO_ID = 2;
    /**
     * Scroll offset of the info dialog. It is saved across recreation and applied again after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog. showTrackInfo fills them, onPrepareDialog hides any section whose
     * text is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null from the menu choice until a result or a
     * cancel arrives, and it is saved so a recreated screen can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info loader, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A URI for which the live-stream metadata fetch is skipped: when an item's URI equals it,
     * onPrepareDialog shows the dialog with an empty result instead. It is volatile and saved with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist goes through the manager's expand, save and load cycle instead of
     * coming straight from resources. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to sync with the service plays row 0. Both places that act on it
     * clear it afterwards.
     */
    private boolean needsInitialSeek;

    /**
     * Cache index file that the cache service switches to when it connects.
     */
    private static final String CACHE_FILENAME = "Audio302017_cache.dat";
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until the menu is created, or when the menu
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should run. It is saved as "StartProgressWhenActionReady" so a
     * rebuilt menu can restart it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be swapped for the service's instance when both are the same
     * list, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheLoadTask loadingTask;
    /**
     * Looked up lazily and nulled in onStop; setupSeekBar always looks it up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private Toast toast;
    /**
     * Color of active controls. The starting value is a fixed placeholder that applyThemeColors
     * replaces.
     */
    private int primaryColor;
    /**
     * Color of the shuffle and repeat indicators when they are off, derived from primaryColor
     * through the toolbar theme.
     */
    private int inactiveColor;
    /**
     * True from a bindService call until onStop, so onStart does not bind a second time while a
     * connection is pending.
     */
    private boolean serviceBinding;
    /**
     * Switches for the context menu entries and the share action; both onCreateContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the pause blink: when true the next tick shows the time, when false it hides it.
     */
    private boolean blinkOn;
    /**
     * Created on the constructing thread, which for an activity is the main thread, so loader
     * callbacks can post dialog work to it.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the pause blink. It is started on Paused and stopped on the other states and in
     * onStop.
     */
    private BlinkTimer blinkController;
    /**
     * Polls the service position once a second while the service plays.
     */
    private Runnable progressRunnable;

    /**
     * Sets defaults and creates the two service connections and the two UI runnables, all of which
     * refer back to this instance's fields.
     */
    public Audio302017() {
        playerType = PlayerType.STREAM;
        toast = null;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        primaryColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkOn = false;
        uiHandler = new Handler();
        displayRotation = -1;
        serviceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                // The binder must be a ServiceBinder; any other binder type throws
                // ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                serviceBound = true;
                // Now that the service is available, the bar is enabled or disabled and synced to
                // the service position.
                Audio302017.this.setupSeekBar();
                // A service that is already paused, for example after the screen is recreated,
                // starts the blink straight away.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                    blinkController.start();
                }
                if (!(playlist == null || audioService == null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this playlist without starting playback. A service
                    // that already holds the same list keeps its own instance, which both sides
                    // then share, and the adapter is pointed at it. A different non-empty list in
                    // the service is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending first play runs here only when both a playlist and the service are
                    // present.
                    if (needsInitialSeek) {
                        playTrackAt(0);
                        needsInitialSeek = false;
                    }
                }
                // Indicators are read from preferences so they show the user's last choice
                // whichever playlist the service holds.
                updateShuffleIndicator(Audio302017.this.getShuffleMode());
                updateRepeatIndicator(Audio302017.this.getRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps its last value.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
                cacheServiceBound = true;
                // The cache service is switched to this screen's own index file before any row is
                // looked up.
                cacheService.switchCache(Audio302017.CACHE_FILENAME);
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                // The loading task is dropped together with the connection.
                loadingTask = null;
            }
        };
        // Alternates currentTimeView between visible and invisible to mark pause.
        // Invisible keeps the view's space, so the controls row does not shift. The state handlers
        // stop the blink and set the view visible again.
        blinkController = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    TextView v = currentTimeView;
                    // With blinkOn true the tick shows the view, then the flag flips, so
                    // successive ticks alternate between shown and hidden.
                    int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                    v.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        });
        progressRunnable = new Runnable() {
            public final void run() {
                // Each tick reads the position; -1 means the service has none, which shows as
                // "0:00". The runnable reposts itself only while the service plays, so polling
                // stops by itself on pause or stop.
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio302017.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)" and skips missing parts. For example, title "Intro"
     * with artist "Band" and album "Live" gives "Intro (Band, Live)". Items with a content link
     * get the URI appended after a space. With no title the URI alone is used; with neither, an
     * empty string is returned.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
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
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format only when it is non-empty; callers test
        // for "" to fall back to the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of set-as-sound. It records the pending request, then either acts at once when
     * storage writing is granted, mapping request codes 1, 2, 3 to sound types 1, 2, 4, or asks
     * for the permission and leaves the pending values for onRequestPermissionsResult.
     */
    private void saveWithStoragePermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the grant is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system suggests a rationale, the request waits behind the confirm dialog;
            // otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values, because
                        // onRequestPermissionsResult still needs pendingItemIndex.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio302017.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button clears the pending request, as Cancel
                    // does.
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code comes back in onRequestPermissionsResult, which reads the row from
            // pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        } else if (requestCode == 1) {
            setTrackAsSound(itemIndex, 1);
        } else if (requestCode == 2) {
            setTrackAsSound(itemIndex, 2);
        } else if (requestCode == 3) {
            setTrackAsSound(itemIndex, 4);
        }
        // A request code other than 1, 2 or 3 acts on nothing; after an immediate grant the
        // pending values are cleared here, just as they are after a prompt.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * First step of set-as-sound when system settings cannot be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues with the storage step. Cancel, or dismissing the dialog, clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        Audio302017.this.startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, and the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. onCreate passes 0 while
     * track info is being fetched or shown and 86400000, which is 24 hours, otherwise; onRestart
     * also passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.LOAD", null, this, Audio302017_PlaylistManager.class);
        loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302017_playlist.json");
        loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.SAVE", null, this, Audio302017_PlaylistManager.class);
        saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302017_playlist.json");
        Audio302017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False without a cache service or with a null or empty URI; otherwise it reports whether the
     * cache service's file path for the URI exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Called by the info loaders with their result. Loader and item are cleared at once, and the
     * dialog work is posted to uiHandler so it runs on the main thread whichever thread delivered
     * the result.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            final AudioItem audioItem = item;
            final DownloadResult downloadResult = result;
            uiHandler.post(new Runnable() {
                public final void run() {
                    String shoutcast;

                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(GETTING_TRACK_INFO_ID);
                    // No result, or the shared empty result, shows only the item title with no
                    // statistics section.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A song title reported by the stream goes under the item title after a
                        // blank line.
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A nonzero status reads as online. The statistics block then lists the
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line, with no separator after the bitrate.
                        shoutcast = shoutcastBuilder.append(getString((downloadResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep).toString();
                        shoutcast += getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_ID);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * tintColor -1 means the primary color is taken from the toolbar theme; if no toolbar theme is
     * set, primaryColor keeps its previous value. Any other tintColor becomes the primary color
     * directly. The inactive color is then derived from the primary color through the same theme.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = primaryColor;
            }
        } else {
            primaryColor = tintColor;
        }
        inactiveColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Play, pause, the skip buttons, the title and both time labels take the primary color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator repaint them for the current modes.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Plays one row. The playlist index moves first, then the item is looked up through the
     * adapter, and nothing is sent when the row or the service is missing. The service gets this
     * playlist with auto-start off, then a play intent carrying the row. recyclerView must already
     * be set.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Dropping the cached title view lets setupSeekBar pull the new now-playing text,
            // since it sets the title only when titleView is null.
            titleView = null;

            // A bound service only needs the bar resynced. Otherwise the play intent is also used
            // to bind, and onServiceConnected completes the setup.
            if (serviceBound) {
                setupSeekBar();
                return;
            }
            serviceBinding = true;

            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid row and its item, then refuses live
     * streams and refuses a ringtone on a device without telephony. Passing every check starts
     * SetRingtoneService with the item, the playlist folder and the sound type, and its result
     * arrives as a broadcast to SetRingtoneReceiver. soundType must be 1, 2 or 4, since
     * soundTypeName throws for anything else.
     */
    private void setTrackAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * The view is looked up once and cached; when the layout lacks it the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the Stopped
     * handling see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        String eventName = "Audio";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(eventName.toLowerCase());
        stringBuilder.append("_event");

        return stringBuilder.toString();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A bare playlist carrying the id, the current modes and this class name is
     * published first through setCurrentPlaylist, so the manager can read those settings. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, and the receiver stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302017_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio302017/playlist_785424_703316_302017";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio302017_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302017_track_files);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302017_track_titles);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302017_track_descriptions);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302017_track_types);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302017_playlist.json");
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        restartRefreshAnim();
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context menu listener,
     * or swaps the playlist into the existing adapter. The scroll position saved by
     * savePlaybackState under "listIndex" is restored, with 0 when nothing was saved.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302017));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending first play starts row 0 only when the service is stopped, or paused on another
        // playlist. The flag is cleared either way, but only once both a playlist and the service
        // exist.
        if (needsInitialSeek && playlist != null && audioService != null) {
            boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                playTrackAt(0);
            }
            needsInitialSeek = false;
        }
    }

    /**
     * Named preferences file for shuffle and repeat, unlike getPreferences, which is private to
     * this activity and holds the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or OFF when none is stored; valueOf throws on a stored name that is
     * not a RepeatMode. The playlist and the service are consulted only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator, commits the mode
     * to preferences synchronously, and shows the message when one is given. The options menu
     * passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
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

    /**
     * Returns the mode stored under SHUFFLE_MODE_KEY, or SEQUENTIAL when none is stored. As with
     * repeat, the playlist and the service are consulted only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reorders this playlist. The service's playlist is reordered only when its
     * order differs from this one, or when there is no local playlist, so an instance shared since
     * onServiceConnected is shuffled once and keeps that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the stored value are updated even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's state name and current index, in this activity's private preferences. Nothing is
     * written before the layout manager exists.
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
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; false before the service connects or before a playlist exists.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pause shows only when the caller reports playing and the service holds this playlist; every
     * other case shows Play. Exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingOurs = false;
        if (isPlaying) {
            isPlayingOurs = isPlayingOurPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current icon and
     * uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end up in the primary color applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the refresh action exists, its action view is expanded now; otherwise refreshSpinning
     * stays true so onCreateOptionsMenu starts the spinner once the action exists.
     */
    private void restartRefreshAnim() {
        boolean needAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needAction = false;
        }
        refreshSpinning = needAction;
    }

    /**
     * Collapses the action view and clears the request, so a later menu rebuild does not restart
     * the spinner.
     */
    private void stopRefreshAnim() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the bar up again on every call. It stays disabled unless the service holds this
     * playlist. Once the service has a prepared track, the maximum, both time labels and the
     * progress come from the service, with -1 read as unknown and shown as "0:00", and polling
     * starts while the service plays.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        } else if (audioService == null || !isPlayingOurPlaylist()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is filled from the service only when the cached view was dropped,
                // which playTrackAt and onStop do.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = "0:00";
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                timeText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek, so the setProgress calls from polling and broadcasts never
                // send the player back. The time label follows the drag even if the service has
                // since moved to another list.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Sets the buttons from the service's current playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument; dismissing
     * by back or by touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means the
     * device has no phone radio. The result gates the ringtone menu entry and setTrackAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when uri is non-null and differs from lastBadHtml, so a null lastBadHtml lets every
     * URI through.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Negative positions are ignored; any other position plays the tapped row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the row, which onContextItemSelected
     * decodes. Rows outside the playlist get no menu, and a row without an item gets the generic
     * title and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as its switch.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Passes straight to the default back handling.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by view id; a null view or an unknown id does
     * nothing.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // row, or row 0 without a playlist. Without a service the tap is ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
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
                // When the service holds this playlist, prev and next go through the service.
                // Otherwise only the local playlist's selection moves and the rows are redrawn,
                // without playing anything.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu; -1 is left to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first need the write-settings grant and then the storage grant, and each
        // hands its row to that flow with request codes 1, 2 and 3.
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    saveWithStoragePermission(1, position);
                    return true;
                }
                requestWriteSettingsPermission(1, position);
                return true;
            case 2:
                if (!notificationMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    saveWithStoragePermission(2, position);
                    return true;
                }
                requestWriteSettingsPermission(2, position);
                return true;
            case 3:
                if (!alarmMenuEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    saveWithStoragePermission(3, position);
                    return true;
                }
                requestWriteSettingsPermission(3, position);
                return true;
            // Share builds the text with formatNowPlaying and starts a plain-text SEND intent; an
            // unreadable row or a missing playlist shows a toast and sends nothing.
            case 4:
                if (!shareMenuEnabled) {
                    return true;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(position);
                    if (mediaItem != null) {
                        String title = formatNowPlaying(mediaItem);
                        // An empty share text falls back to the station name for stationId.
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent == null) {
                    return true;
                }
                startActivity(shareIntent);
                return true;
            case 6:
                if (playlist == null) {
                    return true;
                }
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem == null) {
                    return true;
                }
                infoItem.type.isLiveStream();
                // Recording the item and showing the progress dialog is enough, because
                // onPrepareDialog for that dialog starts the matching loader.
                trackInfoItem = infoItem;
                showDialog(GETTING_TRACK_INFO_ID);
                return true;
            // Download with autoplay, through the bound cache service when there is one and
            // otherwise through a DOWNLOAD intent with AUTOPLAY true. Non-cacheable items and live
            // streams are skipped.
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.download(downloadItem.uri, false, true);
                } else {
                    Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Same as group 11 but without autoplay, which only queues the download.
            case 12:
                if (playlist == null) {
                    return true;
                }
                AudioItem queueItem = playlist.getItem(position);
                if (queueItem == null || !queueItem.isCacheable() || queueItem.type.isLiveStream()) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.download(queueItem.uri, false, false);
                    return true;
                }
                Intent queueIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                queueIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", queueItem.uri);
                queueIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                startService(queueIntent);
                return true;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (groups 16 and 17) act only on the row that is the current track of
            // the service's playlist, and both turn auto-start off first.
            case 16:
                if (audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            case 17:
                if (audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            // Restart seeks the service to 0 when the row is its current track, and resets the
            // stored progress for the row when the cache service is bound; other rows only have
            // their stored progress reset. The list is redrawn when something changed, and every
            // path returns true.
            case 18:
                boolean need_refresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        need_refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        need_refresh = true;
                    }

                    if (need_refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist == null) {
                    return true;
                }
                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem == null) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.deleteCachedFile(deleteItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", deleteItem.uri);
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order: inflate the controls, wire the buttons and the list, restore saved state,
     * obtain the playlist, then apply theme colors. The playlist comes straight from resources,
     * from a load request to the playlist manager, or, when the manager is already loading, from
     * its later broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);

        boolean result;
        setToolbarTitle(R.string.Audio302017_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // NO_ID lets the inflated controls keep their own id; when inflate gives null the stub
            // is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are fetched once, and the same listener routes them by id in onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must provide R.id.recycler; it is used without a null check here and in later
        // handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo starts from the saved dialog flag and is forced true when a pending
            // info item was saved; either case makes an expandable playlist load with age 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            // The spinner request and the menu flags are restored so onCreateOptionsMenu rebuilds
            // the same menu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        needsInitialSeek = false;
        // A load already running in the manager is not started twice; its result arrives through
        // PlaylistManagerReceiver.
        if (!Audio302017_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302017_track_types, R.array.Audio302017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long expandedDeltaMsec;
                if (showingTrackInfo || gettingTrackInfo) {
                    expandedDeltaMsec = 0;
                } else {
                    expandedDeltaMsec = 86400000;
                }
                loadPlaylist(expandedDeltaMsec);
            } else {
                // A playlist that cannot be expanded is built in memory from the resource arrays
                // and bound to the list at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302017/playlist_785424_703316_302017";
                expander = expander.withResources(this, R.array.Audio302017_track_files, R.array.Audio302017_track_titles, R.array.Audio302017_track_descriptions, R.array.Audio302017_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        } else {
            // These flags are recomputed only on a fresh start; a saved savedInstanceState has already
            // restored them above.
            if (savedInstanceState == null) {
                result = Playlist.isExpandable(this, R.array.Audio302017_track_types, R.array.Audio302017_track_files);
                needRefreshAction = result;
                playlistExpandable = result;
            }
            if (Audio302017_PlaylistManager.isExpanding(this)) {
                restartRefreshAnim();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read once here.
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady applies them again
        // when palette colors arrive.
        applyThemeColors(-1);
    }

    /**
     * Share becomes an always-visible icon when enabled and is removed otherwise. Refresh is kept
     * only when needRefreshAction is set, and a spin requested before the menu existed starts
     * here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                restartRefreshAnim();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into contentAdLayout once the base class reports a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Id 2 builds the info dialog around trackInfoView, and both OK and cancel clear
     * showingTrackInfo so it is not restored. Id 3 builds the indeterminate progress dialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOWING_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling while a loader runs stops it, forgets the item so it is not
                    // restored, and removes the managed dialog so the next showDialog builds it
                    // afresh.
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Loaders are cancelled and the service reference dropped; unbinding and unregistering happen
     * in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for handled items; unhandled ones go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the list position, then asks the manager to expand the playlist
                // again.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text when its track is prepared,
                // skipping the "no track" text, then appends the URI of a shareable current item.
                // Failing that it formats the playlist's current item, and then falls back to the
                // station name.
                String sharedTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        sharedTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (sharedTitle.length() > 0) {
                            sharedTitle = sharedTitle + " ";
                        }
                        sharedTitle = sharedTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedTitle = formatNowPlaying(playlist.getCurrentItem());
                }
                if (sharedTitle.length() == 0) {
                    sharedTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sharedTitle);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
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
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts loading info for
     * trackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView shoutcastText;
        View shoutcastLine;
        View shoutcastHeading;
        TextView yearText;
        View yearLine;
        View yearHeading;
        TextView albumText;
        View albumLine;
        View albumHeading;
        TextView artistText;
        View artistLine;
        View artistHeading;
        TextView titleText;
        switch (id) {
            case SHOWING_TRACK_INFO_ID:
                // Each section (artist, album, year, statistics, description) is a heading, a
                // divider line and a text, and all three are hidden together when the text is null
                // or empty. After showTrackInfo, artist, album and year are always blank, so those
                // sections stay hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title shows the "no title" string instead of an empty line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView descriptionScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScroll != null) {
                            // The scroll is posted so it runs after the dialog content has been
                            // laid out.
                            descriptionScroll.post(new Runnable() {
                                public final void run() {
                                    descriptionScroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Picks a loader by item kind. Live streams fetch stream metadata unless their URI
            // equals lastBadHtml, which shows the dialog with an empty result instead. Assets are
            // read from the app's assets, and every other item is fetched by URI. Each loader
            // reports through a listener object built with this activity and the item.
            case GETTING_TRACK_INFO_ID: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio302017TrackDownloadListener metadataListener = new Audio302017TrackDownloadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                            trackInfoLoader = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    trackInfoItem = item;
                    Audio302017TrackInfoLoadedCallback infoListener = new Audio302017TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoLoader = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set: folder "audio" with uri
                            // "intro.mp3" gives "audio/intro.mp3", while a null or empty folder
                            // leaves "intro.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened clears the pending fetch, and
                            // Audio302017TrackInfoFallback is posted for the item instead of a
                            // loader.
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio302017TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    trackInfoLoader = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // A missing item posts the error task instead of starting a loader.
                if (uiHandler != null) {
                    uiHandler.post(new Audio302017TrackInfoErrorTask(this));
                }
                return;
            }
            default:
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, selecting OFF
     * for any repeat mode not listed.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleSubMenu = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubMenu != null) {
                    shuffleSubMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the pending row as sound types 1, 2 and 4 when the first result is a
     * grant; a denial or an empty result does nothing. Other codes go to the base class, and the
     * pending request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setTrackAsSound(pendingItemIndex, 1);
                    break;
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setTrackAsSound(pendingItemIndex, 2);
                    break;
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setTrackAsSound(pendingItemIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Acts only for expandable playlists: a manager in the EXPANDED state expands again, one in
     * the SAVED state reloads with a 24-hour age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio302017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
                return;
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The info item is stored only when non-null,
     * so its absence means no fetch was pending. The scroll offset is read from the live view only
     * while the info dialog is shown; otherwise the last known value is stored.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start and registers the three receivers, each
     * only when not already registered. The player type comes from preferences, and setupSeekBar
     * runs at once so the bar reflects whatever service reference is held.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Both binds happen together, which onStop relies on when it unbinds both.
            startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio302017.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        setupSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the blink with the
     * time left visible. The cached title view and bar are dropped so the next start looks them up
     * again and refreshes the title.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio302017_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections were bound together in onStart, so one pair of flags covers both.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnim();
    }

    /**
     * A swatch of -1 keeps the current controls background; themeColor is passed on, where -1
     * again means derive the colors from the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Empty, so leaving through Home triggers nothing here.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * Uses audio_main as the screen layout.
     */
    protected void setContentView() {
        int layoutResId = R.layout.audio_main;
        setContentView(layoutResId);
    }

    /**
     * Uses the activity title resource as the analytics title.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302017_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks the parent screen with the "material" key through the shared checker.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent screens come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If the grant now holds and a
     * request is still pending, the flow continues with the storage step; without the grant the
     * pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts, and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Hands the loaded playlist to the service, keeping the service's current track selected.
        private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.reset();
                    // onReceive assigns playlist before calling here, so this compares the
                    // service's list with the loaded one. A match skips the index search; a list
                    // that neither matches nor isSameAs the loaded one returns at once and leaves
                    // the service untouched.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        }
                        // The service's own index is trusted only while the new list has the item
                        // the service is playing at that index. Otherwise that item is looked up in
                        // the new list, first as an item and then by URI. When both lookups give
                        // -1, the loaded list keeps its current index.
                        int index = servicePlaylist.getCurrentIndex();
                        // Worked cases: the service is at index 4 on item X and the loaded list
                        // also has X at 4, so index stays 4; X sits at 2 instead, so indexOf gives
                        // 2; X is not found as an item but its URI is at 7, so index becomes 7;
                        // neither lookup succeeds, so -1 fails isValidIndex and the loaded list
                        // keeps its own index.
                        if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = loadedPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The loaded list takes the service's playback state so its rows show what the
                    // player is doing.
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                // A service with no playlist also gets the loaded one; startIndex is reset but
                // playback is not started.
                audioService.setPlaylist(loadedPlaylist);
                audioService.startIndex = 0;
            }
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlayingOurs;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loaded;
            if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and holds
                // either no playlist or one that isSameAs the current one, and false without a
                // service.
                wasPlayingOurs = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences and overwrite whatever the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio302017_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is saved back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    // When the service was on this screen's list, it is handed the new instance
                    // even if mergeLoadedPlaylist returned early.
                    if (wasPlayingOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // Blinking resumes for a paused service holding this playlist.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                        blinkController.start();
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist leads to a fresh expand.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand result is handled like a load but without saving, since the expand
                // request already asked the manager to save afterwards; the spinner stops whether
                // or not a playlist arrived.
                wasPlayingOurs = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio302017_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnim();
            } else if (!"com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // PLAYLIST_SAVED needs no action, so only ERROR is handled here.
                if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // Only ERROR_EXPANDING stops the spinner; PlaylistStatus.valueOf throws
                        // for a status name it does not know.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnim();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
