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

/**
 * The activity is its own click listener for the music control buttons and receives row clicks and
 * context menu requests from PlaylistAdapter, so every control and row action lands in a method of
 * this class.
 */
public class Audio302056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True when the track resources must be expanded through the playlist manager. It decides
     * whether onCreate loads through the manager or builds the playlist directly, whether onStop
     * saves the playlist and whether onRestart reloads it. It is kept across recreation in the
     * instance state bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever comes first of the service connection or bindPlaylistAdapter, finding
     * both a playlist and a service, starts track 0 and clears the flag. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Looked up once in onCreate and then used without null checks by playTrack, the receivers and
     * the click handlers, so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; null before the menu is built and whenever no
     * refresh action is wanted.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that came before the menu existed;
     * onCreateOptionsMenu honours it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up; it is cleared by that dialog's OK and cancel
     * handlers and saved in the instance state so onCreate can tell a shown dialog apart from a
     * fresh start.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and dropped in onStop so a pass cannot refresh the adapter after the activity has
     * stopped.
     */
    private Audio302056.CacheSyncTask cacheTask;
    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own
     * instance, after which the activity and the service share one object and its current index.
     */
    private Playlist playlist;
    private CacheLoadTask cacheStateLoader;
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tracks the cache service binding separately from serviceBound; only the cache connection
     * callbacks change it.
     */
    private boolean audioCacheServiceBound;
    /**
     * Set when the cache connection arrives. Context menu actions fall back to sending intents to
     * AudioCacheService when it is still null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by onServiceConnected and cleared only in onDestroy, so it can outlive a binding that
     * onStop released.
     */
    private AudioService audioService;
    /**
     * -1 means no station chosen; onCreate replaces it with the default id, which share texts use
     * when there is nothing else to say.
     */
    int stationId = -1;

    /**
     * Vertical scroll offset of the track info dialog, restored into its ScrollView after layout
     * and saved across recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts the track info dialog displays. setTrackInfo fills them
     * and onPrepareDialog reads them, and they are saved in the instance state so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, and a non-null value
     * after recreation tells onCreate that a fetch was still running.
     */
    AudioItem pendingItem;
    /**
     * The background fetch behind the progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewErrorPage; when they are equal the metadata fetch
     * is skipped and an empty result is shown. It is carried across recreation in the bundle.
     */
    volatile String lastErrorPage;

    /**
     * Type of the pending set-as request, 1 ringtone, 2 notification or 3 alarm, with -1 meaning
     * none. It doubles as the permission request code so onRequestPermissionsResult can route the
     * answer.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for permissions, -1 when nothing is waiting; it is
     * cleared together with permissionRequestCode.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the active toolbar controls and inactiveColor the shuffle and repeat
     * indicators when off; applyToolbarColors recomputes both from the theme or the swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarSwatchColor;
    /**
     * serviceBound is true once the player connection has arrived; serviceBinding is true from
     * bindService until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches consulted by the context menu builder and by onContextItemSelected, so a disabled
     * action is neither offered nor performed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as a toolbar action with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility for the next blink tick; each tick applies it to the current time view and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo relies on this to touch dialogs from a background callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Last text handed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isProgressDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so every setAutoStart(isCacheEnabled()) call in onServiceConnected passes
     * false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * The stored name wins whenever the preferences object exists; the playlist, then the service,
     * then OFF are consulted only when it does not. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // read repeat mode from preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // With no value stored yet the default is OFF's name, so a first run reads OFF.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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
     * Same rule as getRepeatMode: the preferences value decides, with SEQUENTIAL as the default
     * when the key is absent and the playlist and service used only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // read from preferences
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". With only an album it
     * gives "Song (B)". A shareable uri is appended after a space. Without a title, the uri alone
     * is used. A non-empty result is wrapped in the listening_to string; an empty one is returned
     * as it is.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With none of artist, album or year the title stands alone, with no parentheses
                // at all.
                if (hasArtist || hasAlbum || hasYear) {
                    text = itemTitle;
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            // With only a year the result is "Song (1999)".
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = itemTitle;
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the uri is used whether or not the item is shareable.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs when AudioService binds: it stores the instance, refreshes the seek bar, reconciles the
     * activity's playlist with the service's, performs a pending auto-play and redraws the shuffle
     * and repeat indicators.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, otherwise this cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();
            isProgressDebugEnabled();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // A service already paused starts the current time blinking, the same as the Paused
            // broadcast does.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // make sure the playlist we're using matches the playlist belonging to the service (if any)
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes the activity's playlist, starting from index 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if service does not have a playlist yet, set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                } else {
                    // if service & activity playlists are same tracks, reference the service playlist as our own
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        // tell the adapter about the change
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // A pending auto-play waits for the service; here it plays track 0 and is cleared
                // so bindPlaylistAdapter does not start it again.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The getters read preferences first, so the indicators show the stored modes after a
            // connect even when the service holds other ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheServiceBound = true;
            // Points the cache service at this activity's own cache file, so cache state is kept
            // per playlist screen.
            audioCacheService.switchCache("Audio302056_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            cacheStateLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Marks index as current, then looks the row up through the adapter; nothing else happens
     * without an adapter item or a service. Otherwise the service gets this playlist and a play
     * intent carrying TRACK_INDEX, and the activity binds if it is not bound yet or refreshes the
     * seek bar if it is.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the item checks, so it moves even when no service is there
            // to play it.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Auto-start is turned off because the explicit play intent sent below starts
                // playback.
                audioService.setAutoStart(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
                startService(playIntent);
                // clear existing title so it will be reloaded when service responds with current item's info
                titleView = null;
                // Binding with the play intent reuses it as the bind intent; serviceBinding is set
                // first so onStart does not bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound: setupSeekBar also reloads the title because titleView was
                    // just cleared.
                    setupSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // list, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Below Android 6.0 there is no runtime check for system settings, so the answer is true; from
     * 6.0 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; a back
     * press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the set-as chain. It records the request type (1 ringtone, 2 notification, 3
     * alarm) and the position, then acts directly if storage permission is granted, or asks for it
     * with the type as request code. onRequestPermissionsResult later finishes the job from the
     * recorded position.
     */
    private void requestStorageAndSet(final int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is only made after the user
            // confirms this dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field at click time, which equals type
                                // unless another request has started since.
                                ActivityCompat.requestPermissions(Audio302056.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request so a later permission result
                                // cannot act on it.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code equals the type, so the 1, 2 and 3 cases in
                // onRequestPermissionsResult pick the matching ringtone type.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct set so no stale request is left for later callbacks.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of the set-as chain when system settings are not writable. After confirmation it
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult re-checks the permission and continues with requestStorageAndSet using the
     * stored type and position.
     */
    private void requestWriteSettingsAndSet(final int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri makes the settings screen open on this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Entries use the action as group id and the playlist position as item id, which is how
     * onContextItemSelected recovers both; invalid positions get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Track info is offered only when the item exists; otherwise the header falls
                    // back to a generic title.
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check setTrackAs makes
                // before setting a ringtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action. Id -1 and unknown groups
     * go to the base class. Cases that break also end at the final return true, so a known group
     * reports itself handled even when its conditions failed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing the item before showDialog(3) matters: onPrepareDialog for the
                        // progress dialog reads pendingItem to start the fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Writable settings skip straight to the storage step; otherwise the
                    // write-settings step runs first and continues to storage from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Uses the title, artist, album and year text; an item with neither
                            // title nor uri gives an empty text, which falls back to the station
                            // message below.
                            String shareText = buildTrackDescription(item);
                            if (shareText.length() == 0) {
                                // reset to default message for station
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Both play groups start the track the same way.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOCACHE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this same playlist and is on this
                // row, so a menu on another row cannot pause the running track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean itemReset = false;
                    // On the current row the service seeks to 0 and the cache progress is zeroed;
                    // on any other row only the cache progress is zeroed, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        itemReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        itemReset = true;
                    }
                    // The adapter redraws so the row shows the cleared position.
                    if (itemReset) {
                        RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
                        if (adapterGeneric != null) {
                            adapterGeneric.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise the request goes out
                        // as a started-service intent so it still happens.
                        if (audioCacheService != null) {
                            // tell service to delete the cached track
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        } else {
                            // create an intent for the delete and tell the service
                            Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_QUEUE_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that cannot be cached are never queued; only the
                    // auto-play flag differs between this group and the next.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // ask for a download and tell it to auto-play when it's got an item
                            audioCacheService.download(item.uri, false, true);
                        } else {
                            // create an intent for the download request and tell the service to auto-play
                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case MENU_GROUP_QUEUE_DOWNLOAD_NO_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // ask for a download and request no playback
                            audioCacheService.download(item.uri, false, false);
                            return true;
                        } else {
                            // create an intent for the download request -- do not auto play
                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player's
     * state. The activity field must be set before execute because doInBackground reads the
     * playlist and both services through it. The Boolean result says whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio302056 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the download permission are read once per pass and used
                // for every track.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Player states are only copied to cache entries when the service plays this
                    // same playlist; otherwise currentItem is the empty item.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean uriIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is dropped when storage is not ready or the
                                // file is gone: with storage ready and the file present it stays,
                                // and any other combination clears it.
                                if (cacheItem.downloaded && !(storageReady && activity.cachedFileExists(uri))) {
                                    // file not found in the appropriate cache; remove entry
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                // Entries still marked PLAYING or STREAMING for a track the
                                // service is not on are reset to STOPPED. A QUEUED entry is
                                // downloaded when downloads are allowed, unless it is a live stream
                                // or not downloadable.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is checked before the stale PLAYING and STREAMING
                                // reset, so it is never set to STOPPED by this pass.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !uriIsCurrent)) {
                                    // set it to stopped
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Runs whether or not the cache knows the uri, so the track the
                            // service is on gets a PLAYING, STREAMING or PAUSED status written
                            // even without an earlier entry.
                            if (playingCurrent && uriIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    // service is playing the current item -- update cache item's state
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    // service is paused on the current item -- update cache item's state
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are checked; play states
                    // are left alone.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageReady && activity.cachedFileExists(uri))) {
                                // file not found in the appropriate cache; remove entry
                                activity.audioCacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw, and so does a pass that
            // changed nothing.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                // refresh the view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * False for a null or empty uri or when the cache service is not bound; otherwise true only
     * when a file exists at the path the cache service gives for the uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Final step of the set-as chain. It needs mounted external storage, a playlist, a valid
     * position, a track that is not a live stream and, for ringtones only, telephony. Each failure
     * shows a toast; on success the item, the playlist folder and the type go to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAs(final int playlistIndex, final int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds can still be set.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // AudioItem travels as a Parcelable extra, the same form in which it is kept
                    // in the instance state.
                    ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit. The answer
     * arrives as PLAYLIST_LOADED, which adopts the result, or PLAYLIST_NOT_LOADED, which falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.LOAD", null, this, Audio302056_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302056_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds a playlist shell with this screen's id, the stored modes and this class name, and
     * publishes it through the manager's static holder. It then asks the manager to expand it from
     * the four track resource arrays and to save the result as JSON. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302056_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302056/playlist_785424_703316_302056";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The shell travels through the static holder, not the intent; the intent carries only
        // resource ids, the file name and the save flag.
        Audio302056_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302056_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302056_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302056_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302056_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302056_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or once the menu exists; stopRefreshAnimation ends it when the
        // expansion answer or an expansion error arrives.
        updateRefreshItem();
    }

    /**
     * Tints the play, pause, previous and next controls and the time and title texts with
     * primaryColor. Shuffle and repeat get inactiveColor here whatever their mode;
     * updateShuffleIndicator and updateRepeatIndicator apply the on-state tint.
     */
    private void requestToolbarRetint() {
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * -1 means no explicit text color, so the toolbar theme supplies it. inactiveColor becomes the
     * theme's inactive form of primaryColor, used for the off state of shuffle and repeat. Without
     * the theme attribute both keep their previous values.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // activity does not explicitly set this -- calculate based on theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = textColor;
        }
        // Reset first so inactiveColor equals primaryColor when the theme lookup below finds
        // nothing.
        this.inactiveColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Only the tints are reapplied here, so shuffle and repeat show as off until their update
        // methods run again.
        requestToolbarRetint();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row and performs a pending auto-play. It does nothing before onCreate has found
     * the list view.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302056));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's private store holding listIndex, separate from the
        // named file that holds shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // listIndex was written by savePlaybackState as the first fully visible row, 0
                // when there was none.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending) {
            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped or is paused on another
                // playlist; a service playing anything, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                // The flag is cleared only when both the playlist and the service exist, so
                // otherwise onServiceConnected gets another chance.
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed file name, so the stored modes outlive the activity and are read back by every
     * getRepeatMode and getShuffleMode call.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // save current view index and playback state
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause or
                    // refresh goes on.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, redraws the indicator and stores the
     * name. Storing matters because getRepeatMode, the options menu checks and the click cycle all
     * read the preferences back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // save in prefs
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF is drawn in inactiveColor, while ONE_TRACK and ALL_TRACKS use primaryColor.
     * ONE_TRACK also swaps in the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tintColor);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's. Choosing SEQUENTIAL only
     * changes the mode field here; it does not reorder either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when there is no activity playlist or
                // hasSameOrder reports that the two orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu built later does not restart an animation that
     * has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * onCreateOptionsMenu calls this again when the flag is set, which is how a request made
     * before the menu existed takes effect.
     */
    private void updateRefreshItem() {
        // start the progress on the refresh item now, or once the menu is ready
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Moves the seek bar and the current time to the service's position and reposts itself every
     * 1000 ms while the service is playing; once playback stops the chain ends. A position of -1
     * is shown as 0:00, and the SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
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
                    return;
                }
                isProgressDebugEnabled();
            }
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. It is started on pause, and
     * every place that stops it also sets the view back to VISIBLE, since a tick may have left it
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the seek bar up again each time, since onStop drops it. The bar is enabled only while
     * the service plays this playlist. With a prepared player it takes the duration as maximum,
     * the position, both time texts and, if none is shown, the title, and it starts the progress
     * updater while playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is set before the progress so the progress is not clamped to an
                    // earlier, shorter maximum.
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, which is the signal to reload
                    // the now-playing text from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek; progress set by the updater or by broadcasts
                        // arrives with fromUser false and so cannot feed back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                // A prepared or not prepared service both end here, so the play and pause buttons
                // match the service whenever the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this playlist, so this screen shows the play
        // button while another list is playing.
        playing = playing && isPlayingCurrentPlaylist();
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
     * Publishes the playlist through the manager's static holder and asks for a save to the JSON
     * file; the PLAYLIST_SAVED reply causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.action.SAVE", null, this, Audio302056_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302056_playlist.json");
        Audio302056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state and the Stopped
        // handling see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored modes, sync with the service, rebind the adapter and redraw the
     * indicators. LOADED also saves and refreshes the seek bar and blinker, EXPANDED stops the
     * refresh animation, NOT_LOADED starts an expansion and ERROR only stops the animation for
     * expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // get user's playlist state
                boolean playingCurrent = false;
                if (audioService != null) {
                    // Computed against the old playlist, before the field is replaced below; a
                    // service with no playlist counts as playing this one.
                    playingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get playlist from playlist manager
                Playlist loadedPlaylist = Audio302056_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list becomes the activity's playlist before the sync, which
                    // relies on the field and the argument being the same list.
                    playlist = loadedPlaylist;
                    // apply saved playback modes from shared prefs
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter is bound lets the list open with the service's
                    // current track already marked.
                    syncPlaylistWithService(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // update json with new files if necessary
                    savePlaylist();
                    // playingCurrent can only be true when audioService was non-null above, so the
                    // calls below have a service to use.
                    if (playingCurrent) {
                        // update player with loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isSeekBarEnabled();
                    setupSeekBar();
                    isProgressDebugEnabled();
                    // A service paused on this list starts the current time blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if the playlist was not loaded, tell the service to expand it
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // get user's playlist state
                boolean playingCurrent = false;
                if (audioService != null) {
                    playingCurrent = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get playlist from playlist manager
                Playlist loadedPlaylist = Audio302056_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // apply saved playback modes from shared prefs
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrent) {
                        // update player with loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            // nothing
                            break;
                        case ERROR_SAVING:
                            // nothing
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position over to a newly loaded list and then hands that list to the
     * service. When the service plays a list with other tracks it returns early, leaving the
     * service on its own list. Example: the service is on index 4, track X, and the new list has
     * an extra track in front, so index 4 holds another item; indexOf then finds X at 5 and 5
     * becomes current.
     */
    private void syncPlaylistWithService(Playlist startingPlaylist) {
        if (audioService != null && startingPlaylist != null) {
            // sync our playlist with service's playlist if applicable
            int servicePlaylistIndex = -1;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // matches compares with the playlist field, which both callers have just set to
                // startingPlaylist; when it matches, the index search is skipped but the playback
                // state is still copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(startingPlaylist)) {
                        return;
                    }
                    // The service's current index is only trusted when the new list's item at that
                    // index is the track the service is actually on.
                    servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it is not -1 and the new list holds the
                    // track the service is on at that same index.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(startingPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // updated playlist does not match item currently playing in service
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // search updated playlist for the item
                            servicePlaylistIndex = startingPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                // The uri search is the fallback when no item in the new list
                                // equals the service's item.
                                servicePlaylistIndex = startingPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // A search that found nothing leaves -1, and the new list's current index is
                    // then left as it was.
                    if (startingPlaylist.isValidIndex(servicePlaylistIndex)) {
                        startingPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The list takes on the service's state so the adapter can mark the row as playing
                // or paused.
                startingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(startingPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when a service exists, the activity has a playlist and isSameAs reports the
     * service's playlist as the same; most playback broadcasts and controls depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playingCurrent;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are dropped while the service plays another playlist, so this
            // screen's controls never show another list's track.
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (!playingCurrent) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        // While preparing the pause button is shown, so the user can interrupt
                        // before sound starts.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset seekbar and displays
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar, so it is looked up again to reset it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last text given to setTrackTitle. A real
                        // title is cleared on stop, but the "no track" text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        // service may have been re-bound; re-setup the seekbar to update UI
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Pausing starts the blink; the Preparing, Stopped and Playing cases
                            // stop it and make the time visible again.
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // update now-playing adapter item
                RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
                if (adapterGeneric != null) {
                    adapterGeneric.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0; the bar is only touched when it exists.
                    int progress = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                    return;
                }
                isProgressDebugEnabled();
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String titleText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // A stopped player clears a real title instead of showing the new text,
                        // the same rule as the Stopped case; the no_track text is kept.
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                // The error message replaces the title; a broadcast without one changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the list menu. share becomes an always-shown action with an icon or is removed, per
     * shareAsAction. refresh is kept only when needRefreshAction is true, and a progress request
     * made before this point is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            // Dropping refreshItem makes later updateRefreshItem calls only set
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked shuffle and repeat entries always
     * follow the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SHUFFLE:
                        shuffleId = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        shuffleId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem shuffleSubItem = shuffleMenu.findItem(shuffleId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        // set repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the prepared service's now-playing text, unless it is empty or the no_track
            // string, plus the current item's uri when it is shareable. Without a prepared service
            // it builds the text from the playlist's current item, and if all of this yields
            // nothing the station message is used.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        // make non-default message using track title
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // reset to default message for station
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio302056.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class's onOptionsItemSelected
            // is also called for them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; without one they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first, so the list opens at the same row when the
                // expanded playlist rebinds the adapter.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
     * Routes the music control buttons. Play always hands the activity's playlist to the service.
     * Prev and next go to the service only when it plays this list; otherwise they just move this
     * list's current index and redraw, so the next play starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, Audio302056.this, audioService.getClass());
                // Without a playlist the play request asks for index 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, Audio302056.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, Audio302056.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, Audio302056.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
                    if (adapterGeneric != null) {
                        adapterGeneric.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, Audio302056.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
                    if (adapterGeneric != null) {
                        adapterGeneric.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    /**
     * Fills the dialog fields from an item and an optional metadata result. Artist, album and year
     * are always set empty here, so those sections stay hidden. With a result the title becomes
     * the item title, a blank line and the song title, for example "Station", blank line, "Tune".
     * It is followed by status, listener counts, peak, maximum and bitrate lines.
     */
    private void setTrackInfo(final AudioItem item, final DownloadResult result) {
        String shoutcastText;
        // The result is compared by reference with what DownloadResult.empty() returns; a null or
        // that exact object gives the item title alone and no statistics text.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows the online text, and 0 the offline text.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item, then posts to the main-thread handler to remove the
     * progress dialog, fill the fields, reset the scroll offset and show the info dialog. Posting
     * lets a background task's callback reach the dialogs.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog(3) discards the cached progress dialog, so the next fetch
                    // builds a new one.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the views only while it is true.
                    Audio302056.this.showDialog(2);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * A null url never counts as new. An url counts as new only when it differs from
     * lastErrorPage.
     */
    private boolean isNewErrorPage(String url) {
        return url != null && !url.equals(lastErrorPage);
    }

    /**
     * Null or empty messages show nothing; otherwise the one kept Toast gets the new text and is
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. The
     * permission is checked again directly instead of trusting resultCode. When it is granted and
     * a request is waiting, the storage step follows; when it is not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet and map to ringtone, notification and alarm. An
     * empty grantResults array, which an interrupted request returns, counts as denied. The
     * pending request is cleared afterwards for every code, including ones handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad into the contentAdLayout container after the base class has handled
        // the delayed load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Builds the controls and the list, restores the dialog and progress state from the bundle,
     * then starts getting the playlist: through the manager when it must be expanded, or built
     * directly from resources when not. It also applies the theme colors. Service binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302056_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated root keeps the id it has in its own layout.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // No null check: a layout without the recycler view fails with NullPointerException on the
        // next line, and later code uses this field unchecked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation; its presence makes the
            // playlist load below accept a file of any age.
            if (pendingItem != null) {
                // track info was still being fetched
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
            // Restoring the status text also puts it into the title view, so the title survives
            // rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new load starts; the playlist then
        // comes from that job's broadcast or later from onRestart.
        if (!Audio302056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302056_track_types, R.array.Audio302056_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // while track info is shown or being fetched, accept a playlist file of any age
                long maxFileAgeMilliseconds = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // In the normal case the saved file may be at most 86400000 ms, that is 24 hours,
                // old.
                loadPlaylist(maxFileAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio302056/playlist_785424_703316_302056";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio302056_track_files,
                        R.array.Audio302056_track_titles,
                        R.array.Audio302056_track_descriptions,
                        R.array.Audio302056_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // Resource-only playlists are built synchronously, so the adapter can be bound
                // right away without any broadcast.
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            // After recreation the expandable and refresh flags already came from the bundle; a
            // fresh start computes them from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302056_track_types, R.array.Audio302056_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running gets its refresh progress shown again.
            if (Audio302056_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The volume buttons will adjust the media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 means take the colors from the toolbar theme; onToolbarSwatchReady can override them
        // later.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Binds the player and cache services unless a binding is already live or pending, registers
     * the three broadcast receivers if they are not registered yet, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache binding is made in the same block, so it follows the same flags and onStop
        // releases both connections together.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to reach it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast receiver for audio playback and synchronization messages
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

        // Set up a broadcast receiver for ringtone synchronization messages
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Set up a broadcast receiver for playlist management messages
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valmelia.wsfdffghhfff.Audio302056.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the new binding completes; with audioService still set from an earlier
        // binding the position shows at once, otherwise the bar is just disabled.
        setupSeekBar();
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the indeterminate progress dialog shown
     * while info is fetched. Each is created once and cached until removeDialog, while
     * onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            }
            case 3: {
                // track info progress
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch and discards the
                        // dialog, so the next request builds a fresh one and no late result shows
                        // the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the progress dialog this starts the fetch for pendingItem; for the info dialog it copies
     * the trackInfo fields into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a metadata fetch unless their uri equals lastErrorPage, in
                    // which case the info is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorPage(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio302056TrackDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio302056TrackInfoLoadedCallback listener = new Audio302056TrackInfoLoadedCallback(this, item);
                        // Local assets are read from an asset file descriptor and other tracks by
                        // a remote task; both report to the same loaded callback.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetFile = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
                                // openFd throws IOException when the asset cannot be opened, for
                                // example a missing file, and the catch then shows the info
                                // without metadata.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // the local asset could not be opened; just display what we know
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio302056TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            case 2:
                // Fields are filled only while showingTrackInfo is true. Each empty field hides
                // its heading, its rule line and its text view, so the dialog shows only sections
                // that have content.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String deftext = getString(R.string.track_has_no_title);
                            // An empty or missing title shows the track_has_no_title string.
                            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : deftext;
                            tv.setText(title);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                        } else {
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
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                        } else {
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
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                        } else {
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
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                        } else {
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
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling earlier would be clamped to the old, shorter
                                    // content.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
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
                }
                break;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache pass,
     * unbinds both services, unregisters the receivers, stops the blinker, drops the cached views
     * and stops the refresh animation. onStart redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // persist playlist if this playlist can be expanded
        if (playlistExpandable && !Audio302056_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together because onStart binds them together; audioService
        // itself is kept until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Nulling the views makes later code look them up again, and a null titleView also makes
        // setupSeekBar reload the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state on every pause, so bindPlaylistAdapter can
        // restore the row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info fetch so it cannot report to a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from the stopped state: an EXPANDED status runs the expansion again, and a SAVED
     * status loads the saved file with the same 24 hour limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // updated playlist is available
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the dialog texts, flags and status text that onCreate reads back. TrackInfoScrollY is
     * written only while the info dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            // Written only when a fetch is pending, so its presence alone tells onCreate that a
            // fetch was running.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background of -1 leaves the controls' background alone; the text color, -1 included, goes
     * to applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Context menu group ids. onCreateOptionsMenu-independent: the group chooses the action in
     * onContextItemSelected while the item id carries the playlist position, so ids must stay
     * distinct from each other.
     */
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_QUEUE_DOWNLOAD_PLAY = 11;
    private final static int MENU_GROUP_QUEUE_DOWNLOAD_NO_PLAY = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_NOCACHE = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET_POSITION = 18;
    private final static int MENU_GROUP_CACHE_DELETE = 19;
}
