/*
 * Drives a screen that lists audio tracks and controls their playback. In onStart it binds to
 * AudioService for playback and AudioCacheService for downloads, and it registers receivers for
 * their broadcasts and for Audio302094_PlaylistManager's; onStop undoes all of this. The playlist
 * is built from resource arrays in onCreate, or, when those resources need expanding, it is
 * loaded, expanded and saved in the background by the playlist manager, which answers through
 * PlaylistManagerReceiver. The activity's playlist and the service's playlist are kept in step: a
 * matching list is adopted or handed over as one object, and applyPlaylistToService carries the
 * playing position across a replacement. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and pushed into both playlists. Context menu groups send a track to
 * playback, caching, a track info dialog, sharing, or to SetRingtoneService once storage and
 * write-settings permissions are granted.
 */
package com.valmelia.wsfdffghhfff;

import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio302094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DLG_TRACK_INFO shows
     * the fetched details, and DLG_GETTING_TRACK_INFO is the spinner whose preparation starts the
     * fetch.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. Its only use is naming the
     * station in the fallback share text.
     */
    int stationId = -1;
    /**
     * Together with pendingTrackIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track wait for a permission. -1 means nothing is pending, and every outcome
     * of the permission flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private static final String PLAYLIST_FILENAME = "Audio302094_playlist.json";
    /**
     * Used as the id of every playlist built from the expander, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio302094/playlist_785424_703316_302094";
    /**
     * Given to the cache service through switchCache as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio302094_cache.dat";
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last put in the track title, even when the view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a title is really
     * showing.
     */
    private String statusText;
    private CacheLoadTask cacheLoadTask;
    private static final String INSTSTATE_STATUS_TEXT = "StatusText";
    /**
     * Holds only the shuffle and repeat modes, through getPrefs. The list position, player state
     * and current track go to the activity's own getPreferences file instead, so these two groups
     * of keys never share a file.
     */
    private static final String PREFS_FILENAME = "com.valmelia.wsfdffghhfff.AudioActivity";
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_POSITION = "listIndex";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    /**
     * A single toast is created lazily and reused by showToast, so repeated taps update one toast
     * instead of stacking new ones.
     */
    private Toast toast = null;
    private static final String analyticsLabel = "Audio";
    /**
     * Both colors keep this initial value only until applyThemeColor replaces them, which happens
     * first from onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int SET_RINGTONE_WRITE_SETTINGS = 50;
    private boolean retainingInstance;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is undone too, and
     * onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Both references come from the binder's serviceRef and stay null until their connection
     * arrives. Nearly every method checks them for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, and that null check keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio302094.CacheSyncTask cacheSyncTask;
    /**
     * All four flags start true. They decide which context menu entries are added and which
     * selected groups are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Text shown by the track info dialog. These fields are saved in the instance state, so an
     * open dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's description. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Flipped on each blink tick, so the next tick does the opposite.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * uses it to put dialog work on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * The item whose details are being fetched. It is non-null while a request is pending and is
     * saved as "GettingTrackInfo" so onCreate can tell that a request was in flight.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by isNewUri; a match skips a new metadata fetch. volatile
     * makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable means the track resources must go through the playlist manager.
     * progressOnReady asks for the refresh animation once the menu item exists. needRefreshAction
     * keeps the refresh item in the menu. refreshOnStart, when set, plays track 0 at the first
     * point where both the playlist and the service exist, then is cleared.
     */
    private boolean playlistExpandable;
    private boolean progressOnReady;
    private boolean needRefreshAction;
    private boolean refreshOnStart;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service itself, so calls after this are direct
            // method calls, not intents.
            Audio302094.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio302094.this.serviceBound = true;
            Audio302094.this.updateSeekBar();

            // A service that was already paused before this screen connected gets the same
            // blinking time as a pause seen later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's object. From then on, index and state changes made by either side
                    // are seen by both, and the adapter is pointed at that shared object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's start index and turns off its own automatic start,
                        // so playback begins only when this screen asks. Most hand-overs in this
                        // class repeat this step.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (refreshOnStart) {
                    playTrack(0);
                    refreshOnStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which is
            // why playTrack can find a non-null service that is no longer bound and rebind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio302094.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio302094.this.cacheBound = true;
            Audio302094.this.cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping cacheLoadTask here ties its lifetime to the cache connection.
            cacheLoadTask = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio302094.this.timeCurrentView != null) {
                if (Audio302094.this.blinkVisible) {
                    // INVISIBLE keeps the text's space, so the
                    // controls do not shift while blinking.
                    Audio302094.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio302094.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Toggled after each visibility change, so the time text alternates on every tick
                // for as long as the BlinkTimer keeps running.
                Audio302094.this.blinkVisible = !Audio302094.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports playing, so the loop ends on pause or stop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio302094.this.audioService == null) {
                return;
            }
            if (Audio302094.this.seekBar == null) {
                return;
            }

            final int position;
            // getPosition returns -1 when there is no position; the label then shows "0:00".
            if ((position = Audio302094.this.audioService.getPosition()) != -1) {
                Audio302094.this.seekBar.setProgress(position);
                Audio302094.this.setTimeCurrent(TimeFormatter.format(position));
            }

            else {
                Audio302094.this.seekBar.setProgress(position);
                Audio302094.this.setTimeCurrent("0:00");
            }

            if (Audio302094.this.audioService.isPlaying()) {
                // Posting through the seek bar runs the next update on the UI thread, and no
                // update is queued once the seek bar has been dropped.
                Audio302094.this.seekBar.postDelayed(Audio302094.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, then appends the uri if it
     * is shareable. Without a title only the uri is used. For example, title "Song" with album "B"
     * gives "Song (B)". A non-empty result is wrapped in the listening_to text, an empty one is
     * returned as it is.
     */
    private String describeItem(AudioItem listItem) {
        StringBuilder result = new StringBuilder();
        if (listItem != null) {
            String title = listItem.title;
            if (title != null && title.length() > 0) {
                String artist = listItem.artist;
                String album = listItem.album;
                String year = listItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Traced: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only the album "B" it gives "Song (B)", and with none of the three it gives
                // just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    result.append(title).append(" (");
                    if (hasArtist) {
                        result.append(artist);
                        if (hasAlbum) {
                            result.append(", ").append(album);
                        }
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        result.append(album);
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        result.append(year);
                    }
                    result.append(")");
                } else {
                    result.append(title);
                }
                // The uri is appended only for a shareable item. Because result already holds the
                // title here, the space is always added.
                if (listItem.isShareable()) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(listItem.uri);
                }
            } else {
                // Without a title, the uri alone is used, and the uri is added here whether or not
                // the item is shareable.
                String url = listItem.uri;
                if (url != null && url.length() > 0) {
                    result.append(listItem.uri);
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, new Object[] { result.toString() }) : "";
    }

    /**
     * True when the service holds the same list as the activity, even if nothing is playing. It
     * gates the seek bar, the pause button and the handling of service broadcasts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched again.
     */
    private boolean isNewUri(String uriString) {
        return uriString != null && ! uriString.equals(this.lastBadHtml);
    }

    /**
     * Builds "audio_event". The callers in this class ignore the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Restores visibility when blinking stops, so the elapsed time is never left hidden mid-blink.
     * Nothing happens while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when onStop has dropped the reference.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Reread on every start, so a change made in preferences while the screen was stopped
        // takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under the same flag, and onStop unbinds both under the same
        // flag, so they are always bound and unbound as a pair.
        if ((! this.serviceBound) && (! this.serviceBinding)) {

            this.serviceBinding = true;

            // The START action and player type 0 are carried by the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered at each start because onStop unregisters them.
        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR go to
        // AudioServiceReceiver.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Until the service connects, audioService is still null after the first start, so this
        // only disables the seek bar. onServiceConnected calls it again.
        updateSeekBar();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding, in which case it writes its own result.
        if (this.playlistExpandable && (! Audio302094_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task reads the services and the playlist, so it is cancelled before the
        // services are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding both together matches the paired binding in onStart. Clearing both flags lets
        // the next onStart bind again.
        if (this.serviceBinding || this.serviceBound) {
            unbindService(this.playerConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Stopping the blinker and forcing the time visible leaves the controls in a steady state
        // while the screen is hidden.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these references makes the next updateSeekBar look the views up again and
        // reload the now-playing title from the service.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();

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
    protected String getActivityTypeForAnalytics() {
        return analyticsLabel;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302094_activity_title);
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(Audio302094.PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name, or SEQUENTIAL when none is stored, goes through valueOf, which throws for a
     * name that is not a constant. The fallback to the playlist's or the service's mode runs only
     * if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode=null;
        if ((prefs=this.getPrefs()) != null) {
            shuffleMode=Playlist.ShuffleMode.valueOf(prefs.getString(Audio302094.PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode=this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode=this.audioService.getShuffleMode();
            }
            else {
                shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        if ((prefs=this.getPrefs()) != null) {
            repeatMode=Playlist.RepeatMode.valueOf(prefs.getString(Audio302094.PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode=this.audioService.getRepeatMode();
            }
            else {
                repeatMode=Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds the manager is told to accept for the saved
     * file. Callers pass 86400000 (24 hours) or 0. The outcome arrives as a PlaylistManager
     * broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {

        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.LOAD", null, this, Audio302094_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", Audio302094.PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // The manager runs as a separate service. The outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
        startService(intent);
    }

    /**
     * Writes the scroll position, playback state and current index to the activity's own
     * preferences file. It is called from onPause and before a refresh, and refreshList reads the
     * position back.
     */
    private void savePosition() {

        int firstVisibleItem;

        if (this.layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, as with an empty list, and 0 is stored instead.
        if ((firstVisibleItem=this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstVisibleItem=0;
        }

        final SharedPreferences preferences;
        SharedPreferences.Editor edit;

        if ((preferences=this.getPreferences(MODE_PRIVATE)) != null && (edit=preferences.edit()) != null) {

            edit.putInt(Audio302094.PREFS_POSITION, firstVisibleItem);
            if (this.playlist != null) {
                edit.putString(Audio302094.PREFS_PLAYER_STATE, this.playlist.playbackState.name());
                edit.putInt(Audio302094.PREFS_CURRENT_TRACK, this.playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before the activity can be
            // killed after onPause.
            edit.commit();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position saved by savePosition, 0 when none is stored.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio302094));
        }
        else {
            final PlaylistAdapter adapter=(PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences;
        if ((preferences=this.getPreferences(MODE_PRIVATE)) != null) {
            final int listIndex=preferences.getInt(Audio302094.PREFS_POSITION, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.refreshOnStart && this.playlist != null && this.audioService != null) {

            // Compared before playback starts, because playTrack hands this playlist to the
            // service and would make the two the same.
            final boolean sameAsService=this.playlist.isSameAs(this.audioService.getPlaylist());

            // Track 0 starts when the service is stopped, or when it is paused on a different
            // list. A pause on this same list is left alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                this.playTrack(0);
            }

            this.refreshOnStart = false;
        }
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false, and that blocks the ringtone entry and setting a ringtone.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows its progress. When the menu is not built yet,
     * progressOnReady defers the animation and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressOnReady = false;
        }

        else {
            this.progressOnReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu built later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressOnReady = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {

        super.onCreate(bundle);
        // The content view is already set at this point, so the views below can be looked up.
        this.setToolbarTitle(R.string.Audio302094_activity_title);

        final ViewStub musicControls;
        // setInflatedId(View.NO_ID) is View.NO_ID, so the inflated layout keeps its own root id.
        if ((musicControls=(ViewStub)this.findViewById(R.id.music_controls)) != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            // If nothing was inflated, the stub is hidden with GONE.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button reports to this activity, and onClick tells them apart
        // by view id.
        if (this.playButton == null) {
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton;
        if ((prevButton=(ImageButton)this.findViewById(R.id.prev)) != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton;
        if ((nextButton=(ImageButton)this.findViewById(R.id.next)) != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton;
        if ((shuffleButton=(ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton;
        if ((repeatButton=(ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

        // Declares that the list's size does not change with its content, so the RecyclerView can
        // skip some relayouts when items change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager=new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The station id is filled only once, and the fallback share text uses it.
        if (this.stationId == -1) {
            this.stationId=StationNames.getDefaultId(this);
        }

        // gettingTrackInfo becomes true when restoring either an open track info dialog or a pending
        // track info request.
        boolean gettingTrackInfo = false;
        // Restores the dialog and request state written by onSaveInstanceState. The keys here must
        // match that method exactly.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml=bundle.getString("LastBad7Html");
            if ((this.pendingTrackItem=bundle.getParcelable("GettingTrackInfo")) != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle=bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum=bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist=bundle.getString("TrackInfoArtist");
            this.trackInfoYear=bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast=bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription=bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY=bundle.getInt("TrackInfoScrollY", 0);

            // Puts the saved now-playing text back into the title before the service connects.
            this.statusText = bundle.getString(INSTSTATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressOnReady=bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction=bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable=bundle.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every create, so track 0 never starts just because the screen was created.
        this.refreshOnStart=false;
        // A manager that is already loading or expanding will broadcast its result, so no second
        // request is sent.
        if (! Audio302094_PlaylistManager.isLoadingOrExpanding(this)) {

            // The assignment sets the flag and decides the branch in one step, from the track
            // types and files arrays.
            if (this.playlistExpandable=Playlist.isExpandable(this, R.array.Audio302094_track_types, R.array.Audio302094_track_files)) {
                this.needRefreshAction=true;
                // A fresh start, with no open or pending track info, accepts a saved file up to
                // 86400000 ms (24 hours) old. When a track info dialog or request is being
                // restored, 0 is passed instead.
                loadPlaylist(! this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }

            else {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with the stored modes, and shown without going through the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                final Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio302094_track_files, R.array.Audio302094_track_titles, R.array.Audio302094_track_descriptions, R.array.Audio302094_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        }

        else {
            // The manager is busy. On a fresh create the flags are computed here; when restoring,
            // the values read from the bundle are kept.
            if (bundle == null) {
                this.playlistExpandable=Playlist.isExpandable(this, R.array.Audio302094_track_types, R.array.Audio302094_track_files);
                this.needRefreshAction=this.playlistExpandable;
            }
            // An expansion still running in the manager gets its spinner back after recreation.
            if (Audio302094_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay;
        // Records the display rotation at creation; no other method here reads it.
        if ((defaultDisplay=((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            this.displayRotation=defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Indeterminate spinner shown while track details are fetched.
            case DLG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the fetch and clears the pending item.
                        // removeDialog discards the managed dialog, so the next request builds a
                        // new one.
                        if (Audio302094.this.trackInfoTask != null) {
                            Audio302094.this.trackInfoTask.cancel(true);
                            Audio302094.this.trackInfoTask = null;
                            Audio302094.this.pendingTrackItem = null;
                            Audio302094.this.removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DLG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing the flag on OK, and on cancel below, stops a closed dialog from
                        // being restored after recreation.
                        Audio302094.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio302094.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Runs before every show of a managed dialog. It fills the track info view, or starts the
     * fetch for the spinner.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            // Fills the view only while showingTrackInfo is set, which showTrackInfo does just
            // before showDialog.
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackInfoTitle = this.trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackInfoTitle = this.getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackInfoTitle);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text together when
                    // the value is non-empty, and hides all three with GONE otherwise. Album,
                    // year, shoutcast and description follow the same pattern.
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
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text has a
                                // height; scrollTo on an unmeasured view would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio302094.this.trackInfoScrollY);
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
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO) {
            // The spinner's preparation is what starts the fetch. Callers set pendingTrackItem and
            // then call showDialog.
            final AudioItem requestedItem = this.pendingTrackItem;
            if (requestedItem != null) {
                // A live stream's metadata is fetched only when its uri differs from lastBadHtml.
                // Otherwise the dialog opens at once with the empty result and shows no stream
                // data.
                if (requestedItem.type.isLiveStream()) {
                    if (this.isNewUri(requestedItem.uri)) {
                        this.pendingTrackItem = requestedItem;
                        final Audio302094TrackDownloadListener downloadListener = new Audio302094TrackDownloadListener(this, requestedItem);
                        final MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(downloadListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { requestedItem.uri });
                        return;
                    }
                    this.showTrackInfo(requestedItem, DownloadResult.empty());
                    return;
                }
                // Other tracks have their tags read, from the packaged asset or from the remote
                // uri.
                this.pendingTrackItem = requestedItem;
                final Audio302094TrackInfoLoadedCallback audioTagReaderCallback = new Audio302094TrackInfoLoadedCallback(this, requestedItem);
                if (requestedItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(audioTagReaderCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = requestedItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // With playlist folder "music" and uri "a.mp3", the asset path is
                        // "music/a.mp3". A null or empty folder uses the uri alone.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio302094.this.showTrackInfo(requestedItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioTagReaderCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { requestedItem.uri });
                return;
            }
            // No pending item to fetch, so an error task is posted.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio302094TrackInfoErrorTask(this));
            }
        }
    }

    // Responds to click events on the main list item
    @Override
    public final void onItemClick(final int trackIndex) {

        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        // Both results are ignored; playback itself is started by playTrack.
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // The menu item id is the track position. onContextItemSelected reads it back with
        // getItemId as the track index, and the group id picks the action.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem listItem = this.playlist.getItem(position);
            if (listItem != null) {
                contextMenu.setHeaderTitle(listItem.title);
                // Group 6 opens track info and is added only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 4 are ringtone, notification, alarm and share. The ringtone entry also
            // needs a phone radio.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes are the pendingPermissionType values 1, 2 and 3 passed by
        // requestWriteAndSet, mapped here to RingtoneManager types. Code 3 becomes TYPE_ALARM.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after any result, granted or not, so a later flow starts fresh.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Clears the request first so another can start. All view work is then posted to the UI
     * thread, which lets callers on other threads use this method.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        this.trackInfoTask=null;
        this.pendingTrackItem=null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before the info dialog opens.
                    Audio302094.this.removeDialog(DLG_GETTING_TRACK_INFO);
                    String trackInfoShoutcast;
                    // DownloadResult.empty() is compared by identity. Both it and null mean there
                    // is no stream data, leaving only the item's title and no shoutcast section.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle;
                        final String title = item.title;
                        // Item title "Radio" and song "Tune" give "Radio", two line separators,
                        // then "Tune". An empty song title leaves just "Radio".
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = title;
                        }
                        Audio302094.this.trackInfoTitle = trackInfoTitle;
                        final StringBuilder shoutcastBuilder = new StringBuilder();
                        // Status 0 is reported as offline and any other value as online. Each
                        // later line formats one listener or bitrate figure from the result.
                        shoutcastBuilder.append(Audio302094.this.getString((downloadResult.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSeparator);
                        shoutcastBuilder.append(Audio302094.this.getString(R.string.metadata_current_listeners, new Object[] { downloadResult.currentListeners, downloadResult.uniqueListeners })).append(lineSeparator);
                        shoutcastBuilder.append(Audio302094.this.getString(R.string.metadata_peak_listeners, new Object[] { downloadResult.peakListeners })).append(lineSeparator);
                        shoutcastBuilder.append(Audio302094.this.getString(R.string.metadata_max_listeners, new Object[] { downloadResult.maxListeners })).append(lineSeparator);
                        shoutcastBuilder.append(Audio302094.this.getString(R.string.metadata_bitrate, new Object[] { downloadResult.bitrate }));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    else {
                        Audio302094.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Audio302094.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden in this dialog.
                    Audio302094.this.trackInfoArtist = "";
                    Audio302094.this.trackInfoAlbum = "";
                    Audio302094.this.trackInfoYear = "";
                    Audio302094.this.trackInfoDescription = item.description;
                    Audio302094.this.trackInfoScrollY = 0;
                    Audio302094.this.showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields just set.
                    Audio302094.this.showDialog(DLG_TRACK_INFO);
                    // The result is ignored.
                    Audio302094.this.isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color. If no theme attribute is
     * found, the active color keeps its earlier value. Any other argument is used as the active
     * color directly.
     */
    private void applyThemeColor(int toolbar_theme) {
        if (toolbar_theme == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbar_theme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = toolbar_theme;
            }
        }
        else {
            this.activeColor = toolbar_theme;
        }

        // The inactive color equals the active one unless the toolbar theme supplies a derived
        // inactive color.
        this.inactiveColor = this.activeColor;
        if ((toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.activeColor);
        }
        final ImageView play;
        // The transport buttons and time texts use the active color. Shuffle and repeat start with
        // the inactive color, and the mode icon updates recolor them later.
        if ((play = (ImageView)this.findViewById(R.id.play)) != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause;
        if ((pause = (ImageView)this.findViewById(R.id.pause)) != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title;
        if ((title = (TextView)this.findViewById(R.id.track_title)) != null) {
            title.setTextColor(this.activeColor);
        }
        final TextView currentTime;
        if ((currentTime = (TextView)this.findViewById(R.id.time_current)) != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView prev;
        if ((prev = (ImageView)this.findViewById(R.id.prev)) != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next;
        if ((next = (ImageView)this.findViewById(R.id.next)) != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle;
        if ((shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat;
        if ((repeat = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime;
        if ((totalTime = (TextView)this.findViewById(R.id.time_total)) != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets the index on the activity's playlist, hands the whole playlist to the service and asks
     * it to play index trackIndex. Nothing starts when the adapter has no item at trackIndex or the
     * service is not connected.
     */
    private void playTrack(final int trackIndex) {

        if (this.playlist != null) {
            // The index is set even when nothing starts below, so a later play uses it.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter's item validates the index. A missing adapter or item means nothing is sent
        // to the service.
        final PlaylistAdapter adapter=(PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem listItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (listItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            final Intent intent=new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // The service receives the whole playlist, and the extra picks which track to start.
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Dropping the title view makes the next updateSeekBar reload the now-playing text
            // from the service.
            this.trackTitleView = null;

            // The service object can still exist after a disconnect. Binding again with the play
            // intent reconnects it, and onServiceConnected then refreshes the seek bar.
            if (! this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void setTimeCurrent(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView=(TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is missing, so the saved state keeps the latest
        // text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView=(TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeTotal(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView=(TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void updatePlayButtons(final boolean playing) {
        // The pause button appears only when the service is playing this same list, and exactly
        // one of the two buttons is visible.
        final boolean showPauseButton = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton=(ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator;
        if ((repeatIndicator=(ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            int color;
            // OFF uses the plain icon in the inactive color. ONE_TRACK uses the repeat-one icon
            // and ALL_TRACKS the plain icon, both ending with the active color set after the
            // switch.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator;
        if ((shuffleIndicator=(ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            int color;
            // SHUFFLE keeps the drawable already set and only turns it to the active color.
            // SEQUENTIAL resets the icon and uses the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the activity's playlist in place.
                this.playlist.shuffle();
            }
        }

        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist=this.audioService.getPlaylist();
        } else {
            servicePlaylist=null;
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's, so
            // an object shared by both is not reshuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit;
            if ((edit=prefs.edit()) != null) {
                // Stored by name, which getShuffleMode reads back with valueOf.
                edit.putString(Audio302094.PREFS_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        // The toast appears only for the shuffle button. Menu choices pass null.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            // The service gets the mode through its setter and the activity's playlist through its
            // field, then the choice is stored.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit;
            if ((edit=prefs.edit()) != null) {
                edit.putString(Audio302094.PREFS_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast=Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (M), changing ringtones needs the user's WRITE_SETTINGS grant, checked
        // with Settings.System.canWrite. Earlier versions need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of the ringtone flow, once settings can be written: it needs
     * WRITE_EXTERNAL_STORAGE. The pending values are stored first so the permission callbacks can
     * finish the job.
     */
    private void requestWriteAndSet(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType=pendingPermissionType;
        this.pendingTrackIndex=pendingTrackIndex;
        // 0 is PERMISSION_GRANTED, so this branch runs only when storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests explaining the request, a confirm dialog comes first. Its OK
            // asks for the permission and any other answer clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio302094.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio302094.this.pendingPermissionType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio302094.this.pendingPermissionType=-1;
                                Audio302094.this.pendingTrackIndex=-1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio302094.this.pendingPermissionType = -1;
                        Audio302094.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the pending type, so onRequestPermissionsResult can tell which
            // sound to set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            return;
        }
        // Permission is already held, so the sound is set now. Type 3 maps to TYPE_ALARM, and any
        // other type sets nothing.
        switch (pendingPermissionType) {
            case 1: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionType=-1;
        this.pendingTrackIndex=-1;
    }

    /**
     * First step when settings cannot be written. After a confirm, it opens the system screen that
     * grants write-settings access to this package. The pending values stay set so
     * onActivityResult can continue.
     */
    private void setRingtoneAccess(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType=pendingPermissionType;
        this.pendingTrackIndex=pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names the package whose setting the screen should show.
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        Audio302094.this.startActivityForResult(intent, Audio302094.SET_RINGTONE_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio302094.this.pendingPermissionType=-1;
                        Audio302094.this.pendingTrackIndex=-1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio302094.this.pendingPermissionType = -1;
                Audio302094.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back or tapping outside.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isCacheFile(final String uri) {
        // True only when the cache service is bound and a file exists at its path for uri.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * ringtoneType is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. getTypeLabel
     * throws for any other value. External storage must be mounted, live streams are refused, and a
     * ringtone is refused on a device without telephony.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // The sound is written through external storage, so an unmounted card stops the flow with
        // a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem listItem=null;
                // An invalid index leaves the item null and shows the could-not-get-item message.
                if (this.playlist.isValidIndex(trackIndex)) {
                    listItem=this.playlist.getItem(trackIndex);
                }
                if (listItem != null) {
                    if (listItem.type.isLiveStream()) {
                        Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, the playlist folder and the type. It answers
                        // with RINGTONE_SET or ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", listItem);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(final int ringtoneType) {
        // Only 1, 2 and 4 have labels, so a type outside these makes the toast code throw.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private void updateSeekBar() {

        // Looked up on every call because onStop drops the reference. Without a seek bar nothing
        // is updated.
        if ((this.seekBar=(SeekBar)this.findViewById(R.id.seekbar)) == null) {
            return;
        }

        // The seek bar is enabled only while the service holds this same list; otherwise it is
        // disabled below.
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {

            this.seekBar.setEnabled(true);

            if (this.audioService.isPrepared()) {

                // The duration becomes the bar's maximum, so progress and seeking use the same
                // unit as the service positions.
                this.seekBar.setMax(this.audioService.getDuration());
                // Reloads the now-playing text only when the title view reference has been
                // dropped, as after onStop or playTrack.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                final int position;
                if ((position=this.audioService.getPosition()) != -1) {
                    this.seekBar.setProgress(position);
                    this.setTimeCurrent(TimeFormatter.format(position));
                }

                else {
                    this.seekBar.setProgress(0);
                    this.setTimeCurrent("0:00");
                }

                final int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and is shown as "0:00".
                this.setTimeTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }

            else {
                this.seekBar.setProgress(0);
            }

            // The listener is replaced on every call. A drag by the user seeks only when this list
            // is in the service, but the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio302094.this.audioService != null) {
                        if (Audio302094.this.isCurrentPlaylistPlaying()) {
                            Audio302094.this.audioService.seekTo(progress);
                        }
                        Audio302094.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // The play and pause buttons are brought in line with the service's state at the end
            // of every enabled update.
            this.updatePlayButtons(this.audioService.isPlaying());
            return;
        }

        this.seekBar.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // When handled is false the item is handed on to the superclass. The shuffle cases, and the
        // repeat cases without a playlist, return its result instead of true.
        boolean handled=true;

        switch (menuItem.getItemId()) {
            default: {
                handled=false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a prepared track, the share text is "listening to" plus the now-playing
                // text, unless that text is empty or the no_track string. A shareable item's uri
                // is appended after a space.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying;
                    if ((nowPlaying=this.audioService.getNowPlayingText()) != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText=this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem currentItem;
                    if ((currentItem=this.audioService.getCurrentItem()) != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText+=" ";
                        }
                        shareText+=currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText=this.describeItem(this.playlist.getCurrentItem());
                }

                // Nothing to describe, so the text names the station from stationId.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT",
                        shareText);
                this.startActivity(intent);
                break;
            }
            // The mode is applied and the item then goes on to the superclass as well, because
            // handled is false.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled=false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled=false;
                break;
            }
            // Without a playlist, the repeat choice is not applied and is passed to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled=false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled=false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled=false;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track message and does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }

        // Unhandled items return the superclass's result; handled ones return true.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId;
        // An item id of -1 carries no track index, so the superclass handles it.
        if ((itemId=item.getItemId()) == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            // Group 19 deletes the cached file, directly through the bound cache service or by a
            // DELETE intent when the service is not bound.
            case 19: {
                if (this.playlist != null) {

                    final AudioItem listItem;
                    if ((listItem=this.playlist.getItem(itemId)) == null) {
                        break;
                    }

                    if (this.cacheService != null) {
                        this.cacheService.deleteCachedFile(listItem.uri);
                    }

                    else {
                        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", listItem.uri);
                        this.startService(intent);
                    }
                }
                break;
            }

            // Group 18 resets the saved progress to 0. For the track loaded in the service on this
            // same list it also seeks to 0. The rows are redrawn only when something changed.
            case 18: {
                boolean changed = false;

                if (this.audioService != null && this.playlist != null) {

                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }

                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter;
                        if ((adapter=this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 17 sends stop only for the track that the service is playing from this same
            // list. Group 16 below does the same with pause.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }

            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the selected track.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            // Group 13 cancels a download, and only through the bound cache service.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem listItem;
                    if ((listItem=this.playlist.getItem(itemId)) == null) {
                        break;
                    }
                    this.cacheService.cancelDownload(listItem.uri);
                }
                break;
            }

            // Group 12 downloads without autoplay. Group 11 below passes true as the last
            // argument, matching the AUTOPLAY extra on its intent path. Both skip items that are
            // not cacheable or are live streams.
            case 12: {
                if (this.playlist != null) {

                    final AudioItem listItem;
                    if ((listItem=this.playlist.getItem(itemId)) == null || !listItem.isCacheable() || listItem.type.isLiveStream()) {
                        break;
                    }

                    if (this.cacheService != null) {
                        this.cacheService.download(listItem.uri, false, false);
                    }

                    else {
                        final Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", listItem.uri);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            }

            case 11: {
                if (this.playlist != null) {

                    final AudioItem listItem;
                    if ((listItem=this.playlist.getItem(itemId)) == null || !listItem.isCacheable()
                        || listItem.type.isLiveStream()) {
                        break;
                    }

                    if (this.cacheService != null) {
                        this.cacheService.download(listItem.uri, false, true);
                    }

                    else {
                        final Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", listItem.uri);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }

            // Group 6 stores the item and opens the spinner, whose onPrepareDialog starts the
            // fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem listItem;
                    if ((listItem=this.playlist.getItem(itemId)) != null) {
                        // The result is ignored.
                        listItem.type.isLiveStream();
                        this.pendingTrackItem = listItem;
                        this.showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Group 4 shares describeItem's text for the chosen track, falling back to the station
            // name when that text is empty.
            case 4: {
                if (this.shareEnabled) {

                    Intent shareIntent=null;
                    String shareText;

                    if (this.playlist != null) {
                        final AudioItem listItem;
                        if ((listItem=this.playlist.getItem(itemId)) != null) {
                            shareText=this.describeItem(listItem);
                            if (shareText.length() == 0) {
                                shareText=this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationId) });
                            }
                            shareIntent=new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }

                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                break;
            }

            // Groups 3, 2 and 1 go straight to the storage permission step when settings can be
            // written, and otherwise ask for write-settings access first.
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(3, itemId);
                    }
                    else {
                        this.setRingtoneAccess(3, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(2, itemId);
                    }
                    else {
                        this.setRingtoneAccess(2, itemId);
                    }
                }
                break;
            }

            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteAndSet(1, itemId);
                    }
                    else {
                        this.setRingtoneAccess(1, itemId);
                    }
                }
                break;
            }
        }
        // Every group handled here returns true, even when no action was taken.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on return. An EXPANDED status expands again, and
        // a SAVED status loads the saved file if it is at most 24 hours old.
        if (this.playlistExpandable) {

            AdManager.refresh();

            final PlaylistStatus status = Audio302094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // Load saved playlist
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and state are saved on every pause, so refreshList can restore them
        // later.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while a configuration change retains the instance, and onPause clears
        // it.
        this.retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running after destroy would post to a dead screen, so it is cancelled.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Stored only while a request is pending, which is how onCreate knows to restore the
        // spinner.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is read from the live dialog view, so a reopened dialog scrolls back
        // to the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView;
            if ((scrollView=this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY=scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString(INSTSTATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing belongs in the menu, it is shown as a toolbar action with the share icon;
        // otherwise the item is removed.
        if (this.shareInMenu) {
            final MenuItem item;
            if ((item=menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {

            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleItem;
        if ((shuffleItem=menu.findItem(R.id.shuffle_mode)) != null) {
            final SubMenu shuffleMenu;
            if ((shuffleMenu=shuffleItem.getSubMenu()) != null) {
                final MenuItem shuffleModeItem;
                if ((shuffleModeItem=shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem;
        if ((repeatItem=menu.findItem(R.id.repeat_mode)) != null) {
            final SubMenu repeatMenu;
            if ((repeatMenu=repeatItem.getSubMenu()) != null) {
                int menuId;
                // ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and any other
                // mode to off.
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        menuId=R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId=R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId=R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatModeItem;
                if ((repeatModeItem=repeatMenu.findItem(menuId)) != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no toolbar color, so the controls keep their background. textColor goes to
        // applyThemeColor, where -1 again means the theme's color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout;
            if ((linearLayout = (LinearLayout)this.findViewById(R.id.music_controls)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Back from the write-settings screen. If access was granted, the flow continues to the
        // storage step with the stored type and track; if not, the pending values are cleared.
        if (requestCode == SET_RINGTONE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteAndSet(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the activity's playlist to the service and starts its current index, or 0
        // without a playlist. Nothing happens while the service is not connected.
        if (id == R.id.play) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {

            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {

            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }

        else if (id == R.id.prev) {

            // When the service holds this list, the previous action goes to the service. Otherwise
            // only the activity's index moves and the rows are redrawn, so the next play starts
            // from there.
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }

            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter;
                if ((adapter = this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {

            // Same split as previous, moving forward with a MANUAL advance.
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }

            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter;
                if ((adapter = this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }

            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {

                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager builds the full list. This method passes it a playlist built from the expander
     * settings alone and sends the track arrays as resource ids.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio302094_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist goes through a static hand-off, so it must be set before startService.
        Audio302094_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302094_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302094_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302094_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302094_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, so the next start can load the file instead of
        // expanding again.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until the PLAYLIST_EXPANDED or error broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {

        final Intent intent;
        (intent=new Intent("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.action.SAVE", null, this, Audio302094_PlaylistManager.class)).putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Hand the playlist to the manager before it saves
        Audio302094_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    // Keeps the position and state of the service's playlist when the new playlist replaces it
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. Without a service playlist the new
        // list is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // A service list that is neither the activity's current list nor the same as the
                // new one belongs to other content. It is left untouched and the method returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the new playlist has the
                    // track being played at that index. Otherwise the track is looked up in the new
                    // playlist, first as an item, then by uri.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service is at index 3 and the new list's item 3
                            // is the playing item, 3 is kept. Otherwise the playing item is looked
                            // up in the new list, then by its uri.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the screen and service agree
                // on paused or playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            boolean wasActive = true;

            // If playlist was loaded...
            if ("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because afterwards isSameAs would
                // compare against the new playlist. A missing service counts as not active. A
                // service with no playlist counts as active.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasActive = false;
                }

                // Save the current repeat mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Save the current shuffle mode
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the newly loaded playlist
                final Playlist savedPlaylist = Audio302094_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {

                    // The loaded playlist replaces the activity's, but keeps the modes currently
                    // stored rather than the ones saved in the file.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service position is carried over before the list is redrawn, so the
                    // current row shows correctly.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist, with the current modes applied, is written back to the
                    // file.
                    savePlaylist();

                    // If it was the active playlist, make it so
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list starts the blinking time again.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // If playlist was not loaded...
            if ("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built fresh from the resources.
                expandPlaylist();
                return;
            }

            // If playlist was expanded...
            if ("com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasActive = false;
                }

                // Save the current repeat mode
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Save the current shuffle mode
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as a load, except that nothing is saved here and the spinner always
                // stops.
                final Playlist expandedPlaylist = Audio302094_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();

                    // If it was the active playlist, make it so
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // If there was an error...
            if (!"com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302094.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The manager names the failed step in the STATUS extra. Only an expansion error
                // stops the spinner. valueOf throws for an unknown name.
                final String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    switch (PlaylistStatus.valueOf(statusName)) {

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen never shows another list's
            // state.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            // ie. playing, stopped, paused, preparing, etc
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {

                final String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                // The result is ignored.
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {

                    // Preparing shows the pause button and zeroes the progress until the track is
                    // ready.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }

                    // Stopped resets progress, shows the play button and blanks the title, unless
                    // the title already shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs updateSeekBar, which sets the duration and starts the progress
                    // loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the list reflects the new state.
                final RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int seekPosition=intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText=intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped and a real title shows, the text is blanked instead, which matches the
                // Stopped handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText="";
                    }
                }
                else {
                    nowPlayingText=getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a message-less error changes nothing.
                final String errorMessage=intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread to bring the cache records in line with the files on disk and
     * with playback. activity must be set before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302094 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean canReadCache = NetworkUtils.isCacheAvailable();
                final boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // A list other than the service's compares against AudioItem.empty() for the
                    // playing item.
                    final boolean isActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem playingItem = isActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < count && ! this.isCancelled(); i++) {
                        final AudioItem listItem = this.activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String uri = listItem.uri;
                            final boolean isPlayingItem = listItem.matches(playingItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked downloaded loses that mark when the cache cannot
                                // be read or its file no longer exists.
                                if (cacheItem.downloaded && !(canReadCache && this.activity.isCacheFile(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when downloading is allowed,
                                // skipping live streams and items that are not cacheable.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(listItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isPlayingItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's record becomes STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and is left unchanged in any other
                            // state.
                            if (isActive && isPlayingItem) {
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded marks are checked.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && ! this.isCancelled(); j++) {
                        final AudioItem listItem = this.activity.playlist.getItem(j);
                        if (listItem != null) {
                            final String uri = listItem.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(canReadCache && this.activity.isCacheFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            // The flag goes to onPostExecute, which redraws only when a record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object value) {
            final Boolean result = (Boolean)value;
            // onPostExecute runs on the UI thread, so the adapter can be notified here unless the
            // task was cancelled.
            if (! this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                if ((adapter = this.activity.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
