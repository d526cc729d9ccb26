/*
 * Shows a list of audio tracks and lets the user play, pause, skip, shuffle and repeat them
 * through a bound playback service, with per-track actions for setting ringtones and alarm or
 * notification sounds, sharing, downloading to a cache and viewing track info. onStart binds the
 * playback and cache services and registers three broadcast receivers, and onStop releases them
 * again. The playlist is either built directly from string-array resources or loaded and expanded
 * by a separate playlist manager service, which hands its result back through a static holder and
 * announces it by broadcast. The activity's playlist and the service's playlist are reconciled
 * whenever either changes, while shuffle and repeat modes live in shared preferences and are read
 * back from there. Track info is fetched by a background task chosen by track kind, behind a
 * managed progress dialog, then shown in a managed info dialog whose contents survive recreation
 * through the saved instance state.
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

import com.valmelia.wsfdffghhfff.AudioService.PlaybackState;
import com.valmelia.wsfdffghhfff.CacheItem.CacheState;
import com.valmelia.wsfdffghhfff.Playlist.AdvanceReason;
import com.valmelia.wsfdffghhfff.Playlist.ExpandMode;
import com.valmelia.wsfdffghhfff.Playlist.PlaylistExpander;
import com.valmelia.wsfdffghhfff.Playlist.RepeatMode;
import com.valmelia.wsfdffghhfff.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio302035 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog
     * renders the trackInfo fields, and each preparation of the processing dialog starts a fetch
     * for gettingTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROCESSING = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the sound types are also used as permission request codes
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 3;
    private static final int SHARE_TYPE = 4;
    private static final int TRACK_INFO_TYPE = 6;
    /**
     * These action groups are handled in onContextItemSelected, but onCreateContextMenu only adds
     * the track info, ringtone, notification, alarm and share entries.
     */
    private static final int DOWNLOAD_AND_PLAY_TYPE = 11;
    private static final int DOWNLOAD_TYPE = 12;
    private static final int CANCEL_DOWNLOAD_TYPE = 13;
    /**
     * onContextItemSelected treats group 15 exactly like this group and plays the track at the
     * item's position.
     */
    private static final int PLAY_TYPE = 14;
    private static final int PAUSE_TYPE = 16;
    private static final int STOP_TYPE = 17;
    private static final int RESTART_TYPE = 18;
    private static final int DELETE_TYPE = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
     * share actions use the station name as fallback text when a track yields no text.
     */
    int stationId = -1;
    /**
     * Remember which sound type and list row a ringtone, notification or alarm request is for
     * while permission dialogs or the settings screen are open; -1 in both means nothing is
     * pending, and each exit path (cancel, deny, completion) resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors for the control bar; applyToolbarColors replaces both, using the active color
     * for buttons and times and the inactive color for shuffle and repeat indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives, so onStart does not bind twice and onStop unbinds even when the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked twice: when the context menu is built and again when one of its
     * items is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text written to the track title view; it is saved and restored with the instance state,
     * and the service receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Flipped on each blink tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the track info
     * callbacks use it to show dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list shown by the adapter; after the service connects it may be the very same object the
     * service plays from, so index and state changes are then shared.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the options menu is built, and also when the refresh item is removed because
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, the first of onServiceConnected or refreshList that can
     * act on it plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    @SuppressWarnings({"InternalProtected", "UnusedDeclaration", "CanBeFinal"})
    protected RecyclerView recyclerView;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Cache
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    // Dialogs

    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied when the description is
     * shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the processing dialog is up, and saved so a
     * recreated activity restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it may be read and written from different threads; isNewHtml
     * compares a track URL against it, and an equal URL makes live streams skip the metadata
     * fetch.
     */
    volatile String lastBadHtml;

    private boolean configChanging;

    @SuppressWarnings("NullableProblems")
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceRef, so the activity calls its
            // methods directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Bar, times and buttons can only be filled in now that the service is reachable.
            updateSeekBar();

            // If the service was already paused when the activity binds, the elapsed time starts
            // blinking just as it does on a Paused broadcast.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                // Start flashing textview
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The audioService check repeats the state just assigned; the block only depends on a
            // playlist having been built or loaded before the connection arrived.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service without a list adopts the activity's list without starting playback;
                // startIndex and autostart are reset so nothing plays by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists hold the same tracks, the activity switches to the service's
                    // object so the adapter shows the service's current track and state rather
                    // than a separate copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Covers the case where the playlist was ready before the service connected;
                // refreshList handles the opposite order.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from preferences, because the lines above
            // may have swapped the playlist object.
            syncPlaylistState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; the activity uses it for direct download, delete,
     * cancel and progress calls and falls back to intents when it is missing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects this activity's own cache data file as soon as the service is reachable,
            // before any download or delete call is made through it.
            cacheService.switchCache("Audio302035_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared with the connection so a later bind does not reuse a stale load task.
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view's visibility; start is called when playback is paused
     * and stop is always paired with making the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while the service reports playing, so the loop ends
            // by itself on pause or stop and is restarted by updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // -1 means the service has no position; the bar is given that raw value while
                    // the text falls back to "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the bar view itself, so it goes through the UI thread's queue.
                        seekBar.postDelayed(Audio302035.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text as title plus any album, artist and year in parentheses. For
     * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
     * Remote items get their URL appended after a space. An item without a title uses its URL
     * alone; with neither, an empty string is returned.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts are used, joined by ", ": album "A" and year "2001" without
                // artist give " (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlaying = title;

                // Shareable items get their URI appended so the shared text carries a link.
                if (currentItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            } else {
                // Without a title the URI stands alone, and nothing about album, artist or year is
                // added.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        // The result is either empty or wrapped in the listening_to format string; callers treat
        // empty as "no text" and substitute the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the request, then either sets the sound at once when external-storage write access is
     * held or asks for it; the sound type doubles as the permission request code, so
     * onRequestPermissionsResult knows which kind of sound to set.
     */
    private void checkStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // Setting a sound needs both this runtime permission and the system write-settings grant,
        // which onContextItemSelected checks first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier refusal, so a dialog explains why
            // the permission is needed before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The same listener serves both dialog buttons; only OK goes on to the system
                // permission prompt, and every other outcome drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType, set above, is the request code, which lets the
                                // result callback pick the matching RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio302035.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, so the system prompt is shown directly with the sound
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the activity's type maps to the platform constant, e.g.
            // NOTIFICATION_SOUND_TYPE (2) becomes RingtoneManager.TYPE_NOTIFICATION; any other
            // type sets nothing.
            switch (type) {
                case RINGTONE_TYPE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits for a callback here, so the pending request is cleared straight away.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent managerIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.LOAD",
                null,
                this,
                Audio302035_PlaylistManager.class);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302035_playlist.json");
        // Age limit in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Started rather than bound, so the load carries on independently of this activity's
        // lifecycle.
        startService(managerIntent);
    }

    /**
     * Fills the trackInfo fields rather than views; onPrepareDialog reads them when the info
     * dialog is shown, and onSaveInstanceState keeps them across recreation.
     */
    private void showTrackInfo(AudioItem item, DownloadResult stats) {
        String lineSeparator = System.getProperty("line.separator");
        String title;
        String shoutcast = "";

        // No stats, or stats identical by reference to DownloadResult.empty(), means just the item
        // title and no stream section.
        if (stats == null || stats == DownloadResult.empty()) {
            title = item.title;
        } else {
            // A reported song title goes two line breaks below the item title, e.g. "Radio" then a
            // blank line then "Current song".
            if (stats.getSongTitle().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                title = item.title;
            }

            // Stream section lines: online or offline (by non-zero status), current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                        getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, stats.bitrate);
        }

        trackInfoTitle = title;
        // Cleared on every call so values from a previously shown track cannot reappear;
        // onPrepareDialog hides sections whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        // Description comes from the item, not from the fetched stats.
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the track info callbacks: it clears the fetch state, then posts the dialog
     * switch so it runs on the UI thread even when called from elsewhere.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult stats) {
        // Clearing these first stops a recreated activity from restarting a fetch that has already
        // finished.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The processing dialog is removed rather than dismissed, so the next
                    // showDialog builds it again and its preparation starts a new fetch.
                    removeDialog(DIALOG_PROCESSING);

                    showTrackInfo(item, stats);
                    // A newly shown dialog starts at the top; only restored dialogs reuse a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is present and tints it active; SEQUENTIAL and any other
     * mode set the plain shuffle drawable and tint it inactive.
     */
    private void setShuffleIcon(ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, then to the service's list, updates the
     * indicator, persists it under PLAYLIST_MODE for getShuffleMode to read back, and shows an
     * optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // Turning shuffle on reorders the activity's list at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the activity's;
            // when both are the same object it was just shuffled above and is not shuffled again.
            // With no activity list it is always shuffled.
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        // Indicator follows the requested mode even when neither list exists yet.
        setShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; button clicks pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable tinted inactive; ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, both tinted active.
     */
    private void setRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the repeat mode to the service first, then to the activity's list, redraws the
     * indicator, persists it under REPEAT_MODE for getRepeatMode, and shows an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        setRepeatIcon(mode);

        // Preferences are the source of truth for the mode; the playlist fields are overwritten
        // from them whenever a playlist is loaded.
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
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this activity's playlist, otherwise play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = false;

        // A service playing some other list counts as not playing here, so play is shown.
        if (playing) {
            playingThisPlaylist = isPlayingThisPlaylist();
        }

        // Buttons are looked up lazily because the control bar comes from a ViewStub inflated in
        // onCreate.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static and given the activity explicitly so the background CacheSyncTask can call it; true
     * only with a bound cache service, a non-empty URI and an existing file at the service's path
     * for that URI.
     */
    private static boolean isCachedFile(Audio302035 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; for live streams a false result shows the
     * dialog with empty stats instead of fetching metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Since Android M, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give; this stores the request and offers to open that screen for
     * this package.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // OK keeps the pending request for onActivityResult; cancel or any other button drops it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // The result comes back under REQUEST_WRITE_SETTINGS, where
                        // canWriteSettings is checked again.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };

        // Backing out of the dialog clears the pending request as well.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on the
     * track it is already on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The service's list no longer equals the activity's old one: when the new list is
                // not the same either, the service is playing something unrelated and keeps its
                // own list.
                if (!servicePlaylist.matches(playlist)) {
                    // When matching, the service's current track is located in the new list below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only when the item at it is the service's current
                    // item. Example: the service is on index 3, but the new list gained a track
                    // before it, so the item now sits at 4; the check fails and indexOf finds 4.
                    if (index == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by URI, so an item whose other fields
                            // changed between loads is still found.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the adapter shows
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service had a list, so the service always ends up with
            // the new list unless the early return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace one another instead of queuing; empty or null
     * text shows nothing.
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
     * Derives the control colors from a toolbar color and tints the control bar; white means "use
     * the toolbar theme's primary color", and with no toolbar theme the previous active color
     * stays.
     */
    private void applyToolbarColors(int color) {
        // White means: take the color from the toolbar theme
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Example: with a toolbar theme, white becomes that theme's primary color; any
                // other value, such as a swatch title color, is used unchanged.
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // Start with the active color
        this.inactiveColor = this.activeColor;

        // Override inactive color if using a theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // With a theme, the inactive color is computed by ThemeUtils from the theme and the active
        // color; without one, inactive equals active and the indicators look the same in both
        // states.
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Active color applies to the controls and text
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view!=null) { view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); }

        view = (ImageView)findViewById(R.id.pause);
        if (view!=null) { view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView!=null) { textView.setTextColor(this.activeColor); }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView!=null) { textView.setTextColor(this.activeColor); }

        view = (ImageView)findViewById(R.id.prev);
        if (view!=null) { view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); }

        view = (ImageView)findViewById(R.id.next);
        if (view!=null) { view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive tint; setShuffleIcon and setRepeatIcon retint
        // them for the current modes.
        if (view!=null) { view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view!=null) { view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView!=null) { textView.setTextColor(this.activeColor); }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound after
     * checking, in order, that external storage is mounted, a playlist exists, the row holds an
     * item, the item is not a live stream and, for ringtones, the device is a phone. Each failed
     * check shows a long toast.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        // The service needs external storage, so an unmounted or read-only state stops here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    // Live streams have no fixed file that could become a sound.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones make no sense on a device without telephony; notification and
                        // alarm sounds are still allowed there.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, its playlist folder and the platform sound type go in as
                            // extras; the activity registers for the RINGTONE_SET and ERROR
                            // broadcasts from that service.
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and keeps it until the next lookup is needed; a missing view is
     * silently skipped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes a row current and starts playing it through the service, giving the service this
     * activity's list and binding first when not yet bound; without a service or an item at that
     * row nothing is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is moved even when playback cannot start, so the row is still
            // highlighted.
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist; onCreate sets it before any click or menu callback can
        // arrive.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (selectedItem != null) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Start AudioService
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The track index goes with the play intent; startIndex is reset so the intent
                // alone decides which track plays.
                playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
                // Starting the service, not just binding it, keeps playback going after the
                // activity unbinds in onStop.
                startService(playIntent);

                // Dropping the cached title view makes updateSeekBar fetch the new now-playing
                // text, since it sets the title only when this reference is null.
                trackTitleView = null;

                // When unbound, binding now makes onServiceConnected call updateSeekBar; when
                // bound, the controls are refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; onStop does not clear this reference, so the blink
     * timer keeps its view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toast messages; setSound only
     * passes the three supported types.
     */
    private String getTypeName(int type) {
        int messageId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            // Any other type throws, so setSound must not be called with values outside ringtone,
            // notification and alarm.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    private void setTrackTitle(String title) {
        // Stored before the view update so statusText holds the text even when the view is
        // missing; it is saved and restored with the instance state.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service: an empty shell
     * playlist carrying the id and current modes is placed in the manager's static slot, and the
     * intent names the resource arrays to fill it from.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio302035_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio302035/playlist_785424_703316_302035";
        expander.expandMode = ExpandMode.AUTOMATIC;
        // Modes come from preferences so the expanded list honours what the user chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager picks up this shell playlist from its static slot, not from the intent.
        Audio302035_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302035_track_files);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302035_track_titles);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302035_track_descriptions);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302035_track_types);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302035_playlist.json");
        // Asks the manager to save the result, so the PLAYLIST_EXPANDED handler does not have to
        // request a save itself.
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, restores the last scroll row, then consumes any
     * pending auto-play; nothing happens before onCreate has set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) { return; }

        // The adapter is created on first use and reused afterwards, so its row layout and
        // listeners are set only once.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio302035));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // The row comes from the activity's own preferences, written by savePosition, defaulting
        // to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending auto-play: a stopped service plays track 0; a paused service is left paused only
        // when it holds this same list, otherwise track 0 plays; a playing service is left alone.
        // The flag is cleared in every case.
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Indicators follow the persisted modes, not the playlist fields.
     */
    private void syncPlaylistState() {
        setShuffleIcon(getShuffleMode());
        setRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio302035_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of the activities that can act as parent, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Reachability is decided by the shared checker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Back from the system write-settings screen: with the grant, the pending request moves on to
     * the storage permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set; if a cancel already cleared them there is
                // nothing to resume.
                if (pendingType != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        // Always passed on so other request codes reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks: play, pause and stop go to the service by intent; previous and next
     * either drive the service or just move the local cursor; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this activity's list, replacing whatever it
                    // was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start AudioService
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes from the list's current track, or track 0 when there is no playlist.
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            playlist!=null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with play intents here and in onStart.
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list the service changes track; otherwise only the
                // highlighted row moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Redrawn with notifyDataSetChanged so the new current row is highlighted.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: a service-driven skip or a local cursor move.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // A MANUAL advance moves the cursor; how it treats repeat and shuffle is
                        // up to Playlist.
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts
                // as on and is switched off.
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each context item carries the list position as its item id and the action as its group id;
     * sound actions go through the permission chain, playback actions through the service, and
     * cache actions through the cache service or its intents.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        // An id of -1 is not a row and goes to the superclass.
        if (pos == -1) { return super.onContextItemSelected(item); }

        Intent intent;
        int type = item.getGroupId();

        switch (type) {
            // Write-settings access is checked before storage permission; when missing, the
            // request waits for the settings screen and resumes in onActivityResult.
            case RINGTONE_TYPE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RINGTONE_TYPE, pos);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE, pos);
                    }
                }
                break;
            }

            case NOTIFICATION_SOUND_TYPE: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(NOTIFICATION_SOUND_TYPE, pos);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_TYPE, pos);
                    }
                }
                break;
            }

            case ALARM_SOUND_TYPE: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(ALARM_SOUND_TYPE, pos);
                    } else {
                        requestWriteSettings(ALARM_SOUND_TYPE, pos);
                    }
                }
                break;
            }

            // Plays the row just as a tap on it does.
            case PLAY_TYPE:
            case 15: {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this list and the row is its current
            // track, so a menu on another row does nothing.
            case PAUSE_TYPE: {
                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case STOP_TYPE: {
                if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Restart puts the track back to the start: a playing current track seeks to 0 and its
            // stored progress is reset; any other track only has its stored progress reset, which
            // needs the cache service.
            case RESTART_TYPE: {
                if (audioService != null &&
                        playlist != null) {
                    boolean progressReset = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }
                        progressReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            progressReset = true;
                        }
                    }

                    // Rows are redrawn only when something was reset, so they reflect the new
                    // progress.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the action is silently ignored.
            case CANCEL_DOWNLOAD_TYPE: {
                if (playlist!=null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Only cacheable, non-live items can be downloaded; with the service bound the call is
            // direct, otherwise an intent starts it with AUTOPLAY true so playback starts after
            // the download.
            case DOWNLOAD_AND_PLAY_TYPE: {
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Delete removes the cached copy, directly or by intent when the cache service is not
            // bound.
            case DELETE_TYPE: {
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Like download-and-play but with AUTOPLAY false.
            case DOWNLOAD_TYPE: {
                if (playlist!=null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    selectedItem.uri);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Info is fetched lazily: storing the item and showing the processing dialog makes
            // onPrepareDialog start the fetch matching the item's kind.
            case TRACK_INFO_TYPE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackInfo = selectedItem;
                        showDialog(DIALOG_PROCESSING);
                    }
                }

                break;
            }

            // Builds share text from the row's item, falling back to the station name when that
            // text is empty, and opens the system share sheet.
            case SHARE_TYPE: {
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);

                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);

                            // getNowPlayingText returns "" only for an item with neither title nor
                            // URI.
                            if (nowPlaying.length()==0) {
                                nowPlaying = getString(R.string.listening_to,
                                                       StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires its clicks, sets up the list, restores saved state, then
     * either starts a background load of the playlist or builds it at once from resources, before
     * setting the volume stream, content ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302035_activity_title);

        // The controls come from a ViewStub, so they exist only after inflate; every later lookup
        // of them happens after this point.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Nothing was inflated; hide the ViewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View view = findViewById(R.id.prev);
        if (view!=null) { view.setOnClickListener(this); }

        view = findViewById(R.id.next);
        if (view!=null) { view.setOnClickListener(this); }

        view = findViewById(R.id.indicator_shuffle);
        if (view!=null) { view.setOnClickListener(this); }

        view = findViewById(R.id.indicator_repeat);
        if (view!=null) { view.setOnClickListener(this); }

        // The layout must contain this RecyclerView; the next lines call it without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Done before any share action can need a station name.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean fetchingTrackInfo = false;
        // Keys here must match onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spelled "LastBad7Html" in both places; changing one alone loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress item means a fetch was interrupted; the load below then uses a
            // zero age.
            fetchingTrackInfo = gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored flags decide whether the refresh item and its animation come back.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do we have playlist data yet?
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, this activity decides how the
        // playlist is obtained.
        if (!Audio302035_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                         R.array.Audio302035_track_types,
                                        R.array.Audio302035_track_files);
            // Expandable playlists come from the saved JSON file, and the refresh action is kept
            // so the user can rebuild them.
            if (playlistExpandable) {
                needRefresh = true;

                // Load with a one-day maximum age, or without one while track info is shown or fetched
                loadPlaylist(
                         !showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list fills without waiting for a broadcast.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio302035/playlist_785424_703316_302035";

                PlaylistExpander trackExpander = expander.withResources(this,
                                        R.array.Audio302035_track_files,
                                        R.array.Audio302035_track_titles,
                                        R.array.Audio302035_track_descriptions,
                                        R.array.Audio302035_track_types);
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                // Modes come from preferences, matching the expanded path.
                playlist = trackExpander.build();

                // Also consumes autoPlayPending, which onCreate has just cleared, so no auto-play
                // starts here.
                refreshList();
            }
        } else {
            // Loading or expanding in the background
            if (savedInstanceState == null) {
                // Chained assignment: on a fresh start both flags get the expandability result;
                // after recreation they come from the bundle instead.
                playlistExpandable =
                needRefresh = Playlist.isExpandable(this,
                                               R.array.Audio302035_track_types,
                                               R.array.Audio302035_track_files);
            }

            // Set up refresh animation if re-expanding
            if (Audio302035_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the starting rotation is recorded.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White means "take the colors from the toolbar theme"; onToolbarSwatchReady later applies
        // the swatch title color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing by button or by cancel clears the flag, so a
                                        // recreated activity does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }

            // Indeterminate spinner shown while the info task runs; cancelling it stops the task
            // and removes the dialog so the next request builds a fresh one.
            case DIALOG_PROCESSING: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is done when no task was ever started, e.g. after an immediate
                        // fallback.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROCESSING);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items by the current flags and starts a refresh
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, share is always shown as a toolbar action with the share icon.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists; a null refreshItem makes
        // startRefreshAnimation remember the request instead.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) { startRefreshAnimation(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropped so nothing saved later restarts a fetch.
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Options menu handling; items not marked handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll row is saved first so refreshList can return to it after the expanded
            // list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Share text prefers the service's now-playing text and falls back to the current list
            // item, then to the station name.
            case R.id.share: {
                String nowPlaying = "";

                // Only a prepared service has meaningful now-playing text.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is never shared.
                    if (nowPlaying!=null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }

                    // Example: text "Song" and a shareable item with URI "u" give the listening_to
                    // text for "Song", followed by a space and "u".
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) { nowPlaying += " "; }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    // Without a prepared service, the list's current item supplies the text, if
                    // there is one.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text from both sources falls back to the station name.
                if (nowPlaying==null || nowPlaying.length()==0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop always counts as handled, even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            // Not one of our menu items; maybe it's from a super class
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll row, playback state and current track each time the activity leaves the
        // foreground.
        savePosition();

        configChanging = false;
    }

    /**
     * Runs before every display of a managed dialog: the info dialog gets its text from the
     * trackInfo fields, and the processing dialog starts the background task that will later
     * produce them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo) { return; }
            if (trackInfoView == null) { return; }

            // An empty title shows the track_has_no_title string instead.
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artist != null) { artist.setVisibility(View.GONE); }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (album != null) { album.setVisibility(View.GONE); }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (year != null) { year.setVisibility(View.GONE); }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView)trackInfoView
                                                            .findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied only in the description branch.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old height.
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
            }
        } else if (id == DIALOG_PROCESSING) {
            // The task is chosen by item kind: live stream metadata, a bundled asset, or a remote
            // file.
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean isNew = isNewHtml(item.uri);

                    // A stream whose URL equals lastBadHtml goes straight to the dialog with empty
                    // stats, without contacting the server.
                    if (!isNew) {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    } else {
                        gettingTrackInfo = item;
                        // The listener gets the activity and item so the task's result can reach
                        // showTrackInfoDialog.
                        TrackLoadListener listener = new TrackLoadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else {
                    // Files share one success handler; only the task and its input differ.
                    gettingTrackInfo = item;
                    TrackInfoSuccessHandler callback =
                                new TrackInfoSuccessHandler(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set, e.g.
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and a fallback task is posted
                            // instead of a background task.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        // Any other non-stream item is treated as remote and fetched by its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item, e.g. a processing dialog restored without one, an error task is
                // posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any non-sequential mode checks the "on" entry.
                MenuItem mode = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) { mode.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                // Defaults to "off" for any repeat mode the switch does not list.
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: { modeId = R.id.repeat_mode_off;break; }
                    case ONE_TRACK: { modeId = R.id.repeat_mode_single;break; }
                    case ALL_TRACKS: { modeId = R.id.repeat_mode_all;break; }
                }

                MenuItem mode = subMenu.findItem(modeId);
                if (mode != null) { mode.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by checkStoragePermission, so a grant goes
     * straight to setSound for the row remembered in pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the first result is looked at, since a single permission is requested; an empty
        // array, e.g. from an interrupted request, counts as denied.
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_TYPE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, granted or not.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Back from the background, an expandable playlist is brought up to date by the manager's
     * status: EXPANDED triggers a new expansion, SAVED a reload with a one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();

            // Do we have new playlist data?
            PlaylistStatus status = Audio302035_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being torn down for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is in flight; its presence makes onCreate treat the fetch as
        // interrupted.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is read from the live view only while the info dialog is showing.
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
        // Saved so the restored menu can restart the refresh animation and keep the refresh item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the three receivers, and refreshes the
     * controls for whatever the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings depend on the same flags, so onStop unbinds both together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Binding with BIND_AUTO_CREATE creates the cache service if it is not running;
            // cacheConnection then selects this activity's cache file.
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls them after
        // unregistering, so every start registers afresh.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The service receiver reacts only while the service holds this activity's playlist.
            if (audioReceiver != null) { registerReceiver(audioReceiver, intentFilter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, intentFilter); }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { registerReceiver(playlistReceiver, intentFilter); }
        }

        // Called before the connection arrives as well, when the service is still null; it then
        // disables the bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, stops blinking and drops cached views so the next start rebuilds the controls.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap that
        // work.
        if (playlistExpandable && !Audio302035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since serviceBinding stays set
        // until then.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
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

        // Blinking stops and the time is left visible, so it is not stuck hidden on return.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cleared so updateSeekBar looks them up again and refreshes the title on the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Once a swatch color is known, the control bar background takes it and the controls take the
     * title color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A white swatch is ignored for the background, but the title color is still applied.
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With the refresh item present, its action view is expanded; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                        prefs.getString(
                                "PLAYLIST_MODE",
                                ShuffleMode.SEQUENTIAL.name()));
        }

        // With preferences present the mode is never null, so the playlist and service fallbacks
        // apply only when getPrefs returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current track in the
     * activity's preferences; refreshList later scrolls back to that row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // An empty or partly visible list gives NO_POSITION, which is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Playback fields are written only when a playlist exists.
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
     * True whenever the bound service holds a list isSameAs this activity's, whether or not audio
     * is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no special grant exists, so it is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE means no
     * phone, e.g. on a Wi-Fi-only tablet.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service; the bar is enabled
     * only when the service holds this activity's list, otherwise it is disabled and the rest is
     * left as it is.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the reference.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are only meaningful once the service has prepared the
                // track; before that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the cached view reference
                    // was dropped, i.e. after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00" as total time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater; it stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean seekDragged) {
                        // Only user drags seek, and only on this activity's list; programmatic
                        // setProgress calls pass false and are ignored.
                        if (seekDragged && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing state for this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled because the service is missing or playing another list; the buttons
                // keep their previous visibility.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file that loadPlaylist reads.
     */
    private void savePlaylistFile() {
        Intent managerIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.SAVE",
                null,
                this,
                Audio302035_PlaylistManager.class);
        managerIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302035_playlist.json");

        // Must be set before the intent is sent, since the manager reads the slot, not the intent.
        Audio302035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Row taps play the tapped row; negative positions, such as a click on a recycled row with no
     * position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position<0) { return; }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row; every entry carries the row position as its item id
     * and the action as its group, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item; otherwise the generic
                // header is used.
                menu.add(TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setSound.
            if (ringtoneEnabled && isPhone()) {
                menu.add(RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_TYPE, position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_SOUND_TYPE, position,0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_TYPE, position,0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is handed to the service; a failed load falls back to expanding from resources; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old activity list; a service with no list counts as the same.
                boolean samePlaylist = audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences first and written onto the new list, so a loaded
                // file cannot override the user's choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static slot; a null slot leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio302035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced before the adapter and indicators
                    // update, and only then is the file saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncPlaylistState();
                    // The loaded list, now carrying the preference modes, is written back to the
                    // file.
                    savePlaylistFile();

                    // samePlaylist implies audioService was non-null when it was computed, so the
                    // service is guaranteed to exist here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Resumes the blinking time if the reloaded list is the one the paused service
                    // holds.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(intentAction)) {
                // No saved list, or it was too old: rebuild from resources, which ends in a
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(intentAction)) {
                // Same handling as a load, except for the save, since expandPlaylist already asked
                // the manager to save after expanding.
                boolean samePlaylist = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio302035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    syncPlaylistState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the slot was empty.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(intentAction)) {
                // Playlist saved; nothing to do
            } else if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.ERROR"
                        .equals(intentAction)) {
                // The error status is a PlaylistStatus name; valueOf throws for any other string.
                String status = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion errors need the animation stopped; load and save errors
                        // are ignored.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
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
     * Mirrors the playback service's broadcasts in the controls, but only while the service holds
     * this activity's playlist, so events for another list leave the screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                    intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state is ignored.
                    AudioService.PlaybackState playbackState;
                    // A missing or unknown state name makes valueOf throw, and the broadcast is
                    // ignored.
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing fully resyncs the bar, which also restarts the once-a-second
                        // updater.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows the play button and starts the elapsed time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // start flashing textview:
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets bar and time, stops blinking and blanks the title unless
                        // it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The no_track placeholder stays; any real title is cleared.
                            if (statusText!=null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current row shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Seek positions come from the service; a missing extra gives 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(intentAction)) {
                    String trackText = intent.getStringExtra(
                            "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; real text arriving while
                    // stopped is blanked when a real title is already shown, matching the Stopped
                    // handling above.
                    if (trackText == null || trackText.length()==0) {
                        trackText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText!=null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                    setTrackTitle(trackText);
                } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Nothing to do
                } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(intentAction)) {
                    // A non-null error message replaces the title; there is no dialog or toast.
                    String error = intent.getStringExtra(
                            "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and the
     * current playback; the activity field must be set before execute, and the rows are redrawn
     * afterwards only if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by whoever creates the task; doInBackground reads the activity's playlist,
         * services and views through it.
         */
        Audio302035 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a record is changed, so onPostExecute knows whether to redraw.
            boolean invalidated = false;

            // Without a playlist or a bound cache service the pass changes nothing and reports
            // false.
            if (activity.playlist!=null && activity.cacheService != null) {
                // Read once per pass; caching off turns every downloaded record into not
                // downloaded.
                boolean cacheDownloadsEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadsEnabled = NetworkUtils.isDownloadAllowed();

                // With a service, playback states are reconciled too; without one, only the
                // download flags are checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it holds this list;
                    // otherwise the empty item is used, which makes isCurrentItem false for rows
                    // holding real items.
                    AudioItem currentItem = samePlaylist ?
                                              activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    // Cancellation is checked per track, so onStop's cancel ends the loop early.
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) { break; }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isDownloaded = cacheItem.downloaded;

                                // Downloaded records whose file is gone, or recorded while caching
                                // is now off, are reset. Example: a deleted cached file gives
                                // isCachedFile false, so downloaded becomes false.
                                if (isDownloaded &&
                                    !(cacheDownloadsEnabled && isCachedFile(activity, uri))) {
                                    // The cached file is missing or caching is off; mark as not downloaded
                                    activity.cacheService.setDownloaded(uri, false);
                                    invalidated = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued downloads start only when downloads are allowed and the
                                // item is cacheable and not a live stream.
                                if (downloadsEnabled && state == CacheState.QUEUED) {
                                    // Start the queued download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING ||
                                            state == CacheState.STREAMING)) {
                                    // Only this list's current item may be marked playing or
                                    // streaming; any other row with such a state is set back to
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        // Only the current item may be playing or streaming
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        invalidated = true;
                                    }
                                }
                            }

                            // The current item's record takes the service's state: streaming,
                            // playing or paused.
                            if (samePlaylist && isCurrentItem) {
                                CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ?
                                                    CacheState.STREAMING : CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheState.PAUSED;
                                } else {
                                    // A stopped or preparing service leaves the current item's
                                    // record unchanged.
                                    continue;
                                }

                                // Written on every pass even when unchanged, so an active current
                                // item always triggers a redraw.
                                activity.cacheService.setStatus(uri, status);
                                invalidated = true;
                            }
                        }
                    }
                } else {
                    // No audio service
                    int numTracks = activity.playlist.size();

                    // Without a service, only missing files are reconciled.
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) { break; }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded &&
                                    !(cacheDownloadsEnabled && isCachedFile(activity, uri))) {
                                    // The cached file is missing or caching is off; mark as not downloaded
                                    activity.cacheService.setDownloaded(uri, false);
                                    invalidated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(invalidated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cast back from the Object result of doInBackground.
            Boolean invalidated = (Boolean)result;

            // Skipped after cancellation or when the activity has no list view.
            if (!isCancelled() && invalidated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
