/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService. onStart binds the player and AudioCacheService and registers
 * three receivers, and onStop undoes all of it. The playlist is built from resource arrays or,
 * when it needs expansion, is loaded or expanded by Audio302124_PlaylistManager, whose broadcasts
 * swap it in and pass it to the player through syncPlayerPlaylist. Shuffle and repeat modes live
 * in shared preferences and are copied onto both playlists. Context menus set sounds after
 * permission checks, share text, manage cached downloads or fetch track info.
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

import com.valmelia.wsfdffghhfff.AudioService.PlaybackState;
import com.valmelia.wsfdffghhfff.CacheItem.CacheState;
import com.valmelia.wsfdffghhfff.Playlist.RepeatMode;
import com.valmelia.wsfdffghhfff.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio302124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music_controls
     * bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Dialogs

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start
     * the metadata fetch, and onTrackInfoResult then removes it and shows DIALOG_TRACK_INFO with
     * the fetched fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Preferences

    private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.AudioActivity";

    /**
     * File name handed to Audio302124_PlaylistManager for the LOAD, SAVE and EXPAND requests, so
     * the saved copy and the later load use the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio302124_playlist.json";
    /**
     * Set as the expander id both in onCreate and in expandPlaylist, so a playlist built directly
     * from resources and one expanded by the manager carry the same id.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio302124/playlist_785424_703316_302124";

    // Intent request codes

    private static final int REQ_WRITE_SETTINGS = 50;

    // Permission request codes

    private static final int REQ_EXTERNAL_STORAGE = 1;

    // Context menu group IDs

    // Ringtone menu IDs
    private static final int RINGTONE_SET = 1;
    /**
     * Group ids for context menu entries. onCreateContextMenu uses the playlist index as each
     * entry's item id, so onContextItemSelected reads the action from the group id and the track
     * from the item id; these ids must stay distinct from the other group ids below.
     */
    private static final int NOTIFICATION_SOUND_SET = 2;
    private static final int ALARM_SOUND_SET = 3;
    private static final int SHARE_SHOUT = 4;

    // Download Menu IDs
    private static final int DOWNLOAD_FOREGROUND = 11;
    /**
     * Cache group ids handled in onContextItemSelected. The two download ids differ only in the
     * third argument to download and in the AUTOPLAY extra: foreground passes true, background
     * false.
     */
    private static final int DOWNLOAD_BACKGROUND = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int DELETE_CACHED_FILE = 19;

    // Player Menu IDs
    private static final int PLAY_TRACK = 14;
    /**
     * Player group ids. Both play ids call playTrack; pause, stop and rewind first check whether
     * the index is the current track of the playlist the service holds.
     */
    private static final int PLAY_TRACK_POPUP = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TRACK = 18;

    // Info Menu IDs
    private static final int TRACK_INFO = 6;

    /**
     * getEventName appends this to the lowercased "Audio", giving "audio_event".
     */
    private static final String EVENT_SUFFIX = "_event";

    // Permission request

    private int permissionRequestCode = -1;
    /**
     * Sound request code and playlist index kept across the write-settings screen and the storage
     * permission prompt. -1 in both means nothing is pending; declines, cancels and completed
     * requests reset both.
     */
    private int pendingItemIndex = -1;

    // Status message

    private String statusText;

    // Playlist

    private Playlist playlist;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It picks loading
     * over a direct build in onCreate, gates the reload in onRestart and the save in onStop, and
     * is carried across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Services

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder's serviceRef in onServiceConnected; null before the first connection
     * and after onDestroy, which is why most uses check it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind again and onStop still unbinds when the connection has not completed yet.
     */
    private boolean serviceStartRequested = false;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so there is one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Cache

    private CacheLoadTask cacheLoader;
    /**
     * Cancelled and dropped in onStop, which lets its background loop end early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in cacheConnection; while it is null, cache actions fall back to start
     * intents addressed to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    // Action items

    private boolean autoPlayPending;
    /**
     * autoPlayPending asks for track 0 to be played once the service connects or the playlist view
     * refreshes; onCreate clears it. startProgressWhenReady remembers a refresh progress request
     * made before the options menu existed, and is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * shareEnabled gates the context menu share entry; shareMenuEnabled decides whether the
     * toolbar share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Player views

    private ImageButton playButton, pauseButton;
    /**
     * Player views are looked up lazily and cached; onStop and playTrack null some of them so the
     * next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;

    // Dialog related
    private boolean needRefreshAction;
    /**
     * Track info dialog state. These fields, with pendingItem and lastBadHtml, are written in
     * onSaveInstanceState and read back in onCreate so an open dialog or a pending fetch survives
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultId; the station's name becomes the
     * share text when no track text can be built.
     */
    int stationId = -1;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it, and onTrackInfoResult, the dialog's cancel listener and
     * onDestroy clear it.
     */
    AudioItem pendingItem;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream url equal to this is not fetched again: isNewHtml returns false and an empty
     * result is shown at once.
     */
    volatile String lastBadHtml;

    /**
     * Reused so a new message replaces the one on screen instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, otherwise null;
     * showRefreshAction postpones its progress while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Gate the ringtone, notification and alarm entries in onCreateContextMenu, and are checked
     * again when an entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Player properties

    private int selectedTint = 0xDFFFFFFF;
    /**
     * Both start as the same translucent white; applyToolbarTheme replaces them with theme colours
     * or with the swatch title colour.
     */
    private int unselectedTint = 0xDFFFFFFF;

    // Toggled by the blink timer

    private boolean blinkOn = false;

    // Handler used to post work to the UI thread.

    private final Handler handler = new Handler();

    // Last known display rotation

    private int lastRotationValue = -1;

    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the one
     * the service holds, then refreshes the seek bar and the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; this cast assumes the bound
            // service hands out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so it reflects whichever playlist the
            // service held at connect time.
            updateSeekBar();

            // While paused, the time label blinks.
            if ( audioService.getPlaybackState() == PlaybackState.Paused ) {
                // A service that is already paused when the activity connects starts the time
                // label blinking, matching the Paused broadcast handling.
                if ( blinker != null ) {
                    blinker.start();
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with no items is treated like none, so the local list is
                // pushed instead.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        // Adopting the service's object means the player's current index and
                        // playback state are the ones this screen reads, and the adapter is
                        // pointed at it so rows reflect that state.
                        Audio302124.this.playlist = servicePlaylist;
                        // startIndex is reset and autostart turned off so handing over or adopting
                        // a list does not by itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing playable, so it gets the local playlist; a different
                    // non-empty service list is left untouched by this branch.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // The pending auto-play starts track 0 only after the playlist is in place on the
                // service.
                if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }

    };

    // Cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file.
            cacheService.switchCache("Audio302124_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }

    };

    // UI updaters

    private void setCurrentTimeText(String current) {
        // Cached after the first lookup; if the layout lacks the view, each call looks again and
        // sets nothing.
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTimeText(String total) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText(total);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so onSaveInstanceState and the Stopped handling
        // see the last title.
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text. For example, title "T" with artist "A" and album "B" gives "T (A,
     * B)", and with only a year "Y" it gives "T (Y)". Sharable items get a space and their uri
     * appended. Without a title, the uri alone is used. A non-empty result is wrapped in the
     * listening_to string; otherwise an empty string is returned.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";

        if ( item != null ) {
            String title = item.title;
            String uri = item.uri;

            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present; a title alone, "T", stays "T".
                if ( hasArtist || hasAlbum || hasYear ) {
                    text = title + " (";

                    if ( hasArtist ) {
                        // Have artist

                        text = text + artist;

                        if ( hasAlbum ) {
                            text = text + ", " + album;
                        }

                        if ( hasYear ) {
                            text = text + ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        // Have album, but no artist
                        text = text + album;

                        if ( hasYear ) {
                            text = text + ", " + year;
                        }
                    } else if ( hasYear ) {
                        // Just have the year
                        text = text + year;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }

                // For a shareable item the uri follows a space, so "T (A)" with uri "U" becomes "T
                // (A) U".
                if ( item.isShareable() ) {
                    if ( text.length() > 0 ) {
                        text = text + " ";
                    }

                    text = text + uri;
                }
            } else if ( uri != null && uri.length() > 0 ) {
                text = item.uri;
            }
        }

        // Returns "" for a null item or one with neither title nor uri.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Treats playback as on only when the service holds this activity's playlist, so a service
     * playing another list shows the play button here. Afterwards exactly one of play and pause is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update the play/pause buttons

        boolean isPlaying = playing && isPlaylistPlaying();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick toggles the current time label and flips blinkOn for the next tick; ticks do
     * nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Re-reads the seek bar and, when the service plays this playlist and is prepared, sets max to
     * the duration, progress to the position and both time labels. It starts the once-a-second
     * progressUpdater while playing and ends by syncing the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ( seekBar != null ) {
            // Disabled when there is no service or it holds another playlist; labels and listener
            // are then left as they were.
            if ( audioService == null || !isPlaylistPlaying() ) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if ( audioService.isPrepared() ) {
                    int position;

                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view reference was dropped, as onStop and
                    // playTrack do.
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();

                    String current;

                    // The service reports -1 when the position is unknown; the bar then shows 0
                    // and the label "0:00".
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTimeText(current);

                    int duration = audioService.getDuration();

                    String total;

                    if ( duration != -1 ) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }

                    setTotalTimeText(total);

                    if ( audioService.isPlaying() ) {
                        // progressUpdater re-posts itself each second while the service is
                        // playing, so this starts a chain that ends when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser keeps the programmatic setProgress calls from seeking. The
                        // label follows the drag even when the service plays another list, but the
                        // seek itself is sent only for this playlist.
                        if ( fromUser && audioService != null ) {
                            // Seek to position

                            boolean isPlaying = isPlaylistPlaying();

                            if ( isPlaying ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode set the plain icon with the inactive tint; SHUFFLE keeps
     * the current drawable and only applies the active tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if ( button != null ) {
            switch ( shuffleMode ) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unlisted modes use the repeat icon with the inactive tint; ALL_TRACKS uses the same
     * icon with the active tint, ONE_TRACK the repeat-one icon with the active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if ( button != null ) {
            switch ( repeatMode ) {
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument; the
     * cancel listener covers back and outside taps, which click neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored. The single toast is made on first use and afterwards
     * re-texted and shown again.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Updates the seek bar and current time while playing

    private Runnable progressUpdater = new Runnable() {

        // Ends without re-posting when the service is gone, when the seek bar reference is null
        // (onStop clears it) or when the service is no longer playing.
        @Override
        public void run() {
            int position;

            if ( audioService == null ) {
                return;
            } else if ( seekBar != null ) {
                position = audioService.getPosition();

                String current;

                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    current = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    current = "0:00";
                }

                setCurrentTimeText(current);

                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302124_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A tintColor of -1 means take the primary colour of the toolbar_theme; any other value is
     * used directly. The inactive tint is derived from the active one through the same theme, or
     * equals it when no toolbar theme is set. Transport buttons and time labels get the active
     * tint, the shuffle and repeat indicators the inactive one.
     */
    private void applyToolbarTheme(int tintColor) {
        // When no toolbar_theme resolves, selectedTint keeps its earlier value.
        if ( tintColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if ( toolbarTheme != 0 ) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);

                tintColor = ThemeUtils.getPrimaryColor(themedContext);
                selectedTint = tintColor;
            }
        } else {
            selectedTint = tintColor;
        }

        unselectedTint = selectedTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if ( toolbarTheme != 0 ) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);

            unselectedTint = ThemeUtils.getInactiveColor(themedContext, selectedTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if ( imageView != null ) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if ( imageView != null ) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if ( textView != null ) {
            textView.setTextColor(selectedTint);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if ( textView != null ) {
            textView.setTextColor(selectedTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if ( imageView != null ) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if ( imageView != null ) {
            imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to the active tint when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if ( imageView != null ) {
            imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if ( imageView != null ) {
            imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if ( textView != null ) {
            textView.setTextColor(selectedTint);
        }
    }

    /**
     * Called with the colour pulled for the toolbar, where -1 means none. The swatch colours the
     * controls bar, and titleColor, possibly -1, picks the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if ( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the system write-settings screen, permission is checked again through
     * canWriteSettings rather than read from resultCode. If granted, the request stored before
     * leaving continues with the same code and index; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case REQ_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( permissionRequestCode != -1 && pendingItemIndex != -1 ) {
                        checkAndSaveToStorage(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Transport buttons act through start intents to the service class and do nothing while no
     * service is connected. Prev and next move only the local current index when the service plays
     * another list. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if ( v != null ) {
            int id = v.getId();

            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // The service gets this playlist before the play intent so the TRACK_INDEX
                    // extra refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio302124.this, audioService.getClass());

                    // Without a playlist the index sent is 0.
                    int index = 0;

                    if ( playlist != null ) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                // Pause the music service if it's running

                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                }
            } else if ( id == R.id.prev ) {
                // isPlaylistPlaying checks audioService for null, so the service calls in this
                // branch have a connected service.
                if ( isPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                } else if ( playlist != null ) {
                    // Only the local current index moves; the adapter refresh redraws the
                    // highlighted row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                } else if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Toggles between the two shuffle modes and announces the new one in a toast.
                ShuffleMode mode = getShuffleMode();

                if ( mode == ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat ) {
                RepeatMode mode = getRepeatMode();

                switch ( mode ) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list and restores saved dialog
     * and menu state. It then either builds the playlist from resources, asks the playlist manager
     * to load it, or waits for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302124_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View controlsView = stub.inflate();

            if ( controlsView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if ( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if ( button != null ) {
            button.setOnClickListener(this);
        }


        // Create the RecyclerView

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the result is used without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check for station ID

        if ( stationId == -1 ) {
            stationId = StationNames.getDefaultId(this);
        }

        // If restoring state, get track info data

        boolean showingOrGettingTrackInfo;

        // When restoring, the info dialog counts as in progress if it was showing or a fetch item
        // was saved; that flag later sets the cached playlist's max age to 0.
        if ( savedInstanceState != null ) {
            // Get track info dialog settings

            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if ( pendingItem != null ) {
                showingOrGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can replay a refresh progress request.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }

        // Auto-play is not carried across recreation.
        autoPlayPending = false;

        // If the playlist is not expandable, build it now; otherwise load it.

        boolean managerBusy = Audio302124_PlaylistManager.isLoadingOrExpanding(this);

        // A manager already loading or expanding will announce its result by broadcast, so no
        // second request is started.
        if ( !managerBusy ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302124_track_types,
                    R.array.Audio302124_track_files);

            if ( playlistExpandable ) {
                needRefreshAction = true;

                // maxAge is one day normally, and 0 when the track info dialog was showing or its
                // fetch was pending at save time.
                long maxAge = !showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L; // 1 day

                loadPlaylist(maxAge);
            } else {
                // Playlist does not require expansion, so create it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Same id and modes as expandPlaylist uses, so both paths give comparable
                // playlists.
                expander.id = PLAYLIST_CACHE_KEY;

                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio302124_track_files,
                        R.array.Audio302124_track_titles, R.array.Audio302124_track_descriptions,
                        R.array.Audio302124_track_types);

                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();

                // Built synchronously here, so the list can be shown at once; no manager broadcast
                // follows for this path.
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they came from the
            // bundle above.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302124_track_types,
                        R.array.Audio302124_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Show the progress indicator in the toolbar while expanding
            if ( Audio302124_PlaylistManager.isExpanding(this) ) {
                // Shows progress for an expansion already running; a load in progress shows none.
                showRefreshAction();
            }
        }

        // Other stuff

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null ) {
            lastRotationValue = display.getRotation();
        }

        // Theme-based tints apply until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills the info dialog or starts the
     * fetch each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch ( id ) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(Audio302124.this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder ab = new AlertDialog.Builder(Audio302124.this);

                ab.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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

                    });

                AlertDialog ad = ab.create();

                dialog = ad;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling stops the fetch and removes the dialog so the next showDialog builds
                // a new one.
                dialog = new ProgressDialog(Audio302124.this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        // Acts only when a fetch is recorded; with none, the dialog simply closes.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, forces share to always show with its icon or removes it, and
     * keeps the refresh item only when the playlist needs refreshing, replaying a progress request
     * that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshAction clears startProgressWhenReady once the item exists.
            if ( startProgressWhenReady ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load content ad

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled and the service reference dropped; unbinding itself
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position before the expansion replaces the playlist. The shuffle
     * entries leave handled false, so the base class still sees them. Share builds text from the
     * service's now-playing text when it is prepared, otherwise from the local current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch ( id ) {
            case R.id.refresh:
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop the music service if it's running

                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Set player to repeat all songs in the current playlist

                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set player to repeat the current song

                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Turn off repeat

                if ( playlist != null ) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                handled = true;

                // Get current item

                String shareText = "";
                AudioItem currentItem = null;

                // Before the service is prepared, text comes from the local current item; a
                // current index of -1 leaves the text empty.
                if ( audioService == null || !audioService.isPrepared() ) {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        currentItem = playlist.getCurrentItem();

                        shareText = formatTrackText(currentItem);
                    }
                } else {
                    shareText = audioService.getNowPlayingText();

                    // The no_track placeholder counts as no text.
                    if ( shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track)) ) {
                        shareText = getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }

                    currentItem = audioService.getCurrentItem();

                    // As in formatTrackText, a shareable item's uri is appended after a space.
                    if ( currentItem != null && currentItem.isShareable() ) {
                        if ( shareText.length() > 0 ) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }

                // For example, with nothing to share and station "R", the text is the listening_to
                // string filled with "R".
                if ( shareText.length() == 0 ) {
                    // No currently playing track to share

                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            default:
                break;
        }

        if ( handled ) {
            return true;
        }

        // Otherwise the base class's answer is returned.
        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Saves scroll position and playback state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * The info dialog shows each optional section (artist, album, year, trackInfoShoutcast,
     * description) with heading, rule and text only when its value is non-empty, hiding all three
     * otherwise. The progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;

        switch ( id ) {
            case DIALOG_TRACK_INFO:
                if ( showingTrackInfo && trackInfoView != null ) {
                    view = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if ( view != null ) {
                        // A missing or empty title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        view.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);

                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if ( view != null ) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility(View.GONE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.GONE);
                        }

                        if ( view != null ) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);

                    view = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if ( view != null ) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility(View.GONE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.GONE);
                        }

                        if ( view != null ) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);

                    view = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if ( view != null ) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility(View.GONE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.GONE);
                        }

                        if ( view != null ) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);

                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if ( view != null ) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility(View.GONE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.GONE);
                        }

                        if ( view != null ) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);

                    view = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.VISIBLE);
                        }

                        if ( view != null ) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restoring the scroll is posted so it runs after the dialog lays out
                            // the new description text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if ( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility(View.GONE);
                        }

                        if ( rule != null ) {
                            rule.setVisibility(View.GONE);
                        }

                        if ( view != null ) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Three paths: non-live assets are read through an AssetFileDescriptor, other
                // non-live tracks are fetched by uri, and live streams are fetched as metadata
                // unless the url matches lastBadHtml.
                AudioItem track = pendingItem;

                if ( track != null ) {
                    if ( !track.type.isLiveStream() ) {
                        pendingItem = track;

                        TrackInfoCallback callback = new Audio302124TrackInfoCallback(this, track);

                        if ( track.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);

                            trackInfoTask = assetTask;

                            try {
                                String uri = track.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3".
                                if ( folder != null && !"".equals(folder) ) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException when the asset cannot be opened this
                                // way.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch ( IOException ioe ) {
                                ioe.printStackTrace();

                                // Clearing these before posting keeps a later saved state from
                                // restarting the failed fetch.
                                trackInfoTask = null;
                                pendingItem = null;

                                if ( handler != null ) {
                                    // Can't use removeDialog since it is being prepared
                                    handler.post(new TrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);

                            trackInfoTask = remoteTask;

                            remoteTask.execute(new String[]{track.uri});
                        }
                    } else {
                        String url = track.uri;

                        // A repeated url skips the network; onTrackInfoResult with the empty
                        // result shows only title and description.
                        if ( isNewHtml(url) ) {
                            pendingItem = track;

                            Audio302124TrackLoadListener loadListener = new Audio302124TrackLoadListener(this, track);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);

                            trackInfoTask = fetchTask;

                            fetchTask.execute(new String[]{url});
                        } else {
                            onTrackInfoResult(track, DownloadResult.empty());
                        }
                    }
                } else {
                    // Reached when the progress dialog is prepared with no pending item.
                    if ( handler != null ) {
                        // Can't use removeDialog since it is being prepared
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if ( subMenu != null ) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if ( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if ( subMenu != null ) {
                RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch ( mode ) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if ( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Context menu for playlist items

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Indexes outside the playlist get no entries. The info entry is added only for a present
        // item, and the ringtone entry also needs telephony.
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);

            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(RINGTONE_SET, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled ) {
                menu.add(NOTIFICATION_SOUND_SET, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled ) {
                menu.add(ALARM_SOUND_SET, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareEnabled ) {
                menu.add(SHARE_SHOUT, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action; -1 goes to the base class, as
     * do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if ( index == -1 ) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem track;

        switch ( item.getGroupId() ) {
            case TRACK_INFO:
                if ( playlist == null ) {
                    break;
                }

                track = playlist.getItem(index);

                if ( track != null ) {
                    track.type.isLiveStream();

                    // Showing the progress dialog runs onPrepareDialog, which starts the fetch for
                    // this item.
                    pendingItem = track;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;

            case RINGTONE_SET:
                if ( !ringtoneEnabled ) {
                    break;
                }

                // The three sound entries share one flow: codes REQ_EXTERNAL_STORAGE, +1 and +2
                // become sound types 1, 2 and 4 in checkAndSaveToStorage. For example, the alarm
                // entry sends code 3, which becomes type 4. Without write-settings permission the
                // code and index wait for onActivityResult.
                if ( canWriteSettings() ) {
                    checkAndSaveToStorage(REQ_EXTERNAL_STORAGE, index);
                } else {
                    requestWriteSettingsPermission(REQ_EXTERNAL_STORAGE, index);
                }
                break;

            case NOTIFICATION_SOUND_SET:
                if ( !notificationEnabled ) {
                    break;
                }

                if ( canWriteSettings() ) {
                    checkAndSaveToStorage(REQ_EXTERNAL_STORAGE + 1, index);
                } else {
                    requestWriteSettingsPermission(REQ_EXTERNAL_STORAGE + 1, index);
                }
                break;

            case ALARM_SOUND_SET:
                if ( !alarmEnabled ) {
                    break;
                }

                if ( canWriteSettings() ) {
                    checkAndSaveToStorage(REQ_EXTERNAL_STORAGE + 2, index);
                } else {
                    requestWriteSettingsPermission(REQ_EXTERNAL_STORAGE + 2, index);
                }
                break;

            case SHARE_SHOUT:
                if ( !shareEnabled ) {
                    break;
                }

                // Stays null when the playlist or item is missing, so nothing starts after the
                // error toast.
                intent = null;

                if ( playlist != null ) {
                    track = playlist.getItem(index);

                    if ( track != null ) {
                        String shareText = formatTrackText(track);

                        if ( shareText.length() == 0 ) {
                            // No currently playing track to share

                            shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if ( intent != null ) {
                    startActivity(intent);
                }
                break;

            // Foreground download only for cacheable non-live tracks; a bound service is called
            // directly, otherwise a DOWNLOAD intent carries the uri and AUTOPLAY true. Ineligible
            // tracks break out before the analytics calls.
            case DOWNLOAD_FOREGROUND:
                if ( playlist != null ) {
                    track = playlist.getItem(index);

                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.download(track.uri, false, true);
                        } else {
                            intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);

                            startService(intent);
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case DOWNLOAD_BACKGROUND:
                if ( playlist != null ) {
                    track = playlist.getItem(index);

                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        if ( cacheService != null ) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; there is no intent fallback here.
            case STOP_DOWNLOAD:
                if ( playlist != null && cacheService != null ) {
                    track = playlist.getItem(index);

                    if ( track != null ) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Deletion goes to the bound service or, when unbound, through a DELETE intent.
            case DELETE_CACHED_FILE:
                if ( playlist != null ) {
                    track = playlist.getItem(index);

                    if ( track != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case PLAY_TRACK:
            case PLAY_TRACK_POPUP:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing and stopping act only on the track the service is on within this playlist;
            // any other index is consumed with no effect.
            case PAUSE_TRACK:
                if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                }
                break;

            case STOP_TRACK:
                if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, Audio302124.this, audioService.getClass());

                    startService(intent);
                }
                break;

            // Rewinding the current track seeks the player to 0 and resets its saved cache
            // progress; for any other track only the saved progress is reset, which needs the
            // cache service. The list is redrawn when anything was reset.
            case REWIND_TRACK:
                if ( audioService != null && playlist != null ) {
                    boolean rewound = false;

                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if ( cacheService != null ) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        rewound = true;
                    } else if ( cacheService != null ) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }

                    if ( rewound ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True when the service holds a playlist isSameAs this one, whether or not audio is playing;
     * most UI updates and the receiver's handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for null, so a live stream without a url goes straight to the empty result.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending code and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package, and the answer returns through onActivityResult with
     * REQ_WRITE_SETTINGS; Cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(final int reqCode, final int index) {
        permissionRequestCode = reqCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;

                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Prompt user to allow writing to Settings

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));

                        startActivityForResult(intent, REQ_WRITE_SETTINGS);

                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    /**
     * Below API 23 this permission is granted at install time, so the answer is true.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE gives false, which
     * hides the ringtone entry and blocks type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If storage permission is missing, shows a rationale dialog first when the platform asks for
     * one, then requests it with reqCode so onRequestPermissionsResult can map it back. If
     * granted, maps the code to a sound type, starts the service and clears the pending values.
     */
    private void checkAndSaveToStorage(final int reqCode, final int index) {
        permissionRequestCode = reqCode;
        pendingItemIndex = index;

        if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds reqCode here, as set at the
                                // top.
                                ActivityCompat.requestPermissions(Audio302124.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            } else {
                // Prompt user to allow writing to storage and wait for results in onRequestPermissionsResult

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound

            switch ( reqCode ) {
                case REQ_EXTERNAL_STORAGE:
                    startSetRingtoneService(index, 1);
                    break;

                case REQ_EXTERNAL_STORAGE + 1:
                    startSetRingtoneService(index, 2);
                    break;

                case REQ_EXTERNAL_STORAGE + 2:
                    startSetRingtoneService(index, 4);
                    break;

                default:
                    break;
            }

            // On the request paths above the pending values stay set for
            // onRequestPermissionsResult.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * An empty grantResults counts as denied. The pending values are cleared after each result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case REQ_EXTERNAL_STORAGE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingItemIndex, 1);
                }
                break;

            case REQ_EXTERNAL_STORAGE + 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingItemIndex, 2);
                }
                break;

            case REQ_EXTERNAL_STORAGE + 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio302124_PlaylistManager.readStatus(this);

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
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

    // Detect and save whether the activity is being retained

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes dialog state, scroll position, refresh flags and title under the keys onCreate reads.
     * The scroll position is taken live from the dialog only while it is showing; otherwise the
     * key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingItem != null ) {
            // Absent when no fetch is pending, so onCreate gets null.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if ( scrollView != null ) {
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

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start and registers the three receivers, then refreshes the
     * seek bar, which stays disabled until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start; the intents below still send player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceStartRequested ) {
            serviceStartRequested = true;

            // Make sure player service is running and bind to it
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and extra ride
            // along with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same flag, so both are unbound together in
            // onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, position, now-playing text, track and error broadcasts from the
        // player.
        if ( audioServiceReceiver == null ) {
            IntentFilter audioFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter rFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver(setRingtoneReceiver, rFilter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter pmFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver(playlistManagerReceiver, pmFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, stops
     * the blinking with the label left visible, drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it isn't being saved already

        if ( playlistExpandable && !Audio302124_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistFile();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Guarded by the flags because unbindService throws for a connection that was never bound.
        if ( serviceBound || serviceStartRequested ) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if ( blinker != null ) {
            blinker.stop();
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Nulling these makes the next updateSeekBar look them up again and refetch the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current track, in this activity's private preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaylistPosition() {
        if ( layoutManager != null ) {
            // Save the list position

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as for an empty list, is stored as 0.
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();

                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);

                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file, unlike getPreferences, which is per activity; modes stored here are shared by
     * any code opening the same name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, SEQUENTIAL when absent. The playlist and service fallbacks run
     * only when preferences is null. valueOf throws IllegalArgumentException for a stored name
     * that is not a ShuffleMode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences preferences = getAppPreferences();

        if ( preferences != null ) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                return playlist.shuffleMode;
            } else if ( audioService != null ) {
                return audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getAppPreferences();

        if ( preferences != null ) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                return playlist.repeatMode;
            } else if ( audioService != null ) {
                return audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist, to the service's playlist and to the saved
     * preference. The service's list is reshuffled only when hasSameOrder reports false against
     * the local list, or when there is no local playlist.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // Update saved play mode

        if ( playlist != null ) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reshuffles the local list at once; turning it off only changes
            // the mode.
            if ( mode == ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;

        if ( audioService != null ) {
            playerPlaylist = audioService.getPlaylist();
        }

        if ( playerPlaylist != null ) {
            playerPlaylist.shuffleMode = mode;

            if ( mode == ShuffleMode.SHUFFLE ) {
                if ( playlist != null ) {
                    if ( !playerPlaylist.hasSameOrder(playlist) ) {
                        playerPlaylist.shuffle();
                    }
                } else {
                    playerPlaylist.shuffle();
                }
            }
        }

        // The icon and stored preference follow even when neither playlist exists.
        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service through its setter and to the local list directly, then to
     * the icon and preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();

        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    // Hands a newly loaded playlist to the player service, keeping the current track if possible

    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a list unlike the
        // new one, that list is left alone and this returns early.
        if ( audioService != null && newPlaylist != null ) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if ( currentPlaylist != null ) {
                // reset is called before the lists are compared.
                Playlist.reset();

                // Callers set the field playlist to newPlaylist before calling, so this compares
                // the service's list with the new one; when they match, the index lookup is
                // skipped.
                if ( !currentPlaylist.matches(playlist) ) {
                    // A service list that is neither matched nor isSameAs the new one keeps
                    // playing unchanged.
                    if ( !currentPlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }

                    // Keep the service's index only if the new list holds the item the service is
                    // playing there. Otherwise look that item up in the new list, first as an item and
                    // then by its uri.
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    if ( currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                                                   audioService.getCurrentItem()) ) {
                        // Try to find the current item in the new playlist

                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null ) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item leaves -1, so the new list keeps its own current
                            // index.
                            currentIndex = -1;
                        }
                    }

                    // Example: the service is at index 3 on item X, and the new list holds X at 5;
                    // areSame fails at 3, indexOf returns 5 and the new list's index becomes 5.
                    if ( newPlaylist.isValidIndex(currentIndex) ) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the player's state so rows show whether the track is playing
                // or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Monitor state of audio service

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
         * controls and redraws the list, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED
         * sets the title and ERROR shows its message; TRACK_CHANGED changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !isPlaylistPlaying() ) {
                // Not managed by the currently running player service

                return;
            } else if ( "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action) ) {
                String stateExtra = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");

                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // Update the state

                // A missing or unknown state is ignored.
                PlaybackState state;
                try {
                    state = PlaybackState.valueOf(stateExtra);
                } catch ( IllegalArgumentException | NullPointerException e ) {
                    return;
                }

                // Playing refreshes the bar, which also restarts the once-a-second updates, and
                // stops the blinking.
                switch ( state ) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if ( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Preparing:
                        // Show name of the track that is about to start playing

                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Buttons show pause during preparation, and the bar and label start from
                        // zero.
                        updatePlayPauseButtons(true);

                        if ( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // The blinking marks the paused time until another state stops it.
                        if ( blinker != null ) {
                            blinker.start();
                        }

                        break;

                    // Stopped resets the position to 0:00 and stops the time blinking. The title
                    // is cleared unless it is the no_track placeholder.
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            // Clear status text if playback is stopped

                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Redrawn after each recognised state so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action) ) {
                // Only moves a bar already looked up.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ( "com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. While stopped with the title already
                // cleared, new text stays blank: after Stopped sets statusText to "", any text
                // arriving here becomes "" too.
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    // Keep the status text cleared while stopped

                    text = "";
                }

                setTrackTitle(text);
            } else if ( !"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action) ) {
                // Set track title to error message

                String message = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");

                // A missing message leaves the title as it was.
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop; onReceive changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is passed to the player, a failed load starts expansion, and an expansion error hides
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // True when the service has no playlist or holds one isSameAs the old local list;
                // false without a service. Checked before the swap.
                boolean samePlaylist = true;

                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    samePlaylist = false;
                }

                // Remember playlist state so it can be added to the new copy

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302124_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the list to the player, which keeps its current track where it can be
                    // found.
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Loaded lists are saved straight back; expandPlaylist already passes
                    // SAVE_AFTER_EXPANDING for expanded ones.
                    savePlaylistFile();

                    // When the service was on the old list, it gets the new object even if
                    // syncPlayerPlaylist returned early.
                    if ( samePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused player on this list restarts the blinking label.
                    if ( audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if ( "com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ( "com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean samePlaylist = true;

                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    samePlaylist = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302124_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null ) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( samePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ( !"com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // valueOf throws IllegalArgumentException for a status name it does not know.
                String value = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");

                if ( value != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch ( status ) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Nothing to do
                            break;

                        // Only an expansion error affects the UI.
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

    /**
     * Reconciles each playlist item's cache record with the file system and the player on a
     * background thread, returning whether anything changed so onPostExecute redraws the list.
     * Every step reads through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio302124 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ( currentPlaylist != null && activity.cacheService != null ) {
                // Read once, before the loop.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if ( activity.audioService != null ) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the player's item is replaced by AudioItem.empty(), and
                    // sameList false skips the current-item block anyway.
                    AudioItem playerCurrentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Checking isCancelled on each pass lets onStop end the loop early.
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item != null ) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.matches(playerCurrentItem);

                            // Items without a cache record skip these fixes but still reach the
                            // current-item sync below.
                            if ( activity.cacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the downloaded flag unless the file is still usable

                                if ( cacheItem.downloaded && !(cacheAvailable && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getFilePath(uri)).exists()) ) {
                                    // Here "usable" means cacheAvailable is set and the cached file
                                    // exists at getFilePath.
                                    activity.cacheService.setDownloaded(uri, false);

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // When downloads are allowed, queued remote items that are not
                                // live are requested again as background downloads.
                                if ( downloadAllowed && cacheState == CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ( (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem) ) {
                                    // Item is no longer being played

                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other player states
                            // leave it.
                            if ( sameList && isCurrentItem ) {
                                // Synchronize playlist and player state.

                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The player is not loaded

                    int count = activity.playlist.size();

                    // Without a player, only the downloaded flags are checked.
                    for ( int i = 0; i < count && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item != null ) {
                            String uri = item.uri;

                            if ( activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheAvailable && activity.cacheService != null
                                    && uri != null && uri.length() > 0
                                    && new File(activity.cacheService.getFilePath(uri)).exists()) ) {
                                activity.cacheService.setDownloaded(uri, false);

                                changed = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or one with no change leaves the list alone.
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives a fetch result, or the empty result for a skipped url, and shows the info dialog.
     * Task and pending item are cleared at once so a later save does not restart the fetch; the UI
     * work is posted to the handler, which was created with the activity on its thread.
     */
    void onTrackInfoResult(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Remove progress dialog

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fill the track info fields from the fetched metadata, if any

                    if ( result != null && result != DownloadResult.empty() ) {
                        // Only the DownloadResult.empty() instance itself, compared by identity,
                        // counts as having no data.
                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        String songTitle = result.getSongTitle();

                        // With a song title, the title is followed by two line separators and then
                        // the song title: "T" and "S" give "T", separator, separator, "S". An empty
                        // song title leaves the title alone.
                        trackInfoTitle = songTitle.length() > 0 ? title + lineSeparator + lineSeparator + songTitle : title;
                        // Five lines: online when status is non-zero, else offline; then current
                        // and unique listeners, peak, maximum and bitrate from the result.
                        trackInfoShoutcast = (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator
                              + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                              + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                              + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                              + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These stay empty on this path, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + EVENT_SUFFIX;
    }

    // Song selection listener

    @Override
    public void onItemClick(int index) {
        if ( index < 0 ) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, looks the item up through the adapter, hands the playlist to
     * the service and sends a play intent with the index. Needs a connected service; without one
     * only the local index changes.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The adapter must be a PlaylistAdapter; the cast runs whenever an adapter is set.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio302124.this, audioService.getClass());

            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the title view makes updateSeekBar fetch the service's now-playing text.
            trackTitleView = null;

            // If not bound yet, the same play intent is used to bind, and the connection callback
            // then refreshes the seek bar.
            if ( !serviceBound ) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Starts the service that sets the selected item as the ringtone

    private void startSetRingtoneService(int index, int type) {
        // Check status to make sure it's OK to write to the external storage directory

        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            // Requires mounted external storage, an existing non-live item, and telephony for type
            // 1; notification and alarm sounds are allowed without telephony. The service gets the
            // item, the playlist folder and the type.
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if ( hasTelephony() || type != 1 ) {
                        // Set the selected track as the ringtone/notification/alarm sound

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getSoundTypeLabel(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to labels and throws IllegalArgumentException for anything else.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;

        switch ( type ) {
            case 1:
                labelId = R.string.ringtone;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            case 4:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Puts a fresh skeleton playlist with the stored modes in the manager's current slot, then
     * starts EXPAND with the resource ids and file name; PLAYLIST_EXPANDED or ERROR comes back by
     * broadcast, and progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302124_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio302124_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302124_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302124_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302124_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302124_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save once expanded, which is why the EXPANDED handler does not save.
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * maxAge is in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.action.LOAD", null, this, Audio302124_PlaylistManager.class);

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The local playlist, possibly null, goes through the manager's current slot rather than the
     * intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302124.PlaylistManager.action.SAVE", null, this, Audio302124_PlaylistManager.class);

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio302124_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as click and context listener; later
     * calls just give it the current playlist. It then scrolls to the saved row and runs a pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302124));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if ( preferences != null ) {
            int listIndex = preferences.getInt("listIndex", 0);

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the playlist if the refresh menu item was tapped

        if ( autoPlayPending && playlist != null && audioService != null ) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter, so this plays when the service is stopped, or paused on a
            // different playlist; paused on this list starts nothing.
            if ( audioService.isStopped() || audioService.isPaused() && !isSamePlaylist ) {
                playTrack(0);
            }

            // Cleared whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view; when the menu has no item yet,
     * startProgressWhenReady lets onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean postpone;

        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            postpone = false;
        } else {
            postpone = true;
        }

        startProgressWhenReady = postpone;
    }

    /**
     * Collapses the action view and drops any postponed request.
     */
    private void hideRefreshAction() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
