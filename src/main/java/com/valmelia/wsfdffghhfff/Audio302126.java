/*
 * Plays one playlist through a bound AudioService and offers per-track actions. onCreate either
 * builds the playlist in memory from resource arrays or asks Audio302126_PlaylistManager to load
 * or expand it; PlaylistManagerReceiver then installs the result and syncs it into the service.
 * onStart binds the playback and cache services and registers the receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Controls, the seek bar and the
 * blinking time follow service broadcasts only while the service plays this playlist. Track info
 * takes two steps: dialog 3 starts a fetch in onPrepareDialog, and the fetch result fills the
 * fields that dialog 2 shows.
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
 * Audio player screen showing a playlist.
 */

public class Audio302126 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Extras placed on intent
     */
    public static final class Extras {
        /**
         * Track index to play first
         */
        public static final String TRACK_INDEX = "com.valmelia.wsfdffghhfff.extra.TRACK_INDEX";
        /**
         * Player type to play with
         */
        public static final String PLAYER_TYPE = "com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE";
    }

    /**
     * Preferences
     */
    private static final class Prefs {
        /**
         * Preference key that holds RepeatMode.name(). setRepeatMode writes it, and getRepeatMode
         * turns it back into the enum with valueOf, so a stored string that is not a RepeatMode
         * name makes valueOf throw.
         */
        static final String REPEAT_MODE = "REPEAT_MODE";
        /**
         * Preference key that holds the ShuffleMode name. setShuffleMode writes it and
         * getShuffleMode reads it back the same way as the repeat key.
         */
        static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    }

    /**
     * Request codes for onActivityResult()
     */
    private static final class Requests {
        /**
         * Request code passed to startActivityForResult for the system write-settings screen.
         * onActivityResult handles only this code itself and passes every result on to the
         * superclass.
         */
        static final int WRITE_SETTINGS = 50;
    }

    /**
     * Request types for runtime permission request
     */
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Like REQUEST_RINGTONE and REQUEST_ALARM, this value is stored in pendingRequestCode and is
     * also used as the runtime permission request code. That lets onRequestPermissionsResult map
     * it straight back to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;

    private static final int REQUEST_ALARM = 3;

    /**
     * Holds the display rotation read in onCreate; it stays -1 when getDefaultDisplay returned no
     * Display.
     */
    private int lastRotation = -1;

    /**
     * Views in audio_track_info.xml
     */
    private View trackInfoView;
    /**
     * Scroll position for description view of trackInfoView
     */
    int trackInfoScrollY;
    /**
     * Track title from description
     */
    String trackInfoTitle;
    /**
     * Album text from description
     */
    String trackInfoAlbum;
    /**
     * Artist text from description
     */
    String trackInfoArtist;
    /**
     * Year text from description
     */
    String trackInfoYear;
    /**
     * Shoutcast text from description
     */
    String trackInfoShoutcast;
    /**
     * Description text
     */
    String trackInfoDescription;
    /**
     * Item we're getting track info about (used for indeterminate progress dialog)
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Background task used to fetch track info
     */
    TrackInfoTask trackInfoTask;
    private CacheLoadTask cacheLoadTask;
    /**
     * Last HTML string that we failed to find any metadata in
     */
    volatile String lastBadHtml;

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId. Both share paths use it
     * to name the station when no track text can be built.
     */
    int stationId = -1;
    // Pending permission request type and selected track
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingRequestIndex are set together when a ringtone, notification or
     * alarm request begins. They are reset together to -1 when that request is granted, denied,
     * cancelled or completed, so both at -1 means nothing is pending.
     */
    private int pendingRequestIndex = -1;

    /**
     * Only a default value. onStart overwrites it from PodcastPreferences each time the activity
     * starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Audio service, if bound
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Most cache actions check it and, when it is null, send
     * the matching intent to AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * One Toast is created lazily and reused by showToast, so quick shuffle or repeat changes
     * replace its text instead of queueing several toasts.
     */
    private Toast toast = null;
    // Background color of the music controls
    private int toolbarColor;
    // Color of active indicators and other controls
    private int highlightColor = 0xdfffffff;
    // Color of passive indicators
    private int normalColor = 0xdfffffff;
    // TitleView text
    private String statusText;
    // True if service is bound
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before any connection arrives. Together with
     * serviceBound it stops onStart from binding twice, and it tells onStop that both connections
     * still need unbinding.
     */
    private boolean serviceStarted = false;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It decides
     * between PlaylistManager loading and an in-memory build in onCreate, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * onCreate always sets this false before the playlist is set up. When it is true, whichever of
     * onServiceConnected or refreshList first sees a bound service plays track 0 and clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in every onPause.
     */
    private boolean retainedInstance;
    /**
     * Follows the cache connection: true on connect, false on disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Records that the refresh progress was requested while refreshMenuItem did not yet exist.
     * onCreateOptionsMenu starts the progress once it finds the item, and hideRefreshAction clears
     * the request. The flag is saved and restored with the instance state, so a rotation keeps the
     * progress going.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, because only an expandable playlist can be rebuilt through
     * expandPlaylist.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field to null, so the register and unregister calls stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // RecyclerView handling playlist layout
    protected RecyclerView recyclerView;
    // LayoutManager for RecyclerView
    protected LinearLayoutManager layoutManager;

    // MenuItem for progress
    private MenuItem refreshMenuItem;
    // True if the track info dialog is being shown
    boolean showingTrackInfo;
    // Playlist used by this activity
    private Playlist playlist;

    /**
     * Looked up again by refreshSeekBar and set to null in onStop. progressUpdater and the
     * POSITION_CHANGED handler skip their updates while it is null.
     */
    private SeekBar seekBar;
    // Time current view in overlay
    private TextView timeCurrentView;
    // Time total view in overlay
    private TextView timeTotalView;
    // TextView that shows track title
    private TextView trackTitleView;
    // Play button in overlay
    private ImageButton playButton;
    // Pause button in overlay
    private ImageButton pauseButton;

    // Enabled state for context menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are checked twice. onCreateContextMenu adds an entry only when its flag is set,
     * and onContextItemSelected ignores a selection whose flag is off.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // Share action visibility
    private boolean shareOnActionBar = true;
    // True while the current time view is hidden by the blinking
    private boolean timeCurrentHidden = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's main thread. It
     * delays dialog changes until the current callback, such as onPrepareDialog, has returned, and
     * it moves showTrackInfo's view work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Listeners for services
     */
    // Listener for playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the AudioService is taken from its
            // serviceRef. All later service calls go straight to this object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // If the service is already paused when the connection arrives, the time label starts
            // blinking, the same as a Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // There are three cases. If the service holds a non-empty playlist that isSameAs this
            // one, the activity adopts the service's object so both share one current index and
            // playback state. If the service holds no tracks, it is given this playlist. If it
            // plays a different playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Check if the playlist we want to continue is active in the service
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Swap in the service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter must also be pointed at the adopted object; otherwise the
                        // list would keep drawing the activity's old playlist instance.
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayPending asks for autoplay of the first track once a service exists. It is
                // cleared here so refreshList() cannot start the same playback a second time.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs after every connection so the shuffle and repeat indicators show the stored
            // modes. getShuffleMode and getRepeatMode can fall back to the service only once it
            // exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the last instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Selects the cache file used for this activity's tracks; later cache calls such as
            // download, setProgress and deleteCachedFile work against it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio302126_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheLoadTask is dropped together with the lost cache connection.
            cacheLoadTask = null;
        }
    };
    // Blinks the current time view while paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time label between VISIBLE and INVISIBLE, and
            // timeCurrentHidden records which way the next tick goes. stopBlinking and onStop
            // force the label back to VISIBLE.
            if (timeCurrentView != null) {
                if (timeCurrentHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeCurrentHidden = !timeCurrentHidden;
            }
        }
    });
    // Updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater keeps itself alive by posting itself again every 1000 ms, but only while
            // isPlaying() is true. The chain ends on pause or stop, and refreshSeekBar starts a
            // new one. A position of -1 is passed straight to the bar while the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio302126.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Routines to get listening to text, see R.string.listening_to
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        // Example: title "Song", album "Best", year "2001" gives "Song (Best, 2001)". A shareable
        // uri is appended after a space. Without a title, only the uri is used. With neither, an
        // empty string is returned.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // The parentheses hold only the fields that are present, in album, artist, year
                // order, with commas between them. Example: with album empty, artist "Ann" and
                // year "1999" the text is "Song (Ann, 1999)"; with only year "1999" it is "Song
                // (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is added only for shareable items, after a single space. For example,
                // "Song (Best)" becomes "Song (Best)", then a space, then the uri.
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the uri alone becomes the text, and this branch does not check
                // isShareable.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Returning "" instead of a formatted empty sentence lets callers test length() == 0 and
        // fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. The type and position are
     * stored first so the asynchronous paths, the rationale dialog and onRequestPermissionsResult,
     * can find them later. If WRITE_EXTERNAL_STORAGE is already granted, setAsRingtoneOrSound runs
     * at once and the pending pair is cleared. Otherwise the permission is requested, after a
     * rationale dialog when ActivityCompat says one should be shown.
     */
    private void requestStoragePermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog uses this one listener for both OK and Cancel, so
                        // which tells them apart. OK requests the permission with the stored type
                        // as request code; anything else abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio302126.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than the three REQUEST_ constants do nothing here, but the pending pair
            // is still cleared afterwards.
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id marks its action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share), and its item id carries the list position, which onContextItemSelected
        // reads back. An invalid position adds no entries. A null item still gets the sound and
        // share entries, under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony as reported by hasTelephony, so devices
            // without a phone type never offer it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302126_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a request that requestWriteSettingsPermission put on hold. On return from the
     * write-settings screen, a granted permission passes the saved type and position on to
     * requestStoragePermission, and a refusal drops them. Other request codes only go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Requests.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play the current track
                    Intent startIntent = new Intent(audioService.getPlayAction());
                    startIntent.setClass(this, audioService.getClass());
                    // With no playlist the start index is 0; PLAYER_TYPE is always 0 on this path.
                    startIntent.putExtra(Audio302126.Extras.TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(Audio302126.Extras.PLAYER_TYPE, 0);
                    // Start playback
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction());
                    pauseIntent.setClass(this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local current index moves and the list is redrawn,
                // and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction());
                    previousIntent.setClass(this, audioService.getClass());
                    startService(previousIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction());
                    nextIntent.setClass(this, audioService.getClass());
                    startService(nextIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both objects exist and the service's playlist isSameAs this one. The seek
        // bar, the play/pause buttons and every service broadcast handler depend on this check.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu; -1 means no position and
        // goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 share one chain. Without write-settings access,
                // requestWriteSettingsPermission runs first and onActivityResult resumes the
                // request. Then come requestStoragePermission, possibly
                // onRequestPermissionsResult, and finally setAsRingtoneOrSound with the stored
                // position.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case 4:
                // Share sends plain text through ACTION_SEND. When the playlist or the item is
                // missing, only a toast is shown and no activity is started.
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            // A share text that is still empty falls back to the station name
                            // resolved from stationId.
                            if (listeningToText.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                listeningToText = getString(R.string.listening_to, stationName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Must be set before showDialog(3). onPrepareDialog reads
                        // gettingTrackInfoItem to pick and start the fetch, and with null it goes
                        // straight to dialog 2.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded. Groups 11 and 12 differ only
                    // in the autoplay choice, true for 11 and false for 12. That choice goes to
                    // download when the cache service is bound, or becomes the AUTOPLAY extra of
                    // the DOWNLOAD intent otherwise.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the chosen position is the current track
                // of the playlist the service is playing. Any other position does nothing but is
                // still reported as handled.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Playing current track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction());
                        intent.setClass(this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Playing current track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction());
                        intent.setClass(this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean shouldUpdate = false;
                    // Rewinding the current track seeks the player to 0 and clears its saved cache
                    // progress. Any other track only has its cache progress cleared, which needs
                    // the cache service. The list is redrawn only after one of these changes.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Playing current track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        shouldUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every group handled above returns true,
                // even when it did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The setup order matters. The views and the RecyclerView must exist before refreshList or a
     * restored title can use them. The saved state must be read before the playlist source is
     * chosen, because showingTrackInfo and restoringTrackInfo set the maximum age of the saved
     * playlist that loadPlaylist accepts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302126_activity_title);

        // Inflate the music controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout file instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button listeners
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

        // The layout must contain R.id.recycler. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station has been chosen yet, so the default one is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        /**
         * Get dialog state
         */
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time also counts as restoring track info, so the
            // playlist is then loaded with a maximum age of 0.
            if (gettingTrackInfoItem != null) {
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
            // The restored status text is written back into the title view and kept in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Get progress bar state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // When the PlaylistManager is idle, the activity decides how to get a playlist. If the
        // manager is loading or expanding, playlist stays null here and PlaylistManagerReceiver
        // installs it later.
        if (!Audio302126_PlaylistManager.isLoadingOrExpanding(this)) {
            // Are we supposed to expand the playlist?
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio302126_track_types,
                    R.array.Audio302126_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist from file; accept a saved playlist up to 24 hours old
                // unless track info is being shown or restored
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                // The outcome comes back as a broadcast. PLAYLIST_LOADED installs the playlist,
                // and PLAYLIST_NOT_LOADED starts expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Create playlist in memory
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Prefix for id strings
                expander.id = "Audio302126/playlist_785424_703316_302126";
                // This in-memory playlist is never saved by onStop or reloaded by onRestart,
                // because both of those need playlistExpandable.
                Playlist.PlaylistExpander tracksExpander = expander.withResources(
                        this,
                        R.array.Audio302126_track_files,
                        R.array.Audio302126_track_titles,
                        R.array.Audio302126_track_descriptions,
                        R.array.Audio302126_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = this.getClass().getName();
                // And get playlist
                playlist = tracksExpander.build();
                // autoPlayPending was cleared above, so this fills the list without starting
                // playback.
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out again here; after a configuration change
            // they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio302126_track_types,
                        R.array.Audio302126_track_files);
                // Make it match expandable
                needRefreshAction = playlistExpandable;
            }
            // Keep the refresh action alive while the PlaylistManager is expanding
            if (Audio302126_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // We use an activity global volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adsLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsLinearLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Save last rotation value for later
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the colors from the toolbar theme until onToolbarSwatchReady
        // supplies a text color.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while the
     * info is fetched. Their content is set in onPrepareDialog. Callers close them with
     * removeDialog, so each later showDialog builds them again here, and trackInfoView is inflated
     * again each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflate from the track info XML
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing dialog 2 with OK or by cancelling clears showingTrackInfo, so
                        // the dialog is neither saved as open nor shown again after a rotation.
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel track info background task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            } default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share action visibility
        if (shareOnActionBar) {
            // When share belongs on the action bar, it is always shown as an action with the share
            // icon; otherwise the item is removed from the menu.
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

        // Get refresh menu item
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set. If the progress was
            // requested before the menu existed, it is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adsLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsLinearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel track info background task
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's worker thread if the task is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled?
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Refresh first saves the list position and playback state, then expands the playlist
            // again and shows the refresh progress until a broadcast hides it.
            case R.id.refresh: {
                savePlaybackState();
                // Refresh playlist
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                // We handled this
                handled = true;
                break;
            } case R.id.share: {
                /**
                 * Get text for the currently playing item
                 */
                String shareText = "";
                // Share prefers the service's now-playing text while the service is prepared. It
                // leaves out the no_track placeholder and appends the current item's uri when that
                // item is shareable. Without a prepared service it uses getListeningToText on the
                // playlist's current item. An empty result falls back to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null
                            && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = getListeningToText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    shareText = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                // We handled this
                handled = true;
                break;
            } case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                // We handled this
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Set shuffle mode
                setShuffleMode(shuffleMode, null);
                // Shuffle menu entries report unhandled, so super.onOptionsItemSelected still
                // receives the item, and its result decides the return value.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Set shuffle mode
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists. Without one, the
                // mode is not changed and the superclass receives the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
                // We handled this
                handled = true;
                break;
            default:
                handled = false;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Save playback state before pausing
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so refreshList can scroll
        // back to the same row later.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled again from the trackInfo fields every time it is shown. The artist,
        // album, year, station and description rows each have a heading, a divider line and a text
        // view, and all three are hidden with GONE when that field is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is replaced by the track_has_no_title text rather than
                    // hidden, so the dialog always has a title line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                // Show or hide 'Artist:' heading
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                // Show or hide 'Album' heading
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                // Show or hide 'Year' heading
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                // Show or hide 'Station' heading
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                // Description text
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll to correct position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // the restored trackInfoScrollY can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            /**
             * Fetch track info for gettingTrackInfoItem
             */
            final AudioItem item = gettingTrackInfoItem;
            // Dialog 3 starts one fetch for gettingTrackInfoItem and stores the task in
            // trackInfoTask, so that cancelling the dialog or onDestroy can stop it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are fetched with MetadataFetchTask unless the uri equals
                    // lastBadHtml. In that case showTrackInfo receives DownloadResult.empty() and
                    // no request is made.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.DownloadListener callback = new Audio302126TrackDownloadListener(Audio302126.this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        Audio302126.this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Nothing useful on the last request, show what we have
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Save track info item that we're getting data for
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio302126TrackInfoLoadCallback(Audio302126.this, item);
                    // Asset tracks are read through an AssetFileDescriptor; other non-live tracks
                    // go to RemoteInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        Audio302126.this.trackInfoTask = task;
                        try {
                            // Get info from a local file
                            String path = item.uri;
                            // Build full asset name
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is joined to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
                            // leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // The failure result is posted rather than shown at once. This lets
                            // the progress dialog that is being prepared finish showing before
                            // the fallback runnable removes it.
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(Audio302126.this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        Audio302126.this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item, for example when dialog 3 is rebuilt after the fetch has ended,
                // the posted runnable removes the progress dialog. It then shows dialog 2 from the
                // fields already held, unless dialog 2 is already showing.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Dismiss progress dialog
                            removeDialog(3);
                            if (!showingTrackInfo) {
                                showingTrackInfo = true;
                                Audio302126.this.showDialog(2);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked states
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is one of the REQUEST_* types passed from requestStoragePermission. The
        // position comes from pendingRequestIndex, which is still -1 if the request did not start
        // there. Any other code goes to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An interrupted request gives an empty grantResults array, which is treated like
                // a denial. In every case the pending pair is cleared afterwards.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. Status EXPANDED runs expandPlaylist
        // again, SAVED reloads the file with a 24-hour age limit, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check to see if we should expand the playlist
            PlaylistStatus status = Audio302126_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist from file
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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
        // The flag goes up on a configuration change and down again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save dialog states across rotations
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys mirror the ones read back in onCreate.
        super.onSaveInstanceState(outState);

        // Track info item that we're getting data for
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the open dialog only while it is showing. Otherwise
        // TrackInfoScrollY is not written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            // Get scroll position from description view in track info dialog, and
            // save it in trackInfoScrollY
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // TitleView text
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind the playback service and register receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player preference takes effect when the user comes
        // back to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        if (!serviceBound && !serviceStarted) {
            // Both services are bound once per start cycle. The flags stop a second onStart from
            // binding again before onStop has unbound.
            serviceStarted = true;
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START");
            startIntent.setClass(this, AudioService.class);
            // The binding intent carries the START action and player type 0. Binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            startIntent.putExtra(Audio302126.Extras.PLAYER_TYPE, 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register listener for playback service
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

        // Register listener for set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register listener for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so the bar ends up disabled. On later
        // starts it may still hold the previous instance, because onStop does not clear it.
        refreshSeekBar();
    }

    /**
     * Unbind from playback service and unregister receivers
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the PlaylistManager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio302126_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop syncing the cache
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bindings are released whether the connection arrived, was lost or is still
        // pending.
        if (serviceBound || serviceStarted) {
            // Both connections are unbound together, matching the paired bindService calls in
            // onStart.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Blinking stops and the time label is left visible, so it is not hidden when the activity
        // returns.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // These views are dropped so they are looked up again later. A null trackTitleView also
        // makes the next refreshSeekBar set the title from the service.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady, so the refresh progress does not restart the
        // next time the menu is built.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 leaves the controls background unchanged. The text color is passed
        // on either way, and -1 there makes applyColors use the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the repeat and shuffle modes. savePlaybackState and
        // refreshList use getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get saved repeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value defaults to OFF, so mode is null only when getSharedPreferences
        // returned null. Then the playlist, the service and finally OFF are tried, in that order.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(Audio302126.Prefs.REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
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
     * Get saved shuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(Audio302126.Prefs.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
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
     * Save list position and playback state
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible, -1 is stored as
            // 0. commit() writes synchronously before returning.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Save current list index
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current track are written only when a playlist
                        // exists; listIndex is always written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no special grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Collapsing the action view hides the refresh progress.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Show the refresh progress, or remember to show it once the menu item exists
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        // startProgressWhenReady becomes true only when the menu item is missing, so
        // onCreateOptionsMenu can start the progress later.
        startProgressWhenReady = startLater;
    }

    /**
     * Makes trackIndex the current track of the playlist. When the adapter has an item there and
     * the service exists, it hands the playlist to the service and sends a play intent whose
     * TRACK_INDEX extra forces that track. Without a service only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        // Make this the active track in the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so an index the adapter cannot
        // resolve plays nothing.
        AudioItem audioItem = pa == null ? null : (AudioItem) pa.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            // Play this track now
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction());
            playIntent.setClass(this, audioService.getClass());
            // Force this index to play first
            playIntent.putExtra(Audio302126.Extras.TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Clearing trackTitleView makes the next refreshSeekBar fill the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the play intent; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private static String getEventKey() {
        // Always returns "audio_event".
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Methods to get type specific strings
     */
    private String getTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels. Any other type throws
        // IllegalArgumentException, so callers pass only these three.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call; later calls only give the same adapter the
            // new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio302126));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            // Restore list index for this particular playlist
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                // Scrolls back to the row saved by savePlaybackState, or to row 0 when none was
                // saved.
                int listIndex = audioPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Start playlist
            if (autoPlayPending && playlist != null && audioService != null) {
                // Autoplay starts track 0 only when the service is stopped, or paused on a
                // different playlist; a service that is already playing is left alone. Once a
                // service exists, the request is used up either way. Without a service it stays
                // pending for onServiceConnected.
                boolean changedPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && changedPlaylist)) {
                    // Autoplay the first track
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Set the repeat mode, save it in preferences and
     * show a Toast if toastText is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service and the playlist, then to the indicator and the preference.
        // Menu callers pass null toast text and get no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save repeat mode
        SharedPreferences prefs = Audio302126.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio302126.Prefs.REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // Show toast?
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF shows the plain icon in normalColor. ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, and both end up tinted with highlightColor by the final
            // setColorFilter.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL sets the shuffle icon in normalColor. SHUFFLE keeps the current drawable
            // and only tints it with highlightColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Uses the same preferences-first lookups as the options menu, so the indicators and the
        // menu check marks agree.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaylist() {
        // The playlist object is handed over through a static setter, and the service writes it to
        // Audio302126_playlist.json.
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.SAVE");
        // Control class
        intent.setClass(this, Audio302126_PlaylistManager.class);
        // Playlist filename
        String playlistFilename = "Audio302126_playlist.json";
        // The playlist is set on Audio302126_PlaylistManager before startService, so it is in
        // place when the SAVE intent runs.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", playlistFilename);
        // Hand the playlist in memory over for saving
        Audio302126_PlaylistManager.setCurrentPlaylist(playlist);
        // Save playlist
        startService(intent);
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Set the shuffle mode, save it in preferences and
     * show a Toast if toastText is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reshuffles the activity's playlist. The service's playlist is also
        // reshuffled unless it already has the same order. For example, when onServiceConnected
        // adopted the service's object, both fields point to one playlist, which is shuffled only
        // once. Switching to SEQUENTIAL only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save playlist mode
        SharedPreferences prefs = Audio302126.this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio302126.Prefs.PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Show toast?
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * With -1, the toolbar theme's primary color becomes highlightColor; if the theme attribute is
     * missing, highlightColor keeps its current value, initially 0xdfffffff. normalColor is then
     * derived from highlightColor as the theme's inactive color, or equals highlightColor when
     * there is no toolbar theme.
     */
    private void applyColors(int toolbarTextColor) {
        // If not provided by the swatch, use color attribute from theme
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                highlightColor = toolbarTextColor;
            }
        } else {
            highlightColor = toolbarTextColor;
        }
        normalColor = highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Use color in our theme
            normalColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    highlightColor);
        }
        // Set colors of controls
        // Play Button
        ImageView iv = (ImageView) findViewById(R.id.play);
        // The transport buttons, the title and both times get highlightColor. Shuffle and repeat
        // start in normalColor until updateModeIndicators tints them by mode.
        if (iv != null) {
            iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause Button
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
        // Time current
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
        // Previous
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Time total
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(highlightColor);
        }
    }

    /**
     * Start the service that sets the selected track as ringtone, notification or alarm sound
     */
    private void setAsRingtoneOrSound(int selectedIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for a ringtone. Each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type, and its result
        // comes back as a broadcast to SetRingtoneReceiver.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTimeCurrentText(String timeCurrent) {
        // Looked up on first use and kept in the field for later calls.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    private void setTimeTotalText(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * First step when write-settings access is missing. It stores the type and position, asks for
     * confirmation, and on OK opens the system write-settings screen for this package with request
     * code WRITE_SETTINGS, from where onActivityResult continues. Cancel or back clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, Requests.WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the title survives in the saved
        // state and onCreate applies it again.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back or
        // touching outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * REFRESH PLAYLIST
     * Service launch request for playlist expansion
     */
    private void expandPlaylist() {
        // Builds an unexpanded playlist with the same id prefix and current modes, hands it to the
        // PlaylistManager with the track resource arrays, and asks the manager to save after
        // expanding. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING;
        // both hide the refresh progress started at the end.
        Intent intent = new Intent();
        intent.setAction("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.EXPAND");
        // Control class
        intent.setClass(getApplicationContext(), Audio302126_PlaylistManager.class);
        // Build playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Prefix for id strings
        expander.id = "Audio302126/playlist_785424_703316_302126";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // Hand the unexpanded playlist over for expansion
        Playlist unexpandedPlaylist = expander.build();
        Audio302126_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);
        // Specify tracks to load
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302126_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302126_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302126_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302126_track_types);
        // Playlist filename
        String playlistFilename = "Audio302126_playlist.json";

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /*
     * LOAD PLAYLIST
     * Service launch request for playlist loading
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.action.LOAD", null, this, Audio302126_PlaylistManager.class);
        // Playlist filename
        String playlistFilename = "Audio302126_playlist.json";
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", playlistFilename);
        // Maximum age of the saved playlist in milliseconds
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // maxAge is in milliseconds. onCreate and onRestart pass DateUtils.DAY_IN_MILLIS,
        // 86,400,000, and onCreate passes 0 while track info is shown or being restored.
        startService(intent);
    }

    /**
     * Progress bar routine
     */
    private void refreshSeekBar() {
        // The seek bar is enabled only while the service plays this playlist. For a prepared
        // track, the maximum is the duration and the labels show position and duration, with -1
        // for either shown as 0:00; the progress updater starts only while playing. An unprepared
        // track shows progress 0.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    int seekCurrent = 0;
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeCurrent = "0:00";
                    seekCurrent = audioService.getPosition();
                    // getPosition() returns -1 when there is no position. The bar then
                    // shows 0 and the label 0:00.
                    if (seekCurrent != -1) {
                        seekBar.setProgress(seekCurrent);
                        timeCurrent = TimeFormatter.format(seekCurrent);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrentText(timeCurrent);
                    String timeTotal = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeTotal = TimeFormatter.format(duration);
                    }
                    setTimeTotalText(timeTotal);
                    // Are we playing?
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from the updater and from
                        // broadcasts arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Move the player to specified time offset
                                audioService.seekTo(progress);
                            }
                            // Update the time view
                            String timeCurrent = TimeFormatter.format(progress);
                            setTimeCurrentText(timeCurrent);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Nothing is stopped while timeCurrentView is still null.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a live-stream metadata fetch. The task and item are cleared on the calling thread, and
     * the dialog work is posted to the handler so it runs on the main thread. Artist, album and
     * year are always empty on this path; only the title and the station text use the result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss progress dialog
                    removeDialog(3);
                    // Show what we got
                    String artistText = "";
                    String albumText = "";
                    String yearText = "";
                    String shoutcastText = "";
                    // DownloadResult.empty() is compared by reference, so only that shared
                    // instance counts as having no data.
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title is appended after two line separators. With separator "\n",
                        // item "Radio X" and song "Song A" give "Radio X\n\nSong A".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Get shoutcast metadata
                        shoutcastText = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                        // After the status line, which is offline for status 0 and online for any
                        // other value, come the current and unique listeners, the peak, the
                        // maximum and the bitrate, one per line.
                        shoutcastText += separator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)
                                + separator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                + separator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                + separator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = artistText;
                    trackInfoAlbum = albumText;
                    trackInfoYear = yearText;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio302126.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        boolean result;
        // True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
        // null every non-null uri counts as new, and a null uri never does.
        result = (uri != null && !uri.equals(lastBadHtml) ? true : false);
        return result;
    }

    private boolean isCachedFile(String url) {
        // True only with a bound cache service, a non-empty url and an existing file at the
        // service's path for that url.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Hand the playlist to the playback service, keeping the current track if the
     * service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, newPlaylist is simply handed over. If the service's
        // playlist does not match the activity's playlist and is not the same as newPlaylist, the
        // method returns without handing anything over. Otherwise newPlaylist takes the service's
        // playback state and, where needed, the index of the playing track before it is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while newPlaylist's item at that index
                    // is the one the service is actually playing. Otherwise the playing item is
                    // searched for in newPlaylist, first by item and then by uri. With no playing
                    // item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's current index is 3, but newPlaylist holds the
                            // playing item at index 5. The check at 3 fails, indexOf finds 5, and
                            // 5 becomes the current index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause while this playlist is playing, play
        // otherwise.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPauseButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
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
     * Handle broadcasts from the playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are dropped whenever the service is playing another playlist, so this
         * screen's controls only follow its own tracks.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if we're not playing from the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra(Audio302126.Extras.PLAYER_TYPE, 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra; either one ends the handling.
                try {
                    state = AudioService.PlaybackState.valueOf(stateValue);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (state) {
                    // Preparing shows the now-playing title and the pause button and resets the
                    // bar. Stopped resets the bar, shows play and clears the title unless it reads
                    // no_track. Playing refreshes the seek bar, which restarts the updater. Paused
                    // shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Initialize the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear player info
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row states follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setTimeCurrentText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and the title is not no_track is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for broadcasts from PlaylistManager after the
     * playlist saves/loads.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's playlist with the saved modes, sync it
         * into the service and redraw the list. restart is decided before the playlist is
         * replaced. It is true when the service has no playlist or one that is the same as the old
         * activity playlist, and then the new playlist is handed to the service once more.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the audio service be switched to the new playlist?
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio302126.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302126_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio302126.this.playlist = loadedPlaylist;
                    Audio302126.this.playlist.repeatMode = repeatMode;
                    Audio302126.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio302126.this.playlist);
                    Audio302126.this.refreshList();
                    Audio302126.this.updateModeIndicators();
                    // A loaded playlist is saved again. Expanded playlists are not saved here,
                    // because expandPlaylist asked the manager to save after expanding.
                    Audio302126.this.savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(Audio302126.this.playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and the blinking are brought in line with the service after the
                    // swap, since the new playlist may now be the one playing.
                    Audio302126.this.refreshSeekBar();

                    // Ensure correct state of UI controls
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is expanded from the resources
                // instead.
                Audio302126.this.expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Should the audio service be switched to the new playlist?
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio302126.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302126_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio302126.this.playlist = loadedPlaylist;
                    Audio302126.this.playlist.repeatMode = repeatMode;
                    Audio302126.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio302126.this.playlist);
                    Audio302126.this.refreshList();
                    Audio302126.this.updateModeIndicators();
                    if (restart) {
                        audioService.setPlaylist(Audio302126.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                Audio302126.this.hideRefreshAction();
            } else if ("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302126.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error loading, saving or expanding playlist
                String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must name a PlaylistStatus value, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, which is to hide the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Ignore errors loading/saving playlist
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio302126.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the
     * cached files and the playback service
     */
    final class CacheSyncTask extends AsyncTask {
        // Activity we're supporting
        Audio302126 activity;

        /**
         * doInBackground reads and changes the activity's playlist and services off the main
         * thread, so activity must be set before execute. It returns whether any cache state
         * changed, and onPostExecute redraws the list only in that case.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and changed stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With a playback service each item is checked fully; without one, only stale
                // downloaded flags are cleared. Both loops stop early once the task is cancelled.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and
                    // currentTrack is only acted on together with playingCurrentPlaylist.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cycle through playlist items
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            // Does the cache contain this?
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Remove cache entries whose file is gone or caching is off
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading once downloads are allowed, but
                                // only for cacheable, non-live items. An entry that claims PLAYING
                                // or STREAMING for a track that is not the service's current one
                                // is reset to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !currentTrack)) {
                                    // Fix state if it says we're playing another track
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Fix current track state
                            if (playingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    // Cycle through playlist items
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Rebind views in case the cached/download state has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
