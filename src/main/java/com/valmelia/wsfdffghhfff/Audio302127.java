/*
 * Presents one built-in track list in a RecyclerView with a control bar. It turns taps, menu
 * choices and seek-bar drags into intents that AudioService runs, while AudioCacheService tracks
 * downloads and per-track progress. onCreate picks the source of the list: built at once from four
 * resource arrays, loaded from a saved JSON file, or left to a manager job already running; in the
 * last two cases the list arrives later through a static slot, and attachPlaylistToService then
 * hands it to the player. The service references stay null until their connection callbacks run,
 * so code that uses them checks for null first. Context-menu rows carry the playlist position as
 * item id and the action as group id; sound actions pass through permission prompts that hold a
 * pending type and index, and the track info action shows a progress dialog that showTrackInfo
 * replaces with the details.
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
 * Audio screen for one fixed playlist. It binds AudioService while started and mirrors its state
 * through broadcasts. It loads, expands and saves the playlist through
 * Audio302127_PlaylistManager, whose results also arrive as broadcasts. Shuffle and repeat modes
 * persist in the preferences returned by getPrefs, not in the playlist.
 */
public class Audio302127 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog ids for showDialog: preparing DIALOG_GETTING_TRACK_INFO starts the info fetch
     * behind an indeterminate progress dialog, and showTrackInfo removes it and shows
     * DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * One checker shared by all instances of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and both share
     * paths use it to name the station when a track yields no text of its own.
     */
    int stationId = -1;
    /**
     * Read by isNewHtml and carried through the saved instance state: a live-stream URI equal to
     * it shows an empty info result without any fetch. volatile makes a write from any thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Null until playerConnection connects. onStop only clears serviceBound and leaves this
     * reference in place; onDestroy is where it is set back to null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and not cleared on disconnect or stop; each use in this class checks
     * it for null first.
     */
    private AudioCacheService cacheService;
    /**
     * The list shown and controlled by this screen. onServiceConnected may replace it with the
     * object returned by audioService.getPlaylist, and the playlist receiver replaces it with the
     * manager's result.
     */
    private Playlist playlist;
    /**
     * Created along with the activity on the main thread, so runnables posted through it, such as
     * the dialog updates in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * Texts for the track info dialog, written by showTrackInfo, read by onPrepareDialog and
     * carried across recreation; a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it from expandability, and it
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction = false;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion; it enables
     * the save in onStop, the status check in onRestart and the load path in onCreate.
     */
    private boolean playlistExpandable = false;
    /**
     * Track whose info the progress dialog is fetching; cleared by showTrackInfo, by cancelling
     * the dialog, by a missing asset and by onDestroy. It is saved as a Parcelable, so onCreate
     * can tell a fetch was running and load the list with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, of whichever task type suits the item; cancelled from the progress
     * dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied after the dialog is prepared; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK and cancel handlers; onPrepareDialog
     * fills the views only while it is set, and it is saved so a recreated screen knows the dialog
     * was open.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Request held across permission prompts: type 1, 2 or 3 for ringtone, notification or alarm,
     * plus the playlist position. -1 means nothing is pending; each outcome that ends or declines
     * the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Refresh item from the options menu; null before the menu is built and when needRefreshAction
     * removes the entry.
     */
    private MenuItem refreshItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When set, the next refreshTrackList or service connection plays track 0 and clears it;
     * onCreate starts it false.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xdf until applyThemeColor assigns theme-derived colours; accentColor
     * tints the active controls and iconColor the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested marks that
     * bindService was called; onStop unbinds when either is set, so a bind that has not connected
     * yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches consulted by the context and options menus; all start true and no code in this
     * class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean retainingInstance;
    /**
     * Last text passed to setTitleText; the stop handling compares it with no_track, and it is
     * saved so a recreated screen shows the same title.
     */
    private String statusText;
    /**
     * Visibility that the next blinker tick applies to the current time label; each tick flips it.
     */
    private boolean blinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoadTask cacheLoadTask;

    private boolean cacheBound;
    /**
     * The binder from AudioCacheService carries a reference that serviceRef.get() resolves to the
     * service instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects this screen's own cache file right after binding, before any other cache
            // call from this class can use the new reference.
            cacheService.switchCache("Audio302127_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Background pass that reconciles AudioCacheService records with the current list: it clears
     * downloaded flags whose files are gone, starts queued downloads, resets stale playing or
     * streaming marks and mirrors the player's state onto the current track. It returns true when
     * any record changed, so onPostExecute can redraw the rows. Each step dereferences activity,
     * so that field must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<String, Object, Object> {
        Audio302127 activity;

        @Override
        protected Object doInBackground(String... params) {
            boolean cacheUpdated = false;

            //
            // Purge or enqueue cache items for the current playlist
            //
            Playlist currentList = activity.playlist;
            // Without a list or a bound cache service nothing is reconciled and the pass returns
            // false.
            if (currentList != null && activity.cacheService != null) {
                // Both network checks are taken once per pass, so a change while the loop runs
                // applies only on the next pass.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With the player bound, playback state is mirrored into the cache records as
                // well; the branch without a player only verifies downloaded files.
                if (activity.audioService != null) {
                    // When the service holds another list, the current item is AudioItem.empty(),
                    // so no row counts as now playing and each PLAYING or STREAMING mark in this
                    // list is reset to STOPPED.
                    boolean playlistIsPlaying = currentList.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem =
                        (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = currentList.size();
                    // isCancelled is tested per item, so the cancel in onStop ends the loop early;
                    // a cancelled task gets onCancelled instead of onPostExecute, so no redraw
                    // follows.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlaying = item.matches(nowPlayingItem);

                        // Rows unknown to the cache skip the checks below but still reach the
                        // now-playing step at the end of the loop.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            //
                            // If file is marked as downloaded,
                            // check if it really exists, and
                            // unmark it if it isn't there.
                            //
                            if (cacheItem.downloaded) {
                                // The downloaded flag survives only when the cache is available,
                                // the URI is non-empty and the cached file exists. With no cache
                                // every downloaded flag in the list is cleared.
                                boolean fileExists =
                                    (cacheAvailable &&
                                     activity.cacheService != null &&
                                     uri != null &&
                                     uri.length() > 0 &&
                                     new File(activity.cacheService.getFilePath(uri)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                            }

                            //
                            // If the item is queued, start downloading it if network is available.
                            //
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued items start downloading only while downloads are allowed,
                            // and only if they are downloadable and not live streams. Other queued
                            // items stay queued.
                            if (downloadAllowed && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }

                            //
                            // Otherwise, check if file is playing or streaming.
                            // If so, and it's not  (anymore) the current track in
                            // the current playlist, set it back to "stopped".
                            //
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                       (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                // Example: a record still marked PLAYING for row 3 while row 5
                                // plays is set to STOPPED here, and the step below then marks row
                                // 5.
                                if (!playlistIsPlaying || !isNowPlaying) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // Mirrors the player onto the now-playing row: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves the record alone.
                        // A change is reported on every pass while playing or paused, so the rows
                        // redraw each time.
                        if (playlistIsPlaying && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }

                } else {
                    // No player bound: statuses stay untouched and only the downloaded-file check
                    // runs.
                    int playlistSize = currentList.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = currentList.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists =
                                    (cacheAvailable &&
                                     activity.cacheService != null &&
                                     uri != null &&
                                     uri.length() > 0 &&
                                     new File(activity.cacheService.getFilePath(uri)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing hold; rows
            // redraw only for a change in a pass that was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. Once connected it syncs the controls, adopts or installs the
     * list and consumes a pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Seek bar, time labels and play and pause buttons catch up with whatever the service
            // is doing at bind time.
            updateSeekBar();

            // A service already paused at bind time starts the blinking time display here, because
            // that pause took place before this screen bound.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An absent or empty service list is replaced with this one without starting
                // playback. When the service already holds an equivalent list (isSameAs), this
                // screen takes the service's object in place of its own and gives it to the
                // adapter; any other list in the service stays untouched.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);  // no autoplay
                }
                else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);  // no autoplay
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Autoplay is consumed only when a list existed at connect time; otherwise it
                // stays pending for refreshTrackList.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences rather than the modes carried by either list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives AudioService broadcasts while the screen is started. Anything arriving while the
     * service holds another list is dropped up front, so the controls only follow playback of this
     * screen's own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads; the blink stops with the time left visible and progress resets to
                    // 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updateSeekBar reads duration and position and, while playing, schedules the
                    // once-per-second updater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused keeps the last position on screen and makes it blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The bar is looked up again because onStop drops the cached reference.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows no_track, which
                        // then stays visible.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Each recognised state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as 0, moving the bar back to the start.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text while the service is
                // stopped and the title shows something other than no_track blanks the title
                // instead; otherwise the text is shown as received.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);

            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Drives the paused blink: each tick flips currentTimeView between visible and invisible. Each
     * place that stops the blinker then sets the view VISIBLE, as the last tick may have left it
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Handle control panel buttons
    //
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play gives the service this whole list each time and starts it at the list's current
        // index, or 0 without a list; the player type extra 0 matches the one sent when binding.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next drive the service only while it holds this list; otherwise they move
            // this list's current index and redraw the rows without playing anything.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from
     * getPreferences(MODE_PRIVATE), which holds this activity's scroll row and playback snapshot.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none is stored. The stored name must match a
     * ShuffleMode constant, as valueOf throws on anything else; the fallback to the list, then the
     * service, then SEQUENTIAL applies only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Applies the mode to this list and to the service's list, then stores it and shows the toast.
     * Choosing SHUFFLE reshuffles this list, and the service's list too unless hasSameOrder
     * reports it already matches this list; choosing SEQUENTIAL only sets the mode field on each
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a later getShuffleMode in the same call chain
                // sees the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Same rules as getShuffleMode: OFF when nothing is stored, and valueOf throws on an unknown
     * stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
     * list, and no list is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with the accent colour.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this list; for example, playing true with no connected service still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the request, then applies it at once if external-storage write is granted. Otherwise
     * it asks for that permission with the type (1 to 3) as request code, so
     * onRequestPermissionsResult knows which sound to set; when the system wants a rationale, a
     * dialog explains first and asks only on OK.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type is read when OK is pressed, so it is the
                                        // latest pending request rather than the one current when
                                        // the dialog was built.
                                        ActivityCompat.requestPermissions(Audio302127.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    // Cancel, or any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // 1 sets the ringtone, 2 the notification sound and 3 the alarm sound; any other type
            // sets nothing but still clears the pending pair.
            switch (type) {
                case 1: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed; OK opens the system write-settings screen for
     * this app with request code 50, and onActivityResult continues with the stored type and
     * position once access is granted.
     */
    private void requestWriteSettingsThen(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Checks in order: mounted external storage, a list, a valid position with an item, a track
     * that is not a live stream, and telephony unless the type is not a ringtone; the first
     * failure shows its own toast. When all pass, SetRingtoneService gets the item, the list's
     * folder and the type. Example: an alarm on a device without telephony goes ahead, while a
     * ringtone there shows unable_to_set_ringtone_on_wifi.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        boolean noExternalStorage =
            (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (noExternalStorage) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * The list travels through the manager's static setCurrentPlaylist slot, which must be filled
     * before startService, while the intent only names the JSON file; completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
            new Intent("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.SAVE",
                       null, this, Audio302127_PlaylistManager.class);
        saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                            "Audio302127_playlist.json");
        Audio302127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and otherwise rebinds it to the current list, then scrolls
     * to the index stored by savePlaybackState. autoPlayPending, when set, starts track 0 only when
     * the service is stopped, or when it is paused on another list.
     */
    private void refreshTrackList() {
        // Returns without effect until onCreate has assigned recyclerView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio302127));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This scroll row is the one savePlaybackState stores; it is 0 before anything was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if (autoPlayPending && (playlist != null) && (audioService != null)) {
            boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used;
     * canWriteSettings decides, and with access granted the stored request continues into the
     * storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setRingtoneWithPermission, and an empty
     * grantResults counts as denied. The pending pair is cleared afterwards in all cases,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the given playlist to the audio service, keeping the current track position where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            // With no service list the new list is installed directly, keeping its own index and
            // playback state.
            if (activePlaylist != null) {
                Playlist.reset();
                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's list with newPlaylist itself. If they do not match and the service
                // holds an unrelated list, the method returns without handing anything over.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 4. If newPlaylist has X at 4, 4
                    // stays; if X moved to 7, indexOf finds 7; failing identity, a URI match is
                    // tried; with no match the index is -1 and newPlaylist keeps its own current
                    // index.
                    int positionToPlay = activePlaylist.getCurrentIndex();
                    if ((positionToPlay == -1) ||
                            !AudioItem.areSame(
                                newPlaylist.getItem(positionToPlay),
                                audioService.getCurrentItem())) {
                        // Currently-playing item is not at the same position
                        // in the new playlist, so try to find a position for it.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First, try to find new index by item identity:
                            positionToPlay = newPlaylist.indexOf(currentItem);
                            if (positionToPlay == -1) {
                                // Try to find new index by item URI:
                                positionToPlay = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            positionToPlay = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(positionToPlay)) {
                        newPlaylist.setCurrentIndex(positionToPlay);
                    }
                }
                // The new list takes over the service's playback state even when no matching index
                // was found.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles results of LOAD, EXPAND and SAVE requests. The broadcast only says which step
     * finished; the list itself is read from the static slot in Audio302127_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Previously-saved playlist was loaded.
                boolean playlistWasPlaying =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().isSameAs(playlist)));
                // playlistWasPlaying is also true when the service has no list yet, so a fresh
                // service adopts the loaded list. The modes are read from preferences before the
                // swap, so they, rather than whatever the loaded list carried, decide repeat and
                // shuffle.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302127_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the list again right after loading, now with this screen's modes
                    // applied.
                    savePlaylistFile();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls are synced again, and a paused service restarts the blink, now that
                    // the service may hold the new list object.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that result returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // New (or updated) playlist is ready,
                // but so far we've only expanded it, not saved it.
                boolean playlistWasPlaying =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked for with SAVE_AFTER_EXPANDING.
                Playlist expandedPlaylist = Audio302127_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no list arrived, so the refresh animation does not stay on after
                // an expand.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only an expand failure ends the refresh animation; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. A null item still gets the sound and share entries but no
     * info entry; an invalid position gets none.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts a fresh expansion: an empty list carrying the id, current modes and class name is
     * parked in the manager's static slot, and the intent names the four resource arrays to fill
     * it from and the JSON file to save it to. The refresh animation starts now, or once the menu
     * is ready.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.EXPAND",
                       null, getApplicationContext(), Audio302127_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302127/playlist_785424_703316_302127";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio302127_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio302127_track_files);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio302127_track_titles);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio302127_track_descriptions);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio302127_track_types);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                              "Audio302127_playlist.json");
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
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
     * Decodes entries from onCreateContextMenu: the item id is the row position and the group id
     * the action. An item id of -1 and unknown groups go to the superclass; trackEvent marks
     * actions that also run the analytics calls.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();
        boolean processed = true;
        boolean trackEvent = false;
        if (position == -1) {
            processed = super.onContextItemSelected(item);
        } else {
            Intent intent;
            switch (group) {
                // Each sound action needs write-settings access first; without it the settings
                // screen is requested and the action resumes in onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsThen(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsThen(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsThen(3, position);
                        }
                    }
                    break;
                }
                // Shares the row's text, or the listening_to line with the station name when the
                // row yields no text; an error toast takes the place of the share when there is no
                // list or item.
                case 4: {
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem trackToShare = playlist.getItem(position);
                            if (trackToShare != null) {
                                String shareText = buildNowPlayingText(trackToShare);
                                if (shareText.length() == 0) {
                                    shareText =
                                        getString(R.string.listening_to,
                                                  StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only shows the progress dialog; its preparation in onPrepareDialog starts the
                // actual fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            final boolean onlineItem =
                                trackInfoItem.type.isLiveStream();
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable item that is not a live stream; 11 also
                // requests autoplay and counts as an event. Without a bound cache service the same
                // request goes as an intent to AudioCacheService.
                case 11:
                case 12: {
                    if (playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(position);
                        if ((downloadItem != null) &&
                            downloadItem.isCacheable() &&
                            !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri,
                                                      false,
                                                      group == 11);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                                        downloadItem.uri);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
                                                        group == 11);
                                startService(downloadIntent);
                            }
                            trackEvent = (group == 11);
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem itemToStop = playlist.getItem(position);
                        if (itemToStop != null) {
                            cacheService.cancelDownload(itemToStop.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or else through a DELETE
                // intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        final AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent deleteIntent =
                                    new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                                        itemToDelete.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Both groups play the row and count as events.
                case 14:
                case 15: {
                    playTrackAt(position);
                    trackEvent = true;
                    break;
                }
                // Pause and stop act only on the row that is this list's current track in the
                // service; autostart is turned off before the intent goes out.
                case 16: {
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Restart: for the current track the service seeks to 0 and the cached progress
                // resets; for any other row only the cached progress resets, which needs the cache
                // service. The rows redraw when either happened.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshRequired = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshRequired = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshRequired = true;
                        }
                        if (refreshRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    processed = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return processed;
    }

    /**
     * Compares by isSameAs, so an equivalent list counts even when it is not the same object; the
     * service need not be playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "Song", album "Live"
     * and artist "Band" give "Song (Live, Band)", while an artist alone gives "Song (Band)". A web
     * URL is appended after a space. Without a title the URI is used alone with no details, and
     * empty text, as for a null item, is returned as "" without the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if ((nowPlaying == null) || (nowPlaying.length() <= 0)) {
                nowPlaying = item.uri;
                if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // More examples: a year alone gives "Song (1999)", album and year give "Song
                // (Live, 1999)", and artist and year give "Song (Band, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only shareable items get their URI appended; a titled item that is not shareable
                // never shows its URI.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Share is pinned to the action bar only while shareMenuVisible and removed otherwise. Refresh
     * stays only for expandable lists, and an animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * False for null or for a URI equal to lastBadHtml; while lastBadHtml is null, each non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Expands the refresh item's action view when the item exists; before the menu is built it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the action view if the item exists and drops any deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // With a prepared service the share uses the service's now-playing text plus the
            // current item's URI if shareable, whichever list it plays; otherwise this list's
            // current track goes through buildNowPlayingText. An empty result becomes the
            // listening_to line with the station name.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    shareText = audioService.getNowPlayingText();
                    if ((shareText != null) && (shareText.length() > 0) &&
                            !shareText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }
                    String url = null;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        url = (audioItem.isShareable() ? audioItem.uri : null);
                    }
                    if (url != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                } else if ((playlist != null) &&
                           (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                } else {
                    shareText = "";
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saves the scroll row first so refreshTrackList can return to it once the rebuilt
            // list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Repeat choices made without a list go to the superclass instead.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            // Shuffle choices apply the mode and still pass through to the superclass, whose
            // result is returned.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                 result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Returning to the foreground, an expandable list is reconciled with the manager's recorded
     * status: EXPANDED is expanded again, and SAVED is reloaded with a maximum age of 86,400,000
     * ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio302127_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds each managed dialog once; showDialog reuses it until removeDialog, so content that
     * changes per showing is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }

            // Cancelling stops the fetch and removes the dialog so the next request builds a fresh
            // one; with no fetch running the cancel only dismisses it.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog each section appears only when its text is
     * non-empty; for the progress dialog it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Example: artist "Band" with an empty album shows the artist heading, line and
                // text and hides all three album views; a missing title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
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
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known and the saved offset can apply.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
            // case an empty result shows at once. Other items read track info from a packaged
            // asset or, for items that are not assets, remotely. Each task gets a listener built
            // from this activity and the item.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    final boolean onlineItem = item.type.isLiveStream();
                    if (onlineItem) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio302127TrackDownloadListener metadataListener = new Audio302127TrackDownloadListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio302127TrackInfoLoadedCallback infoListener = new Audio302127TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Example: folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                String assetPath =
                                    ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts
                                // Audio302127TrackInfoFallback through handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio302127TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, Audio302127TrackInfoErrorTask is posted instead.
                    if (handler != null) {
                        handler.post(new Audio302127TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then, through handler and so on the main thread whichever
     * thread calls it, removes the progress dialog and shows the info dialog. Artist, album and
     * year are always blanked, so only the title, stream details and description can appear.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only a real result is shown; the empty result is recognised by reference.
                    // Example: title "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune". A non-zero status reads as online.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle =
                            ((result.getSongTitle().length() > 0) ?
                                (item.title + eol + eol + result.getSongTitle()) : item.title);
                        // Stream details, one per line: online or offline status, current and
                        // unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast =
                            getString(
                                (result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(result.currentListeners),
                                      Integer.valueOf(result.uniqueListeners)) + eol +
                            getString(R.string.metadata_peak_listeners,
                                      Integer.valueOf(result.peakListeners)) + eol +
                            getString(R.string.metadata_max_listeners,
                                      Integer.valueOf(result.maxListeners)) + eol +
                            getString(R.string.metadata_bitrate,
                                      Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the scroll row and playback snapshot on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (-1), plus the list's
     * playback state name and current index. Nothing is stored before layoutManager exists.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The dialog's scroll offset is read live only while the info dialog is showing; otherwise no
     * offset is saved and onCreate restores 0. The info texts are saved even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Binds both services together, guarded by bindRequested so a second start before connection
     * does not bind again. Receivers are created only when absent, which after onStop is the case
     * each time.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
                           AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs again from onServiceConnected once the player connects.
        updateSeekBar();
    }

    /**
     * Order: save the list unless the manager is busy, cancel the cache pass, unbind both
     * services, drop the receivers, stop blinking with the time visible, and forget cached views
     * that later calls look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio302127_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch; audioService is nulled here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the control stub, wires the buttons, sets up the list, restores dialog and refresh
     * state, then chooses how the list is obtained: wait for a manager job already running, load
     * the saved file for expandable lists, or build directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302127_activity_title);

        // The stub gets the music_controls layout and NO_ID, so the inflated root keeps the id
        // from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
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

        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;

        // Restores dialog texts, title and refresh flags; a saved pendingItem means a fetch was
        // running, which shortens the load below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // A manager job already running, for example from before a recreation, is not restarted;
        // its result arrives through the playlist receiver registered in onStart.
        if (Audio302127_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here; a recreated screen keeps its
                // restored flags.
                playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Audio302127_track_types,
                               R.array.Audio302127_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302127_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable =
                Playlist.isExpandable(this,
                           R.array.Audio302127_track_types,
                           R.array.Audio302127_track_files);
            boolean needLoad = (playlistExpandable);
            if (needLoad) {
                needRefreshAction = true;
                // Example: a recreation that was showing or fetching track info loads with max age
                // 0; any other start uses 86,400,000 ms, which is 24 hours.
                startPlaylistLoad(!wasShowingTrackInfo && !wasGettingTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that are not expandable are built synchronously from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302127/playlist_785424_703316_302127";
                Playlist.PlaylistExpander tracks =
                    expander.withResources(this,
                                R.array.Audio302127_track_files,
                                R.array.Audio302127_track_titles,
                                R.array.Audio302127_track_descriptions,
                                R.array.Audio302127_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent("com.valmelia.wsfdffghhfff.Audio302127.PlaylistManager.action.LOAD",
                       null, this, Audio302127_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                        "Audio302127_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int screenRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the stop
     * handling see the latest text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up once and cached; unlike titleView and seekBar, onStop does not drop this
     * reference.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * One Toast is reused, so a new mode message replaces the text of the toast on screen rather
     * than queueing another.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With -1 and a toolbar theme, accent becomes the theme's primary colour; with no toolbar
     * theme accent keeps its value. iconColor then becomes the inactive variant of accent, or
     * accent itself when there is no theme. Play, pause, prev, next, the title and both time
     * labels use accent; shuffle and repeat use iconColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
            iconColor = color;
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * -1 means no toolbar colour and leaves the control bar background alone; the body text colour
     * still goes to applyThemeColor, where -1 again means theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * Lower-cases the fixed word, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the bar up afresh each time and disables it unless the service holds this list. With a
     * prepared track it sets the maximum to the duration, the progress and both time labels,
     * reading -1 as 0:00, and schedules progressUpdater one second out while playing. The change
     * listener is replaced on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the cached title view was
                    // dropped, as onStop and playTrackAt do.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeString = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = "";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from broadcasts and from the
                        // updater also reach this listener, but with fromUser false.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Once-per-second refresh of position and time label; it reposts itself only while the service
     * is playing, so a pause or stop ends the cycle. A position of -1 goes to the bar, which
     * clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Sets this list's index first, so the choice sticks even when nothing can play. Playback
     * starts only when the adapter returns an item and audioService is set, with the index sent as
     * an extra. titleView is dropped so updateSeekBar refills the title, and a dropped binding is
     * requested again with the play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
}
