/*
 * Runs a screen that lists one playlist's tracks in a RecyclerView above a set of player controls.
 * Playback goes through a bound AudioService, and a bound AudioCacheService tracks downloads. The
 * playlist is either built at once from four resource arrays or loaded and expanded by
 * Audio302123_PlaylistManager, which passes the list through its static setCurrentPlaylist and
 * getCurrentPlaylist and reports progress by broadcast to PlaylistManagerReceiver. The playlist
 * field, the service references and the saved shuffle and repeat modes are shared by the click
 * handlers, receivers and seek-bar code, and most controls act on the service only when it holds
 * this same playlist. onStart binds the services and registers the receivers, and onStop undoes
 * both, so service and broadcast callbacks arrive only between the two. A per-row context menu
 * offers track info, sharing, and setting a track as ringtone, notification or alarm sound, the
 * last three after write-settings and storage-permission steps.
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
 * Class that implements an activity to show a list of audio files and
 * offer the user the ability to play them as ringtones.
 */
public class Audio302123 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Menu category constants - the menu id is the list index.
    private static final int RINGTONE_MENU_CATEGORY = Menu.FIRST;
    private static final int NOTIFICATION_MENU_CATEGORY = Menu.FIRST + 1;
    private static final int ALARM_MENU_CATEGORY = Menu.FIRST + 2;
    private static final int SHARE_MENU_CATEGORY = Menu.FIRST + 3;
    /**
     * These are group ids passed to menu.add and switched on in onContextItemSelected. With
     * Menu.FIRST equal to 1, this one is 11 and TRACK_INFO_MENU_CATEGORY is 6, beside 1 to 4 for
     * the groups above. Each must stay distinct from the others and from the literal groups 12 to
     * 19 that the same switch handles, or two actions would share a case.
     */
    private static final int CACHING_MENU_CATEGORY = Menu.FIRST + 10;
    private static final int TRACK_INFO_MENU_CATEGORY = Menu.FIRST + 5;

    // Permission request action ids.
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each action id is used twice: as the action passed to setAudioWithPermission and as the
     * requestCode given to ActivityCompat.requestPermissions. onRequestPermissionsResult therefore
     * switches on these same values to pick ringtone type 1, 2 or 4.
     */
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened from requestWriteSettingsAndSet.
     * onActivityResult matches on it to resume the pending set action, so it must differ from the
     * three action ids above.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    private static boolean sFirstStart = true;
    /**
     * Shared by every instance of the activity because it is static. isParentReachable consults it
     * with this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looked up in onCreate without a null check, and used by several handlers to reach the
     * PlaylistAdapter. The layout must therefore provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. onServiceConnected can swap it for the service's own instance when
     * the two are the same list, and PlaylistManagerReceiver replaces it whenever the manager
     * delivers a loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Together with pendingItemIndex, it remembers which set action and which row are waiting on a
     * dialog, the settings screen or a permission request. -1 means nothing is pending. Every
     * cancel, denial and completion path resets both to -1, so the next request starts clean.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * True while the track info dialog (id 2) should be shown. It is saved and restored across
     * recreation, and cleared by that dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the matching task, and saved as a Parcelable so a fetch in progress is restarted
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The trackInfo fields hold the text shown by the info dialog. fillTrackInfo writes them and
     * onPrepareDialog reads them; onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared with a stream uri by isNewHtml to decide whether stream metadata is fetched again.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track placeholder before titles are cleared.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by playerBlinker on each tick, so the current-time view alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyToolbarTheme runs. onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with the swatch's text colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarTheme derives it
     * from accentColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrackAt
     * reads it to choose between refreshing the seek bar and binding again.
     */
    private boolean serviceBound = false;
    /**
     * Guards against binding twice in onStart and playTrackAt. It also tells onStop whether
     * unbindService is due; calling unbindService without a prior bind would throw.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Almost every
     * handler checks it for null before use.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection. Context-menu cache actions call the service directly while it
     * is bound and fall back to startService intents otherwise.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private CacheLoadTask cacheLoadTask;
    /**
     * When true, the first track plays as soon as both the playlist and the service are available.
     * onServiceConnected or refreshPlaylistView, whichever comes second, consumes it.
     */
    private boolean autoPlayPending;

    /**
     * Whether the playlist is built through the manager rather than straight from resources. It
     * decides whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the creation of context and options menu entries and the handling of
     * the matching selections.
     */
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;

    /**
     * Cancelled and dropped in onStop so a sync does not outlive the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on the UI thread even when the trigger came from a
     * background task.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate fills in StationNames' default. The share paths use it to build a fallback
     * "listening to" text when a track gives no label.
     */
    int stationId = -1;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when
     * needRefreshAction is false; start and stop of the refresh animation go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * Root of the info dialog's layout, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private int toolbarColor;

    /**
     * Reconciles this screen with the playback service once it is bound, including any playlist
     * the service already holds from an earlier session.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder keeps a reference to its service, so the cast holds only if AudioService
            // returns a ServiceBinder from onBind.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Called first so the seek bar, time labels and play or pause button reflect the
            // service that has just become available.
            updateSeekBar();

            // A service that is already paused restarts the blinking time display, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (playerBlinker != null) {
                    playerBlinker.start();
                }
            }

            // If the service already holds a non-empty playlist that is the same list, the
            // activity adopts the service's instance so both share one object with one current
            // index and state. Otherwise the activity's list is handed to the service. In both
            // cases auto-start is turned off so binding alone does not begin playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must be repointed to the adopted instance, or the rows would
                        // keep drawing from the discarded list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Consumes a pending auto-play here when the playlist was ready before the service
                // connected.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the saved preferences rather than the service, so the
            // modes the user last chose are shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service's lifetime. cacheServiceBound and audioCacheService are valid only
     * between its two callbacks.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's own cache file, so entries are kept per
            // activity. This happens on every connection, because the service may still hold
            // another activity's cache.
            String name = "Audio302123_cache.dat";
            audioCacheService.switchCache(name);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time view in turn. It is started on pause, stopped on
     * Preparing, Stopped and Playing, and stopped in onStop, where the view is also forced visible
     * so it is never left hidden.
     */
    private BlinkTimer playerBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It schedules itself again only while the service
     * reports playing, so polling ends by itself on pause or stop and has to be re-armed by
     * updateSeekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00". Otherwise the position is formatted by
                    // TimeFormatter and shown beside the seek bar.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the list scroll position and playback cursor in this activity's private preferences.
     * refreshPlaylistView reads "listIndex" back to restore the scroll.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before the refresh path rebuilds the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to write the current playlist to "Audio302123_playlist.json". The
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.action.SAVE",
                null, this, Audio302123_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302123_playlist.json");
        // The list itself goes through the manager's static slot, so it must be set before
        // startService or the manager would not see it.
        Audio302123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and holds this same list by isSameAs. Controls, the seek
     * bar and AudioServiceReceiver check it before acting on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Preferences file holding the shuffle and repeat modes. It is separate from the activity's
     * own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Because valueOf never returns null, the
     * fallback chain below runs only when prefs itself is null. An unrecognised stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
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
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the accent tint. ALL_TRACKS shows the plain icon in the accent tint. The final
     * setColorFilter applies the tint chosen by the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (value) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, and saves it.
     * Saving makes later getRepeatMode calls, and the next playlist load, return the same mode. A
     * null or empty message shows no toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIndicator(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL. The
     * fallbacks are reached only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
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

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current drawable
     * and only switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (value) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders the local list first, then the service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, or
                // when there is no local list. When both fields hold the same Playlist object, the
                // local shuffle has already reordered it and it is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Used when the app may not yet write system settings. The pending action and row are stored,
     * then a confirmation is shown. On OK the system's write-settings screen opens for this
     * package, and onActivityResult resumes the action with the stored values.
     */
    private void requestWriteSettingsAndSet(int action, int audioItemIndex) {
        pendingPermissionRequest = action;
        pendingItemIndex = audioItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Started for a result so that onActivityResult, matching
                                // PERMISSION_REQUEST_SETTINGS, can check the permission again once
                                // the user returns.
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(permissionIntent, PERMISSION_REQUEST_SETTINGS);
                                break;
                            // Any button other than OK drops the pending request, like the
                            // explicit cancel case below.
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id. Dismissing
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Refreshes the seek bar, time labels and play or pause buttons from the service. It is
     * enabled only while the service is playing this activity's list.
     */
    private void updateSeekBar() {
        // The view is looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentPlaylist = false;
            if (audioService != null) {
                isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            }
            if (isPlayingCurrentPlaylist) {
                seekBar.setEnabled(true);

                // Duration and position are read only once the service reports the track prepared.
                // Before that the bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Titles are taken from the service only while titleView is not cached.
                    // playTrackAt sets it to null so a newly started track refreshes the title
                    // here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        time = TimeFormatter.format(totalTime);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // Arms the one-second position polling, which keeps rescheduling itself for as
                    // long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar bar, int progress, boolean fromTouch) {
                                // Only user drags seek. Programmatic setProgress calls from
                                // polling and broadcasts arrive with fromTouch false and are
                                // ignored. The service seeks only if it is still on this list,
                                // while the time label follows the drag either way.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps its listener, but the user cannot drag it while another
                // list or no list is playing.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and performs a pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with the activity serving as context, item-click
            // listener and context-menu listener. Later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio302123));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by savePlaylistPosition, or to row 0 when nothing was
            // saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean wasPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different list, so an existing session on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before Android 6.0 (M) there is no runtime check on writing system settings, so the result
     * stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Decides whether ringtone setting is offered and allowed. A missing TelephonyManager counts
     * as having telephony, and only PHONE_TYPE_NONE counts as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of a set action: write access to external storage. If it is already granted, the
     * sound is set at once and the pending state cleared. Otherwise the permission is requested,
     * with an explanation first when the platform asks for one. The result arrives in
     * onRequestPermissionsResult.
     */
    private void setAudioWithPermission(int action, int audioItemIndex) {
        pendingPermissionRequest = action;
        pendingItemIndex = audioItemIndex;
        // Action 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getSetTypeLabel and
        // setRingtoneOrSound understand.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtoneOrSound(audioItemIndex, 1);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtoneOrSound(audioItemIndex, 2);
                    break;
                case SET_ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtoneOrSound(audioItemIndex, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The platform wants an explanation first, so the request is made only after the user
            // confirms.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionRequest still holds the action here, so the
                                    // request code equals the action id that
                                    // onRequestPermissionsResult expects.
                                    ActivityCompat.requestPermissions(
                                            Audio302123.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    };
            DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    };
            showConfirmDialog(message, onClickListener, onCancelListener);
        } else {
            // No explanation is needed, so the request goes out directly, with the action as its
            // request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
        }
    }

    /**
     * Maps a ringtone type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound.
     * Any other value throws, so callers must pass only these three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Starts SetRingtoneService for one row. The checks run in this order: external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and, for
     * ringtones only, the device has telephony. Each failed check shows a long toast naming the
     * reason instead.
     */
    private void setRingtoneOrSound(int audioItemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(audioItemIndex)) {
                    item = playlist.getItem(audioItemIndex);
                }
                if (item != null) {
                    // A live stream has no file to copy, so the toast names the requested type
                    // through getSetTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (ringtoneType == 1)) {
                        // Only ringtones need a phone; notification and alarm sounds are still
                        // allowed without telephony.
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type.
                        // AudioItem is put in as a Parcelable, as it is for saved state.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg =
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches the time view on first use. Later calls, including every poll from
     * progressRunnable, reuse the cached view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String value) {
        this.statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Builds the share and now-playing label. It is the title, then whichever of album, artist and
     * year are non-empty in brackets, then the uri for URL items. For example, title "Song", album
     * "A", artist "B" and no year give "Song (A, B)". With no title the uri alone is used, and
     * with neither an empty string is returned.
     */
    private String formatTrackLabel(AudioItem item) {
        String result = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            result = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                result = result + " (";
                if (hasAlbum) {
                    result = result + album;
                    if (hasArtist) {
                        result = result + ", " + artist;
                    }
                    if (hasYear) {
                        result = result + ", " + year;
                    }
                } else if (hasArtist) {
                    result = result + artist;
                    if (hasYear) {
                        result = result + ", " + year;
                    }
                } else if (hasYear) {
                    result = result + year;
                }
                result = result + ")";
            }
            if (item.isShareable()) {
                if (result.length() > 0) {
                    result = result + " ";
                }
                result = result + item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            result = item.uri;
        }

        // An empty label stays empty so callers can detect it and substitute the station name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302123_activity_title);
    }

    /**
     * Asks the playlist manager to rebuild this activity's playlist from the four resource arrays
     * and save the result. The playlist skeleton goes through the manager's static
     * setCurrentPlaylist rather than the intent, so it must be set before startService.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio302123_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // This id names the playlist to the manager. onCreate builds the resource-only list with
        // the same id.
        playlistExpander.id = "Audio302123/playlist_785424_703316_302123";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The saved modes are copied in so the rebuilt list keeps the user's shuffle and repeat
        // settings.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio302123_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302123_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302123_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302123_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302123_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302123_playlist.json");
        // The manager writes the expanded list to the same json file that loadPlaylist reads. This
        // is why the PLAYLIST_EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Shows the refresh item's action view as a busy indicator. If the menu does not exist yet,
     * the request is recorded in startProgressPending so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        startProgressPending = startLater;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Asks the manager to read the saved json playlist, passing maxAge in milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.action.LOAD",
                        null, this, Audio302123_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302123_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a newly delivered list to the service while keeping its place in playback. If the
     * service holds an unrelated list, it keeps that list and nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's list matches the one being replaced, index reconciliation is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that neither matches the old list nor is the same as the new
                    // one belongs to other content, so it is left alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own playlist index is trusted only when the new list holds the
                    // item the service reports as current there. Otherwise the item is searched for in
                    // the new list, first as an item and then by its uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index found in neither way stays -1 and fails this check, so the new list
                    // keeps its own current index. For example, if the service reports index 3 but
                    // its item now sits at 5 in the new list, indexOf gives 5 and the new list's
                    // cursor moves there.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so its rows can show the
                // real play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no playlist, the new list is handed over directly with no
            // reconciliation.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the player controls and the two mode indicators wired up in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play always hands this activity's list to the service and starts from its current
            // index, taking playback over from any other list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    // The action string comes from the service so the intent matches what that
                    // service class handles. Player type 0 is the same value onStart passes.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the local cursor and redraw the rows, with no sound.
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
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that state is being carried over a configuration change. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state, then obtains the
     * playlist one of three ways: through the manager when it is expandable, directly from
     * resources when it is not, or by waiting for a broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302123_activity_title);
        // The music controls are inflated from a stub. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1, so the default station is looked up on the first create.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean trackInfoRequested;
        // Restores what onSaveInstanceState wrote. The keys must match it exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info fetch was still running, so it counts as a
            // request to reopen track info.
            if (pendingItem != null) {
                trackInfoRequested = true;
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
            // A refresh animation pending at save time is carried over and started once the menu
            // is created.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        autoPlayPending = false;
        // When the manager is neither loading nor expanding, the list is requested or built now.
        // Otherwise a result from the earlier request is still coming by broadcast.
        if (!Audio302123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302123_track_types,
                    R.array.Audio302123_track_files);
            // Expandable lists come from the manager's saved json, and the refresh item is
            // enabled.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when restoring track info, otherwise only if older than a day.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio302123/playlist_785424_703316_302123";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio302123_track_files,
                        R.array.Audio302123_track_titles,
                        R.array.Audio302123_track_descriptions,
                        R.array.Audio302123_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // With no saved state, the flags are not known yet, so they are worked out again from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302123_track_types, R.array.Audio302123_track_files);
            }
            // An expansion already running keeps its busy indicator, which will start once the
            // menu exists.
            if (Audio302123_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, so the rotation is stored only when a display is
        // available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dispatches context-menu selections. Each item's id is the row position and its group is the
     * action, as set in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 does not belong to a row, so the item goes to the base class unhandled.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case RINGTONE_MENU_CATEGORY:
                if (contextRingtoneEnabled) {
                    // Setting sounds needs write-settings access first. Without it, the request
                    // detours through the settings screen and resumes from onActivityResult into
                    // setAudioWithPermission.
                    if (canWriteSettings()) {
                        setAudioWithPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsAndSet(SET_RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case NOTIFICATION_MENU_CATEGORY:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsAndSet(
                                SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case ALARM_MENU_CATEGORY:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsAndSet(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                break;
            // Shares the row's label as plain text, falling back to "listening to" and the station
            // name when the track gives no label.
            case SHARE_MENU_CATEGORY:
                if (contextShareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String shareText = formatTrackLabel(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingItem.
            // The item must therefore be set before showDialog.
            case TRACK_INFO_MENU_CATEGORY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Caches a row's file. The bound cache service is called directly when available;
            // otherwise an intent starts it, and its AUTOPLAY extra matches the third download
            // argument.
            case CACHING_MENU_CATEGORY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Live streams and non-cacheable items are skipped without any message.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the group above, but downloads without auto-play.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; with no service nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the row, the same as a plain tap.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when this row is the current track of the list the service is playing;
            // any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean wasPlayingItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (wasPlayingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean wasPlayingItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (wasPlayingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Resets a row's saved progress to 0. For the track now playing, the service also
            // seeks to 0; other rows only have their cached progress cleared.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean wasHandled = false;
                    boolean currentItemResetRequired =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentItemResetRequired) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        wasHandled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        wasHandled = true;
                    }
                    // Redraws the rows only when something changed, so the cleared progress shows.
                    if (wasHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or through an intent that
            // starts it.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    track.uri);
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

    /**
     * The body is empty and super is not called, so the base class's leave-hint handling does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint() {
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

    /**
     * Converts a metadata result into the dialog fields. Artist, album and year are always blanked
     * here, so onPrepareDialog hides those sections for fetched info.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String metadataText;
        // A null result, or one that is DownloadResult.empty() by reference, leaves only the item
        // title, with no metadata text.
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is added below the item title after two line separators. On Android,
            // where the separator is "\n", "Radio" and "Tune" give "Radio\n\nTune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status picks the online label and zero the offline label. The listener
            // counts and bitrate then follow, one line each.
            int statusResId =
                    result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
            metadataText = getString(statusResId)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when an info fetch ends. The pending task and item are cleared at once, so a cancel
     * of the progress dialog arriving later finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler because callers may run on
            // other threads.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed rather than dismissed so it is built
                            // afresh, and onPrepareDialog starts a new fetch the next time.
                            removeDialog(3);
                            fillTrackInfo(item, result);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. onPrepareDialog fetches stream
     * metadata only in that case.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map a uri to its file path. An empty or null uri, or no
     * service, counts as not available.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Empty or null messages are skipped, which lets setRepeatMode and setShuffleMode pass null to
     * stay silent.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * textColor -1 means accentColor is derived as a contrast to the toolbar theme's primary
     * colour. Any other value is used as it is. inactiveColor starts equal to the accent and is
     * only dimmed when a toolbar theme is set. The shuffle and repeat indicators are tinted
     * inactive here, and updateShuffleIndicator and updateRepeatIndicator retint them for active
     * modes.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = textColor;
        }
        // Starts equal to the accent, so without a toolbar theme the off state of the indicators
        // looks the same as the on state.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, accentColor);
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
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
     * with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Only two shuffle entries exist, so any mode other than SEQUENTIAL ticks "on".
                int menuItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS keeps the default "off"
                // entry.
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Items left with result false fall through to the base class at the end. The shuffle entries
     * do this even after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Builds share text from the best source available: the service's now-playing text
            // while it is prepared, else the local current track, else the station name.
            case R.id.share:
                String shareText = "";
                // The service's text is skipped when it equals the no_track placeholder, so that
                // placeholder is never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // A cursor of -1 means no current track, so formatTrackLabel is not asked and
                    // the station fallback applies.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it once
                // the rebuilt list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries are consumed only when a playlist exists. Otherwise they also
            // fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        // Anything unhandled above is passed to the base class, which decides the return value.
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Starts playing a row through the service, binding first if the service is not yet connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves before the list is handed over, so the service receives it already
            // pointing at the chosen row.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is read through the adapter. If the adapter has no item there, nothing is
        // started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service takes this activity's list, replacing whatever it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view lets updateSeekBar take the new track's title
                // from the service.
                titleView = null;
                // When already bound, the controls refresh now. Otherwise the bind, made with the
                // play intent, leads to onServiceConnected, which refreshes them.
                if (serviceBound) {
                    updateSeekBar();
                } else {
                    serviceBindRequested = true;
                    bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Writes every value onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An info fetch still running is recorded by its item, so onCreate reopens it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog and 3 the indeterminate "getting
     * track info" progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // reopened after the next recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // A new ProgressDialog is built each time, because showTrackInfo removes it rather
            // than only dismissing it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and forgets the item. With no
                                // task running, the listener does nothing.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For dialog 2 it fills the views from the trackInfo fields; for
     * dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int headingVisibility;
        int lineVisibility;
        int textVisibility;

        switch (id) {
            case 2:
                // The views are filled only when showingTrackInfo is set.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title =
                                    (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        // Each of artist, album, year, stream metadata and description has a
                        // heading, a divider line and a text view. All three are shown only when
                        // the value is non-empty, and hidden with GONE otherwise.
                        headingVisibility = View.GONE;
                        lineVisibility = View.GONE;
                        textVisibility = View.GONE;
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            headingVisibility = View.VISIBLE;
                            textVisibility = View.VISIBLE;
                            lineVisibility = View.VISIBLE;
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                            }
                        }
                        if (headingView != null) {
                            headingView.setVisibility(headingVisibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(lineVisibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(textVisibility);
                        }

                        headingVisibility = View.GONE;
                        lineVisibility = View.GONE;
                        textVisibility = View.GONE;
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            headingVisibility = View.VISIBLE;
                            textVisibility = View.VISIBLE;
                            lineVisibility = View.VISIBLE;
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                            }
                        }
                        if (headingView != null) {
                            headingView.setVisibility(headingVisibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(lineVisibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(textVisibility);
                        }

                        headingVisibility = View.GONE;
                        lineVisibility = View.GONE;
                        textVisibility = View.GONE;
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            headingVisibility = View.VISIBLE;
                            textVisibility = View.VISIBLE;
                            lineVisibility = View.VISIBLE;
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                            }
                        }
                        if (headingView != null) {
                            headingView.setVisibility(headingVisibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(lineVisibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(textVisibility);
                        }

                        headingVisibility = View.GONE;
                        lineVisibility = View.GONE;
                        textVisibility = View.GONE;
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            headingVisibility = View.VISIBLE;
                            textVisibility = View.VISIBLE;
                            lineVisibility = View.VISIBLE;
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                            }
                        }
                        if (headingView != null) {
                            headingView.setVisibility(headingVisibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(lineVisibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(textVisibility);
                        }

                        headingVisibility = View.GONE;
                        lineVisibility = View.GONE;
                        textVisibility = View.GONE;
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            headingVisibility = View.VISIBLE;
                            textVisibility = View.VISIBLE;
                            lineVisibility = View.VISIBLE;
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after the description text has been laid out.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        }
                        if (headingView != null) {
                            headingView.setVisibility(headingVisibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(lineVisibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(textVisibility);
                        }
                    }
                }
                break;
            case 3:
                // Copied to a local first, because the task and fallback objects built below
                // capture this item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams have their metadata fetched unless their uri matches
                    // lastBadHtml. In that case the dialog opens at once with an empty result,
                    // showing only the title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(
                                    new Audio302123TrackDownloadListener(this, item));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo with the empty result takes the title-only branch of
                            // fillTrackInfo.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio302123TrackInfoLoadedCallback listener = new Audio302123TrackInfoLoadedCallback(this, item);
                        // Bundled assets are read through an asset file descriptor. Anything else
                        // is fetched by uri with RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String itemUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder, for example "audio" and "a.mp3" give "audio/a.mp3".
                                // Otherwise the uri is used alone.
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioException) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback is posted to the handler instead of the task.
                                ioException.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio302123TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item there is nothing to fetch, so an error runnable is
                    // posted instead.
                    handler.post(new Audio302123TrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with what
     * the player is doing, off the main thread. activity must be assigned before execute, since
     * doInBackground reads it.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Audio302123 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistChanged = false;
            // Both a playlist and a bound cache service are required; without either, the result
            // is false and nothing is redrawn.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback marks apply only when the service plays this list. Otherwise
                    // AudioItem.empty() stands in as the current item, so no row counts as
                    // current.
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentAudioItem);

                            // A record marked downloaded is unmarked when caching is unavailable
                            // or its file is gone from disk.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Queued items start downloading only when downloads are allowed.
                                if (cacheItem.downloaded
                                        && !(cacheAvailable && activity.isCachedFileAvailable(fromUri))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrent)) {
                                    // An item still marked as playing or streaming that is no
                                    // longer current is reset to STOPPED. For example, if A was
                                    // PLAYING and the service has moved to B, A becomes STOPPED
                                    // and B becomes PLAYING below.
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while sound plays,
                            // and PAUSED while paused.
                            if (playingCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fromUri, newStatus);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded-file check runs.
                    int len = activity.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).downloaded
                                    && !(cacheAvailable && activity.isCachedFileAvailable(fromUri))) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any record changed, so onPostExecute redraws only when needed.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a missing list, skips the redraw.
            if (!isCancelled()
                    && (changed != null)
                    && changed.booleanValue()
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies playback broadcasts from the service to the controls. Every broadcast is ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another activity's list must not move this screen's seek bar or
            // title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. A missing or unknown name ends the handling
                // here, and the row redraw below is skipped too.
                String stateValue = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateValue);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                    // A track is loading: the title is taken from the service, the pause button is
                    // shown, blinking stops, and time and progress reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (playerBlinker != null && currentTimeView != null) {
                            playerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (playerBlinker != null && currentTimeView != null) {
                            playerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-arms the one-second position polling when playback starts
                    // or resumes.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (playerBlinker != null && currentTimeView != null) {
                            playerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time display blinking, which the
                    // other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (playerBlinker != null) {
                            playerBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // Position jumps reported by the service move the bar and label without waiting
                // for the next poll.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder.
                String statusValue = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, a real title being shown is blanked instead of
                // replaced, matching the Stopped handling above.
                if (statusValue != null && statusValue.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        statusValue = "";
                    }
                } else {
                    statusValue = getString(R.string.no_track);
                }
                setTrackTitle(statusValue);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line, replacing the track title.
                String msg = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlists arrive through the manager's static getCurrentPlaylist, not through the intent.
     * Each new list takes the saved shuffle and repeat modes before it is synced with the service
     * and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or
                // holds the old one. After replacement, isSameAs would compare against the new
                // list instead.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list comes from the manager's static slot, not from the intent. A null list
                // leaves the current one untouched.
                Playlist newPlaylist = Audio302123_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before the view refresh, so rows and the service's cursor
                    // agree when drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // When the service was on the old list or had none, it is moved onto the new
                    // one, so playback continues on the current data.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshed after the hand-over, because whether the bar is enabled depends on
                    // the service holding this list.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (playerBlinker != null) {
                                    playerBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing saved, or nothing usable, the list is rebuilt from the resources
                // instead.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded list, without saving again, since the manager
                // already saves after expanding.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio302123_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy indicator ends whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only ERROR_EXPANDING has an effect: it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The content ad is loaded again into the same layout once the base class has run its delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * On return to an expandable screen, the list is refreshed according to the manager's last
     * recorded status. EXPANDED rebuilds it, and SAVED loads it with a one-day maxAge (86,400,000
     * ms); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Inflates the options menu and applies the share and refresh flags before passing the menu to
     * the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows as a toolbar icon when enabled, and is removed from the menu otherwise.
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

        // The refresh item exists only for expandable playlists. A busy indicator requested before
        // the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Returning from the write-settings screen continues the pending set action. resultCode is not
     * consulted; canWriteSettings is checked afresh instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                // A pending action continues only when both the action and the row were recorded;
                // either one at -1 means there is nothing to continue.
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    setAudioWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // Still unable to write settings, so the pending action is dropped.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the action ids, as passed in setAudioWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                // The sound is set for the stored row only when the first permission was granted.
                // A denial does nothing further.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, 1);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, 2);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stops any info fetch still running, so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Saves the list position each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this activity's
     * list; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playIndicator =
                playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIndicator) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIndicator) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, mirroring onStop. Bound callbacks and
     * broadcasts arrive only between the two.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start, so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start. serviceBindRequested also stops playTrackAt from binding
        // a second time.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent startIntent =
                        new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
                                AudioService.class);
                startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running. The START action and
                // player type 0 are carried on the bind intent.
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound alongside. The single serviceBindRequested flag later
                // tells onStop to unbind both.
                bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only while its field is null, and onStop sets
        // the field back to null, so none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Binding completes asynchronously, so the bar is refreshed now and again from
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Undoes onStart and persists state for a later restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, which would write
        // the file itself.
        if (playlistExpandable && !Audio302123_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it calls that
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after a requested bind matters because unbindService throws for a
        // connection that was never bound.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // Blinking stops and the time view is made visible, so the screen never resumes with the
        // time hidden.
        if (playerBlinker != null) {
            playerBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // These are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no colour was extracted, so only the text colour is applied, through
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout mediaControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Row taps start playback at that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Reachability is delegated to the shared static ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the row menu. Each entry uses the action as its group and the row position as its id,
     * which is how onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item. The header falls back to a
                // generic title otherwise.
                menu.add(TRACK_INFO_MENU_CATEGORY, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, the same rule setRingtoneOrSound
            // enforces when the request is made.
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(
                        RINGTONE_MENU_CATEGORY,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(
                        NOTIFICATION_MENU_CATEGORY,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(
                        ALARM_MENU_CATEGORY,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(SHARE_MENU_CATEGORY, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
