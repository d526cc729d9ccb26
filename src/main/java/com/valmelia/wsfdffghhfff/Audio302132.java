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
 * PlaylistAdapter reports row taps through onItemClick and builds row context menus through
 * onCreateContextMenu. Every control button in the music bar uses this activity as its
 * View.OnClickListener, and onClick tells the buttons apart by view id.
 */
public class Audio302132  extends AndromoActivity  implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three REQUEST_SET_* codes serve as storage-permission request codes and are also kept in
     * pendingRequestCode while a permission or settings round trip is under way.
     * REQUEST_CHANGE_WRITE_SETTINGS is the activity-result code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * These values go to SetRingtoneService in its RINGTONE_TYPE extra. getSetTypeName accepts
     * only these three values and throws for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * These ids pass through showDialog, removeDialog, onCreateDialog and onPrepareDialog, and the
     * last two switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * In the context menu, each item's group id selects the action in onContextItemSelected, while
     * its item id carries the playlist position of the row that was long-pressed.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_ONCE_DOWNLOADED = 11;
    private static final int CONTEXT_CACHE = 12;
    private static final int CONTEXT_CANCEL = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_ON_DOWNLOAD = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_TO_BEGINNING = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * The first two keys live in the preferences file returned by getPrefs. The last three are
     * written by savePlaybackState into the activity's own getPreferences file, so the two sets
     * never share a file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * PLAYLIST_NAME is the id given to each playlist built here, through both the direct build in
     * onCreate and requestPlaylistExpand. The file names are handed to the playlist manager and to
     * the cache service.
     */
    private static final String PLAYLIST_NAME = "Audio302132/playlist_785424_703316_302132";
    private static final String FILENAME_DEFAULT_PLAYLIST = "Audio302132_playlist.json";
    private static final String FILENAME_CACHE_FILE = "Audio302132_cache.dat";
    /**
     * 86,400,000 ms is 24 hours. onCreate and onRestart pass this age to loadPlaylistFile, except
     * that onCreate passes 0 while track details are being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * The value is -1 until onCreate replaces it with StationNames.getDefaultId. Its name then
     * becomes the fallback share text whenever no track text can be built.
     */
    int stationId = -1;

    /**
     * This single static instance is shared by every instance of the activity. isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this field carries the chosen row across a permission
     * dialog or the settings screen, and -1 in either field means nothing is pending. Every
     * outcome (grant, denial, cancel, negative button or completion) resets both fields to -1.
     */
    private int pendingPosition = -1;

    // Track info state
    boolean showingTrackInfo;
    /**
     * trackInfoView holds the inflated content of the details dialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the details dialog so that onSaveInstanceState can store it
     * and onCreate can restore it. onPrepareDialog then redraws the dialog from these fields
     * rather than from the track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * While a details fetch runs, pendingTrack is the track being fetched and pendingTask is its
     * task, and showTrackInfo clears both. pendingTrack must be set before
     * showDialog(DIALOG_PROGRESS), because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a live-stream uri against this value, and onSaveInstanceState and
     * onCreate keep it across recreation. The field is volatile, so a value written on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * onCreate sets this to false. When the flag is true, refreshPlaylistView and
     * onServiceConnected start playback at track 0 and then clear it.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * onStart reads this value from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarting is true from
     * bindService until onStop. Together they stop onStart from binding twice, and they decide
     * whether onStop has connections to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * cacheService and cacheBound are set when the cache connection comes up. When cacheService is
     * null, the cache actions send intents instead of calling the service directly.
     */
    private boolean cacheBound;

    // Other receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop. The null check is what keeps a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast is created lazily and reused, and showToastIfAny replaces its text on each call.
     */
    private Toast toast = null;

    /**
     * When cancelled, CacheSyncTask stops its loop, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private String statusText;

    private int toolbarColor;
    /**
     * These are starting values. applyTheme overwrites tintColor on every call, but keeps the
     * accent value when the toolbar theme attribute does not resolve and no text colour is given.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * onRetainCustomNonConfigurationInstance sets this flag to true and onPause sets it back to
     * false.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. progressOnReady
     * records a refresh animation that was asked for before that item existed, so that
     * onCreateOptionsMenu can start it once the item is there. Both flags survive recreation
     * through the saved bundle.
     */
    private boolean needRefreshAction, progressOnReady;
    private MenuItem refreshMenuItem;

    /**
     * This flag comes from Playlist.isExpandable on the track type and file arrays. When it is
     * true, the playlist goes through the manager service, and it also controls saving in onStop
     * and reloading in onRestart. When it is false, onCreate builds the list directly from the
     * arrays.
     */
    private boolean playlistExpandable;

    /**
     * These flags start as true and are not changed here. They decide which entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on an entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;

    /**
     * blinker flips this flag on each tick to alternate the visibility of the current-time view.
     */
    private boolean blinkOn = false;

    /**
     * The Handler is created while the activity object is constructed, so it is bound to that
     * thread's looper. showTrackInfo and requestTrackInfo use it to move dialog work onto that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * onCreate records the display's rotation here when a display is available.
     */
    private int displayRotation = -1;

    /**
     * These views are looked up lazily with findViewById and cached. onStop and playTrackAt null
     * titleView, and onStop nulls seekBar, so those two are looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;
    private CacheLoadTask cacheLoadTask;

    /**
     * While playback is paused, blinker makes the elapsed-time text blink by toggling it between
     * VISIBLE and INVISIBLE on each tick. The callers that stop the blinker (onStop and the
     * Stopped, Playing and Preparing broadcasts) also force the view back to VISIBLE, so it never
     * stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time view has been looked up do nothing and leave
            // blinkOn unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static String getAnalyticsEventName() {
        // "Audio" in lower case joined with "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The result is true for a non-null string that differs from lastBadHtml. requestTrackInfo
     * uses it to skip the metadata fetch for a live stream whose uri equals lastBadHtml, and to
     * show the plain details for that stream straight away.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true only when the service is bound and holds a playlist that isSameAs reports
     * as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Most controls use this check to decide whether to command the service or to move only
        // the local playlist. The pause button, the seek bar, prev/next and the service receiver
        // all depend on it.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE returns
     * false. The result hides the ringtone context entry and makes startSetRingtoneService refuse
     * ringtone type.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * This method maps a ringtone type to the text used in error toasts. Any value other than the
     * three RINGTONE_TYPE_* constants throws IllegalArgumentException, so callers must pass one of
     * them.
     */
    private String getSetTypeName(final int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Below API 23 the result stays true, because there WRITE_SETTINGS is granted at install
        // time.
        boolean result = true;

        // From API 23 the user has to grant WRITE_SETTINGS explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite exists only from API 23, and the version check above makes
            // sure it is not called on older systems.
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettingsAndSet(final int requestCode, final int position) {
        // Show the rationale for the permission request; otherwise the user might be puzzled about
        // what kind of permission we need.
        pendingRequestCode = requestCode;
        // The pending request is stored before the dialog appears so that onActivityResult can
        // resume it once the settings screen returns. The OK path leaves both fields set for that
        // purpose, and every other path clears them.
        pendingPosition = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the permission in the system settings
                        final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own
                        // write-settings toggle rather than on a list of apps.
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        // The user's choice comes back in onActivityResult under
                        // REQUEST_CHANGE_WRITE_SETTINGS. That method calls canWriteSettings again
                        // instead of trusting the result code.
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear counters
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Clear counters
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void requestSetAsSound(final int requestCode, final int position) {
        // This method follows one of three paths. If storage access is already granted, the
        // service starts now and the pending fields are cleared. If the user has refused before, a
        // rationale dialog asks first. Otherwise the system is asked straight away. The last two
        // paths end in onRequestPermissionsResult, which reads pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // WRITE_EXTERNAL_STORAGE is asked for here because SetRingtoneService is handed a
        // file-based item and its folder, and startSetRingtoneService also requires mounted
        // external storage.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Show the rationale for the permission request if the user has denied
            // it at least once; otherwise the user might be puzzled about
            // what kind of permission we need.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // The listener reads pendingRequestCode when the button is pressed, so the request
                // code sent to the system is whatever is pending at that moment.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send request to system for permission
                                ActivityCompat.requestPermissions(Audio302132.this,
                                        new String[]{permission},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear counters
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Clear counters
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // Send request to system for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // A requestCode outside the three REQUEST_SET_* values starts nothing, but the pending
            // fields are still cleared below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtoneService(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtoneService(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Clear counters
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the position
     * is valid, the item is not a live stream, and for ringtone type only, the device has a phone
     * radio. Notification and alarm sounds skip the radio check. For example,
     * RINGTONE_TYPE_NOTIFICATION on a device without a radio still reaches startService, because
     * type != RINGTONE_TYPE_RINGTONE.
     */
    private void startSetRingtoneService(final int position, final int type) {
        final String state = Environment.getExternalStorageState();
        final boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (available) {
            if (playlist != null) {
                // An invalid position gives a null item, which leads to the "could not get
                // selected item" toast instead of an exception.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService
                    // together. The folder lets the service find an item stored relative to it.
                    if (hasPhoneRadio() || type != RINGTONE_TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylistFile(final long maxAgeMilliseconds) {
        // The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        // PlaylistManagerReceiver handles both, and PLAYLIST_NOT_LOADED falls through to
        // requestPlaylistExpand.
        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.LOAD",
                null, this, Audio302132_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static holder before startService, so
        // the manager finds it when it handles SAVE. Reversing the two steps would let SAVE see an
        // earlier playlist.
        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.SAVE",
                null, this, Audio302132_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        Audio302132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistExpand() {
        // The application context is used so that the service intent does not hold on to this
        // activity.
        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio302132_PlaylistManager.class);

        // The playlist built here carries only the id, modes and class name, and the four
        // resource-array ids go in the intent for the manager to expand. The result arrives as
        // PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to write the file
        // afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio302132_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302132_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302132_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302132_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302132_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", FILENAME_DEFAULT_PLAYLIST);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh spinner starts here, and PlaylistManagerReceiver stops it on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Starts the background fetch behind the progress dialog. pendingTrack and pendingTask stay
     * set while a fetch runs, so that cancelling the dialog, onDestroy and onSaveInstanceState can
     * find it; showTrackInfo clears them. A null item removes the progress dialog and says so.
     */
    private void requestTrackInfo(final AudioItem audioItem) {
        // A null item can arrive when onPrepareDialog runs without a pending track, for example
        // after onDestroy cleared it. In that case an error task is posted instead of a fetch
        // being started.
        if (audioItem == null) {
            if (handler != null) {
                handler.post(new Audio302132TrackInfoErrorTask(this));
            }
            return;
        }

        // Asset and remote fetches share this callback, while live streams use their own download
        // listener built from the same item.
        final Audio302132TrackInfoLoadedCallback callback = new Audio302132TrackInfoLoadedCallback(this, audioItem);

        if (audioItem.type.isLiveStream()) {
            // A live stream whose uri equals lastBadHtml skips the network step and shows the
            // details with an empty result. The return below keeps live streams out of the file
            // paths.
            if (isNewHtml(audioItem.uri)) {
                pendingTrack = audioItem;
                MetadataFetchTask metaTask = new MetadataFetchTask(new Audio302132TrackDownloadListener(this, audioItem));
                pendingTask = metaTask;
                metaTask.execute(audioItem.uri);
            } else {
                showTrackInfo(audioItem, DownloadResult.empty());
            }
            return;
        }

        pendingTrack = audioItem;
        if (audioItem.isAsset()) {
            // Load from assets
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;
            try {
                String fromFile = audioItem.uri;
                String localDir = playlist != null ? playlist.folder : null;
                // The asset path joins the playlist folder and the item uri. For example, folder
                // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
                // just "a.mp3".
                String fromAsset = (localDir == null || "".equals(localDir)) ? fromFile : (localDir + "/" + fromFile);
                final AssetFileDescriptor afd = getAssets().openFd(fromAsset);
                assetTask.execute(afd);
            } catch (IOException e) {
                // When the asset cannot be opened, the pending fields are cleared so that cancel
                // and onDestroy find no task, and the plain details are still shown through the
                // handler.
                e.printStackTrace();
                pendingTask = null;
                pendingTrack = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    });
                }
            }
        } else {
            // Load from web
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            // pendingTask is set before execute so that a cancel of the progress dialog can reach
            // the task while it runs.
            pendingTask = remoteTask;
            remoteTask.execute(audioItem.uri);
        }
    }

    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        // The pending fields are cleared at once so that a later cancel, onDestroy or
        // onSaveInstanceState does not treat this finished fetch as still running.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the thread that created the
            // activity whichever thread called showTrackInfo. The progress dialog is removed
            // first, and then the details dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    final String shoutcast;
                    String title;
                    final String artist;
                    final String album;
                    final String year;

                    // A null result or DownloadResult.empty() gives only the item title and
                    // description. Any other result appends the song title and a five-line status
                    // and listener block. Artist, album and year are set empty in both cases.
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSep = System.getProperty("line.separator");

                        // The song title goes under the item title after two line separators. With
                        // "\n" as the separator, item "Radio" and song "Song" give
                        // "Radio\n\nSong". An empty song title leaves just "Radio".
                        title = result.getSongTitle().length() > 0
                                ? ((audioItem.title + lineSep + lineSep) + result.getSongTitle())
                                : audioItem.title;

                        // A nonzero status selects the online text and 0 selects the offline text.
                        // The listener counts and bitrate are passed into the format strings as
                        // they are.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);

                        artist = "";
                        album = "";
                        year = "";
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                        artist = "";
                        album = "";
                        year = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = audioItem.description;
                    // A freshly fetched result always opens at the top. onPrepareDialog scrolls to
                    // trackInfoScrollY, which is only nonzero for a dialog restored after
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio302132.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells the buttons apart by which. Dismissing by
        // back or by touching outside calls only cancelListener, so both paths must clear the
        // pending state.
        new android.support.v7.app.AlertDialog.Builder(Audio302132.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToastIfAny(final String toastMessage) {
        // Null or empty messages are ignored. A single Toast is kept, and its text is swapped on
        // each call.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named file is separate from getPreferences(MODE_PRIVATE), which is keyed to the
        // activity class and holds the list position and playback state.
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The local playlist takes the mode first and is reshuffled on SHUFFLE. The service's playlist
     * then takes the mode too, but is reshuffled only when its order differs from the local one
     * (hasSameOrder false) or when there is no local playlist. After that the indicator is
     * updated, the mode persisted and the optional toast shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String toastMessage) {
        // Set playlist mode
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle if playing a different playlist.
                boolean shuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update
        updateShuffleIndicator(playlistMode);

        // Save the mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToastIfAny(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the indicator with the accent and keeps the current drawable.
     * SEQUENTIAL and any other value reset the shuffle drawable and apply the dimmer tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored preference wins, and SEQUENTIAL is the default when no key exists.
            // valueOf throws IllegalArgumentException on a stored name that is not a ShuffleMode
            // constant.
            final String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        // The fallbacks to the playlist, the service and SEQUENTIAL are used only when getPrefs
        // returns null, since valueOf never returns null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // Set playlist mode
        if (audioService != null) {
            // The service is updated directly rather than through an intent, so the new mode
            // applies to the current playback at once.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update
        updateRepeatIndicator(repeatMode);

        // Save the mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToastIfAny(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour. ONE_TRACK shows the repeat-one icon in
     * the accent colour. ALL_TRACKS shows the plain icon in the accent colour. Any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with shuffle, the stored value wins and OFF is the default when no key exists. An
            // unknown stored name makes valueOf throw.
            final String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * This method hands a newly loaded or expanded playlist to the service while keeping the track
     * it is on. When the service has no playlist, newPlaylist is simply set. When the service's
     * playlist does not match and isSameAs rejects newPlaylist, the method returns early and the
     * service keeps its own list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign playlist before calling this method, so playlist and newPlaylist
                // are the same object at this point. The matches check therefore compares the
                // service's list with the incoming one.
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service reports index 3 with current item X. If newPlaylist
                    // item 3 is also X, index 3 is kept. Otherwise X is looked up by indexOf and
                    // then by uri. If X is at 5, index 5 is set, and if it is not found,
                    // newPlaylist keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new playlist has the item the
                    // service reports as current at that index. Otherwise the item is looked up in
                    // the new playlist, first by equality, then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Index is stale or uninitialized: use current track
                        AudioItem currTrack = audioService.getCurrentItem();
                        if (currTrack != null) {
                            trackIndex = newPlaylist.indexOf(currTrack);
                            if (trackIndex == -1) {
                                // Try with file name
                                trackIndex = newPlaylist.indexOfUri(currTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied even when the lists match, so the list
                // rows show the state the service is actually in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after each playlist hand-over in this file.
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        // Nothing is saved before the list's layout manager exists. A list with no fully visible
        // row saves index 0.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        // The state is stored by its enum name, and -1 is stored when the playlist
                        // has no current track.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // When the menu has not been created yet, the request is kept in progressOnReady, and
        // onCreateOptionsMenu replays it once the refresh item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // progressOnReady is cleared even without a menu item, so a stopped refresh is not
        // restarted by a later onCreateOptionsMenu.
        progressOnReady = false;
    }

    private void updateControls(final boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist. For
        // example, playing=true while the service plays another list still shows the play button.
        final boolean showPauseButton = playing && isPlayingCurrentPlaylist();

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
     * The adapter is created on the first call and reused afterwards with the new playlist. The
     * saved scroll position is then reapplied. If refreshPending is set and the service is bound,
     * playback starts at track 0 when the service is stopped, or when it is paused on a different
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio302132);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last position in list
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int firstVisibleItem = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped OR (paused AND not the same
                // list). A service paused on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is stored even when the view is missing, because onSaveInstanceState saves it
        // and the service receiver compares against it.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setupSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls it. It is enabled only
        // while the service is bound and playing this playlist, and is disabled otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null only after onStop or playTrackAt cleared it. That is when
                    // the title is refilled from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curr = audioService.getPosition();
                    String currText;
                    // A position of -1 means the service has none, so the bar and text show 0 and
                    // "0:00". The total time uses the same rule for a duration of -1.
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        currText = TimeFormatter.format(curr);
                    } else {
                        seekBar.setProgress(0);
                        currText = "0:00";
                    }
                    setCurrentTime(currText);

                    int total = audioService.getDuration();
                    String totalText;
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);

                    if (audioService.isPlaying()) {
                        // progressUpdater takes over from here, reposting itself once a second for
                        // as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags are forwarded, and only while the service plays this
                        // playlist. The elapsed-time text still follows the thumb whenever the
                        // drag is the user's and the service is bound.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The grant result is matched to the request code, and the service starts with the row saved
     * in pendingPosition before the system dialog appeared. A denial starts nothing. Any code
     * other than the three REQUEST_SET_* values goes to the superclass, and the pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clear counters
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When the user returns from the write-settings screen, canWriteSettings is checked again. On
     * success the flow resumes with the storage-permission step in requestSetAsSound. Both pending
     * fields must still be set, and -1 in either means the request was already dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Start set ringtone workflow
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestSetAsSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    // Do not keep request, since user has not granted permission.
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302132_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: inflate the music-control stub, wire the buttons, build the list,
     * restore the saved bundle, obtain a playlist, load the content ad, record the rotation and
     * apply the theme. The playlist either comes straight from resources or is requested from the
     * manager service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302132_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id out of the inflated layout, so the controls are found
            // later by their own ids such as R.id.play.
            musicControls.setInflatedId(android.view.View.NO_ID);
            android.view.View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(android.view.View.GONE);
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter the list's own size,
        // so it can skip re-measuring the view.
        recyclerView.setHasFixedSize(true);

        // Linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(Audio302132.this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restore state
            gettingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            // When track details were showing or a fetch was running at save time,
            // gettingTrackInfo becomes true. The playlist file is then loaded with max age 0
            // instead of the 24-hour limit.
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrack = savedInstanceState.getParcelable(GettingTrackInfo);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(SavedStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean(SAVE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SavedNeedRefreshAction);

            // The saved value is a starting point. When the manager is not loading, the branch
            // below recomputes playlistExpandable from the resources anyway.
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        } else {
            gettingTrackInfo = false;
        }

        refreshPending = false;
        // A manager that is already loading will answer through PlaylistManagerReceiver, so no new
        // request is made. The flags are recomputed only when there is no saved bundle, and the
        // spinner is restarted if the manager is expanding.
        if (!Audio302132_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302132_track_types, R.array.Audio302132_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start passes 86,400,000 ms, while a recreation with the
                // details dialog open passes 0.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes, so no manager broadcast is needed.
                expander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Audio302132_track_files,
                        R.array.Audio302132_track_titles,
                        R.array.Audio302132_track_descriptions,
                        R.array.Audio302132_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio302132_track_types, R.array.Audio302132_track_files);
            }
            if (Audio302132_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio302132.this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // With -1, applyTheme resolves the accent colour from the toolbar theme attribute.
        // onToolbarSwatchReady may later call it again with a concrete text colour.
        applyTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when shareActionShown
     * is false. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier through progressOnReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            // Set android:showAsAction="always"
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The menu's mode checks are synced with the stored modes before each display. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items return consumed=false so the superclass sees them too. Repeat items are left
     * unconsumed when there is no playlist. The refresh item saves the list position and playback
     * state before asking the manager to expand again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();

                requestPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is neither applied nor persisted, and the
                // item passes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                // The share text is built in this order of preference. First comes the service's
                // now-playing text, with the uri of a shareable current item appended. Next comes
                // describeItem of the local current track. Last comes the station name. For
                // example, now-playing "Song" with item uri U gives the listening_to text for
                // "Song" followed by a space and U.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(Audio302132.this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            default:
                consumed = false;
                break;
        }

        // Do not consume if not handled above
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * These are the keys of the instance-state bundle, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private final static String ShowingTrackInfo = "ShowingTrackInfo";
    private final static String LastBad7Html = "LastBad7Html";
    private final static String GettingTrackInfo = "GettingTrackInfo";
    private final static String TrackInfoTitle = "TrackInfoTitle";
    private final static String TrackInfoAlbum = "TrackInfoAlbum";
    private final static String TrackInfoArtist = "TrackInfoArtist";
    private final static String TrackInfoYear = "TrackInfoYear";
    private final static String TrackInfoShoutcast = "TrackInfoShoutcast";
    private final static String TrackInfoDescription = "TrackInfoDescription";
    private final static String TrackInfoScrollY = "TrackInfoScrollY";

    private final static String SavedStatusText = "StatusText";
    private final static String SAVE_PROGRESS = "StartProgressWhenActionReady";
    private final static String SavedNeedRefreshAction = "NeedRefreshAction";

    private final static String PlaylistIsExpandable = "PlaylistIsExpandable";

    /**
     * pendingTrack is stored only while a fetch runs, and onCreate treats its presence as a fetch
     * in progress. When the details dialog is open, the scroll offset is read from its live scroll
     * view so that the restored dialog reopens at the same spot.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GettingTrackInfo, pendingTrack);
        }
        outState.putString(LastBad7Html, lastBadHtml);

        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(SAVE_PROGRESS, progressOnReady);
        outState.putBoolean(SavedNeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(SavedStatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The progress dialog's cancel stops the running task, forgets the track and removes the
     * dialog, so a later showDialog builds it again and onPrepareDialog starts a new fetch. The
     * details dialog inflates a fresh view into trackInfoView, and both OK and cancel clear
     * showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // The cancel does nothing when no task is pending, as after showTrackInfo
                        // has already cleared the fields.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            Audio302132.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Each time the progress dialog is prepared, a fetch starts for pendingTrack. Preparing the
     * details dialog copies the trackInfo* fields into its view. Each section shows its heading,
     * divider and text only when its text is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS:
                // Fetch the info of the selected track
                requestTrackInfo(pendingTrack);
                // A details view left over from an earlier dialog is not refilled once
                // showingTrackInfo has been cleared by OK or cancel.
                break;
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set label text
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // A null or empty title shows the "track has no title" text instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Adjust display of artist

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(android.view.View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    // Adjust display of album

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(android.view.View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    // Adjust display of year

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(android.view.View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    // Adjust display of shoutcast

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(android.view.View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    // Adjust display of description

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(android.view.View.VISIBLE);

                            // The scroll is posted so that it runs after the text has been laid
                            // out, when the scroll range is known. Only this description branch
                            // restores the offset, because the description is the long part of the
                            // dialog.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(android.view.View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while the configuration-change path runs, and onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        // Each delayed ad load puts the content ad back into the same container that onCreate
        // filled.
        super.onDelayedAdLoad();

        // Find the content ad layout container
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Add the content ad
        AdManager.loadContentAd(Audio302132.this, contentAdLayout);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * The player type is refreshed, both services are bound once, and the three receivers are
     * registered. setupSeekBar may run before the player connection is up, in which case it
     * disables the bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind audio service
        if (!serviceBound && !serviceStarting) {
            // serviceStarting is set before binding so that a second onStart, or playTrackAt, does
            // not bind again before onServiceConnected sets serviceBound.
            serviceStarting = true;
            final Intent startIntent =
                    new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            // The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create broadcast receivers
        if (audioReceiver == null) {
            // This filter lists the service broadcasts that AudioServiceReceiver reacts to, and
            // the category matches intents sent with CATEGORY_DEFAULT.
            final IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is refreshed on every start because onStop dropped the reference to it.
        setupSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause stores the list position and playback state, so a later refreshPlaylistView
        // scrolls back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only manager-backed playlists are refreshed here. A last status of EXPANDED triggers a new
     * expansion, SAVED reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * onStop undoes onStart. It saves a manager-backed playlist unless a save is already running,
     * cancels the cache sync, unbinds both services and unregisters all three receivers. It then
     * stops the blinker with the time left visible, drops the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio302132_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceStarting) {
            // Both connections are unbound together because onStart binds them together under the
            // same flags.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarting = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel tasks
        if (pendingTask != null) {
            // A running details fetch is cancelled so it does not deliver results to a destroyed
            // activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Reset variables
        pendingTrack = null;

        // The service reference is dropped here, while unbinding itself happens in onStop.
        audioService = null;
    }

    /**
     * On connect, the service is obtained from the binder's serviceRef, the seek bar is set up and
     * the blinker starts if playback is paused. An empty service then receives this playlist
     * without auto-start. A service already holding the same playlist gives its own object to the
     * activity and the adapter, so both share one current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // playlist is replaced by the service's object, so index changes made by the
                    // service show up in the list without any copying.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A refresh that was waiting for the service starts playback at the first track
                // now that the service is bound.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at this activity's cache file. cacheLoadTask is dropped
     * when the connection goes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // On connect the service is obtained through the binder's serviceRef, as for the
            // player connection.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Switch to shared cache file.
            cacheService.switchCache(FILENAME_CACHE_FILE);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 without a
     * playlist. Prev and next command the service when it plays this list, and otherwise only move
     * the local cursor and redraw the rows. The shuffle indicator toggles its mode, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Without the service, prev and next only move the highlighted row. Playback
                    // is not started.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                final Playlist.RepeatMode mode = getRepeatMode();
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
                break;
        }
    }

    /**
     * Menus are built only for a valid position. Each entry's item id is the row position, which
     * onContextItemSelected reads back. The ringtone entry also requires hasPhoneRadio, so devices
     * without telephony never offer it.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        boolean allowAccess = playlist != null && playlist.isValidIndex(position);
        if (allowAccess) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row's item is non-null, while the
                // sound and share entries depend only on the allowed flags.
                menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                // Set ringtone
                menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                // Set notification
                menu.add(CONTEXT_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // Set alarm
                menu.add(CONTEXT_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                // Share
                menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The row position comes from the item id and the action from the group id. Setting a sound
     * checks WRITE_SETTINGS first and storage permission second. Each known group ends by
     * returning true, even when its precondition stops the action, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetAsSound(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                String listeningTo = "";
                                // describeItem returns "" for an item with neither title nor uri,
                                // and the station-name text is used then.
                                listeningTo = describeItem(shareItem);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, StationNames.getName(Audio302132.this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Show new track info
                            pendingTrack = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_PLAY:
                case CONTEXT_PLAY_ON_DOWNLOAD:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this same playlist. A long-press on any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case CONTEXT_RESET_TO_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the playing row, the playback position is sought to 0 and the cached
                        // progress is reset. On any other row, only the cached progress is reset,
                        // and only when the cache service is bound. The rows are redrawn whenever
                        // something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded. The bound service is
                        // called directly when available, and otherwise a DOWNLOAD intent with
                        // AUTOPLAY false is started.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_PLAY_ONCE_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // This path differs from the plain cache action only in its last
                                // argument and AUTOPLAY extra, which are true here.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_CANCEL:
                    // Cancelling needs the bound cache service, as there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion calls the bound service or, without it, sends a DELETE
                            // intent carrying the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields. For example, title "T",
     * album "A", an empty artist and year "Y" give "T (A, Y)". A remote item then gets a space and
     * its uri appended. An item without a title falls back to its uri, and a non-empty text is
     * wrapped in R.string.listening_to. An empty text is returned as "".
     */
    private String describeItem(AudioItem item) {
        // Example of the uri fallback: an item with an empty title and uri U gives the
        // listening_to text for U.
        String listeningTo;
        listeningTo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            // Fill in additional comma-separated fields inside parenthesis.
            if (hasAlbum || hasArtist || hasYear) {
                // Fields join with ", " only between present values, so album and year without an
                // artist give "A, Y" rather than "A, , Y".
                title = title + " (";
                if (hasAlbum) {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                }
                title = title + ")";
            }

            // Append the address of remote items
            if (item.isShareable()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }

            listeningTo = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            listeningTo += item.uri;
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged. The text colour goes on to
     * applyTheme, where -1 means it should fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * accentColor colours the play, pause, prev and next buttons and the title and time texts.
     * tintColor colours the shuffle and repeat indicators, and falls back to the accent when the
     * style attribute does not resolve. A textColor other than -1 is used directly as the
     * accent colour.
     */
    private void applyTheme(final int textColor) {
        if (textColor == -1) {
            // No auto-theme applied, so get theme accent color from style
            final int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the toolbar theme attribute is missing, and the previous
            // accent colour is kept.
            accentColor =
                    accentTheme != 0
                            ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentTheme))
                            : accentColor;
        } else {
            accentColor = textColor;
        }

        int selectedTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The tint is derived from the accent through the themed context. Without a theme, the
        // tint equals the accent, so the shuffle and repeat indicators look active.
        tintColor =
                selectedTheme != 0
                        ? ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, selectedTheme), accentColor)
                        : accentColor;

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * This method moves the local cursor to trackIndex, then starts playback only when the adapter
     * has an item there and the service is bound. The playlist is handed to the service with the
     * index in the play intent. When not yet bound, the same intent is used to bind. Otherwise the
     * seek bar is refreshed at once.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so an index the adapter cannot resolve changes
        // only the cursor and starts nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // titleView is cleared so that setupSeekBar refills the title from the service's
            // now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The receiver ignores every broadcast while the service plays some other playlist.
     * STATE_CHANGED updates the controls, seek bar, blinker and title for the new state and then
     * redraws all rows. The other actions update the position, the title or an error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                // A missing state extra makes valueOf throw NullPointerException and an unknown
                // name throws IllegalArgumentException, and both cases end the handling quietly.
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinker != null) {
                            // The blinker is stopped only once the time view has been looked up,
                            // so a view that does not exist yet is never made visible here.
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it currently shows real text. A null
                        // title or the "no track" text is left as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        setupSeekBar();
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // During preparation the title switches to the new track's text at
                            // once, and the position display goes back to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0. Nothing is updated before setupSeekBar
                    // has found the seek bar.
                    int curr = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curr);
                    setCurrentTime(TimeFormatter.format(curr));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A real text that arrives while the service is
                // stopped and a real title is already displayed blanks the title instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title, and a missing message leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(intentName)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
     * the service, refresh the list and the indicators, and hand it to the service when the
     * service was using the old list. LOADED also saves the playlist back and refreshes the seek
     * bar and blinker. NOT_LOADED asks for an expansion, and only an ERROR_EXPANDING status acts,
     * by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This value is computed before playlist is replaced, so it compares the service's
                // list with the previous local list. For example, a service with no playlist
                // counts as using it, and the newly loaded list is then handed over.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // A null result from the manager leaves the current playlist and the view
                // untouched.
                Playlist loadedPlaylist = Audio302132_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save updated additional info
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio302132_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // This branch has no savePlaylist call, because the expand request was sent
                    // with SAVE_AFTER_EXPANDING set.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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
     * Each run copies the service position into the bar and the text, then reposts itself after
     * 1000 ms while the service reports playing. The loop ends once playback stops, once the
     * service is gone, or once onStop has nulled seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String currentTime = TimeFormatter.format(progress);
                        seekBar.setProgress(progress);
                        setCurrentTime(currentTime);

                    } else {
                        // A position of -1 is passed to the bar as it is, while the text shows
                        // "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * In the background, this task checks each playlist track's cache record against storage and
     * service state, and returns TRUE when any record changed. Without a bound service only the
     * downloaded flags are checked. onPostExecute redraws the rows on a change, and cancellation
     * is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] params) {

            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track. isCurrentItem then matters only together with
                    // isServicePlaylist, which is false in that case.
                    AudioItem currentTrack = isServicePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.matches(currentTrack);
                            if (cacheService.hasItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    // A stored file counts as present only while the cache is
                                    // available and while its path exists. So every stored item is
                                    // marked not stored when the cache is unavailable.
                                    boolean storageExists = cacheAvailable && cacheService != null &&
                                            uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
                                    // For example, with the cache unavailable every downloaded
                                    // record here is cleared, whether or not its file still
                                    // exists.
                                    if (!storageExists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With downloads allowed, a QUEUED item is started downloading. In
                                // every other case, a PLAYING or STREAMING record that is not the
                                // service's current track is reset to STOPPED.
                                if (!downloadAllowed || cacheState != CacheItem.CacheState.QUEUED) {
                                    // Without downloads allowed, a QUEUED record is left queued. A
                                    // PLAYING or STREAMING record that is not the service's
                                    // current track goes to STOPPED in either case.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                            && (!isServicePlaylist || !isCurrentItem)
                                            ) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if (downloadAllowed) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                }
                            }
                            // The current track's record is then overwritten with the service's
                            // live state. A stopped service leaves the record as set above.
                            if (isServicePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(uri, audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean storageExists = cacheAvailable && cacheService != null &&
                                            uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
                                    if (!storageExists) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService != null) {
                }
            }

            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned from doInBackground. A cancelled task, or a task
            // with no changes, does not redraw.
            if (!isCancelled() && ((Boolean) result) && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
