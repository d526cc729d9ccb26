/*
 * Runs a track list screen. It binds playback and cache services in onStart and unbinds them in
 * onStop, keeping a local Playlist that it hands to the playback service when the user plays or a
 * new list arrives. Commands go out as started intents; state, position, text and error broadcasts
 * come back through receivers that update the seek bar, play/pause buttons and title. A manager
 * service loads, expands and saves the list and replies by broadcast. Shuffle and repeat modes
 * persist in a preferences file, and each row's context menu sets sounds, shares, downloads or
 * opens track info dialogs.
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

//
// Audio player screen: shows the track list and the playback controls.
//
public class Audio302131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen and outlives any single
     * activity; isParentReachable returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Keys in the player preferences file returned by getPlayerPrefs. Each value is an enum name
     * written with name() and read back with valueOf, so renaming an enum constant makes a stored
     * value unreadable and valueOf throw IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's own getPreferences file, written together by savePlaylistPosition;
     * refreshTrackList reads PREF_LIST_INDEX back to restore the scroll position, defaulting to
     * row 0.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_ACTIVE_STATE = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";

    /**
     * Code 50 tags the return from the system write-settings screen in onActivityResult. Codes 1
     * to 3 are runtime permission request codes that also pick the sound type:
     * requestStoragePermissionAndSet and onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM, matching context menu groups 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_WRITE_PERMISSION = 3;

    /**
     * Last toolbar color other than -1 passed to onToolbarSwatchReady; it becomes the background
     * of the inflated music control bar.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate, and compared with the no_track string by the service
     * receiver to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after a disconnect or after onStop unbinds; isPlaybackActive and most handlers test
     * this reference rather than serviceConnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A CacheRefreshTask, if one is set; onStop cancels it with interruption and clears the field.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, both only while showingTrackInfo is true.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog copies them
     * into trackInfoView, and onSaveInstanceState and onCreate carry them under the TrackInfo keys
     * so the dialog shows the same text after the activity is recreated; trackInfoScrollY restores
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is set before
     * showDialog(3), cleared by showTrackInfo, by cancelling the progress dialog and in onDestroy,
     * and saved as the "GettingTrackInfo" parcelable so a recreated activity knows a lookup was in
     * flight.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, one of the metadata, asset or remote loaders started in
     * onPrepareDialog; cancelling dialog 3 or destroying the activity calls cancel(true) on it and
     * drops the reference.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL compared by isNewBadHtml; onPrepareDialog starts a live-stream metadata fetch only for a
     * URL different from this one. It is saved under "LastBad7Html" and restored in onCreate, and
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track lists can be expanded. Such
     * lists are loaded from and saved to the JSON file by the manager service in onCreate,
     * onRestart and onStop, while other lists are built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean reloadPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh spinner request made before onCreateOptionsMenu has
     * captured refreshMenuItem; needRefreshAction decides whether the refresh item stays in the
     * menu at all. Both are saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog and onSaveInstanceState touch trackInfoView only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and
     * both share actions use that station's name as the message when no track label can be built.
     */
    int stationId = -1;
    /**
     * Request code and playlist row kept across the asynchronous permission steps, with -1 meaning
     * none. Each path that finishes, declines or cancels a step resets both to -1, and
     * onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as 0xDFFFFFFF until applyThemeColors resolves real colors; primaryColor marks the
     * active controls and iconTint the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceConnected follows the playback connection callbacks. bindRequested is set as soon as
     * a bind is issued, before the callback arrives, so onStart does not bind twice and onStop
     * still unbinds a connection that has not finished connecting.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu; onCreateContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies; the tick flips it after applying it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Playback service binding; the connect callback adopts or hands over playlists and syncs the
     * controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    { // playbackConnection
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        { // onServiceConnected
            // The binder is the service's ServiceBinder; the service reference taken from it is kept
            // until onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // The seek bar is refreshed only after audioService is assigned, since updateSeekBar
            // reads position, duration and playing state from it.
            updateSeekBar();

            // A service that is already paused makes the current time blink until playback resumes
            // or stops.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            { // Paused
                startBlinking();
            } // Paused

            // Reconcile the two lists. A non-empty service list that isSameAs the local one is
            // adopted, so screen and service share one instance with its current index and state;
            // an empty or missing service list is replaced by the local one. A non-empty service
            // list that differs is left in place, so isPlaybackActive stays false and these
            // controls leave that playback alone until the user plays from this screen.
            if ((playlist != null) && (audioService != null))
            { // Valid playlist and service references
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                { // Have a playlist to re-use
                    if (playlist.isSameAs(servicePlaylist))
                    { // Same playlist
                        playlist = servicePlaylist;
                        // After either hand-over the service's start index is reset to 0 and
                        // auto-start is turned off; the track to play is sent separately in the
                        // TRACK_INDEX extra of a play intent, as playTrackAt and onClick do.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The list adapter is pointed at the adopted instance, so rows show the
                        // same items and state as the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } // Same playlist
                } // Have a playlist to re-use
                else
                { // No playlist to re-use
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } // No playlist to re-use

                // A pending reload needs the service, since playTrackAt(0) sends its play intent
                // only when audioService is set.
                if (reloadPending)
                { // Playlist was just reloaded
                    playTrackAt(0);
                    reloadPending = false;
                } // Playlist was just reloaded
            } // Valid playlist and service references

            updateModeIcons();
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        { // onServiceDisconnected
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy, so calls made meanwhile still go to it.
            serviceConnected = false;
        } // onServiceDisconnected
    }; // playbackConnection

    private ServiceConnection cacheConnection = new ServiceConnection()
    { // cacheConnection
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        { // onServiceConnected
            // Reaching the cache service goes through the same ServiceBinder cast as the playback
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each screen names its own cache file, and the bound cache service is switched to it
            // as soon as the connection arrives, before any download or progress call is made
            // through cacheService.
            cacheService.switchCache("Audio302131_cache.dat");
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName className)
        { // onServiceDisconnected
            // cacheService is not cleared here, so isCachedFileOnDisk and the context menu actions
            // keep calling the last instance.
            cacheBound = false;
            // cacheLoadTask is dropped together with the cache binding.
            cacheLoadTask = null;
        } // onServiceDisconnected
    }; // cacheConnection

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    { // runnable
        @Override
        public void run()
        {
            // Blink the current time on or off
            if (currentTimeView != null)
            { // Have a reference to the current time view
                // Each tick applies blinkOn and then flips it, so ticks alternate: starting from
                // false, the first tick hides the time, the second shows it, and so on.
                // stopBlinking and onStop force the view visible so a stop never leaves it hidden.
                if (blinkOn)
                { // Need to show
                    currentTimeView.setVisibility(View.VISIBLE);
                } // Need to show
                else
                { // Need to hide
                    currentTimeView.setVisibility(View.INVISIBLE);
                } // Need to hide

                // Flip the blink flag
                blinkOn = !blinkOn;
            } // Have a reference to the current time view
        } // run
    });

    /**
     * Runs once a second while the service reports playing: it copies the service position into
     * the seek bar and time text, then reposts itself on the seek bar. Once isPlaying is false it
     * stops reposting, and updateSeekBar starts the chain again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            { // Valid service reference
                if (seekBar != null)
                { // Have a reference to the seek bar
                    int seek = audioService.getPosition();
                    // A position of -1 means the service has none; ProgressBar clamps the -1 to
                    // its minimum of 0 and the text falls back to 0:00.
                    if (seek != -1)
                    { // Valid seek
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } // Valid seek
                    else
                    { // Invalid seek
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    } // Invalid seek

                    if (audioService.isPlaying())
                    { // Keep updating while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } // Keep updating while playing
                } // Have a reference to the seek bar
            } // Valid service reference
        }
    };

    /**
     * Builds the share text for one item. Non-empty artist, album and year follow the title in
     * parentheses, separated by ", "; for example title "Song", no artist, album "Best" and year
     * "1999" give "Song (Best, 1999)". A shareable item then gets a space and its URI appended. An
     * item with no title falls back to its URI alone, and a found label is wrapped in the
     * listening_to string; on "" callers fall back to the station name.
     */
    private String buildTrackLabel(final AudioItem audioItem)
    { // buildTrackLabel
        String label = "";
        if (audioItem != null)
        { // Have an item
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            { // Have a title
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                { // Need to build a description string
                    String details = title + " (";
                    if (hasArtist)
                    { // Have an artist
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } // Have an artist
                    else if (hasAlbum)
                    { // Have an album (and no artist)
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } // Have an album (and no artist)
                    else if (hasYear)
                    { // Only a year
                        details = details + year;
                    } // Only a year
                    title = details + ")";
                } // Need to build a description string

                if (audioItem.isShareable())
                { // Add the URL
                    // The title is non-empty in this branch, so the URI follows a space, giving
                    // for example "Song (Best) " followed by the URI.
                    label = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } // Add the URL
                else
                {
                    label = title;
                }
            } // Have a title
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            { // No title but a URL
                label = audioItem.uri;
            } // No title but a URL
        } // Have an item

        // An empty label, for a null item or one with neither title nor URL, is returned as "".
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    } // buildTrackLabel

    /**
     * Second step of setting a sound: stores the request code and row, then either asks for
     * external storage write permission and returns, leaving onRequestPermissionsResult to finish,
     * or, when permission is already granted, calls setAsSound at once and clears the pending
     * pair. The request code selects the sound type: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int pendingItemIndex)
    { // requestStoragePermissionAndSet
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        { // Don't have write permission yet
            // When the platform says a rationale is due, the permission is requested only if the
            // user confirms the dialog; the method returns at once either way and the outcome
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { // Explain why the permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            { // onClick
                                switch (which)
                                { // switch
                                    case DialogInterface.BUTTON_POSITIVE:
                                    { // Ok
                                        // The listener reads the pendingRequestCode field, which
                                        // still holds the requestCode stored above unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio302131.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    } // Ok

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    { // Cancel
                                        // Cancel, and any other button value, abandons the flow by
                                        // clearing the pending pair, as does dismissing the dialog
                                        // through the cancel listener below.
                                        pendingRequestCode = -1;
                                        Audio302131.this.pendingItemIndex = -1;
                                        break;
                                    } // Cancel
                                } // switch
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            { // onCancel
                                pendingRequestCode = -1;
                                Audio302131.this.pendingItemIndex = -1;
                            } // onCancel
                        });
                return;
            } // Explain why the permission is needed

            // No rationale needed: request directly and let onRequestPermissionsResult call
            // setAsSound with the stored row.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        } // Don't have write permission yet

        // Have write permission already
        switch (requestCode)
        { // switch
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND_WRITE_PERMISSION:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        } // switch

        // Reached only on the synchronous granted path, so the pair is cleared here; the
        // asynchronous paths clear it in their own callbacks.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    } // requestStoragePermissionAndSet

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillis in the MAX_AGE_MILLISECS extra. The reply is a broadcast: PLAYLIST_LOADED
     * replaces the local list, and PLAYLIST_NOT_LOADED makes the receiver expand the list from the
     * resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    { // startPlaylistLoad
        Intent loadPlaylist = new Intent("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.LOAD", null, this, Audio302131_PlaylistManager.class);
        loadPlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302131_playlist.json");
        loadPlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    } // startPlaylistLoad

    /**
     * Final step of a track info lookup. The loader and pending item are cleared at once, and the
     * UI work is posted to the main-thread handler so the method may be called from any thread: it
     * closes progress dialog 3, fills the track info fields and opens dialog 2. A result carrying
     * stream data adds the song title and the listener and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    { // showTrackInfo
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                { // run
                    // Close the progress dialog
                    removeDialog(3);

                    String trackInfoShoutcastString;
                    // A null result and DownloadResult.empty() are handled the same way: title
                    // only, with no stream section.
                    if ((result != null) && (result != DownloadResult.empty()))
                    { // Have stream metadata
                        // Uses the platform line separator; with a song title the dialog title
                        // becomes the item title, a blank line, then the song, so "Radio" and
                        // "Live Set" give "Radio", an empty line, then "Live Set".
                        String eol = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                        { // Have a description
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } // Have a description
                        else
                        { // No description
                            trackInfoTitle = item.title;
                        } // No description

                        // A non-zero status reads as online and zero as offline; current and
                        // unique listeners, peak, maximum and bitrate follow, one formatted string
                        // per line.
                        int resId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcastString = getString(resId) + eol
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + eol
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + eol
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + eol
                                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } // Have stream metadata
                    else
                    { // No stream metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcastString = "";
                    } // No stream metadata

                    trackInfoShoutcast = trackInfoShoutcastString;
                    // Stream lookups fill no artist, album or year, so onPrepareDialog hides those
                    // rows; the description comes from the playlist item and the scroll offset
                    // restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while it is true.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                } // run
            });
        }
    } // showTrackInfo

    /**
     * SHUFFLE only re-tints the current image with primaryColor; SEQUENTIAL and any other value
     * also reset the drawable to the shuffle icon and tint it with the inactive iconTint. A layout
     * without the indicator makes this a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    { // updateShuffleIcon
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        { // Have a shuffle view
            switch (shuffleMode)
            { // switch
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch
        } // Have a shuffle view
    } // updateShuffleIcon

    /**
     * Applies the mode to the local list and to the service's list, shuffling each on a switch to
     * SHUFFLE, then updates the icon, stores the mode and shows the toast. Switching to SEQUENTIAL
     * only sets the mode field on each list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastString)
    { // setShuffleMode
        if (playlist != null)
        { // Have a local reference
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        } // Have a local reference

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        { // Have a service playlist
            servicePlaylist.shuffleMode = shuffleMode;
            // When hasSameOrder reports that the service list already has the local list's freshly
            // shuffled order, as when both are one adopted instance, it is not shuffled again; a
            // separate list, or a service list with no local one, is shuffled on its own.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            { // Service playlist isn't the local one
                servicePlaylist.shuffle();
            } // Service playlist isn't the local one
        } // Have a service playlist

        updateShuffleIcon(shuffleMode);

        // The mode is stored as its enum name and committed synchronously, so getShuffleMode reads
        // the new value straight afterwards, for example from updateModeIcons or
        // onPrepareOptionsMenu.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        { // Have a prefs reference
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            { // Have a prefs editor reference
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            } // Have a prefs editor reference
        } // Have a prefs reference

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    } // setShuffleMode

    /**
     * ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted with primaryColor as active; OFF and any other value show the plain drawable in the
     * inactive iconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    { // updateRepeatIcon
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        { // Have a repeat view
            switch (repeatMode)
            { // switch
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch
        } // Have a repeat view
    } // updateRepeatIcon

    /**
     * Applies the mode to the service and to the local list, whichever exists, then updates the
     * icon and stores the enum name in the player prefs, so the choice persists even with neither
     * present. A null or empty toastString, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString)
    { // setRepeatMode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        { // Have a prefs reference
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            { // Have a prefs editor reference
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            } // Have a prefs editor reference
        } // Have a prefs reference

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    } // setRepeatMode

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back press or an outside touch, which dismiss without any button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    { // showPermissionDialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    } // showPermissionDialog

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and
     * this screen's playlist is the one in the service.
     */
    private void updatePlayPauseButtons(boolean playing)
    { // updatePlayPauseButtons
        boolean showPause = playing && isPlaybackActive();

        // Button references are looked up lazily and cached; unlike seekBar and trackTitleView,
        // onStop does not clear them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        { // Have a reference to play button
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        } // Have a reference to play button

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        { // Have a reference to pause button
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        } // Have a reference to pause button
    } // updatePlayPauseButtons

    /**
     * True only when a cache service is bound, the URL is non-empty and a file exists at the path
     * the cache service gives for that URL; CacheRefreshTask uses it to find downloads whose files
     * have disappeared.
     */
    private boolean isCachedFileOnDisk(String urlString)
    { // isCachedFileOnDisk
        return (cacheService != null) && (urlString != null) && (urlString.length() > 0)
                && new File(cacheService.getFilePath(urlString)).exists();
    } // isCachedFileOnDisk

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null every non-null
     * URL counts as new, and a null URL never does.
     */
    private boolean isNewBadHtml(String url)
    { // isNewBadHtml
        return (url != null) && !url.equals(lastBadHtml);
    } // isNewBadHtml

    /**
     * First step when the app may not change system settings: the pending pair is stored and a
     * dialog explains the request. OK opens the system write-settings screen for this package;
     * Cancel, any other button or dismissal clears the pair. The flow resumes in onActivityResult,
     * which goes on to the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, int pendingItemIndex)
    { // requestWriteSettingsPermission
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    { // onClick
                        switch (which)
                        { // switch
                            case DialogInterface.BUTTON_POSITIVE:
                            { // Ok
                                // The system screen is opened for this app's package, and its
                                // return with code 50 reaches onActivityResult, which checks
                                // canWriteSettings again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            } // Ok

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            { // Cancel
                                pendingRequestCode = -1;
                                Audio302131.this.pendingItemIndex = -1;
                                break;
                            } // Cancel
                        } // switch
                    } // onClick
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    { // onCancel
                        pendingRequestCode = -1;
                        Audio302131.this.pendingItemIndex = -1;
                    } // onCancel
                });
    } // requestWriteSettingsPermission

    // Hands the freshly loaded playlist to the service, keeping the playing track selected.
    private void updateServicePlaylist(Playlist newPlaylist)
    { // updateServicePlaylist
        if ((audioService != null) && (newPlaylist != null))
        { // Valid service reference and playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            { // Have a service playlist
                Playlist.reset();
                // If the service list still matches the current local one, the new list is handed
                // over without remapping its index. Otherwise the new list replaces only a service
                // list it isSameAs; an unrelated service list is left untouched and the method
                // returns.
                if (!servicePlaylist.matches(playlist))
                { // Playlists are not the same
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new playlist's item at that index
                    // is the one actually playing. Otherwise the item is looked up in the new
                    // playlist, then by URL.
                    if ((newTrackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    { // Track index is wrong (or we don't have one)
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        { // Have valid instance
                            // For example, if the service reports index 4 but the new list holds a
                            // different item at 4, indexOf may find the playing item at 6; failing
                            // that, indexOfUri matches it by URI, and a track absent from both
                            // searches gives -1.
                            newTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newTrackIndex == -1)
                            { // Not found, try matching by URL
                                newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            } // Not found, try matching by URL
                        } // Have valid instance
                        else
                        {
                            newTrackIndex = -1;
                        }
                    } // Track index is wrong (or we don't have one)

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                } // Playlists are not the same

                // Save the current state
                newPlaylist.playbackState = audioService.getPlaybackState();
            } // Have a service playlist

            // Reached when the lists match, when the new list isSameAs the service list, or when
            // the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        } // Valid service reference and playlist
    } // updateServicePlaylist

    /**
     * Keeps one Toast and replaces its text, so rapid taps on shuffle or repeat update a single
     * message instead of queueing several; null or empty messages are ignored.
     */
    private void showToast(final String message)
    { // showToast
        if ((message != null) && (message.length() > 0))
        { // Have a message string
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        } // Have a message string
    } // showToast

    /**
     * Passing -1 takes the primary color from the toolbar theme attribute; any other value is used
     * directly, as onToolbarSwatchReady does with the toolbar title color. If the theme attribute
     * resolves to 0, primaryColor keeps its previous value and iconTint equals it; otherwise
     * iconTint is the theme's inactive shade of primaryColor. The colors are then applied to
     * whichever control views the layout contains.
     */
    private void applyThemeColors(int primaryColor)
    { // applyThemeColors
        if (primaryColor == -1)
        { // Take the primary color from the toolbar theme
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } // Take the primary color from the toolbar theme
        else
        { // Primary color was passed in
            this.primaryColor = primaryColor;
        } // Primary color was passed in

        // Figure out an icon tint
        iconTint = this.primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(this.primaryColor); }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(this.primaryColor); }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN); }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(this.primaryColor); }
    } // applyThemeColors

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, that the device has a cellular radio; the
     * first failure shows a long toast and returns. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and its outcome comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int itemIndex, final int type)
    { // setAsSound
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        { // Cannot write to external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } // Cannot write to external storage

        if (playlist == null)
        { // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } // No playlist

        final AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        { // Unable to get item from playlist
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } // Unable to get item from playlist

        if (item.type.isLiveStream())
        { // Can't set a live stream as a sound
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } // Can't set a live stream as a sound

        if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE))
        { // Device does not have a cellular radio
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } // Device does not have a cellular radio

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // setAsSound

    private void setTotalTimeText(String text)
    { // setTotalTimeText
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // setTotalTimeText

    /**
     * Selects the row locally, then, when the adapter has an item there and a service reference
     * exists, hands the whole local list to the service and sends a play intent carrying the
     * position as TRACK_INDEX. The intent goes out through startService; when no connection exists
     * yet a bind is issued with the same intent and the seek bar is left for onServiceConnected to
     * refresh.
     */
    private void playTrackAt(int position)
    { // playTrackAt
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        { // Have an item to start
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
            startService(playAudioIntent);

            // Dropping the cached title view makes the next updateSeekBar take the now playing
            // text from the service, since it fills the title only while trackTitleView is null.
            trackTitleView = null;

            if (!serviceConnected)
            { // Not bound yet
                bindRequested = true;
                bindService(playAudioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            } // Not bound yet

            updateSeekBar();
        } // Have an item to start
    } // playTrackAt

    private void setCurrentTimeText(String text)
    { // setCurrentTimeText
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } // setCurrentTimeText

    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other value
     * throws IllegalArgumentException, and each caller here passes one of the three types.
     */
    private String getSoundTypeName(final int type)
    { // getSoundTypeName
        int resId;
        switch (type)
        { // type switch
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } // type switch

        return getString(resId);
    } // getSoundTypeName

    /**
     * statusText is stored before the view lookup, so the text is saved and compared by the
     * receivers even when no title view exists yet.
     */
    private void setTrackTitleText(String text)
    { // setTrackTitleText
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    } // setTrackTitleText

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A builder with
     * this screen's id, current shuffle and repeat modes and class name produces a playlist for
     * the manager, and the EXPAND intent passes the resource ids of the file, title, description
     * and type arrays plus the JSON file name, asking the manager to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    { // expandPlaylist
        Intent expandIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302131_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302131/playlist_785424_703316_302131";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Stored before startService, so it is in place when the manager handles the intent;
        // startService only queues the request.
        Audio302131_PlaylistManager.setPlaylist(expander.build());

        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302131_track_files);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302131_track_titles);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302131_track_descriptions);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302131_track_types);
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302131_playlist.json");
        expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The refresh spinner starts now, or later through startProgressWhenReady, and
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        showRefreshMenu();
    } // expandPlaylist

    /**
     * Creates the list adapter on first use and otherwise swaps in the current playlist, then
     * scrolls to the row saved by savePlaylistPosition, or row 0 if none. With a pending reload it
     * starts track 0 when the service is stopped, or paused on a different list; a service that is
     * playing, or paused on this list, is left as is.
     */
    private void refreshTrackList()
    { // refreshTrackList
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302131));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (reloadPending && (playlist != null) && (audioService != null))
        { // Playlist was just reloaded
            boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsService)) {
                playTrackAt(0);
            }
            reloadPending = false;
        } // Playlist was just reloaded
    } // refreshTrackList

    /**
     * The file has a fixed name, unlike the per-activity getPreferences
     * file used for list position.
     */
    private SharedPreferences getPlayerPrefs()
    { // getPlayerPrefs
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    } // getPlayerPrefs

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF when the key is missing. The
     * fallbacks to the playlist, then the service, then OFF apply only when no preferences object
     * is returned. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    { // getRepeatMode
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        { // Nothing returned from prefs
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        } // Nothing returned from prefs

        return repeatMode;
    } // getRepeatMode

    /**
     * Same scheme as getRepeatMode: the stored name, SEQUENTIAL when the key is missing, and the
     * playlist, service and SEQUENTIAL fallbacks only without a preferences object; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    { // getShuffleMode
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        { // Nothing returned from prefs
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } // Nothing returned from prefs

        return shuffleMode;
    } // getShuffleMode

    /**
     * Records the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state name and current index, in this activity's own preferences;
     * called from onPause and before a refresh so refreshTrackList can scroll back.
     */
    private void savePlaylistPosition()
    { // savePlaylistPosition
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        prefsEditor.putString(PREF_ACTIVE_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    } // savePlaylistPosition

    /**
     * The gate for controlling playback from this screen: true only when a service reference
     * exists and its playlist isSameAs the local one. It guards the seek bar, the pause button,
     * prev and next, and every service broadcast.
     */
    private boolean isPlaybackActive()
    { // isPlaybackActive
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    } // isPlaybackActive

    /**
     * Stops the timer and forces the time visible, since a tick may have left it hidden; nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking()
    { // stopBlinking
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlinking

    /**
     * From API 23 changing system settings needs the user's grant, which Settings.System.canWrite
     * reports; earlier versions report true.
     */
    private boolean canWriteSettings()
    { // canWriteSettings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    } // canWriteSettings

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The ringtone menu entry and setAsSound for ringtones depend on it.
     */
    private boolean hasCellularRadio()
    { // hasCellularRadio
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // hasCellularRadio

    /**
     * Expanding the refresh item's action view shows the progress; until onCreateOptionsMenu has
     * captured the item, the request waits in startProgressWhenReady.
     */
    private void showRefreshMenu()
    { // showRefreshMenu
        if (refreshMenuItem != null)
        { // Ready to go
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } // Ready to go
        else
        { // Start once the menu item exists
            startProgressWhenReady = true;
        } // Start once the menu item exists
    } // showRefreshMenu

    private void resetSeekBar()
    { // resetSeekBar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    } // resetSeekBar

    private void hideRefreshMenu()
    { // hideRefreshMenu
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    } // hideRefreshMenu

    /**
     * Looks the seek bar up afresh on each call. When this screen's list is in the service it
     * enables the bar and, for a prepared track, sets the max to the duration, shows position and
     * total time (0:00 for -1), fills the title when trackTitleView is null and starts
     * progressUpdater while playing; an unprepared track shows 0. It then installs the drag
     * listener and syncs the play/pause buttons. Otherwise the bar is only disabled.
     */
    private void updateSeekBar()
    { // updateSeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        { // Have a reference to the seek bar
            if ((audioService != null) && isPlaybackActive())
            { // Our playlist is in the service
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                { // Have a track
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    { // Got the seek position
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } // Got the seek position
                    else
                    { // Couldn't get the seek position
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } // Couldn't get the seek position

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } // Have a track
                else
                { // No track
                    seekBar.setProgress(0);
                } // No track

                // Only user drags act: the service seeks only while this list is in it, but the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } // Our playlist is in the service

            seekBar.setEnabled(false);
        } // Have a reference to the seek bar
    } // updateSeekBar

    /**
     * Hands the current list to the manager, then asks it to write the list to this screen's JSON
     * file; a PLAYLIST_SAVED reply needs no action in the receiver.
     */
    private void savePlaylistToFile()
    { // savePlaylistToFile
        Intent savePlaylist = new Intent("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.action.SAVE", null, this, Audio302131_PlaylistManager.class);
        savePlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302131_playlist.json");
        Audio302131_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylist);
    } // savePlaylistToFile

    private void startBlinking()
    { // startBlinking
        if (blinker != null) {
            blinker.start();
        }
    } // startBlinking

    private void updateModeIcons()
    { // updateModeIcons
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // updateModeIcons

    @Override
    public final void onItemClick(int position)
    { // onItemClick
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    /**
     * Builds the row menu: the group id picks the action in onContextItemSelected and the item id
     * carries the row position. Track info (group 6) needs a non-null item, the ringtone entry
     * (group 1) also needs a cellular radio, and notification (2), alarm (3) and share (4) follow
     * their flags. An invalid row gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    { // onCreateContextMenu
        if ((playlist != null) && playlist.isValidIndex(position))
        { // Valid item
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        } // Valid item
    } // onCreateContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    { // getParentClassNamesArray
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    { // isParentReachable
        return activityHelper.isReachable(this, "material");
    } // isParentReachable

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Return from the system write-settings screen. If the app may now write settings and a
     * request is pending, the flow continues to the storage permission step for the same sound and
     * row; otherwise the pending pair is dropped. The superclass receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { // onActivityResult
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        { // REQUEST_WRITE_SETTINGS_PERMISSION
            if (canWriteSettings())
            { // Has write permission
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } // Has write permission
            else
            { // No permission
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } // No permission
        } // REQUEST_WRITE_SETTINGS_PERMISSION

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    /**
     * Routes control taps by view id. Play, pause and stop need a service reference; prev and next
     * drive the service only while this list is in it; shuffle toggles and repeat cycles through
     * its three modes, each persisting the choice and showing a toast.
     */
    @Override
    public void onClick(View view)
    { // onClick
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        { // play
            if (audioService != null)
            { // Have a reference to the service
                // Play hands the local list to the service, taking over from any other list, and
                // asks for the list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            } // Have a reference to the service
        } // play
        else if (id == R.id.pause)
        { // pause
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } // pause
        else if (id == R.id.stop)
        { // stop
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } // stop
        else if (id == R.id.prev)
        { // prev
            if (isPlaybackActive())
            { // User is able to control playback
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } // User is able to control playback
            else if (playlist != null)
            { // Only move the selection
                // With another list in the service, prev and next only move this list's selection
                // and redraw the rows; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // Only move the selection
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // prev
        else if (id == R.id.next)
        { // next
            if (isPlaybackActive())
            { // User is able to control playback
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } // User is able to control playback
            else if (playlist != null)
            { // Only move the selection
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // Only move the selection
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } // next
        else if (id == R.id.indicator_shuffle)
        { // indicator_shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } // indicator_shuffle
        else if (id == R.id.indicator_repeat)
        { // indicator_repeat
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a stored
            // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            switch (getRepeatMode())
            { // switch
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
            } // switch
        } // indicator_repeat
    } // onClick

    /**
     * The item id is the playlist row and the group id the action; an item id of -1 goes straight
     * to the superclass. Groups 1 to 3 set sounds through the permission flow, 4 shares, 6 shows
     * track info, 11 to 19 run download, playback and cache actions, and any other group is passed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    { // onContextItemSelected
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Stores the row's item as pendingItem and opens progress dialog 3; onPrepareDialog for id
        // 3 then picks a loader and starts the lookup.
        if (groupId == 6)
        { // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        } // Track info

        switch (groupId)
        { // groupId switch
            // Sound groups: when the app may already write system settings, go straight to the
            // storage permission step; otherwise start with the write-settings request, which
            // continues to the storage step on return. Both steps carry the matching request code
            // and the row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_RINGTONE_WRITE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_PERMISSION, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_ALARM_SOUND_WRITE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_WRITE_PERMISSION, itemId);
                    }
                }
                return true;

            case 4:
            { // Share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String label = buildTrackLabel(selected);
                            // An empty label, for an item with neither title nor URI, falls back
                            // to the listening_to text with the station's name.
                            String shareMessage = (label.length() == 0)
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            } // Share

            // Download and play a cacheable, non-live item: a bound cache service is called
            // directly, otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
            case 11:
            { // Download and play
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            } // Download and play

            case 12:
            { // Download
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream())
                    {
                        // Same as group 11 without autoplay; the direct call returns before the
                        // intent fallback is reached.
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            } // Download

            case 13:
            { // Cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            } // Cancel download

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
            { // Play
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            } // Play

            case 16:
            { // Pause
                // Pause, and stop below, apply only when this list is in the service and the row
                // is its current track; any other row or list is ignored.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            } // Pause

            case 17:
            { // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            } // Stop

            case 18:
            { // Rewind to the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the service's current track, rewind by seeking to 0 and reset the stored
                    // cache progress; for any other row only the stored progress is reset, which
                    // needs a bound cache service. The rows are redrawn when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    { // Track is in the service
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } // Track is in the service
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            } // Rewind to the start

            case 19:
            { // Delete from cache
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the cache service with the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            } // Delete from cache

            default:
                return super.onContextItemSelected(menuItem);
        } // groupId switch
    } // onContextItemSelected

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list and default
     * station, and restores saved dialog, status and menu state. The playlist then comes from the
     * manager service when it is expandable, or is built here from resources; a load already
     * running is left to report by broadcast. Volume, ad, display rotation and theme colors are
     * set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { // onCreate
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302131_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        { // Got a ViewStub reference
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of assigning a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        } // Got a ViewStub reference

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // trackInfoPending is true when the info dialog was showing or a lookup was in flight at
        // save time; it only affects the maximum age of the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        { // Restoring state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // Restoring state
        else
        {
            trackInfoPending = false;
        }

        reloadPending = false;

        // When the manager is not already loading: an expandable list is loaded from its JSON file
        // by the manager with the refresh action enabled, while a fixed list is built here from
        // the resource arrays and shown at once. While it is loading, the result arrives by
        // broadcast, and a running expansion shows the refresh spinner.
        if (!Audio302131_PlaylistManager.isLoading(this))
        { // Not currently loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302131_track_types, R.array.Audio302131_track_files);
            if (playlistExpandable)
            { // Playlist can be expanded
                needRefreshAction = true;
                // Maximum age 86400000 ms, which is 24 hours, normally; 0 when the info dialog was
                // showing or a lookup was pending.
                startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } // Playlist can be expanded
            else
            { // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302131/playlist_785424_703316_302131";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio302131_track_files, R.array.Audio302131_track_titles, R.array.Audio302131_track_descriptions, R.array.Audio302131_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();

                playlist = filled.build();

                refreshTrackList();
            } // Build the playlist from the resources
        } // Not currently loading
        else
        { // Currently expanding or loading
            // After recreation the saved flags are kept; only a fresh start asks the resources
            // whether the list is expandable.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302131_track_types, R.array.Audio302131_track_files);
            }

            if (Audio302131_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } // Currently expanding or loading

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    /**
     * Managed dialogs: 2 wraps trackInfoView, created once and refilled by onPrepareDialog on each
     * show, and its OK button or cancel clears showingTrackInfo; 3 is an indeterminate progress
     * dialog shown during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    { // onCreateDialog
        switch (id)
        { // id switch
            case 2:
            { // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } // Track info dialog

            case 3:
            { // Getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the lookup only while a loader is running; removeDialog
                // discards the dialog so onCreateDialog builds a fresh one next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    { // onCancel
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    } // onCancel
                });
                return dialog;
            } // Getting track info

            default:
                return super.onCreateDialog(id);
        } // id switch
    } // onCreateDialog

    /**
     * Inflates the options menu. The share item is forced onto the toolbar with its icon when
     * showShareAction is set, or removed. The refresh item is kept and captured only when
     * needRefreshAction is set, and a spinner request made earlier is honoured now. The superclass
     * overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    { // onCreateOptionsMenu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        { // Show a share action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } // Show a share action
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        { // Refresh enabled
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } // Refresh enabled
        else
        { // Refresh disabled
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // Refresh disabled

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad()
    { // onDelayedAdLoad
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad

    /**
     * Unbinding already happened in onStop; here the lookup task is cancelled and the service
     * reference dropped.
     */
    @Override
    protected void onDestroy()
    { // onDestroy
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;
    } // onDestroy

    /**
     * Handled items return true; anything else, including the shuffle items after they set the
     * mode, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    { // onOptionsItemSelected
        boolean handled;

        switch (item.getItemId())
        { // itemId switch
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
            // return to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text prefers the service: its now playing text unless that is empty or the
            // no_track placeholder, plus a shareable current item's URI. Without a prepared
            // service track it falls back to buildTrackLabel for the playlist's current item, and
            // with no label at all to the station name.
            case R.id.share:
            { // share
                String label = "";
                if ((audioService != null) && audioService.isPrepared())
                { // Service has a track
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isShareable())
                    { // Add the URL
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + currentTrack.uri;
                    } // Add the URL
                } // Service has a track
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                { // Have a playlist and we're on some track
                    label = buildTrackLabel(playlist.getCurrentItem());
                }

                String shareMessage = (label.length() == 0)
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                        : label;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            } // share

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        } // itemId switch

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    } // onOptionsItemSelected

    /**
     * Position is saved on each pause so a later refreshTrackList restores it; retainedConfig is
     * cleared here and set again by onRetainCustomNonConfigurationInstance during a configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedConfig = false;
    } // onPause

    /**
     * Runs before each show of a managed dialog. For 2, each optional section (artist, album,
     * year, stream data, description) shows its heading, divider and text only when its field is
     * non-empty, and the title falls back to track_has_no_title. For 3, the lookup for pendingItem
     * starts here, so reopening the progress dialog after recreation starts it again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    { // onPrepareDialog
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        { // Track info
            if (showingTrackInfo && (trackInfoView != null))
            { // User is still looking at it
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                { // Have an artist name
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // Have an artist name
                else
                { // No artist name
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } // No artist name

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                { // Have an album name
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // Have an album name
                else
                { // No album name
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } // No album name

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                { // Have a year
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // Have a year
                else
                { // No year
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } // No year

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                { // Have shoutcast metadata
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } // Have shoutcast metadata
                else
                { // No shoutcast metadata
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } // No shoutcast metadata

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                { // Have a description
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    { // Have a TextView
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the text just set has not been laid out
                        // yet, so scrolling now could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } // Have a TextView
                } // Have a description
                else
                { // No description
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } // No description
            } // User is still looking at it
        } // Track info
        else if (id == 3)
        { // Getting track info
            final AudioItem item = pendingItem;
            if (item != null)
            { // Have an item to look up
                // Live streams fetch stream metadata from the URL unless it equals lastBadHtml, in
                // which case the dialog opens with the title only.
                if (item.type.isLiveStream())
                { // Live stream
                    if (isNewBadHtml(item.uri))
                    { // Fetch the stream metadata
                        pendingItem = item;
                        Audio302131TrackDownloadListener streamListener = new Audio302131TrackDownloadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    } // Fetch the stream metadata

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                } // Live stream

                // Other items report through the track info callback; app assets are read through
                // an asset file descriptor, anything else from its URI by the remote task.
                pendingItem = item;
                Audio302131TrackInfoLoadedCallback listener = new Audio302131TrackInfoLoadedCallback(this, item);

                if (item.isAsset())
                { // Track is in the app's assets
                    AssetInfoTask assetLoader = new AssetInfoTask(listener);
                    trackInfoLoader = assetLoader;
                    try
                    { // try
                        String trackLocation = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset path: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URI as it is.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + trackLocation : trackLocation;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } // try
                    catch (IOException e)
                    { // catch
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Closing dialog 3 and showing the title-only info are posted, so they
                            // run after this prepare call returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    } // catch
                } // Track is in the app's assets

                RemoteInfoTask remoteLoader = new RemoteInfoTask(listener);
                trackInfoLoader = remoteLoader;
                remoteLoader.execute(new String[]{item.uri});
                return;
            } // Have an item to look up

            // With no item to look up, the progress dialog is closed and a toast tells so.
            if (handler != null) {
                handler.post(new Audio302131TrackInfoErrorTask(this));
            }
        } // Getting track info
    } // onPrepareDialog

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; OFF and any
     * other repeat value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { // onPrepareOptionsMenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        { // shuffle_mode
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem selected = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        } // shuffle_mode

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        { // repeat_mode
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int selectedItemResId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                { // switch
                    case ONE_TRACK:
                        selectedItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                } // switch

                MenuItem selected = subMenu.findItem(selectedItemResId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        } // repeat_mode

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    /**
     * A grant for codes 1 to 3 applies the matching sound to the stored row; an empty
     * grantResults, which a cancelled request produces, counts as refused. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    { // onRequestPermissionsResult
        switch (requestCode)
        { // requestCode switch
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_WRITE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // requestCode switch

        // The pending pair is cleared for every code, granted or not, including codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    } // onRequestPermissionsResult

    /**
     * On returning to an expandable list, the ad is refreshed and the manager's status decides:
     * EXPANDED expands again, SAVED reloads the file with the 24-hour maximum age, and any other
     * status leaves the list alone.
     */
    @Override
    protected void onRestart()
    { // onRestart
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio302131_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            { // Expanded playlist
                expandPlaylist();
                return;
            } // Expanded playlist

            if (status == PlaylistStatus.SAVED)
            { // Saved playlist
                startPlaylistLoad(86400000L);
            } // Saved playlist
        }
    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { // onRestoreInstanceState
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    { // onRetainCustomNonConfigurationInstance
        // Marks a retained configuration change; onPause clears the flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    /**
     * Each key written here is read back in onCreate under the same name, including
     * "LastBad7Html", so renaming one side loses that value. The description's scroll offset is
     * read from the live view only while the info dialog is showing; otherwise it is not written
     * and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    { // onSaveInstanceState
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        { // Still on track details
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        } // Still on track details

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
    } // onSaveInstanceState

    /**
     * Binds both services once per start; bindRequested blocks a second bind before the callback
     * arrives. The START intent with player type 0 serves as the bind intent. Each receiver is
     * registered only if not already held, and onStop unregisters and clears it. The seek bar is
     * synced last; with no service reference yet it is just disabled.
     */
    @Override
    protected void onStart()
    { // onStart
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        { // Need to create a service receiver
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
        } // Need to create a service receiver

        if (setRingtoneReceiver == null)
        { // Need to create a ringtone receiver
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        } // Need to create a ringtone receiver

        if (playlistManagerReceiver == null)
        { // Need to create a playlist manager receiver
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        } // Need to create a playlist manager receiver

        updateSeekBar();
    } // onStart

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache refresh,
     * unbinds both services when a bind was requested or is live, unregisters the receivers, stops
     * blinking with the time left visible, and collapses any refresh spinner.
     */
    @Override
    protected void onStop()
    { // onStop
        super.onStop();

        if (playlistExpandable && !Audio302131_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected || bindRequested)
        { // Audio service is connected
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            bindRequested = false;
        } // Audio service is connected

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

        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }

        // Both cached views are looked up again on the next start, and with trackTitleView null
        // the next updateSeekBar fills the title from the service's now playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    } // onStop

    /**
     * A toolbar color of -1 leaves the control bar's background as it is, but the title text color
     * still becomes the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleTextColor)
    { // onToolbarSwatchReady
        if (toolbarColor != -1)
        { // Have a toolbar color
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        } // Have a toolbar color

        applyThemeColors(toolbarTitleTextColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    { // setContentView
        setContentView(R.layout.audio_main);
    } // setContentView

    public class SetRingtoneReceiver extends BroadcastReceiver
    { // SetRingtoneReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { // onReceive
            String intentAction = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(intentAction);
            }
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Applies manager replies: a loaded or expanded list replaces the local one, keeps the stored
     * shuffle and repeat modes, goes to the service and redraws the list; a failed load falls back
     * to expanding; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    { // PlaylistManagerReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { // onReceive
            String intentAction = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            { // PLAYLIST_LOADED
                // Computed before playlist is replaced: true when the service is bound and holds
                // no list or one that isSameAs the outgoing local list. When the service holds a
                // different list it is false, so the new list is stored locally and handed over
                // only through updateServicePlaylist's own rules.
                boolean useAsServicePlaylist = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302131_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                { // Have a new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // A loaded list is written back at once, with the stored shuffle and repeat
                    // modes applied.
                    savePlaylistToFile();

                    if (useAsServicePlaylist)
                    { // Service had the old playlist or none
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // Service had the old playlist or none

                    updateSeekBar();

                    // Paused playback of this list starts blinking again after the seek bar has
                    // been rebuilt.
                    if ((audioService != null) && isPlaybackActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                } // Have a new playlist
                return;
            } // PLAYLIST_LOADED

            if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            { // PLAYLIST_NOT_LOADED
                // No usable saved list: build it from the resources instead.
                expandPlaylist();
                return;
            } // PLAYLIST_NOT_LOADED

            if ("com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            { // PLAYLIST_EXPANDED
                boolean useAsServicePlaylist = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302131_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                { // Have a new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (useAsServicePlaylist)
                    { // Service had the old playlist or none
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // Service had the old playlist or none
                } // Have a new playlist

                // The spinner started by expandPlaylist is hidden even when the manager returned
                // no list.
                hideRefreshMenu();
                return;
            } // PLAYLIST_EXPANDED

            // Only ERROR does work here; PLAYLIST_SAVED needs none. The status extra must name a
            // PlaylistStatus constant or valueOf throws IllegalArgumentException, and only
            // ERROR_EXPANDING hides the spinner.
            if (!"com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.valmelia.wsfdffghhfff.Audio302131.PlaylistManager.broadcast.ERROR".equals(intentAction))
            { // ERROR
                String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null)
                { // Have status
                    switch (PlaylistStatus.valueOf(statusName))
                    { // status switch
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    } // status switch
                } // Have status
            } // ERROR
        } // onReceive
    } // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    { // AudioCacheServiceReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { // onReceive
        } // onReceive
    } // AudioCacheServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver
    { // AudioServiceReceiver
        @Override
        public void onReceive(Context context, Intent intent)
        { // onReceive
            String intentAction = intent.getAction();

            // Each service broadcast is dropped unless this screen's list is in the service, so
            // playback of another list does not change these controls.
            if (!isPlaybackActive())
            { // Not playing what I started
                return;
            } // Not playing what I started

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(intentAction))
            { // STATE_CHANGED
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Preparing and Playing show pause, Stopped and Paused show play, and only Paused
                // blinks.
                switch (playbackState)
                { // state switch
                    // Preparing takes the service's now playing text and zeroes the bar before a
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar to 0 and 0:00 and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                } // state switch

                // Rows are redrawn after each parsed state, including states the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } // STATE_CHANGED

            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(intentAction))
            { // POSITION_CHANGED
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                return;
            } // POSITION_CHANGED

            // Empty text shows the no_track placeholder. Non-empty text while the service is
            // stopped and the title shows something other than the placeholder becomes "" instead,
            // so a stopped player keeps a blank title.
            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            { // NOW_PLAYING_TEXT_CHANGED
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                { // No text
                    nowPlayingText = getString(R.string.no_track);
                } // No text
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                { // Stopped and the status is being overridden
                    nowPlayingText = "";
                } // Stopped and the status is being overridden

                setTrackTitleText(nowPlayingText);
                return;
            } // NOW_PLAYING_TEXT_CHANGED

            // Only ERROR is handled: its message replaces the title; TRACK_CHANGED needs no action
            // here.
            if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(intentAction))
            { // ERROR
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            } // ERROR
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Background pass that keeps the cache records in step with the disk and with playback,
     * reading the activity's playlist and services through owner. It returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    { // CacheRefreshTask
        Audio302131 owner;

        @Override
        protected final Boolean doInBackground(Void... voids)
        { // doInBackground
            boolean changed = false;

            if ((owner.playlist != null) && (owner.cacheService != null))
            { // Have a playlist and a cache service
                boolean canCache = NetworkUtils.isCacheAvailable();
                boolean preloadCache = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null)
                { // Have a reference to the service
                    // havePlaylist says whether the service plays this list; without it
                    // currentItem is AudioItem.empty(), and isCurrent is acted on only together
                    // with havePlaylist.
                    boolean havePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = havePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int len = owner.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; (i < len) && !isCancelled(); i++)
                    { // Loop through playlist items
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        { // Have an item
                            String urlString = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.cacheService.hasItem(urlString))
                            { // Item is cached
                                CacheItem cacheItem = owner.cacheService.getItem(urlString);
                                // A record marked downloaded is cleared when caching is
                                // unavailable or its file is gone; for example canCache false
                                // clears it even when the file exists.
                                if (cacheItem.downloaded && !(canCache && owner.isCachedFileOnDisk(urlString)))
                                { // File isn't there anymore
                                    owner.cacheService.setDownloaded(urlString, false);
                                    changed = true;
                                } // File isn't there anymore

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when preloading is allowed
                                // and the item is cacheable and not live.
                                if (preloadCache && (cacheState == CacheItem.CacheState.QUEUED))
                                { // Queued item
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } // Queued item
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!havePlaylist || !isCurrent))
                                { // No longer playing
                                    // A row left PLAYING or STREAMING that is not the service's
                                    // current track, or any such row while the service plays
                                    // another list, is set back to STOPPED.
                                    owner.cacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } // No longer playing
                            } // Item is cached

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED; a stopped current
                            // track keeps its state.
                            if (havePlaylist && isCurrent)
                            { // Current item of the service
                                if (owner.audioService.isPlaying())
                                { // Playing
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(urlString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(urlString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } // Playing
                                else if (owner.audioService.isPaused())
                                { // Paused
                                    owner.cacheService.setStatus(urlString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                } // Paused
                            } // Current item of the service
                        } // Have an item
                    } // Loop through playlist items
                } // Have a reference to the service
                else
                { // No service reference
                    // Without a service reference only the downloaded flags are checked against
                    // the disk.
                    int len = owner.playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++)
                    { // Loop through playlist items
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        { // Have an item
                            String urlString = item.uri;
                            if (owner.cacheService.hasItem(urlString) && owner.cacheService.getItem(urlString).downloaded
                                    && !(canCache && owner.isCachedFileOnDisk(urlString)))
                            { // File isn't there anymore
                                owner.cacheService.setDownloaded(urlString, false);
                                changed = true;
                            } // File isn't there anymore
                        } // Have an item
                    } // Loop through playlist items
                } // No service reference
            } // Have a playlist and a cache service

            return new Boolean(changed);
        } // doInBackground

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        { // onPostExecute
            if (!isCancelled() && result && (owner.recyclerView != null))
            { // Need to refresh list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // Need to refresh list
        } // onPostExecute
    } // CacheRefreshTask

} // Audio302131
