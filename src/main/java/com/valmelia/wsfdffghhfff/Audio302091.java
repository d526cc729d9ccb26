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
 * The screen listens to its own control buttons through onClick, and to row taps and row
 * long-presses coming from PlaylistAdapter through onItemClick and onCreateContextMenu.
 */
public class Audio302091 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when a real background colour arrives, and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is missing, saved in
     * the bundle, and compared with the no_track string to decide whether a Stopped state blanks
     * the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels and clears this task so that no background pass keeps running after the
     * screen stops.
     */
    private Audio302091.PlaylistCacheTask cacheTask;

    /**
     * Inflated by onCreateDialog for the track info dialog and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll view's offset while the dialog is up.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and re-applied in
     * onPrepareDialog, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The track* strings hold what the info dialog shows. showTrackInfo sets them, the bundle
     * carries them, and onPrepareDialog hides every section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog opens, and a
     * non-null value in the saved bundle marks a fetch that was still running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a stream uri in isNewHtml. A match makes onPrepareDialog show the stream's
     * info at once instead of starting a fetch. It is volatile, so reads here see writes made on
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or by cancel. It is saved
     * so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * list is loaded from, and saved to, Audio302091_playlist.json instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and then clears
     * the flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh entry of the options menu. It is null until onCreateOptionsMenu keeps it, and
     * also when needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed, so that
     * onCreateOptionsMenu can show it later. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It follows playlistExpandable in onCreate
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound becomes true only when onServiceConnected runs. serviceStarted becomes true as
     * soon as a bind is requested in onStart or playTrack, and onStop uses it to decide whether to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Player binding. On connect it reconciles this screen's list with the one the service already
     * holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and this screen calls the
            // service directly through it afterwards.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is assigned, because updateSeekBar disables the bar when the
            // service is still null.
            updateSeekBar();

            // A paused service makes the current time blink.
            if  (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Three cases. If the service has no list or an empty one, it takes ours without
            // auto-starting. If its list isSameAs ours, the screen adopts the service's instance
            // so both share one current index and state. Otherwise the service keeps playing its
            // other list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();

                if (servicePl == null || servicePl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePl)) {
                    playlist = servicePl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter must point at the adopted instance, or its rows would show the
                    // old copy's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePl);
                }

                // A refresh asked for before the service was bound is carried out here, once the
                // list has been handed over.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons follow the stored preferences, not whatever modes the service list had.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoadTask cacheLoader;

    /**
     * Cache binding. Once connected, the service works on this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the record file belonging to this screen, so download
            // states of other screens are not mixed in.
            cacheService.switchCache("Audio302091_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheLoader here means no loader is held against a lost connection.
            cacheLoader = null;
        }
    };
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkOn = false;

    // Toggles the current time text on and off.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public final void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    }});

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    /**
     * -1 means no station chosen yet, and onCreate replaces it with StationNames.getDefaultId. The
     * station name is used as the fallback share text.
     */
    int stationId = -1;
    /**
     * pendingRequestCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition the row. They carry a save request through the permission and write-settings
     * dialogs, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder values. applyColors replaces both before any control is tinted.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int rotation = -1;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created while the activity is constructed, so it posts onto the main thread. Fetch callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Turns service broadcasts into control updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a list other than this screen's are dropped, so another screen's
            // playback never moves these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState state;
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing. Both end handling here.
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }

                switch (state) {
                    // Preparing: shows the new title, shows the pause button at once, stops any
                    // blinking and resets the seek bar and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Switch to the expected button immediately instead
                        // of waiting for the state change event.
                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast arriving later looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Once the title is the no_track text it stays, and any other title is
                        // blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updateSeekBar picks up the new duration and position and schedules
                    // progressUpdater.
                    case Playing:
                        updateSeekBar();

                        // Switch to the expected button immediately instead
                        // of waiting for the state change event.
                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: shows the play button and makes the current time blink until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row's playing or paused
                // marker matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar's maximum, which updateSeekBar
                // sets from getDuration. A missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Registered in onStart for the ringtone service's success and error actions. Neither action
     * changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts. PLAYLIST_SAVED is
     * registered in onStart but matches no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This test must run before `playlist` is replaced below, because it
                // compares the service's list with the list this screen held until now. If the
                // service has no list, or is still on that old list, the freshly loaded one is
                // handed over.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences before the swap, so the list read from disk
                // takes the user's current shuffle and repeat settings rather than the ones saved
                // in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the list it read in a static slot. A null slot means nothing
                // usable was loaded, and the screen keeps its current list.
                Playlist playlistFromDisk = Audio302091_PlaylistManager.getCurrentPlaylist();

                if (playlistFromDisk != null) {
                    playlist = playlistFromDisk;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updatePlaylist runs after `playlist` has been replaced, so its comparison
                    // against the field sees the new list.
                    updatePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time text goes back to blinking
                    // after the refresh.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the list is rebuilt from resources.
                // That expansion later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio302091_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is collapsed even when no expanded list was found.
                hideRefreshAction();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus. Only a failed expansion changes the UI, by stopping the
                    // refresh spinner. Load and save failures are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302091_activity_title);

        // The control bar comes from a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View rootView = stub.inflate();

            if (rootView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so that updatePlayControls can swap their
        // visibility without looking them up again. The other buttons only need their click
        // listener.
        if (playButton == null)
		    playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // No null check here, so the layout must contain R.id.recycler. setHasFixedSize tells the
        // RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id kept from earlier wins. Only -1 takes the default.
        if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;

        // The bundle keys match those written in onSaveInstanceState. gettingTrackInfo is true
        // when the info dialog was open or a metadata fetch was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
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

            // The restored status goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		pendingRefresh = false;

        // When the manager is already loading or expanding, no new request is sent, and its
        // broadcast finishes the job later.
        if (!Audio302091_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302091_track_types,
                    R.array.Audio302091_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally passes a maximum age of one day (86400000 ms). It passes 0 when the
                // info dialog was open or a fetch was pending. The manager alone interprets the
                // value.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built right here from the four resource
                // arrays, with the shuffle and repeat modes taken from preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio302091/" + "playlist_785424_703316_302091";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio302091_track_files,
                        R.array.Audio302091_track_titles,
                        R.array.Audio302091_track_descriptions,
                        R.array.Audio302091_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                refreshTrackList();
            }
		}
		else {
            // On a fresh start the flags are computed. After recreation they were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
						R.array.Audio302091_track_types,
						R.array.Audio302091_track_files);
				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}

            // An expansion still running keeps its spinner visible across recreation.
            if (Audio302091_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The rotation is saved in a field. It is read again only if some other code uses it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
			int rotation = display.getRotation();
			this.rotation = rotation;
		}

    	// -1 selects the colours of the toolbar theme.
    	applyColors(-1);
    }

	/**
	 * A colour of -1 takes the accent from the toolbar theme's primary colour. Any other value is
	 * used as given, so an opaque white argument, which is also -1 as an int, takes the theme path
	 * as well. The transport buttons and the texts get the accent. The shuffle and repeat
	 * indicators get the inactive colour, and updateShuffleIcon and updateRepeatIcon later
	 * recolour them by mode.
	 */
	private void applyColors(int color) {
		if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
		}
        else {
            accentColor = color;
		}

    	// When the theme attribute cannot be resolved, the inactive colour falls back to the
    	// accent itself.
    	inactiveColor = accentColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
    	if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    	if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTitle = (TextView) findViewById(R.id.track_title);
    	if (songTitle != null) {
			songTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
    	if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
    	if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
    	if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

        TextView totalTime = (TextView) findViewById(R.id.time_total);
    	if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * A named file, unlike the per-activity getPreferences file. It holds the shuffle and repeat
	 * modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read at each start, so a player type changed elsewhere takes effect the next time the
		// screen shows.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags guard the bind, so a second onStart without an onStop cannot bind twice. The
		// player binding also carries the START action and a player type extra.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// Bound together with the player, and onStop unbinds the two together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so every start registers it exactly once.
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start audioService is usually still null, so the seek bar stays disabled
		// until onServiceConnected calls this again.
		updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is in the middle
        // of saving or expanding.
        if (playlistExpandable) {
            if (!Audio302091_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stopping the blinker can leave the time hidden, so the view is set back to VISIBLE.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Unbinding does not call onServiceDisconnected, so serviceBound is cleared by hand here.
        if (serviceStarted) {
            unbindService(playerConnection);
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
	
		if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after a restart. A null titleView also makes updateSeekBar
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writing the pending item lets the recreated screen restart the fetch when its progress
        // dialog is restored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while it is showing. Otherwise the bundle keeps
        // the default 0 that onCreate reads.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    protected void onRestart() {
        super.onRestart();

        // Brings an expandable list up to date with the manager's stored status: EXPANDED expands
        // the resources again, SAVED reloads the file with a one-day maximum age. Any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio302091_PlaylistManager.getStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, playback state and current track before the screen may
        // be destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a fetch that is still running, so its callback finds no task and no pending
        // item.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
		audioService = null;
    }

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * A background of -1 means no colour was supplied, and the bar keeps its own background. The
     * foreground goes to applyColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(foregroundColor);
    }

    /**
     * Accepts only 1, 2 and 4, giving the ringtone, notification sound and alarm sound labels. Any
     * other value throws IllegalArgumentException, so callers convert menu group 3 to 4 before
     * calling.
     */
    private String ringtoneTypeName(int type) {
        int messageResId;

        switch (type) {
            case 1: messageResId = R.string.ringtone;           break;
            case 2: messageResId = R.string.notification_sound; break;
            case 4: messageResId = R.string.alarm_sound;        break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageResId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, the row valid, the
     * item not a live stream, and no ringtone (type 1) on a device without telephony. Each failure
     * shows a toast and sends nothing. On success, SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void saveRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String messageFormat = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast message = Toast.makeText(this, messageFormat, Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast message = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast message = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    message.show();
                }
            }
            else {
                Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show();
            }
        }
        else {
            String messageFormat = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast message = Toast.makeText(this, messageFormat, Toast.LENGTH_LONG);
            message.show();
        }
    }

    /**
     * Records the request first, so the permission callback and the rationale dialog can finish
     * it. With permission already granted it saves at once and maps menu group 3 to sound type 4.
     */
    private void saveWithPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only on OK. Cancel or dismissal drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio302091.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The request code is the menu group, and onRequestPermissionsResult switches on
                // it. The row position is recovered from pendingPosition, not from the
                // callback.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    saveRingtone(position, 1);
                    break;

                case 2:
                    saveRingtone(position, 2);
                    break;

                case 3:
                    saveRingtone(position, 4);
                    break;

                default:
                    break;
            }
            // The request is finished at this point, so nothing stays pending for a later
            // callback.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a row that has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone cannot be set on a device without telephony, so the entry is left out there.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the row position that onCreateContextMenu stored. An id of -1 goes
	    // straight to super.
	    final int itemId = item.getItemId();
        Intent intent;

	    if (itemId != -1) {
	        switch (item.getGroupId()) {
	        	case 1:
	            case 2:
	            case 3:
                    // Each entry's enabled flag is checked again, and a disabled one falls out of
                    // the switch and is still reported as handled.
                    if (item.getGroupId() == 1 && !ringtoneEnabled) {
                        break;
                    }
                    if (item.getGroupId() == 2 && !notificationEnabled) {
                        break;
                    }
                    if (item.getGroupId() == 3 && !alarmEnabled) {
                        break;
                    }

		        	// Setting a sound needs the system write-settings right. Without it the user
		        	// is sent to the settings screen first, and onActivityResult resumes the
		        	// request from pendingRequestCode and pendingPosition.
		        	if (canWriteSettings()) {
                        saveWithPermission(item.getGroupId(), itemId);
                    }
                    else {
                        requestWriteSettings(item.getGroupId(), itemId);
                    }
                    return true;

                // Shares a description of the row's track. An empty description falls back to the
                // listening_to text with the station's name.
                case 4:
                    if (!shareEnabled) {
                        break;
                    }

                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0)
                                description = (getString(R.string.listening_to, StationNames.getName(this, stationId)));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    break;

                // Stores the row's item and opens the progress dialog. Its onPrepareDialog starts
                // the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Downloads the track and plays it afterwards. The bound service is called
                // directly, and without a binding a DOWNLOAD intent starts the service instead.
                // Live streams and items that are not cacheable are skipped.
                case 11: // "Download" menu item is tapped
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Same as the previous case, but with autoplay off.
                case 12: // "Download without playing" menu item is tapped
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                // Needs a bound cache service. Without one the tap does nothing.
                case 13: // "Cancel download" menu item is tapped
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case 14: // "Play" menu item is tapped
                case 15:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pauses only when the service plays this screen's list and the row is its current
                // track. Otherwise the tap is ignored.
                case 16: // "Pause" menu item is tapped
                {
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSameAs(audioService.getPlaylist());

                        if (current && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Stops under the same conditions as the pause entry.
                case 17: // "Stop" menu item is tapped
                {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                        if (isCurrent && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // For the current track the service seeks to 0 and the cached progress is reset.
                // For any other row only the cached progress is reset, and only when the cache
                // service is bound. The rows are redrawn after either change.
                case 18: // "Seek to beginning" menu item is tapped
                {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean listUpdated = false;

                        if (isCurrent && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String key = playlist.getUri(itemId);
                                cacheService.setProgress(key, 0);
                            }

                            listUpdated = true;
                        }
                        else if (cacheService != null) {
                            String key = playlist.getUri(itemId);
                            cacheService.setProgress(key, 0);
                            listUpdated = true;
                        }

                        if (listUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // there is no binding.
                case 19: // "Remove download" menu item is tapped
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
	        }

            // Reached when a case breaks out of the switch, for example a disabled entry or a
            // share without a target item, and the item is still reported as handled.
            return true;
	    }

        return super.onContextItemSelected(item);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(checkedMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode without a case, checks the off entry.
                int checkedMenuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:  checkedMenuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkedMenuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = repeatSubMenu.findItem(checkedMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            // Shows a toast and does not move the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio302091.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stores the current scroll and track, then rebuilds the list from resources through
            // the manager, with the spinner shown.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // While the service has a prepared track, the text is listening_to plus the
            // now-playing title, followed by the uri when the item is shareable. Otherwise this
            // list's current item is described. An empty result falls back to the station name.
            case R.id.share:
            {
                String currentSong = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && (!nowPlayingText.equals(getString(R.string.no_track))))  {
                        currentSong = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (currentSong.length() > 0)
                            currentSong += " ";
                        currentSong += (audioItem.uri);
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        currentSong = describeItem(audioItem);
                    }
                }

                if (currentSong.length() == 0) {
                    currentSong = (getString(R.string.listening_to, StationNames.getName(this, stationId)));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentSong);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Expands the refresh item's action view to show progress. When the menu does not exist yet,
     * startProgressWhenReady stays true so onCreateOptionsMenu can show it later. With the item
     * present it becomes false.
     */
    @SuppressWarnings("deprecation")
    private void showRefreshAction() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the spinner and drops any spinner still waiting for the menu.
     */
    @SuppressWarnings("deprecation")
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int resId = v.getId();
        Intent intent;

        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // With no playlist the service is still sent TRACK_INDEX 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (resId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (resId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (resId == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            message.show();
        }
        else if (resId == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            Toast message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            message.show();
        }
        else if (resId == R.id.indicator_shuffle) {
            // The shuffle button toggles. Any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK:  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));   break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF       , getString(R.string.repeat_is_off));       break;
                default: break;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, "a" against null
     * gives true, "a" against "a" gives false, and a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * May be called off the main thread by a fetch callback, so the task fields are cleared at
     * once and all view work is posted to the handler. The info dialog opens only after the
     * progress dialog is removed.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() { @Override public final void run() {
                removeDialog(3);

                String shoutcastText = "";

                // A result other than the empty() value adds the stream's song line to the title
                // and builds the online or offline, listener and bitrate block. For example, item
                // title "Radio" with song "X" gives "Radio", a blank line, then "X".
                if (result != null && result != DownloadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    trackTitle = result.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;

                    // A non-zero status selects the online text, and 0 the offline one.
                    StringBuilder details = new StringBuilder(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    details.append(lineSeparator);
                    details.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                    details.append(lineSeparator);
                    details.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                    details.append(lineSeparator);
                    details.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                    details.append(lineSeparator);
                    details.append(getString(R.string.metadata_bitrate, result.bitrate));

                    shoutcastText = details.toString();
                }
                else {
                    trackTitle = item.title;
                }

                trackShoutcast = shoutcastText;
                // Artist, album and year are always blanked here, so those sections of the dialog
                // stay hidden for a fetched track.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.uri);
            }});
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. Cancelling the dialog
     * goes through the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending save, then asks the user to open the system screen that grants
     * write-settings to this package. onActivityResult picks up the result under request code 50.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android 6.0 the right comes with installation, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent dataIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    saveWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, result, dataIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops a running fetch and drops its item. With no task
                // running, the spinner is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier could be clamped to the old content height.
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
                break;

            case 3:
                // Reopening the spinner without an item, for example after a recreation where none
                // was saved, posts the error task instead of fetching.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio302091TrackInfoErrorTask(this));
                    }
                    break;
                }

                final AudioItem item = pendingItem;

                // A live stream whose uri equals lastBadHtml opens the dialog with the empty
                // result and no network request. Any other stream starts a MetadataFetchTask on
                // its uri.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        pendingItem = item;
                        Audio302091TrackDownloadListener callback = new Audio302091TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                } else {
                    pendingItem = item;
                    Audio302091TrackInfoLoadedCallback callback = new Audio302091TrackInfoLoadedCallback(this, item);
                    // Bundled tracks are read through an asset file descriptor. The playlist
                    // folder is prefixed when non-empty, so folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        metadataTask = task;

                        try {
                            String uri = item.uri;

                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, DownloadResult.empty());
                                }});
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by a RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Background pass that brings the cache records into line with the list: downloaded files that
     * are gone lose their mark, queued items start downloading when allowed, and playing,
     * streaming or paused marks move to the service's current item. The `activity` field must be
     * set before execute. onPostExecute redraws the rows when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio302091 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read once for the whole pass.
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is false, so the later
                    // isCurrent && matchFound test fails for every row.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String mediaUri = audioItem.uri;
                        boolean matchFound = audioItem.matches(currentItem);

                        if (activity.cacheService.hasItem(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(mediaUri);

                            // A downloaded file stays marked only while storage is mounted and it still exists.
                            if (cacheItem.downloaded && !(storageReady && activity.cacheFileExists(mediaUri))) {
                                activity.cacheService.setDownloaded(mediaUri, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With downloads allowed, a queued record starts downloading, without
                            // autoplay, when the item is cacheable and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                boolean startDownload = audioItem.isCacheable() && !audioItem.type.isLiveStream();

                                if (startDownload) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else {
                                // A record still marked playing or streaming that is not the
                                // service's current item is set to STOPPED.
                                boolean markedPlaying =    (cacheState == CacheItem.CacheState.PLAYING) ||
                                                          (cacheState == CacheItem.CacheState.STREAMING);

                                if (markedPlaying && (!isCurrent || !matchFound)) {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (isCurrent && matchFound) {
                            CacheItem.CacheState state;

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other service state the record
                            // is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.cacheService.setStatus(mediaUri, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks are checked.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;

                            if (activity.cacheService.hasItem(mediaUri)
                                    && activity.cacheService.getItem(mediaUri).downloaded
                                    && !(storageReady && activity.cacheFileExists(mediaUri))) {
                                activity.cacheService.setDownloaded(mediaUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object value) {
            boolean changed = ((Boolean)value).booleanValue();

            // A cancelled pass leaves the rows as they are.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null or empty uri or an unbound cache service. Otherwise it checks the file at
     * the path the cache service reports.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the manager to read Audio302091_playlist.json. It answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.LOAD", null, this, Audio302091_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302091_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Moves the local current index first, so the row shows as selected even when nothing can
     * play. Playback starts only when the adapter has an item at that position and a service is
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            // Without a live connection the play intent itself is used to bind, and
            // onServiceConnected later refreshes the controls.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Looks up the bar on every call, because onStop nulls the field. While the service does not
     * hold this list the bar is disabled and nothing else changes. Once the track is prepared, the
     * maximum, position, both time texts and the title are set, and a one-second progressUpdater
     * tick is scheduled while playing.
     */
    private void updateSeekBar() {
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
            seekBar.setMax(audioService.getDuration());

            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
			}

            int pos = audioService.getPosition();
            String posMessage;
            // A position of -1 is shown as 0 and "0:00". A duration of -1 likewise shows "0:00" as
            // the total.
            if (pos != -1) {
                seekBar.setProgress(pos);
                posMessage = TimeFormatter.format(pos);
            }
            else {
                seekBar.setProgress(0);
                posMessage = "0:00";
            }
            setCurrentTime(posMessage);

            String totalMessage;
            int duration = audioService.getDuration();
            if (duration != -1) {
                totalMessage = TimeFormatter.format(duration);
            }
            else {
                totalMessage = "0:00";
            }
            setTotalTime(totalMessage);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it plays this list. The time text follows the
        // thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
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

        // Runs on every call that reaches this point, including before the track is prepared.
        boolean isPlaying = audioService.isPlaying();
        updatePlayControls(isPlaying);
    }

    /**
     * The view is looked up once and kept. Calls made before the layout has the view do nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this list, and the
     * play button shows otherwise, so exactly one of the two is visible whenever both are found.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPauseButton;

        if (isPlaying && isPlaylistPlaying()) {
            showPauseButton = true;
        }
        else {
            showPauseButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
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
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored even when no title view is found, so it is saved in the bundle and can be
     * shown once the view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Changes the mode on the local list and on the service's list. The service list is shuffled
     * only when its order differs from the local one (or there is no local list), so a list shared
     * by both is not shuffled twice. The mode is committed under PLAYLIST_MODE, and a non-empty
     * message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePl = audioService != null ? audioService.getPlaylist() : null;

        if (servicePl != null) {
            servicePl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePl.hasSameOrder(playlist) : true) {
                    servicePl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent colour. Every other mode sets the plain shuffle
     * icon and the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Passes the mode to the service through its setter and sets it on the local list. It then
     * updates the icon, commits the mode under REPEAT_MODE and shows the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the accent
     * colour, and OFF or any other mode with the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Puts the list into the manager's static slot before starting the SAVE action for
     * Audio302091_playlist.json, so the list is already there when the action is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.SAVE", null, this, Audio302091_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302091_playlist.json");
        Audio302091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its list. It then scrolls to the
     * row stored by savePlaybackState. A pending refresh plays track 0 when the service is
     * stopped, or paused on a different list, and the flag is cleared either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist,
					R.layout.audio_list_row_audio302091));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The per-activity preference file, separate from getPrefs, where savePlaybackState writes
        // listIndex.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean matches = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Puts a bare list carrying the id, modes and class name into the manager's slot, and passes
     * the four resource array ids in the intent. The manager expands the list, saves it to the
     * JSON file and broadcasts PLAYLIST_EXPANDED, which collapses the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302091_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302091/" + "playlist_785424_703316_302091";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio302091_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302091_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302091_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302091_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302091_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302091_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The key test in this screen. It is true when the service holds this screen's list by
     * isSameAs, whether or not audio is actually playing at the moment.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // If the service is on some other list, it is updated only when that list matches
                // the new one. Otherwise the service keeps playing its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's current track selected in the new list. Example: the
                    // service's index 3 does not point at the playing item X in `newPlaylist`, and
                    // X sits at 5 in `newPlaylist`, so `newPlaylist` gets index 5. The lookup tries
                    // the item first, then its uri.
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new list takes over the service's playback state. This runs whenever the
                // service had a list and the early return above was not taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is missing. valueOf throws for an unknown
     * name and never returns null, so the fallback chain below runs only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Writes listIndex, the first fully visible row or 0 when none is, into the per-activity
     * preferences. With a playlist, its playback state name and current index are written too.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        // Remember our location so that we can restore it later.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
            pos = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", pos);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)", followed by " " and the
     * uri when playable. With no title, the uri alone is used. A non-empty result is wrapped in the
     * listening_to text, otherwise an empty string is returned.
     */
    private String describeItem(AudioItem item) {
        String itemTitle = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String fullTitle;

                if (!hasArtist && !hasAlbum && !hasYear) {
                    fullTitle = item.title;
                }
                else {
                    // Only the parts that are present go inside the brackets, separated by commas.
                    // For example, album "B" and year "2001" without an artist give "Song (B,
                    // 2001)".
                    fullTitle = item.title + " (";

                    if (hasArtist) {
                        fullTitle += artist;

                        if (hasAlbum)
                            fullTitle += ", " + album;

                        if (hasYear)
                            fullTitle += ", " + year;
                    }
                    else if (hasAlbum) {
                        fullTitle += album;

                        if (hasYear)
                            fullTitle += ", " + year;
                    }
                    else if (hasYear)
                        fullTitle += year;

                    fullTitle += ")";
                }

                if (item.isShareable()) {
                    if (fullTitle.length() > 0)
                        fullTitle += " ";
                    fullTitle = fullTitle + item.uri;
                }

                itemTitle = fullTitle;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemTitle = item.uri;
            }
        }

        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * One Toast is created and then reused: setText and show replace its text instead of building
     * a new toast per message. Null or empty messages are ignored.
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

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio302091_activity_title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Refreshes the bar and the time text, then schedules itself again in 1000 ms while the
	 * service is playing. The loop ends once playback stops, the service is released or onStop
	 * nulls seekBar. A position of -1 is handed to the bar, which keeps its progress within its
	 * range, and the time reads "0:00".
	 */
	private Runnable progressUpdater = new Runnable() { @Override public final void run() {
        if (audioService == null || seekBar == null) {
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
            seekBar.postDelayed(progressUpdater, 1000);
        }
    }};

}
