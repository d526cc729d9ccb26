/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives a bound AudioService and AudioCacheService that onStart binds and
 * onStop releases. The playlist is either built at once from resource arrays or obtained through
 * Audio302133_PlaylistManager, which is asked by intents to load, expand or save and answers with
 * broadcasts that PlaylistManagerReceiver turns into the playlist field and hands to the audio
 * service. AudioServiceReceiver mirrors the service's state, position and text broadcasts into the
 * controls, but only while the service holds this screen's playlist. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local and the service playlist. Row context
 * menus lead to a track info dialog filled by background fetch tasks, to cache download and delete
 * requests, and to setting a track as ringtone, notification or alarm after a chain of settings
 * and storage permission steps.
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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the control buttons and the adapter's row click and
 * context menu listener, so every button, row tap and row menu ends in a method of this class.
 */
public class Audio302133 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate from R.id.recycler; the handlers that read its adapter assume onCreate
     * has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ringtone results need no UI update here.
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio302133_PlaylistManager: a loaded or expanded playlist replaces the
     * local one and goes to the service, a not-loaded reply starts an expansion instead, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist also counts as the same, so the new playlist is handed to it further
                // down.
                boolean samePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                // The modes are read before the swap so the loaded playlist gets the current saved
                // modes rather than whatever it carried when it was stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static getter, not through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audio302133_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already holds the new playlist here, which
                    // syncServicePlaylist relies on when it compares the service's playlist with
                    // it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves; the expanded branch below does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // When the service held the old playlist or none, it is given the new object
                    // outright with startIndex reset, whatever syncServicePlaylist decided;
                    // samePlaylist can only be true when audioService is non-null.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs after the service may have received the new playlist, so
                    // isCurrentPlaylistActive inside it sees the updated pairing.
                    refreshPlaybackUi();
                    // A pause on this playlist starts the blinker, as in the Paused branch of
                    // AudioServiceReceiver.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays; the
                // outcome arrives later as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch apart from the save, and the refresh animation
                // is stopped afterwards whether or not the manager had a playlist.
                boolean samePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio302133_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the animation started by expandPlaylist even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra carries a PlaylistStatus constant's name; Enum.valueOf throws
                // IllegalArgumentException for a name that is not a constant.
                String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // The refresh animation runs only while an expansion is under way, so only
                        // this status stops it; saving and loading errors change nothing on
                        // screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless this screen's playlist is the one the service holds, so
     * playback started from another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                    case Stopped:
                        // onStop sets seekBar to null, so the Stopped case looks it up again
                        // before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // The play button is shown and pause hidden, since the argument is false.
                        updatePlayPauseButtons(false);

                        // Stopping the blinker can leave the time label in its invisible phase, so
                        // it is forced visible; the Preparing and Playing cases do the same for
                        // the same reason.
                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The "no track" text is kept as is; any other status text is cleared once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // While a track loads, the service's now-playing text is shown, the pause
                    // button replaces play, and the position display restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum, position and total time and
                        // starts the once-per-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((timeBlinker != null) && (currentTimeView != null)) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Only the play button and the blinking time label change; the seek bar
                        // keeps the last position.
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;
                }
                // After any recognised state, all rows are redrawn; an unknown or missing state
                // returned earlier and skips this.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // The position, defaulting to 0 when the extra is absent, drives both the bar and
                // the label, in the same units as the duration the bar's maximum was set from.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the "no track" string; non-empty text is
                // blanked while the service is stopped and the shown status is something other
                // than "no track", matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                // The error message replaces the title text and is also kept in statusText for
                // saving.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's current track off the
     * main thread, then redraws the list if any record changed. owner must be assigned before
     * execute, since doInBackground reads it first; onStop cancels the task through the
     * cacheSyncTask field.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio302133 owner;

        @Override protected Object doInBackground(Object... args) {
            boolean changedState = false;

            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false, so onPostExecute redraws nothing.
            if (owner.playlist != null && owner.cacheService != null) {
                // The network and download conditions are read once per run and applied to every
                // item alike.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When another playlist is active, AudioItem.empty() stands in for the current
                    // item. The samePlaylist checks below also keep any item of this playlist from
                    // being treated as current.
                    boolean samePlaylist =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Only when the service holds this playlist is its current item used;
                    // otherwise AudioItem.empty() is compared against.
                    AudioItem currentItem = (samePlaylist
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty());

                    int playlistLength = owner.playlist.size();
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // walk between items rather than after the whole playlist.
                    for (int index = 0; (index < playlistLength) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only items that already have a cache record are reconciled here; the
                            // current-item step further down runs whether or not a record exists.
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is cleared when the cache is
                                    // unavailable or its file is not found in the cache folder.
                                    if (!cacheAvailable || !owner.fileExists(url)) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changedState = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloading allowed, a queued record starts a download for
                                // a cacheable, non-live item, using the same flags as the plain
                                // Download menu entry rather than Download and play's (false,
                                // true).
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changedState = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise. The STOPPED
                            // write above needs isCurrentItem false and this one needs it true, so
                            // one item never gets both; for example, a current item recorded as
                            // STREAMING while the service plays a local file becomes PLAYING.
                            if (samePlaylist && isCurrentItem) {
                                AudioService audioService = owner.audioService;
                                if (audioService.isPlaying()) {
                                    owner.cacheService.setStatus(url,
                                        audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    changedState = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changedState = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the downloaded flags are
                    // checked against the cache availability and files on disk.
                    int playlistLength = owner.playlist.size();
                    for (int index = 0; (index < playlistLength) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!cacheAvailable || !owner.fileExists(url)) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changedState = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            // The flag is boxed for the AsyncTask's Object result type and unboxed again in
            // onPostExecute.
            return new Boolean(changedState);
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter is notified there, and only when doInBackground
         * reported a changed record.
         */
        @Override protected void onPostExecute(Object result) {
            boolean changedState = (Boolean) result;

            if (!isCancelled()) {
                if (changedState) {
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

    private static boolean initialized = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate fills it from StationNames.getDefaultId; the station name it selects is
     * the share text of last resort.
     */
    int stationId = -1;

    /**
     * Carry a ringtone-style request across the write-settings screen and the permission dialog;
     * -1 means no request. pendingSoundType holds one of the REQUEST_PERMISSION_* codes, not a
     * RingtoneManager type.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist on screen; after onServiceConnected finds the service holding the same
     * playlist, this field points at the service's object.
     */
    private Playlist playlist;
    /**
     * True when the resource tracks need expanding through the playlist manager; it decides
     * whether the refresh action exists, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setStatusText, written to the saved state and compared with the "no
     * track" string by the receivers.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast reuses this one toast, setting new text on it for each message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starts as white with its alpha lowered from 0xFF to 0xDF (0xFFFFFFFF ^ 0x20000000 =
     * 0xDFFFFFFF) until applyToolbarTheme replaces both colors.
     */
    private int accentColor = Color.WHITE ^ 0x20000000;
    private int tintColor = Color.WHITE ^ 0x20000000;

    /**
     * serviceBound is set when the connection arrives, serviceBindRequested as soon as bindService
     * is called; onStop unbinds when either is set, so a bind that has not connected yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; it is also kept in the saved state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Each flag gates both the matching context menu entry and the handler for that entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Views looked up lazily. seekBar and titleView are nulled in onStop, and titleView also in
     * playTrackAt, because refreshPlaybackUi treats a null titleView as the cue to rewrite the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * The phase the next blink tick will apply; toggled after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from fetch callbacks runs on
     * the main thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Yields "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause ends up visible; pause shows only when playing is requested
     * and the service holds this playlist. Example: the service playing another screen's playlist
     * gives playing true, the check turns it false, and play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isCurrentPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * -1 means no swatch: the accent then comes from the toolbar theme's primary color, or keeps
     * its old value when the attribute does not resolve. The tint is derived from the accent
     * through getInactiveColor when the theme resolves; the accent colors the buttons and time and
     * title texts, the tint the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * getString returns the default name when the key is absent, so savedMode is non-null whenever
     * prefs is and the playlist or service fallback runs only without prefs; a stored string that
     * is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode = savedMode;
        if (repeatMode == null) {
            repeatMode =
                (playlist != null
                    ? playlist.repeatMode
                    : (audioService != null
                        ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as the default, and
     * the same fallback and the same throw on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode = savedMode;
        if (shuffleMode == null) {
            shuffleMode =
                (playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null
                        ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and then on the service's playlist. The service copy is
     * shuffled only when there is no local playlist or its order differs from the local one, so a
     * copy already in the local order is not shuffled a second time. The key written equals
     * PREF_PLAYLIST_MODE, and the toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist shufflePlaylist = playlist;
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shufflePlaylist.shuffle();
            }
        }
        shufflePlaylist =
            (audioService != null
                ? audioService.getPlaylist()
                : null);
        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !shufflePlaylist.hasSameOrder(playlist)) {
                    shufflePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode through the service's setter and directly to the local playlist, updates
     * the indicator, then writes the key that PREF_REPEAT_MODE names; a null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL, and any other value, use the tint and reset the shuffle icon; SHUFFLE only
     * switches to the accent color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            Drawable drawable = null;
            int color = tintColor;

            switch(shuffleMode) {
                case SEQUENTIAL:
                    color = tintColor;
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    color = tintColor;
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    break;
            }
            if (drawable != null) {
                button.setImageDrawable(drawable);
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the tint with the plain repeat icon, ONE_TRACK the accent with the repeat-one icon,
     * ALL_TRACKS the accent with the plain repeat icon; the filter set last is the one the view
     * keeps.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            Drawable drawable = null;
            int color = tintColor;

            switch (repeatMode) {
                case OFF:
                    color = tintColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;

                case ONE_TRACK:
                    color = accentColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    break;

                case ALL_TRACKS:
                    color = accentColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setColorFilter(ThemeUtils.
                        resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    color = tintColor;
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
            }
            if (drawable != null) {
                view.setImageDrawable(drawable);
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh action view when the menu already exists; otherwise records the request
     * in startProgressOnReady for onCreateOptionsMenu to carry out.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * The pending flag is cleared whether or not the menu exists, so a later menu creation does
     * not restart an animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Each run reposts itself on the seek bar after 1000 ms while the service reports playing, so
     * updates stop on the first tick after playback ends or once seekBar is nulled. A position of
     * -1 is passed to the bar as is and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer timeBlinker =
        new BlinkTimer(new Runnable() {
            // Each run applies the current phase and then flips it, so successive runs alternate
            // the time label between visible and invisible.
            @Override public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = (!blinkVisible);
                }
            }
        });

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again.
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
     * The view is looked up only while the cached reference is null; if the layout lacks it, the
     * call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The text is stored even when the title view cannot be found, so the saved state and the "no
     * track" comparisons still see it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * False without a service or a local playlist; otherwise Playlist.isSameAs decides, not
     * reference equality.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null &&
            (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so true is returned there
     * without asking the system.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * False for a null or empty url or without a bound cache service; otherwise true only when the
     * cache service's path for that url exists on disk. CacheSyncTask calls this off the main
     * thread.
     */
    private boolean fileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getFilePath(url)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // Both callers store newPlaylist in the playlist field first, so this compares the
                // service's playlist with the new one; when they match, index recovery is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while the new playlist has the track the service
                    // is on at that index. Otherwise the track is searched in the new playlist,
                    // first by item, then by URL. If the result is -1 or not a valid index, the new
                    // playlist keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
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
                // The service's playback state is copied onto the new playlist whenever the
                // service held a playlist, before the service is given it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The request is stored first, then a dialog explains it. OK opens the system's write-settings
     * screen for this package, and onActivityResult continues with the stored values; Cancel, any
     * other button or backing out clears them.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                Audio302133.this.startActivityForResult(intent,
                                    REQUEST_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Three outcomes: permission already held runs setAsSound at once and clears the stored
     * request; a needed rationale shows a dialog before the system request; otherwise the system
     * request is made directly. The request code is the REQUEST_PERMISSION_* value, so
     * onRequestPermissionsResult knows the sound type; for example
     * REQUEST_PERMISSION_NOTIFICATION, 2, leads to TYPE_NOTIFICATION.
     */
    private void requestStoragePermissionFor(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSoundType still holds the soundType stored above, so
                                    // it serves as the request code.
                                    ActivityCompat.requestPermissions(Audio302133.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio302133.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        } else {
            switch (soundType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because this path finishes at once; the other paths are cleared by
            // their dialog or by onRequestPermissionsResult.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, not a live stream,
     * then telephony for ringtones. Each failure shows a long toast. SetRingtoneService does the
     * work with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        final String mountedState = Environment.MEDIA_MOUNTED;

        if (mountedState.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index out of range yields null and the "could not get item" toast instead of
                // an exception.
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type travel as extras;
                    // SetRingtoneReceiver gets the outcome as a broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by back or by
     * touching outside.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds an expander without track resources but with the current modes and this class name,
     * stores it in the manager's static slot, then passes the four track resource array ids, the
     * file name and the save-after-expanding flag as extras. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio302133_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302133/playlist_785424_703316_302133";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio302133_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio302133_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio302133_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio302133_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio302133_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Modes are kept in this file shared by name, while list position and playback state go to the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is stored in the manager's static slot before the SAVE request is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.action.SAVE",
            null, this, Audio302133_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio302133_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed as given; callers use 86,400,000 ms (24 × 60 × 60 × 1000, one day) or
     * 0 when a track info dialog has to be restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.action.LOAD",
            null, this, Audio302133_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved as "listIndex" (0 by default). With refreshPending, track 0 starts when the
     * service is stopped, or paused on a different playlist, and the flag is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302133);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible; playback state and current
     * index are added only when a playlist exists. Nothing is written without a layout manager.
     */
    private void savePlaylistState() {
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

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The local index is set first; the item is read through the adapter, and without an adapter
     * item or a service nothing else happens. Otherwise the service gets this playlist with
     * autostart off and the play action carries TRACK_INDEX; nulling titleView makes the next
     * refreshPlaybackUi rewrite the title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // When not bound, binding is requested and the connection callback refreshes the UI;
            // when bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reads the service through the binder's serviceRef. A service with a missing or empty
        // playlist receives the local one; a service holding the same playlist has its object
        // adopted here and by the adapter, so both edit one instance; a different playlist is left
        // alone. A pending refresh then starts track 0.
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection the cache service is switched to this screen's cache file,
        // "Audio302133_cache.dat".
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio302133_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private CacheLoadTask pendingCacheTask;

    private MenuItem refreshMenuItem;

    /**
     * The fetch in flight for the track info dialog; callbacks compare their item with
     * pendingItem, so clearing both makes late results be ignored.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is meant to be up; saved and restored so it survives recreation,
     * and cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    int trackInfoScrollY;

    /**
     * Texts shown by onPrepareDialog; kept in fields so onSaveInstanceState can restore the dialog
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; parcelled as "GettingTrackInfo" so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * The url of the last stream whose metadata fetch failed, or "" for a null url; a live stream
     * with this same uri skips fetching and shows its info without server data.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;

    /**
     * A pure check that changes nothing: true only for a non-null html that differs from
     * lastBadHtml. Example: lastBadHtml "u1" and an item uri "u1" give false.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * With a title, the parts are: the title, then artist, album and year in parentheses (comma
     * separated, empty parts skipped), then the URL after a space. Example: title "Song", artist
     * "Ann", no album, year "1999" and no URL gives "Song (Ann, 1999)". Without a title, only the
     * URL is used. A non-empty result goes through the listening_to string; an empty one is "".
     */
    private String formatItemLabel(AudioItem item) {
        String label = "";

        if (item != null &&
            item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            label = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                label += " (";
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += ", " + album;
                    }
                    if (hasYear) {
                        label += ", " + year;
                    }
                } else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        label += ", " + year;
                    }
                } else if (hasYear) {
                    label += year;
                }
                label += ")";
            }
            if (item.isShareable()) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.uri;
            }
        } else {
            if (item != null &&
                item.uri != null && (item.uri.length() > 0)) {
                label = item.uri;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Clears the pending fetch at once so any later callback is dropped, then on the main thread
     * closes the progress dialog and fills the info fields. Artist, album and year are always
     * blank here; the description comes from the item and the scroll offset restarts at 0.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: item title "Radio", song "Tune" and separator "\n" give
                        // "Radio\n\nTune".
                        trackInfoTitle = (result.getSongTitle().length() > 0
                            ? (item.title + lineSeparator +
                                lineSeparator + result.getSongTitle())
                            : item.title);
                        // The server block is five lines: online or offline status from a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                            getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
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

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * List position and playback state are saved on every pause.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's stored status is checked again: EXPANDED rebuilds by
     * expansion, SAVED reloads from file accepting data up to one day old, and any other status
     * does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Audio302133_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The info dialog's scroll offset is read live and saved only while the dialog shows and its
     * scroll view exists; otherwise the key is absent and restores as 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The setters write the same strings as literals, so these values and those literals must stay
     * identical.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The one file name used for loading, saving and expanding this screen's playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio302133_playlist.json";

    /**
     * Used both as permission request codes and as the stored sound type;
     * onRequestPermissionsResult and requestStoragePermissionFor map each back to a
     * RingtoneManager type.
     */
    private final static int REQUEST_PERMISSION_RINGTONE = 1;
    private final static int REQUEST_PERMISSION_NOTIFICATION = 2;
    private final static int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Inflates the controls, wires their listeners, sets up the list and restores saved state,
     * then obtains the playlist. With the manager idle, an expandable set is loaded from file and
     * a plain set is built straight from the resource arrays; with the manager busy, its broadcast
     * delivers the playlist later.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302133_activity_title);

        ViewStub stub =
            (ViewStub) findViewById(R.id.music_controls);
        {
            // A stub that fails to inflate is hidden rather than left in the layout.
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(ViewStub.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoredTrackInfo = false;

        // The receivers are not registered yet, so state is restored into fields before any
        // broadcast can use them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A parcelled pending item means a fetch was interrupted, which later selects the
                // zero max age for loading.
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Always cleared on creation, so no automatic start of track 0 is carried over.
        refreshPending = false;

        if (!Audio302133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio302133_track_types,
                    R.array.Audio302133_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog was showing or pending, otherwise
                // 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoredTrackInfo
                    ? 0L
                    : 24L * 60L * 60L * 1000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302133/playlist_785424_703316_302133";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio302133_track_files,
                    R.array.Audio302133_track_titles, R.array.Audio302133_track_descriptions,
                    R.array.Audio302133_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                // The plain set is built here on the main thread without the manager, and the list
                // shows it at once.
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; on
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio302133_track_types,
                        R.array.Audio302133_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu may not exist yet, in which case startRefreshAnimation only sets
            // startProgressOnReady.
            if (Audio302133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The theme colors apply until onToolbarSwatchReady delivers a swatch.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * The share entry is pinned to the toolbar with its icon or removed; the refresh entry stays
     * only when needRefreshAction is set, and an animation requested before the menu existed is
     * started now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens, so it follows changes made with the indicator buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void onUserLeaveHint() {}

    /**
     * A color of -1 leaves the controls' background alone; the accent is passed on, where -1
     * selects the theme colors.
     */
    @Override protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout layout;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch still running is cancelled so no dialog is posted after destruction.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it; OK and cancel clear showingTrackInfo. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so the next showDialog builds a
     * new one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each info section shows its heading, divider and text only for a non-empty value and hides
     * all three otherwise; the title falls back to the "no title" string. Preparing the progress
     * dialog starts the fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        View line;

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the view has laid
                                // out the new text.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream is fetched from its server unless its uri is the last one that
                    // failed, in which case the info shows at once without server data.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataCallback callback = new MetadataCallback(item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(item);
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio302133TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is closed and a toast says so.
                    if (handler != null) {
                        handler.post(new Audio302133TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Refresh saves the list position before rebuilding. Shuffle entries leave handled false, so
     * their result is whatever the base class returns; repeat entries count as handled only when a
     * playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text, unless it is the "no track" string, followed
            // by the current item's URL when shareable. Without a prepared service, the local
            // current item is formatted with formatItemLabel, and the station name is the last
            // resort.
            case R.id.share:
                String label = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        label = formatItemLabel(playlist.getCurrentItem());
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);
                handled = true;
                break;

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Play hands the service this playlist and starts at the local current index, 0 without a
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * only the local index moves and the rows are redrawn, without starting playback.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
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
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
                // Toggles between the two modes, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with telephony.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 goes to the base class; otherwise the item id is the track index and the group id
     * picks the action. Only Play and Download and play count as handled for analytics, but every
     * handled group returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case -1:
                return super.onContextItemSelected(item);
        }

        boolean handled = false;
        int index = item.getItemId();
        int groupId = item.getGroupId();

        switch (groupId) {
            case 18:    /* Seek to beginning */
                // Resets the progress to 0: on the playing track the service also seeks to 0 with
                // autostart off; on another track only the cache record is reset, which needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if ((playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 16:    /* Pause */
                // Pause and Stop act only on the service's current track of this playlist; for any
                // other row they do nothing.
                if (audioService != null && playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:    /* Stop */
                if (audioService != null && playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 15:    /* Play */
            case 14:
                playTrackAt(index);
                handled = true;
                break;

            case 11:    /* Download and play */
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null && playlistItem.isCacheable()
                            && !playlistItem.type.isLiveStream()) {
                        // Uses the bound cache service directly, or starts it with a DOWNLOAD
                        // intent when not bound; AUTOPLAY true is what distinguishes this from
                        // plain Download.
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        handled = true;
                    }
                }
                break;

            case 12:    /* Download */
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null && playlistItem.isCacheable()
                            && !playlistItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 6:     /* Track info */
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is prepared.
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 13:    /* Cancel */
               if (playlist != null && cacheService != null) {
                   AudioItem playlistItem = playlist.getItem(index);

                   if (playlistItem != null) {
                       cacheService.cancelDownload(playlistItem.uri);
                   }
               }
               break;

            case 19:    /* Delete file */
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // The chain is write-settings permission first, then storage permission, then
            // setAsSound; each step that needs a screen or dialog stores the request and resumes
            // from its result callback.
            case 1:     /* Set as ringtone */
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2:     /* Set notification sound */
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;

            case 3:      /* Set alarm sound */
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                }
                break;

            case 4:     /* Share */
                if (shareEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // An empty label falls back to the station name, so the share text is
                            // never empty.
                            shareText = formatItemLabel(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio302133.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio302133.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (handled) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302133_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds both services once per start, registers the three receivers, and refreshes the
     * controls from whatever service state is already known.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound only together with the playback service, and onStop
            // releases both under the same condition.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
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
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels cache
     * syncing, releases both services and all receivers, stops the blinker with the time label
     * left visible, and drops cached views so the next start looks them up again.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio302133_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The seek bar is looked up on every call and enabled only while the service holds this
     * playlist. When prepared, its maximum is the duration, the position and total time are shown
     * (a duration of -1 shows "0:00"), and progress updates start while playing; when not
     * prepared, it sits at 0.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // label follows the thumb either way.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * setAsSound reads the stored track index before it is cleared; the stored request is cleared
     * for every request code, including ones passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is stored, the
     * storage permission step follows; otherwise the stored request is discarded.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionFor(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A result is used only while a fetch is pending for the same item. A late result for a
     * cancelled or replaced request is dropped. A failed fetch stores its stream's url, or "" for
     * null, in lastBadHtml.
     */
    private class MetadataCallback implements MetadataFetchTask.DownloadListener {
        private AudioItem item;

        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override public void onResult(final DownloadResult result) {
            finished(result, null);
        }

        @Override public void onError(final String url, final int code) {
            finished(DownloadResult.empty(), url);
        }

        void finished(final DownloadResult result, final String url) {
            if (pendingTask != null && pendingItem != null) {
                if (item.matches(pendingItem)) {
                    if (result == null || result == DownloadResult.empty()) {
                        lastBadHtml = (url != null
                            ? url : "");
                    }
                    // showTrackInfo clears pendingTask and pendingItem itself, so a second
                    // callback for the same request is ignored.
                    showTrackInfo(item, result);
                }
            }
        }
    }

    /**
     * Uses the same pending-item guard as MetadataCallback but clears the pending fields itself
     * before posting; the dialog gets artist, album and year from trackInfo, or empty strings when
     * it is null, and no server block.
     */
    private class TrackInfoCallback implements com.valmelia.wsfdffghhfff.TrackInfoCallback {
        private AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override public void onTrackInfo(final TrackInfo trackInfo) {
            if (pendingTask != null && pendingItem != null) {
                if (item.matches(pendingItem)) {
                    pendingTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = item.title;
                                trackInfoArtist = (trackInfo != null ? trackInfo.artist : "");
                                trackInfoAlbum = (trackInfo != null ? trackInfo.album : "");
                                trackInfoYear = (trackInfo != null ? trackInfo.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }
}
