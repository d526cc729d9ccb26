/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for cached-file paths and download
 * control. The playlist is built in one of two ways. It is built directly from resource arrays,
 * or, when those arrays call for expansion, Audio302099_PlaylistManager is started and hands the
 * playlist back through PlaylistManagerReceiver broadcasts. Both service bindings and the three
 * broadcast receivers are set up in onStart and torn down in onStop, so audioService can be null
 * whenever a callback runs. Shuffle and repeat modes persist in a named preferences file and are
 * copied onto both the local playlist and the service's playlist, while list scroll position and
 * playback state go to the activity's own preferences. The context menu leads to ringtone and
 * sound setting (gated by write-settings and storage permission), sharing, the track-info dialogs
 * and the cache actions.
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

public class Audio302099 extends
        AndromoActivity implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Static data
    //
    ///////////////////////////////////////////////////////////////////////////

    private static boolean sFirstRun = true;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen under the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();


    ///////////////////////////////////////////////////////////////////////////
    //
    // Private data instances
    //
    ///////////////////////////////////////////////////////////////////////////

    int brandId = -1;

    /**
     * Request code of a sound save waiting on a permission dialog or on the write-settings screen:
     * 1 ringtone, 2 notification, 3 alarm, or -1 when nothing is pending. The asynchronous
     * callbacks read it back, and every cancel, denial or finished save resets it to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index paired with pendingRequestCode; the two are always set and cleared together,
     * so -1 in either means no save is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the time and title texts, and for a
     * mode indicator that is switched on. applyThemeColors overwrites this start value from
     * onCreate and again from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Tint for a shuffle or repeat indicator whose mode is off; applyThemeColors derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last swatch color reported to onToolbarSwatchReady; it becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack reads it to
     * choose between refreshing the UI now and binding first.
     */
    private boolean serviceBound = false;

    /**
     * Tracks whether cacheConnection is currently connected; set and cleared only by its
     * callbacks.
     */
    private boolean cacheBound = false;

    /**
     * The ringtone, notification, alarm and share switches are each checked twice: when the
     * context menu is built and again when its selection is handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls only the share action in the options menu: shown always as an action icon when
     * true, removed when false.
     */
    private boolean shareMenuEnabled = true;

    /* event handlers */

    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /* status text */

    private String statusText;

    /* receivers */

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver fields are non-null only while registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, which keeps register
     * and unregister calls in balance.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /* audio service members */

    private AudioService audioService;

    /**
     * Set when bindService is called and cleared only in onStop. It stops onStart, and the bind in
     * playTrack, from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;

    /* audio cache service members */

    private AudioCacheService cacheService;

    /* cache sync task */

    private CacheSyncTask cacheTask;

    /* track info data */

    private View trackInfoView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it, and onPrepareDialog
     * scrolls back to it after the activity is recreated.
     */
    int trackInfoScrollY;

    /**
     * The track info texts are kept as fields rather than in the dialog so that
     * onSaveInstanceState can carry them across recreation and onPrepareDialog can refill a new
     * dialog from them.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line stream status snapshot built by showTrackInfo; it is empty when no result was
     * fetched, which hides its section in the dialog.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is showing. Non-null means a fetch
     * is pending; it is saved as a Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewHtml returns false for a uri equal to this value, which makes onPrepareDialog skip the
     * metadata fetch for a live stream and show the info at once with an empty result.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track types need expansion by the playlist manager. It gates the
     * asynchronous load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshList call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /* list view members */

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever refresh is removed
     * from the menu; the refresh animation helpers work only through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation request made before the menu existed, so onCreateOptionsMenu
     * can replay it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is open; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    /* playlist members */

    private Playlist playlist;

    /* cache service members */

    private CacheLoadTask loadTask;

    /* playback members */

    private SeekBar seekBar;

    /**
     * The view fields are looked up lazily with findViewById and then reused. onStop clears
     * trackTitleView and seekBar so that they are looked up again after a restart.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;


    ///////////////////////////////////////////////////////////////////////////
    //
    // UI helper methods
    //
    ///////////////////////////////////////////////////////////////////////////

    private String formatNowPlaying (AudioItem audioItem)
    {
        // Builds "title (artist, album, year)", skipping absent parts, appends the uri for
        // shareable items and wraps the result in the listening_to string. Example: title "Song",
        // empty artist, album "LP", year "1999" gives "Song (LP, 1999)". With nothing known, the
        // method returns "" instead of a bare listening_to phrase.
        String title = "";

        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                title = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis group is added only when at least one of the three parts exists,
                // so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Shareable items get their uri appended after a space, so shared text carries the
                // link along with the description.
                if (audioItem.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }
            }
            else
            {
                // Without a title, the uri itself becomes the text; if the uri is empty as well,
                // the title stays "" and the method returns "".
                String streamUri = audioItem.uri;

                if ((streamUri != null) && (streamUri.length() > 0))
                {
                    title = audioItem.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }


    /**
     * Saves the track as a system sound once WRITE_EXTERNAL_STORAGE is held. Otherwise it stores
     * the request and asks for the permission, showing a rationale dialog first when Android says
     * one is due. A granted request continues in onRequestPermissionsResult, which calls
     * setSoundFromTrack with the stored index.
     */
    private void startSaveWithPermission (final int requestCode, final int trackIndex)
    {
        // Stored before any dialog appears, because the dialog and permission callbacks run later
        // and have only these fields to tell them which track and sound type to save.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode as the permission request
                                // code, so onRequestPermissionsResult receives 1, 2 or 3 and maps
                                // it to a sound type.
                                ActivityCompat.requestPermissions(Audio302099.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // The negative button lands here and abandons the pending save.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Dismissing the rationale dialog by back or an outside touch abandons the
                        // save just as Cancel does.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Then, just ask for them.
                // Permission will be granted or denied in the
                // onRequestPermissionsResult() callback.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // request codes 1, 2, 3 map to the sound types 1 (ringtone), 2 (notification), 4 (alarm)

            switch (requestCode)
            {
                case 1:
                    setSoundFromTrack(trackIndex, 1);
                    break;

                case 2:
                    setSoundFromTrack(trackIndex, 2);
                    break;

                case 3:
                    setSoundFromTrack(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // The save has already been handed to setSoundFromTrack synchronously, so nothing is
            // left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Named preferences file shared by every instance of this screen, holding PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from getPreferences, which holds the list position and playback
     * state.
     */
    private SharedPreferences getPrefs ()
    {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Starts the playlist manager with the LOAD action, the playlist JSON file name and
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one makes PlaylistManagerReceiver run a fresh expansion.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.LOAD", null, Audio302099.this, Audio302099_PlaylistManager.class);
        loadPlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302099_playlist.json");
        loadPlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }


    /**
     * Final step of every info fetch: it clears the task and the pending item, then posts the
     * dialog work to the handler created with the activity, so the UI changes run on that
     * handler's thread whichever thread the caller is on.
     */
    void showTrackInfo (final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    // Removes progress dialog 3 so that it is rebuilt fresh on the next fetch,
                    // before info dialog 2 replaces it.
                    removeDialog(3);

                    String snapshot;

                    // Compared with !=, so only the exact object returned by
                    // DownloadResult.empty() counts as no result here; a null result also falls to
                    // the else branch.
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream song title is added below the item title after one
                        // blank line.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        snapshot = "";

                        // A non-zero status selects the online string; listener counts, peak,
                        // maximum and bitrate follow, one per line, with no separator after the
                        // last line.
                        snapshot += getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        snapshot += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        snapshot += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        snapshot += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        snapshot += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        snapshot = "";
                    }

                    trackInfoShoutcast = snapshot;

                    // Artist, album and year are blanked so that values from an earlier dialog
                    // don't reappear; onPrepareDialog hides any section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top, overriding any restored offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) triggers onPrepareDialog, which reads the fields above, so
                    // they must all be set before this call.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode name under PLAYLIST_MODE and shows msg as a toast when it is
     * non-empty.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String msg)
    {
        Playlist svcList = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Only SHUFFLE reorders; switching to SEQUENTIAL just changes the mode field of each
            // list.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null)
        {
            svcList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled unless hasSameOrder reports that it already
                // matches the freshly shuffled local list. It is always reshuffled when there is
                // no local list.
                if ((playlist != null) ? ! svcList.hasSameOrder(playlist) : true)
                    svcList.shuffle();
            }
        }

        // The indicator follows the requested mode even when neither list exists, and the
        // preference write below keeps it for the next start.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }


    /**
     * SEQUENTIAL, and any other value through the default label, resets the icon and uses
     * inactiveColor. SHUFFLE changes only the tint to activeColor and keeps the current icon.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Picks the repeat icon and tint for a mode: ONE_TRACK shows the repeat-one icon, while OFF
     * and ALL_TRACKS share the plain repeat icon and differ in color.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            int newColor;

            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(colorPrimary);
                    newColor = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The shared tint for the three named modes is applied after the switch; the default
            // case sets its own tint and returns before reaching here.
            iv.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by editing
     * the service's playlist; it is then stored under REPEAT_MODE and echoed as a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }


    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Shows pause and hides play only when playing is true and the service is playing this
     * screen's playlist; in every other case play is shown. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        // === get playing flag ===

        boolean isPlaying = playing && isPlaylistPlaying();

        // === play button ===

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // === pause button ===

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False without a bound cache service or with a null or empty uri; otherwise it checks whether
     * a file exists at the path the cache service gives for that uri.
     */
    private boolean cachedFileExists (String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * True for any non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml (String url)
    {
        return (url != null) && ! url.equals(lastBadHtml);
    }


    /**
     * Stores the pending save and asks the user to allow system-settings writes. On OK it opens
     * the system write-settings screen for this package, and onActivityResult with code 50 resumes
     * the save through startSaveWithPermission if the permission was then granted.
     */
    private void requestWriteSettingsThenSave (int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int buttonId)
            {
                switch (buttonId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the settings page
                        // for this one app rather than the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                        // The result comes back to onActivityResult under request code 50, the
                        // only code that method acts on.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel (DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Hands newList to the service while keeping the service's current track. When the service
     * list no longer matches the activity's list but is the same as newList, the service's current
     * index is carried over. If that index points at a different item in newList, the item is
     * looked up again. The playback state is copied so that newList reflects whether the service
     * is playing or paused.
     */
    private void syncServicePlaylist (Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null)
            {
                Playlist.reset();

                // When the service list still matches the local list, the index transfer is
                // skipped and only the playback state is copied.
                if (! svcList.matches(playlist))
                {
                    // A service list unrelated to newList is left untouched: the method returns
                    // before setPlaylist, so the service keeps playing whatever it had.
                    if (! svcList.isSameAs(newList))
                        return;

                    int newPlistIndex = svcList.getCurrentIndex();

                    // An index of -1, or one at which newList holds a different item than the one
                    // the service reports as current, means the old index is not valid in the new
                    // list. The item is then looked up again in newList.
                    if ((newPlistIndex == -1) || ! AudioItem.areSame(newList.getItem(newPlistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            // Lookup by item first and then by uri as a looser match; for example,
                            // an item whose metadata changed but whose uri is the same is still
                            // found.
                            newPlistIndex = newList.indexOf(item);
                            if (newPlistIndex == -1)
                                newPlistIndex = newList.indexOfUri(item.uri);
                        }
                        else
                        {
                            newPlistIndex = -1;
                        }
                    }

                    // An index that stays -1 or is out of range leaves newList's own current index
                    // unchanged.
                    if (newList.isValidIndex(newPlistIndex))
                        newList.setCurrentIndex(newPlistIndex);
                }

                // Also reached when the index transfer is skipped, so the state is copied whenever
                // the service had a playlist.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, in which case newList is
            // installed as is.
            audioService.setPlaylist(newList);
            // startIndex is reset to 0 whenever the service's playlist is replaced here, as in the
            // other places that install a playlist.
            audioService.startIndex = 0;
        }
    }


    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast (String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * A swatchColor of -1 means no swatch. activeColor then comes from the toolbar theme's primary
     * color, or keeps its previous value when the theme attribute doesn't resolve. inactiveColor
     * starts equal to activeColor and is derived from it when the theme resolves. Playback buttons
     * and texts are tinted with activeColor and both mode indicators with inactiveColor.
     */
    private void applyThemeColors (int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // Without a resolvable toolbar theme, active and inactive tints are equal, so indicators
        // look the same on and off.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Each view is looked up and tinted only if it exists, so layouts without some controls
        // still work.
        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }


    /**
     * soundType follows the scheme 1 ringtone, 2 notification, 4 alarm, the same one
     * getSoundTypeName accepts. The checks run in order: external storage mounted, playlist
     * present, valid index with an item, not a live stream, and a phone radio for ringtones. Each
     * failure shows a long toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setSoundFromTrack (int trackIndex, int soundType)
    {
        // Every failure message names the sound type through getSoundTypeName, so soundType must
        // be 1, 2 or 4 before any branch that reports it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio; notification and alarm sounds go ahead on
                    // devices without one.
                    if ( ! hasPhoneService() && (soundType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // The folder is sent as well as the item, because the item's uri is relative
                    // to playlist.folder, as in the asset path built for track info.
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Finds the current-time view on first use and caches it; the blink timer and Stopped handling
     * use the same field.
     */
    private void setCurrentTimeText (String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }


    private void setTotalTimeText (String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getAnalyticsEventName ()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps 1, 2 and 4 to their display strings. Any other value throws IllegalArgumentException,
     * so callers must convert request code 3 to type 4 before calling, as startSaveWithPermission
     * and onRequestPermissionsResult do.
     */
    private String getSoundTypeName (int soundType)
    {
        int stringId;

        switch (soundType)
        {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }


    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState and the
     * Stopped handling always see the latest title.
     */
    private void setTrackTitle (String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Service connections and runnables
    //
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceRef, refreshes the playback UI and starts
        // blinking if playback is paused, then reconciles playlists. An empty service gets the
        // local list. A service list equivalent to the local one replaces it, so that both sides
        // share one object. Any other list is left playing.
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so this connection works only with services
            // that return that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Pause is shown by blinking the current-time text; the other states leave it steady.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcList = audioService.getPlaylist();

                // A missing or empty service list takes the local playlist with auto-start off, so
                // binding alone doesn't start playback.
                if ((svcList == null) || (svcList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(svcList))
                {
                    // Adopting the service's instance makes index and playback-state changes made
                    // by the service visible here without copying.
                    playlist = svcList;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcList);
                }

                // A refresh queued before the service was bound starts track 0 now that a service
                // exists.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators show the persisted modes, which may differ from the service's until the
            // user changes them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        } // onServiceConnected()


        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;

        } // onServiceDisconnected()

    }; // playerConnection {}


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service and calls switchCache with this screen's own cache file name.
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Every screen that binds the cache service passes its file name on connect, so the
            // cache service is pointed at this screen's cache whenever this screen connects.
            cacheService.switchCache("Audio302099_cache.dat");

        } // onServiceConnected()


        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            // The load task is dropped together with the binding it depends on.
            cacheBound = false;
            loadTask = null;

        } // onServiceDisconnected()

    }; // cacheConnection {}


    /* blink timer */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Runs on each blink tick and flips the current-time text between visible and invisible.
        // blinkOn changes only when the view exists, so the first tick after the view appears
        // starts from the current phase.
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = ! blinkOn;
            }
        }

    });

    /**
     * Visibility that the next blink tick applies; false at start, so the first tick hides the
     * text.
     */
    private boolean blinkOn = false;

    /* progress bar */

    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service position into the seek bar and the time text, then reposts itself one
        // second later while the service is playing. The loop therefore ends by itself on pause or
        // stop. refreshPlaybackUi posts the first run.
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position, which is shown as "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);

                        setCurrentTimeText("0:00");
                    }

                    // Checked after the update, so the last position before a pause is still
                    // shown.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }

    };


    ///////////////////////////////////////////////////////////////////////////
    //
    // Listener implementations
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick (int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry uses the group id as the action code (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id as the track position; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position, so the menu stays empty and shows no header.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the generic header is
                // used and only the sound and share entries may appear.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setSoundFromTrack.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden properties
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio302099_activity_title);
    }


    @Override
    public String[] getParentClassNamesArray ()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable ()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Own methods
    //
    ///////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getShuffleMode ()
    {
        // The stored PLAYLIST_MODE name wins and defaults to SEQUENTIAL when absent. The playlist
        // and the service are consulted only when getPrefs returns null. The stored string must be
        // an enum constant name, as setShuffleMode writes it, because valueOf throws for any other
        // text.
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only in the case without preferences, because valueOf returns a constant or
        // throws.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    private Playlist.RepeatMode getRepeatMode ()
    {
        // Same lookup order as getShuffleMode for REPEAT_MODE, with OFF as the default.
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }


    private void savePlaybackState ()
    {
        // Saves the first fully visible row (0 when none) as listIndex in the activity's own
        // preferences, plus the playlist's playback state name and current index; refreshList
        // later scrolls back to listIndex. Nothing is saved before onCreate has made the layout
        // manager.
        if (layoutManager != null)
        {
            // Only fully visible rows count, so a list scrolled halfway into row 5 stores 6.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private boolean isPlaylistPlaying ()
    {
        // True when the service's playlist is the same as this screen's according to isSameAs; it
        // says which list the service holds, not whether audio is playing.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean canWriteSettings ()
    {
        // Before Android 6.0 (API 23) write-settings permission is granted at install time, so the
        // method reports true there.
        boolean canWritePermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWritePermission = Settings.System.canWrite(this);
        }

        return canWritePermission;
    }


    private boolean hasPhoneService ()
    {
        // Any phone type other than PHONE_TYPE_NONE counts as phone service, as does a missing
        // TelephonyManager.
        boolean hasPhoneService = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
            hasPhoneService = true;

        return hasPhoneService;
    }


    private void expandPlaylist ()
    {
        // Starts a rebuild of the playlist from resources. The manager's current playlist is set
        // from id, modes and class name only, then the manager is asked to expand the four
        // resource arrays and save the result. The new list arrives as PLAYLIST_EXPANDED, which
        // stops the refresh animation started here; ERROR_EXPANDING stops it too.
        Intent loadTrackData = new Intent("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302099_PlaylistManager.class);

        // Modes are read from preferences so that the rebuilt list starts with the user's current
        // shuffle and repeat settings.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio302099/playlist_785424_703316_302099";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Set before startService, because the manager reads this current playlist when it handles
        // the intent.
        Audio302099_PlaylistManager.setCurrentPlaylist(builder.build());

        /* Get track source info and playlist info from app resources. */

        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302099_track_files);
        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302099_track_titles);
        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302099_track_descriptions);
        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302099_track_types);

        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302099_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so the next loadPlaylist
        // can reuse it.
        loadTrackData.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadTrackData);
        startRefreshAnimation();
    }


    private void startRefreshAnimation ()
    {
        // Expands the refresh action view when the menu exists; otherwise it records the request
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }


    private void stopRefreshAnimation ()
    {
        // Collapsing also clears any deferred request, so a menu created later doesn't start the
        // animation again.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }


    private void refreshList ()
    {
        // Creates the adapter on first use, with this activity as click and context-menu listener;
        // later calls only swap its playlist. It then scrolls to the saved listIndex and serves a
        // pending refresh.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302099));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState; 0 is used when nothing has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending refresh needs both a playlist and a service; otherwise the flag stays set for
        // onServiceConnected.
        if (refreshPending && (playlist != null) && (audioService != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlaylistPlaying = playlist.isSameAs(servicePlaylist);

            // Stopped service: start track 0. Paused on another list: start track 0. Paused on
            // this list or playing: leave it alone. The flag is cleared in every one of these
            // cases.
            if (audioService.isStopped())
            {
                playTrack(0);
            }
            else if (audioService.isPaused())
            {
                if ( ! isPlaylistPlaying)
                    playTrack(0);
            }

            refreshPending = false;
        }
    }


    private void refreshPlaybackUi ()
    {
        // === seek bar ===

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up again on every call, because onStop nulls the field.
        if (seekBar != null)
        {
            // The bar is enabled only when the service plays this screen's list; max and progress
            // also need a prepared player.
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so the bar just resets to 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view hasn't been cached
                    // yet, which is the case after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progressUpdater loop, which stops by itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh. Only user drags seek, and only
                // when this list is playing; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                // Called last so that play and pause match the service state read during this
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A disabled bar keeps its old progress; the Stopped broadcast resets it to 0.
                seekBar.setEnabled(false);
            }
        }
    }


    private void playTrack (int trackIndex)
    {
        // Marks the index current even when the service is missing, so a later play button press
        // starts from it.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Needs recyclerView, which onCreate sets. The adapter's item at that position decides
        // whether anything is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(trackIndex);

        // The play action is sent only when both the item and the service exist; otherwise only
        // the current index changed.
        if ((audioItem != null) && (audioService != null))
        {
            // The service gets this playlist before the play intent, because the intent carries
            // only a track index into it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Cleared so that refreshPlaybackUi looks the title view up again and refills it with
            // the service's now-playing text.
            trackTitleView = null;

            if (serviceBound)
            {
                refreshPlaybackUi();
            }
            else
            {
                serviceBinding = true;
                // Binds with the same play intent. When the connection completes,
                // onServiceConnected refreshes the UI. serviceBinding stops onStart from binding a
                // second time while this bind is pending.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Publishes the playlist as the manager's current playlist and asks the manager to write it to
     * the JSON file. The PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist ()
    {
        Intent savePlaylist = new Intent("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.action.SAVE", null, this, Audio302099_PlaylistManager.class);
        savePlaylist.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302099_playlist.json");
        // Set before startService so the manager saves this list rather than an older one.
        Audio302099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden methods
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // super.onCreate runs first, because setToolbarTitle and findViewById below need the
        // layout that the base class sets through setContentView().
        super.onCreate(savedInstanceState);

        /* UI */

        setToolbarTitle(R.string.Audio302099_activity_title);

        // The music controls are inflated into the stub's place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View result = stub.inflate();

            // With nothing inflated, the stub is hidden so it takes no space.
            if (result == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons cached here are reused by updatePlayPauseButtons, and all control clicks go to
        // this activity's onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        /* list view */

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size: changes to the rows' content don't make the list size itself again.
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field so savePlaybackState and refreshList can read and
        // set the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* brand ID */

        if (brandId == -1)
        {
            // -1 means unset; the default id from StationNames is used for the fallback share
            // text.
            brandId = StationNames.getDefaultId(this);
        }

        /* saved state */

        boolean restoringTrackInfo = false;

        // Restores the dialog and menu state written by onSaveInstanceState; the keys must match
        // those written there, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or a fetch was pending, so the playlist is
            // reloaded with a max age of 0 below.
            restoringTrackInfo = showingTrackInfo || (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view gets the saved text right away, before the service has connected.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always reset, so a refresh never carries over from a previous instance.
        refreshPending = false;

        /* playlist */

        if ( ! Audio302099_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With the manager idle, the screen chooses between an asynchronous load and a direct
            // build from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302099_track_types, R.array.Audio302099_track_files);

            // Expandable lists get the refresh action and load asynchronously; the list appears
            // when PLAYLIST_LOADED arrives.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 0 when restoring track info and one day (86 400 000 ms)
                // otherwise.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Not expandable: the playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio302099/playlist_785424_703316_302099";
                builder = builder.withResources(this, R.array.Audio302099_track_files, R.array.Audio302099_track_titles, R.array.Audio302099_track_descriptions, R.array.Audio302099_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // Modes come from preferences, so the list reflects the last user choice before
                // the service connects.
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // The manager is busy, so its broadcast will deliver the playlist. A fresh start works
            // out the refresh flags, which a recreation restored above.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302099_track_types, R.array.Audio302099_track_files);

            // A restarted screen joins an expansion already running by showing the refresh
            // animation.
            if (Audio302099_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* ads */

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The content ad is loaded into its container once here; onDelayedAdLoad repeats the load.
        AdManager.loadContentAd(this, adLayout);

        // remember the display rotation

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The rotation is stored only when a display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet: theme colors are used until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }


    /**
     * Binds the services and registers receivers each time the screen becomes visible; onStop
     * undoes all of it.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // === bind audio service ===

        if (!serviceBound && ! serviceBinding)
        {
            // The flag is set before binding so a second onStart can't bind again before the
            // connection arrives. The cache service is bound in the same step, and onStop unbinds
            // both together.
            serviceBinding = true;

            // The bind intent carries the START action and player type 0; binding creates the
            // service if needed but doesn't start playback by itself.
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, Audio302099.this, AudioService.class);

            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // === audio service receiver ===

        if (audioServiceReceiver == null)
        {
            // The receiver is registered only between onStart and onStop, so broadcasts sent while
            // stopped are missed; refreshPlaybackUi at the end resynchronizes from the service.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // === set ringtone receiver ===

        if (ringtoneReceiver == null)
        {
            // Ringtone results are received for both the success and the error action.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // === playlist manager receiver ===

        if (playlistReceiver == null)
        {
            // The playlist manager's results (loaded, not loaded, saved, expanded and error) all
            // come to one receiver.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date with a service bound earlier; on a first start
        // audioService is still null and the seek bar is just disabled.
        refreshPlaybackUi();
    }


    @Override
    protected void setContentView ()
    {
        // Called by the base class to set the screen's layout.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onUserLeaveHint ()
    {
    }


    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Reloads the content ad into the same container once the base class allows a delayed
        // load.
        AdManager.loadContentAd(this, adLayout);
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // The menu is inflated before items are removed or kept, so each call starts from the full
        // resource.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown always as an action icon when enabled, and removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable lists; any deferred animation request is replayed
        // now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Nulled so the refresh animation helpers fall back to the deferred flag instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // Dialog 2 fills the info view from the trackInfo fields and hides the heading, divider
        // and text of any empty section. Dialog 3 starts the info fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Filled only while showingTrackInfo is set and the view from onCreateDialog
                // exists; otherwise the dialog keeps its old content.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if  (tv != null)
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = null;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each remaining section (artist, album, year, stream snapshot, description)
                    // is either shown whole or hidden whole, depending on whether its text is
                    // non-empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; the restored offset then lands on the right line.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Live streams use MetadataFetchTask, unless isNewHtml rejects the uri, in which
                // case the info shows at once with an empty result. Other items use AssetInfoTask
                // for assets and RemoteInfoTask otherwise. Every task's listener ends in
                // showTrackInfo.
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewHtml(pendingItem.uri))
                        {
                            final AudioItem item = pendingItem;
                            TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel the fetch.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(pendingItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingItem;
                        Audio302099TrackInfoLoadedListener listener = new Audio302099TrackInfoLoadedListener(this, item);

                        if (pendingItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String assetFile = pendingItem.uri;

                                // Assets live under the playlist folder when one is set: folder
                                // "tracks" with uri "a.mp3" opens "tracks/a.mp3"; a null or empty
                                // folder opens the uri as given.
                                if ((playlist != null) && (playlist.folder != null) && ! "".equals(playlist.folder))
                                    assetFile = playlist.folder + "/" + assetFile;

                                AssetFileDescriptor descriptor = getAssets().openFd(assetFile);

                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                // When the asset can't be opened, the fetch is abandoned and the
                                // info dialog still opens, with a null result, after the progress
                                // dialog is removed.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    final AudioItem badMetaItem = item;
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run ()
                                        {
                                            removeDialog(3);

                                            showTrackInfo(badMetaItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset, non-stream items are fetched from their uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;

                            remoteTask.execute(pendingItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog has nothing to fetch, so the error
                    // task is posted to the handler.
                    if (handler != null)
                    {
                        handler.post(new Audio302099TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                // Closing through OK or cancel clears the flag, so a later
                                // recreation doesn't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // An indeterminate progress dialog stays up until showTrackInfo removes it or the
                // user cancels.
                ProgressDialog progress = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);

                progress.setMessage(message);
                progress.setIndeterminate(true);

                // Cancelling aborts the fetch and drops the pending item; removeDialog makes the
                // next showDialog(3) build a fresh dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }

                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // === playback modes ===

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        // Each time the menu opens, the submenu entry that matches the stored mode is checked.
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null)
            {
                MenuItem modeSubItem = modeMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (modeSubItem != null)
                {
                    modeSubItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();

            if (modeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at OFF, so a mode without a case still checks the off entry.
                int modeResId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        modeResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeSubItem = modeMenu.findItem(modeResId);

                if (modeSubItem != null)
                {
                    modeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Every selection not handled below goes to the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            // This entry only shows a no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            case R.id.share:
                String shareText = "";

                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder, and the current item's uri is added when it is shareable. Without a
                // prepared service the local current item is formatted; the last resort is the
                // station name for brandId.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem curr = audioService.getCurrentItem();

                    // The uri is added even when the title was skipped, so a shareable item yields
                    // at least its link.
                    if ((curr != null) && curr.isShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += curr.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means the local playlist has no current track, which leaves the text
                    // empty for the fallback.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        shareText = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getName(this, brandId));

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;


            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;


            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise they
                // fall through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;


            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;


            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;


            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshList returns to it
                // when PLAYLIST_EXPANDED arrives.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Without a service the stop entry does nothing but still counts as handled.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

        } // end switch ()

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }


    @Override
    protected void onPause ()
    {
        super.onPause();

        // The list position and playback state are written every time the screen leaves the
        // foreground.
        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used by requestWriteSettingsThenSave; other codes pass straight to super.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Once write-settings is granted, the save continues through
                // startSaveWithPermission, which may still ask for storage permission.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Denial of write-settings drops the pending save.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume ()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Records that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onDestroy ()
    {
        super.onDestroy();

        // The fetch is cancelled so that its listener doesn't show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }


    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4 as in startSaveWithPermission; an empty
        // grant array, from an interrupted request, counts as denial.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingTrackIndex, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingTrackIndex, 2);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared whatever the outcome, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate reads a missing key as null, meaning
        // nothing to resume.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        // Saved even when null, so a recreated screen keeps skipping the same stream.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog shows; otherwise the key is left
        // out, and onCreate then falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The texts are saved even when the dialog is closed, so a fetch that finishes later and
        // the restored dialog both see them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Deferred animation, refresh availability and expandability are restored in onCreate
        // before the menu is built.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // The item id carries the track position and the group id the action, as set up in
        // onCreateContextMenu.
        final int trackIndex = item.getItemId();

        // An item id of -1 has no track, so it goes to the base class.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        final int type = item.getGroupId();

        // track info

        if (type == 6)
        {
            // Track info: the item is stored and progress dialog 3 is shown; its onPrepareDialog
            // starts the fetch.
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(trackIndex);

                if (infoItem != null)
                {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }

            // Consumed even when there is no playlist or item, so the base class doesn't see group
            // 6.
            return true;
        }

        switch (type)
        {
            // The sound entries first need write-settings (through the system screen), then
            // storage permission, and both steps resume through the pending fields.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsThenSave(1, trackIndex);
                }
                break;


            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsThenSave(2, trackIndex);
                }
                break;


            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsThenSave(3, trackIndex);
                }
                break;


            // The share text for the chosen track comes from formatNowPlaying, with the station
            // name as fallback when it yields "".
            case 4:
                if (shareEnabled)
                {
                    Intent share = null;

                    if (playlist != null)
                    {
                        AudioItem curr = playlist.getItem(trackIndex);

                        if (curr != null)
                        {
                            String shareText = formatNowPlaying(curr);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, StationNames.getName(this, brandId));

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
                break;


            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Groups 11 and 12 download into the cache, with autoplay for 11 and without
                    // for 12; non-cacheable items and live streams are skipped. A bound cache
                    // service is called directly; otherwise the request goes as an intent that
                    // starts the cache service.
                    if ((selectedItem != null) && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true);
                        }
                        else
                        {
                            Intent downloadNow = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadNow.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                            downloadNow.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(downloadNow);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;


            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if ((selectedItem != null) && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, false);
                        }
                        else
                        {
                            Intent downloadNow = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadNow.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                            downloadNow.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(downloadNow);
                        }
                    }
                }
                break;


            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;


            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;


            // Pauses only when the service holds this list and the chosen track is its current
            // one.
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;


            case 17:
                // Stops only under the same condition as pause.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;


            // Restarts the track from the beginning: a current track on this list seeks to 0, and
            // the stored cache progress is reset in either case when the cache service is bound.
            // The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean notify = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        notify = true;
                    }
                    else if (cacheService != null)
                    {
                        // Not the current track: only its saved cache progress is reset.
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        notify = true;
                    }

                    if (notify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;


            // Deletes the cached file through the bound service, or through an intent that starts
            // the cache service.
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteNow = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteNow.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
                            startService(deleteNow);
                        }
                    }
                }
                break;


            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled in the switch counts as consumed, even when a guard made it do
        // nothing.
        return true;
    }


    @Override
    protected void onRestart ()
    {
        super.onRestart();

        // For expandable lists the manager's last status decides the reload: EXPANDED runs
        // expansion again, SAVED reloads a file up to one day old, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio302099_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onStop ()
    {
        super.onStop();

        // === save playlist ===

        if (playlistExpandable && ! Audio302099_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped when the manager reports that it is already saving or expanding.
            savePlaylist();
        }

        // === cache sync task ===

        if (cacheTask != null)
        {
            // The sync task is cancelled so it stops touching cache state after the screen stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind audio service

        if (serviceBound || serviceBinding)
        {
            // Both services are unbound together, mirroring onStart. serviceBinding is part of the
            // check so that a bind still pending is released too.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // === audio service receiver ===

        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled so that onStart registers a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // === set ringtone receiver ===

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // === playlist manager receiver ===

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped and the time text forced visible, so it isn't left hidden when the
        // screen returns.
        if (blinkTimer != null)
        {
            blinkTimer.stop();

            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        // release references

        trackTitleView = null;
        // Released so the next refreshPlaybackUi looks the view up again.
        seekBar = null;

        // stop animating menu bitmap

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady (int foundColor, int textColor)
    {
        // -1 means no swatch, so the background is left as it is; textColor is passed on, where -1
        // again means theme colors.
        if (foundColor != -1)
        {
            toolbarColor = foundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // Runs even without a swatch, so the controls get theme-based tints.
        applyThemeColors(textColor);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden interface methods
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick (View v)
    {
        // Control clicks only; list row clicks come through onItemClick.
        if (v != null)
        {
            int id = v.getId();

            // Play installs this playlist in the service and plays its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Auto-start isn't changed here, unlike playTrack; the play intent itself
                    // starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop go to the service whichever list it holds.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the local current index and redraw the rows.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the persisted mode, so it flips what the indicator shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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


    ///////////////////////////////////////////////////////////////////////////
    //
    // Service receivers
    //
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Follows service broadcasts to keep title, buttons, seek bar and blink state current.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Broadcasts are ignored entirely while the service plays another screen's list.
            if (! isPlaylistPlaying())
                return;

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // A missing state makes valueOf throw NullPointerException and an unknown name
                // IllegalArgumentException; both are caught below.
                String stateToString = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState newState;
                try
                {
                    newState = AudioService.PlaybackState.valueOf(stateToString);
                }
                catch (IllegalArgumentException | NullPointerException e)
                {
                    return;
                }

                switch (newState)
                {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the progress.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button shows during preparation, so the user can cancel before
                        // sound starts.
                        updatePlayPauseButtons(true);

                        // stop blink effect

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // reset seekbar

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;


                    case Playing:

                        // A full refresh picks up the new duration, starts the progress loop and
                        // sets both buttons.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // stop blink effect

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;


                    // Paused shows the play button and starts the blink.
                    case Paused:

                        updatePlayPauseButtons(false);

                        // start blink effect

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;


                    // Stopped resets the bar, time and buttons and stops blinking.
                    case Stopped:

                        // reset seek bar

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // The seek bar may have been released by onStop, which is why it is looked
                        // up again above.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // set play pause buttons

                        updatePlayPauseButtons(false);

                        // stop blink effect

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // The rows are rebound after every recognized state, so that per-row state shown
                // by the adapter follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Position updates move the bar and time text only when the seek bar exists.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while stopped is blanked,
                // unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(intentAction))
            {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Handles the playlist manager's results: a loaded or expanded list replaces the local
            // one and is synchronized to the service, a missing file triggers expansion, and an
            // expansion error stops the animation.
            boolean restartPlayer = false;

            String intentAction = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Worked out before the playlist is replaced: the service should restart on the
                // new list when it has none or holds one equivalent to the old local list.
                restartPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap and set on the new list, so
                // the persisted choice overrides whatever the loaded list holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302099_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronizing first lets the service keep its current track within the new
                    // list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the JSON file.
                    savePlaylist();

                    // If the service held this screen's list, it is switched to the new instance
                    // with startIndex 0.
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        // A paused service on this list restarts the blink, which
                        // refreshPlaybackUi doesn't start.
                        if (isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // Nothing usable was loaded, so a fresh expansion is run, which also shows the
                // refresh animation.
                expandPlaylist();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same steps as a load, except that the expanded list isn't saved here, because
                // the expand request already asked the manager to save.
                restartPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio302099_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.valmelia.wsfdffghhfff.Audio302099.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusToString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");

                if (statusToString != null)
                {
                    // The status must be a PlaylistStatus constant name, because valueOf throws
                    // for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusToString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;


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


    ///////////////////////////////////////////////////////////////////////////
    //
    // Tasks
    //
    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be set before the task
         * runs.
         */
        Audio302099 activity;

        /**
         * Walks the playlist on a background thread to bring cache records up to date. It clears
         * downloaded flags that can't be confirmed on disk, starts queued downloads when allowed,
         * resets PLAYING or STREAMING on items that aren't current, and marks the current item
         * PLAYING, STREAMING or PAUSED. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean notify = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both network checks are read once, so the whole walk uses one consistent answer.
                boolean checkFiles = NetworkUtils.isCacheAvailable();
                boolean allowQueued = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean matchedService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no item in this playlist counts as the one playing.
                    AudioItem currentItem = matchedService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; ((i < count) && ! isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            // Computed once per item and used for both the status reset and the
                            // status marking below.
                            boolean isSameItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // drop the cached flag unless the cached file can be confirmed

                                if (cacheItem.downloaded && ! (checkFiles && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);

                                    notify = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued item is downloaded only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (allowQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is out of date and becomes STOPPED.
                                    if (! matchedService || ! isSameItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        notify = true;
                                    }
                                }
                            }

                            // The current item's status is set from the service state; a stopped
                            // service leaves it as it is.
                            if (matchedService && isSameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        notify = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        notify = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    notify = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; ((i < count) && ! isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && ! (checkFiles && activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);

                                notify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed so that onPostExecute can unbox it.
            return new Boolean(notify);
        }

        @Override
        protected final void onCancelled ()
        {
        }


        @Override
        protected final void onPostExecute (Object result)
        {
            boolean notify = (Boolean) result;

            // The rows are redrawn only when something changed and the task wasn't cancelled.
            if (! isCancelled() && notify)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
