package com.valmelia.wsfdffghhfff;

import android.media.AudioManager;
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
 * The activity is itself the adapter's item-click and context-menu listener and the click listener
 * of every control button, so each handler below tells its sources apart by view id, menu group or
 * item id rather than by listener object.
 */
public class Audio302113 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //-- Protected and private constants -----------------------------------------------------------
    private static final String  EVENT_CATEGORY      = "Audio";

    /**
     * Every key from here down to KEY_STATUS_TEXT, except KEY_PLAYLIST_CONTENTS, names an entry of
     * the saved-instance Bundle: onSaveInstanceState writes it and onCreate reads it back, so
     * renaming a key means changing both places. KEY_GETTING_INFO_DATA is written only while an
     * info fetch is pending, and KEY_TRACK_INFO_SCROLL_Y only while the track info dialog is
     * showing; onCreate reads the scroll value with a default of 0.
     */
    private static final String  KEY_GETTING_INFO_DATA = "GettingTrackInfo";
    private static final String  KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String  KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String  KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String  KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String  KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String  KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String  KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String  KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String  KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String  KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Not a Bundle key: it becomes the id of every PlaylistExpander built here, both in the direct
     * build in onCreate and in expandPlaylist, so both paths give their lists the same id.
     */
    private static final String  KEY_PLAYLIST_CONTENTS = "Audio302113/playlist_785424_703316_302113";
    private static final String  KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String  KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String  KEY_STATUS_TEXT = "StatusText";
    /**
     * progressTicker and setupSeekBar post the next seek bar update this many milliseconds later,
     * so the bar and the position label move once a second while the service is playing.
     */
    private static final int     PROGRESS_UPDATE_INTERVAL    = 1000;  // milliseconds
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which still fits in an int, so the int product does not
     * overflow before it is widened to long. It is the max age sent to requestPlaylistLoad on a
     * normal start and from onRestart.
     */
    private static final long    MAX_EXPANDED_FRESHNESS_MS   = 24 * 60 * 60 * 1000; // 24 hours, in milliseconds

    /**
     * Ids for the managed dialogs: onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it each time showDialog shows it.
     */
    private static final int     DIALOG_TRACK_INFO = 2;
    private static final int     DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it and then resumes the stored sound request.
     */
    private static final int     WRITE_SETTINGS_REQUEST = 50;

    /**
     * Sentinel kept in displayRotation until onCreate reads the rotation of the default display.
     */
    private static final int     DISPLAY_ROTATION_UNKNOWN = -1;
    /**
     * Start value of the four context-menu flags and of shareInActionBar; these private flags are
     * only read afterwards, never reassigned.
     */
    private static final boolean ENABLED_BY_DEFAULT  = true;

    /**
     * One checker is shared by all instances of the activity; isParentReachable only delegates to
     * it with the name "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    //-- Private data ------------------------------------------------------------------------------
    int                         defaultTitleRes      = -1;
    /**
     * pendingRequestCode holds the sound type chosen in the context menu (1 ringtone, 2
     * notification, 3 alarm) and pendingTrackIndex its row, while a storage permission or
     * write-settings request is waiting for the user. A value of -1 means nothing is pending;
     * grants, denials and cancels all reset both to -1.
     */
    private int                 pendingRequestCode   = -1;
    private int                 pendingTrackIndex    = -1;
    /**
     * The trackInfo fields hold the text of the last track info dialog: setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be refilled afterwards.
     */
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    int                         trackInfoScrollY;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType          playerType            = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast: it is created lazily with empty text and given each new
     * message before show().
     */
    private Toast               toast                = null;
    /**
     * Set only when onToolbarSwatchReady receives a real color rather than -1; the music controls
     * bar is painted with it.
     */
    private int                 toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons and for the title and time texts;
     * applyThemeColors replaces this start value with the color from the toolbar theme or from the
     * swatch.
     */
    private int                 toolbarTint          = 0xdfffffff;
                                                            // Text color of the toolbar theme,
                                                            // set properly in applyThemeColors()
    private int                 accentColor          = 0xdfffffff;
    /**
     * serviceBound follows the playback connection callbacks; serviceStarted marks that a bind was
     * requested from onStart or playTrack. onStop unbinds both connections when either flag is
     * true and then clears both, so the next onStart binds again.
     */
    private boolean             serviceBound         = false;
    private boolean             serviceStarted       = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; most handlers
     * test it for null before sending intents to the service.
     */
    private AudioService        audioService;

    /**
     * Each flag decides both whether onCreateContextMenu adds the matching entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean             ringtoneInContextMenu      = ENABLED_BY_DEFAULT;
    private boolean             notificationInContextMenu  = ENABLED_BY_DEFAULT;
    private boolean             alarmInContextMenu         = ENABLED_BY_DEFAULT;
    private boolean             shareInContextMenu         = ENABLED_BY_DEFAULT;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it from the menu.
     */
    private boolean             shareInActionBar           = ENABLED_BY_DEFAULT;
    /**
     * cacheBound and cacheService follow cacheConnection. The context actions call cacheService
     * directly when it is set and otherwise send an intent to AudioCacheService.
     */
    private boolean             cacheBound                 = false;
    private AudioCacheService   cacheService;

    /**
     * Visibility toggle for the current-time label: each run of the blinker runnable shows the
     * label when this is true and hides it when false, then flips it.
     */
    private boolean             blinkOn                    = false;
    private String              statusText;             // Text last shown in the track title view
    /**
     * A non-null receiver field means that receiver is registered: onStart registers only the null
     * ones and onStop unregisters and nulls each, which keeps registration and removal paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver  playlistReceiver;

    /**
     * onStop cancels and drops syncTask; cacheLoadTask is cleared when the cache service
     * disconnects.
     */
    private CacheSyncTask       syncTask;
    private CacheLoadTask       cacheLoadTask;

    /**
     * The list this screen shows. It can be replaced by the service's own list on connect or by
     * the playlist manager's result, and it is compared by tracks (isSameAs) with the service's
     * list to decide whether the controls drive the service or only move the local cursor.
     */
    private Playlist            playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView      recyclerView;
    /**
     * Looked up only when needRefreshAction is set; while it is null, showRefreshAction cannot
     * expand it and defers through startProgress instead.
     */
    private MenuItem            refreshItem;
    /**
     * Inflated in onCreateDialog for the track info dialog and read by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View                trackInfoView;
    /**
     * True while the track info dialog is open: showTrackInfo sets it, and both OK and cancel
     * clear it. A saved true value makes onCreate request the playlist with a max age of 0.
     */
    boolean                     showingTrackInfo;
    /**
     * Set when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then shows the progress, and hideRefreshAction clears the request.
     */
    private boolean             startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it whenever the
     * track resources need expansion.
     */
    private boolean             needRefreshAction;
    private SeekBar             seekBar;
    private TextView            timeCurrentView;
    private TextView            timeTotalView;
    private TextView            trackTitleView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    /**
     * Rotation of the default display as read in onCreate, or DISPLAY_ROTATION_UNKNOWN when no
     * display was returned.
     */
    private int                 displayRotation        = DISPLAY_ROTATION_UNKNOWN;
    /**
     * Address compared by isNewHtml; it is declared volatile so a value written on one thread is
     * seen by reads on another.
     */
    volatile String             lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean             retainedInstance;
    private boolean             autoPlayPending;
    /**
     * True when the track resources have to be expanded by the playlist manager; the list then
     * arrives through its broadcasts, is saved in onStop and is reloaded or expanded again in
     * onRestart.
     */
    private boolean             playlistExpandable;
    /**
     * The item whose info the getting-info dialog is fetching. It is saved as a Parcelable, and a
     * restored non-null value marks the session as interrupted in onCreate.
     */
    AudioItem                   pendingItem;
    /**
     * The running info task; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask               infoTask;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the activity; info results, fallbacks and errors are posted through it so dialogs
     * are changed on that thread.
     */
    private final Handler       uiHandler            = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible to mark a paused track;
     * stopBlinking and onStop stop the timer and leave the label visible.
     */
    private BlinkTimer          blinker              = new BlinkTimer(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                // The label is found lazily by setCurrentTime, so a
                                                                // tick can come before it exists.
                                                                if (timeCurrentView != null) {
                                                                    timeCurrentView.setVisibility(
                                                                            blinkOn ? View.VISIBLE : View.INVISIBLE);
                                                                    blinkOn = !blinkOn;
                                                                }
                                                            }
                                                        });

    /**
     * On connect it keeps the service, re-syncs the seek bar, starts blinking if the service is
     * paused and then reconciles playlists: a non-empty service list with the same tracks is
     * adopted, an empty or absent service list is replaced by this one, and a non-empty list with
     * other tracks is left in the service untouched.
     */
    private ServiceConnection   playbackConnection   = new ServiceConnection() {
                                                            @Override
                                                            public final void onServiceConnected(ComponentName className,
                                                                    IBinder service) {
                                                                // The binder carries the service in its serviceRef
                                                                // field; the cast expects the bound service to be an
                                                                // AudioService.
                                                                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                                                                serviceBound = true;

                                                                setupSeekBar();

                                                                if (audioService.getPlaybackState() ==
                                                                        AudioService.PlaybackState.Paused) {
                                                                    startBlinking();
                                                                }

                                                                //-----------------------------------
                                                                // Connect the new playlist with the
                                                                // service, if there was an old
                                                                // playlist around.
                                                                //-----------------------------------
                                                                if ((playlist != null) && (audioService != null)) {
                                                                    Playlist serviceList = audioService.getPlaylist();

                                                                    if ((serviceList != null) &&
                                                                            (serviceList.size() != 0)) {
                                                                        //---------------------------
                                                                        // Use the service's playlist
                                                                        // if it has the same tracks
                                                                        // as this one.
                                                                        //---------------------------
                                                                        if (playlist.isSameAs(serviceList)) {
                                                                            // Adopting the service's own list object means the
                                                                            // activity and the service now move the same cursor.
                                                                            playlist          = serviceList;
                                                                            audioService.startIndex = 0;
                                                                            audioService.setAutoStart(false);

                                                                            //---------------------------
                                                                            // Make sure the adapter is
                                                                            // looking at the same list.
                                                                            //---------------------------
                                                                            PlaylistAdapter adapter =
                                                                                    (PlaylistAdapter)recyclerView.getAdapter();

                                                                            if (adapter != null) {
                                                                                adapter.setPlaylist(serviceList);
                                                                            }
                                                                        } // lists are the same track list
                                                                    } else {
                                                                        // A service without tracks takes this activity's
                                                                        // list instead.
                                                                        audioService.setPlaylist(playlist);
                                                                        audioService.startIndex = 0;
                                                                        audioService.setAutoStart(false);
                                                                    } // no serviceList

                                                                    // autoPlayPending asks for the first track once the
                                                                    // service is available; it is cleared so a later
                                                                    // reconnect does not play it again.
                                                                    if (autoPlayPending) {
                                                                        playTrack(0);
                                                                        autoPlayPending = false;
                                                                    }
                                                                }

                                                                // The shuffle and repeat icons are redrawn from
                                                                // getShuffleMode and getRepeatMode after every
                                                                // connect.
                                                                updateModeIcons();
                                                            } // onServiceConnected()

                                                            @Override
                                                            public final void onServiceDisconnected(ComponentName className) {
                                                                // Only the flag is cleared here; audioService keeps
                                                                // its reference until onDestroy.
                                                                serviceBound = false;
                                                            }
                                                        };

    /**
     * On connect it keeps the cache service and switches it to this screen's cache file,
     * Audio302113_cache.dat; on disconnect it clears cacheBound and cacheLoadTask but keeps
     * cacheService.
     */
    private ServiceConnection   cacheConnection      = new ServiceConnection() {
                                                            @Override
                                                            public final void onServiceConnected(ComponentName className,
                                                                    IBinder service) {
                                                                cacheService  = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                                                                cacheBound    = true;
                                                                cacheService.switchCache("Audio302113_cache.dat");
                                                            } // onServiceConnected()

                                                            @Override
                                                            public final void onServiceDisconnected(ComponentName className) {
                                                                cacheBound      = false;
                                                                cacheLoadTask   = null;
                                                            }
                                                        };

    /**
     * Self-reposting seek bar refresh: each run copies the service position into the bar and label
     * and schedules the next run only while the service is playing, so the loop ends by itself on
     * pause or stop and setupSeekBar starts it again.
     */
    private Runnable            progressTicker       = new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                if (audioService == null) {
                                                                    return;
                                                                }
                                                                if (seekBar != null) {
                                                                    int curPosition = audioService.getPosition();

                                                                    // A position of -1 means the service has none to
                                                                    // report; the label then reads 0:00.
                                                                    if (curPosition != -1) {
                                                                        seekBar.setProgress(curPosition);
                                                                        setCurrentTime(TimeFormatter.format(curPosition));
                                                                    } else {
                                                                        seekBar.setProgress(curPosition);
                                                                        setCurrentTime("0:00");
                                                                    }
                                                                    if (audioService.isPlaying()) {
                                                                        seekBar.postDelayed(progressTicker,
                                                                                PROGRESS_UPDATE_INTERVAL);
                                                                    }
                                                                }
                                                            }
                                                        };

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop always go to the
     * service as intents; previous and next go to the service only when it is playing this list,
     * and otherwise just move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands this playlist to the service and asks for the playlist's current index,
            // or 0 when there is no playlist; PLAYER_TYPE 0 is the same value onStart sends.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio302113.this, audioService.getClass());

                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio302113.this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio302113.this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio302113.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio302113.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE: any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL, and setShuffleMode stores the choice and shows the toast text.
            case R.id.indicator_shuffle:    // The image button for shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            case R.id.indicator_repeat:    // The image button for repeat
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

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Lowercases EVENT_CATEGORY and appends "_event", so "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    //*********************************************************************************************
    // AndromoActivity callbacks and overridden methods
    //*********************************************************************************************

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    } // setContentView()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302113_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A windowColor of -1 means no swatch color, so the controls bar keeps its background;
     * textColor goes on to applyThemeColors, where -1 means the color is read from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    } // onToolbarSwatchReady()

    /**
     * Loads the content ad into contentAdLayout again after the base class's delayed load;
     * onCreate also loads it once.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    } //  onUserLeaveHint()

    /**
     * Called on return from the system write-settings screen. The result code is not used:
     * canWriteSettings is asked again, and if writing is now allowed the stored sound request
     * continues through requestSetAsSound; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set; a request cleared in the meantime is not
                // replayed.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    } // onActivityResult()

    //*********************************************************************************************
    // Activity callbacks and overridden methods
    //*********************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from audio_list_options_menu and then trims it: share is pinned
        // to the action bar or removed according to shareInActionBar, and refresh is kept only
        // when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // startProgress means showRefreshAction already ran before this item existed, so the
            // progress is shown now that the item is available.
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            // With refreshItem null, later showRefreshAction calls record startProgress instead of
            // touching a removed item.
            refreshItem      = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu()

    /**
     * Sets up the views, restores saved state and then gets a playlist in one of three ways:
     * request a load from the playlist manager when the track resources need expansion, build the
     * list directly from the resource arrays when they do not, or, when the manager is already
     * loading or expanding, leave it to finish and wait for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302113_activity_title);

        // The controls stub is inflated from music_controls; an inflated id of NO_ID lets the
        // inflated root keep whatever id its own layout gives it.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);

            View musicControls = musicStub.inflate();

            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and only looked up while still null;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All six control buttons route to onClick, which tells them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        // recyclerView is used here and later without a null check, so the layout has to provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means the default station title has not been looked up yet; it feeds the share text
        // fallback.
        if (defaultTitleRes == -1) {
            defaultTitleRes = StationNames.getDefaultId(this);
        }

        boolean interrupted;

        // interrupted starts from the saved showingTrackInfo flag and becomes true when an info
        // fetch was pending; it only decides the max age of the playlist load below.
        if (savedInstanceState != null) {
            interrupted        = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo   = interrupted;
            lastBadHtml        = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem        = savedInstanceState.getParcelable(KEY_GETTING_INFO_DATA);
            if (pendingItem != null) {
                interrupted = true;
            }
            trackInfoTitle        = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum        = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist       = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear         = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast    = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription  = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY      = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText         = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last status text goes back into the title view; it can be an empty string, a
            // track title or an error message.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress     = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            interrupted = false;
        } // no saved instance

        autoPlayPending = false;

        // onCreate picks the source of the list only while the playlist manager is idle.
        if (!Audio302113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302113_track_types,
                    R.array.Audio302113_track_files);

            if (playlistExpandable) {
                //---------------------------
                // A playlist expansion will be required.
                //---------------------------
                needRefreshAction = true;
                // Worked values: a fresh start sends 86,400,000 ms; a restore with the track info
                // dialog open or an info fetch pending sends 0L.
                requestPlaylistLoad(!showingTrackInfo && !interrupted ? MAX_EXPANDED_FRESHNESS_MS : 0L);
            } else {
                //---------------------------
                // No playlist expansion will be required.
                //---------------------------
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);

                playlistBuilder.id = KEY_PLAYLIST_CONTENTS;

                Playlist.PlaylistExpander loadedBuilder = playlistBuilder.withResources(this,
                        R.array.Audio302113_track_files,
                        R.array.Audio302113_track_titles,
                        R.array.Audio302113_track_descriptions,
                        R.array.Audio302113_track_types);

                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();

                playlist = loadedBuilder.build();
                updateListAdapter();
            } // don't need to expand the playlist
        } else {
            // On a fresh start the flags are worked out from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302113_track_types,
                        R.array.Audio302113_track_files);
            }
            // refreshItem is still null in onCreate, so showRefreshAction only records
            // startProgress and onCreateOptionsMenu shows the progress once the menu exists.
            if (Audio302113_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } // isLoadingOrExpanding()

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        // With no display the rotation stays DISPLAY_ROTATION_UNKNOWN.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    } // onCreate()

    /**
     * Creates each managed dialog once. The track info dialog wraps trackInfoView, which
     * onPrepareDialog fills later, and both OK and cancel clear showingTrackInfo; cancelling the
     * progress dialog stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        create();
                break;

            case DIALOG_GETTING_INFO:
            {
                ProgressDialog pDialog = new ProgressDialog(this);

                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running the cancel does nothing else. removeDialog discards
                        // the dialog, so the next showDialog builds it again through
                        // onCreateDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = pDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch

        return dialog;
    } // onCreateDialog()

    /**
     * Cancels an unfinished info fetch and drops pendingItem and the service reference; unbinding
     * and receiver removal are done in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    } // onDestroy()

    /**
     * The scroll position and playback state are saved on every pause so updateListAdapter can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    } // onPause()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()

    /**
     * Refills a dialog each time it is shown. For track info, every section after the title is
     * shown with its heading and divider line only when its text is non-empty and is hidden
     * entirely otherwise; for getting-info, a fetch is started according to the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (titleText != null) {
                            // A null or empty title shows the track_has_no_title string instead of
                            // a blank line.
                            titleText.setText((trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        //---------------------------
                        // Artist
                        //---------------------------
                        View artistHeading  = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine     = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.
                                findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                        //---------------------------
                        // Album
                        //---------------------------
                        View albumHeading    = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine       = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText   = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                        //---------------------------
                        // Year
                        //---------------------------
                        View yearHeading     = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine        = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText    = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                        //---------------------------
                        // Station Status
                        //---------------------------
                        View shoutcastHeading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine     = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.
                                findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                        //---------------------------
                        // Description
                        //---------------------------
                        View descriptionHeading  = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine     = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.
                                findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is restored only when a description is
                                // shown.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // post defers the scroll until the ScrollView has laid out the
                                    // new text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                    }   // trackInfoView found
                }   // showingTrackInfo

                break;

            case DIALOG_GETTING_INFO:
            {
                // The item is copied into a local so the listener and the fallback keep it even if
                // pendingItem is cleared while the fetch runs.
                final AudioItem localItem = pendingItem;

                if (localItem != null) {
                    if (localItem.type.isLiveStream()) {
                        // A stream whose address equals lastBadHtml is not fetched again; its info
                        // is shown with an empty result.
                        if (isNewHtml(localItem.uri)) {
                            // pendingItem is set again so a recreation during the fetch saves it
                            // and onCreate treats the session as interrupted.
                            pendingItem = localItem;

                            Audio302113TrackDownloadListener listener = new Audio302113TrackDownloadListener(this, localItem);

                            // infoTask keeps the task so the progress dialog's cancel and
                            // onDestroy can stop it.
                            MetadataFetchTask stationTask = new MetadataFetchTask(listener);

                            infoTask = stationTask;
                            stationTask.execute(new String[]{localItem.uri});
                        } else {
                            //---------------------------
                            // Station info was already fetched for this address
                            //---------------------------
                            showTrackInfo(localItem, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = localItem;

                        Audio302113TrackInfoLoadedCallback listener = new Audio302113TrackInfoLoadedCallback(this, localItem);

                        // Bundled assets are read through an AssetFileDescriptor; any other item
                        // goes to RemoteInfoTask with its URI.
                        if (localItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            infoTask = assetTask;
                            try {
                                String relativeFilePath = localItem.uri;
                                String baseFolder   = (playlist != null) ? playlist.folder : null;
                                // Worked example: folder "music" and uri "a.mp3" give
                                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                                String filePath         = (baseFolder != null) && !"".equals(baseFolder) ?
                                        baseFolder + "/" + relativeFilePath : relativeFilePath;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask    = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio302113TrackInfoFallback(this, localItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{localItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, and the error runnable is
                    // posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio302113TrackInfoErrorTask(this));
                    }
                }
                break;
            }

            default:
                break;
        } // switch
    } // onPrepareDialog()

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared:
     * SEQUENTIAL checks shuffle off and any other mode shuffle on, while repeat uses the off entry
     * for OFF or any mode without its own case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        SubMenu shuffleMenu;
        MenuItem repeatItem;
        SubMenu repeatMenu;

        shuffleItem      = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        repeatItem      = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeResId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    /**
     * Receives the storage permission answer for requestSetAsSound and, on a grant, starts the
     * ringtone service with the same type requestSetAsSound uses for that code; a denial starts
     * nothing. The pending values are cleared for every request code, including those passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as not granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    } // onRequestPermissionsResult()

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    } // onRestoreInstanceState()

    /**
     * Marks the activity as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable(KEY_GETTING_INFO_DATA, pendingItem);
        }
        savedState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View  scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgress);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * A true handled stops the item from reaching the base class. The two shuffle entries leave it
     * false, so after changing the mode they also go to super.onOptionsItemSelected, and the
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean    handled       = false;

        switch (item.getItemId()) {
            // This entry shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio302113.this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            // Saves the scroll position first so updateListAdapter can scroll back to it when the
            // expanded list arrives, then starts an expansion that shows refresh progress.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text comes from the service when it has a prepared track: the listening_to
            // text for the now-playing title, unless that title is empty or the no_track string,
            // followed by a space and the item's URI when it is shareable. Without a prepared
            // track, a selected row is described by describeTrack, and empty text falls back to
            // listening_to with the default station name.
            case R.id.share:
                String text = "";

                if ((audioService != null) &&
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Worked example: title T and a shareable item with URI U give the
                    // listening_to text for T, a space, then U; with no usable title the text is U
                    // alone.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) &&
                        currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {   // Song is selected
                    text = describeTrack(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes)) :
                        text;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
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

            default:
                break;
        } // switch (item)

        return handled ? true : super.onOptionsItemSelected(item);
    } // onOptionsItemSelected()

    /**
     * On return from the background an expandable list is refreshed through the playlist manager:
     * an EXPANDED status expands again, a SAVED status requests the saved file with the 24-hour
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio302113_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(MAX_EXPANDED_FRESHNESS_MS);
            }
        }
    } // onRestart()

    /**
     * Binds both services when neither flag is set, registers the three receivers that are not yet
     * registered and re-syncs the seek bar; playerType is refreshed from preferences on every
     * start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are false after onStop, so the binds here happen once per start;
        // BIND_AUTO_CREATE creates each service if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null,
                    Audio302113.this, AudioService.class);

            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

       /*---------------------------
        * This activity needs to handle the following broadcasts
        *---------------------------
        */
        if (audioServiceReceiver == null) {
            // The audio receiver gets state, now-playing text, position, track change and error
            // broadcasts, all handled by AudioServiceReceiver.
            IntentFilter audioFilters = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");

            audioFilters.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilters.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            audioFilters.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            audioFilters.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            audioFilters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilters);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, a set sound or an error, arrive through this filter.
            IntentFilter ringtoneFilters = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");

            ringtoneFilters.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            ringtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilters);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager answers, loaded, not loaded, saved, expanded and error, all go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilters = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilters.addAction("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilters.addAction("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilters.addAction("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilters.addAction("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.ERROR");
            playlistFilters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilters);
            }
        }

        setupSeekBar(); // Check on buttons and track state
    } // onStart()

    /**
     * Undoes onStart: saves an expandable list if the manager is idle, cancels syncTask, unbinds
     * both services, unregisters the receivers, stops blinking and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A list is saved only when it came through the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio302113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both connections are unbound together because onStart binds them together; clearing the
        // flags lets the next onStart bind again.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopping the blinker could leave the label hidden, so it is made visible here.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Forgetting these views makes setTrackTitle and setupSeekBar look them up again; a null
        // trackTitleView also lets setupSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar     = null;

        hideRefreshAction();
    } // onStop()

    //*********************************************************************************************
    // ItemClickListener
    //*********************************************************************************************

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

    /**
     * Builds a row's context menu. Each entry carries its action in the group id and the row
     * position in the item id, and onContextItemSelected decodes both; the track info entry (group
     * 6) is added only when the row has an item, and an invalid position gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a telephony radio as reported by
            // hasCellularRadio().
            if (ringtoneInContextMenu && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationInContextMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmInContextMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateContextMenu()

    /**
     * Decodes the group id as the action and the item id as the row position set by
     * onCreateContextMenu. Item id -1 and unknown groups go to the base class, and every known
     * group returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int category    = item.getGroupId();

        switch (category) {
            case 1:   // ringtone
                // Each set-as-sound entry first needs permission to write system settings: without
                // it, requestWriteSettingsPermission asks the user and onActivityResult continues
                // the request; with it, requestSetAsSound checks storage permission next.
                if (ringtoneInContextMenu) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:   // notification sound
                if (notificationInContextMenu) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:   // alarm sound
                if (alarmInContextMenu) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:   // share
                if (shareInContextMenu) {
                    // shareIntent stays null when the list or the item is missing, so only the
                    // toast is shown.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // describeTrack returns an empty string when the item has neither a
                            // title nor a URI; listening_to with the default station name is used
                            // then.
                            String text = description.length() == 0 ?
                                    getString(R.string.listening_to,
                                            StationNames.getName(this, defaultTitleRes)) :
                                    description;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio302113.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio302113.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:   // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing pendingItem before showDialog lets onPrepareDialog pick the item
                        // up and start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Download entries act only on cacheable items that are not live streams. A bound
            // cache service is called directly; otherwise a DOWNLOAD intent with the item's URI is
            // sent, carrying AUTOPLAY true here and false in the background case below.
            case 11:   // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
                                    true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:   // background download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs a bound cache service; without one this entry does
                // nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:   // play now
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:   // pause now
                // Pause and stop act only when the service is playing this list and the row is its
                // current track; other rows are ignored.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio302113.this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case 17:   // stop now
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio302113.this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Rewinds a row. For the track now playing from this list the service seeks to 0 and
            // the stored progress is reset; for any other row only the cache's stored progress is
            // reset, which needs a bound cache service. The rows are redrawn only when one of
            // these happened.
            case 18:   // back to the start of the track
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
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

            case 19:   // delete downloaded file
                // Deletes a row's cached file, directly through a bound cache service or by
                // sending a DELETE intent with the item's URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected()

    //*********************************************************************************************
    // Private methods and inner classes
    //*********************************************************************************************

    private boolean isNewHtml(String url) {
        // Worked example: with lastBadHtml null any non-null URL is new; a null URL is never new,
        // and a URL equal to lastBadHtml is not new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item,
     * startProgress is set so onCreateOptionsMenu shows it later; with the item, startProgress
     * becomes false.
     */
    private void showRefreshAction() {
        boolean noRefreshItem;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            noRefreshItem = false;
        } else {
            noRefreshItem = true;
        }

        // Start the progress later if the refresh action isn't available yet
        startProgress = noRefreshItem;
    } // showRefreshAction()

    /**
     * Collapses the refresh action if there is one and drops any deferred request, so a menu
     * created later does not show old progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    } // hideRefreshAction()

    /**
     * Looks the seek bar up on every call and enables it only while the service is playing this
     * list. For a prepared track it copies duration, position and both time labels from the
     * service and starts progressTicker while playing; for an unprepared one it resets the
     * progress. It then installs the drag listener and updates play/pause; in any other case the
     * bar is disabled.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed here only when trackTitleView was forgotten, as
                    // onStop and playTrack do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPosition = audioService.getPosition();
                    String curTime;

                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        curTime = TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    int totalTime = audioService.getDuration();

                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // -----------------------
                        // Pick up changes made by the user
                        // -----------------------

                        if (fromUser && (audioService != null)) {
                            // Only drags by the user seek; progress set from code arrives with
                            // fromUser false. The label follows the thumb even when the service is
                            // on another list, but only this list's track is seeked.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // audioService is known to be non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns the bar and the label to zero after a stop, looking the bar up again if onStop
     * forgot it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and leaves the label visible; it acts only when the label has been found.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Continues a set-as-sound request once system settings may be written. The request is stored
     * first so the permission callbacks can resume it. Without storage permission it either
     * explains the need in a confirm dialog or asks at once, using the sound code as the
     * permission request code so onRequestPermissionsResult can map it; with permission it starts
     * the ringtone service directly and clears the request.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio302113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex  = -1;
                                        break;
                                } // switch
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } // not shouldShowRequestPermissionRationale()

            return;
        } // no permission granted yet

        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;

            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;

            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    } // requestSetAsSound()

    /**
     * False without a bound cache service or with a null or empty URI; otherwise true only if the
     * file at the cache service's path for that URI exists.
     */
    private boolean hasCacheFile(String audioUri) {
        return (cacheService != null) && (audioUri != null) && (audioUri.length() > 0) &&
                new File(cacheService.getFilePath(audioUri)).exists();
    }

    /**
     * Hands newList to the service while keeping its place. With no service list, newList is
     * handed over as is. If the service list matches the current playlist, only the playback state
     * is copied. If it differs and does not hold the same tracks as newList, the method returns
     * and the service keeps its own list. Otherwise the service's current track is carried into
     * newList before the state is copied and the list is handed over.
     */
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService == null) || (newList == null)) {
            return;
        }

        Playlist currentList = audioService.getPlaylist();

        if (currentList != null) {
            Playlist.reset();

            if (!currentList.matches(playlist)) {
                if (!currentList.isSameAs(newList)) {
                    return;
                }

                //---------------------------
                // Keep the track the service is on as the
                // current track of the new list.
                //---------------------------
                int currentTrack = currentList.getCurrentIndex();

                // The index is kept when newList has the service's current item at that same
                // position; otherwise the item is searched with indexOf and then indexOfUri.
                // Example: service on index 3 with that item at index 5 of newList gives 5; not
                // found gives -1, and newList keeps its own index.
                if ((currentTrack == -1) ||
                        !AudioItem.areSame(newList.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        currentTrack = newList.indexOf(currentItem);

                        if (currentTrack == -1) {
                            currentTrack = newList.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                if (newList.isValidIndex(currentTrack)) {
                    newList.setCurrentIndex(currentTrack);
                }
            }
            newList.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    } // syncServicePlaylist()

    //*********************************************************************************************
    // Public methods and inner classes
    //*********************************************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive()
    } // inner class SetRingtoneReceiver

    /**
     * Updates the controls from playback broadcasts, but only while the service is playing this
     * list; broadcasts arriving while it plays another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateInfo  = receivedIntent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.STATE");

                receivedIntent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateInfo);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing resets the position and shows the new title with the pause button;
                // Stopped resets the bar and clears a real title; Playing re-syncs the seek bar;
                // Paused shows play and blinks the time. The rows are redrawn after any parsed
                // state.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A null title or the no_track placeholder is left as it is; any other
                        // title is blanked.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        setupSeekBar(); // Make sure the seek bar is correct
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = receivedIntent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = receivedIntent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. A real title arriving while the service
                // is stopped is blanked when the screen already shows a real title, matching the
                // Stopped case above.
                if ((newTitle != null) && (newTitle.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            } else if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = receivedIntent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive()
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive()
    } // inner class AudioCacheServiceReceiver

    /**
     * Applies playlist manager answers. LOADED and EXPANDED both adopt the manager's current list
     * with the stored modes, sync it with the service and refresh rows and icons; LOADED also
     * saves it, re-syncs the seek bar and resumes blinking, while EXPANDED hides the refresh
     * progress. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean    useThisList = true;

                // Decided before playlist is replaced: true when the service is bound and holds
                // either no list or the same tracks as the old playlist. Example: no service gives
                // false; a bound service with no list gives true.
                if ((audioService == null) ||
                        (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
                    useThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio302113_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    // The stored modes read just above are written over those of the adopted list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIcons();
                    // The adopted list is written back to the playlist file through the manager.
                    savePlaylistToFile();
                    if (useThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the tracks are expanded from the resources instead.
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean    useThisList = true;

                if ((audioService == null) ||
                        (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
                    useThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio302113_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIcons();
                    if (useThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if (!"com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    } // switch
                }
            }
        } // onReceive()
    } // inner class PlaylistManagerReceiver

    /**
     * Background sweep over the playlist that brings cache entries in line with the files on disk,
     * the network rules and the player. It returns whether any entry changed, and onPostExecute
     * then redraws the rows unless the task was cancelled. The activity field has to be set before
     * execute(), since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302113 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both network checks are taken once before the loop, so a change during the sweep
                // is seen only on the next run.
                final boolean allowCache = NetworkUtils.isCacheAvailable();
                final boolean allowDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) { // Has a player
                    final boolean playingThisList =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is only used together with playingThisList, so the empty item
                    // matters only as a placeholder when the service is on another list.
                    AudioItem currentItem =
                            (playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();

                    // isCancelled is tested on each step, so the cancel in onStop ends the sweep
                    // early.
                    for (int index = 0; (index < count) && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        final String audioUri   = audioItem.uri;
                        final boolean isCurrent = audioItem.matches(currentItem);

                        if (activity.cacheService.hasItem(audioUri)) {    // Cached info exists
                            CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                            // A cache entry keeps its downloaded flag only while caching is allowed
                            // and the file still exists on disk; otherwise the flag is cleared.
                            if (cacheItem.downloaded && !(allowCache && activity.hasCacheFile(audioUri))) {
                                // The cache file is gone or may not be used
                                activity.cacheService.setDownloaded(audioUri, false);
                                refreshList = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start a background download only while downloading is
                            // allowed; a PLAYING or STREAMING mark on any item that is not this
                            // list's current track becomes STOPPED.
                            if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING)) &&
                                       (!playingThisList || !isCurrent)) {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }
                        // The current item's status is taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other state it is
                        // left unchanged.
                        if (playingThisList && isCurrent) {   // currently playing this one
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(audioUri, state);
                            refreshList = true;
                        }
                    }   // item loop
                } else {    // no audioService
                    // Without a player only the downloaded flags are checked, by the same rule as
                    // above.
                    int count = activity.playlist.size();

                    for (int index = 0; (index < count) && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        final String audioUri = audioItem.uri;

                        if (activity.cacheService.hasItem(audioUri) &&
                                activity.cacheService.getItem(audioUri).downloaded &&
                                !(allowCache && activity.hasCacheFile(audioUri))) {
                            activity.cacheService.setDownloaded(audioUri, false);
                            refreshList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(refreshList);
        } // doInBackground()

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the sweep; a cancelled task or an unchanged cache skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean)result;

            if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute()
    } // inner class CacheSyncTask

    private void savePlaylistToFile() {
        // Publishes playlist as the manager's current list before sending SAVE with
        // Audio302113_playlist.json, the same file name that requestPlaylistLoad and
        // expandPlaylist send.
        Intent saveIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.SAVE", null,
                        this, Audio302113_PlaylistManager.class);

        saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302113_playlist.json");
        Audio302113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void requestPlaylistLoad(long maxAge) {
        // Asks the playlist manager to load Audio302113_playlist.json; PlaylistManagerReceiver
        // handles the LOADED and NOT_LOADED answers.
        Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.LOAD", null,
                this, Audio302113_PlaylistManager.class);

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302113_playlist.json");
        // maxAge is in milliseconds; onCreate() and onRestart() pass 24 hours,
        // and onCreate() passes 0 after an interrupted session.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: isPlaying true while the service plays another list becomes false, so play is
        // shown and pause hidden.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
             if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons()

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing the dialog any other way goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    } // showConfirmDialog()

    /**
     * Stores the shuffle mode in both lists and in the PLAYLIST_MODE preference. The local list is
     * shuffled on SHUFFLE; the service list is shuffled only when there is no local list or its
     * order differs from the local one, so a service list already in the local order is not
     * reshuffled out of step with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ?
                                       audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    } // setShuffleMode()

    /**
     * SEQUENTIAL shows the shuffle drawable in accentColor and SHUFFLE keeps the drawable but
     * tints it toolbarTint, so the on state stands out; any other mode falls back to the accent
     * look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            int shuffleImageColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageColor  = accentColor;
                    break;

                case SHUFFLE:
                    shuffleImageColor  = toolbarTint;
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch

            shuffleImage.setColorFilter(shuffleImageColor, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIcon()

    /**
     * Applies the repeat mode to the service, the local list, the icon and the REPEAT_MODE
     * preference, then shows a toast when a message is given; the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    } // setRepeatMode()

    /**
     * OFF shows the repeat drawable in accentColor; ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both ending up tinted toolbarTint by the filter set after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            int repeatImageColor;

            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageColor  = accentColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageColor  = toolbarTint;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageColor = toolbarTint;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            } // switch

            repeatImage.setColorFilter(repeatImageColor, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIcon()

    /**
     * Compares by tracks with isSameAs rather than by object, so a list rebuilt from the same
     * tracks still counts; false when either side is absent.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both time setters look their view up once and reuse it; nothing is written when the layout
     * lacks the view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Reads PLAYLIST_MODE from the app preferences, parsing SEQUENTIAL when the key is absent.
     * Only when no preferences object is returned does it fall back to the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode  = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) { // Did not get mode value from preferences
            if (playlist != null) { // Get mode from active playlist
                return playlist.shuffleMode;
            }
            if (audioService != null) {  // Get mode from service
                return audioService.getShuffleMode();
            }
            mode  = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    } // getShuffleMode()

    /**
     * Same lookup order as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode  = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) { // Did not get mode value from preferences
            if (playlist != null) { // Get mode from active playlist
                return playlist.repeatMode;
            }
            if (audioService != null) {  // Get mode from service
                return audioService.getRepeatMode();
            }
            mode  = Playlist.RepeatMode.OFF;
        }

        return mode;
    } // getRepeatMode()

    /**
     * The modes live in this named private file, while the list position goes through
     * getPreferences, which is tied to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Starts a fresh expansion: a new expander with this list's id, the stored modes and this
     * class name is published as the manager's current list, then EXPAND is sent with the four
     * resource array ids, the playlist file name and a request to save after expanding. The
     * refresh progress stays until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio302113_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);

        playlistBuilder.id = KEY_PLAYLIST_CONTENTS;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio302113_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302113_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302113_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302113_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302113_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302113_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    } // expandPlaylist()

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then scrolls back to
     * the row stored as listIndex, or 0 when none was stored.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio302113));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index  = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (autoPlayPending && (playlist != null) && (audioService != null)) {
            boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());

            // By operator precedence this reads as stopped, or paused on another list; a service
            // paused on this same list is not restarted.
            if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    } // updateListAdapter()

    /**
     * Plays a row. The local cursor moves first; the item is then read through the adapter, and
     * nothing is sent without both an adapter item and a service. The service gets this list and a
     * play intent for the row; if it is not bound, the same intent is used to bind, otherwise the
     * seek bar is re-synced.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forgetting the title view lets setupSeekBar write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    } // playTrack()

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent, so onSaveInstanceState can carry the
        // text across recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle()

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state name and current index, in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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
    } // saveListPosition()

    private boolean canWriteSettings() {
        // Below API level M there is no runtime check and true is returned; from M on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    } // canWriteSettings()

    /**
     * Stores the request and asks through a confirm dialog. OK opens the system write-settings
     * screen for this package with WRITE_SETTINGS_REQUEST, so onActivityResult resumes the
     * request; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settingsIntent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                        } // switch
                    } // onClick
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                    }
                });
    } // requestWriteSettingsPermission()

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast  = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast()

    /**
     * Fills the dialog fields from an item and an optional metadata result. With a result, a
     * non-empty song title is added after the item title and a blank line, and the status text
     * lists online or offline, current and unique listeners, peak, max and bitrate, one per line.
     * Without one, the item title stands alone. Artist, album and year are always set empty, so
     * those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem infoItem, DownloadResult result) {
        String shoutcast;

        if ((result != null) && (result != DownloadResult.empty())) {
            final String separator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0 ?
                                 (infoItem.title + separator + separator + result.getSongTitle()) :
                                 infoItem.title;
            // A status of 0 selects the offline text; any other value selects the online text.
            shoutcast = getString(result.status != 0 ?
                                          R.string.metadata_status_online :
                                          R.string.metadata_status_offline) +
                                          separator +
                                 getString(R.string.metadata_current_listeners,
                                          Integer.valueOf(result.currentListeners),
                                          Integer.valueOf(result.uniqueListeners)) +
                                          separator +
                                 getString(R.string.metadata_peak_listeners,
                                          Integer.valueOf(result.peakListeners)) +
                                          separator +
                                 getString(R.string.metadata_max_listeners,
                                          Integer.valueOf(result.maxListeners)) +
                                          separator +
                                 getString(R.string.metadata_bitrate,
                                          Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = infoItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = infoItem.description;
    } // setTrackInfo()

    /**
     * Finishes an info fetch: the task state is cleared at once, then on the handler's thread the
     * progress dialog is removed, the fields are filled, the scroll offset starts at 0 and the
     * track info dialog is shown.
     */
    void showTrackInfo(final AudioItem infoItem, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(infoItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(infoItem.uri);
                }
            });
        }
    } // showTrackInfo()

    /**
     * Works out toolbarTint and accentColor and tints the controls. -1 means the tint is read from
     * the toolbar theme, and without that theme attribute the previous tint stays. accentColor is
     * the theme's inactive variant of the tint, or the tint itself without a theme; play, pause,
     * previous, next and the texts use the tint, shuffle and repeat the accent.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarTint = textColor;
            }
        } else {
            toolbarTint = textColor;
        }
        accentColor = toolbarTint;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(toolbarTint);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarTint);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarTint);
        }
    } // applyThemeColors()

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // hasCellularRadio()

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for type 1, that the device has a radio; the first failed
     * check shows its toast, and passing all of them starts SetRingtoneService with the item, the
     * folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                                              playlist.getItem(trackIndex) :
                                              null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // startSetRingtoneService()

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; the callers here pass only 1, 2 and 4.
     */
    private String getTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case 4:
                resId = R.string.alarm_sound;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 1:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    } // getTypeName()

    /**
     * Worked example: title T, artist A, no album and year Y give "T (A, Y)", followed by a space
     * and the URI when the item is shareable; title T alone gives "T". Without a title the URI
     * alone is used, and with neither the result is empty.
     */
    private String describeTrack(AudioItem trackItem) {
        String description =  "";

        if (trackItem != null) {
            String title = trackItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album  = trackItem.album;
                String year   = trackItem.year;

                description += title;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum  = (album != null) && (album.length() > 0);
                boolean showYear   = (year != null) && (year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    description += " (";

                    if (showArtist) {
                        description += artist;

                        if (showAlbum) {
                            description += ", " + album;
                        }
                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showAlbum) {
                        description += album;

                        if (showYear) {
                            description += ", " + year;
                        }
                    } else if (showYear) {
                        description += year;
                    }

                    description += ")";
                } // has artist, album, or year
                if (trackItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += trackItem.uri;
                } // has a share link
            } else {
                String shareUrl = trackItem.uri;

                if ((shareUrl != null) && (shareUrl.length() > 0)) {
                    description = trackItem.uri;
                }
            } // no title
        } // have track item

        // The description is wrapped in the listening_to string only when it is not empty.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    } // describeTrack()
}
