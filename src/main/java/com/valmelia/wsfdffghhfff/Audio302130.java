/*
 * Shows a playlist of audio tracks and mirrors the playback service's state in the play and pause
 * buttons, the seek bar, the time labels and the status line. The list is built directly from
 * resource arrays. When it is expandable, a separate playlist manager service loads, expands or
 * saves it instead, handing the Playlist over through a static holder and announcing results by
 * broadcasts. Long-pressing a row leads to setting a ringtone, notification or alarm sound (after
 * write-settings and storage permission steps), sharing, cache actions, or a track info dialog
 * filled by background tasks. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both the local and the service playlist. Service bindings and broadcast receivers are
 * set up in onStart and torn down in onStop.
 */
package com.valmelia.wsfdffghhfff;

import android.content.pm.PackageManager;
import android.media.AudioManager;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as its own click listener for the control buttons and as the list adapter's item-click
 * and context-menu listener, so taps and long presses on rows call back into onItemClick and
 * onCreateContextMenu here.
 */
public class Audio302130 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds without clearing it, and only
     * onDestroy sets it back to null, so most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Context-menu cache actions use it directly when
     * present, and otherwise send an intent to start AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop. Its background pass reads this activity's playlist and
     * service fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved and restored with the instance state and
     * reapplied by a posted scroll once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. setTrackInfoFields or the track info
     * callback fills them, and they go into the saved state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) and saved under "GettingTrackInfo". It is cleared when the result is
     * shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URL by isNewBadHtml to decide whether metadata is fetched.
     * It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, onServiceConnected and refreshList start track 0 and
     * then clear it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only kept when needRefreshAction is true. updateRefreshMenu expands its action view to show
     * progress, and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. Its OK button and cancel listener clear it, and
     * onSaveInstanceState stores it so onCreate can restore the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no station is chosen yet, and onCreate fills in the default. The station's name is
     * the share text when nothing better is available.
     */
    int stationId = -1;
    /**
     * Together with pendingPermissionIndex, this remembers which sound type and row wait on a
     * permission answer; -1 means nothing is pending. Every path that ends a request, whether
     * granted, denied or cancelled, resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps on the shuffle or repeat indicator
     * replace the message rather than queue new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start at a fixed default until applyToolbarColor works out theme colors.
     * selectedColor tints active controls and normalColor tints inactive indicators.
     */
    private int selectedColor = -536870913;
    private int normalColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean menuRingtoneEnabled = true;
    private boolean menuNotificationEnabled = true;
    private boolean menuAlarmEnabled = true;
    private boolean menuShareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread. Dialog work from the track info
     * results goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Links this screen to AudioService. On connect, the playlists are reconciled, the seek bar
     * and indicators are refreshed, and any pending start of playback is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service in serviceRef, and get() returns the
            // service object.
            Audio302130.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio302130.this.serviceBound = true;
            Audio302130.this.updateSeekBar();
            // A service that is already paused when the screen binds gets the blinking time right
            // away, matching what the Paused broadcast would do.
            if (Audio302130.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio302130.this.blinkHelper != null) Audio302130.this.blinkHelper.start();
            }
            // If the service already holds a non-empty playlist equivalent to the local one, the
            // local field switches to the service's instance so both share one current index and
            // state. If the service has none, or an empty one, the local playlist is handed over.
            // A non-empty but different service playlist is left alone.
            if ((Audio302130.this.playlist != null) && (Audio302130.this.audioService != null)) {
                Playlist servicePlaylist = Audio302130.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio302130.this.playlist.isSameAs(servicePlaylist)) {
                        Audio302130.this.playlist = servicePlaylist;
                        // Resetting startIndex to 0 and turning auto start off is the same pair of
                        // steps that every hand-off of a playlist to the service in this class
                        // repeats.
                        Audio302130.this.audioService.startIndex = 0;
                        Audio302130.this.audioService.setAutoStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) Audio302130.this.recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    Audio302130.this.audioService.setPlaylist(Audio302130.this.playlist);
                    Audio302130.this.audioService.startIndex = 0;
                    Audio302130.this.audioService.setAutoStart(false);
                }
                // Runs after the playlist hand-off so that track 0 plays from the playlist the
                // service now holds.
                if (Audio302130.this.startPlaybackPending) {
                    Audio302130.this.playTrackAt(0);
                    Audio302130.this.startPlaybackPending = false;
                }
            }
            // The indicators are drawn from saved preferences rather than from the service,
            // because getSavedShuffleMode and getSavedRepeatMode read preferences first.
            Audio302130.this.updateShuffleIndicator(Audio302130.this.getSavedShuffleMode());
            Audio302130.this.updateRepeatIndicator(Audio302130.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and audioService keeps its last value, so later calls
            // still reach the old object until onDestroy.
            Audio302130.this.serviceBound = false;
        }
    };
    /**
     * Links this screen to AudioCacheService, whose cache file is switched to this screen's own
     * file name as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio302130.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio302130.this.cacheBound = true;
            // Each audio screen keeps its own cache records in a file named after it, so this name
            // must stay unique to this activity.
            Audio302130.this.cacheService.switchCache("Audio302130_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio302130.this.cacheBound = false;
            // loadTask is dropped along with the connection, since it would have worked against
            // the lost service.
            Audio302130.this.loadTask = null;
        }
    };
    // Makes the current time flash while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio302130.this.currentTimeView != null) {
                // INVISIBLE rather than GONE hides the text but keeps its space, so the
                // controls do not shift on every blink. blinkVisible starts false, so the first
                // tick hides the time.
                if (Audio302130.this.blinkVisible) Audio302130.this.currentTimeView.setVisibility(View.VISIBLE);
                else Audio302130.this.currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick alternates hidden and shown. onStop and the Preparing,
                // Stopped and Playing states stop the timer and force the view back to VISIBLE, so
                // it never stays hidden.
                Audio302130.this.blinkVisible = !Audio302130.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position once a second. It reposts itself
     * through the seek bar only while the service is playing, so the loop ends by itself on pause
     * or stop, and updateSeekBar or the Playing state start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The null checks also end the loop. onStop nulls seekBar, so a run already queued
            // before onStop returns without reposting.
            if (Audio302130.this.audioService == null) return;
            if (Audio302130.this.seekBar == null) return;
            int position = Audio302130.this.audioService.getPosition();
            // A position of -1 means the service has none, so the label shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                Audio302130.this.seekBar.setProgress(position);
                Audio302130.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                Audio302130.this.seekBar.setProgress(position);
                Audio302130.this.setCurrentTime("0:00");
            }
            if (Audio302130.this.audioService.isPlaying()) Audio302130.this.seekBar.postDelayed(Audio302130.this.progressUpdater, 1000L);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsSound(this.pendingPermissionIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsSound(this.pendingPermissionIndex, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setAsSound(this.pendingPermissionIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Builds the string "audio_event" by lowercasing "Audio" and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only sound types 1 (ringtone), 2 (notification) and 4 (alarm), and throws for
     * anything else. Menu group 3 must therefore be turned into 4 before a type reaches here.
     */
    private String getSoundTypeName(int type) {
        if (type == 4) return this.getString(R.string.alarm_sound);
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as having a phone. The result hides the ringtone menu entry and refuses
     * ringtones in setAsSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((telMan != null) && (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) return false;
        return true;
    }

    /**
     * Builds a "listening to" line for sharing from the item's fields. For title "Song", artist
     * "A", no album and year "1999", the text is "Song (A, 1999)", and a shareable item also gets
     * its URI after a space. A null item, or one with neither title nor URI, yields "" rather than
     * a wrapped empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details appear in brackets only when at least one of artist, album or year is
                // present, and they are joined with ", " in that fixed order. With only an album
                // "B", the text becomes "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) details = details + year;
                    title = details + ")";
                }
                // The URI is added after the title only for shareable items. A title that is not
                // empty always gets one space before it.
                if (item.isShareable()) {
                    if (title.length() > 0) title = title + " ";
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, the bare URI stands in, and the shareable check is not applied on
                // this path.
                String streamUrl = item.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0)) nowPlayingText = item.uri;
            }
        }
        // The listening_to format string wraps the text only when something was found, so callers
        // can test for "" and fall back to the station name.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Write-settings access only became a runtime grant on API 23 (M), so on older versions this
     * returns true. From M on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the pending type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there. Cancel, back or an outside tap clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog hands this one listener to both buttons, so it tells them
                // apart by which.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio302130.this.pendingPermissionType = -1;
                        Audio302130.this.pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page of this app. It must match the
                        // app's package name, or the grant would apply elsewhere.
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        Audio302130.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio302130.this.pendingPermissionType = -1;
                        Audio302130.this.pendingPermissionIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio302130.this.pendingPermissionType = -1;
                Audio302130.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, not a live
     * stream, and a phone for ringtones. Each failure shows a toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the type (1, 2 or 4), and it
     * reports back by the RINGTONE_SET or ERROR broadcasts registered in onStart.
     */
    private void setAsSound(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An index outside the playlist leaves item null, so it reaches the same error toast as a
        // null entry.
        if (this.playlist.isValidIndex(index)) item = this.playlist.getItem(index);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type is refused on devices without a phone. Notification and alarm
        // sounds still go ahead there.
        if (!this.hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * type here is the menu group (1, 2 or 3), not the sound type. Without storage permission, it
     * either explains first through a confirm dialog or asks at once. In both cases the request
     * code equals the group, and the pending fields stay set for onRequestPermissionsResult. With
     * permission already granted, it maps the group and sets the sound right away.
     */
    private void ensureStoragePermissionAndSet(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the storage permission
        // is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio302130.this.pendingPermissionType = -1;
                                Audio302130.this.pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the group passed in, so the
                                // request code matches the one used in the direct request below.
                                ActivityCompat.requestPermissions(Audio302130.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio302130.this.pendingPermissionType);
                                break;
                            default:
                                Audio302130.this.pendingPermissionType = -1;
                                Audio302130.this.pendingPermissionIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio302130.this.pendingPermissionType = -1;
                        Audio302130.this.pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        // Group 3 maps to sound type 4 here, exactly as in onRequestPermissionsResult, because
        // getSoundTypeName and setAsSound use 4 for the alarm.
        switch (type) {
            case 1:
                this.setAsSound(index, 1);
                break;
            case 2:
                this.setAsSound(index, 2);
                break;
            case 3:
                this.setAsSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    public final void onItemClick(int selectedIndex) {
        if (selectedIndex < 0) return;
        this.playTrackAt(selectedIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.menuRingtoneEnabled && this.hasPhoneService()) contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.menuNotificationEnabled) contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.menuAlarmEnabled) contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.menuShareEnabled) contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the row as current in the local playlist, hands the whole playlist to the service, and
     * starts the service with the play action and TRACK_INDEX. If the adapter returns no item, or
     * the service is not yet known, only the local index changes.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) audioItem = (AudioItem) listAdapter.getItem(index);
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing titleView makes the next updateSeekBar call refresh the status line from
            // the service's now-playing text.
            this.titleView = null;
            // When not bound, the same intent is used to bind, and the return skips the seek bar
            // update, which onServiceConnected does once the connection arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * Puts an empty playlist shell with this screen's id, saved modes and class name into the
     * manager's static holder, then starts the manager with the EXPAND action and the four
     * resource array ids. The manager answers with PLAYLIST_EXPANDED or ERROR, which
     * PlaylistManagerReceiver handles. The refresh progress shows at once, or as soon as the menu
     * exists.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio302130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so both ways of building
        // it produce playlists with one identity.
        expander.id = "Audio302130/playlist_785424_703316_302130";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio302130_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302130_track_files);
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302130_track_titles);
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302130_track_descriptions);
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302130_track_types);
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302130_playlist.json");
        playlistIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.updateRefreshMenu();
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given age limit in
     * milliseconds. PlaylistManagerReceiver takes PLAYLIST_LOADED as the new list and answers
     * PLAYLIST_NOT_LOADED by expanding afresh.
     */
    private void loadPlaylistFromFile(long maxAgeMilliSecs) {
        Intent loadServiceIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.action.LOAD", null, this, Audio302130_PlaylistManager.class);
        loadServiceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302130_playlist.json");
        loadServiceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(loadServiceIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) return super.onContextItemSelected(menuItem);
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.menuRingtoneEnabled) {
                    // The write-settings check comes before storage, so the storage step begins
                    // only once settings may be written. Otherwise onActivityResult picks it up
                    // after the settings screen.
                    if (this.canWriteSettings()) this.ensureStoragePermissionAndSet(1, index);
                    else this.requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (this.menuNotificationEnabled) {
                    if (this.canWriteSettings()) this.ensureStoragePermissionAndSet(2, index);
                    else this.requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (this.menuAlarmEnabled) {
                    if (this.canWriteSettings()) this.ensureStoragePermissionAndSet(3, index);
                    else this.requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The row is parked in pendingItem, and showDialog(3) triggers
                        // onPrepareDialog(3), which starts the fetch for it.
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            case 4:
                if (!this.menuShareEnabled) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        String shareText = this.buildNowPlayingText(item);
                        // A row that produces no text falls back to "listening to" plus the
                        // current station's name, so the share text is never empty.
                        if (shareText.length() == 0) shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            default:
                switch (menuItem.getGroupId()) {
                    // Group 11 downloads the row with autoplay on, and group 12 without it. Each
                    // goes straight to a bound cache service or, when none is bound, sends a
                    // DOWNLOAD intent that starts AudioCacheService. Live streams and rows that
                    // cannot be cached are skipped.
                    case 11:
                        if (this.playlist != null) {
                            item = this.playlist.getItem(index);
                            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) this.cacheService.download(item.uri, false, true);
                                else {
                                    Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            item = this.playlist.getItem(index);
                            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, false);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service. Without one the case breaks and
                        // nothing is sent.
                        if ((this.playlist != null) && (this.cacheService != null)) {
                            item = this.playlist.getItem(index);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both play the row, the same as a plain tap.
                    case 15:
                        this.playTrackAt(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop, groups 16 and 17, act only on the row the service is
                        // playing from this same playlist, so a long press on any other row does
                        // nothing.
                        if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break;
                    case 17:
                        if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break;
                    case 18:
                        // Group 18 rewinds. On the row the service is playing, it seeks to 0 and
                        // also clears saved progress. On any other row it only clears the cache
                        // service's saved progress, which needs a bound cache service. The list is
                        // redrawn so the row's progress display follows.
                        if ((this.audioService != null) && (this.playlist != null)) {
                            boolean needRefresh = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) this.cacheService.setProgress(this.playlist.getUri(index), 0);
                                needRefresh = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        // Group 19 deletes the cached file, directly through the bound service or
                        // by a DELETE intent that starts AudioCacheService.
                        if (this.playlist != null) {
                            item = this.playlist.getItem(index);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static holder must be set before the service starts, because the SAVE action reads the
     * playlist from there, not from the intent. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.action.SAVE", null, this, Audio302130_PlaylistManager.class);
        saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302130_playlist.json");
        Audio302130_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionIndex != -1)) this.ensureStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionIndex);
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) trackIndex = this.playlist.getCurrentIndex();
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE is always 0 here, the same value onStart sends when binding.
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive already proves audioService is not null, so the service actions
                // below can be read from it safely.
                if (this.isPlaylistActive()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    return;
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's, so it stays right even
                // before a playlist exists.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two
                // taps from OFF end on ALL_TRACKS with the "repeating all songs" toast.
                switch (this.getSavedRepeatMode()) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist is the same as the local one under
     * isSameAs. It gates the prev and next buttons, seeking, the play and pause button state, and
     * every broadcast from the service.
     */
    private boolean isPlaylistActive() {
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (this.playlist.isSameAs(servicePlaylist)) return true;
            }
        }
        return false;
    }

    /**
     * Returns true when html is not null and differs from lastBadHtml, or when none is stored; a
     * null html gives false. onPrepareDialog uses it to decide whether a live stream's metadata is
     * fetched or the dialog opens with an empty result.
     */
    private boolean isNewBadHtml(String html) {
        String lastHtml = this.lastBadHtml;
        if (html != null) {
            String newHtml = html;
            if ((lastHtml == null) || !newHtml.equals(lastHtml)) return true;
        }
        return false;
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        // OK and Cancel share one listener, which switches on which button was pressed. Back and
        // outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    /**
     * The result counts as empty when it is null or the very DownloadResult.empty() instance,
     * since != compares references. Then only the title and description are shown. Otherwise a
     * song title from the stream goes under the item title after two line separators, and the
     * status and listener figures fill the stream block. Artist, album and year are always
     * cleared, so their rows stay hidden.
     */
    private void setTrackInfoFields(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        if ((result != null) && (result != DownloadResult.empty())) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            else this.trackInfoTitle = item.title;
            // Each listener statistic goes on its own line. A non-zero status reads as
            // online.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Task and pending item are cleared at once, so a cancel of the progress dialog in the
        // meantime has nothing left to stop. The dialog changes are posted to the main thread
        // through the handler.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, before the info dialog
                    // opens, so only dialog 2 stays managed by the activity.
                    Audio302130.this.removeDialog(3);
                    Audio302130.this.setTrackInfoFields(item, result);
                    Audio302130.this.trackInfoScrollY = 0;
                    Audio302130.this.showingTrackInfo = true;
                    Audio302130.this.showDialog(2);
                    Audio302130.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Adopts the service's current track position when the service already plays an equivalent playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist matches the local one, the index is left as is.
                // Otherwise the service must hold a playlist that isSameAs the new one, or the
                // method returns without touching the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index counts only when the new playlist has the item the service
                    // is playing at that index. If it does not, the item is looked up in the new
                    // playlist by item first and then by URL, and -1 means it was not found.
                    if ((serviceIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else serviceIndex = -1;
                    }
                    // Example: the service is on index 4 playing item X, and in the new playlist X
                    // sits at 2. getItem(4) is not X, so indexOf finds 2 and the new list's
                    // current index becomes 2. If X is found neither by item nor by URL, -1 fails
                    // isValidIndex and the index stays unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new playlist takes on the service's playback state, so rows and buttons show
                // playing or paused correctly once the service gets it.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio302130_activity_title);
        ViewStub musicStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            // If inflation yields nothing, the stub is set to GONE so it takes no space.
            if (inflated == null) musicStub.setVisibility(View.GONE);
        }
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // stationId starts at -1, so the default station is filled in only when nothing has chosen
        // one before.
        if (this.stationId == -1) this.stationId = StationNames.getDefaultId(this);
        boolean doRestore = false;
        if (savedInstanceState != null) {
            // doRestore becomes true when the info dialog was open or a fetch was under way, so
            // the file load below can use a zero age limit.
            doRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = doRestore;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) doRestore = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once, and the service's broadcasts replace
            // it later.
            if (this.statusText != null) this.setStatusText(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.startPlaybackPending = false;
        if (!Audio302130_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302130_track_types, R.array.Audio302130_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours, the usual age limit for the saved playlist file.
                long maxAgeMilliSecs = 86400000L;
                if (this.showingTrackInfo || doRestore) maxAgeMilliSecs = 0L;
                this.loadPlaylistFromFile(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302130/playlist_785424_703316_302130";
                expander = expander.withResources(this, R.array.Audio302130_track_files, R.array.Audio302130_track_titles, R.array.Audio302130_track_descriptions, R.array.Audio302130_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getSavedShuffleMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // Without saved state, the expandable flag is worked out afresh. After recreation, the
            // restored flag is kept while the manager finishes.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302130_track_types, R.array.Audio302130_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // While an expansion is still running, the refresh progress is shown again, or
            // deferred until the menu exists.
            if (Audio302130_PlaylistManager.isExpanding(this)) this.updateRefreshMenu();
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the colors from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio302130.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio302130.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio302130.this.trackInfoTask != null) {
                            Audio302130.this.trackInfoTask.cancel(true);
                            Audio302130.this.trackInfoTask = null;
                            Audio302130.this.pendingItem = null;
                            Audio302130.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) this.updateRefreshMenu();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkedItemId;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) checkedItemId = R.id.shuffle_mode_off;
                else checkedItemId = R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text, with its current item's URI added when
                // shareable, and the "no track" placeholder is not shared. Without a prepared
                // service, the local current row is used, and with nothing at all, the station
                // name.
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem nowItem = this.audioService.getCurrentItem();
                    if ((nowItem != null) && nowItem.isShareable()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + nowItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the list scroll position and current track even if the process
        // is ended afterwards.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
        // fetch for pendingItem and, when there is none, removes itself through a posted runnable.
        super.onPrepareDialog(id, dialog);
        // Rows with empty values are set to GONE, and filled rows to VISIBLE, because the
        // same view is reused across tracks.
        if (id == 2) {
            // Nothing is filled when the dialog is not marked as showing, or before onCreateDialog
            // has inflated the view.
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "track has no title" text rather than a
                    // blank line.
                    titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout. Scrolling
                        // earlier would be clipped to an unmeasured height, and the saved offset
                        // would be lost.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio302130.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // For a live stream, a URL that differs from lastBadHtml starts a metadata fetch, and
            // the same URL opens the dialog at once with an empty result. Other items fetch tag
            // info: assets through AssetInfoTask on an opened file descriptor, everything else
            // through RemoteInfoTask on the URI.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new AudioItemCallback(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        Audio302130.this.trackInfoTask = null;
                        Audio302130.this.pendingItem = null;
                        Audio302130.this.removeDialog(3);
                        // The fetched title is used only when it is not empty. Otherwise the
                        // playlist's own title stands in. A null info leaves artist, album and
                        // year empty.
                        Audio302130.this.trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
                        Audio302130.this.trackInfoArtist = info != null ? info.artist : "";
                        Audio302130.this.trackInfoAlbum = info != null ? info.album : "";
                        Audio302130.this.trackInfoYear = info != null ? info.year : "";
                        Audio302130.this.trackInfoShoutcast = "";
                        Audio302130.this.trackInfoDescription = item.description;
                        Audio302130.this.trackInfoScrollY = 0;
                        Audio302130.this.showingTrackInfo = true;
                        Audio302130.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item's file name. For
                        // folder "music" and file "a.mp3" it is "music/a.mp3", and with no folder
                        // just the file name.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio302130.this.removeDialog(3);
                                    Audio302130.this.setTrackInfoFields(item, DownloadResult.empty());
                                    Audio302130.this.trackInfoScrollY = 0;
                                    Audio302130.this.showingTrackInfo = true;
                                    Audio302130.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore without one, the progress dialog
            // is removed and a toast tells so.
            if (this.handler != null) {
                // TrackInfoFailedRunnable receives this activity and runs on the main thread.
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio302130_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) this.loadPlaylistFromFile(86400000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // The player type is read again each time the screen becomes visible.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                // The audio service is bound with its START action and player type 0.
                // BIND_AUTO_CREATE creates either service if it is not running. Both binds happen
                // together and are undone together in onStop.
                Intent serviceIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                this.bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations never stack.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) this.registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.registerReceiver(this.playlistReceiver, intentFilter);
        }
        // Calling this here shows the service's state right away when it is already bound from an
        // earlier start.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio302130_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
            if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat modes live in this named file, shared by every screen that opens the same
     * name. The list scroll and current track go to getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences available, the stored name (OFF by default) decides, and Enum.valueOf
     * throws on an unknown name. The playlist, the service and finally OFF are consulted only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.repeatMode;
            else if (this.audioService != null) mode = this.audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works the same way as getSavedRepeatMode, with SEQUENTIAL as the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE only recolors the current drawable. SEQUENTIAL and any other mode reset the drawable
     * and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist is shuffled
     * too, unless it already has the same order as the local one, for example when both fields
     * point at one Playlist object, which the first shuffle has already reordered. The mode is
     * then drawn, stored with commit, and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        if (this.audioService != null) servicePlaylist = this.audioService.getPlaylist();
        else servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharesOrder = false;
                if (this.playlist != null) sharesOrder = servicePlaylist.hasSameOrder(this.playlist);
                if (!sharesOrder) servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) this.showToast(toastMsg);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the local playlist, then to the indicator and to
     * preferences. The toast shows only when a message is given, and menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) this.showToast(toastMsg);
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // The Toast is made once with empty text and reused after that.
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this screen's playlist, and otherwise play
        // shows. Exactly one of the two buttons is visible when both exist.
        boolean isPlaying = playing && this.isPlaylistActive();
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String text) {
        // The view is looked up lazily and kept. onStop leaves this field alone, so the same
        // TextView is reused.
        if (this.currentTimeView == null) this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        // Looked up once and then kept, like the current-time view.
        if (this.totalTimeView == null) this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(text);
    }

    /**
     * -1 asks for the color to be taken from the toolbar theme. If that theme attribute is
     * missing, selectedColor keeps its earlier value. normalColor is the theme's inactive shade of
     * selectedColor, or equal to it without a theme. Play, pause, prev, next and the time and
     * title texts get selectedColor, and the shuffle and repeat indicators get normalColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.selectedColor = color;
            }
        } else this.selectedColor = color;
        this.normalColor = this.selectedColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.selectedColor);
        }
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(this.selectedColor);
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.selectedColor);
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(this.selectedColor);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int headerColor) {
        // A background of -1 means no color was found, so the controls keep their background. The
        // header color is passed on even when it is -1, and applyToolbarColor then falls back to
        // the theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }
        this.applyToolbarColor(headerColor);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible (-1).
            // refreshList scrolls back to it, and the playlist's state name and current index are
            // stored beside it.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setStatusText(String text) {
        // The text is kept in statusText even when the view is missing, so onSaveInstanceState can
        // store it and the stopped-state checks can compare against it.
        this.statusText = text;
        if (this.titleView == null) this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(text);
    }

    private void updateRefreshMenu() {
        // Before the options menu exists, the request is only recorded, and onCreateOptionsMenu
        // replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else this.progressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * The adapter is created on first use with this activity as all three listeners, and after
     * that it only receives the new playlist. The saved scroll position is then restored. Pending
     * playback starts track 0 only when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio302130));
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(this.playlist);
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);
        }
        if (this.startPlaybackPending && (this.playlist != null) && (this.audioService != null)) {
            boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) this.playTrackAt(0);
            this.startPlaybackPending = false;
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. It is disabled unless
     * the service plays this playlist. When the service is prepared, it sets the maximum to the
     * duration, fills both time labels, starts the progress loop while playing, reinstalls the
     * change listener and updates the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) || !this.isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                int duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);
                // The status line is refreshed from the service only while titleView is null,
                // which happens after playTrackAt or onStop clears it.
                if (this.titleView == null) this.setStatusText(this.audioService.getNowPlayingText());
                int currentPos = this.audioService.getPosition();
                String currentTimeText;
                if (currentPos != -1) {
                    this.seekBar.setProgress(currentPos);
                    currentTimeText = TimeFormatter.format(currentPos);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                this.setCurrentTime(currentTimeText);
                String totalTimeText = "0:00";
                duration = this.audioService.getDuration();
                // A duration of -1 means none is known, so the total shows 0:00.
                if (duration != -1) totalTimeText = TimeFormatter.format(duration);
                this.setTotalTime(totalTimeText);
                if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000L);
            } else this.seekBar.setProgress(0);
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Programmatic setProgress calls from the
                    // progress loop and the broadcasts come with fromUser false and are ignored.
                    if (!fromUser) return;
                    if (Audio302130.this.audioService != null) {
                        if (Audio302130.this.isPlaylistActive()) Audio302130.this.audioService.seekTo(progress);
                        Audio302130.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list replaces the local one and takes the saved modes, is synced with the
            // service, is drawn and saved. The service then receives it when the earlier check
            // allowed, the seek bar is refreshed, and a paused service restarts the blink.
            if ("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useAsServicePlaylist = true;
                // This check runs before the local field is replaced, so it compares the service's
                // playlist with the old local list. The service is updated only if it had no
                // playlist or one that matched the old list.
                if ((Audio302130.this.audioService == null)
                        || ((Audio302130.this.audioService.getPlaylist() != null) && !Audio302130.this.audioService.getPlaylist().isSameAs(Audio302130.this.playlist))) {
                    useAsServicePlaylist = false;
                }
                Playlist.RepeatMode newRepeatMode = Audio302130.this.getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = Audio302130.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio302130_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio302130.this.playlist = loadedPlaylist;
                    Audio302130.this.playlist.repeatMode = newRepeatMode;
                    Audio302130.this.playlist.shuffleMode = newShuffleMode;
                    Audio302130.this.syncWithServicePlaylist(Audio302130.this.playlist);
                    Audio302130.this.refreshList();
                    Audio302130.this.updateShuffleIndicator(Audio302130.this.getSavedShuffleMode());
                    Audio302130.this.updateRepeatIndicator(Audio302130.this.getSavedRepeatMode());
                    Audio302130.this.savePlaylist();
                    if (useAsServicePlaylist) {
                        Audio302130.this.audioService.setPlaylist(Audio302130.this.playlist);
                        Audio302130.this.audioService.startIndex = 0;
                    }
                    Audio302130.this.updateSeekBar();
                    if ((Audio302130.this.audioService != null) && Audio302130.this.isPlaylistActive()
                            && (Audio302130.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Audio302130.this.blinkHelper != null) Audio302130.this.blinkHelper.start();
                    }
                }
                return;
            }
            if ("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio302130.this.expandPlaylist();
                return;
            }
            // Handled like a load, without the save and seek bar steps. The refresh progress stops
            // even when the manager delivered no playlist.
            if ("com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useAsServicePlaylist = true;
                if ((Audio302130.this.audioService == null)
                        || ((Audio302130.this.audioService.getPlaylist() != null) && !Audio302130.this.audioService.getPlaylist().isSameAs(Audio302130.this.playlist))) {
                    useAsServicePlaylist = false;
                }
                Playlist.RepeatMode newRepeatMode = Audio302130.this.getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = Audio302130.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio302130_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio302130.this.playlist = expandedPlaylist;
                    Audio302130.this.playlist.repeatMode = newRepeatMode;
                    Audio302130.this.playlist.shuffleMode = newShuffleMode;
                    Audio302130.this.syncWithServicePlaylist(Audio302130.this.playlist);
                    Audio302130.this.refreshList();
                    Audio302130.this.updateShuffleIndicator(Audio302130.this.getSavedShuffleMode());
                    Audio302130.this.updateRepeatIndicator(Audio302130.this.getSavedRepeatMode());
                    if (useAsServicePlaylist) {
                        Audio302130.this.audioService.setPlaylist(Audio302130.this.playlist);
                        Audio302130.this.audioService.startIndex = 0;
                    }
                }
                Audio302130.this.stopRefreshAnimation();
                return;
            }
            if (!"com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302130.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws on an
                // unknown name. Only ERROR_EXPANDING stops the refresh progress, and save and load
                // errors change nothing here.
                String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio302130.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts from the service are ignored unless it plays this screen's playlist,
            // so another screen's playback never moves these controls.
            if (!Audio302130.this.isPlaylistActive()) {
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
                    // Preparing shows the new track's text and the pause button, stops the blink,
                    // and resets the bar and time to zero until Playing arrives.
                    case Preparing:
                        if (Audio302130.this.audioService != null) {
                            Audio302130.this.setStatusText(Audio302130.this.audioService.getNowPlayingText());
                        }
                        Audio302130.this.updatePlayPauseButtons(true);
                        if ((Audio302130.this.blinkHelper != null) && (Audio302130.this.currentTimeView != null)) {
                            Audio302130.this.blinkHelper.stop();
                            Audio302130.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio302130.this.seekBar != null) {
                            Audio302130.this.seekBar.setProgress(0);
                        }
                        Audio302130.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio302130.this.seekBar == null) {
                            Audio302130.this.seekBar = (SeekBar) Audio302130.this.findViewById(R.id.seekbar);
                        }
                        if (Audio302130.this.seekBar != null) {
                            Audio302130.this.seekBar.setProgress(0);
                        }
                        Audio302130.this.setCurrentTime("0:00");
                        Audio302130.this.updatePlayPauseButtons(false);
                        if ((Audio302130.this.blinkHelper != null) && (Audio302130.this.currentTimeView != null)) {
                            Audio302130.this.blinkHelper.stop();
                            Audio302130.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the status line unless it already shows the "no track"
                        // placeholder.
                        if ((Audio302130.this.statusText != null)
                                && !Audio302130.this.statusText.equals(Audio302130.this.getString(R.string.no_track))) {
                            Audio302130.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts the once-a-second
                        // progress loop.
                        Audio302130.this.updateSeekBar();
                        Audio302130.this.updatePlayPauseButtons(true);
                        if ((Audio302130.this.blinkHelper != null) && (Audio302130.this.currentTimeView != null)) {
                            Audio302130.this.blinkHelper.stop();
                            Audio302130.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Audio302130.this.updatePlayPauseButtons(false);
                        if (Audio302130.this.blinkHelper != null) {
                            Audio302130.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows show the new playback
                // state.
                RecyclerView.Adapter listAdapter = Audio302130.this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio302130.this.seekBar != null) {
                    // The position arrives in the extra and moves both the bar and the
                    // current-time label, with 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    Audio302130.this.seekBar.setProgress(pos);
                    Audio302130.this.setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Text that arrives while the
                // service is stopped becomes "", unless the line already shows the placeholder, so
                // a stopped player does not show a stale title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((Audio302130.this.audioService != null)
                            && (Audio302130.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Audio302130.this.statusText != null)
                            && !Audio302130.this.statusText.equals(Audio302130.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio302130.this.getString(R.string.no_track);
                }
                Audio302130.this.setStatusText(nowPlayingText);
                return;
            }
            if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // The error message replaces the status line and stays there until another
                // broadcast changes it.
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio302130.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs against the activity's fields off the main thread, so activity must be set before
     * execute. It matches cache records with files on disk and with the service's playback, and
     * onPostExecute redraws the list when anything changed. Each loop checks isCancelled and stops
     * early after onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio302130 activity;

        @Override
        protected final Boolean doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean inPlayback = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // row matches the service's current item.
                    AudioItem playbackItem = inPlayback ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean same = item.matches(playbackItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A row marked downloaded stays so only while the cache is
                                    // available, its URL is not empty and the file exists.
                                    // Otherwise it is marked not downloaded.
                                    boolean fileExists = cacheAvailable && (activity.cacheService != null) && (url != null) && (url.length() > 0)
                                            && new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // PLAYING or STREAMING marks on rows that are not the service's
                                // current item are set back to STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) activity.cacheService.download(item.uri, false, false);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!inPlayback || !same)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused. In any other state it is
                            // skipped without a change.
                            if (inPlayback && same) {
                                CacheItem.CacheState current;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) current = CacheItem.CacheState.STREAMING;
                                    else current = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) continue;
                                    current = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, current);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded) {
                                boolean fileExists = cacheAvailable && (activity.cacheService != null) && (url != null) && (url.length() > 0)
                                        && new File(activity.cacheService.getFilePath(url)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for an uncancelled pass that changed at least one record.
            if (!this.isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
