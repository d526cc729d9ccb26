/*
 * Shows a list of audio tracks and plays it through a bound AudioService, with transport, seek,
 * shuffle and repeat controls and per-track context actions for track info, sharing, caching and
 * system sounds. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio302139_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver
 * applies before handing the playlist to the service. Services are bound and receivers registered
 * in onStart and released in onStop, so playback updates reach the screen only while it is
 * started. Shuffle and repeat modes persist in named preferences, and the list scroll position in
 * activity preferences.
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
import java.lang.ref.WeakReference;

/**
 * Serves as click listener for every transport and indicator button wired in onCreate, and as the
 * PlaylistAdapter's row-click and context-menu listener, so taps on rows arrive in onItemClick and
 * long presses in onCreateContextMenu.
 */
public class Audio302139 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Station id for share texts. -1 means unset, and onCreate replaces it with
     * StationNames.getDefaultId before anything reads it.
     */
    int sourceId = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * When true, the next refreshList or playback-service connection starts track 0 and clears the
     * flag. onCreate resets it to false for every new instance.
     */
    private boolean pendingRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before onCreateOptionsMenu created the
     * refresh item. It is kept in the saved state, so a recreated activity starts the animation
     * once its menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from
     * Playlist.isExpandable, and it is saved and restored so a recreated menu matches.
     */
    private boolean needRefreshAction;

    /**
     * Request code and playlist index of a sound-setting request that is waiting on a permission.
     * -1 means none. Every outcome clears both together, and onActivityResult resumes the request
     * only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;

    /**
     * Bundle keys for the dialog state. The item whose info is being fetched is stored as a
     * parcelable under this key, so onCreate can tell that a fetch was in progress.
     */
    private static final String SAVE_CURRENT_ITEM = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";

    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String INFO_TITLE = "TrackInfoTitle";
    private static final String INFO_ALBUM = "TrackInfoAlbum";
    private static final String INFO_ARTIST = "TrackInfoArtist";
    private static final String INFO_YEAR = "TrackInfoYear";
    private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String REFRESH_ACTION_VISIBLE = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * File name the playlist manager reads and writes. The same name goes with load, save and
     * expand requests, so all three use one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio302139_playlist.json";
    /**
     * Cache data file that the cache service is switched to on every connection.
     */
    private static final String CACHE_FILENAME = "Audio302139_cache.dat";
    /**
     * Id given to each expander this activity builds, so the playlists it produces share one
     * identity.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio302139/playlist_785424_703316_302139";

    /**
     * Request actions and extras understood by Audio302139_PlaylistManager. The extras carry
     * resource-array ids, not the arrays themselves.
     */
    private static final String PL_LOAD_ACTION = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.LOAD";
    private static final String PL_SAVE_ACTION = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.SAVE";
    private static final String PL_EXPAND_ACTION = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.action.EXPAND";
    private static final String PL_FILENAME_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    private static final String PL_MAX_AGE_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PL_FILES_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    private static final String PL_TITLES_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PL_DESCRIPTIONS_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PL_TRACK_TYPES_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PL_SAVE_AFTER_EXPANDING_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PL_STATUS_EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts from the playlist manager. onStart registers PlaylistManagerReceiver for
     * exactly these five actions.
     */
    private static final String PL_LOADED = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PL_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PL_SAVED = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PL_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PL_ERROR = "com.valmelia.wsfdffghhfff.Audio302139.PlaylistManager.broadcast.ERROR";

    /**
     * Actions and extras for AudioService. The start action is used only to bind; the play, pause,
     * stop, previous and next actions are read from the service itself.
     */
    private static final String AUDIO_START_ACTION = "com.valmelia.wsfdffghhfff.audio.action.START";
    private static final String TRACK_INDEX_EXTRA = "com.valmelia.wsfdffghhfff.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE";
    private static final String STATE_EXTRA = "com.valmelia.wsfdffghhfff.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_EXTRA = "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE";
    private static final String FROM_URI_EXTRA = "com.valmelia.wsfdffghhfff.extra.FROM_URI";
    private static final String AUTOPLAY_EXTRA = "com.valmelia.wsfdffghhfff.extra.AUTOPLAY";

    /**
     * Broadcasts sent by the audio service and handled by AudioServiceReceiver.
     */
    private static final String STATE_CHANGED_ACTION = "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.valmelia.wsfdffghhfff.broadcast.ERROR";

    /**
     * Cache service actions sent as intents only when no cache service is bound. When it is bound,
     * the same work is done by direct calls.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE";

    /**
     * Result broadcasts and request extras of SetRingtoneService. setAsSound fills the three
     * extras.
     */
    private static final String RINGTONE_SET_ACTION = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR";
    private static final String RINGTONE_ITEM_EXTRA = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_FOLDER_EXTRA = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_EXTRA = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Named preferences that hold the shuffle and repeat modes. List index and playback state go
     * to getPreferences instead, which is a separate file for this activity only.
     */
    private static final String PREF_NAME = "com.valmelia.wsfdffghhfff.AudioActivity";

    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it, and it is
     * saved across recreation. While it is set, a playlist load started in onCreate uses a max age
     * of 0.
     */
    boolean showingTrackInfo;

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences, written by savePlaybackState. refreshList reads
     * INDEX_KEY back to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LAST_TRACK_KEY = "currentTrack";
    private static final String INDEX_KEY = "listIndex";

    /**
     * Created when the activity is constructed, so it posts to the main thread. Background
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. When no row is fully visible the call reports -1, and 0 is stored instead. Nothing is
     * written before onCreate sets layoutManager. It is called from onPause and before a refresh,
     * so refreshList can scroll back to the same row after the list is rebuilt.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(LAST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased prefix plus the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view is found on first use and cached. If the layout lacks it, the text is dropped
     * without error. The total-time and title setters below follow the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, because statusText is saved across recreation and
        // compared against the no_track string when playback stops.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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
     * Toggles the current-time view on each tick while playback is paused. Every stop of the
     * blinker is followed by forcing the view VISIBLE, because a stop can land on the invisible
     * half of a blink. blinkOn flips only when the view exists.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Each value serves three roles: context menu group id, permission request code, and
     * sound-type selector in onRequestPermissionsResult and requestSavePermission.
     */
    private static final int PLAYLIST_RINGTONE = 1;
    private static final int PLAYLIST_NOTIFICATION = 2;
    private static final int PLAYLIST_ALARM = 3;

    /**
     * Ids for the managed dialogs shown through showDialog. onCreateDialog builds them and
     * onPrepareDialog fills them.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;

    /**
     * Replaced by applyToolbarColors, which runs at the end of onCreate and again when the toolbar
     * swatch is ready. tintColor is the inactive colour for the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff; // mostly opaque white
    private int tintColor = 0xdfffffff; // mostly opaque white

    /**
     * serviceBinding is set before bindService, so onStart does not bind twice while a connection
     * is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for context menu entries and the share action; all are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent colour. SEQUENTIAL and
     * any other mode reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * accent colour, and ALL_TRACKS shows the repeat icon in the accent colour. Colour alone tells
     * OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when no
     * preferences object is available. For example, a stored "ONE_TRACK" yields ONE_TRACK and an
     * empty store yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Writes the mode to the service and to the activity's playlist, which can be separate
     * objects. It then updates the indicator and persists the mode, so onPrepareOptionsMenu and
     * the next indicator tap read it back through loadRepeatMode. repeatMode must not be null,
     * because name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the activity playlist. Switching to SEQUENTIAL only changes
     * the flag and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no activity playlist or when
                // hasSameOrder reports that the two orders differ. A copy already in the
                // activity's order is left as it is.
                if ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Much of the screen depends on this check: broadcast handling, seek-bar enabling, and whether
     * prev/next go through the service. It is true only when the service plays a playlist that
     * isSameAs this one.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * False for a null or empty key or an unbound cache. Otherwise it checks that the cache file
     * for the key exists on disk.
     */
    private boolean isCachedFileAvailable(String key) {
        return cacheService != null && key != null && key.length() > 0
            && new File(cacheService.getFilePath(key)).exists();
    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist matches the activity's previous playlist, its index
                // needs no remapping. Otherwise newPlaylist is handed over only when it is the
                // same playlist as the service's. Any other playlist makes the method return and
                // leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is kept only if newPlaylist's item at that index is
                    // the service's current item. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, the service may be at index 3 while newPlaylist's item
                            // 3 is now a different track. The current item might then be found at
                            // index 5, and that index is used instead.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When every lookup returns -1, the index fails isValidIndex, so newPlaylist
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the same playing or paused state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 on every handover, here and at each other place the service
            // receives a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Item whose info the progress dialog is fetching. Callbacks compare it by identity to drop
     * results meant for an earlier item. It is saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * volatile, so a value written on one thread is visible on any other. Saved and restored with
     * the instance state.
     */
    volatile String lastBad7Html;

    /**
     * True only for a non-null value that differs from the stored one. For example, with "abc"
     * stored, "abc" gives false, "xyz" gives true and null gives false.
     */
    private boolean isNewLastBad7Html(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * One listener serves both buttons, so it must switch on which to tell OK (BUTTON_POSITIVE)
     * from Cancel (BUTTON_NEGATIVE). The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {

            } else if (RINGTONE_ERROR_ACTION.equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the results of requests sent to Audio302139_PlaylistManager. The manager passes the
     * playlist itself through its static getCurrentPlaylist slot; the broadcasts only report what
     * happened.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PL_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the activity's previous one. After the assignment it
                // would compare against the loaded playlist instead.
                boolean syncAudio = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // A null slot leaves the screen unchanged.
                Playlist loadedPlaylist = Audio302139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes stored in preferences override whatever the saved playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded playlist straight back through the manager, which puts it
                    // into the static slot again and starts a save.
                    savePlaylist();

                    // Hands the playlist over again when the service had no playlist or held the
                    // previous one. This time there is no index and state carry-over as done by
                    // syncServicePlaylist.
                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed after the handover, because it is enabled only
                    // when the service plays this playlist.
                    updateSeekBar();

                    // Paused playback restarts the blinking time display once the playlists match
                    // again.
                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if (PL_NOT_LOADED.equals(action)) {

                // A load that produced nothing usable falls back to rebuilding the playlist by
                // expansion.
                expandPlaylist();
            } else if (PL_EXPANDED.equals(action)) {
                // Same steps as PL_LOADED except the save, because the expand request already
                // asked the manager to save after expanding.
                boolean syncAudio = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio302139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Stopped even when no playlist came back, so the refresh animation never outlives
                // an expand result.
                stopRefreshAnimation();

            } else if (PL_SAVED.equals(action)) {

            } else if (PL_ERROR.equals(action)) {

                String statusString = intent.getStringExtra(PL_STATUS_EXTRA);
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Only an expansion error needs a reaction here: it stops the refresh
                    // animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls. Every broadcast is dropped unless
     * the service is playing this activity's playlist, so playback of another playlist leaves this
     * screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateString = intent.getStringExtra(STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Paused shows the play button and starts blinking. Playing refreshes the seek
                // bar, which also restarts the progress updater. Preparing shows the now-playing
                // text and resets progress. Stopped resets progress and clears the title. Other
                // states only rebind the list.
                switch (state) {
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
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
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
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                        // A title such as "Song A" is cleared to an empty string, while a title
                        // already equal to the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // recyclerView is set in onCreate before any receiver is registered. All rows are
                // rebound so each one reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                // Position updates apply only while the seek bar is known. The same value moves
                // the bar and, formatted by TimeFormatter, sets the elapsed-time text.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlaying = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                // Empty text shows the no_track string. Non-empty text while the service is
                // stopped blanks the title instead, unless the title currently shows no_track; in
                // that case the new text is shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {

            } else if (ERROR_ACTION.equals(action)) {

                // The error message replaces the track title; a missing message changes nothing.
                String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's per-item state in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Strong reference to the activity for the task's lifetime. onStop cancels the task held
         * in cacheTask.
         */
        Audio302139 owner;

        CacheSyncTask(Audio302139 activity) {
            owner = activity;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs off the main thread and returns Boolean.TRUE when any cache entry changed, so
         * onPostExecute can rebind the list. With the audio service bound it also reconciles each
         * entry's play state; without it only stale downloaded flags are cleared. Each loop checks
         * isCancelled, so cancel(true) from onStop ends it early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean needsRefresh = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used instead of null,
                    // so item.matches always receives an object.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // The item's uri is the cache key for every cache call.
                        String key = item.uri;
                        boolean matchesCurrentTrack = item.matches(currentItem);

                        if (owner.cacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.cacheService.getItem(key);

                            // The downloaded flag is cleared when the cache is unavailable or the
                            // cached file is missing on disk. The flag alone is not trusted.
                            if (cacheItem.downloaded && !(cacheAvailable && owner.isCachedFileAvailable(key))) {
                                owner.cacheService.setDownloaded(key, false);
                                needsRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when downloads are allowed and
                            // the item is cacheable and not a live stream. Other queued items stay
                            // QUEUED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playingThisPlaylist || !matchesCurrentTrack)) {
                                owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other service state it is
                        // left unchanged.
                        if (playingThisPlaylist && matchesCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only downloaded flags are checked, and a flag is
                    // cleared when the cache is unavailable or the file is gone.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (owner.cacheService.hasItem(key) && owner.cacheService.getItem(key).downloaded
                            && !(cacheAvailable && owner.isCachedFileAvailable(key))) {
                            owner.cacheService.setDownloaded(key, false);
                            needsRefresh = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; a cancelled task skips the rebind.
            boolean needsRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (needsRefresh && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Static with a weak reference, so a slow fetch does not keep a destroyed activity alive. A
     * cleared reference drops the result.
     */
    static final class InfoLoadedCallback implements TrackInfoTask.Listener {

        WeakReference<Audio302139> ref;
        AudioItem item;

        InfoLoadedCallback(Audio302139 activity, AudioItem pendingItem) {
            ref = new WeakReference<>(activity);
            item = pendingItem;
        }

        @Override
        public void onTrackInfo(DownloadResult result) {
            Audio302139 activity = ref.get();
            DownloadResult audioResult = null;

            if (activity == null) {
                return;
            }

            // If the activity has moved on to another item, or cleared pendingItem, this result is
            // stale: the pending item is cleared and the progress dialog removed.
            if (item != activity.pendingItem) {
                activity.pendingItem = null;
                activity.removeDialog(DLG_GETTING_TRACK_INFO);
                return;
            }

            activity.currentTask = null;

            if (result != null) {
                audioResult = result;
            }

            // A null result is replaced by DownloadResult.empty(), so showTrackInfo always gets a
            // non-null result.
            if (audioResult == null) {
                audioResult = DownloadResult.empty();
            }

            activity.showTrackInfo(item, audioResult);
        }
    }

    /**
     * Uses the same weak reference and identity check as InfoLoadedCallback. The html it finds is
     * stored in lastBad7Html, and the dialog opens with an empty result.
     */
    static final class TrackListener {

        WeakReference<Audio302139> ref;
        AudioItem item;

        TrackListener(Audio302139 activity, AudioItem pendingItem) {
            ref = new WeakReference<Audio302139>(activity);
            item = pendingItem;
        }

        public void onHtmlFound(String html) {
            Audio302139 activity = ref.get();

            if (activity == null || item != activity.pendingItem) {
                return;
            }

            activity.lastBad7Html = html;
            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Holds the activity strongly. When run through the handler it only removes the progress
     * dialog.
     */
    final static class InfoErrorTask implements Runnable {

        Audio302139 owner;

        InfoErrorTask(Audio302139 activity) {
            owner = activity;
        }

        public void run() {
            owner.removeDialog(DLG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Opens the track info dialog with an empty result when reading an asset's info fails. A
     * collected activity makes it do nothing.
     */
    final static class ApplyDefaultsTask implements Runnable {
        WeakReference<Audio302139> ref;
        AudioItem item;

        ApplyDefaultsTask(Audio302139 activity, AudioItem pendingItem) {
            ref = new WeakReference<Audio302139>(activity);
            item = pendingItem;

        }

        public void run() {
            Audio302139 activity = ref.get();

            if (activity == null) {
                return;
            }

            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. An empty result gives just the item title and
     * no stream text. Otherwise a non-empty song title follows a blank line; for example,
     * "Station" with song "Live Set" gives "Station", an empty line, then "Live Set". Five lines
     * of stream data follow. Artist, album and year are always cleared, so the dialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String nl = System.getProperty("line.separator");

        String info;

        // Reference comparison: only null or the object returned by DownloadResult.empty() counts
        // as empty.
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            info = "";
        }
        else {
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
            // The lines are: online or offline depending on whether status is non-zero, current
            // and unique listeners, peak, maximum and bitrate. Each is joined by the platform line
            // separator.
            info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoShoutcast = info;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }


    /**
     * Clears the pending fetch at once, then posts the dialog work to the main thread, so
     * background callbacks can call it. The posted order matters: the progress dialog is removed
     * first, the fields are filled before showDialog, and showDialog calls onPrepareDialog, which
     * reads those fields.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Read by onPrepareDialog and saved with the instance state, so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Runs on every showDialog of a managed dialog, including re-showing after recreation. For the
     * info dialog it fills the views from the fields. For the progress dialog, preparing it is
     * what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO: {
                // trackInfoView is inflated in onCreateDialog. Nothing is filled while
                // showingTrackInfo is false.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    // Each section is a heading, a divider line and a text view. All three are
                    // shown together when the section's text is non-empty and hidden together with
                    // GONE otherwise, so empty sections take no space. Missing views are skipped.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would use the old content height. The saved position is
                            // restored only when a description is shown.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
            } // DLG_TRACK_INFO
            break;
            case DLG_GETTING_TRACK_INFO: {
                // Because the fetch starts here, a progress dialog re-shown after recreation
                // restarts the fetch for the restored pendingItem.
                AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams fetch metadata only when their uri differs from lastBad7Html;
                    // otherwise the dialog opens at once with an empty result. Other items read
                    // info from a bundled asset or from their remote uri, and both paths report to
                    // the same callback.
                    if (item.type.isLiveStream()) {
                        if (isNewLastBad7Html(item.uri)) {
                            pendingItem = item;

                            Audio302139TrackListener listener = new Audio302139TrackListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;

                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        Audio302139InfoLoadedCallback callback = new Audio302139InfoLoadedCallback(this, item);
                        if (item.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3", while a null or empty folder gives "a.mp3"
                                // alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch then clears the fetch state and posts the
                                // dialog with default values.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new ApplyDefaultsTask(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            currentTask = remoteTask;

                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example a progress dialog recreated without one,
                    // it is closed and a toast says so.
                    if (handler != null) {
                        handler.post(new Audio302139InfoErrorTask(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the stored modes are checked. A
        // mode without a case keeps the off entry checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = R.id.shuffle_mode_off;

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether super sees the item. Shuffle entries set the mode and still
        // reach super. Repeat entries are applied only when a playlist exists; otherwise they pass
        // to super with the mode unchanged.
        boolean processed = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Stores the scroll position first, so refreshList scrolls back to it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                else {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's own stop action, as the stop button does.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // With a prepared service, the text comes from the service: "listening to" with
                // the now-playing title, then the uri if the current item is shareable. Otherwise
                // it comes from the activity playlist's current item through describeItem.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            listeningTo = describeItem(playlist.getCurrentItem());
                        }
                    }
                }

                // When there is nothing to describe, the station name for sourceId is used.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            default:
                processed = false;
                break;
        }

        if (processed) {
            return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * For example, title "Song" with artist "A" and album "B" becomes "Song (A, B)". A web link
     * appends " " plus the uri. With no title, the uri alone is used. A non-empty result is wrapped
     * in listening_to; an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, title "Song" with only album "B" and year "1999" gives "Song (B,
                // 1999)", and a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // A shareable item adds its uri after the text, separated by one space.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play first hands the activity playlist to the service, then asks it to play the
            // playlist's current index, or 0 with no playlist. Nothing happens until the service
            // is bound.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_EXTRA, index);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they just move the activity playlist's current index and rebind the
                // list, without starting playback.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.next) {

                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and announces the new one.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302139_activity_title);

        // The control bar is a ViewStub inflated here, before any button lookups, because those
        // views exist only after inflation.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with the stub's.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();

            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because several methods call recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }

        // A dialog on screen or a fetch in progress at save time both count as pending track info.
        // Either one later shortens the playlist load's max age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO);
            trackInfoPending = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(SAVE_CURRENT_ITEM);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            String restoredTrackInfoTitle = savedInstanceState.getString(INFO_TITLE);
            trackInfoTitle = restoredTrackInfoTitle;

            String restoredTrackInfoAlbum = savedInstanceState.getString(INFO_ALBUM);
            trackInfoAlbum = restoredTrackInfoAlbum;

            String restoredTrackInfoArtist = savedInstanceState.getString(INFO_ARTIST);
            trackInfoArtist = restoredTrackInfoArtist;

            String restoredTrackInfoYear = savedInstanceState.getString(INFO_YEAR);
            trackInfoYear = restoredTrackInfoYear;

            String restoredTrackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
            trackInfoShoutcast = restoredTrackInfoShoutcast;

            String restoredTrackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION);
            trackInfoDescription = restoredTrackInfoDescription;

            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the restored title back into the view and the statusText field.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_VISIBLE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // If the manager is already loading, for example for an earlier instance, no new request
        // is sent; its broadcast will deliver the playlist.
        if (!Audio302139_PlaylistManager.isLoading(this)) {

            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio302139_track_types, R.array.Audio302139_track_files);
            playlistExpandable = isExpandable;

            if (isExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, for a normal start; 0 while track
                // info is shown or pending.
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000L) : 0L;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown, with no round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio302139_track_files,
                    R.array.Audio302139_track_titles, R.array.Audio302139_track_descriptions,
                    R.array.Audio302139_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                String playerClassName = this.getClass().getName();
                loaded.className = playerClassName;

                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // On a fresh start during loading, expandability is recomputed; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {

                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio302139_track_types,
                    R.array.Audio302139_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // Resumes the refresh animation for an expansion still in progress.
            if (Audio302139_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();

        }

        // -1 tells applyToolbarColors to derive the accent from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Looks the seek bar up again on every call. The bar stays disabled unless the service plays
     * this playlist. When the service is prepared, it sets the range to the duration, shows
     * position and total time, and schedules progressUpdater if playing. A position or duration of
     * -1 shows "0:00". Each call replaces the previous change listener with a new one.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView has not been looked
                    // up yet, as after onStop or playTrackAt cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist.
                        // Either way, while a service is bound, the elapsed text follows the
                        // thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service plays this playlist; otherwise play is
        // shown. Exactly one of the two is visible.
        boolean isPlayingThisPlaylist = isPlaying && isServicePlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText;

    /**
     * Runs every 1000 ms and reschedules itself only while the service reports playing, so it
     * stops after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one pair of flags, and onStop unbinds both
        // together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The intent carries the start action and player type 0. bindService with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so a start–stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter(STATE_CHANGED_ACTION);
            playbackFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            playbackFilter.addAction(POSITION_CHANGED_ACTION);
            playbackFilter.addAction(TRACK_CHANGED_ACTION);
            playbackFilter.addAction(ERROR_ACTION);
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PL_LOADED);
            filter.addAction(PL_NOT_LOADED);
            filter.addAction(PL_SAVED);
            filter.addAction(PL_EXPANDED);
            filter.addAction(PL_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this runs before the service connects, so the seek bar stays disabled
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    private boolean playlistExpandable;

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless a save is already running.
        if (playlistExpandable) {
            if (!Audio302139_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds both connections together, mirroring onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Stopping the blinker can leave the time hidden, so it is made visible again.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cleared so the next use looks the views up again. updateSeekBar uses a null titleView as
        // the cue to reload the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the manager to expand the resource-defined tracks and save the result to
     * PLAYLIST_FILENAME. The manager answers with PL_EXPANDED, after which the receiver installs
     * the playlist and stops the animation started here, or with PL_ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent(PL_EXPAND_ACTION, null, getApplicationContext(),
            Audio302139_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // The manager receives playlists through this static slot, so it is filled before the
        // request is started.
        Audio302139_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource-array ids are sent, so the manager reads the track lists itself.
        plIntent.putExtra(PL_FILES_EXTRA, R.array.Audio302139_track_files);
        plIntent.putExtra(PL_TITLES_EXTRA, R.array.Audio302139_track_titles);
        plIntent.putExtra(PL_DESCRIPTIONS_EXTRA, R.array.Audio302139_track_descriptions);
        plIntent.putExtra(PL_TRACK_TYPES_EXTRA, R.array.Audio302139_track_types);

        plIntent.putExtra(PL_FILENAME_EXTRA, PLAYLIST_FILENAME);
        plIntent.putExtra(PL_SAVE_AFTER_EXPANDING_EXTRA, true);

        startService(plIntent);
        startRefreshAnimation();
    }

    /**
     * Adopts the service's playlist object when it isSameAs the activity's, so both share one
     * object and index changes made by either are seen by both. A service with no or an empty
     * playlist gets the activity's. A non-empty service holding a different playlist is left
     * alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // If the service is already paused, the time display starts blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);
                }

                // A refresh that was waiting for the service starts track 0 now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Holds the cache service for direct calls. While it is bound, context menu actions call it
     * instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at this activity's data file on every connection.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * Makes index current in the activity playlist. If the adapter has an item there and the
     * service is bound, it then hands the playlist over and sends a play request for that index.
     * The adapter must be a PlaylistAdapter.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);

            startService(intent);

            // updateSeekBar reloads the title only while titleView is null, so clearing it makes
            // the new track's title appear.
            titleView = null;

            // When no connection is up, the play intent doubles as the bind intent; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts a save of the current playlist. The manager answers with PL_SAVED, or with PL_ERROR
     * carrying ERROR_SAVING.
     */
    private void savePlaylist() {

        Intent intent = new Intent(PL_SAVE_ACTION, null, this, Audio302139_PlaylistManager.class);
        intent.putExtra(PL_FILENAME_EXTRA, PLAYLIST_FILENAME);

        Audio302139_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private CacheLoadTask loadTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVE_CURRENT_ITEM, pendingItem);
        }

        outState.putString(SAVE_LAST_BAD7_HTML, lastBad7Html);

        outState.putBoolean(SHOWING_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown. Otherwise no
        // position is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(INFO_TITLE, trackInfoTitle);
        outState.putString(INFO_ALBUM, trackInfoAlbum);
        outState.putString(INFO_ARTIST, trackInfoArtist);
        outState.putString(INFO_YEAR, trackInfoYear);
        outState.putString(INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);

        outState.putBoolean(REFRESH_ACTION_VISIBLE, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The manager answers with PL_LOADED, or with PL_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(PL_LOAD_ACTION, null, this, Audio302139_PlaylistManager.class);
        intent.putExtra(PL_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra(PL_MAX_AGE_EXTRA, maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * saved by savePlaybackState. When a refresh is pending and the service is bound, it starts
     * track 0 if the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302139));
        }
        else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in startProgressWhenReady and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // start it once the options menu has created the item
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start an animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The framework calls this once per id and reuses the dialog until removeDialog.
     * DLG_GETTING_TRACK_INFO is removed after each fetch, so the next showDialog builds it anew
     * and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DLG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels a running fetch and removes the
                    // dialog. With no task running, the cancel only dismisses it.
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnActionBar, the share item is always shown on the bar with the share icon;
        // otherwise it is removed.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for an expandable playlist, and replays an animation
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 for a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type. On a grant, the remembered playlist index is set
        // as that sound; a denial does nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case PLAYLIST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PLAYLIST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PLAYLIST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    private boolean canWriteSettings() {
        // From Build.VERSION_CODES.M on, writing system settings needs a separate grant from the
        // user; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Second step in setting a sound, after write-settings access. Without storage permission it
     * asks for it, first showing a rationale when the platform says to, and the answer arrives in
     * onRequestPermissionsResult. With the permission already granted, the sound is set at once
     * and the pending request cleared.
     */
    private void requestSavePermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest as request code, so
                                    // onRequestPermissionsResult receives the sound type.
                                    ActivityCompat.requestPermissions(Audio302139.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemId = -1;
                                    break;
                            }

                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;

                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case PLAYLIST_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAYLIST_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAYLIST_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }


            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen comes back from stopped, an expandable playlist whose last status was
        // EXPANDED is expanded again. One that was SAVED is reloaded with a one-day max age
        // (86,400,000 ms). Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio302139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state each time the screen loses focus.
        savePlaybackState();

        retainingInstance = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running info fetch. Clearing pendingItem makes any late callback fail its
        // identity check and drop its result.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // As set in onCreateContextMenu, the item id is the playlist index and the group id picks
        // the action. An id of -1 and unknown groups go to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // On Build.VERSION_CODES.M and later, sound entries first need write-settings access.
            // Once that is granted, requestSavePermission checks storage permission and then calls
            // setAsSound.
            case PLAYLIST_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PLAYLIST_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_RINGTONE, itemId);
                    }
                }
                break;
            case PLAYLIST_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PLAYLIST_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_NOTIFICATION, itemId);
                    }
                }
                break;
            case PLAYLIST_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(PLAYLIST_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(PLAYLIST_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares describeItem's text for the chosen track, or the station name when
                    // that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(itemId);
                        if (contextItem != null) {
                            String description = describeItem(contextItem);
                            String shareText = description.length() == 0
                                ? getString(R.string.listening_to, StationNames.getName(this, sourceId))
                                : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null) {
                        // Whether the item is live or not, it becomes pendingItem and the progress
                        // dialog is shown. onPrepareDialog then picks the fetch by item type.
                        if (contextItem.type.isLiveStream()) {
                            pendingItem = contextItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                        else {
                            pendingItem = contextItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded. This entry passes true as the
                    // third argument and in AUTOPLAY_EXTRA, and the next entry passes false. Both
                    // call the bound cache service directly or, when it is unbound, send
                    // CACHE_DOWNLOAD_ACTION with the same flag.
                    if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(contextItem.uri,
                                false,
                                true);

                        }
                        else {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            downloadIntent.putExtra(FROM_URI_EXTRA, contextItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, true);
                            startService(downloadIntent);
                        }

                        trackEvent = true;
                    }
                }

                break;
            case 12:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null && contextItem.isCacheable() && !contextItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(contextItem.uri,
                                false,
                                false);

                        }
                        else {
                            Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            downloadIntent.putExtra(FROM_URI_EXTRA, contextItem.uri);
                            downloadIntent.putExtra(AUTOPLAY_EXTRA, false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            case 13:
                // Cancelling a download needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null) {
                        cacheService.cancelDownload(contextItem.uri);
                    }
                }

                break;
            case 14:
            case 15: {
                // Both groups play the chosen track.
                playTrackAt(itemId);
                trackEvent = true;
            }
            break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentTrack) {
                        isCurrentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentTrack) {
                        isCurrentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Resets a track's saved progress to 0. For the service's current track it also
                // seeks playback to 0; other tracks need a bound cache service. The list is
                // rebound only when something changed.
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    if (isActive) {
                        isActive = playlist.isCurrentIndex(itemId);
                    }

                    boolean needsNotification = false;
                    if (isActive) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        needsNotification = true;
                    }
                    else {
                        if (cacheService != null) {

                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            needsNotification = true;
                        }
                    }

                    if (needsNotification) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(itemId);
                    if (contextItem != null) {
                        if (cacheService != null) {

                            // Deletes the cached file directly when the cache service is bound,
                            // otherwise through CACHE_DELETE_ACTION.
                            cacheService.deleteCachedFile(contextItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(CACHE_DELETE_ACTION,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            deleteIntent.putExtra(FROM_URI_EXTRA, contextItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only autoplay downloads and plays record the analytics event.
        if (trackEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager tele = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones. Each failure shows a toast naming the problem. If
     * all checks pass, it sends the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String errorMessage = null;

        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(RINGTONE_ITEM_EXTRA, item);
                    ringtoneIntent.putExtra(RINGTONE_FOLDER_EXTRA, playlist.folder);
                    ringtoneIntent.putExtra(RINGTONE_TYPE_EXTRA, type);

                    startService(ringtoneIntent);
                }
            }
            else {
                errorMessage = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Opens the system screen for granting write-settings access to this package. The pending
     * request stays stored, and onActivityResult resumes it through requestSavePermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens this app's own entry on that screen.
                            intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;

                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The grant is checked directly through canWriteSettings; resultCode is not used.
                if (canWriteSettings()) {

                    if (pendingPermissionRequest != -1 && pendingItemId != -1) {
                        requestSavePermission(pendingPermissionRequest, pendingItemId);
                    }
                }
                else {

                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry uses its action as group id and the row's playlist index as item id, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with telephony,
     * and an invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(PLAYLIST_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PLAYLIST_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PLAYLIST_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // -1 leaves the control bar's background unchanged.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The parameter shadows the accentColor field; applyToolbarColors stores it there.
        this.applyToolbarColors(accentColor);
    }

    /**
     * -1 derives the accent from the toolbar theme's primary colour; with no toolbar theme the
     * previous accent stays. tintColor is the theme's inactive variant of the accent, or the
     * accent itself without a theme. Play, pause, previous, next, title and both times get the
     * accent. Shuffle and repeat get the tint, which updateShuffleIndicator and
     * updateRepeatIndicator later adjust by mode.
     */
    private void applyToolbarColors(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = toolbarAccentColor;
            }
        }
        else {
            accentColor = toolbarAccentColor;
        }

        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }


        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }
}
