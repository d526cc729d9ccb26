/*
 * Runs a track-list screen with player controls. Playback goes to a bound AudioService and
 * downloads go to a bound AudioCacheService, while Audio302059_PlaylistManager loads, expands and
 * saves the playlist and answers by broadcast. The playlist field is the shared state: it is
 * handed to the service on play, replaced by the service's instance when both describe the same
 * list, and swapped whenever a manager broadcast delivers a new one. onStart binds both services
 * and registers three receivers, and onStop saves, unbinds and unregisters. A progress dialog
 * starts a track-info fetch whose result fills an info dialog, and context-menu actions set tracks
 * as system sounds after a permission chain.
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
 * Acts as its own click listener for every control button and as the adapter's item-click and
 * context-menu listener, so the buttons wired in onCreate and the adapter installed in
 * refreshPlaylistView all call back into this instance.
 */
public class Audio302059
extends AndromoActivity
implements PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener,
View.OnClickListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean startupFlag = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it under "StatusText"; the receiver compares it with the
     * no_track string before blanking the title.
     */
    private String trackTitleText;
    /**
     * View references here are looked up lazily by the setters below; onStop drops trackTitleView
     * and seekBar so the next start looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Holds the PlaylistAdapter that refreshPlaylistView installs; playTrack and the service
     * callback cast the adapter back to that type.
     */
    protected RecyclerView trackList;
    /**
     * Text for the info dialog (id 2): showTrackInfo writes these, onPrepareDialog reads them, and
     * they round-trip through the saved-state bundle so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
     * result is posted or the progress dialog is cancelled; a restored non-null value makes
     * onCreate treat track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml against a live stream's URI to decide whether a metadata fetch runs;
     * restored and saved under "LastBad7Html". Being volatile, a write on one thread is seen by
     * reads on others.
     */
    volatile String lastHtmlSnapshot;
    /**
     * True while the info dialog is up; postTrackInfo sets it and the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog is visible and
     * reapplied by onPrepareDialog; a fresh result resets it to 0.
     */
    int trackInfoScrollY;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the playlist is built by the manager service (load, expand, save) rather than
     * directly from resource arrays; onCreate decides it from the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of the service connection or refreshPlaylistView first finds both a
     * playlist and a service plays track 0 and clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework collects the retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * The refresh action item, or null when the options menu has not been built or lacks the item;
     * the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean startAnimationWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask loadTask;
    /**
     * Station used for the fallback share text; -1 until onCreate fills in the default.
     */
    int stationId = -1;
    /**
     * Sound request held across permission dialogs and results: the request code (1, 2 or 3,
     * mapped to sound types 1, 2 and 4) and the playlist index. -1 in either means nothing is
     * pending, and each exit of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Control colors. The initial value stays until applyThemeColors resolves a theme color or
     * receives one from the toolbar swatch; indicatorColor is the dimmed shade used for inactive
     * shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Background color of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound follows the player connection callbacks. serviceStarted is set as soon as
     * bindService is called, so a second bind is not issued while the first is still connecting;
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Follows the cache connection callbacks.
     */
    private boolean cacheBound;
    /**
     * Each receiver is registered in onStart only while null and set back to null after
     * unregistering in onStop, so repeated starts do not register a second copy.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor and bound in onStart, or in playTrack when that finds the player
     * unbound.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Gate the context-menu entries and their handlers; shareActionEnabled decides whether share
     * shows as a toolbar action or is removed from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Repeatedly runs the blink runnable built in the constructor while playback is paused; the
     * other playback states stop it.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;
    /**
     * Created with the instance, so posted work runs on the thread that constructed the activity;
     * track-info results and errors are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the service connections and the two timer runnables here so they capture this
     * instance; none of them does any work until onStart binds or updateSeekBar posts.
     */
    public Audio302059() {
        this.playerConnection = new ServiceConnection(){

            // Runs when the player service is bound. It stores the service, refreshes the seek
            // bar, then reconciles playlists: a non-empty service list that isSameAs the local one
            // replaces the local instance, so activity and service share one object and the
            // adapter is pointed at it, while an empty or missing service list receives the local
            // one. A pending auto-play then starts track 0, and the icons are redrawn from the
            // saved modes.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries the service through serviceRef; the cast assumes the binder
                // came from AudioService.
                Audio302059.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio302059.this.serviceBound = true;
                Audio302059.this.updateSeekBar();
                // A paused service starts the blink timer, which state broadcasts stop again.
                if (Audio302059.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio302059.this.blinkTimer != null) {
                    Audio302059.this.blinkTimer.start();
                }
                if (Audio302059.this.playlist != null && Audio302059.this.audioService != null) {
                    Playlist servicePlaylist = Audio302059.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio302059.this.playlist.isSameAs(servicePlaylist)) {
                            Audio302059.this.playlist = servicePlaylist;
                            // Resets the service's start index to 0 and passes false to
                            // setAutoStart, the same pair used at most hand-offs to the service in
                            // this class.
                            Audio302059.this.audioService.startIndex = 0;
                            Audio302059.this.audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio302059.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio302059.this.audioService.setPlaylist(Audio302059.this.playlist);
                        Audio302059.this.audioService.startIndex = 0;
                        Audio302059.this.audioService.setAutoStart(false);
                    }
                    if (Audio302059.this.autoPlayPending) {
                        Audio302059.this.playTrack(0);
                        Audio302059.this.autoPlayPending = false;
                    }
                }
                Audio302059.this.updateShuffleIcon(Audio302059.this.getShuffleMode());
                Audio302059.this.updateRepeatIcon(Audio302059.this.getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps the last instance until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio302059.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection(){

            // Stores the cache service and points it at the cache file named for this activity.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio302059.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio302059.this.cacheBound = true;
                Audio302059.this.audioCacheService.switchCache("Audio302059_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio302059.this.cacheBound = false;
                // loadTask is cleared along with the bound flag.
                Audio302059.this.loadTask = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable(){

            // Each tick flips the current-time label. blinkVisible starts false, so the first tick
            // hides the label, the second shows it, and so on; onStop and the non-paused states
            // force it visible again.
            @Override
            public final void run() {
                if (Audio302059.this.currentTimeView != null) {
                    // Toggles the current-time label between visible and invisible on each tick.
                    Audio302059.this.currentTimeView.setVisibility(Audio302059.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio302059.this.blinkVisible = !Audio302059.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable(){

            // Copies the service position to the seek bar and time label, where -1 means the
            // service reports no position and the label reads 0:00. It reposts itself after 1000
            // ms only while the service is playing, so the chain ends on the first tick after
            // playback stops; a null service or seek bar ends it at once.
            @Override
            public final void run() {
                if (Audio302059.this.audioService != null && Audio302059.this.seekBar != null) {
                    int position = Audio302059.this.audioService.getPosition();
                    if (position != -1) {
                        Audio302059.this.seekBar.setProgress(position);
                        Audio302059.this.setCurrentTimeText(Audio302059.formatTrackTime(position));
                    } else {
                        Audio302059.this.seekBar.setProgress(position);
                        Audio302059.this.setCurrentTimeText("0:00");
                    }
                    if (Audio302059.this.audioService.isPlaying()) {
                        Audio302059.this.seekBar.postDelayed(Audio302059.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * The analytics title comes from this screen's string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302059_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for an item. A non-empty title gets its non-empty details in parentheses:
     * artist first, then album and year, each after a comma. For example title "T" with artist "A"
     * and year "Y" gives "T (A, Y)"; album "B" and year "Y" alone give "T (B, Y)"; year alone
     * gives "T (Y)". Without a title the URI alone is used, and with neither the result is an
     * empty, unwrapped string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Only shareable items add their URI after a space; others share the title text
                // alone.
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text is returned as it is.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return Audio302059.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires every control to onClick, sets up the list and restores
     * saved state. It then chooses how the playlist is obtained: a manager load for expandable
     * playlists, a direct build from resources otherwise, or nothing when the manager is already
     * loading, in which case a later broadcast delivers the list. Finally it loads the content ad,
     * records the display rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio302059_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps the id declared in the inflated layout instead of overriding it; if
            // inflation yields no view, the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayControls toggles their visibility;
        // prev, next, shuffle and repeat only need the listener. Every lookup is null-checked, so
        // a layout without one of them still starts.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the list's size, so it is not re-measured on
        // every update.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // -1 means no station chosen yet, so the default station is used for share fallbacks.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo ends true when the dialog was showing or a fetch was still pending;
        // below, it decides which maximum age the playlist load is given.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtmlSnapshot = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.trackTitleText = bundle.getString("StatusText");
            // Restored title text is put back into the view at once.
            if (this.trackTitleText != null) {
                this.setTrackTitle(this.trackTitleText);
            }
            this.startAnimationWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.autoPlayPending = false;
        // Expandable playlists are loaded through the manager with a maximum age of 86400000 ms,
        // which is 24 hours; when track info is shown or being restored, the age passed is 0
        // instead.
        if (!Audio302059_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302059_track_types, R.array.Audio302059_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built right here from the four resource arrays,
                // with the saved shuffle and repeat modes and this class name, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302059/playlist_785424_703316_302059";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio302059_track_files, R.array.Audio302059_track_titles, R.array.Audio302059_track_descriptions, R.array.Audio302059_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already loading, so no request is sent. A fresh start still decides
            // whether the list is expandable and needs the refresh item, and an expand in progress
            // restarts the refresh animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio302059_track_types, R.array.Audio302059_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio302059_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Receives the toolbar's palette colors. A background other than -1 is kept and painted behind
     * the control bar; the foreground goes to applyThemeColors, where -1 again means fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Resolves primaryColor from the argument, or from the toolbar theme when the argument is -1;
     * if the theme attribute resolves to 0, primaryColor keeps its previous value. indicatorColor
     * becomes the theme's inactive shade of primaryColor, or primaryColor itself without a theme.
     * Play, pause, prev, next, title and both time labels take primaryColor; shuffle and repeat
     * take indicatorColor until their state icons recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.indicatorColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Reads the player type, binds the player and cache services once, registers the receivers for
     * service state, ringtone results and playlist manager results, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding, so a restart during connection does not bind
        // again; the player intent carries the START action and player type 0.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates each service if it is not running; the cache service is
            // bound in the same step and unbound with the player in onStop.
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track change and error broadcasts;
        // AudioServiceReceiver ignores them unless the service holds this screen's playlist.
        if (this.audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioStateReceiver = new AudioServiceReceiver();
            if (this.audioStateReceiver != null) {
                this.registerReceiver(this.audioStateReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Uses whatever service reference is still held; the connection callback refreshes the
        // seek bar again once bound.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters all three receivers, stops the
     * blink with the time label left visible, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio302059_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioStateReceiver != null) {
            this.unregisterReceiver(this.audioStateReceiver);
            this.audioStateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Dropping trackTitleView makes the next updateSeekBar rewrite the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Only expandable playlists react: the ad is refreshed and the manager's status decides the
     * step. EXPANDED triggers a fresh expand, SAVED reloads with the 24-hour maximum age, and any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position, current track and playback state each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The info dialog's scroll is captured only while the dialog
     * is shown and its view exists; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtmlSnapshot);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startAnimationWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.trackTitleText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Completes the storage-permission step. Request codes 1, 2 and 3 set the pending track as
     * sound types 1, 2 and 4, and a denial or an empty result does nothing. Other codes go to the
     * base class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then checks storage permission. When it is missing and a rationale is
     * due, a dialog asks first and its OK button requests the permission with the stored code;
     * without a rationale the permission is requested at once. When it is already granted the
     * sound is set now, with code 3 mapped to type 4, and the request is cleared. For example an
     * alarm request for row 5 ends in setAsSound(5, 4).
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means not yet granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    // Only the positive button continues, passing the stored code so the result
                    // arrives in onRequestPermissionsResult; the negative button clears the
                    // request.
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio302059.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio302059.this.pendingRequestCode);
                                return;
                            }
                        }
                        Audio302059.this.pendingRequestCode = -1;
                        Audio302059.this.pendingTrackIndex = -1;
                    }
                };
                // Dismissing the dialog with back also clears the request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio302059.this.pendingRequestCode = -1;
                        Audio302059.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the request and asks before opening the system write-settings screen for this package
     * with request code 50; onActivityResult resumes the flow. Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        Audio302059.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio302059.this.pendingRequestCode = -1;
                Audio302059.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio302059.this.pendingRequestCode = -1;
                Audio302059.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues to the storage-permission step; otherwise the pending request is
     * dropped. The base class is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops the
     * fetch and clears the pending item. Id 2 leaves the switch and reaches the info dialog built
     * below, and other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio302059.this.pendingTask != null) {
                            Audio302059.this.pendingTask.cancel(true);
                            Audio302059.this.pendingTask = null;
                            Audio302059.this.pendingItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a new one.
                            Audio302059.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position; OK and cancel both clear
        // showingTrackInfo.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Audio302059.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio302059.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction is set, and a deferred refresh animation starts now that
     * the item exists; otherwise the item is removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startAnimationWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Checks the submenu entries that match the saved modes: shuffle off for SEQUENTIAL and on for
     * anything else, repeat single or all, and repeat off for any other repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu actions; anything not handled, including both shuffle entries, goes on
     * to the base class after the local work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before the expand replaces the playlist.
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio302059.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they are passed to the base class.
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text prefers the service: its now-playing text wrapped in listening_to,
            // skipped when it equals no_track, plus a space and the URI of a shareable current
            // item. Without a prepared service the playlist's current item is used, and empty text
            // falls back to the station name. For example now-playing "X" with shareable URI "u"
            // gives listening_to("X") followed by " u".
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply the mode and still report unhandled, so the base class sees
            // them too.
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent to the service as an intent action.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * SEQUENTIAL restores the shuffle drawable in indicatorColor, SHUFFLE keeps the current
     * drawable tinted primaryColor, and any other mode resets to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list,
     * which is shuffled only when it is not already in the local list's order or there is no local
     * list. The icon is redrawn, the mode name is stored under PLAYLIST_MODE with commit, which
     * writes synchronously, and a non-empty message is toasted.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in indicatorColor. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in primaryColor; the ALL_TRACKS tint from
     * colorPrimary is replaced by the primaryColor filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local list, redraws the icon, stores the
     * name under REPEAT_MODE and toasts a non-empty message. Without a service or playlist only
     * the icon and preference change.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local list to the service and asks it to play the list's current index,
        // or 0 without a list.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio302059.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, prev and next go to the service. Otherwise they
            // only move the local selection and redraw the rows, or toast when there is no list.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Returns the saved mode, defaulting to SEQUENTIAL when none is stored. The playlist and then
     * the service are consulted only when no preferences object is available, with SEQUENTIAL as
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode mode = shuffleMode;
        if (shuffleMode == null) {
            mode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode mode = repeatMode;
        if (repeatMode == null) {
            mode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, separate from the getPrefs file. With a playlist it also stores the playback
     * state name and current index; refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible != -1 ? firstVisible : 0;
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio302059.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Group 6 (details) is added only when the
     * row has an item, and group 1 (ringtone) only on devices with a phone radio; an invalid index
     * gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes on the group id, with the item id as the row position. Groups 1 to 3 need
     * write-settings access first and then go through the storage-permission step; the rest act
     * directly. Each recognised group returns true even when nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share this path, with request codes 1, 2 and 3.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            // Share uses the same text builder as the options menu's playlist fallback, with the
            // station name when the text comes out empty.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.stationId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Storing the item before showDialog(3) is what starts the fetch, since
            // onPrepareDialog reads pendingItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download requests use the bound cache service when available, otherwise an intent
            // with the URI. Group 11 autoplays after the download and group 12 does not, the third
            // argument mirroring the AUTOPLAY extra; live streams and non-cacheable items are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio302059.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            }
            // Cancel needs the bound service; this group has no intent path.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the row.
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Audio302059.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds this list and the row is its current
            // track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restarts a track from zero. The current track on the service's list is also seeked
            // to 0, and the cache service's stored progress for the URI is reset; rows are redrawn
            // only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards
     * under the JSON file name. The seed playlist carries the id, AUTOMATIC mode, saved modes and
     * class name. The result arrives as PLAYLIST_EXPANDED, which replaces the list and stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio302059_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302059/playlist_785424_703316_302059";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        // The seed goes into the manager's shared slot before the intent is sent.
        Audio302059_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302059_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302059_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302059_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302059_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302059_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age in
     * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.LOAD", null, this, Audio302059_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302059_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Puts the local list into the manager's shared slot, then asks the manager to write it to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.action.SAVE", null, this, Audio302059_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302059_playlist.json");
        Audio302059_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Without a menu item yet, the animation is deferred until the options menu is created.
    private void startRefreshAnimation() {
        boolean deferred;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }
        this.startAnimationWhenActionReady = deferred;
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startAnimationWhenActionReady = false;
    }

    /**
     * Installs a PlaylistAdapter on first use, passing this activity for its context and listener
     * arguments, or swaps the list into the existing one. It then scrolls to the row saved by
     * savePlaylistPosition. A pending auto-play starts track 0 when the service is stopped, or
     * paused on another list; the flag is cleared whenever a list and a service exist.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio302059));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Reads as stopped OR (paused AND different list), since && binds tighter than ||.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * True for a non-null URI that differs from lastHtmlSnapshot. With no snapshot any non-null
     * URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtmlSnapshot);
    }

    /**
     * True only when a service is held, a list exists and the service's list isSameAs it;
     * receivers and controls use this to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True when the bound cache service maps the URI to a path that exists on disk; false for a
     * null or empty URI or without the service.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Pause is shown only while playing this screen's list, otherwise play is shown, so exactly
     * one of the two is visible when both exist.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again each time and enables it only while the service holds this list.
     * For a prepared track the max is the duration, the title is rewritten if its view reference
     * was dropped, position and total time are shown with 0:00 for -1, and polling starts if
     * playing. An unprepared track shows progress 0. The play controls are then updated.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every call. It seeks only for user drags while this list is active,
                // and the time label follows the drag even when no seek is sent.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio302059.this.audioService != null) {
                            if (Audio302059.this.isPlayingCurrentPlaylist()) {
                                Audio302059.this.audioService.seekTo(progress);
                            }
                            Audio302059.this.setCurrentTimeText(Audio302059.formatTrackTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's current track. Both
     * callers assign the list to the playlist field first, so matches compares the service's list
     * with the new one. If they do not match and are not the same list, nothing is handed over.
     * Otherwise the current index is carried across and the service's playback state copied; a
     * service with no list just receives the new one.
     */
    private void restorePlaylistInto(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the new list's slot at that index
                    // holds the track the service reports. Otherwise the track is found again by
                    // item, then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example the service reports index 3, but row 3 of the new list holds
                    // another track; the service's item is found at row 5, so 5 becomes current.
                    // If neither search finds it, the index stays -1 and the new list's current
                    // index is left as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Preference file for the shuffle and repeat modes, separate from the getPreferences file used
     * for list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTrackTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The three text setters look their view up lazily and do nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text before touching the view, so a title set before the view exists is still
     * saved and restored.
     */
    private void setTrackTitle(String text) {
        this.trackTitleText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
     * service also counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes the row current. When the adapter has an item there and a service is held, it hands
     * the list to the service and sends a play intent with the index, dropping the title view
     * reference so updateSeekBar rewrites the title. If the player is not bound, it binds with the
     * same intent and returns, leaving the seek bar to the connection callback.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and for ringtones (type 1) a phone radio; each failure ends with a toast. It then
     * asks SetRingtoneService to do the work with the item, the playlist folder and the type, and
     * SetRingtoneReceiver receives its result broadcasts.
     */
    private void setAsSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.isPhoneDevice() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * Maps sound types 1, 2 and 4 to their names. Type 4 leaves the switch to the alarm return,
     * and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Ignores empty messages; the single toast is created with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Worked example: title "T" and song title "D" give "T", two line separators, then "D".
     * Artist, album and year are set to empty strings, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem audioItem, DownloadResult audioResult) {
        String shoutcastInfo;
        // empty() is compared by identity, so only that exact instance counts as no result.
        if (audioResult != null && audioResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = audioResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle() : audioItem.title;
            // The metadata block lists online or offline status (by status != 0), current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo = this.getString(audioResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, audioResult.bitrate);
        } else {
            // Without a usable result the plain title is shown, and the empty metadata hides that
            // section.
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work through handler, so it runs on
     * the handler's thread whichever thread calls this: close the progress dialog, fill the
     * fields, reset the scroll, mark the dialog shown and show it.
     */
    void postTrackInfo(final AudioItem audioItem, final DownloadResult audioResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio302059.this.removeDialog(3);
                    Audio302059.this.showTrackInfo(audioItem, audioResult);
                    Audio302059.this.trackInfoScrollY = 0;
                    Audio302059.this.showingTrackInfo = true;
                    Audio302059.this.showDialog(2);
                    Audio302059.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills a dialog or starts work each time a managed dialog is shown. For id 2 each section
     * (heading, divider line and text) is shown only when its field is non-empty, otherwise all
     * three are gone. For id 3 it starts the fetch for pendingItem: a metadata task for a live
     * stream with a new URI, an empty result for one already seen, an asset task for packaged
     * files, or a remote task by URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out;
                        // trackInfoScrollY is 0 for a new result and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio302059.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoDownloadListener(this, audioItem));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.postTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoLoadedCallback tagListener = new TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio302059.this.removeDialog(3);
                                    Audio302059.this.showTrackInfo(audioItem, DownloadResult.empty());
                                    Audio302059.this.trackInfoScrollY = 0;
                                    Audio302059.this.showingTrackInfo = true;
                                    Audio302059.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask probeTask = new RemoteInfoTask(tagListener);
                this.pendingTask = probeTask;
                probeTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item an error task is posted instead of a fetch.
            if (this.handler != null) {
                this.handler.post(new Audio302059TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service holds this screen's
     * list. STATE_CHANGED drives title, buttons, seek bar and blink, then redraws the rows;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title; TRACK_CHANGED is accepted without work.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio302059.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(state);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing: {
                        if (Audio302059.this.audioService != null) {
                            Audio302059.this.setTrackTitle(Audio302059.this.audioService.getNowPlayingText());
                        }
                        Audio302059.this.updatePlayControls(true);
                        if (Audio302059.this.blinkTimer != null && Audio302059.this.currentTimeView != null) {
                            Audio302059.this.blinkTimer.stop();
                            Audio302059.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio302059.this.seekBar != null) {
                            Audio302059.this.seekBar.setProgress(0);
                        }
                        Audio302059.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (Audio302059.this.seekBar == null) {
                            Audio302059.this.seekBar = (SeekBar)Audio302059.this.findViewById(R.id.seekbar);
                        }
                        if (Audio302059.this.seekBar != null) {
                            Audio302059.this.seekBar.setProgress(0);
                        }
                        Audio302059.this.setCurrentTimeText("0:00");
                        Audio302059.this.updatePlayControls(false);
                        if (Audio302059.this.blinkTimer != null && Audio302059.this.currentTimeView != null) {
                            Audio302059.this.blinkTimer.stop();
                            Audio302059.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio302059.this.trackTitleText != null && !Audio302059.this.trackTitleText.equals(Audio302059.this.getString(R.string.no_track))) {
                            Audio302059.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rebuilds the seek bar, which restarts polling.
                    case Playing: {
                        Audio302059.this.updateSeekBar();
                        Audio302059.this.updatePlayControls(true);
                        if (Audio302059.this.blinkTimer != null && Audio302059.this.currentTimeView != null) {
                            Audio302059.this.blinkTimer.stop();
                            Audio302059.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pausing starts the blink timer. The other states stop it and force the
                    // time text visible, so it does not stay hidden.
                    case Paused: {
                        Audio302059.this.updatePlayControls(false);
                        if (Audio302059.this.blinkTimer != null) {
                            Audio302059.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio302059.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio302059.this.seekBar != null) {
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    Audio302059.this.seekBar.setProgress(position);
                    Audio302059.this.setCurrentTimeText(Audio302059.formatTrackTime(position));
                }
                return;
            }
            // Empty text becomes no_track. While the service is stopped, any new text is blanked
            // unless the title already reads no_track; for example, stopped with title "Song" and
            // new text "Song 2" leaves the title empty.
            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio302059.this.audioService != null && Audio302059.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio302059.this.trackTitleText != null && !Audio302059.this.trackTitleText.equals(Audio302059.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio302059.this.getString(R.string.no_track);
                }
                Audio302059.this.setTrackTitle(text);
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio302059.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback state off the main thread, returning
     * whether any entry changed. owner must be set before execute, because doInBackground reads it
     * directly.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio302059 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * For each track with a cache entry, a downloaded flag is cleared when storage is not
         * ready or the file is gone. With auto-download allowed, a QUEUED cacheable non-live track
         * starts downloading. A PLAYING or STREAMING entry that is not the current track is set to
         * STOPPED, and the current track on the service's list is marked STREAMING, PLAYING or
         * PAUSED. Without a service only the downloaded check runs, and both loops stop early once
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no track here counts as current.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.owner.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String uri = trackItem.uri;
                        boolean isCurrent = trackItem.matches(currentItem);
                        if (this.owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                            // The downloaded flag is cleared unless storage is ready and the
                            // cached file exists.
                            if (cacheItem.downloaded && !(storageReady && this.owner.isCachedFileAvailable(uri))) {
                                this.owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                    this.owner.audioCacheService.download(trackItem.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (samePlaylist && isCurrent) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.owner.playlist.getItem(i);
                        if (trackItem == null) continue;
                        String uri = trackItem.uri;
                        if (this.owner.audioCacheService.hasItem(uri) && this.owner.audioCacheService.getItem(uri).downloaded && !(storageReady && this.owner.isCachedFileAvailable(uri))) {
                            this.owner.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the pass completed uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!this.isCancelled() && ((Boolean)result).booleanValue() && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's list with the
     * saved modes, pass it to the service, redraw and update the icons. LOADED also saves it,
     * refreshes the seek bar and resumes blinking for a paused service, while EXPANDED stops the
     * refresh animation. NOT_LOADED starts an expand, and an ERROR with ERROR_EXPANDING stops the
     * animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: false without a service or
                // when the service holds a different non-null list, and true otherwise, including
                // a service with no list.
                boolean syncService = true;
                if (Audio302059.this.audioService == null || Audio302059.this.audioService.getPlaylist() != null && !Audio302059.this.audioService.getPlaylist().isSameAs(Audio302059.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio302059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio302059.this.getShuffleMode();
                Playlist playlist = Audio302059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio302059.this.playlist = playlist;
                    Audio302059.this.playlist.repeatMode = repeatMode;
                    Audio302059.this.playlist.shuffleMode = shuffleMode;
                    Audio302059.this.restorePlaylistInto(Audio302059.this.playlist);
                    Audio302059.this.refreshPlaylistView();
                    Audio302059.this.updateShuffleIcon(Audio302059.this.getShuffleMode());
                    Audio302059.this.updateRepeatIcon(Audio302059.this.getRepeatMode());
                    // Writes the newly loaded list back through the manager.
                    Audio302059.this.savePlaylist();
                    if (syncService) {
                        Audio302059.this.audioService.setPlaylist(Audio302059.this.playlist);
                        Audio302059.this.audioService.startIndex = 0;
                    }
                    Audio302059.this.updateSeekBar();
                    // A paused service on this list restarts the blink, as the connection callback
                    // does.
                    if (Audio302059.this.audioService != null && Audio302059.this.isPlayingCurrentPlaylist() && Audio302059.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio302059.this.blinkTimer != null) {
                        Audio302059.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio302059.this.expandPlaylist();
                return;
            }
            if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (Audio302059.this.audioService == null || Audio302059.this.audioService.getPlaylist() != null && !Audio302059.this.audioService.getPlaylist().isSameAs(Audio302059.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio302059.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio302059.this.getShuffleMode();
                Playlist playlist = Audio302059_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio302059.this.playlist = playlist;
                    Audio302059.this.playlist.repeatMode = repeatMode;
                    Audio302059.this.playlist.shuffleMode = shuffleMode;
                    Audio302059.this.restorePlaylistInto(Audio302059.this.playlist);
                    Audio302059.this.refreshPlaylistView();
                    Audio302059.this.updateShuffleIcon(Audio302059.this.getShuffleMode());
                    Audio302059.this.updateRepeatIcon(Audio302059.this.getRepeatMode());
                    if (syncService) {
                        Audio302059.this.audioService.setPlaylist(Audio302059.this.playlist);
                        Audio302059.this.audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list was delivered.
                Audio302059.this.stopRefreshAnimation();
                return;
            }
            if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.valmelia.wsfdffghhfff.Audio302059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; the other statuses end without work.
                String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio302059.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

}
