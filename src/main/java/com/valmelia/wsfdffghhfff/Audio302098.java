/*
 * Shows one audio playlist as a scrolling list with transport controls and drives playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloads. The list is either built
 * from resource arrays in onCreate or loaded, expanded and saved by Audio302098_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver. AudioServiceReceiver updates the seek bar, title
 * and buttons only while the service plays this list. Shuffle and repeat modes persist in shared
 * preferences and are copied to both the local and the service playlists. Ringtone actions pass a
 * write-settings check and then a storage-permission check, and track info shows dialog 3 while
 * loading, then dialog 2.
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter listeners;
 * refreshPlaylistView passes this activity three times to the adapter constructor, so row taps
 * arrive in onItemClick and long-press menus in onCreateContextMenu, while button presses arrive
 * in onClick.
 */
public class Audio302098 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Error html seen last time track info was requested
    volatile String lastBadHtml;
    /**
     * Created along with the activity, so it is tied to the main thread's looper; showTrackInfo
     * and onPrepareDialog post work through it so that dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no station id has been chosen yet; onCreate replaces it with StationNames' default
     * id, and both share actions use it for the fallback text when a track yields no description.
     */
    int appNameId = -1;
    // Request code for pending permission operation
    private int pendingRequestCode = -1;
    // Item index for pending permission operation
    private int pendingTrackIndex = -1;
    /**
     * Set when the playback service binds and cleared only in onDestroy; it stays set after
     * onServiceDisconnected, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, download and delete requests fall back to starting
     * AudioCacheService with an intent, and cancel-download requests are dropped.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheLoadTask loadTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Custom dialog layout with UI elements that can be updated after dialog is created
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Tint for active controls; this starting value stays in use until applyThemeColors runs at
     * the end of onCreate or from onToolbarSwatchReady.
     */
    private int primaryIconColor = -536870913;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a pass does not outlive the visible period.
     */
    private CacheSyncTask cacheSyncTask;
    // Whether service is bound to activity
    private boolean serviceBound = false;
    /**
     * Set once bindService has been issued and not yet undone; together with serviceBound it keeps
     * onStart from binding twice and tells onStop to unbind. It is reset to false only in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Handles the playback service binding; onServiceConnected reconciles the local and service
     * playlists and then refreshes every control from the service's current state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder, and its serviceRef yields the service instance;
            // any other binder type makes the cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and play/pause buttons show where the service
            // already is, for instance when returning to a track that kept playing while the
            // screen was away.
            updateSeekBar();

            // Blink the time display while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If service has a playlist, use that one
            if (playlist != null && audioService != null) {
                // Three cases follow: the service has no list or an empty one, so it takes the
                // local list; it holds the same playlist, so the activity adopts the service's
                // object and both sides share one instance; or it plays another playlist, which is
                // left alone while the local list stays as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Pass playlist to service
                    audioService.setPlaylist(playlist);
                    // Resets the service's start index and turns auto-start off along with the
                    // hand-over, as playTrack and the context-menu pause and stop actions also do.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playing this playlist, so switch to service's list so it will be identical
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter still holds the old local object, so it is given the adopted
                    // list as well; without this the rows would draw from a list the activity no
                    // longer uses.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(playlist);
                    }
                }

                // A pending refresh starts track 0 once, and the flag is cleared right after so a
                // later reconnect does not start it again.
                if (pendingRefresh) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the saved preferences rather than whatever modes the service
            // reports.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Handles the cache service binding, which onStart makes together with the playback binding
     * and onStop undoes together with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Points the cache service at this activity's own cache file name so its records are
            // kept apart from other screens.
            cacheService.switchCache("Audio302098_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loadTask = null;
        }
    };
    // Timer for blinking the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows the view when blinkOn is true and hides it otherwise, then flips
                // the flag, so visibility alternates on every tick; stopBlinking forces it visible
                // again.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 is the service's value for no position yet; the time text then falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself only while the service is playing, so the loop ends by itself
                // after a pause or stop; updateSeekBar starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. With title T, album A, artist R and year Y the result is "T (A, R,
     * Y)". Missing parts are dropped along with their commas, for example "T (R)". With only a
     * title the result is "T". Remote items get " " and the URL appended. An item without a title
     * uses its URL alone. The result is wrapped by the listening_to format; an empty description
     * gives "".
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Worked case: title Song, year 1999 and no album or artist skip the album and
                // artist branches, take the year-only branch and give Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    desc = trackTitle + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = trackTitle;
                }

                if (item.isShareable()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Records the pending action and index before anything else, so the permission callbacks can
     * resume the request. Here trackIndex is the playlist index passed in from
     * onContextItemSelected, and action is 1, 2 or 3. If permission is already granted,
     * setRingtone runs at once and the pending values are cleared.
     */
    private void ensureStoragePermission(int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits until the user
            // accepts the explanation dialog; otherwise the system prompt is requested straight
            // away with the action as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, still equal to action, as
                                // the request code, so onRequestPermissionsResult receives 1, 2 or
                                // 3 and can pick the ringtone type.
                                ActivityCompat.requestPermissions(Audio302098.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending action and row
                                // so that a later permission result cannot act on them.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm types
            switch (action) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;

                case 2:
                    setRingtone(trackIndex, 2);
                    break;

                case 3:
                    // Action 3 maps to type 4, the value getRingtoneTypeLabel treats as the alarm
                    // sound; actions 1 and 2 keep their numbers as types.
                    setRingtone(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the oldest
     * acceptable age in milliseconds. onCreate passes 0 while track info is pending and one day
     * (24*60*60*1000 = 86,400,000) otherwise; onRestart passes one day. PlaylistManagerReceiver
     * handles the outcome: a loaded list replaces the local one, and a not-loaded result falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.LOAD", null, this, Audio302098_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302098_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Clears the running task and the pending item at once, then posts the dialog work to the
     * handler so it runs on the main thread. Every trackInfo field is rewritten before
     * showDialog(2), because onPrepareDialog fills the dialog from those fields and
     * onSaveInstanceState keeps them across recreation.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and drops the loading dialog (id 3), so the next request creates
                    // it afresh.
                    removeDialog(3);

                    String shoutcast = "";
                    // An identity comparison: only the exact object returned by
                    // DownloadResult.empty() counts as empty, and a null result takes the same
                    // path as empty.
                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title the heading is the item title, an empty line, then the
                        // song title; for example item title Radio and song title Tune give Radio,
                        // a blank line, Tune. Without one it is just the item title.
                        trackInfoTitle = ((result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title);
                        // Any nonzero status reads as online and 0 as offline; the listener
                        // counts, peak, maximum and bitrate follow, one per line, with no line
                        // break after the bitrate.
                        shoutcast = getString(((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Cleared so onPrepareDialog hides the artist, album and year rows for this
                    // result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Must be true before showDialog(2), because onPrepareDialog fills the views
                    // only while this flag is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }


    /**
     * The list this screen shows; after onServiceConnected or syncPlaylistToService it may be the
     * very object the service plays, so changes to it can reach the service too.
     */
    private Playlist playlist;
    /**
     * Looked up again by updateSeekBar and by the Stopped case of the receiver; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    // Keep track of whether showing track info dialog
    boolean showingTrackInfo;
    /**
     * Whether the track arrays need expanding by the playlist manager; it decides in onCreate,
     * onRestart and onStop whether to load, check the manager's status and save through it.
     */
    private boolean playlistExpandable;
    /**
     * Cached title view; playTrack and onStop clear it, and updateSeekBar fills the title from the
     * service only while it is null.
     */
    private TextView trackTitleView;
    // Track info dialog values
    int trackInfoScrollY;
    /**
     * Each of these is written to the saved state and read back in onCreate, so the info dialog
     * can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    // After playlist is loaded, start playing if requested
    private boolean pendingRefresh;
    // Refresh button animation
    private boolean startProgressWhenReady;
    /**
     * The refresh action, or null before the options menu is built and whenever the refresh item
     * has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and carried
     * through saved state.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, saved so the title survives recreation and compared with
     * no_track when playback stops.
     */
    private String statusText;
    /**
     * These switches gate both the menu entries and the handlers behind them; each starts true.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Tint for inactive indicators, recomputed with the active tint in applyThemeColors.
     */
    private int secondaryIconColor = -536870913;
    /**
     * Looked up lazily and kept; updatePlayPauseButtons shows one of these two and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    // If we're running metadata task, holds on to the item we're getting
    AudioItem pendingItem;
    /**
     * The fetch started for dialog 3; it is cancelled by that dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;

    /**
     * Looks the indicator up on each call. SHUFFLE tints the current icon with the active tint,
     * while SEQUENTIAL and any other value restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the
     * indicator, stores the mode and shows the message if one is given. The mode is saved by enum
     * name under PLAYLIST_MODE, which getSavedShuffleMode reads back with valueOf, so the key and
     * names must stay in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local list
                // or there is no local list; when both fields hold the same object, the local step
                // above has already reshuffled it.
                boolean listChanged = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
                if (listChanged) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the stored mode is in place
                // when the indicator or menu reads it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get distinct icons with the active tint; OFF and any other value
     * show the plain repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service, the local playlist and the indicator, stores it under
     * REPEAT_MODE for getSavedRepeatMode, and shows the message when one is given; a null service
     * or list is skipped rather than treated as an error.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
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
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and taps outside, so callers can clear their pending
     * request on every exit other than OK.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service counts only when it plays this playlist, so while another list plays the
     * play button stays visible here. One button is shown and the other set GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; for example with lastBadHtml
     * null any non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewErrorHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * One Toast is created on first use and then reused, its text swapped for each message; empty
     * or null messages are ignored.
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
     * Records the pending action and row first, then explains the need in a dialog. OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * checks before moving on to the storage permission.
     */
    private void requestWriteSettingsPermission(int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Caches the view on its first lookup; a layout without it makes the call do nothing.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Works out the active tint, from color or from the toolbar theme when color is -1, and an
     * inactive tint from the theme, then paints the controls. If color is -1 and no toolbar theme
     * resolves, primaryIconColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        // -1 means no color override, so use the toolbar theme's icon color
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        // The inactive tint starts equal to the active one and is replaced when the toolbar theme
        // can supply an inactive variant of it.
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryIconColor);
            secondaryIconColor = color;
        }

        // Play, pause, previous, next and the title and time text take the active tint; the
        // shuffle and repeat indicators below take the inactive one.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for type 1, that the device has telephony; the first failed
     * check shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the type, here 1, 2 or 4.
     */
    private void setRingtone(int pos, int ringtoneType) {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int stringid = R.string.unable_to_set_live_stream;
                        // getRingtoneTypeLabel throws for any type other than 1, 2 or 4; the
                        // callers in this class pass only those values.
                        String typeLabel = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(stringid, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            // WiFi-only devices don't allow setting ringtone
                            int message = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // Has telephony, or not a ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringid = R.string.unable_to_set_no_external_storage;
            String typeLabel = getRingtoneTypeLabel(ringtoneType);
            String message = getString(stringid, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the track current in the local list, hands the list to the service and sends a play
     * intent carrying the index. The item comes from the adapter, not the playlist, so a missing
     * adapter or item makes this do nothing, and nothing is sent while audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Uri data = null;
                Intent intent = new Intent(audioService.getPlayAction(), data, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar take the now-playing text
                // from the service on its next run.
                trackTitleView = null;
                // When the service is not yet bound, the same play intent is used to bind and the
                // connection callback refreshes the controls; otherwise they are refreshed
                // straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns audio_event: the lower-cased type name followed by an _event suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even while the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. 3 is not
     * a type here, since action 3 is turned into type 4 before reaching this method.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringid = 0;
        switch (ringtoneType) {
            case 2:
                stringid = R.string.notification_sound;
                break;

            case 4:
                stringid = R.string.alarm_sound;
                break;

            case 1:
                stringid = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeLabel = getString(stringid);

        return typeLabel;
    }

    /**
     * Hands the playlist manager an expander holding the id, modes and class name, then asks it to
     * expand the track resource arrays and save the result to the JSON file. The animation started
     * here stops when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio302098_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302098/playlist_785424_703316_302098";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();

        // The manager receives this template through a static setter before the intent is sent.
        Audio302098_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302098_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302098_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302098_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302098_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302098_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity for the click and menu callbacks, or
     * gives the existing adapter the current list. Returns early while there is no RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302098));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Return to last viewed list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads listIndex from the activity's own preferences, written by saveListState; these
            // are separate from the shared audio preferences that hold the modes.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Start with first track if a refresh was pending
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Starts track 0 only if the service is stopped, or paused on another playlist, so a
            // paused track from this list is not restarted.
            if (audioService.isStopped() || ((audioService.isPaused() && !playingPlaylist))) {
                int trackIndex = 0;
                playTrack(trackIndex);
            }
            // Cleared even when nothing was started, so the request is acted on at most once.
            pendingRefresh = false;
        }
    }

    /**
     * A named shared preferences file holding the shuffle and repeat modes, separate from the
     * per-activity preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none is stored; for example a
     * stored ONE_TRACK returns ONE_TRACK. valueOf throws IllegalArgumentException for an unknown
     * name. The fallbacks to the playlist, the service and OFF apply only when no preferences
     * object came back.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String state = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(state);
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
     * Same scheme as the repeat mode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String state = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(state);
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
     * Stores the first fully visible row as listIndex for refreshPlaylistView, plus the playlist's
     * state name and current index; nothing is written without a layout manager.
     */
    private void saveListState() {
        // Save current position in list
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No completely visible item
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the local list both exist and the local list isSameAs the
     * service's; AudioServiceReceiver, updateSeekBar and updatePlayPauseButtons use it to ignore
     * another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so this returns true;
     * from 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(Audio302098.this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     * When this is false, onCreateContextMenu leaves out the ringtone entry and setRingtone
     * refuses type 1.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * If the menu has not been built yet, there is no item to animate. startProgressWhenReady is then set
     * to true, and onCreateOptionsMenu starts the animation once the refresh item exists. Once the
     * animation has started, the flag is false again, so saved state only carries a deferred
     * request.
     */
    private void startRefreshAnimation() {
        boolean pending = (refreshMenuItem == null);
        if (!pending) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action if it exists and drops any deferred start, so a later menu
     * build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Forces the time visible after stopping so it is not left hidden mid-blink; does nothing
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this list.
     * With a prepared player it sets the maximum to the duration, restores position and both
     * times, fills the title if the cached view was dropped, and restarts the once-a-second
     * updater while playing; an unprepared player just resets progress to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = (audioService != null && isPlayingThisPlaylist());
            seekBar.setEnabled(playingThisPlaylist);
            if (playingThisPlaylist) {
                // Restore position and duration of the current track
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    String timeStr = "";
                    int millis = audioService.getPosition();
                    // -1 means no position yet and is shown as 0:00; the duration below follows
                    // the same rule.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        timeStr = TimeFormatter.format(millis);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    // Set end time
                    timeStr = "";
                    millis = audioService.getDuration();
                    if (millis != -1) {
                        timeStr = TimeFormatter.format(millis);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);

                    // Each call posts another updater run; runs keep rescheduling themselves only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Update the textview
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                        // Programmatic setProgress calls from the updater and the receivers arrive
                        // with fromTouch false and return here, so only user drags seek.
                        if (!fromTouch || audioService == null) {
                            return;
                        }

                        // If playing, move to new position
                        if (isPlayingThisPlaylist()) {
                            // Seeks only when the service plays this playlist; otherwise just the
                            // time text follows the thumb.
                            audioService.seekTo(progress);
                        }

                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }

                    // Not needed
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current list through the manager's static setter, then asks it to save to the
     * JSON file; onStop and the PLAYLIST_LOADED handler call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.action.SAVE", null, this, Audio302098_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302098_playlist.json");
        Audio302098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service a freshly loaded or expanded list without losing its place. Both callers
     * have already stored newPlaylist in the playlist field, so matches compares the service's
     * list with the new one. If they differ and the service's list is another playlist, the
     * service keeps it and this returns. If it is the same playlist, the current track is carried
     * over by index, then by item, then by URI.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new list
                    int index = serviceList.getCurrentIndex();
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
                    // A result of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, when the lists matched, or when they were the
            // same playlist; the playback state has already been copied onto the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action as the group id and the row index as the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Only a valid index gets entries; the track info entry needs a non-null item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int clickedIndex) {
        if (playlist != null && playlist.isValidIndex(clickedIndex)) {
            AudioItem item = playlist.getItem(clickedIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, clickedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, clickedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, clickedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, clickedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, clickedIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio302098_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = activityHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen; the result code is ignored
        // because canWriteSettings checks the permission itself. When granted with a pending
        // action and row, the flow continues to the storage permission step; otherwise the pending
        // values are dropped.
        switch (requestCode) {
            // Write settings permission screen
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            default:
                break;
        }

        // The base class sees every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport controls by view id. Play hands the list to the service and plays the
     * local current index, or 0 without a list; pause and stop only send their action. Previous
     * and next go through the service when it plays this list, and otherwise just move the local
     * cursor and redraw the rows.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Uri data = null;
                    Intent intent = new Intent(audioService.getPlayAction(), data, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Uri data = null;
                    Intent intent = new Intent(audioService.getPauseAction(), data, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Uri data = null;
                    Intent intent = new Intent(audioService.getStopAction(), data, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Uri data = null;
                    Intent intent = new Intent(audioService.getPrevAction(), data, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Uri data = null;
                    Intent intent = new Intent(audioService.getNextAction(), data, this, audioService.getClass());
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
                // Toggles from the saved mode, not the playlist's field; SHUFFLE or any other
                // value switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                        break;

                    case SHUFFLE:
                    default:
                        message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * Decodes the menu item: the item id is the playlist row and the group id the action. Groups 1
     * to 3 go through the write-settings check and the storage permission before setRingtone runs,
     * and group 6 shows the loading dialog whose preparation starts the info fetch. Groups 11 to
     * 19 handle downloads, playback and cache entries; an unknown group goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        // Items without a valid ID are left to the base class
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            success = true;
            Uri data = null;
            int group = item.getGroupId();
            switch (group) {
                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // onPrepareDialog(3) reads pendingItem to choose the fetch, so it has
                            // to be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // With settings already writable the flow goes straight to the storage
                        // step; otherwise the write-settings dialog records the action and row,
                        // and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;

                // Notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;

                // Alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;

                // Share
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String desc = describeTrack(audioItem);
                                // An empty description, for example an item with neither title nor
                                // URI, falls back to the station name.
                                if (desc.length() == 0) {
                                    String listeningTo = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                                    desc = listeningTo;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The bound service is asked directly; without it the same request
                            // goes out as an intent, whose AUTOPLAY true matches the third
                            // download argument here.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", data, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download only
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", data, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                case 15:
                    playTrack(selectedIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // Acts only on the row that is the current track of the list the service is
                    // playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), data, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), data, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Back to the start of the track
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // On the playing row the service seeks to 0 and the cached progress is
                        // reset; on any other row only the cached progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            // Any visual indicators for adjacent items need
                            // to update, so update entire list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Remove from cache
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", data, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Sets up the controls and list, restores dialog and title state, then picks the playlist
     * source. With the manager idle, an expandable playlist is loaded from the saved JSON file and
     * a fixed one is built at once from the resource arrays and shown. With the manager busy the
     * list arrives later by broadcast. Volume keys are bound to the music stream and theme tints
     * applied last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302098_activity_title);

        // Set up the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so the findViewById
            // calls below find its buttons.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size; the
        // layout must contain this view, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = StationNames.getDefaultId(this);
        }

        // True if the track info dialog was showing or being loaded
        boolean trackInfoPending = false;
        // The keys read here match those written in onSaveInstanceState, LastBad7Html included.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so it counts as pending track info
            // too and forces a fresh load below.
            if (pendingItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // Skipped while the manager is already loading or expanding, so no second request is sent.
        if (!Audio302098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302098_track_types, R.array.Audio302098_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load previous playlist from serialized file,
                // with a maximum age of one day unless track info is pending
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // Create playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302098/playlist_785424_703316_302098";
                expander = expander.withResources(this, R.array.Audio302098_track_files, R.array.Audio302098_track_titles, R.array.Audio302098_track_descriptions, R.array.Audio302098_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the value restored
            // above is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302098_track_types, R.array.Audio302098_track_files);
            }

            // An expansion already under way shows the refresh animation; the receiver stops it
            // when the result arrives.
            if (Audio302098_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill; 3 is an indeterminate progress dialog shown while
     * details load. Closing dialog 2 by OK or cancel clears showingTrackInfo; cancelling dialog 3
     * cancels the fetch and removes the dialog, but only while a fetch task exists.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, /*root*/null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Loading track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Pins the share item to the action bar with SHOW_AS_ACTION_ALWAYS when enabled and removes it
     * otherwise, and keeps the refresh item only when the playlist needs refreshing. A refresh
     * animation requested before the menu existed is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, /*handleCustomWindowColor*/false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; unbinding
     * is left to onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Returns true for handled items and otherwise asks the base class. The shuffle entries do not
     * mark themselves handled, so after the change the item also reaches the base class; the
     * repeat entries count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back once the new list arrives.
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String desc = "";
                String title = null;
                // A prepared service supplies the text: its now-playing text unless it equals the
                // no_track string, plus the current item's URI when shareable. Otherwise the local
                // current item is described; an empty result falls back to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    desc = describeTrack(audioItem);
                }

                if (desc.length() == 0) {
                    String listeningTo = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                    desc = listeningTo;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Uri data = null;
                    Intent svcIntent = new Intent(audioService.getStopAction(), data, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears the retain
     * flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remember list position
        saveListState();

        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the fetch for pendingItem.
     * Dialog 2 is filled only while showingTrackInfo is set and its view exists; each optional
     * section's heading, rule and text are shown together when the value is non-empty and all set
     * GONE otherwise.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView currentTextView = null;
                String text = "";

                currentTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (currentTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    currentTextView.setText(text);
                }

                final View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its new text and the full height is known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Three fetch paths: live streams fetch stream metadata, assets read the file through
            // a descriptor, and other items load remotely; each task is stored in metadataTask so
            // cancelling the dialog can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                String itemUrl = item.uri;
                if (item.type.isLiveStream()) {
                    // Live streams: fetch stream metadata unless the same error html was seen last time
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        AudioTrackListener trackListener = new AudioTrackListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(trackListener);
                        metadataTask = task;
                        String[] params = new String[] {item.uri};
                        task.execute(params);
                    } else {
                        // The same error page as last time skips the fetch and shows the dialog
                        // with the empty result straight away.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadedHandler infoHandler = new TrackInfoLoadedHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        metadataTask = task;

                        try {
                            // The asset path is the URI, prefixed with the playlist folder when
                            // there is one; for example folder tracks and URI a.mp3 open
                            // tracks/a.mp3.
                            String baseUrl = itemUrl;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                baseUrl = folder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(baseUrl);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task and pending item are dropped
                            // and TrackInfoApplyTask is posted for the item instead.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoApplyTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                        metadataTask = task;
                        task.execute(new String[] {itemUrl});
                    }
                }
            } else {
                // With no pending item, for instance after the fetch was cleared, the error task
                // is posted instead.
                if (handler != null) {
                    handler.post(new Audio302098TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the action (1 to 3) passed to requestPermissions. pendingTrackIndex holds
     * the playlist index. A denial or an empty result array does nothing. The pending values are
     * cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a granted first result acts; pendingTrackIndex still holds the row recorded
                // before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Action 3 becomes type 4, the alarm type, as in ensureStoragePermission.
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes ads and reads the manager's last status: EXPANDED runs
     * the expansion again and SAVED reloads with a one-day maximum age; any other status does
     * nothing here.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check if playlist managers are finished
            PlaylistStatus status = Audio302098_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being kept across a configuration change; onPause clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back: the pending fetch item (only when present, so a
     * missing key restores null), the last error HTML, the dialog fields, the refresh flags and
     * the title.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so the description reopens where it was
        // left.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the seek bar. onStop undoes each of these, so the pair brackets one visible
     * period.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings sit behind the playback flags; the cache binding has no flag of its own
        // and is made and undone with the playback one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Uri data = null;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", data, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register for data update broadcasts
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * An expandable playlist is saved if the manager hasn't saved it yet. The service is unbound
     * once it is bound or a bind is pending. Cached views are dropped so the next start looks them
     * up again.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio302098_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because onStart binds them together.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and its field cleared so the next onStart registers it
        // again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Release cached controls
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and drops any deferred start.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; any other value paints it. The
     * theme color goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    protected void onUserLeaveHint() {}

    /**
     * Sets the audio_main layout, which holds the stub, list and ad container that onCreate looks
     * up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    // Receiver for cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listener for handling broadcasts for stations we're playing
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // This playlist isn't loaded, don't display anything
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(intentAction)) {
                String intentState = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(intentState);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Playing re-syncs the seek bar, which restarts the updater, and stops blinking;
                // Paused shows play and starts blinking; Preparing shows the service's title and
                // resets the time; Stopped resets bar and time and stops blinking.
                switch (playbackState) {
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop may have cleared the bar, so it is looked up again before
                        // resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each recognised state so per-track indicators follow the
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, clear the title instead of showing the new text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves it untouched.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache record of each playlist track with the files on
     * disk and the service's playback, and returns whether any record changed so onPostExecute can
     * redraw. It reads the activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302098 activity;

        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as the playing
                    // item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.matches(playingItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Drop cached flag if the file no longer exists
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is unmarked when the cache is
                                    // unavailable, the URL is empty, or the file is gone.
                                    boolean fileExists = (cacheAvailable && activity.cacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state
                                        = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Download queued file
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Leftover PLAYING or STREAMING records on a track that is not
                                    // being played become STOPPED; when the service plays another
                                    // list, every such record is stopped.
                                    if (!playingThisPlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // For the track the service is playing: STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and any other state continues without
                            // marking a change; for example with the second of three tracks
                            // streaming, its record becomes STREAMING and the result is true.
                            if (playingThisPlaylist && isPlayingTrack) {
                                // Mirror the service's playback state in the cache
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Leave stopped and other states as-is
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-file check runs.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheAvailable && activity.cacheService != null
                                            && url != null && url.length() > 0
                                            && new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(updated);
        }

        protected void onCancelled() {
        }

        /**
         * Redraws the list only if the pass changed something and was not cancelled.
         */
        protected void onPostExecute(Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the local one, gets the
     * saved modes, is synced to the service and shown; a list that could not be loaded is rebuilt
     * by expandPlaylist, and an expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the field is replaced, so it compares against the old list:
                // true when the service has no list or plays the same one, and the new list is
                // then handed over below.
                boolean updatePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist newPlaylist = Audio302098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls and blinking are refreshed because the service may already be
                    // partway through a track on this list.
                    updateSeekBar();

                    // Make sure time display is blinking if playback is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same test as in the loaded case, also taken before the field is replaced.
                boolean updatePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist newPlaylist = Audio302098_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no new list was published.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302098.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String phase = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (phase != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(phase);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expanding error stops the refresh animation started by
                            // expandPlaylist.
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
