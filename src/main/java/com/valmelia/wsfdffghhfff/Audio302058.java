/*
 * Shows a list of audio tracks, lets the user play them through a bound playback service, and
 * keeps media controls, a seek bar and per-track cache state in step with that service. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist manager service to
 * load or expand a saved one, whose result arrives later as a broadcast. onStart binds the
 * playback and cache services and registers the receivers, and onStop saves, unbinds and
 * unregisters in the reverse direction. The playlist, audioService and cacheService fields are
 * shared by the UI callbacks, receivers and service connections. Setting a track as a ringtone
 * goes through canWriteSettings, requestWriteSettingsPermission, requestPermissionAndSet,
 * onRequestPermissionsResult and finally startSetRingtoneService, with the pending action carried
 * in two fields between those steps.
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
import android.text.format.DateUtils;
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
 * Activity that is its own click listener for the media buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so every user action on the list or controls
 * arrives at a method of this class.
 */
public class Audio302058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    
    // Used by isParentReachable to determine whether the parent activity is reachable.
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingLoader;

    /**
     * True from audioConnection.onServiceConnected until disconnection or onStop; onStart and
     * playTrackAt test it before binding.
     */
    private boolean serviceBound;
    /**
     * Playback service object taken from the binder on connect; most UI actions do nothing while
     * it is null.
     */
    private AudioService audioService;
    /**
     * On connection, reconciles the activity's playlist with whatever the service already holds,
     * then brings the seek bar and mode indicators up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service; it is read once here and kept
            // in audioService, which setupSeekBar and every click handler then use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // audioService must be assigned before this call, because setupSeekBar disables the
            // bar when the service is null.
            setupSeekBar();
            // If the service is paused, start the blinker.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases follow. A service with no playlist or an empty one gets this activity's
            // list without autostart. A service whose list is the same as ours is adopted, so the
            // rows show the service's current index and state. A service playing some other list
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance replaces the local one, so later index and state
                        // changes made by the service are seen here without copying.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted instance; otherwise it would keep
                        // drawing the discarded local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // refreshPending asks for track 0 once both the playlist and the service are
                // ready; it is cleared so the track starts only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn now that the service exists; the modes themselves come
            // from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to the cache service, bound alongside the playback service in onStart and unbound
     * with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects this activity's cache data file before any download, progress or delete call
            // goes through cacheService.
            cacheService.switchCache("Audio302058_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask syncTask;

    /**
     * Station used in the share text fallback; -1 until onCreate fills in the default from
     * StationNames.
     */
    int stationId = -1;
    /**
     * -1 means nothing is pending. pendingPermissionRequest holds the action code: 1 for ringtone,
     * 2 for notification, 3 for alarm. pendingPosition holds the track index. The pair
     * survives the trip to the system settings screen or the permission dialog and is reset to -1
     * on every exit path.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState,
     * restored in onCreate and applied in onPrepareDialog; showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it is saved across
     * recreation and makes onCreate load fresh playlist data.
     */
    boolean showingTrackInfo;
    /**
     * trackTitle through trackDescription hold the text shown in the track info dialog;
     * onPrepareDialog hides the row of any field that is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched; it is parcelled into the saved state so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the loading dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml: a live stream whose uri equals it skips the metadata fetch and
     * shows only its title. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    
    // Indicates whether the playlist can be expanded by the playlist manager.
    private boolean playlistExpandable;
    
    // Tracks whether we're going to need to play track 0
    // at some point after the playlist is loaded and the
    // service is bound to this activity.
    private boolean refreshPending;
    
    /**
     * The list shown in the RecyclerView. It is replaced by the playlist manager's list on load or
     * expand, or by the service's own instance when both are the same list.
     */
    private Playlist playlist;

    // Set while the activity is retaining its instance for a configuration change.
    private boolean retainingInstance;
    
    // The recycler view (displays the list of tracks).
    protected RecyclerView recyclerView;
    
    // The recycler view layout manager.
    protected LinearLayoutManager layoutManager;
    
    // The Refresh/refreshing action view.
    private MenuItem refreshMenuItem;
    
    // Indicates whether the refresh animation should be started when
    // we're ready to do that.
    private boolean startProgressWhenReady;
    
    // Indicates whether we need a refresh item in the options menu.
    private boolean needRefreshAction;
    
    // Fields for media controls.
    private ImageButton playButton;
    /**
     * The play and pause buttons are found lazily and cached; updateControlsVisibility always
     * shows exactly one of them.
     */
    private ImageButton pauseButton;
    
    // Settings for the context menu.
    private boolean ringtoneEnabled = true;
    /**
     * These flags are checked both when the context menu is built and again when an item is
     * selected, so an action that is off is neither offered nor run.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
 
    // Color of the active media controls.
    private int activeColor = 0xdfffffff;
    
    // Color of the inactive indicators.
    private int inactiveColor = 0xdfffffff;
    
    // Color derived from the top bar palette.
    private int toolbarColor;
    
    // Toggles the current time view between shown and hidden while paused.
    private boolean blinkVisible = false;
    
    /**
     * Blinks the current time while playback is paused: each tick flips the time view's
     * visibility. It is started on Paused and stopped on every other state and in onStop, which
     * also makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is used, so ticks alternate: with blinkVisible false the
                // first tick hides the time, the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Reused for the shuffle and repeat messages.
    private Toast toast = null;

    // Indicates whether the service has been started (but not
    // yet bound). We need to be sure we don't start more than
    // once, since starting a service does not guarantee that
    // the onServiceConnected method will be called.
    private boolean serviceStarted = false;
    
    /**
     * Lower-cases the joined text, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }
    
    // Define a local handler for posting UI updates.
    private final Handler handler = new Handler();
    
    // Converts a ringtone type value (e.g., RingtoneManager.TYPE_RINGTONE)
    // to a user-readable name (e.g. "ringtone").
    private String getRingtoneTypeName(int type) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value
        // throws IllegalArgumentException. startSetRingtoneService only passes those three.
        int resId;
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
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    
        return getString(resId);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission passes to startActivityForResult
        // for the system settings screen.
        if (requestCode == 50) {
            // The result code is probably RESULT_CANCELED, so we can't rely on it.
            // Let's see if the user allowed us to modify system settings.
            if (canWriteSettings()) {
                // Yes! Retry the operation.
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestPermissionAndSet(pendingPermissionRequest, pendingPosition);
                }
            }
            else {
                // No. Clear these values.
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when a button is clicked.
    @Override
    public void onClick(View view) {
        // The view id decides the action; nothing here touches the service when it is not bound.
        if (view == null) {
            return;
        }
        
        int viewId = view.getId();
        
        // Play hands the whole list to the service and starts at the playlist's current index, or
        // 0 without a playlist; for example a list whose current index is 4 sends TRACK_INDEX 4.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                // The player type sent to the service is always 0 here, as in onStart.
                int playerTypeIndex = 0;
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", playerTypeIndex);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this list it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, and no
            // playback starts.
            if (isPlayingCurrentPlaylist()) {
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
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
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
        else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode switches back to SEQUENTIAL, each
            // with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with a
            // toast for the new mode.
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    
        // The group id selects the action, and the item id is the track position set in
        // onCreateContextMenu. An item id of -1 carries no position and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        // Groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu adds; every handled case
        // returns true, and unknown groups go to the base class.
        int groupId = item.getGroupId();
        
        switch (groupId) {
        // Actions 1 to 3 follow one path: with the write-settings permission they go straight to
        // the storage permission check, otherwise the user is first sent to the system settings
        // screen. Both calls record the action and track as pending.
        case 1:
            // Set as ringtone...
            if (ringtoneEnabled == false) {
                // A disabled action breaks out of the switch and reaches the final return true, so
                // the selection is still consumed.
                break;
            }
            if (canWriteSettings() == true) {
                requestPermissionAndSet(1, itemId);
            }
            else {
                requestWriteSettingsPermission(1, itemId);
            }
            return true;
        case 2:
            // Set as notification sound...
            if (notificationEnabled == false) {
                break;
            }
            if (canWriteSettings() == true) {
                requestPermissionAndSet(2, itemId);
            }
            else {
                requestWriteSettingsPermission(2, itemId);
            }
            return true;
        case 3:
            // Set as alarm sound...
            if (alarmEnabled == false) {
                break;
            }
            if (canWriteSettings() == true) {
                requestPermissionAndSet(3, itemId);
            }
            else {
                requestWriteSettingsPermission(3, itemId);
            }
            return true;
        case 4:
            // Share...
            if (shareEnabled == false) {
                break;
            }
            // The share text is built from the selected item; if that yields nothing, the station
            // name is shared instead. buildNowPlayingText already wraps its text in the
            // listening_to string.
            Intent shareIntent = null;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    String nowPlaying;
                    nowPlaying = buildNowPlayingText(audioItem);
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                }
                else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
            }
            break;
        // 3 is LOADING_TRACK_INFO_DIALOG_ID: the progress dialog is shown, and its onPrepareDialog
        // starts the fetch for pendingItem.
        case 6:
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        // Only cacheable, non-live items can be downloaded. With the cache service bound it is
        // called directly; otherwise an intent starts the service, with the AUTOPLAY extra
        // carrying the same choice as the direct call's last argument.
        case 11:
            // Download and play.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12:
            // Download.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it the selection is consumed and
        // nothing happens.
        case 13:
            // Cancel download.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            return true;
        // Both groups play the selected row through playTrackAt.
        case 14:
        case 15:
            // Play now.
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when this list is the service's list and the selected row is
        // its current track; any other row is ignored.
        case 16:
            // Pause playback.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                }
            }
            return true;
        case 17:
            // Stop playback.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
            }
            return true;
        // For the track being played, the service seeks to 0 and the stored progress is zeroed
        // too. For any other track only the cache service's stored progress is zeroed, which needs
        // that service bound. The rows are redrawn only when something changed.
        case 18:
            // Reset the playback position.
            if (audioService != null && playlist != null) {
                boolean refresh = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    refresh = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            }
            return true;
        // Deletes the cached file directly when the cache service is bound, otherwise through a
        // DELETE intent to it.
        case 19:
            // Delete download.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    
        // Reached by disabled actions and by a share that built no intent.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
    
        setToolbarTitle(R.string.Audio302058_activity_title);
        
        // Inflate the media controls.
        
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlInflate = controlStub.inflate();
            if (controlInflate == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        
        // Set up the media button listeners.
        
        if (playButton == null) {
            // Play and pause are cached in fields because updateControlsVisibility toggles them
            // later; the other buttons only need their listener.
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
            
        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // stationId keeps a value already set and otherwise takes the default station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        
        // True when the saved state held an item whose info was still being fetched; it forces a
        // fresh playlist load below.
        boolean gettingTrackInfo = false;
        
        // If we have a saved instance, restore our state, which includes
        // the track info being shown, if any, and the last bad HTML value.
        
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
    
        // The current instance does not have a pending playlist refresh.
        refreshPending = false;
    
        // If the playlist manager is not already loading or expanding the playlist.
        if (Audio302058_PlaylistManager.isLoadingOrExpanding(this) == false) {
    
            // then check whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302058_track_types, R.array.Audio302058_track_files);
    
    
            if (playlistExpandable == true) {
    
                // The playlist can be expanded (if necessary). So load it now,
                // with a maximum age of 1 day (86400000 ms).
                needRefreshAction = true;
                long maxAge = 86400000l;
    
                // Load fresh data if track info was being retrieved or shown.
                if (gettingTrackInfo == true || showingTrackInfo == true) {
                    // A restored track info state asks for data of age 0 instead of the one-day
                    // default.
                    maxAge = 0l;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Just build the playlist directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id is the same string expandPlaylist uses, so both paths build the same
                // playlist identity.
                builder.id = "Audio302058/playlist_785424_703316_302058";

                builder = builder.withResources(this,
                        R.array.Audio302058_track_files, R.array.Audio302058_track_titles,
                        R.array.Audio302058_track_descriptions, R.array.Audio302058_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, and className records which activity the list
                // belongs to.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Creates the adapter for the new list and scrolls to the saved row.
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is loading or expanding the list
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302058_track_types, R.array.Audio302058_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302058_PlaylistManager.isExpanding(this)) {
                // Show the refreshing view until the expander finishes.
                startRefreshAnimation();
            }
        }
        
        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation of the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // A color of -1 makes the method derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }
    
    private int displayRotation = -1;
    
    /**
     * Ids for the managed dialogs; case 6 of onContextItemSelected shows id 3 by its literal
     * value.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int LOADING_TRACK_INFO_DIALOG_ID = 3;
    
    /**
     * Managed dialogs: each id is created once here and reused until removeDialog, while
     * onPrepareDialog refills it on every show. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);
            trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder trackInfoAlertBuilder =
                new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // leaves the fields alone and the state is not saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
            ;
            AlertDialog trackInfoDialog = trackInfoAlertBuilder.create();
            return trackInfoDialog;
        case LOADING_TRACK_INFO_DIALOG_ID:
            // Indeterminate spinner shown while a fetch runs; cancelling it stops the task and
            // forgets the pending item.
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only does something while a task exists; removeDialog drops
                        // the managed instance so it is not restored with the activity.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
            return loadingDialog;
        }
        return super.onCreateDialog(id);
    }
    
    // Creates the options menu (overriding the base version).
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    
        // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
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
        // The refresh item is kept so start and stop of the spinner can expand or collapse its
        // action view; a spinner requested before the menu existed starts now. Without the refresh
        // action the reference is cleared, so startRefreshAnimation only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

    }
    
    @Override
    protected void onDestroy() {
    
        // A running info fetch is cancelled and the pending item and service reference are dropped
        // with the activity.
        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        // handled decides whether the base class also sees the item: only when it stays false is
        // super.onOptionsItemSelected called.
        int itemId = item.getItemId();
    
        // True if the selected option was handled here.
        boolean handled = true;
        
        switch (itemId) {    
        // This item always shows the no-current-track toast.
        case R.id.goto_current_track:
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // Save the list position and playback state, then expand the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share:
            // Share text is chosen in order. A prepared service gives its now-playing text, plus
            // the item uri when shareable. Without that, the local list's current item is used.
            // Failing both, the station name is shared. For example, a service playing "Song" with
            // a shareable item gives the listening_to text for "Song" followed by a space and the
            // uri.
            String shareInfo = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String audioTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if ((audioTitle != null) && (audioTitle.length() > 0) && (audioTitle.equals(getString(R.string.no_track)) == false)) {
                    shareInfo = getString(R.string.listening_to, audioTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isShareable()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += audioItem.uri;
                    }
                }
            }
            else if (playlist != null) {
                // A current index of -1 means no track is selected, so no text is built from the
                // list.
                if (playlist.getCurrentIndex() != -1) {
                    shareInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (shareInfo.length() == 0) {
                shareInfo = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareInfo);

            startActivity(intent);
            break;
        // Repeat items need a playlist; without one they fall through to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        // The mode is applied, and handled stays false, so the item is then passed to the base
        // class as well.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        default:
            handled = false;
            break;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
    
        return true;
    
    }
    
    @Override
    protected void onPause() {
        // Saves the first visible row, playback state and current track to the activity's
        // preferences.
        super.onPause();
    
        // Save the list position and playback state.
        savePlaybackState();
        
        // Set again by onRetainCustomNonConfigurationInstance when the activity is kept for a
        // configuration change.
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the track info dialog each optional field is shown with its heading and divider only
        // when the text is non-empty; otherwise all three views are hidden. Nothing is filled when
        // the dialog is not marked as showing or its view was never inflated.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo == false) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView textView = null;
            View headingView = null;
            View lineView = null;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title falls back to the no-title string.
                String trackName = getString(R.string.track_has_no_title);
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackName = trackTitle;
                }
                textView.setText(trackName);
            }
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog lays out the new
                    // description text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { 
                            @Override
                            public void run() { 
                                scrollView.scrollTo(0, trackInfoScrollY); 
                            } 
                        });
                    }
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == LOADING_TRACK_INFO_DIALOG_ID) {
            // The loading dialog's prepare step is where the fetch actually starts; pendingItem is
            // copied to a final local so the callbacks below keep the item even if the field is
            // cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch server metadata by uri, unless the uri equals lastBadHtml, in
                // which case only the item's own title is shown.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri) == true) {
                        pendingItem = item;
                        TrackDownloadListener tagCallback = new TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(tagCallback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri } );
                    }
                    else {
                        // Just show the information we have (the title of the item).
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    // Other items read their tags: assets through an AssetInfoTask on an asset
                    // file descriptor, everything else through a RemoteInfoTask on the uri.
                    pendingItem = item;
                    TrackInfoLoadCallback tagCallback = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(tagCallback);
                        trackInfoTask = assetTask;

                        // The asset path is relative to the playlist folder, if any.
                        String fileName = item.uri;

                        // Asset paths are relative to the playlist folder when it is set and
                        // non-empty, for example folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if ((playlistFolder != null) && ("".equals(playlistFolder) == false)) {
                            fileName = playlistFolder + "/" + fileName;
                        }
                        
                        try {
                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            Handler handler = Audio302058.this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DownloadResult trackResult = DownloadResult.empty();
                                        showTrackInfo(item, trackResult);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask =
                            new RemoteInfoTask(tagCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri } );
                    }
                }
            }
            else {
                // With no pending item, as after a fetch was cancelled, an error runnable is
                // posted instead of a fetch.
                Handler handler = Audio302058.this.handler;
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    
    // Checks the submenu items that match the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Checks the submenu items matching the saved modes, for example ONE_TRACK checks
        // repeat_mode_single; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                case OFF:
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    // Handles the storage permission request made before setting a ringtone.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the action codes passed to requestPermissions; they map to
        // ringtone, notification and alarm. The track index comes from pendingPosition. An
        // empty grantResults array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared whatever the outcome, including for request codes the base
        // class handled.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back. An EXPANDED status
        // expands again, a SAVED status reloads with a one-day maximum age (DAY_IN_MILLIS, the
        // same 86400000 ms onCreate uses), and any other status does nothing.
        if (playlistExpandable) {
            
            AdManager.refresh();         
            
            // Expand the playlist, or reload it if it is older than a day.
            PlaylistStatus status = Audio302058_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is kept for a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    // Saves the state of the activity.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so onCreate's null check tells whether a
        // fetch was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
    
        super.onStart();
        
        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Both services are bound together, once. serviceStarted keeps a second onStart from
        // binding again before onServiceConnected sets serviceBound, and onStop unbinds both under
        // the same flags.
        if (serviceBound == false) {
            if (serviceStarted == false) {
                serviceStarted = true;
                // Bind the audio service so we can control it.
                Intent intent = new Intent(
                        "com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
            
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so registration is not doubled across restarts.
        IntentFilter filter = null;
    
        if (audioReceiver == null) {
            // The playback service broadcasts state, now-playing text, position, track and error
            // changes; AudioServiceReceiver handles these.
            filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
    
        if (playlistReceiver == null) {
            // The playlist manager's load, save, expand and error results arrive here;
            // PlaylistManagerReceiver handles them.
            filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Set up the seek bar.
        setupSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    
        // The expandable list is handed to the manager to save unless the manager is already
        // saving or expanding it.
        if (playlistExpandable) {
            if (Audio302058_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
    
        // A running CacheSyncTask is cancelled so its loops stop at their next isCancelled check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        
        // Both connections are unbound together and both flags reset, so the next onStart binds
        // again.
        if (serviceBound == true || serviceStarted == true) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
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
    
        // The blinker may have left the time hidden, so the view is forced visible.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped; with titleView null the next setupSeekBar writes the service's
        // now-playing text into the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // -1 means no swatch color, so the control bar keeps its background; the text color is
        // still applied, and -1 there also makes applyToolbarTheme derive colors from the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    // Starts the service that sets a track as ringtone, notification or alarm sound.
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type only. Each failure shows a toast and
        // returns. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // type, and its outcome comes back to SetRingtoneReceiver.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status) == false) {
            String errorMessage =
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
    
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String errorMessage =
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    int messageId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                int messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            int messageId = R.string.error_no_playlist;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    // Sets the current time display and caches that view for re-use.
    private void setCurrentTime(String text) {
        // The time view is found once and cached; the blinker also uses the cached field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    // Sets the total time display and caches that view for re-use.
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    // Called by the list adapter when a track is selected.
    @Override
    public void onItemClick(int position) {
    
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
    
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's group id selects the action and its item id is the row position, which
        // onContextItemSelected reads back. For example, a long press on row 3 of a phone adds
        // (6,3), then (1,3), (2,3), (3,3) and (4,3) when all actions are on. The ringtone item
        // also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                    position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneEnabled == true) && (hasTelephony() == true)) {
                    menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled == true) {
                    menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true) {
                    menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    // Gets the SharedPreferences for this activity.
    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes; the list position and
        // playback state go to the activity's own preferences from getPreferences instead.
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", mode);
        return prefs;
    }
    
    // Builds the "listening to" text for an AudioItem.
        private String buildNowPlayingText(AudioItem item) {
    
        // Example: title "Song" and artist "Band", with no album or year, give "Song (Band)".
        // Adding album "Hits" gives "Song (Hits, Band)", and a sharable uri is appended after a
        // space. An item with no title falls back to its uri, and a null item gives empty text.
        // Non-empty text is wrapped in the listening_to string; empty text is returned as it is.
        String nowPlayingText;
        
        nowPlayingText = "";
    
        String trackTitle = "";
        String mediaTitle = "";
    
        String albumTitle = "";
        String artistName = "";
        String yearString = "";
        
        boolean haveAlbum = false;
        boolean haveArtist = false;
        boolean haveYear = false;
        
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                albumTitle = item.album;
                artistName = item.artist;
                yearString = item.year;
                if ((albumTitle != null) && (albumTitle.length() > 0)) {
                    haveAlbum = true;
                }
                if ((artistName != null) && (artistName.length() > 0)) {
                    haveArtist = true;
                }
                if ((yearString != null) && (yearString.length() > 0)) {
                    haveYear = true;
                }
                // Parentheses appear only when album, artist or year is present, in the order
                // album, artist, year, separated by commas; for example a year of "1999" alone
                // gives "Song (1999)".
                if ((haveAlbum == true) || (haveArtist == true) || (haveYear == true)) {
                    mediaTitle = trackTitle + " (";
                    if (haveAlbum == true) {
                        mediaTitle += albumTitle;
                        if (haveArtist == true) {
                            mediaTitle += ", " + artistName;
                        }
                        if (haveYear == true) {
                            mediaTitle += ", " + yearString;
                        }
                    }
                    else if (haveArtist == true) {
                        mediaTitle += artistName;
                        if (haveYear == true) {
                            mediaTitle += ", " + yearString;
                        }
                    }
                    else if (haveYear == true) {
                        mediaTitle += yearString;
                    }
                    mediaTitle += ")";
                }
                else {
                    mediaTitle = trackTitle;
                }
                if (item.isShareable()) {
                    if (mediaTitle.length() > 0) {
                        mediaTitle += " ";
                    }
                    mediaTitle += item.uri;
                }
                nowPlayingText = mediaTitle;
            }
            else if ((item.uri != null) &&
                     (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Activity type reported to analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio302058_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Returns an array of strings that contains the names of all
     * parent (or grandparent, etc.) activity class names for this
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Indicates whether this activity is a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The helper decides reachability for the "material" variant.
        boolean retValue = parentHelper.isReachable(this, "material");
        return retValue;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    private PlayerType playerType = PlayerType.STREAM;

    // Returns true if the app may modify system settings.
    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; below that it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Asks the user to allow the app to modify system settings.
    private void requestWriteSettingsPermission(int actionCode, int trackIndex) {

        // The pending pair is stored first so onActivityResult can retry with it. OK opens the
        // system screen for this package with request code 50; Cancel reaches the default branch
        // because showConfirmDialog gives both buttons this listener, and Cancel or back clears
        // the pair.
        pendingPermissionRequest = actionCode;
        pendingPosition = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    // Sets up the seek bar so it has the correct values (if a
    // track is playing) or is disabled (if no track is playing).
    private void setupSeekBar() {
        // Looked up on every call, after onStop cleared it. The bar is enabled only while the
        // service plays this list. When prepared, max is the duration, progress is the current
        // position (a position of -1 shows 0), and the time texts follow. While playing,
        // progressUpdater is scheduled to tick every 1000 ms.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    int progress = 0;
                    String posString = "0:00";
                    seekBar.setMax(max);
                    // The title is filled from the service only when no title view is cached, as
                    // after onStop or playTrackAt.
                    if (titleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        posString = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(posString);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int updatePeriodMs = 1000;
                        seekBar.postDelayed(progressUpdater, updatePeriodMs);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this list; the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    
            // Shows pause or play to match whether the service is playing.
            updateControlsVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    // Displays a dialog with the given message and listeners.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons call positiveListener, which tells them apart by the which argument; back
        // or tapping outside calls cancelListener.
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Asks the playlist manager to load the playlist.
    private void loadPlaylist(long maxAgeMilliseconds) {
        
        // The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
        // all work on one saved playlist.
        String fileName = "Audio302058_playlist.json";

        Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.LOAD",
                null, this, Audio302058_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", fileName);
        // The maximum age lets the manager decide whether the saved copy is recent enough; the
        // result returns as a broadcast to PlaylistManagerReceiver.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    // Fills in the track info fields and shows the track info dialog.
    void showTrackInfo(AudioItem item, DownloadResult result) {
        
        // The pending state is cleared at once, and the dialog work is posted to the UI handler so
        // this method can be called from the fetch callbacks.
        trackInfoTask = null;
        pendingItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading spinner is removed before the info dialog is shown.
                    removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                    String info = "";
                    // A null result, or the object returned by DownloadResult.empty(), leaves only
                    // the item's own title and description. Otherwise the song title goes under
                    // the item title after a blank line, for example "Station", blank line, "Live
                    // Set"; and trackShoutcast gets an online or offline status (status non-zero
                    // means online), listener counts and bitrate, one per line.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        String title = "";
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        trackTitle = title;
                        int statusId = (result.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        info = getString(statusId) + newLine +
                               getString(R.string.metadata_current_listeners, 
                                         result.currentListeners, result.uniqueListeners) + newLine +
                               getString(R.string.metadata_peak_listeners, 
                                         result.peakListeners) + newLine +
                               getString(R.string.metadata_max_listeners, 
                                         result.maxListeners) + newLine +
                               getString(R.string.metadata_bitrate,
                                         result.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = info;
                    // Artist, album and year are cleared so onPrepareDialog hides their rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    private boolean isNewBadHtml(String url) {
        // True when url is non-null and differs from lastBadHtml; a null url gives false.
        boolean retValue = (url != null) && (url.equals(lastBadHtml) == false);
        return retValue;
    }
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is NONE reports no telephony; a missing TelephonyManager is
        // treated as having telephony.
        boolean retValue = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return retValue;
    }
    
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, or 0 when no row is fully
            // visible; refreshPlaylistView scrolls back to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a list exists and the service's list is the same as
        // this one; most UI updates depend on it.
        boolean retValue = ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
        return retValue;
    }
    
    // Returns true if the cached file for the given uri exists.
    private boolean isCacheFilePresent(String uri) {
        // True only with the cache service bound, a non-empty uri and an existing file at the
        // cache service's path for that uri; CacheSyncTask calls this from its background thread.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }
    
    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track selected in it.
    private void syncServicePlaylist(Playlist managerPlaylist) {
        // Hands a newly loaded list to the service while keeping its current track selected. If
        // the service plays a list that neither matches the old local one nor is the same as the
        // new one, it is left alone. Otherwise the current index is kept when the item at that
        // index is still the service's item, or found again by item and then by uri: a service at
        // index 2 playing X, where X is now at index 4, gives index 4.
        if (audioService != null && managerPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSameAs(managerPlaylist) == false) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                        (AudioItem.areSame(managerPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = managerPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = managerPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (managerPlaylist.isValidIndex(trackIndex)) {
                        managerPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show it correctly.
                managerPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(managerPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    // Shows the repeat mode in the repeat indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int drawableId = 0;
            int color = 0;
            switch (mode) {
            case OFF:
                drawableId = R.drawable.ic_repeat_black_24dp;
                color = inactiveColor;
                break;
            case ONE_TRACK:
                drawableId = R.drawable.ic_repeat_one_black_24dp;
                color = activeColor;
                break;
            case ALL_TRACKS:
                drawableId = R.drawable.ic_repeat_black_24dp;
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                drawableId = R.drawable.ic_repeat_black_24dp;
                color = inactiveColor;
                repeatView.setImageDrawable(getResources().getDrawable(drawableId));
                repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setImageDrawable(getResources().getDrawable(drawableId));
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    // Returns the shuffle mode from the preferences, the current playlist,
    // the audio service, or the default (sequential).
    private Playlist.ShuffleMode getShuffleMode() {
    
        // The mode is read from preferences with SEQUENTIAL as default; valueOf throws
        // IllegalArgumentException for a stored name that is not a mode. The playlist and service
        // are consulted only when no preferences object is returned.
        Playlist.ShuffleMode retValue = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retValue = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        
        if (retValue == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retValue = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return retValue;
    }
    
    // Returns the repeat mode from the preferences, the current playlist,
    // the audio service, or the default (off).
    private Playlist.RepeatMode getRepeatMode() {
    
        // Same lookup order as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode retValue = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retValue = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        
        if (retValue == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            retValue = Playlist.RepeatMode.OFF;
        }
        
        return retValue;
    }
    
    // Sets the shuffle mode on the current playlist and
    // stores that mode in the preferences.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled
        // only when there is no local list or its order differs from the local one, so a list
        // whose order already matches is not shuffled again.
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
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator, preference and toast follow even when neither list exists, so the choice
        // applies to the next list built.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    // Sets the repeat mode to OFF, ONE_TRACK or ALL_TRACKS and
    // stores that mode in the preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter and the local list through its field; both
        // are then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    // Shows the shuffle mode in the shuffle indicator.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Only SEQUENTIAL resets the icon; SHUFFLE just switches to the active tint.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = 0;
            switch (mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void applyToolbarTheme(final int textColor) {
    
        // Derives the control colors. A textColor of -1 takes the toolbar theme's primary color as
        // activeColor; with no toolbar theme, activeColor keeps its previous value. inactiveColor
        // starts equal to activeColor and is then dimmed through the theme when one exists. Play,
        // pause, previous, next and the time and title texts get the active color; the shuffle and
        // repeat indicators start inactive until their update methods run.
        int themeColor = textColor;
    
        // If we didn't get a color (-1) we derive it from the toolbar theme.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getPrimaryColor(themedContext);
                activeColor = themeColor;
            }
        }
        else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }
        
        // Apply the colors to the media controls.
        
        ImageView imageView = null;
        
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
                
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    private void requestPermissionAndSet(int actionCode, int trackIndex) {
        
        // actionCode is 1, 2 or 3, not a RingtoneManager type. It doubles as the permission
        // request code that onRequestPermissionsResult switches on.
        pendingPermissionRequest = actionCode;
        // The pair is stored before any dialog or request, because those finish later in callbacks
        // that read it back.
        pendingPosition = trackIndex;
    
        // If have not been granted permission to write to external storage
        // we need to request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the storage permission, the rationale dialog is shown when the system asks
            // for one, otherwise the permission is requested directly; either way the answer
            // arrives in onRequestPermissionsResult with actionCode as its request code, and this
            // method returns.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // Declining clears the pending pair, so onActivityResult or a later result
                        // has nothing to retry.
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio302058.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, positiveListener, cancelListener);
            }
            else {
	            ActivityCompat.requestPermissions(this,
	                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    actionCode);
            }
            return;
        }
        // With the permission already granted the action runs now, and the pair is cleared right
        // after.
        switch (actionCode) {
        case 1:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }
    
    /**
     * Creates the adapter on first use, with this activity as context and as its click and
     * context-menu listener, or points the existing one at the current list. Then it scrolls to
     * the saved listIndex.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // If the list has no adapter yet, create one for the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio302058);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // With a refresh pending and the service bound, track 0 starts when the service is
        // stopped, or when it is paused on some other list; a playing service is left alone. The
        // flag is cleared either way.
        if (refreshPending == true && playlist != null && audioService != null) {
            boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            }
            else if (audioService.isPaused()) {
                if (playingCurrent == false) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }

    }
    
    private void expandPlaylist() {
        
        // Asks the playlist manager to expand the list: an empty playlist with the same id and
        // modes is handed over as its current list, and the intent carries the track resource
        // arrays and the file name. SAVE_AFTER_EXPANDING makes the manager save the result, and
        // PLAYLIST_EXPANDED later hands the list back and stops the spinner started here.
        Intent intent = new Intent(
                                   "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio302058_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302058/playlist_785424_703316_302058";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        Audio302058_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302058_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302058_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302058_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302058_track_types);

        String fileName = "Audio302058_playlist.json";

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    private void savePlaylist() {
        // The list is set as the manager's current playlist before the SAVE intent is sent, so the
        // service has it to write.
        String fileName = "Audio302058_playlist.json";

        Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.action.SAVE",
                null, this, Audio302058_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", fileName);
        Audio302058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The remembered request is cleared even without a menu item, so a stopped refresh does
        // not start later.
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is kept so the title survives recreation through the saved state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Selects the row in the playlist, then takes the item from the adapter at that position;
     * without an adapter, an item or a bound service nothing plays. Otherwise the service gets the
     * list and a play intent for that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Make the selected track the current track of the playlist.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Hand the current playlist to the service and start the selected track.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes setupSeekBar refill the title from the service.
                titleView = null;
                // If the service is not bound yet, it is bound with the same play intent, and
                // onServiceConnected sets up the seek bar; otherwise the bar is set up now.
                if (serviceBound == false) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    setupSeekBar();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the views onCreate looks up, such as the recycler, the
        // control stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }
            
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(state);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing shows the new title and the pause button and resets the time to 0:00.
                // Stopped also resets and clears the title unless it is the no_track placeholder.
                // Playing reruns setupSeekBar, which restarts the progress ticks. Paused shows
                // play and starts blinking the time.
                switch (playbackState) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
    
                    updateControlsVisibility(true);
                    
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
        
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
        
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
        
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
        
                    updateControlsVisibility(false);
    
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        setTrackTitle("");
                    }
        
                    break;
    
                case Playing:
                    setupSeekBar();
                    
                    updateControlsVisibility(true);
                    
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    break;
        
                case Paused:
                    updateControlsVisibility(false);
                    
                    if (blinker != null) {
                        blinker.start();
                    }
                    
                    break;
                default:
                    break;
                }
                // Rows are redrawn after each state change so the current row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // The position only moves a seek bar that is already cached; onStop clears it
                // until the next setupSeekBar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // title is not that placeholder, the title is blanked instead, for example a
                // stopped service sending "Song" leaves an empty title.
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title.
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    private void updateControlsVisibility(boolean isPlaying) {

        // showPause true means playback is running on this list, so the pause button is shown and
        // the play button hidden. In every other case it is the reverse.
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Applies the playlist manager's results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if ("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old local list.
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || 
                                       (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
    
                // The manager's list takes the saved modes, is reconciled with the service, shown,
                // and written back with savePlaylist; a service that had no list or the old one
                // receives the new list. A paused service on this list restarts the blinking time.
                Playlist managerPlaylist = Audio302058_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without saving, since the expand request
                // already asked the manager to save; the spinner stops even when no list came
                // back.
                boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || 
                                       (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio302058_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required.
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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
     * Reconciles cache entries with the playlist on a background thread, and the activity field
     * must be set before execute. With the service bound it also brings cache states in line with
     * playback; without it, only the downloaded flags are checked. The Boolean result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302058 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
        boolean refresh = false;
        
        if (activity.playlist != null && activity.cacheService != null) {
            // Storage and download conditions are read once for the whole pass.
            boolean storageReady = NetworkUtils.isCacheAvailable();
            boolean resumeQueued = NetworkUtils.isDownloadAllowed();
            
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, the current item is an empty one that no
                // row matches, so every row counts as not current.
                AudioItem currentAudioItem = (samePlaylist == true)  ?
                                             activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentAudioItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // The downloaded flag stays only while storage is ready and the file
                            // exists.
                            if (cacheItem.downloaded && ((storageReady && activity.isCacheFilePresent(uri)) == false)) {
                                activity.cacheService.setDownloaded(uri, false);
                                refresh = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // QUEUED rows restart their download when downloads are allowed, if
                            // the item is cacheable and not live.
                            if ((resumeQueued == true) && (status == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && (audioItem.type.isLiveStream() == false)) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if ((samePlaylist == false) || (isCurrent == false)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }
                        
                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the playback service only the downloaded flags are checked against
                // storage and the files.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && ((storageReady && activity.isCacheFilePresent(uri)) == false)) {
                            activity.cacheService.setDownloaded(uri, false);
                            refresh = true;
                        }
                    }
                }
            }
        }
        else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.cacheService;
        }
        // The flag is boxed because the raw AsyncTask passes results as Object.
        return new Boolean(refresh);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        boolean refresh = ((Boolean) result).booleanValue();
        // Rows are redrawn only when the pass changed something and was not cancelled.
        if ((isCancelled() == false) && (refresh == true)) {
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    private boolean showShareAction = true;
    
    /**
     * Moves the seek bar to the service's position about every second. It reposts itself only
     * while the service is playing, so the chain ends on pause or stop. A position of -1 shows
     * 0:00 and passes -1 to the bar, which clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }
        
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
        
            if (audioService.isPlaying()) {
                int delayMs = 1000;
                seekBar.postDelayed(progressUpdater, delayMs);
            }
        }
    };
}
