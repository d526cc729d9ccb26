/*
 * Activity that lists an audio playlist in a RecyclerView and drives a bound AudioService through
 * start-service intents for play, pause, stop, previous and next. It mirrors the player's state in
 * a seek bar, play/pause buttons, a blinking time label and shuffle/repeat indicators. Broadcasts
 * from the player, the ringtone service and the playlist manager arrive through receivers
 * registered in onStart and unregistered in onStop. A non-expandable playlist is built from
 * resource arrays in onCreate; an expandable one is loaded, expanded and saved by
 * Audio302118_PlaylistManager and synced with the player when its broadcasts arrive. Context-menu
 * actions for setting sounds pass through a write-settings check and a storage-permission request,
 * with the pending choice kept in two fields across the system dialogs.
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

public class Audio302118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Permission request codes; also used as the pending request type
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the three sound
     * codes so that onActivityResult can recognise the return from that screen, while the sound
     * codes double as storage-permission request codes in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog shown while track info is fetched; onPrepareDialog
     * starts the fetch when this id is shown, and the dialog is removed again when the result or a
     * cancel arrives.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sAutoplayEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen named by the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Station id used only for the fallback share text. It stays -1 until onCreate fills it with
     * StationNames.getDefaultId, so both share paths see a real id once the activity is created.
     */
    int sourceId = -1;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so that onCreate knows to restore the dialog state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog once the description has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    private CacheLoadTask cacheLoadTask;
    /**
     * Item whose track info is being fetched. It is non-null from the context-menu "track info"
     * choice until showTrackInfo, a cancel, an asset-open failure or onDestroy clears it, and it
     * is parcelled into the saved state so that a rotation can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info; kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URL of a live stream whose info page is not refetched: isNewHtml returns false for it, and
     * onPrepareDialog then shows the info without starting a task. It survives recreation under
     * the "LastBad7Html" key and is volatile so that a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Whether the track list comes from Audio302118_PlaylistManager. It decides between loading
     * and expanding through the service and building the list directly in onCreate, and whether
     * onStop and onRestart save or reload the list.
     */
    private boolean playlistExpandable;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, refreshList or onServiceConnected starts track 0 as soon as both a playlist and
     * the player exist; each clears it after checking, so the automatic start happens at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records a
     * spinner request made before that menu item existed, so that onCreateOptionsMenu can replay
     * it.
     */
    private boolean needRefreshAction, progressWhenReady;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The builder's "Audio" is lower-cased, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Reloads the playlist list.
     */
    private void refreshList() {
        // Called from the playlist receiver and onCreate; without a recycler view there is nothing
        // to fill.
        if (recyclerView == null) {
            return;
        }
        // Create the playlist adapter and attach it to the recycler view, if necessary
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap the playlist, so scroll state and view holders are
            // kept.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio302118));
        } else {
            // just update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list position that savePlaybackState stored as "listIndex"; with no stored
        // value the list scrolls to item 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Start playing for the first time?
        if (autoPlayPending && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts the track at the given index. It points the playlist cursor at the index, attaches
     * the playlist to the player, and sends a play intent carrying the index; if the activity has
     * not bound yet, it binds so that onServiceConnected will finish the UI setup.
     */
    private void playTrack(int index) {
        // Set the playlist's currentIndex to correspond to this item
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex is zeroed and auto-start is turned off because the track to play travels
            // in the intent's TRACK_INDEX extra instead.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next bindSeekBar pull the now-playing text from the
            // player again, since it only sets the title when titleView is null.
            titleView = null; // updated later
            // Before the first bind, onServiceConnected will call bindSeekBar; once bound, the
            // seek bar is attached now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Called when the user clicks on an item in the Toolbar Options menu.
     *
     * @param menuItem The MenuItem object that was clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Stays true for items fully handled here; false sends the item on to the superclass
        // afterwards.
        boolean ret = true;
        switch (menuItem.getItemId()) {
            // Refresh saves the list position first and then rebuilds the expandable playlist
            // through the playlist manager, which also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share the active (playing) track, if there is one
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackTitle already wraps its result in R.string.listening_to, so no
                    // further wrapping is done here.
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String sourceName = StationNames.getName(this, sourceId);
                    text = getString(R.string.listening_to, sourceName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle mode
            case R.id.shuffle_mode_on:
                // The mode is changed here, but ret is set false so that the superclass also
                // receives the item afterwards.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            // Repeat mode
            case R.id.repeat_mode_single:
                // Without a playlist the repeat choice is not applied here and is passed to the
                // superclass instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through an intent to the service rather than a direct call,
                    // the same way as the stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                ret = false;
                break;
        }
        if (!ret) {
            // If the menu ID wasn't handled by this activity, pass it to the superclass to handle.
            ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

    /**
     * Called each time the Toolbar Options menu is opened, so we can make changes to it
     * based on some conditions.
     *
     * @param menu A reference to the Menu object that is about to be opened.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show which mode is active
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Marks the shuffle submenu entry that matches the mode stored in preferences; anything
        // but SEQUENTIAL checks "shuffle on".
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem m = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the fallback entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // "repeat off".
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem m = submenu.findItem(repeatId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. Share is pinned to the toolbar or removed, according to
        // shareMenuEnabled. The refresh item is kept only for expandable playlists, and its
        // reference is stored so that updateRefreshAction and stopRefreshAnimation can show and
        // hide the spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            // A spinner requested before the menu existed, for example during onCreate while
            // expanding, is started now that the item exists.
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302118_activity_title);
    }

    // Pending permission request; only one is processed at a time.
    private int pendingPermissionRequest = -1;
    /**
     * Both pending fields are -1 when no sound request is in progress. pendingPermissionTrack
     * holds the playlist position chosen in the context menu, because the system dialogs return
     * without it.
     */
    private int pendingPermissionTrack = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that was asked for. A grant sets that sound for the
        // stored track; a denial or an empty result array, as when the dialog is interrupted, does
        // nothing. Codes not listed here go to the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingPermissionTrack holds the playlist position stored by
                    // handleStoragePermission() before the system dialog appeared.
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass, so a later
        // context-menu choice starts fresh.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        // The context menu stores the playlist position as the item id and selects the action by
        // group id; see onCreateContextMenu.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound action first needs the write-settings grant. When it is missing, the
            // choice is parked and the settings screen is offered; when it is present, the
            // storage-permission step follows at once.
            case 1: // SetRingtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2: // SetNotificationSound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3: // SetAlarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4: // Share
                // Shares one list item rather than the playing track. An item with neither title
                // nor URL yields empty text, which is replaced by the station-name sentence.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildTrackTitle(track);
                            if (text.length() == 0) {
                                String sourceName = StationNames.getName(this, sourceId);
                                text = getString(R.string.listening_to, sourceName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Show Track Info
                // Only records the item here; showing the progress dialog triggers
                // onPrepareDialog, which starts the fetch for pendingTrackItem.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download
                // Downloads apply only to items that can be cached and are not live streams. With
                // the cache service bound, it is called directly; otherwise an intent starts the
                // service with the URL. Group 11 passes AUTOPLAY true and group 12 passes false,
                // and the same flag is the third argument of the direct call.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download in Background
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for downloads.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14: // Play (also paused)
            case 15: // Play (also stopped)
                // Both play groups, for a paused and for a stopped track, restart the track
                // through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause track
                // Pause and stop act only when the player holds this playlist and the clicked row
                // is its current track; for any other row nothing happens.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Reset track
                // For the playing track, reset seeks the player to 0 and clears its stored
                // progress; for any other track only the stored progress is cleared, which needs
                // the cache service. The list is redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean success = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete
                // Deletes the cached file for the item, directly when the cache service is bound
                // or by starting it with a DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent fileIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            startService(fileIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including an action skipped because its feature flag is off,
        // consumes the event.
        return true;
    }

    /**
     * Show an AlertDialog.
     *
     * @param message          Body message
     * @param onClickListener  listener for the dialog buttons
     * @param onCancelListener listener for cancelling the dialog
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the `which` argument;
        // dismissing the dialog without a button reaches the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Request the WRITE_SETTINGS permission.
     * Called from onContextItemSelected().
     *
     * @param requestCode PERMISSIONS_REQUEST_SET_RINGTONE, PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND or PERMISSIONS_REQUEST_SET_ALARM_SOUND
     * @param menuItemId  selected menu item ID (playlist item id)
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemId) {
        // save this context here
        pendingPermissionRequest = requestCode;
        // The choice is stored before the dialog so that onActivityResult can resume it after the
        // settings screen. The negative button, any other button and cancelling all clear it.
        pendingPermissionTrack = menuItemId;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch Settings dialog
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this package; its result returns
                            // to onActivityResult under request code 50.
                            intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_SET_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions grant the permission at
     * install time, so true is returned for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request the storage permission if necessary, then set the sound.
     *
     * @param requestCode PERMISSIONS_REQUEST_SET_RINGTONE, PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND or PERMISSIONS_REQUEST_SET_ALARM_SOUND
     * @param menuItemId  selected menu item ID (playlist item id)
     */
    private void handleStoragePermission(final int requestCode, final int menuItemId) {
        // Records the pending choice, and then either asks for WRITE_EXTERNAL_STORAGE or, if that
        // is already granted, sets the sound at once and clears the pending state. When a request
        // is made, the result arrives in onRequestPermissionsResult with the same code.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = menuItemId;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and its OK button makes the actual request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request permission
                                    ActivityCompat.requestPermissions(
                                        Audio302118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // With no rationale needed, the system prompt is shown directly, using the
                // sound-type code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            // The pending fields stay set here, because onRequestPermissionsResult still needs the
            // track position.
            return;
        }
        // Already granted: the request code maps straight to the RingtoneManager type.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen. If the grant now exists and a choice is still
        // pending, the storage step runs with the saved code and position.
        if (requestCode == PERMISSIONS_REQUEST_SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // reset: the user has to choose this option from the context menu again
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user clicks on one of the playback controls.
     *
     * @param view The view object that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Handles the playback bar. Play, pause and stop go to the service as intents. Previous
        // and next go to the service only when it holds this playlist; otherwise they move the
        // local cursor and redraw the list. The shuffle and repeat indicators cycle their modes.
        if (view != null) {
            // Computed once for the whole click, since it needs both audioService and playlist.
            boolean isInPlaylist = isPlayingThisPlaylist();
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always attaches this playlist first and passes its current index;
                        // with no playlist the index is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                        playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                        // Player type 0 is the same value that onStart sends with its START
                        // intent.
                        playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0); // play
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isInPlaylist) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // Without the player on this list, only the highlighted row moves; nothing
                        // is played.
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
                    if (isInPlaylist) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                        startService(nextIntent);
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
                // Shuffle and repeat mode
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    Playlist.ShuffleMode sMode = getShuffleMode();
                    if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode rMode = getRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    switch (rMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView.NO_POSITION is -1, so the check drops clicks on rows that have no adapter
        // position.
        if (position >= 0) {
            // Play the selected track
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the playback controls and the list, restores saved fields, and then obtains a
        // playlist: it waits on a load or expansion already running, asks the manager to load an
        // expandable list, or builds a resource-based list directly and shows it.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302118_activity_title);
        // Initialize the ViewStub for playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Specify the layout to inflate
            stub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID
            stub.setInflatedId(View.NO_ID);
            // Inflate the layout
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get references to playback controls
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
        // Shuffle/repeat mode indicator
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Set up the RecyclerView to populate the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The list uses a vertical LinearLayoutManager, which refreshList and savePlaybackState
        // also use for the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Save the source ID for retrieving the station name when sharing.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info dialog fields, the status text and the refresh-spinner flags. A
        // parcelled pendingTrackItem counts as restoring track info even when the dialog itself
        // was not open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key must stay "LastBad7Html", matching onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            // start progress spinner for refresh menu item if necessary
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Autoplay is off at creation; nothing in onCreate sets it.
        autoPlayPending = false;
        // Branch on how to initialize from / create the playlist.
        if (Audio302118_PlaylistManager.isLoadingOrExpanding(this)) {
            // If we're already loading/expanding the playlist, don't start it again
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags already hold these
                // values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302118_track_types, R.array.Audio302118_track_files);
            }
            // If we were in expandPlaylist(), we need to restart the spinner:
            if (Audio302118_PlaylistManager.isExpanding(this)) {
                // Restarts the spinner; while the menu does not yet exist, this only sets
                // progressWhenReady.
                updateRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302118_track_types, R.array.Audio302118_track_files);
            if (playlistExpandable) {
                // Expandable folder-based playlist: use PlaylistManager's Service
                needRefreshAction = true;
                // Saved playlists up to one day old are used unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create the playlist in this activity
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id and the four resource arrays are the same ones that expandPlaylist uses,
                // so both paths describe the same list.
                expander.id = "Audio302118/playlist_785424_703316_302118";
                Playlist.PlaylistExpander resourceExpander = expander
                    .withResources(this, R.array.Audio302118_track_files, R.array.Audio302118_track_titles, R.array.Audio302118_track_descriptions, R.array.Audio302118_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The new list takes the shuffle and repeat modes stored in preferences, not the
                // defaults.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // Control volume from outside activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad banner
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Obtain the current display rotation state
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the control colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time label and then flips the flag. Starting from
     * false, the first tick hides the label and the second shows it, which makes a paused position
     * blink. Every stop() call site sets the label back to VISIBLE.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* Service binding and Seek Bar */
    private boolean serviceBound = false;
    /**
     * serviceBindRequested becomes true when bindService is called and serviceBound only when the
     * connection arrives; both are cleared in onStop. Checking both prevents a second bind from
     * onStart or playTrack while the first is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Get a reference to the SeekBar widget for the track and attach it to the player.
     */
    private void bindSeekBar() {
        // Attaches the seek bar and the time labels to the player. The bar is enabled only when
        // the player holds this playlist; a prepared player then sets the maximum, position, total
        // time and title, and starts the one-second updater when playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the player's duration, so positions from getPosition and
                    // seekTo share its units; -1 from either call is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    String totalTime = "0:00";
                    if (pos != -1) {
                        totalTime = TimeFormatter.format(pos);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // fromUser separates drags from the setProgress calls made by the updater and
                // broadcasts, so only real drags seek the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Play/pause visibility follows the player state; updateControls itself also
                // requires this playlist.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Connect to the service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the running service, which becomes audioService and stays set
            // after disconnection until onDestroy.
            ServiceBinder binder = (ServiceBinder) service;
            // Get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Always bind the SeekBar in onServiceConnected
            bindSeekBar();
            // Start blinking if already paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the audio service's playlist is the same as this's,
            // use audio service's object, otherwise attach this playlist
            if (playlist != null && audioService != null) {
                // An empty player receives this playlist. A player holding the same list supplies
                // its own object, so that index and state changes made by the player show in this
                // list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The pending autoplay fires here if refreshList ran before the player was bound.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed from preferences after the player may have changed the
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /* Cache Service Stuff (download files/cancel downloads) */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service connecting and disconnecting. audioCacheService is checked
     * for null instead, so it stays usable after a disconnect until rebinding.
     */
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is null while unregistered; onStart registers and onStop unregisters them, so
     * each is registered at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is switched to this activity's cache file on each connect, so its
            // items refer to this playlist.
            ServiceBinder binder = (ServiceBinder) service;
            // Get service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio302118_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * This receiver gets callbacks from the audio player service. Using this,
     * the activity doesn't need to do polling or use messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns player broadcasts into UI updates: state changes update the controls, blink and
         * list; position, now-playing text and error broadcasts update the seek bar and title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // do not react to it.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateStr);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (state) {
                    // A new track is starting: the title comes from the player, the bar shows as
                    // playing, blinking stops and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The bar may have been cleared in onStop, so it is looked up again before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is showing the "no track"
                        // message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Rebinding re-reads the duration and restarts the one-second updater for
                        // the now playing track.
                        bindSeekBar();
                        updateControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every recognised state change redraws all rows so that their play indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the "no track" string; the stopped-state blanking
                // applies only to real text.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // blank out the track info when stopped unless it is showing the "No track" message
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * This receiver gets callbacks from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver gets callbacks from the SetRingtoneService.
     */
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
     * This receiver gets callbacks from the Playlist Manager Service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the player has no list or
                // holds the same list as the old object.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences before the swap, so that the new object keeps the user's
                // shuffle and repeat choice.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();
                newPlaylist = Audio302118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    // A labelled block, so that "break syncService" below can leave the whole sync
                    // step early. Execution then resumes at refreshList() with the player's
                    // playlist left as it was.
                    syncService:
                    if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            // Sync playback state with player
                            Playlist.reset();
                            // When the player's list is the same playlist but no longer matches
                            // this one, the playing track is located in the new list. For example,
                            // old index 3 with a track inserted before it: item 3 differs, indexOf
                            // finds 4, and currentIndex becomes 4. A different playlist leaves the
                            // player unchanged.
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    // List changed?
                                    int oldIndex = servicePlaylist.getCurrentIndex();
                                    // Finds where the playing track sits in the new list. The old
                                    // index is reused only when it is set and the new list has the
                                    // playing item there; else the item is looked up by identity,
                                    // then by URL. If both lookups miss, newIndex stays -1 and
                                    // isValidIndex() rejects it.
                                    int newIndex = -1;
                                    if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            newIndex = newPlaylist.indexOf(currentItem);
                                            if (newIndex == -1) {
                                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    } else {
                                        newIndex = oldIndex;
                                    }
                                    // If we found a corresponding item, assign it
                                    if (newPlaylist.isValidIndex(newIndex)) {
                                        newPlaylist.setCurrentIndex(newIndex);
                                    }
                                } else {
                                    break syncService;
                                }
                            }
                            // Sync playback state
                            newPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        // Reached when the player had no list, when the lists match, or after
                        // relocation; the player then uses the new object.
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A list that was just loaded is written back to the JSON file.
                    savePlaylist();
                    if (samePlaylist) {
                        // If we changed the playlist objects with PlaylistManager, we have to reinitialize here
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    // A paused player on this list resumes the blinking time label after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example missing or older than maxAge, so the list is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync as after loading. Nothing is saved here, because expandPlaylist asks
                // the manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();
                newPlaylist = Audio302118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    syncService:
                    if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            // Sync playback state with player
                            Playlist.reset();
                            if (!servicePlaylist.matches(playlist)) {
                                if (servicePlaylist.isSameAs(newPlaylist)) {
                                    // List changed?
                                    int oldIndex = servicePlaylist.getCurrentIndex();
                                    int newIndex = -1;
                                    if (oldIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            newIndex = newPlaylist.indexOf(currentItem);
                                            if (newIndex == -1) {
                                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    } else {
                                        newIndex = oldIndex;
                                    }
                                    // If we found a corresponding item, assign it
                                    if (newPlaylist.isValidIndex(newIndex)) {
                                        newPlaylist.setCurrentIndex(newIndex);
                                    }
                                } else {
                                    break syncService;
                                }
                            }
                            // Sync playback state
                            newPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        // If we changed the playlist objects with PlaylistManager, we have to reinitialize here
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Only an expansion error needs the spinner stopped; save and load errors are
                    // left without action.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stores the list position and playback info whenever the activity leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is handed to the next configuration, and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private String buildTrackTitle(AudioItem track) {
        // Builds the share text. For example, title "Intro", artist "Band" and album "Live" give
        // "Intro (Band, Live)". A shareable item appends " " and the URL, and a non-empty string
        // is wrapped in R.string.listening_to.
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean showArtist = (track.artist != null && track.artist.length() > 0);
                boolean showAlbum = (track.album != null && track.album.length() > 0);
                boolean showYear = (track.year != null && track.year.length() > 0);
                String details = title;
                // Details in parentheses follow the title in artist, album, year order; for
                // example, only year "1999" gives "Intro (1999)".
                if (showArtist || showAlbum || showYear) {
                    details += " (";
                    if (showArtist) {
                        details += track.artist;
                        if (showAlbum) {
                            details += ", " + track.album;
                        }
                        if (showYear) {
                            details += ", " + track.year;
                        }
                    } else if (showAlbum) {
                        details += track.album;
                        if (showYear) {
                            details += ", " + track.year;
                        }
                    } else if (showYear) {
                        details += track.year;
                    }
                    details += ")";
                }
                if (track.isShareable()) {
                    // The URL is separated by a space only when the text before it is not empty.
                    details = (details.length() > 0 ? details + " " : details) + track.uri;
                }
                text = details;
            } else {
                // Without a title, the URL is used; if both are empty, the text is empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    // Periodically updates the SeekBar position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One toast object is reused, so a quick second message replaces the first instead of queuing
     * behind it.
     */
    private Toast toast = null;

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

    private SharedPreferences getAudioPreferences() {
        // The shuffle and repeat modes are stored in this named file, not in the activity's
        // getPreferences().
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The local list is shuffled when SHUFFLE is chosen. The player's list is reshuffled only
        // if its order differs from the local list, or there is no local list, so the same order
        // is not shuffled twice and the two stay aligned.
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
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Show shuffle indicator
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored as the enum name, which getShuffleMode reads back with
                // valueOf; commit writes it before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Default tints until applyTheme replaces them from the theme or the toolbar swatch.
     */
    private int controlColor = -536870913, indicatorColor = -536870913;

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE is tinted with the control colour; SEQUENTIAL resets the icon and uses the
        // dimmer indicator colour.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case SHUFFLE:
                    tintColor = controlColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // With no stored value, "OFF" is read; a stored name that is not an enum constant
            // makes valueOf throw. The fallbacks below run only if the preferences object is null.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // With no stored value, "SEQUENTIAL" is read; the same valueOf and fallback rules
            // apply as for the repeat mode.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int tintColor;
            // ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and are
            // told apart by the tint, dimmer for OFF.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = controlColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = controlColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set repeat mode for player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update indicator
        updateRepeatIndicator(mode);
        // Write repeat mode preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show message?
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update Play/Pause buttons.
     *
     * @param isPlaying Whether we're playing
     */
    private void updateControls(boolean isPlaying) {
        // The pause button is shown only when the player is playing this playlist; otherwise the
        // play button is shown, so another list's playback does not show "pause" here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyTheme(int textColor) {
        // -1 means no explicit colour: the toolbar theme's primary colour is used if one is set,
        // otherwise controlColor keeps its previous value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                int primaryColor = ThemeUtils.getPrimaryColor(themedContext);
                textColor = primaryColor;
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }
        // Indicators default to the control colour and, with a toolbar theme, switch to its
        // inactive contrast colour, so off modes look dimmer than active ones.
        indicatorColor = controlColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            int contrastColor = ThemeUtils.getInactiveColor(themedContext, controlColor);
            indicatorColor = contrastColor;
        }
        // Play, pause, previous, next and the time and title texts take controlColor; the shuffle
        // and repeat indicators take indicatorColor.
        ImageView actionButton = (ImageView) findViewById(R.id.play);
        if (actionButton != null) {
            actionButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        actionButton = (ImageView) findViewById(R.id.pause);
        if (actionButton != null) {
            actionButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        actionButton = (ImageView) findViewById(R.id.prev);
        if (actionButton != null) {
            actionButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        actionButton = (ImageView) findViewById(R.id.next);
        if (actionButton != null) {
            actionButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        actionButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (actionButton != null) {
            actionButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        actionButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionButton != null) {
            actionButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(controlColor);
        }
    }

    /**
     * Set the current time text (e.g. 5:21) for the track.
     *
     * @param timeText
     */
    private void setCurrentTimeText(String timeText) {
        // The label is looked up lazily, so calls before the layout exists do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Set the total time text (e.g. 5:21) for the track.
     *
     * @param timeText
     */
    private void setTotalTimeText(String timeText) {
        // The label is looked up lazily, so calls before the layout exists do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys here must match the reads in onCreate. The scroll offset is saved only while the
        // dialog shows, and the pending item is parcelled so that a rotation restarts its fetch.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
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
        // start progress spinner for refresh menu item if necessary
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player and cache services once per start, registers the three receivers, and
        // attaches the seek bar with whatever player reference is already held.
        super.onStart();
        // Look up the audio player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the service for the first time
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Init the audio receiver for broadcast actions
        if (audioReceiver == null) {
            // The receiver takes state, text, position, track-change and error broadcasts in the
            // default category.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection arrives; without a player reference the bar is disabled, and
        // onServiceConnected binds it again.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is already saving or
        // expanding it, unbinds both services, unregisters the receivers, stops blinking and drops
        // view references.
        super.onStop();
        if (playlistExpandable && !Audio302118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Detach our existing connection.
            unbindService(playerConnection);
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
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Cleared so that bindSeekBar and setTrackTitle look the views up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // An expanded list is expanded again, and a saved one is loaded from the file, so changes
        // made while stopped appear.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * This class checks the cache state (uncached, downloaded, played)
     * for a list of items on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before the task runs; the background pass reads the playlist and both
         * services through it.
         */
        Audio302118 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean haveChanges = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the player holds another list, a placeholder item stands in for the
                    // player item.
                    boolean isPlayerPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlayerPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayerItem = item.matches(playerItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the downloaded flag if the cached file can't be used
                                if (cacheItem.downloaded && !(cacheAvailable &&
                                    activity.audioCacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                    // The downloaded flag survives only if
                                    // NetworkUtils.isCacheAvailable() returned true and the file at
                                    // getFilePath(uri) exists; in every other case it is cleared.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    haveChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are reissued only when
                                // NetworkUtils.isDownloadAllowed() is true, and never for live
                                // streams or items that are not downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayerPlaylist || !isPlayerItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    haveChanges = true;
                                }
                            }
                            if (isPlayerPlaylist && isPlayerItem) {
                                // Now sync up the player's current track info
                                CacheItem.CacheState status;
                                // The player's current item takes STREAMING or PLAYING while
                                // playing and PAUSED while paused; in any other state its record
                                // is left unchanged.
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                haveChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && !(cacheAvailable &&
                                activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                // The metadata says downloaded, but the file is not usable
                                activity.audioCacheService.setDownloaded(uri, false);
                                haveChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(haveChanges);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // The list is redrawn only when the pass changed a record and was not cancelled.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                // Notify the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the player reference, so later callbacks see null.
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means the swatch had no primary colour, and the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onUserLeaveHint() {
    }

    /////////////////////////////////////////////////////////
    //
    // PlaylistAdapter.ContextMenuListener implementation
    //
    /////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids must match the cases in onContextItemSelected, and the item id carries the
        // position. Track info is offered only when the item exists, and the ringtone entry only
        // on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as telephony; otherwise any phone type other than
        // none does.
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the player holds a list that isSameAs this one; most controls rely on it
        // to ignore another playlist's playback.
        return audioService != null && playlist != null &&
            (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updateRefreshAction() {
        boolean delayed;
        // Shows the spinner by expanding the refresh item's action view. Without the item,
        // progressWhenReady is left true so that onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        } else {
            delayed = true;
        }
        progressWhenReady = delayed;
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred request, so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void setTrackTitle(String message) {
        // statusText is kept even when no view exists, so it is saved with the instance state and
        // restored later.
        this.statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;

    private void savePlaylist() {
        // Save the playlist to a JSON file
        Intent playlistIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.SAVE", null,
            this, Audio302118_PlaylistManager.class);
        // The object is handed over through the manager's static setter before the SAVE intent
        // starts, so the service finds it when it runs.
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302118_playlist.json");
        Audio302118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 if none, becomes "listIndex" for refreshList; the
            // playback state and current index are stored as well.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    private void expandPlaylist() {
        // Sets a fresh, empty expander with the stored modes as the manager's current playlist,
        // then sends the resource arrays and the file name with SAVE_AFTER_EXPANDING. The result
        // arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio302118_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302118/playlist_785424_703316_302118";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio302118_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302118_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302118_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302118_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302118_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302118_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void setAsSound(int index, int soundType) {
        // Needs mounted external storage, a valid index and a non-live item. A ringtone also needs
        // telephony, while notification and alarm sounds do not. The work itself is done by
        // SetRingtoneService, which receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio302118.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(Audio302118.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio302118.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio302118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio302118.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by the context menu are accepted; any other
        // type throws IllegalArgumentException.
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem pendingItem = pendingTrackItem;
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                // An empty title falls back to the "no title" string.
                final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }
                // Show Artist?
                View vh = trackInfoView.findViewById(R.id.artist_heading);
                View vl = trackInfoView.findViewById(R.id.artist_line);
                TextView vt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (vt != null) {
                        vt.setText(trackInfoArtist);
                        vt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (vt != null) {
                        vt.setVisibility(View.GONE);
                    }
                }
                // Show Album?
                vh = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                vt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (vt != null) {
                        vt.setText(trackInfoAlbum);
                        vt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (vt != null) {
                        vt.setVisibility(View.GONE);
                    }
                }
                // Show Year?
                vh = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                vt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (vt != null) {
                        vt.setText(trackInfoYear);
                        vt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (vt != null) {
                        vt.setVisibility(View.GONE);
                    }
                }
                // Show shoutcast/icecast info?
                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                vt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (vt != null) {
                        vt.setText(trackInfoShoutcast);
                        vt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (vt != null) {
                        vt.setVisibility(View.GONE);
                    }
                }
                // Show description under heading 'About'?
                vh = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                vt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (vt != null) {
                        vt.setText(trackInfoDescription);
                        vt.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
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
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (vt != null) {
                        vt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                // Live streams fetch stream metadata unless the URL equals lastBadHtml, in which
                // case the item's own info is shown with an empty result.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        Audio302118TrackDownloadListener resultHandler = new Audio302118TrackDownloadListener(this, pendingItem);
                        // The task runs in the background; the listener passes its result to
                        // showTrackInfo(). It is kept in pendingTrackTask so that cancel and
                        // onDestroy can stop it.
                        pendingTrackTask = new MetadataFetchTask(resultHandler);
                        ((MetadataFetchTask) pendingTrackTask).execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    Audio302118TrackInfoLoadedCallback resultHandler = new Audio302118TrackInfoLoadedCallback(this, pendingItem);
                    // Asset items read a descriptor from the app assets. The playlist folder is
                    // prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (pendingItem.isAsset()) {
                        pendingTrackTask = new AssetInfoTask(resultHandler);
                        try {
                            String file = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            ((AssetInfoTask) pendingTrackTask).execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio302118TrackInfoFallback(this, pendingItem));
                            }
                        }
                    } else {
                        // Other non-live items are fetched from their URI by a remote task.
                        pendingTrackTask = new RemoteInfoTask(resultHandler);
                        ((RemoteInfoTask) pendingTrackTask).execute(pendingItem.uri);
                    }
                }
            } else {
                // nothing to load
                if (handler != null) {
                    // Nothing to fetch, for example after a cancel, so an error runnable is posted
                    // to the handler.
                    handler.post(new Audio302118TrackInfoErrorTask(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the pending state first, then does the dialog work in a posted runnable, since
        // the call may come from a background result listener.
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // An empty result is recognised by identity with DownloadResult.empty(), and
                    // only the item's own title is shown then.
                    if (result != null && result != DownloadResult.empty()) {
                        String line = System.getProperty("line.separator");
                        // A song title is placed below the item title after a blank line, for
                        // example "Station", two line separators, then "Song"; without a song
                        // title only the item title is used.
                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                            (item.title + line + line + result.getSongTitle()) : item.title);
                        // A non-zero status is reported as online, followed by current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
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

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. The info dialog
        // therefore keeps its inflated view in trackInfoView for onPrepareDialog, while the
        // progress dialog is removed after each fetch and built again next time.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog cancels a running fetch and clears the
                        // pending item; the dialog is removed only when a task was running.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Load the playlist in the background.
     *
     * @param maxAge max age of saved playlist in millisecs, or 0
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist from a JSON file (if it exists and is not too old) using PlaylistManager
        Intent playlistIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302118.PlaylistManager.action.LOAD", null,
            this, Audio302118_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than the given age, which leads to expansion.
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302118_playlist.json");
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

}
