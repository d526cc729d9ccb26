/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending action
 * Intents to a bound AudioService, while a bound AudioCacheService tracks downloads for the same
 * rows. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the Audio302103_PlaylistManager service, whose broadcasts replace the playlist
 * field. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Player broadcasts drive the seek bar, title and play/pause buttons, and the
 * shuffle and repeat modes persist in SharedPreferences. Row context menus lead to sharing, cache
 * actions, a track info dialog and a permission flow for setting sounds.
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
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item click
 * and context menu listener, so row taps and long presses come back into onItemClick and
 * onCreateContextMenu here.
 */
public class Audio302103 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Action codes for the ringtone flow. Each is stored in pendingRequestCode, passed as the
     * request code to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult. requestStoragePermission tests the same values as the literals
     * 1, 2 and 3, so these must keep those values.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 3;
    /**
     * Request code for the system write-settings screen started in requestSettingsPermission;
     * onActivityResult recognises the return by this value.
     */
    private static final int ACTION_GRANT_PERMISSION = 50;

    /**
     * The action and row waiting on a permission answer; -1 in either means nothing is pending.
     * Both are set before any dialog or permission request, and both are reset to -1 on refusal,
     * on cancel or once the result has been handled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the active controls. The starting value is replaced by applyToolbarTheme, which
     * onCreate calls, and replaced again when the toolbar swatch arrives.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive indicators such as shuffle off or repeat off; applyToolbarTheme derives it
     * from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int displayRotation = -1;

    // Data
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * reports in. onStart binds only when both are false, so a second onStart before the callback
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stays -1 until onCreate fills in the default station id; it is only read for the fallback
     * share text naming the station.
     */
    int stationId = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When true, the next refreshList or player connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Switches for the context menu entries. Each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The refresh menu item while the options menu holds it. It is null before the menu is created
     * or when the refresh action was removed, and in that case updateRefreshMenu only records a
     * flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog (id 2) is open. It is saved with the instance state so the
     * dialog can be rebuilt, and while it is set onCreate passes an age of 0 to loadPlaylist
     * instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused, so quick repeated mode changes replace the text being shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Last text put into the title view. It is kept so it can be saved and shown again after
     * recreation, and the receiver compares it with the no_track string.
     */
    private String statusText;

    /**
     * startProgressWhenReady records that the refresh animation was asked for before
     * refreshMenuItem existed, and onCreateOptionsMenu starts it once the item is inflated.
     * needRefreshAction decides whether the refresh item stays in the menu. playlistExpandable
     * decides whether the playlist goes through the manager service.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private boolean retainedInstance;

    // true while the current time is hidden by the blink effect
    private boolean blinkHidden = false;

    /**
     * Created together with the activity, so posted work runs on the thread that created it; the
     * track info callbacks post here before they touch any dialog.
     */
    private final Handler handler = new Handler();

    /**
     * Cancels a track info fetch that is still running and drops the item it was for, so no result
     * is applied to a destroyed activity. The service binding itself is released in onStop; here
     * only the reference is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302103_activity_title);

        // The music controls are inflated into the stub before any findViewById below, because the
        // play, pause, prev, next and indicator buttons live in that layout. If inflation yields
        // no view, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility on every state change.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Prev, next, shuffle and repeat are not kept in fields; applyToolbarTheme and the
        // indicator updaters look them up again by id each time.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, which matters
        // because notifyDataSetChanged is called on many state changes here.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so this picks the default station on each creation.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // read previous state
        boolean trackInfoPending;
        // trackInfoPending is true if the track info dialog was showing or a track info fetch
        // was in progress when the state was saved.
        if (savedInstanceState != null) {
            // Restores the track info and refresh state written by onSaveInstanceState. Each key
            // must match the one used there exactly, including "LastBad7Html" and
            // "StartProgressWhenActionReady".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown at once, so the title is not blank until the service
            // reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The next step depends on the manager service. While it is loading or expanding, no new
        // request is started, and its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the
        // playlist once onStart has registered the receiver. Otherwise the playlist is requested
        // here or built directly.
        pendingRefresh = false;
        // set up playlist
        if (!Audio302103_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302103_track_types, R.array.Audio302103_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info pending, 24 * 60 * 60 * 1000 = 86,400,000 ms is passed as the
                // maximum age. While the info dialog or a fetch is being restored, 0 is passed
                // instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L; // 1 day
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built right here from the four resource
                // arrays, with the modes read from preferences, and it is shown without going
                // through the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio302103/playlist_785424_703316_302103";
                builder = builder.withResources(this, R.array.Audio302103_track_files,
                    R.array.Audio302103_track_titles, R.array.Audio302103_track_descriptions,
                    R.array.Audio302103_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh start, the expandable flag is worked out again so that the refresh action
            // appears. After recreation, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302103_track_types, R.array.Audio302103_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the options menu does not exist yet, this only sets startProgressWhenReady for
            // onCreateOptionsMenu to act on.
            if (Audio302103_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so the colors come from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout when the base class reports a delayed ad
        // load.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed entirely when sharing
     * is off. The refresh item is kept only when needRefreshAction is set, and a refresh that was
     * started before the menu existed is shown now through updateRefreshMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the mode stored in preferences, so the menu also
        // reflects changes made with the on-screen indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is set to false for items that the base class should also see, so those fall
        // through to super.onOptionsItemSelected. False is returned only when super also reports
        // false.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt, so refreshList can scroll
            // back to it afterwards.
            savePlaybackState();
            expandPlaylist();

            // analytics hooks, results unused
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share:
            // When the service is prepared, the text is the listening_to string with the
            // now-playing text, unless that text is empty or equals no_track, followed by a space
            // and the URI of a shareable item. For now-playing "Song" and a shareable URI
            // "song.mp3", it is the listening_to text for "Song", a space, then "song.mp3".
            // Without a prepared service, the local current item is described instead. If all of
            // this is empty, the station name is used.
            String description = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    description = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (description.length() > 0) description += " ";
                    description += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sharingIntent);
            break;
        case R.id.shuffle_mode_off:
            // The shuffle entries also go on to the base class, because handled is set to false
            // after the mode has been applied.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // The repeat entries take effect only when there is a playlist; without one they are
            // passed to the base class.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        default:
            handled = false;
            break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the player with the START action and player type 0, and binds the cache service in the
     * same step; onStop releases both together. Each receiver is registered only while its field
     * is null, and onStop sets those fields back to null, so no receiver is registered twice. The
     * bindSeekBar call at the end can only show a state if audioService is already set;
     * onServiceConnected calls it again once the binding is up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        bindSeekBar();
    }

    /**
     * The scroll position, playback state and current track are written to preferences each time
     * the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so that onCreate can tell a fetch was in progress.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is open;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // This is saved under a key name that differs from the field name, and onCreate reads it
        // back under that same key.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change, and reset in onPause.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio302103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache refresh task; its loop checks isCancelled before each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together. The flags are
        // reset so that the next onStart binds again.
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

        // The blink may have left the time hidden, so the time view is made visible again.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clearing these forces fresh lookups. With trackTitleView null, bindSeekBar takes the
        // title from the service again. With seekBar null, progressUpdater stops rescheduling
        // itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's last status decides what to redo. EXPANDED
        // starts a new expansion, and SAVED reloads the file with a one-day (86,400,000 ms) age
        // limit; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio302103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Hands the local playlist to the service and asks it to play from the playlist's
            // current index, or from 0 when there is no playlist; startIndex is set to 0 first.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // If the service is playing this playlist, the service moves to the previous track
            // itself. Otherwise only the local cursor moves, and the rows are redrawn to show the
            // new current row.
            case R.id.prev:
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio302103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio302103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
            // new state.
            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    // Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS, then
                    // back to OFF.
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
                    default:
                        break;
                    }
                }
                break;
            }
        }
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

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        // -1 means no toolbar color was found. The controls' background is then left as it is, but
        // the control tint is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (pos < 0)
            return;

        playTrack(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info), and its item id is the row position, which onContextItemSelected reads back. An
     * invalid position leaves the menu empty, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 means the item is
        // not one of these entries.
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case 1:
            // Without write-settings access, the settings screen is requested first, and
            // onActivityResult then continues with the storage step for the same action and row.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(ACTION_RINGTONE, pos);
                } else {
                    requestSettingsPermission(ACTION_RINGTONE, pos);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(ACTION_NOTIFICATION, pos);
                } else {
                    requestSettingsPermission(ACTION_NOTIFICATION, pos);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(ACTION_ALARM, pos);
                } else {
                    requestSettingsPermission(ACTION_ALARM, pos);
                }
            }
            break;
        case 4:
            // Share path
            if (shareEnabled) {
                // sharingIntent stays null when the row or the playlist is missing, and a toast
                // explains the problem instead.
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        String description = describeItem(selectedItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(Audio302103.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio302103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    gettingTrackInfo = selectedItem;
                    // Showing dialog 3 starts the fetch, because onPrepareDialog reads
                    // gettingTrackInfo and launches the task for that item.
                    showDialog(3);
                }
            }
            break;
        // Downloads the row with autoplay; items that cannot be cached and live streams are
        // skipped. Without a bound cache service, the same request is sent as a DOWNLOAD Intent
        // through startService.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // The same download without autoplay. The break inside leaves the switch for items that
        // cannot be cached.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    if (!selectedItem.isCacheable() || selectedItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri, false, false);
                    } else {
                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // A download is cancelled only through the bound cache service; when it is not bound,
        // nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(pos);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current item of the playlist the service
        // holds, so a long press on another row cannot stop what is playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Restarts a row from the beginning. For the service's current row it seeks to 0 and
        // resets the cached progress; for any other row only the cached progress is set to 0. The
        // rows are redrawn only if something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean sameSource = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));
                boolean itemChanged = false;
                if (sameSource) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                    }
                    itemChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(pos), 0);
                    itemChanged = true;
                }
                if (itemChanged) {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Delete path
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    // Deletes through the bound cache service, or sends a DELETE Intent when the
                    // service is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        // Unknown groups go to the base class; every group handled here returns true.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302103_activity_title);
    }

    ////////////////////////////
    /// local functions
    ////////////////////////////

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the mode settings. It is separate from the
        // activity-private getPreferences file that holds the list position.
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallbacks below are reached only when
     * getPrefs returns null.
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
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Applies the mode to the local playlist and to the service's playlist. For SHUFFLE, the
     * service list is shuffled only when hasSameOrder says it differs from the freshly shuffled
     * local list, so a list shared by both is not shuffled twice. commit writes synchronously, so
     * getShuffleMode sees the new mode at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service and to the local playlist, then to the indicator and to
     * preferences; msg is shown as a toast if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio302103.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // setText on the single Toast replaces the message currently shown, and show()
                // then displays it.
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor to pos. Only if the adapter has an item there and a service is known
     * does it hand the playlist over and ask the service to play that index with autostart off.
     * trackTitleView is cleared so that bindSeekBar fetches the new title. If the service is not
     * bound, the same play Intent is used to bind it; otherwise the seek bar is rebound at once.
     */
    private void playTrack(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", pos);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The view is cached on its first lookup; onStop does not clear this one.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A controlColor of -1 takes the primary color from the toolbar theme; any other value is used
     * directly. The secondary color starts equal to the primary and becomes the theme's inactive
     * variant when the theme resolves. Play, pause, prev, next and the texts get the primary tint,
     * while shuffle and repeat get the secondary one, which the indicator updaters may change
     * later.
     */
    private void applyToolbarTheme(int controlColor) {
        if (controlColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.primaryColor = controlColor;
        }
        this.secondaryColor = this.primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void refreshList() {
        // set up song list
        if (recyclerView == null)
            return;
        // The adapter is created once and afterwards only given the new playlist, so the row views
        // survive a playlist swap.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio302103);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore UI state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0 if
        // none was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
        // different playlist. A playing session, or a paused one of this playlist, is left alone.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean sameSource = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameSource)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * The seek bar is enabled only when the service holds this playlist. Its maximum is the
     * duration in milliseconds and its progress is the position; -1 from either is shown as
     * "0:00". While playing, progressUpdater is posted to run one second later, and it keeps
     * rescheduling itself from there.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? formatTime(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // delay 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Changes made through setProgress in this class
                        // have fromUser false, so they do not seek back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });

                // The play/pause visibility is refreshed from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Converts milliseconds to display text through TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Shows pause only when the service is playing and holds this playlist, and shows play
     * otherwise, so exactly one of the two is visible whenever both buttons are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL and
            // any other value reset the shuffle icon and give it the inactive tint.
            switch (shuffleMode) {
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the
            // primary tint, while OFF and any other value end with the secondary one.
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // toggles the current time view while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the controls do not shift while the time
                // blinks; blinkHidden is flipped to match each tick.
                currentTimeView.setVisibility(blinkHidden ? View.VISIBLE : View.INVISIBLE);
                blinkHidden = !blinkHidden;
            }
        }
    });

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlink() {
        // The view is forced visible so that stopping in mid-blink does not leave the time hidden.
        // Nothing happens if the time view has not been looked up yet.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every 1000 ms through seekBar.postDelayed while the service reports that it is playing.
     * It stops as soon as the service is not playing, or when seekBar or audioService is null. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(formatTime(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // delay 1 second
            }
        }
    };

    /**
     * True only when a service is connected, a local playlist exists and isSameAs reports it as
     * the same as the service's playlist; many controls route to the service only in that case.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. The playback state name and current index are written only when there is a
     * playlist; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 (API 23) this check always passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the action and row first, because the answer comes back through onActivityResult,
     * which reads them. OK opens the system write-settings screen for this package with code 50,
     * and cancel or back clears the pending values.
     */
    private void requestSettingsPermission(final int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                    startActivityForResult(intent, ACTION_GRANT_PERMISSION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen, a granted permission moves on to the storage step with
     * the saved action and row, and a refusal clears them. The base class still receives every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_GRANT_PERMISSION) {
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

    /**
     * The request code is the action (1 to 3), and grantResults is empty when the request was
     * cancelled. The pending values are cleared after every result, including the default case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                               String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row here because the pending values are
                    // only cleared after the switch.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ACTION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ACTION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Takes one of three routes. If the permission is already granted, the action runs immediately
     * with pos. Otherwise a rationale dialog comes first when the system suggests one, and if not,
     * the permission is requested directly with the action as the request code.
     */
    private void requestStoragePermission(final int request, int pos) {
        pendingRequestCode = request;
        pendingTrackIndex = pos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The answer arrives in onRequestPermissionsResult. That method uses
                            // pendingTrackIndex as the row position.
                            ActivityCompat.requestPermissions(Audio302103.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            switch (request) {
            // These literals equal ACTION_RINGTONE, ACTION_NOTIFICATION and ACTION_ALARM.
            case 1:
                setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both OK and cancel, and callers tell them apart by which.
     * Dismissing the dialog without pressing a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio302103.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the item has a title, the available metadata is appended in parentheses, with artist,
     * album and year joined by ", " and empty ones skipped. Title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)", and a shareable item then gets a space and its URI. Any
     * non-empty result is wrapped in the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean noArtist = (artist == null) || (artist.length() == 0);
                boolean noAlbum = (album == null) || (album.length() == 0);
                boolean noYear = (year == null) || (year.length() == 0);

                if (!noArtist || !noAlbum || !noYear) {
                    String metadataText = "";
                    if (!noArtist) {
                        metadataText += artist;
                        if (!noAlbum) {
                            metadataText += ", " + album;
                        }
                        if (!noYear) {
                            metadataText += ", " + year;
                        }
                    } else if (!noAlbum) {
                        metadataText += album;
                        if (!noYear) {
                            metadataText +=  ", " + year;
                        }
                    } else if (!noYear) {
                        metadataText += year;
                    }
                    title += " (" + metadataText + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                description = title;
            } else {
                // Without a title, the URI is used. If the URI is empty too, the result is empty,
                // not wrapped in the listening_to text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Requires mounted external storage. Live streams are refused with a toast naming the sound
     * type. The ringtone type also needs telephony, while notification and alarm sounds do not.
     * The work itself is done by SetRingtoneService, which receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio302103.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio302103.this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio302103.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio302103.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio302103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio302103.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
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

    /**
     * The manager loads the stored JSON file and replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; on the latter, the receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.LOAD", null, this, Audio302103_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302103_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the Intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.SAVE", null, this, Audio302103_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302103_playlist.json");
        Audio302103_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Takes over the current track and state from the service's playlist when it holds the same source
    private void adoptServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the new list has the item the service
                    // is actually playing at that index. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. If nothing is playing, the
                    // index becomes -1 and the new playlist keeps its current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service index is 3 but item 3 of the new list is not the
                    // playing item. The playing item is then found by indexOf, or by its URI, at
                    // say 5, and the new list's cursor is set to 5. An index that is still -1 or
                    // out of range leaves the cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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

    /**
     * The manager's slot is primed with a playlist built without resource arrays, carrying only
     * the id, class name and modes. The resource array ids and the filename travel in the Intent,
     * and the manager is asked to save after expanding and to reply with PLAYLIST_EXPANDED. The
     * refresh animation starts now and stops on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302103_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio302103/playlist_785424_703316_302103";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio302103_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302103_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302103_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302103_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302103_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302103_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * True when url is not null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Collapses the refresh item's action view. The pending flag is cleared too, so
     * onCreateOptionsMenu does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the action view if the item exists; otherwise the request is recorded for
     * onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    ////////////////////////////
    // Service connections
    ////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef. The seek bar is bound at once,
            // and a paused service starts the blinking time.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this playlist with
                // autostart off. If the service already holds the same source, its instance
                // replaces the local one and the adapter switches to it, so the activity and the
                // service share one index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators reflect preferences, because getShuffleMode and getRepeatMode read
            // the stored values first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file before any cache call is
            // made from here.
            audioCacheService.switchCache("Audio302103_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    ////////////////////////////
    // Receiver classes
    ////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, so playback
            // started elsewhere does not change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing shows the new title and resets the time. Playing rebinds the seek bar,
                // which restarts its progress loop. Paused starts the blinking time. Stopped
                // resets the seek bar and blanks the title unless it already shows no_track. After
                // each state the rows are redrawn.
                switch (playbackState) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    bindSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is read in milliseconds, with 0 as the default.
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // replaced by an empty title, unless the current title is already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // An error message, when one is present, replaces the track title.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, takes
     * the stored modes, is reconciled with the service and is shown. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameSource is worked out before the playlist field is replaced, so it tells
                // whether the service had no playlist or held the old local one. It is only true
                // when audioService is not null, which the setPlaylist call below relies on.
                boolean sameSource = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302103_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServiceState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager at once, with
                    // the stored modes and the state adopted from the service.
                    savePlaylist();

                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Now that the new list is in place, the seek bar and the blink are brought in
                    // line with the service.
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameSource = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio302103_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptServiceState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Nothing is saved here, because the expand request already asked the manager
                    // to save afterwards.
                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops on every PLAYLIST_EXPANDED, even when no playlist
                // was returned.
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302103.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status is parsed by valueOf. Only ERROR_EXPANDING stops the refresh
                    // animation; load and save errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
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

    private class NoItemCallback implements Runnable {
        private Audio302103 owner;

        private NoItemCallback(Audio302103 owner) {
            this.owner = owner;
        }
        @Override
        public void run() {
            owner.removeDialog(3);
        }
    }

    private class AssetErrorCallback implements Runnable {
        private Audio302103 owner;
        private AudioItem item;

        private AssetErrorCallback(Audio302103 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public void run() {
            owner.removeDialog(3);
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with playback, in the background,
     * for each row of owner's playlist; owner must be set before execute. Rows marked downloaded
     * whose file is gone are unmarked, and QUEUED rows are restarted when downloads are allowed.
     * PLAYING or STREAMING marks are cleared from rows that are not the service's current item,
     * and that item gets STREAMING, PLAYING or PAUSED. Any change makes onPostExecute redraw the
     * rows.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Integer, Boolean> {
        Audio302103 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When NetworkUtils.isCacheAvailable() is false, hasFile is always false below, so every
                // downloaded entry gets marked not downloaded.
                boolean hasStorage = NetworkUtils.isCacheAvailable();
                boolean queueEnabled = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistsMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the lists differ, current is AudioItem.empty(), and every use of
                    // isMatchingItem below also requires playlistsMatch.
                    AudioItem current = playlistsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop checks isCancelled for each row, so a cancel from onStop ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isMatchingItem = item.matches(current);
                        boolean hasCacheItem = owner.audioCacheService.hasItem(uri);
                        if (hasCacheItem) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            boolean isDownloaded = cacheItem.downloaded;
                            boolean hasFile = (hasStorage && owner.audioCacheService != null
                                    && uri != null && uri.length() > 0
                                    ? new File(owner.audioCacheService.getFilePath(uri)).exists() : false);
                            if (isDownloaded && !hasFile) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // For example, take four rows where row 2 is the service's current
                            // item and streaming. A QUEUED row 0 restarts its download when
                            // downloads are allowed, a PLAYING row 1 is set to STOPPED, and row 2
                            // is set to STREAMING; the status changes set changed to true.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri, false, false);
                                }
                            } else {
                                boolean isAnimating = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                if (isAnimating && (!playlistsMatch || !isMatchingItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (playlistsMatch && isMatchingItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player, only missing files are checked and the playback
                    // marks are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean hasCacheItem = owner.audioCacheService.hasItem(uri);
                        if (hasCacheItem) {
                            boolean isDownloaded = owner.audioCacheService.getItem(uri).downloaded;
                            boolean hasFile = (hasStorage && owner.audioCacheService != null
                                    && uri != null && uri.length() > 0
                                    ? new File(owner.audioCacheService.getFilePath(uri)).exists() : false);
                            if (isDownloaded && !hasFile) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only if the task ran to the end with a change and the list
            // still exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    private CacheLoadTask cacheLoadTask;

    ///////////
    // show track info
    ///////////

    private View trackInfoView;
    /**
     * The contents of dialog 2. They are saved and restored with the instance state, so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is running or waiting
     * for dialog 3, and onCreate treats a restored non-null value as pending track info.
     */
    AudioItem gettingTrackInfo;

    /**
     * The task fetching track info; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared by isNewBadHtml with a live stream's URL. When they are equal, no metadata fetch is
     * started and an empty result is shown instead. It is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * With a result, the description follows the title after two line separators. shoutcastText then
     * holds five lines: status, current and unique listeners, peak, max and bitrate. A nonzero
     * `online` counts as online.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // For example, status 1, current 12, unique 9, peak 30, max 100 and bitrate 128 give the
        // online line, the listeners line, the peak line, the max line and the bitrate line.
        // Artist, album and year are always set to empty, so their sections are hidden in the
        // dialog.
        boolean hasResult = (result != null && result != DownloadResult.empty());
        String title;
        String shoutcastText;
        if (hasResult) {
            String lineSeparator = System.getProperty("line.separator");
            title = item.title;
            if (result.getSongTitle().length() > 0) {
                title += lineSeparator + lineSeparator + result.getSongTitle();
            }
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            title = item.title;
            shoutcastText = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item first, so a later cancel or onDestroy does not act on a
     * finished fetch. The dialog work is posted to handler, so it runs on the thread that created
     * the activity: the progress dialog is removed, the fields are filled, the scroll is reset to
     * the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called once per managed dialog id, while onPrepareDialog refreshes the dialog each time it
     * is shown. Dialog 2 keeps the inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel marks it closed. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
        case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        // Cancel does something only while a task is pending. removeDialog makes
                        // the next showDialog(3) create a new dialog, and so start a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // In dialog 2, each of the artist, album, year, shoutcast and description sections shows
        // its heading, line and text only when its value is not empty; the title falls back to
        // track_has_no_title. Dialog 3 starts the fetch for gettingTrackInfo.
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. The offset is the one saved in onSaveInstanceState, or 0
                            // after a new fetch.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            if (gettingTrackInfo != null) {
                AudioItem item = gettingTrackInfo;
                // Live streams get a metadata fetch unless their URL equals lastBadHtml, in which
                // case an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Audio302103TrackDownloadListener metadataCallback = new Audio302103TrackDownloadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    Audio302103TrackInfoLoadedCallback infoCallback = new Audio302103TrackInfoLoadedCallback(this, item);
                    // Assets are opened from the app's assets with the playlist folder in front,
                    // so folder "music" and uri "a.mp3" open "music/a.mp3". All other items are
                    // fetched by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        pendingTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                            return;
                        } catch (IOException e) {
                            // The asset could not be opened, so the pending state is cleared and
                            // the dialog shows the item's own text on the next loop pass.
                            e.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Audio302103TrackInfoFallback(this, item));
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, for example when the dialog is recreated after its fetch
                // finished, the progress dialog is dismissed with a toast.
                if (handler != null)
                    handler.post(new ToastOnFailure(this));
            }
            break;
        }
    }

    /**
     * Holds the activity weakly, so a fetch that outlives the activity does not keep it alive, and
     * a cleared owner drops the result. A non-empty error shows the item with an empty result, so
     * the dialog falls back to the item's own title and description.
     */
    static class RemoteInfoCallback {
        private WeakReference<Audio302103> ownerRef;
        private final AudioItem item;

        RemoteInfoCallback(Audio302103 owner, AudioItem item) {
            ownerRef = new WeakReference<Audio302103>(owner);
            this.item = item;
        }

        public void onTrackInfoTaskDone(DownloadResult result, String error) {
            Audio302103 owner = ownerRef.get();
            if (error != null && error.length() > 0) {
                if (owner != null)
                    owner.showTrackInfo(item, DownloadResult.empty());
            } else {
                if (owner != null)
                    owner.showTrackInfo(item, result);
            }
        }
    }

    /**
     * Handles metadata fetches the same way: an error leads to an empty result, and nothing is
     * shown once the activity is gone.
     */
    static class MetadataCallback {
        private WeakReference<Audio302103> ownerRef;
        private final AudioItem item;

        MetadataCallback(Audio302103 owner, AudioItem item) {
            ownerRef = new WeakReference<Audio302103>(owner);
            this.item = item;
        }

        public void onTrackInfoTaskDone(DownloadResult result, String error) {
            Audio302103 owner = ownerRef.get();
            if (error != null && error.length() > 0) {
                if (owner != null)
                    owner.showTrackInfo(item, DownloadResult.empty());
            } else {
                if (owner != null)
                    owner.showTrackInfo(item, result);
            }
        }
    }

}
