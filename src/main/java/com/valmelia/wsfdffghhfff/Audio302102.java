/*
 * Runs one playlist screen: a track list over transport controls, a seek bar and a now-playing
 * label. Playback is done by AudioService and download state is kept by AudioCacheService; both
 * are bound in onStart and unbound in onStop. The playlist is either built in place from resource
 * arrays or, when expandable, requested from Audio302102_PlaylistManager by intents whose results
 * come back as broadcasts. Player broadcasts drive the seek bar, the title, the play and pause
 * buttons and the blinking time label. Track info goes through a progress dialog (id 3), which
 * starts a fetch, and an info dialog (id 2), filled from the trackInfo fields.
 */
package com.valmelia.wsfdffghhfff;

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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener that the playlist adapter calls with a row position.
 */
public class Audio302102 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String ACTIVITY_NAME = "Audio";
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFirstRun = true;

    /**
     * String resource id of the station name, used in share text when no track label can be built.
     * -1 means not yet looked up, and onCreate fills it from StationNames.getDefaultId.
     */
    int fallbackTextRes = -1;
    /**
     * Last text handed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and the player receiver compares it with the no_track string before it blanks the title.
     */
    private String statusText;
    /**
     * True while the info dialog (id 2) should show its fields. The dialog's OK button and its
     * cancel clear it, and onPrepareDialog fills nothing while it is false. onCreate treats a
     * saved true as a reason to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * A ringtone request waiting on a permission step: request code (1 ringtone, 2 notification, 3
     * alarm) and adapter position. -1 in either means nothing is pending. Both must survive the
     * trip out to the system settings screen and back through onActivityResult, and the refuse and
     * cancel paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown in the recycler. When the service connects and isSameAs holds, this field is
     * replaced by the service's own instance, so index and state changes made by either side are
     * seen by both.
     */
    private Playlist playlist;

    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created by the first showToast and reused afterwards; each call only replaces its text
     * before showing it.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * URL whose live-stream metadata fetch is skipped. isNewBadHtml is false for it, so
     * onPrepareDialog shows the info dialog from an empty DownloadResult instead of starting
     * MetadataFetchTask. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Values shown by the info dialog. The info callbacks and fillTrackInfo write them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. A null or empty string hides its row. trackInfoScrollY is the dialog's scroll
     * offset: it is reset to 0 for each new track and read back from the scroll view on save.
     */
    int trackInfoScrollY;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * it. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is restored from saved state and set
     * true whenever onCreate requests an expandable playlist load.
     */
    private boolean refreshAvailable;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * Audio302102_PlaylistManager rather than built in place. It also decides whether onStop saves
     * the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh progress should start once the menu exists; see updateRefreshState
     * and onCreateOptionsMenu. It is saved, so a recreated activity resumes the progress when its
     * menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item. It is null before the menu is created or when refresh is removed;
     * updateRefreshState and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tints for the controls. applyThemeColors sets activeColor from the toolbar theme or the
     * swatch and derives inactiveColor from it. Icons for an active shuffle or repeat mode use
     * activeColor, and off modes use inactiveColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set true when a non-configuration instance is retained, and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Created together with the activity, so its posts run on the main thread. The track info
     * paths use it to run dialog and view work that starts from task callbacks.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * playerBinding is true from a bindService call until onStop; playerBound is true only between
     * onServiceConnected and a disconnect or onStop. onStart binds only when both are false, so
     * the services are not bound twice.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheServiceBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Next visibility the blinker gives the elapsed-time label: true shows it, false hides it, and
     * each tick flips the value.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed-time label so that it blinks.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Background tasks owned by the activity. onStop cancels cacheSyncTask, and a lost cache
     * connection clears cacheLoadTask.
     */
    private CacheLoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * The running track info fetch, if any. The progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfoRunner and the asset failure path clear it.
     */
    TrackInfoTask trackInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation = -1;
    /**
     * Item whose info the progress dialog (id 3) is fetching; onContextItemSelected sets it before
     * showDialog(3). It is saved as "GettingTrackInfo", and a restored non-null value counts as
     * showing track info when onCreate picks the playlist's max age.
     */
    AudioItem pendingTrackItem;

    /**
     * Connects to the player. The binder is a ServiceBinder whose serviceRef yields the
     * AudioService. After the service is marked bound and the seek bar is filled, the playlists
     * are reconciled. A service with no playlist or an empty one takes this screen's list. A
     * service whose list isSameAs this one replaces the local instance and the adapter's, so both
     * sides share it. Any other service playlist is left alone, so what the player holds keeps
     * playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder is a ServiceBinder whose serviceRef holds an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            setupSeekBar();

            // A paused service sets the elapsed-time label blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that asked for playback waits for the service. Track 0 starts here,
                // and the flag is cleared so this happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Connects to the download cache and points it at this screen's own cache file,
     * "Audio302102_cache.dat", each time it binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio302102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also forgets cacheLoadTask.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means there is no swatch, so the controls keep their background.
     * applyThemeColors runs in every case with the text color, and a text color of -1 makes it
     * fall back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up in a fixed order: inflate the controls and wire the buttons, set up the recycler,
     * restore saved fields, choose how the playlist is obtained, and finally load the ad and apply
     * theme colors. The restore must come before the playlist choice, because the saved track info
     * flags set the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302102_activity_title);

        // The controls come from a ViewStub. When inflation yields no view, the stub is set to
        // GONE so it takes no space in the layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps whatever id its own layout gives it instead of taking a new
            // one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateTransportButtons swaps their visibility.
        // The other buttons only need this activity as their click listener.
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

        // The layout must contain the recycler, since it is used here and in playTrack and the
        // receivers without a null check. setHasFixedSize tells it that changes to its items do
        // not change its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (fallbackTextRes == -1) {
            fallbackTextRes = StationNames.getDefaultId(this);
        }

        // Set when the saved state had the info dialog open or a fetch pending. Either one makes a
        // playlist load below use a max age of 0 instead of one day.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState. A missing key yields null,
            // false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved label also restores statusText through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // There are three cases. If the playlist manager is idle and the arrays are expandable, a
        // load is requested and its result arrives later as a broadcast. If it is idle and the
        // arrays are not expandable, the playlist is built right here and shown. If the manager is
        // busy, its broadcast is awaited; only a fresh start recomputes the flags, and the refresh
        // progress is shown while an expansion runs.
        if (!Audio302102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302102_track_types,
                    R.array.Audio302102_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours, passed as the load's MAX_AGE_MILLISECS. With the info
                // dialog open or pending it becomes 0.
                long maxAgeMillis = 86400000L;

                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                // Uses the same expander id as expandPlaylist. Shuffle and repeat come from the
                // stored preferences, not from any earlier list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302102/playlist_785424_703316_302102";
                expander = expander.withResources(this, R.array.Audio302102_track_files,
                        R.array.Audio302102_track_titles,
                        R.array.Audio302102_track_descriptions,
                        R.array.Audio302102_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302102_track_types,
                        R.array.Audio302102_track_files);
                refreshAvailable = playlistExpandable;
            }

            // While the manager is expanding, the refresh progress is started now, or marked to
            // start once the menu is created.
            if (Audio302102_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's primary color until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The info dialog's scroll offset is read from
        // its scroll view only while the dialog is showing. Otherwise the key is left out and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved. On restore, a non-null item also counts as showing track
        // info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Each button sends its command to the player as an intent built from the service's own
        // action string and class. Play, pause and stop do nothing until the service is connected.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and asks for the playlist's
                    // current index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // Previous and next go to the player only when it holds this playlist. Otherwise
                // they just move the local current index and redraw the rows, and with no playlist
                // a toast reports it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. The new mode is stored in preferences and announced by a
            // toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                break;
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. Positions outside the playlist get no menu. Track info
        // (group 6) is offered only for a real item, and ringtone (group 1) only when hasTelephony
        // is true.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu; -1 marks an item
        // this screen did not add.
        int adapterPosition = item.getItemId();

        if (adapterPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 ask for a ringtone, notification or alarm sound. With write-settings
        // access they go straight to the storage permission step; otherwise they go to the
        // write-settings rationale. Both routes remember the request and the position for the
        // later callbacks. Groups 11 to 19 act on the cache and the player for that row. Cases
        // that break fall through to the analytics calls at the end, and the rest return at once.
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog(3)
        // starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(adapterPosition);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    this.pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem trackItem;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(1, adapterPosition);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(2, adapterPosition);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, adapterPosition);
                    } else {
                        requestWriteSettingsPermission(3, adapterPosition);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(adapterPosition);
                        if (shareItem != null) {
                            // Share sends a plain-text SEND intent with the row's label. When the
                            // label is empty it falls back to listening_to with the station name.
                            String trackLabel = buildTrackLabel(shareItem);

                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, StationNames.getName(this, fallbackTextRes));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11: {
                // Download with autoplay. Live streams and items that are not cacheable are
                // skipped. A bound cache service is called directly; otherwise the request goes to
                // AudioCacheService as a DOWNLOAD intent carrying the URI and AUTOPLAY, and
                // startService creates the service if needed.
                if (this.playlist == null || (trackItem = this.playlist.getItem(adapterPosition)) == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(trackItem.uri, false, true);
                    break;
                } else {
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                    this.startService(intent);
                    break;
                }
            }
            // Same as group 11, but with autoplay false.
            case 12: {
                if (this.playlist == null || (trackItem = this.playlist.getItem(adapterPosition)) == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(trackItem.uri, false, false);
                } else {
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null || (trackItem = this.playlist.getItem(adapterPosition)) == null) {
                    return true;
                }
                this.audioCacheService.cancelDownload(trackItem.uri);
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(adapterPosition);
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds. startIndex and autostart are reset before the command is sent.
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(adapterPosition)) {
                    return true;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;

            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(adapterPosition)) {
                    return true;
                }
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                // Resets a row's progress to 0. For the player's current track it also seeks the
                // player to 0, and the cached progress is reset whenever the cache service is
                // bound. Rows are redrawn only if something was reset.
                boolean reset = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
                    reset = true;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(adapterPosition), 0);
                    }
                } else if (this.audioCacheService != null) {
                    reset = true;
                    this.audioCacheService.setProgress(this.playlist.getUri(adapterPosition), 0);
                }
                if (!reset) {
                    return true;
                }
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter == null) {
                    return true;
                }
                adapter.notifyDataSetChanged();
                return true;
            }
            // Deletes the row's cached file, either directly through the bound service or through
            // a DELETE intent.
            case 19: {
                if (this.playlist == null || (trackItem = this.playlist.getItem(adapterPosition)) == null) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(trackItem.uri);
                    return true;
                } else {
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", trackItem.uri);
                    this.startService(intent);
                    return true;
                }
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only by cases 11, 14 and 15, which break instead of returning.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Id 2 inflates the info layout into trackInfoView, which
        // onPrepareDialog and onSaveInstanceState read; its OK button and its cancel both clear
        // showingTrackInfo. Id 3 is an indeterminate progress dialog. Cancelling it cancels the
        // running fetch, drops the pending item and removes the dialog, so it is neither restored
        // nor reused.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every show of a managed dialog. For id 2, each section (artist, album, year,
        // shoutcast, description) shows its heading, divider and text only when its value is
        // non-empty, and is hidden entirely otherwise. An empty or null title shows the
        // track_has_no_title string instead.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String displayTitle = trackInfoTitle;
                if (displayTitle == null || displayTitle.length() <= 0) {
                    displayTitle = getString(R.string.track_has_no_title);
                }
                titleText.setText(displayTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, so it runs on a
                    // later pass of the message queue after the new text has been set. It is
                    // restored only when there is a description to scroll.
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
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For id 3, the fetch for pendingTrackItem starts here. No item posts the error task.
            // A live stream runs MetadataFetchTask on its URL, unless that URL equals lastBadHtml;
            // then the info is shown at once from an empty DownloadResult. Other items use
            // AssetInfoTask for packaged assets and RemoteInfoTask otherwise. Every task reports
            // to a callback built for this activity and item.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio302102TrackInfoErrorTask(this));
                }
            } else if (item.type.isLiveStream()) {
                final String itemUrl = item.uri;
                if (isNewBadHtml(itemUrl)) {
                    pendingTrackItem = item;
                    Audio302102TrackDownloadListener callback = new Audio302102TrackDownloadListener(this, item);

                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(itemUrl);
                } else {
                    // A URL equal to lastBadHtml is not fetched again. The info dialog is shown
                    // from DownloadResult.empty() through the same path as a fetched result.
                    DownloadResult result = DownloadResult.empty();
                    showTrackInfoRunner(item, result);
                }
            } else {
                final String itemUrl = item.uri;
                pendingTrackItem = item;
                Audio302102TrackInfoLoadedCallback callback = new Audio302102TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        // Asset paths are relative to the playlist folder when it is set. Folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String assetPath = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            assetPath = playlistFolder + "/" + assetPath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(afd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback built with the item is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio302102TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    // Any other item is read remotely from its URI.
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{itemUrl});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode, so the menu reflects preferences
        // rather than the service. An unknown repeat mode falls to the OFF entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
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

        // The refresh item exists only for expandable playlists; startProgressWhenReady set before the
        // menu existed starts the progress now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. The shuffle entries leave it
        // false, so super.onOptionsItemSelected still runs after the mode change. The repeat
        // entries count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                // The list's scroll row and playback state are saved before the expansion replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text comes from the player when it is prepared: listening_to with its
                // now-playing text, unless that is the no_track string, then the current item's
                // URI after a space when the item is shareable. For now-playing "Tune" and URI U,
                // the text is listening_to("Tune") followed by " U". Otherwise the local current
                // item's buildTrackLabel is used, and an empty result falls back to the station
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(trackItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackTextRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop counts as handled even when the player is not connected.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services once, with START action intents and BIND_AUTO_CREATE, so
     * the services are created if they are not running; the player binding carries player type 0.
     * Each receiver is registered only when its field is null, and onStop unregisters it and nulls
     * the field, so every registration is paired with one unregistration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            // The cache service is bound under the same guard as the player, and onStop unbinds
            // both under one test.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track changes and errors.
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
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, save and expand jobs, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the service connects, this leaves the seek bar disabled; the connection
        // callback calls it again.
        setupSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list's scroll row and playback state each time the screen loses focus.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
        // services, unregisters the receivers, settles the time label and drops cached views.
        super.onStop();

        // An expandable playlist is saved through the manager unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio302102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // A running cache sync is cancelled; its loops check isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services were bound together in onStart, so both are unbound together. The flags
        // are cleared so the next onStart binds again.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            playerBound = false;
            playerBinding = false;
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

        // The label is made visible, so it cannot stay hidden if the blinker stops during its off
        // phase.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clearing the cached views makes the next setupSeekBar find them again and fetch the
        // title from the player.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed according to the manager's stored status: EXPANDED
        // expands again and SAVED reloads with a one-day max age. Other statuses leave the list as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302102_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending fetch is cancelled and the player reference dropped. The services were
        // already unbound in onStop, which runs before onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, which getRingtoneTypeName
        // names ringtone, notification and alarm. Each runs only when the first permission was
        // granted. The pending request is cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted, the remembered request goes on
        // to the storage permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyThemeColors(int themeColor) {
        // -1 asks for the toolbar theme's primary color; when the theme attribute is missing,
        // activeColor keeps its previous value. inactiveColor starts equal to activeColor and,
        // when the theme exists, is then derived from it by ThemeUtils. Buttons and time labels
        // get activeColor. Shuffle and repeat start with inactiveColor until their icons are
        // updated.
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeViewRef = (TextView) findViewById(R.id.time_current);
        if (currentTimeViewRef != null) {
            currentTimeViewRef.setTextColor(activeColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeViewRef = (TextView) findViewById(R.id.time_total);
        if (totalTimeViewRef != null) {
            totalTimeViewRef.setTextColor(activeColor);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
            return;
        }

        int iconRes = 0;
        int colorFilter = inactiveColor;

        // ONE_TRACK uses the repeat-one icon in activeColor, ALL_TRACKS the plain repeat icon in
        // activeColor, and OFF or any other mode the plain icon in inactiveColor.
        switch (repeatMode) {
            case ONE_TRACK:
                iconRes = R.drawable.ic_repeat_one_black_24dp;
                colorFilter = activeColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatView.setColorFilter(primaryColor);
                repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            case OFF:
            default:
                iconRes = R.drawable.ic_repeat_black_24dp;
                break;
        }

        repeatView.setImageDrawable(getResources().getDrawable(iconRes));
        repeatView.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
            return;
        }

        int iconRes = 0;
        int colorFilter = inactiveColor;

        // SHUFFLE only changes the tint to activeColor and keeps whatever drawable is already set.
        // SEQUENTIAL sets the shuffle icon and tints it with inactiveColor.
        switch (shuffleMode) {
            case SHUFFLE:
                iconRes = R.drawable.ic_shuffle_black_24dp;
                colorFilter = activeColor;
                shuffleView.setColorFilter(colorFilter, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            case SEQUENTIAL:
            default:
                iconRes = R.drawable.ic_shuffle_black_24dp;
                break;
        }

        shuffleView.setImageDrawable(getResources().getDrawable(iconRes));
        shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both this screen's playlist and the player's. A switch to SHUFFLE
        // reshuffles the local list, and reshuffles the player's list only when there is no local
        // list or hasSameOrder is false for the pair. The mode is then committed to preferences
        // under PLAYLIST_MODE, which getShuffleMode reads. A toast is shown only for a non-empty
        // message, so menu calls that pass null stay silent.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The player, the local playlist, the icon and the REPEAT_MODE preference are all updated,
        // so getRepeatMode returns the new mode afterwards. A null message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.SAVE", null, this, Audio302102_PlaylistManager.class);
        saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302102_playlist.json");
        // The playlist is handed to the manager through the static setLoadedPlaylist rather than
        // through the intent; the intent only names Audio302102_playlist.json as the file.
        Audio302102_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load Audio302102_playlist.json with the given max age. The outcome
     * arrives as PLAYLIST_LOADED, which installs the list, or as PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.LOAD", null, this, Audio302102_PlaylistManager.class);
        loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302102_playlist.json");
        loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Fills the track info dialog fields from the item and, for live streams, the server metadata.
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // With a result, the song title, when there is one, is appended to the item title after a
        // blank line: item "Station" and song "Tune" give "Station", two line separators, then
        // "Tune". The shoutcast text then lists, one per line, online or offline (a non-zero
        // status means online), current and unique listeners, peak listeners, maximum listeners
        // and bitrate.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always blanked here, so their rows stay hidden.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetched or empty result. The task state is cleared at once. Closing the
     * progress dialog, filling the fields and opening the info dialog are posted to the handler,
     * so they run on the main thread.
     */
    void showTrackInfoRunner(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the loaded playlist to the player service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the player has no playlist, the new one is handed over directly. If the player's list
        // matches the current playlist, the new list keeps its own index and only takes the
        // player's playback state. Otherwise the new list is handed over only when isSameAs holds,
        // after its index has been moved to the player's current item.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the new list has the item being
                    // played at that index.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by indexOf first and by indexOfUri second. If
                            // the player is on an item that now sits at row 5, the index becomes
                            // 5. A miss leaves -1, and the new list's own index is kept.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // In both cases that reach this line, the new list takes the player's playback
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 on every hand-over, as at the other calls to setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row locally. Then, when the adapter has an item there and the player is
     * connected, it hands the playlist to the player and sends a play intent with TRACK_INDEX. The
     * title view is dropped so setupSeekBar fetches the now-playing text again. If the player is
     * not bound yet, the same play intent is used to bind, and the connection callback refreshes
     * the seek bar; otherwise the bar is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The seek bar is enabled only while the player holds this playlist. Once the player is
     * prepared, the bar's maximum is the track duration and the bar and labels show the position
     * and duration, with 0:00 for an unknown value of -1. While the player is playing,
     * progressUpdater is scheduled one second later. Dragging seeks only while this playlist is
     * the player's, but the time label follows the drag either way.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            // The bar's maximum and progress use the player's own units from getDuration and
            // getPosition, which TimeFormatter turns into labels.
            seekBar.setMax(duration);

            // A null title view means the label may be stale, so the now-playing text is fetched
            // again.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls made from code, so only drags seek.
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reached only with the service connected, since the disabled cases returned earlier.
        updateTransportButtons(audioService.isPlaying());
    }

    private void updateTransportButtons(boolean isPlaying) {
        // Pause shows and play hides only when the player is playing this playlist; in every other
        // case play shows.
        boolean playingThisPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the bar once a second. It reposts itself only while the player is playing, so a
     * pause or stop ends the loop, and it returns at once after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * True when the player holds this same playlist by isSameAs, whether or not it is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml; any other URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Gives "audio_event": ACTIVITY_NAME "Audio" in lower case plus "_event".
     */
    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Types 1, 2 and 4 name the ringtone, notification and alarm sounds. Any other value throws
     * IllegalArgumentException, so callers must map request code 3 to type 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void refreshTrackList() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once, with this activity filling its context and listener roles;
        // later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302102));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(MODE_PRIVATE) is this activity's private file, separate from getPrefs;
        // savePlaybackState writes listIndex into the same file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved first row, or 0 when none was saved, is scrolled into view.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
            // A pending refresh starts track 0 when the player is stopped, or when it is paused on
            // a different playlist. && binds tighter than ||, so a stopped player starts even when
            // it holds this list.
            if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI after a space
     * for shareable items, and wraps a non-empty result in listening_to; an empty one gives "".
     * Title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildTrackLabel(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // Parts join with ", " inside one pair of parentheses: album "B" alone gives "Song
                // (B)", and with no parts the title stays bare.
                if (showArtist || showAlbum || showYear) {
                    title = title + " (";
                    if (showArtist) {
                        title = title + artist;
                        if (showAlbum) {
                            title = title + ", " + album;
                        }
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showAlbum) {
                        title = title + album;
                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else if (showYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // For a shareable item the URI follows the label after a space: title "Song" with
                // URI U gives "Song U". An item without a title falls back to its URI alone.
                description = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must be a ShuffleMode constant, since valueOf throws
            // IllegalArgumentException for any other. The fallbacks below are reached only when
            // getPrefs returns null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getShuffleMode, an unknown stored name throws from valueOf, and OFF is the
            // default when nothing is stored.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Named preferences read and written by the mode getters and setters. They are separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    private void setRingtoneFromTrack(int adapterPosition, int ringtoneType) {
        // Checks run in this order: mounted external storage, a playlist, a valid row with an
        // item, not a live stream, and, for type 1 only, telephony. Each failure shows its own
        // toast. On success, the item, the playlist folder and the type go to SetRingtoneService,
        // whose result broadcasts SetRingtoneReceiver is registered for.
        String storageState = Environment.getExternalStorageState();
        // A read-only mount fails this test and shows the no-storage message.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(adapterPosition)) {
                    item = playlist.getItem(adapterPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex for refreshTrackList to scroll
            // back to, or 0 when no row is fully visible. With a playlist, its playback state name
            // and current index are saved too. Nothing is saved before the layout manager exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                    return;
                }
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302102_PlaylistManager.class);
        // Unlike the in-place build in onCreate, this expander gets no resource arrays. It is
        // stored with setLoadedPlaylist, and the array ids travel to the manager as intent extras.
        // SAVE_AFTER_EXPANDING is set to true, and the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not save the list itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302102/playlist_785424_703316_302102";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio302102_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302102_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302102_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302102_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302102_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302102_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress now, or marks it to start once the menu exists.
        updateRefreshState();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // From M on, writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; earlier versions have no such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int adapterPosition) {
        // The request is remembered before the rationale is shown. OK leaves the activity for the
        // system write-settings screen for this package, and onActivityResult (request code 50)
        // needs the request to continue.
        pendingRequestCode = requestCode;
        pendingTrackIndex = adapterPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    // Only the positive button keeps the request pending.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void requestStoragePermission(final int requestCode, final int adapterPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = adapterPosition;
        // With storage access already granted, the request runs at once (code 3 becomes alarm type
        // 4) and the pending fields are cleared. Otherwise the platform is asked, through a
        // rationale dialog when it says one should be shown. The answer arrives in
        // onRequestPermissionsResult with the ringtone request code as its request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale's OK asks the platform with pendingRequestCode,
                                // the value stored when this method began.
                                ActivityCompat.requestPermissions(Audio302102.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(adapterPosition, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(adapterPosition, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(adapterPosition, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its button argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the refresh item exists the call on it runs now and nothing stays pending; otherwise
     * startProgressWhenReady marks that onCreateOptionsMenu should start it.
     */
    private void updateRefreshState() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh action view, if there is one, and drops a pending start, so a later
     * menu creation does not restart the progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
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
     * Handles the manager's results. PLAYLIST_LOADED installs the loaded list and
     * PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_EXPANDED installs the expanded list and
     * ends the refresh progress. ERROR ends the progress only for ERROR_EXPANDING, and
     * PLAYLIST_SAVED gets no handling.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player's list with the
                // old one. It is true when the connected player had no list or held the old list;
                // in that case the new list is handed to the player after the sync.
                boolean samePlayerPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded list carries, so the user's
                // current shuffle and repeat settings survive a reload.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio302102_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Syncing first lets the new list take the player's current track index before
                    // the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The installed list, with its new modes, is written back through the manager.
                    savePlaylistState();

                    if (samePlayerPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed for the new list, and the time label blinks again
                    // if the player is paused on it.
                    setupSeekBar();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED is answered with a full expansion request.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Installs the list as for PLAYLIST_LOADED, but does not write it back and does
                // not refresh the seek bar or the blinker.
                boolean samePlayerPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio302102_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlayerPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends even when the manager delivered no list.
                stopRefreshAnimation();
            } else if (!"com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a STATUS name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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

    /**
     * Follows the player's broadcasts and ignores all of them while the player holds a different
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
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

                // Playing, Preparing and Stopped stop the blinker and leave the label visible,
                // while Paused starts it. Stopped and Preparing reset the bar and the label to
                // zero, and Stopped blanks the title unless it shows no_track. Rows are redrawn
                // after any known state.
                switch (state) {
                    case Playing:
                        setupSeekBar();
                        updateTransportButtons(true);
                        // The label is made visible when the blinker stops, so it does not stay
                        // in the hidden phase.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateTransportButtons(false);
                        // On pause the blinker starts.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateTransportButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the bar and label only once setupSeekBar has found the bar; a
            // missing extra reads as 0.
            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the player is stopped
                // blanks the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changes cause no update here.
            if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title; a missing message leaves it unchanged.
            if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache entries in line with the playlist and the player on a background thread,
     * reading the activity's fields directly. activity must be assigned before execute.
     * doInBackground returns true when any entry changed, and onPostExecute then redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302102 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so every entry is judged against the cache and download
                // availability at the start.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean queueAvailable = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The current track matters only when the player holds this playlist.
                    // Otherwise every entry marked playing or streaming is reset.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.matches(currentTrack);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A downloaded entry whose file can no longer be used is marked as not downloaded.
                            if (cacheItem.downloaded && !(cacheAvailable && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }

                            com.valmelia.wsfdffghhfff.CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads resume only when downloading is allowed, and only
                            // for cacheable items that are not live streams. Entries marked
                            // playing or streaming for any track other than the player's current
                            // one are set to STOPPED.
                            if (queueAvailable && state == com.valmelia.wsfdffghhfff.CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((state == com.valmelia.wsfdffghhfff.CacheItem.CacheState.PLAYING ||
                                    state == com.valmelia.wsfdffghhfff.CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, com.valmelia.wsfdffghhfff.CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other player state leaves the entry as
                        // it is and moves on to the next item.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            com.valmelia.wsfdffghhfff.CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = com.valmelia.wsfdffghhfff.CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = com.valmelia.wsfdffghhfff.CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = com.valmelia.wsfdffghhfff.CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            updated = true;
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                                && !(cacheAvailable && activity.isCachedFilePresent(uri))) {
                            activity.audioCacheService.setDownloaded(uri, false);
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
