/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for cached files. onStart binds both
 * services and registers three broadcast receivers. The connection callbacks then either give the
 * activity's Playlist to the player or adopt the service's matching copy, and the receivers update
 * the title, seek bar, buttons and rows as playback, ringtone and playlist-manager broadcasts
 * arrive. A playlist is either built from resource arrays or loaded, expanded and saved as a JSON
 * file by a playlist manager service that reports back by broadcast. Shuffle and repeat modes
 * persist in shared preferences, and onStop undoes the bindings and registrations.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps and long presses come back to
 * onItemClick, onCreateContextMenu and onContextItemSelected in this class.
 */
public class Audio302115 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy showDialog/removeDialog mechanism. onCreateDialog builds the dialog for
     * each id and onPrepareDialog refills it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from codes 1 to 3, which requestStoragePermission and onRequestPermissionsResult use
     * for ringtone, notification and alarm requests.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker, which isParentReachable asks
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Starts at -1 and onCreate replaces it with the default station id. Its name is used in the
     * share text when nothing better describes the track.
     */
    int stationId = -1;
    // Playlist
    private Playlist playlist;

    private int swatchColor;
    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * step. It is kept in a field because the rationale dialog, the system prompt and the settings
     * screen all answer later through callbacks.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a ringtone. onRequestPermissionsResult and
     * onActivityResult read it. Every path that finishes or abandons the request puts it back to
     * -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Read again from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    // Views
    private View trackInfoView;
    /**
     * Created lazily by showToast and then reused: each message replaces the text of this one
     * Toast and shows it again.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Colors
    private int textColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators. Until applyTheme runs it equals the text
     * color, and applyTheme may replace it with the theme's inactive variant of the text color.
     */
    private int indicatorColor = 0xdfffffff;

    // Service
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * True once playerConnection has connected. onStart and playTrack check it to avoid a second
     * bind.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding again before the
     * first connection has reported back.
     */
    private boolean serviceBinding = false;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Tasks
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;


    // BlinkTimer
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so the elapsed time
     * flashes while playback is paused. It is started on the Paused state and stopped on
     * Preparing, Playing, Stopped and in onStop, each of which also makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so it can still be null when the
            // timer first fires.
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag is flipped after it is applied. Starting from false, the first tick hides
            // the label and the second shows it.
            blinkOn = !blinkOn;
        }
    });

    // Feature availability
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptions = true;

    // Progress updater
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself one
     * second later only while the service is still playing. The chain therefore ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            // onStop nulls seekBar, so a pending tick after the activity stops returns here and
            // ends the chain.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // getPosition reports -1 when there is no position. That value still goes to the bar
            // unchanged, while the label shows "0:00" instead of a formatted -1.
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
        }
    };

    // Checks the cached files of the playlist and updates their cache states.
    final class CacheSyncTask extends AsyncTask {
        Audio302115 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // reports false and no redraw happens.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return Boolean.valueOf(false);
            }

            boolean refresh = false;
            // Both network conditions are read once, so every item in one pass is judged by the
            // same availability.
            boolean keepCached = NetworkUtils.isCacheAvailable();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            // With the player bound, the pass also syncs PLAYING, STREAMING and PAUSED states for
            // the current item. Without it, the else branch only checks that downloaded files
            // still exist.
            if (activity.audioService != null) {
                boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, the empty item is compared instead of the
                // service's current item, so no entry of this list is taken as the playing one.
                AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Cancellation is checked before each item, because onStop cancels this task
                    // with cancel(true) and the loop would otherwise run to the end of the list.
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);

                        // Check everything in the cache to see if it is still
                        // there.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record only counts as present when the cache is available and
                                // the file at the service's path exists. Example: with keepCached
                                // false, every record marked downloaded is set to not downloaded
                                // and refresh becomes true.
                                boolean exists = keepCached
                                        && activity.cacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(activity.cacheService
                                                .getFilePath(uri)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri,
                                            false);
                                    refresh = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED entries begin downloading only if downloads are allowed and
                            // the item is cacheable and not a live stream. Otherwise an entry
                            // still marked PLAYING or STREAMING that is not the current item of
                            // the playing list is set to STOPPED. For example, when the player
                            // moves from row 3 to row 4, row 3 goes to STOPPED.
                            if (downloadAllowed
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isPlayingItem)) {
                                activity.cacheService
                                        .setStatus(uri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // The current item's record mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. The status is written and refresh is set
                        // on every pass in those states, even when nothing changed.
                        if (isPlaylistPlaying && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                AudioCacheService service = activity.cacheService;
                                CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                service.setStatus(uri, newState);
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                refresh = true;

                            }
                        }
                    }
                }
            } else {
                // No player bound: only the downloaded-file check runs, so play states stay as
                // they were.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        // Check everything in the cache to see if it is still
                        // there.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean exists = keepCached
                                        && activity.cacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(activity.cacheService
                                                .getFilePath(uri)).exists();
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri,
                                            false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast the generic result back to Boolean.
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled pass or one with no changes leaves the list untouched.
            Boolean refresh = (Boolean) result;
            if (this.isCancelled() || !refresh.booleanValue()) {
                return;
            }

            if (activity.recyclerView == null) {
                return;
            }

            // Any row's cache state may have changed, so the whole adapter is refreshed rather
            // than single rows.
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Track item for which to get info
    AudioItem trackItem;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is read from the live view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel.
     * onPrepareDialog does nothing for that dialog while it is false.
     */
    boolean showingTrackInfo;

    // Last bad URI received
    volatile String lastBadHtml;

    // Builds the "listening to" text for an item.
    private String describeItem(AudioItem item) {
        String text = "";

        // A null item yields an empty string.
        if (item != null) {
            String s;

            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAnything = hasArtist || hasAlbum || hasYear;

                s = item.title;
                if (hasAnything) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                if (item.isShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                s = (item.uri == null || item.uri.length() <= 0) ? ""
                        : item.uri;
            }

            text = s;
        }

        // Returns "" rather than a formatted empty sentence, so callers can test the length and
        // fall back to the station name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    // Storage permission is needed to save files.
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the activity's own dialog comes first. Its OK button starts
            // the system request with the stored code, and cancel or the negative button drop the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionText = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio302115.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                // First request without rationale: the result arrives in
                // onRequestPermissionsResult under requestCode, and the pending fields stay set
                // for it.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestCode);
                return;
            }
        }
        int type;
        // Codes 1, 2 and 3 map to the RingtoneManager types. Any other code sets nothing and only
        // clears the pending fields.
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtone(itemIndex, type);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(itemIndex, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setRingtone(itemIndex, type);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Learn if the device has a telephony module.
    private boolean hasPhone() {
        // A missing telephony service is treated as having a phone, so the ringtone choice stays
        // available.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ?
                true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // WRITE_SETTINGS permission is needed on Marshmallow and later to set sounds.
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String permissionText = this.getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Track info callback

    private boolean isNewUri(final String uri) {
        // False for a null URI and for the URI that failed last, which sends streams that just
        // failed straight to the basic info dialog.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Can be called from a fetch callback, so the dialog work is posted to the main handler. The
     * task and item fields are cleared at once, so a late cancel of the progress dialog finds no
     * task to cancel.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String status = "";

                    // No result, or DownloadResult.empty() compared by reference, shows the title
                    // alone with an empty status section.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The stream's song title follows the item title after a blank line.
                        // Example: "Radio X" and "Tune" become "Radio X", two line separators,
                        // then "Tune". An empty song title leaves the item title alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle()
                                : item.title;
                        // status is an int flag, and any non-zero value counts as online.
                        status += Audio302115.this.getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl;
                        status += Audio302115.this.getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + nl;
                        status += Audio302115.this.getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners) + nl;
                        status += Audio302115.this.getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners) + nl;
                        status += Audio302115.this.getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    // The stream status goes into the shoutcast section. Artist, album and year
                    // are emptied so onPrepareDialog hides those sections.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    // Request track info
    TrackInfoTask trackTask;

    // Play the first track once the playlist is ready.
    private boolean pendingAutoPlay;

    // Set while the instance is retained across a configuration change.
    private boolean retainingInstance;

    /**
     * Rotation of the default display at creation, or -1 when no display is returned.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302115_activity_title);

        // Configure music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if inflating the control layout fails.
                stub.setVisibility(View.GONE);
            }
        }
        // The two buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Configure playlist recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, so the RecyclerView can skip relayout of
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and is resolved once here.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        // The keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". The scroll key falls back to 0 because it is only written while the info
        // dialog is showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            // These flags let onCreateOptionsMenu decide whether to keep the refresh item and
            // restart its spinner after recreation.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // While the manager is busy, no playlist is built here. The PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast supplies it later, and only an expansion starts the spinner.
        if (Audio302115_PlaylistManager.isLoadingOrExpanding(this)) {
            // If we were loading when we were destroyed, then we need to wait
            // for the load to complete.
            if (savedInstanceState == null) {
                // A fresh start has no saved flag, so expandability is computed from the resource
                // arrays. The refresh action is offered exactly when the list is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302115_track_types,
                        R.array.Audio302115_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302115_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // After recreation with track info pending or shown, the load is asked for with maxAge
            // 0. Otherwise the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, passed as
            // MAX_AGE_MILLISECS.
            boolean wasTrackInfo = showingTrackInfo || (trackItem != null);
            // The assignment both stores the flag and tests it.
            if (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302115_track_types,
                    R.array.Audio302115_track_files)) {
                needRefreshAction = true;
                long maxAge = (wasTrackInfo) ? 0 : 1000L*60L*60L*24L;
                loadPlaylist(maxAge);
            } else {
                // Create the playlist from the arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio302115/playlist_785424_703316_302115";
                builder = builder.withResources(this,
                        R.array.Audio302115_track_files,
                        R.array.Audio302115_track_titles,
                        R.array.Audio302115_track_descriptions,
                        R.array.Audio302115_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle ads.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Set up for app color differences.
        applyTheme(-1);


        // Remember the display rotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302115_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker accepts this activity with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Saves the list position and playlist state whenever the activity leaves the foreground, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change before deferring to
        // the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Callbacks.
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services once, registers any receivers not yet registered, then syncs the
        // seek bar. That sync can run before the player has connected, so onServiceConnected calls
        // updateSeekBar again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first is still pending. onStop
        // unbinds and clears both flags, whether or not the bind has completed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 go to the service with the bind, which creates it
            // if needed.
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step and unbound with the player in onStop,
            // so both share the serviceBound and serviceBinding flags.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop clears
        // the field, so one start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Re-finds the seek bar, which onStop nulls, and enables it only if the service is already
        // playing this list.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio302115_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind and unregister.
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because onStart binds them together, even if
            // the bind has not yet completed.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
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

        stopRefreshSpinner();
    }

    // Repeat mode from the preferences, else from the playlist or the service.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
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
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL. A stored "SHUFFLE"
     * returns SHUFFLE without looking at the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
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

    // Remember where we were in the list
    private void savePosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI setup

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio302115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }

        // Handle the autoplay flag.
        if (this.pendingAutoPlay && playlist != null && audioService != null) {
            // If we should have started playing while we were loading, play now.
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Track 0 starts only if the service is stopped, or paused on some other playlist; a
            // pause on this list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                // Start at the beginning since the audio service has some other
                // playlist playing.
                playTrack(0);
            }
            this.pendingAutoPlay = false;
        }
    }

    private void applyTheme(int primaryColor) {
        // With -1 the color comes from the toolbar theme's primary color; if that theme attribute
        // resolves to 0, the text color keeps its previous value, initially 0xdfffffff.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }
        // Indicators default to the text color, then take the theme's inactive variant of it when
        // a toolbar theme exists.
        indicatorColor = textColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Music controls.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Shuffle on keeps the current drawable tinted with the active text color. Sequential and any
     * other value reset the shuffle icon and tint it with the inactive indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * text color; in ALL_TRACKS the second setColorFilter replaces the first. OFF and other values
     * use the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists yet, so the saved state still
        // carries it.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's playlist.
        // Playback of any other list shows the play button here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void showToast(String msg) {
        // Null or empty messages show nothing, which lets setRepeatMode and setShuffleMode pass
        // null from menu actions and stay silent.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Options menu handling

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptions) {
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
            if (showRefreshProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // A prepared service supplies the now-playing text unless it is empty or the
                // no_track string, plus the current URI when the item is shareable. Without a
                // prepared service, the playlist's current item is described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = describeItem(currentItem);
                        }
                    }
                }
                // With no usable track text, the share falls back to "listening to" plus the
                // station name from stationId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and to the playlist, updates the indicator and stores the
     * name under "REPEAT_MODE". The toast appears only for a non-empty message, which the
     * indicator button passes and the menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling reorders the activity's list. The service's list is reshuffled only when its order
     * differs from the activity's. For example, after onServiceConnected has adopted the service's
     * copy the two are one object, so it is shuffled just once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Runtime permission handling

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingItemIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingItemIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingItemIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder = builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise showRefreshProgress
     * stays true so onCreateOptionsMenu can start the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        // Without a menu item yet, remember to start the spinner once it exists.
        boolean startLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        showRefreshProgress = startLater;
    }

    /**
     * Collapses the refresh action view if present and clears the deferred-start flag, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this playlist. With
     * a prepared track it sets the maximum to the duration, shows position and total (or "0:00"
     * for -1), starts progressUpdater while playing, and installs a listener that seeks on user
     * drags. Otherwise the bar is reset to 0.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when no title view is cached, which is
                    // the case after onStop or playTrack cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing.
                        // The time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service holds a playlist that isSameAs this one;
        // several handlers use it to ignore other lists.
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track.
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.reset();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is preferred. If it is -1, or the new list holds
                    // another item there than the one the service is playing, the playing item is
                    // looked up in the new list, first as an item and then by URI alone. Example:
                    // the service plays the item with URI x at index 4 and the reloaded list holds
                    // x at index 2, so the new list's current index becomes 2.
                    int index = currentList.getCurrentIndex();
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

    // Listen to changes in the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we aren't playing the list, don't pay attention to broadcasts!
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateExtra = intent
                        .getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playerState;
                try {
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra; both are caught below.
                    playerState = AudioService.PlaybackState.valueOf(playerStateExtra);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playerState) {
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
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // A stop also stops the blinking label; only Paused starts it.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it is null or already the
                        // no_track text, which is kept.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so each row's play or pause indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent
                        .getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the player is stopped, a new
                // text is replaced by "" unless the current title is null or no_track. Example:
                // title "Song A", player stopped, new text "Song B" gives an empty title.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        newStatus = "";
                    }
                }

                setTrackTitle(newStatus);

            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Audio cache service

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Set ringtone service

    // Listen to changes in ringtone setting.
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
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and shows a toast on the first failure. A plain ringtone also
     * needs telephony; notification and alarm sounds do not. Example: a device without a phone
     * asking for TYPE_ALARM still starts SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type outside the three RingtoneManager types that
     * setRingtone is called with in this class.
     */
    private String getTypeLabel(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(id);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTV = trackInfoView.findViewById(R.id.title_text);
            if (titleTV != null) {
                titleTV.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeadingTV = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineTV = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTV = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingTV != null) {
                    artistHeadingTV.setVisibility(View.VISIBLE);
                }
                if (artistLineTV != null) {
                    artistLineTV.setVisibility(View.VISIBLE);
                }
                if (artistTV != null) {
                    artistTV.setText(trackInfoArtist);
                    artistTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTV != null) {
                    artistHeadingTV.setVisibility(View.GONE);
                }
                if (artistLineTV != null) {
                    artistLineTV.setVisibility(View.GONE);
                }
                if (artistTV != null) {
                    artistTV.setVisibility(View.GONE);
                }
            }

            View albumHeadingTV = trackInfoView.findViewById(R.id.album_heading);
            View albumLineTV = trackInfoView.findViewById(R.id.album_line);
            TextView albumTV = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingTV != null) {
                    albumHeadingTV.setVisibility(View.VISIBLE);
                }
                if (albumLineTV != null) {
                    albumLineTV.setVisibility(View.VISIBLE);
                }
                if (albumTV != null) {
                    albumTV.setText(trackInfoAlbum);
                    albumTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingTV != null) {
                    albumHeadingTV.setVisibility(View.GONE);
                }
                if (albumLineTV != null) {
                    albumLineTV.setVisibility(View.GONE);
                }
                if (albumTV != null) {
                    albumTV.setVisibility(View.GONE);
                }
            }

            View yearHeadingTV = trackInfoView.findViewById(R.id.year_heading);
            View yearLineTV = trackInfoView.findViewById(R.id.year_line);
            TextView yearTV = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingTV != null) {
                    yearHeadingTV.setVisibility(View.VISIBLE);
                }
                if (yearLineTV != null) {
                    yearLineTV.setVisibility(View.VISIBLE);
                }
                if (yearTV != null) {
                    yearTV.setText(trackInfoYear);
                    yearTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingTV != null) {
                    yearHeadingTV.setVisibility(View.GONE);
                }
                if (yearLineTV != null) {
                    yearLineTV.setVisibility(View.GONE);
                }
                if (yearTV != null) {
                    yearTV.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingTV = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineTV = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTV = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingTV != null) {
                    shoutcastHeadingTV.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineTV != null) {
                    shoutcastLineTV.setVisibility(View.VISIBLE);
                }
                if (shoutcastTV != null) {
                    shoutcastTV.setText(trackInfoShoutcast);
                    shoutcastTV.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingTV != null) {
                    shoutcastHeadingTV.setVisibility(View.GONE);
                }
                if (shoutcastLineTV != null) {
                    shoutcastLineTV.setVisibility(View.GONE);
                }
                if (shoutcastTV != null) {
                    shoutcastTV.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingTV = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineTV = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTV = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingTV != null) {
                    descriptionHeadingTV.setVisibility(View.VISIBLE);
                }
                if (descriptionLineTV != null) {
                    descriptionLineTV.setVisibility(View.VISIBLE);
                }
                if (descriptionTV != null) {
                    descriptionTV.setText(trackInfoDescription);
                    descriptionTV.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The saved offset applies only when a description is shown,
                                // because the scroll view holds it.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTV != null) {
                    descriptionHeadingTV.setVisibility(View.GONE);
                }
                if (descriptionLineTV != null) {
                    descriptionLineTV.setVisibility(View.GONE);
                }
                if (descriptionTV != null) {
                    descriptionTV.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This is where a metadata request starts. Stream items are probed unless their URI
            // failed last time; assets and other URLs go through AssetInfoTask or RemoteInfoTask.
            final AudioItem item = trackItem;
            // A live stream with a URI that did not fail last time goes through MetadataFetchTask.
            // Results and errors are ignored unless the item still matches trackItem, so a
            // cancelled or replaced request cannot open a dialog.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        trackItem = item;

                        MetadataFetchTask.DownloadListener metadataCallback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                trackTask = null;
                                if (item.matches(trackItem)) {
                                    trackItem = null;
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                    } else {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                }
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                trackTask = null;
                                // The failed URL is recorded before the match check, so even a
                                // superseded request marks it as bad for isNewUri.
                                lastBadHtml = url;

                                if (item.matches(trackItem)) {
                                    trackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;

                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });

                                        showToast(item.uri);
                                    }
                                }
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(metadataCallback);
                        trackTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        // This stream failed last time, so the basic info is shown at once without
                        // another request.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Assets are read through AssetInfoTask and other URIs through RemoteInfoTask,
                    // both reporting to a callback that carries the item. An asset path is
                    // prefixed with the playlist folder when set: folder "audio" and uri "a.mp3"
                    // open "audio/a.mp3".
                    trackItem = item;
                    Audio302115TrackInfoReadyCallback listener = new Audio302115TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and a
                            // fallback runnable is posted in place of a result.
                            e.printStackTrace();
                            trackTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Audio302115TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }

                }

            } else {
                // No item was requested, so an error toast is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file if it is not older than maxAge; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.LOAD",
                null, this, Audio302115_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302115_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the filename; the playlist itself goes to the manager through its
     * static holder, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.SAVE",
                null, this, Audio302115_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302115_playlist.json");
        Audio302115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers an expander-built list with the manager as its current playlist and passes the
     * resource array ids, asking it to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio302115_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302115/playlist_785424_703316_302115";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio302115_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302115_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302115_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302115_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302115_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302115_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Listen to changes in playlist setting.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean switchIfPlaying = false;
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;

            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The switch happens if the service has no list or holds one that isSameAs the
                // list being replaced.
                switchIfPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (switchIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not be loaded, expand it.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                switchIfPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302115_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (switchIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302115.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusExtra = intent
                        .getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (playlistStatusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect the service is taken from the binder's serviceRef. An empty or missing service
     * list receives the activity's playlist; a matching one replaces the activity's, so both work
     * on one object. The pending autoplay runs here too, and the indicators are synced.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList == null || currentList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(currentList)) {
                    // Use the service's copy of a matching playlist.
                    playlist = currentList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter is told to use the adopted list so rows reflect the service's
                    // current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connect the cache service switches to this activity's own cache file,
     * "Audio302115_cache.dat", before any cache calls are made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio302115_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Sets the playlist index, gets the item through the adapter and does nothing more if the item
     * or the service is missing. It then hands the playlist to the service and sends the play
     * action with TRACK_INDEX. titleView is cleared so updateSeekBar reloads the title from the
     * service, and the service is bound if it is not already.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Only bind if needed!
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // per-activity file of getPreferences that holds the list position.
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // View.OnClickListener

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                this.startService(prevIntent);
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
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                this.startService(nextIntent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter listeners

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final Intent intent;

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // Writable settings lead straight to the storage check; otherwise the settings
                // screen comes first and onActivityResult continues with the same code and index.
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
                return true;

            case 2: // notification sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
                return true;

            case 3: // alarm sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
                return true;

            case 4: // share
                if (!shareEnabled) {
                    break;
                }

                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        String text = describeItem(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;

            case 6: { // track info
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null ) {
                        track.type.isLiveStream();
                        // Setting trackItem before showDialog matters: onPrepareDialog reads it to
                        // start the fetch.
                        trackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case 11: { // download to the cache and play
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            // A bound cache service downloads directly. Without it, an intent to
                            // the cache service carries the URI and the AUTOPLAY flag, true here
                            // and false in group 12.
                            if (cacheService != null)  {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            }

            case 12: { // download to the cache
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null)  {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;
            }

            case 13: { // cancel the cache download
                if (this.playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: // play
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only when the row is the current item of the list the service
                // is playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;

            case 17: // stop
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;

            case 18: { // restart
                // The current row of the playing list is sought to 0. In every case with a bound
                // cache service, that URI's saved progress is reset to 0, and the rows redraw only
                // if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: { // delete from the cache
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null)  {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent
                                    .putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                            track.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a disabled action breaks out of the switch; the item is still reported as
        // handled.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        trackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status =
                Audio302115_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L*60L*60L*24L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // From Android M on, WRITE_SETTINGS must be granted explicitly.
    private boolean canWriteSettings() {
        // Before API 23 (M) no separate grant exists, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    // Spinning progress spinner handling
    private MenuItem refreshItem;
    /**
     * True while a spinner start is waiting for the refresh item to exist.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh action; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes through the manager; onStop and onRestart act only when it is
     * true.
     */
    private boolean playlistExpandable;

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
