/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport buttons, shuffle and repeat
 * indicators, a seek bar, a track-info dialog and a per-track context menu for playing,
 * downloading, sharing and setting sounds. onStart binds AudioService and AudioCacheService and
 * registers the receivers for the audio, ringtone and playlist broadcasts. onStop saves an
 * expandable playlist, unbinds both services and unregisters those receivers. The playlist is
 * built from resource arrays in onCreate, or it comes from Audio302049_PlaylistManager:
 * start-service intents ask it to load, expand or save, and the result comes back as a broadcast
 * plus the static getCurrentPlaylist. The activity's playlist field is kept in step with the
 * service: when both hold the same list, one object is handed over so the current index stays
 * shared. Shuffle and repeat modes live in the PREFS_NAME preferences, while scroll position and
 * playback state go to the activity's own preferences.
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

public class Audio302049 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Both names are file names passed to other components. FILENAME goes with every load, expand
     * and save request to the playlist manager. CACHE_FILENAME is handed to switchCache once the
     * cache service connects.
     */
    private static final String FILENAME = "Audio302049_playlist.json";
    private static final String CACHE_FILENAME = "Audio302049_cache.dat";
    /**
     * Name of the shared preferences that hold the shuffle and repeat modes. This is a different
     * store from getPreferences(MODE_PRIVATE), which saveListState and refreshPlaylistView use for
     * the scroll index.
     */
    private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.AudioActivity";
    /**
     * 86,400,000 ms is 24 hours. It is the max age given to a normal playlist load. onCreate
     * passes 0 instead when the track-info dialog was showing or pending before a restart.
     */
    private static final long PLAYLIST_EXPIRATION_MS = 86400000L;
    private static boolean firstLaunch = true;

    /**
     * Keys in the activity's private preferences. saveListState writes all three, and
     * refreshPlaylistView reads LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * These keys hold an enum constant's name(). getPlaylistMode and getRepeatMode turn it back
     * with valueOf, so a stored value must be the exact name of an existing constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys of the saved-instance-state bundle. onSaveInstanceState writes them and onCreate reads
     * them back.
     */
    private static final String LAST_FAILED_URL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Actions and extras for Audio302049_PlaylistManager. The playlist object itself is not put in
     * the intent; it goes through the manager's static setCurrentPlaylist and getCurrentPlaylist.
     */
    private static final String LOAD_PLAYLIST_ACTION = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ITEM_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
    private static final String ITEM_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ITEM_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions that PlaylistManagerReceiver listens for, all registered in one
     * IntentFilter in onStart.
     */
    private static final String PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_STATUS_ERROR = "com.valmelia.wsfdffghhfff.Audio302049.PlaylistManager.broadcast.ERROR";

    /**
     * Action and extras sent to AudioService. The service is started with its own play, pause,
     * stop, prev and next actions, and TRACK_INDEX carries the playlist position to play.
     */
    private static final String START_AUDIO_SERVICE_ACTION = "com.valmelia.wsfdffghhfff.audio.action.START";
    private static final String TRACK_INDEX = "com.valmelia.wsfdffghhfff.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE";
    private static final String AUDIO_STATE = "com.valmelia.wsfdffghhfff.extra.STATE";
    private static final String SEEK_POSITION = "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT = "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE = "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE";
    private static final String FROM_URI = "com.valmelia.wsfdffghhfff.extra.FROM_URI";
    private static final String AUTOPLAY = "com.valmelia.wsfdffghhfff.extra.AUTOPLAY";

    /**
     * Broadcasts from the audio service. AudioServiceReceiver handles them, and it drops all of
     * them while the service is playing a different playlist.
     */
    private static final String AUDIO_STATE_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_POSITION_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR = "com.valmelia.wsfdffghhfff.broadcast.ERROR";

    /**
     * Actions for AudioCacheService. They are sent as intents only when no bound cacheService is
     * available; otherwise the bound service is called directly.
     */
    private static final String DOWNLOAD_MEDIA_FILE = "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD";
    private static final String DELETE_FILE = "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE";

    /**
     * Extras for SetRingtoneService, plus the two result broadcasts that SetRingtoneReceiver is
     * registered for.
     */
    private static final String RINGTONE_AUDIO_ITEM = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR";

    /**
     * The dialog ids go to showDialog and removeDialog. The request code identifies the system
     * write-settings screen when its result comes back in onActivityResult.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    private static final int REQUEST_EDIT_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * These codes serve three purposes. They are the pending request stored across dialogs, the
     * permission request code passed to requestPermissions, and the switch keys in
     * handleRingtoneRequest and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * Context-menu group ids. onContextItemSelected chooses the action by group id and reads the
     * playlist position from the item id.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int INFO_MENU = 6;
    private static final int DOWNLOAD_MENU = 11;
    private static final int DOWNLOAD_ONLY_MENU = 12;
    private static final int STOP_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int REWIND_MENU = 18;
    private static final int DELETE_FILE_MENU = 19;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    /**
     * The last text given to setTrackTitle. It survives restarts through STATUS_TEXT, and the
     * Stopped handling compares it with R.string.no_track.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. A disconnect only
     * clears serviceBound, so most users of this field check it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * The options-menu refresh item. It is null when needRefreshAction removed it or before the
     * menu exists; startRefreshAnimation checks for that case.
     */
    private MenuItem refreshItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * The item whose track info is being looked up. INFO_MENU sets it, the PROGRESS_DIALOG_ID
     * branch of onPrepareDialog reads it, and showTrackInfo clears it. It is saved as a Parcelable
     * so a restart can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Stays -1 until onCreate puts in StationNames' default id. The share actions use the station
     * name as fallback text.
     */
    int stationId = -1;

    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * The SET_*_REQUEST code waiting for a permission dialog, a runtime permission result or the
     * write-settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position handed to handleRingtoneRequest. onRequestPermissionsResult passes it
     * as the position to setItemAsSound. -1 means nothing is pending.
     */
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * serviceBinding becomes true when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only if both are false; onStop unbinds both services if either is
     * true, then clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags start true and are checked both when the context menu is built and when an entry
     * is selected. shareActionVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * True when the resource arrays describe an expandable playlist. In that case the list is
     * loaded or expanded through the playlist manager and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts playing track 0, and the
     * flag is then cleared. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private boolean blinkVisible = false;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved across restarts,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh animation requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private View trackInfoView;
    /**
     * The URL compared by isNewFailedUrl. A live item whose URI equals it skips the metadata fetch
     * and shows only its title. It is volatile because background task callbacks can reach it.
     */
    volatile String lastFailedUrl;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onCreate restores them from the
     * bundle and onPrepareDialog shows them. A section whose value is null or empty is hidden.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The list shown in the RecyclerView. Once the lists match, it can be the very same object the
     * service plays.
     */
    private Playlist playlist;
    /**
     * Bound to the thread that builds the activity. Background lookups post through it, so their
     * dialog work runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask serviceTask;
    /**
     * The display rotation read in onCreate. It stays -1 if no display is available.
     */
    private int displayRotation = -1;

    /**
     * Brings the service and the activity to one list. If the service has no list or an empty one,
     * it gets the activity's. If both are the same list, the activity adopts the service's object.
     * A different list in the service is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service comes from its serviceRef
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // The current time blinks only while Paused. Preparing, Playing and Stopped
            // broadcasts stop it again.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing is reconciled before a playlist has loaded. In that case
            // PlaylistManagerReceiver hands the list over later through syncServicePlaylist.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {

                        // trade the current playlist object for the service's one
                        // to keep its current index in sync
                        playlist = servicePlaylist;
                        // startIndex 0 with autostart off hands the list over without starting
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Runs after the lists are reconciled, so playTrackAt(0) plays from the list
                    // the service now holds.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // Repaints both indicators from the stored modes, whatever happened above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Clearing cacheBound on disconnect lets the code tell the service is gone; cacheService
     * itself keeps the old reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's cache file before anything else uses it.
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so a pause ends the loop; refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts and the parentheses when all
     * three are empty. For example, title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". The URI is appended after a space when showsUri is true. With an empty title
     * only the URI is used, without checking showsUri. A null item gives empty text. Non-empty
     * text is wrapped in R.string.listening_to; empty text is returned as it is.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needArtist = ((artist != null) && (artist.length() > 0));
                boolean needAlbum = ((album != null) && (album.length() > 0));
                boolean needYear = ((year != null) && (year.length() > 0));
                text = title;
                if (needArtist || needAlbum || needYear) {
                    text += " (";
                    if (needArtist) {
                        text += artist;

                        if (needAlbum) {
                            text += ", " + album;
                        }
                        if (needYear) {
                            text += ", " + year;
                        }
                    }
                    else if (needAlbum) {
                        text += album;

                        if (needYear) {
                            text += ", " + year;
                        }
                    }
                    else if (needYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Has two exits. Without the storage permission it stores the request, asks for permission
     * (with a rationale dialog when Android suggests one) and returns; the answer comes back
     * through onRequestPermissionsResult. With the permission it sets the sound right away and
     * clears the pending values.
     */
    private void handleRingtoneRequest(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The default label shares the negative case, so any button other
                                // than OK drops the pending request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Passes the stored pendingRequestCode, so
                                        // onRequestPermissionsResult can pick the matching sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio302049.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }
        // An unknown request code sets nothing, but the pending values are still cleared below.
        switch (requestCode) {
            default: {
                break;
            }

            case SET_RINGTONE_REQUEST: {
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case SET_NOTIFICATION_REQUEST: {
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case SET_ALARM_REQUEST: {
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio302049_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, FILENAME);
        intent.putExtra(MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    // brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity the task works on. Fields of that activity are read on the background
         * thread, so this must be set before execute.
         */
        Audio302049 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            // With a bound audio service, the task fixes download flags, starts queued downloads
            // and updates play-state marks. Without one, it only fixes download flags. Without a
            // playlist or cache service it does nothing.
            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When the service plays a different list, every item is compared against
                    // AudioItem.empty() rather than the service's current track. Then no
                    // PLAYING or STREAMING mark in this list counts as current.
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = ((isSamePlaylist) ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel(true) ends it between
                    // items.
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Clears a downloaded flag when storage is missing or the cached
                                // file is gone. Example: an item marked downloaded whose file was
                                // deleted becomes not downloaded, and changed is set.
                                if (cacheItem.downloaded && ! (storageReady && owner.cachedFileExists(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream. The call has
                                // the same arguments as DOWNLOAD_ONLY_MENU.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (! item.type.isLiveStream())) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        ((! isSamePlaylist) || (! isCurrentItem))) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // current one, or that belongs to another list, is reset to
                                    // STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked from the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped current item keeps
                            // whatever mark it had.
                            if (isSamePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state = ((owner.audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    owner.cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).downloaded
                                    && ! (storageReady && owner.cachedFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // onPostExecute reads this flag and refreshes the list only when something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the refresh after cancel or while no list view exists.
            Boolean changed = (Boolean) result;
            if ((! isCancelled()) && changed && (owner.playlistView != null)) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Can be called from a background callback. The task and pending item are cleared at once, and
     * all dialog work is posted to mainHandler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dropping the progress dialog here makes the next
                    // showDialog(PROGRESS_DIALOG_ID) build a new one and run onPrepareDialog
                    // again.
                    removeDialog(PROGRESS_DIALOG_ID);

                    String title, shoutcast;
                    // A null or empty result shows the item title with no stream section. The
                    // stream statistics below are used only with a real result.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        String songTitle = result.getSongTitle();
                        boolean hasSongTitle = (songTitle.length() > 0);
                        // With a song title the title reads "Title", a blank line, then the
                        // song title.
                        title = ((hasSongTitle) ?
                                item.title + newline + newline + result.getSongTitle() : item.title);

                        // Five lines: online or offline (status non-zero means online), current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcast =
                                getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // This path clears artist, album and year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog once per id. onPrepareDialog runs on every
                    // show and copies the fields above into the views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Repaints the shuffle button for the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {

                default:
                // The default label shares the SEQUENTIAL case, so any other mode is drawn as off
                // with the dim tint.
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE changes only the tint to the accent color and keeps the drawable already
                // set.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and the service's list, updates the
     * indicator, saves the mode and shows the message if there is one.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the activity's
                // list, or when there is no activity list. Two lists that already have the same
                // order are not reshuffled into a different order.
                boolean contentChanged = ((playlist != null) ? (! servicePlaylist.hasSameOrder(playlist)) : true);
                if (contentChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes at once, so getPlaylistMode reads the new value on the next click.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the dim tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {

                default:
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, then repaints and saves. A
     * null or empty message shows no toast, which is how the options-menu path calls it.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument.
     * cancelListener handles back or a touch outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only while playing and only when the service plays this list. In every
        // other case the play button is shown.
        boolean showPause = (playing && isPlayingThisPlaylist());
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
     * False without a cache service or for a null or empty URI. Otherwise it checks that the file
     * at the cache service's path for the URI exists.
     */
    private boolean cachedFileExists(String uri) {
        return ((cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists());
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl, and also for any non-null URL
     * while lastFailedUrl is null.
     */
    private boolean isNewFailedUrl(String url) {
        return ((url != null) && (! url.equals(lastFailedUrl)));
    }

    private String getTimeText(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * OK opens the system screen where the user lets this package write settings. onActivityResult
     * then resumes the stored request if the permission was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(intent, REQUEST_EDIT_WRITE_SYSTEM_SETTINGS);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // hands the new playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service has no list, the new one is
        // handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The playlist field has already been replaced by the receivers, so this compares
                // the service's list with the new one. A match skips the index lookup.
                if (! servicePlaylist.matches(playlist)) {
                    // A service playing a list unrelated to the new one is left alone.
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service list has no current index, or the new list's item at that
                    // index is not the service's current item, the item is looked up in the new
                    // list. The lookup tries by item first and then by URI. -1 means it was not
                    // found.
                    if ((currentIndex == -1) ||
                            (! AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // Example: the service's current index is 3, but the new list's item 3 is
                        // different. indexOf finds the service's current item at 5, so the new
                        // list gets current index 5.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so that the new object reports it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // The first call creates the toast with empty text; later calls only change its text.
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
     * A tint of -1 means none: the accent comes from the toolbar theme when that attribute
     * resolves, and otherwise keeps its current value. dimColor starts as the accent and is dimmed
     * only when the theme attribute resolves.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = tintColor;
            }
        }
        else {
            accentColor = tintColor;
        }
        // dimColor starts out as the accent color and is dimmed further when the toolbar theme
        // resolves.
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // The transport buttons, title and time labels get the accent color. The shuffle and
        // repeat indicators get the dim color, and updateModeIndicators later repaints whichever
        // mode is active.
        ImageView playDrawableView = (ImageView) findViewById(R.id.play);
        if (playDrawableView != null) {
            playDrawableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseDrawableView = (ImageView) findViewById(R.id.pause);
        if (pauseDrawableView != null) {
            pauseDrawableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevDrawableView = (ImageView) findViewById(R.id.prev);
        if (prevDrawableView != null) {
            prevDrawableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextDrawableView = (ImageView) findViewById(R.id.next);
        if (nextDrawableView != null) {
            nextDrawableView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleDrawableView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleDrawableView != null) {
            shuffleDrawableView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatDrawableView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatDrawableView != null) {
            repeatDrawableView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Preconditions, each with its own toast on failure: external storage is mounted, a playlist
     * exists, the position is valid, and the item is not a live stream. The ringtone type
     * additionally needs hasTelephony to be true. Notification and alarm sounds skip that check.
     * The work itself is handed to SetRingtoneService together with the playlist folder.
     */
    private void setItemAsSound(int position, int type) {
        boolean sdPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdPresent) {
            if(playlist != null){
                // An out-of-range position gives a null item and the could-not-get-item toast.
                AudioItem item = ((playlist.isValidIndex(position)) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // this check without one.
                        if ((hasTelephony) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_AUDIO_ITEM, item);
                            // The playlist folder goes along with the item.
                            intent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(RINGTONE_TYPE, type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position current, reads the item from the adapter and sends a play intent with
     * TRACK_INDEX. It binds the service if needed, or refreshes the seek bar at once. Nothing
     * happens without an adapter item or a service, and playlistView must not be null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // The intent targets the service's own class with its play action.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX, position);
                startService(intent);
                // Clearing titleView makes refreshSeekBar look the view up again and refill it
                // from audioService.getNowPlayingText(). refreshSeekBar sets the title only while
                // titleView is null.
                titleView = null;
                // While unbound, refreshSeekBar runs when the connection arrives.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Example: "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String activityCode = "Audio";
        String eventName = "_event";
        return (activityCode.toLowerCase() + eventName);
    }

    /**
     * Maps one of the three RingtoneManager types to its label.
     */
    private String getSoundTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION : {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM : {
                resId = R.string.alarm_sound;
                break;
            }

            // Any other type throws. The callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
            // TYPE_ALARM.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is kept for the saved state even when no
        // title view exists.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist with the shared id, modes and class name, stores it as the
     * manager's current playlist, and sends the resource-array ids to expand it. The manager saves
     * after expanding and then broadcasts PLAYLIST_EXPANDED or ERROR_EXPANDING; both stop the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio302049_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id onCreate uses for the resource-built list.
        expander.id = "Audio302049/playlist_785424_703316_302049";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The expander has to be stored before startService so the manager finds it when the
        // intent arrives.
        Audio302049_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(ITEM_FILES_RES_ID, R.array.Audio302049_track_files);
        intent.putExtra(ITEM_TITLES_RES_ID, R.array.Audio302049_track_titles);
        intent.putExtra(ITEM_DESCRIPTIONS_RES_ID, R.array.Audio302049_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID, R.array.Audio302049_track_types);
        intent.putExtra(PLAYLIST_FILENAME, FILENAME);
        intent.putExtra(SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The activity passes itself as the three listeners for clicks and context menus. Later
        // calls keep the adapter and only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302049));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible item saved by saveListState, or to 0 when nothing
            // was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            LinearLayoutManager listLayoutManager = layoutManager;
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && (playlist != null) && (audioService != null)) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // With a refresh pending, track 0 plays if the service is stopped, or if it is paused
            // on a different list. A service playing, or paused on this list, is left alone.
            if ((audioService.isStopped()) || (audioService.isPaused() && (! sameList))) {
                playTrackAt(0);
            }
            refreshPending = false;
        }

    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode saved as an enum name, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // Enum.valueOf throws instead of returning null, so this fallback runs only when getPrefs
        // returns null. It then tries the activity's list, then the service, then OFF.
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
     * Works the same way as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void saveListState() {

        if (layoutManager != null) {

            // -1 means no item is fully visible, and position 0 is stored in that case.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, itemIndex);
                    if (playlist != null) {
                        // The playback state is saved by enum name together with the current
                        // index, but only when a playlist exists.
                        prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The check behind most UI updates: there is a service and a playlist, and the service holds
     * the same list. AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Needs currentTimeView to be looked up already. Otherwise nothing starts.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE counts as no phone.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before the menu exists, only startProgressWhenReady is set, and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so a menu rebuilt later does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        MenuItem refreshItem = this.refreshItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshSeekBar() {
        // Looks the seek bar up on every call, since onStop drops the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list. Otherwise it stays
            // disabled and its progress is left as it was.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when titleView is null.
                    // playTrackAt clears titleView for that reason.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = getTimeText(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? getTimeText(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Dragging the bar seeks only this list's
                // playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags go further, so the progress set by the updater or by
                        // broadcasts sends no seeks back. The label follows the drag even when no
                        // seek is made.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(getTimeText(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are updated only in the enabled branch.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio302049_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, FILENAME);
        // The manager reads the list from this static before it handles the SAVE intent.
        Audio302049_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            // Leaves the time label visible, so stopping never leaves it in its hidden blink
            // phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as one for a row no longer bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry gets the playlist position as its item id and an action as its group id. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio302049_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Checks whether a parent of this activity, under the "material" key, can be reached.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * A swatch of -1 leaves the controls' background unchanged. The tint goes to applyThemeColors,
     * where -1 means taking the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_EDIT_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes only when both pending values are set. The storage-permission step in
                // handleRingtoneRequest still runs after this.
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    handleRingtoneRequest(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the current index, or 0 without a playlist. Pause and stop go to the
            // service only if it is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX, ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Prev and next go through the service only while it plays this list. Otherwise
                // they move the activity list's current index and redraw the rows without playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id of every track context-menu entry is the playlist position set in
        // onCreateContextMenu, and the group id selects the action. An id of -1 is not a
        // track entry and goes to the superclass.
        final int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }

                // Setting a sound takes two permission steps: write settings first (through
                // requestWriteSettingsPermission when needed), then external storage inside
                // handleRingtoneRequest.
                case RINGTONE_MENU: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            handleRingtoneRequest(SET_RINGTONE_REQUEST, position);
                        else
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                    }
                    break;
                }

                case NOTIFICATION_MENU: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            handleRingtoneRequest(SET_NOTIFICATION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                    }
                    break;
                }

                case ALARM_MENU: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            handleRingtoneRequest(SET_ALARM_REQUEST, position);
                        else
                            requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                    }
                    break;

                }

                // The shared text comes from formatNowPlaying. If that text is empty, the station
                // name for stationId is used instead.
                case SHARE_MENU: {
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText, nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                else {
                                    shareText = nowPlaying;
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                }

                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // lookup that fits the item type.
                case INFO_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                case DOWNLOAD_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. Both branches request
                        // autoplay: the third download argument is true, and the intent carries
                        // AUTOPLAY true.
                        if (audioItem != null && audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent(DOWNLOAD_MEDIA_FILE, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AUTOPLAY, true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as DOWNLOAD_MENU, but without autoplay in either branch.
                case DOWNLOAD_ONLY_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent(DOWNLOAD_MEDIA_FILE, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case STOP_DOWNLOAD_MENU: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Group 15 is handled the same as PLAY_MENU.
                case PLAY_MENU:
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PAUSE_MENU: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is current in the list the
                        // service plays. Any other row does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case STOP_MENU: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case REWIND_MENU: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current row this seeks to 0 and resets the stored progress. For
                        // any other row only the stored progress is reset, and only with a bound
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or otherwise with a
                // DELETE_FILE intent.
                case DELETE_FILE_MENU: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(DELETE_FILE, null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(FROM_URI, audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list view, restores saved state, then builds or requests the
     * playlist and applies the starting theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302049_activity_title);
        // The music controls are inflated from their stub. With NO_ID as the inflated id, the
        // inflated layout keeps its own root id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Later code such as playTrackAt and the receivers uses playlistView without a null check,
        // so the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A lookup counts as in progress when the dialog was showing or a pending item was
            // saved. Either case makes the load below use max age 0.
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            gettingTrackInfo = false;
        }

        // Reset after the bundle restore, so a restart never starts with a pending auto-play.
        refreshPending = false;

        // If the manager is still working from before a restart, no second request is sent; only
        // the refresh animation resumes while it is expanding.
        boolean isLoadingOrExpanding = Audio302049_PlaylistManager.isLoadingOrExpanding(this);

        if (! isLoadingOrExpanding) {
            // An expandable list is loaded from the saved file through the manager. Otherwise the
            // list is built from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302049_track_types, R.array.Audio302049_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((((showingTrackInfo) || (gettingTrackInfo)) ? 0L : PLAYLIST_EXPIRATION_MS));
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302049/playlist_785424_703316_302049";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio302049_track_files,
                        R.array.Audio302049_track_titles, R.array.Audio302049_track_descriptions,
                        R.array.Audio302049_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // After a config change these flags come from the bundle, so they are computed again
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302049_track_types, R.array.Audio302049_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio302049_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sets colors from the theme before onToolbarSwatchReady may set them again.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // The track-info dialog is built once and kept by the activity. Both OK and cancel
                // clear showingTrackInfo, so it is not restored after a restart.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            }

            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog ends a running lookup and drops the pending item.
                // If no task was started, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            }

            default: {
                dialog = super.onCreateDialog(id);
                break;

            }

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a deferred animation
        // starts here once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    /**
     * Every handled case returns true without passing the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The shuffle entries apply their mode and still leave handled false, so super also
            // receives the item.
            case R.id.shuffle_mode_off: {
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The share text is picked in order. First comes a prepared service's now-playing text
            // (unless it is no_track), with a shareable URI appended. Next comes the activity
            // list's current item. The station name is the fallback.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    String shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                    nowPlaying = shareText;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The track-info sections are filled only while showingTrackInfo is set, so a
                // dialog brought back after it was dismissed keeps its old views.
                if (! showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows R.string.track_has_no_title.
                        titleTextView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description all follow one pattern: heading,
                    // divider line and text are all shown when the value is non-empty, and all
                    // hidden otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // A live item is looked up with MetadataFetchTask, unless its URL equals
            // lastFailedUrl; then only the title is shown. Assets are read through a file
            // descriptor. Other items go to RemoteInfoTask. Without a pending item, an error task
            // is posted.
            case PROGRESS_DIALOG_ID: {
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {

                        // The new task is stored in infoTask so that cancelling the dialog or
                        // destroying the activity can stop it.
                        if (isNewFailedUrl(infoItem.uri)) {
                            pendingItem = infoItem;
                            TrackLoadListenerB shoutcastListener = new TrackLoadListenerB(this, infoItem);
                            MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
                            infoTask = task;
                            task.execute(new String[] { infoItem.uri });
                        }
                        else {
                            showTrackInfo(infoItem, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = infoItem;
                        final TrackInfoSuccessHandlerB listener = new TrackInfoSuccessHandlerB(this, infoItem);

                        if (infoItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // The asset path is the URI with the playlist folder in front.
                                // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the URI as it is.
                                String assetName = infoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoFallbackTaskB(this, infoItem));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { infoItem.uri });
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorTaskB(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        SubMenu subMenu = null;
        MenuItem subItem = null;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu  = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored mode each time the menu is
                // shown.
                int subItemId = ((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu  = menuItem.getSubMenu();
            if (subMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any unknown repeat mode checks the OFF entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    case OFF: {
                        break;
                    }
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from pendingPosition, which handleRingtoneRequest stored
                    // before asking.
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared whatever the outcome, including for request codes that
        // super handled.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // When the activity comes back, a list saved as expanded is expanded again, and a
            // saved list is loaded again with the 24-hour max age.
            PlaylistStatus status = Audio302049_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_EXPIRATION_MS);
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
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_FAILED_URL, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // stored value is kept but not written to the bundle.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View childView = trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                trackInfoScrollY = childView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference change takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound in one step under the audio-service flags, and onStop unbinds
        // both together.
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent(START_AUDIO_SERVICE_ACTION, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once, guarded by its field, and onStop clears the field when
        // it unregisters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED);
            filter.addAction(NOW_PLAYING_CHANGED);
            filter.addAction(AUDIO_POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_STATUS_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet. The bar is then disabled, and onServiceConnected
        // refreshes it.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved before the services are unbound, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio302049_PlaylistManager.isSavingOrExpanding(this);
            if (! savingOrExpanding) {
                savePlaylist();
            }
        }
        // Cancelling the sync task stops it between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together, matching the way onStart binds them.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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
        stopBlinking();
        // The cached views are dropped so the next start looks them up again, and so that
        // refreshSeekBar sets the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            }
            else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, re-apply the stored modes, sync the
     * service and refresh the view. NOT_LOADED starts an expansion instead. An expanding error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the previous one. A service with no list counts as the same.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the replacement, and the stored modes override
                // whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio302049_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is set, which is what syncServicePlaylist's comparison
                    // relies on.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded list is saved right away; the expanded branch below skips
                    // this because the manager saves after expanding.
                    savePlaylist();

                    // If the service was on the previous list, it switches to the new object
                    // directly.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to building the list from the resource arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio302049_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Handled like the loaded case, without the save, and it ends the refresh
                    // animation.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else {
                if (PLAYLIST_SAVED.equals(action)) {

                }
                else if (PLAYLIST_STATUS_ERROR.equals(action)) {
                    String statusString = intent.getStringExtra(PLAYLIST_STATUS);
                    if (statusString != null) {
                        // The extra must name a PlaylistStatus constant, since valueOf throws for
                        // any other string.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }

                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }

                            default: {
                                break;
                            }
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if (AUDIO_STATE_CHANGED.equals(action)) {
                String audioState = intent.getStringExtra(AUDIO_STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(audioState);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing shows the new title and the pause button. Stopped resets the bar and
                // clears the title. Playing restarts the progress updates. Paused shows play and
                // starts the time label blinking.
                switch (playbackState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows R.string.no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so their play marks follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_POSITION_CHANGED.equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(getTimeText(position));
                }
            } else if (NOW_PLAYING_CHANGED.equals(action)) {
                // Empty text becomes R.string.no_track. Non-empty text arriving while the service
                // is stopped becomes "", unless the title already shows no_track. Example: a late
                // "Song" after Stopped leaves the title blank.
                String nowPlayingText = intent.getStringExtra(NOW_PLAYING_TEXT);
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (AUDIO_ERROR.equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
