/*
 * Drives one playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and sends
 * play, pause, seek, shuffle and repeat commands to a bound AudioService while mirroring that
 * service's state in the controls. In onCreate, a playlist that cannot be expanded is built
 * directly from resource arrays. An expandable one is requested from the PlaylistManager service,
 * whose broadcasts reach PlaylistManagerReceiver, which installs the list and reconciles it with
 * the service through syncServicePlaylist. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the two methods
 * must stay paired. AudioServiceReceiver acts only while the service plays this activity's
 * playlist. Setting a ringtone, notification or alarm sound passes through a write-settings screen
 * and a storage permission request, and the target row is held in pendingRequestCode and
 * pendingTrackIndex until the answer arrives.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity serves as its own click listener for the playback controls, and refreshList passes
 * it to PlaylistAdapter as the listener for both row clicks and row context menus, so all three
 * interfaces are routed back into this class.
 */
public class Audio302145 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * request codes 1, 2 and 3 so that onActivityResult can recognise the settings answer and
     * continue the pending sound request.
     */
    private static final int SETTINGS_REQUEST_WRITE = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog. Showing DIALOG_GET_TRACK_INFO
     * makes onPrepareDialog start the fetch, and the fetch result then shows DIALOG_TRACK_INFO
     * through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000. It is passed to loadPlaylist as the
     * maximum age of the saved playlist file in onCreate and onRestart.
     */
    private static final long ONE_DAY = 86400000L;

    private static boolean enabled = true;

    /**
     * Id assigned to every playlist built here, both the static one in onCreate and the expandable
     * one in expandPlaylist.
     */
    private static final String id = "Audio302145/playlist_785424_703316_302145";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultId, and both share paths use the station name when a track yields no
     * description.
     */
    int stationId = -1;
    /**
     * While a sound request waits for a settings or permission answer, this holds 1, 2 or 3
     * (ringtone, notification or alarm) and pendingTrackIndex holds the playlist row. Both return
     * to -1 when the request ends by grant, denial or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice, and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    private CacheLoadTask pendingCacheTask;
    private CacheSyncTask syncTask;

    private int swatchColor; // Color used for playback controls background color
    private int primaryColor = -536870913; // Primary color used for playback controls text and selected item
                                           // text color
    private int iconColor = -536870913; // Primary color used for playback indicator icons

    /**
     * True while DIALOG_TRACK_INFO is open. It is saved with the instance state; onCreate uses it
     * to skip the playlist age limit, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * startProgressPending records a refresh animation that was requested before the refresh menu
     * item existed; onCreateOptionsMenu starts it later. needRefresh decides whether the menu
     * keeps the refresh item at all.
     */
    private boolean startProgressPending;
    private boolean needRefresh;
    private MenuItem refreshItem;
    private Playlist playlist; // The playlist associated with this activity. It may not match the current playlist of
                               // the audio service.
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private String statusText;

    /**
     * Vertical scroll of the track info dialog. It is saved across recreation and reapplied in
     * onPrepareDialog once the description has been laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog. They are kept in fields and in the saved instance
     * state so that onPrepareDialog can refill a recreated dialog without fetching again.
     */
    String trackAlbum;
    String trackArtist;
    String trackTitle;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is
     * pending, so it is saved with the instance state and onCreate treats it the same as an open
     * info dialog.
     */
    AudioItem infoTrack;
    TrackInfoTask infoTask; // Task that fetches info for trackInfo in the background
    volatile String lastBadHtml; // Used to prevent repeatedly trying to get track info for the same radio stream.

    /**
     * True when the playlist comes from the PlaylistManager and can be refreshed. onCreate decides
     * it with Playlist.isExpandable on the track type and file arrays, and onRestart and onStop
     * act only when it is set.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;

    /**
     * Views found lazily by findViewById. onStop and playTrack clear titleView and seekBar so that
     * the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * A single Toast that showToast reuses, so each message replaces the text of the previous one.
     */
    private Toast toast = null;

    private boolean retainingInstance;

    private int displayRotation = -1; // Rotation of the display when the activity was created

    // Blinks the current time while playback is paused.
    private boolean blinkOn = false;
    /**
     * BlinkTimer runs this while playback is paused: started in the Paused cases and stopped on
     * Preparing, Playing, Stopped and in onStop. Each run flips the current-time view between
     * visible and invisible, and blinkOn holds the state for the next run.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle visibility of the current time
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the SeekBar progress every second while the track is playing.
    private final Handler handler = new Handler();
    /**
     * Reads the service position into the seek bar and time text. A position of -1 means there is
     * none, and the text then shows 0:00. The runnable reposts itself every 1000 ms only while the
     * service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position); // Update progress
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Delay
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302145_activity_title);
    }

    /**
     * Returns the class names listed in the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = this.getResources();
        final String[] classes = res.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * audio_main must provide the views this class looks up, above all R.id.recycler, which
     * onCreate uses without a null check.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * Builds a text describing an AudioItem, useful as the body of a message. The description consists of the title
     * followed by the album, artist and year in parentheses, if available, and the URL of the item if it has one. If
     * the item has no title its URI is used instead.
     * 
     * @param item an AudioItem to generate a description
     * 
     * @return the description formatted with R.string.listening_to, or "" for an empty description
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title "Blue", empty album, artist "Ann", year "1970" gives "Blue
                // (Ann, 1970)". An album alone gives "Blue (Album)", and no album, artist or year
                // leaves only "Blue".
                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // Add the Uri after the description
                if (item.isShareable()) {
                    // The space is added only when text precedes the URI, so a shareable item
                    // gives "Blue (Ann, 1970) uri".
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Use the path of the item if the title is empty
                String path = item.uri;
                // An untitled item is described by its URI alone; isShareable is not checked on
                // this path.
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // An empty result is returned as "" instead of a formatted template, and both share
        // callers test its length to fall back to the station name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /*
     * If we don't have external storage permission, request it and set the sound when it's granted. If we do, set the
     * sound immediately. Request codes 1, 2 and 3 set the ringtone, notification sound and alarm sound.
     * 
     * @param permissionRequestCode the request code to use to request permission
     * 
     * @param selectedIndex the index of the AudioItem in playlist that should set the sound
     */
    private void setSoundWithPermission(int permissionRequestCode, int selectedIndex) {
        // Save information about the selected item so it's available when the permission result is returned.
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = selectedIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Storage permission is the second step: onContextItemSelected and onActivityResult reach
        // this method only after write-settings access has been granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if we should explain why we need this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // explain why permission is needed
                String text = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ok pressed, continue with request
                            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                            // The listener runs later, so it reads the request code from
                            // pendingRequestCode, which was set at the start of this method.
                            ActivityCompat.requestPermissions(Audio302145.this, new String[] {permission},
                                    pendingRequestCode);
                            break;

                        // Cancel, or any other button, clears the pending values so that a later
                        // result cannot act on a stale row.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel pressed, clear them before returning
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                };

                // Dismissing with back or an outside touch ends the request the same way the
                // Cancel button does.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(text, buttonListener, cancelListener);
            } else {
                // no explanation needed
                ActivityCompat.requestPermissions(this, new String[] {permission},
                        permissionRequestCode);
            }
        } else {
            // Request codes map to sound types as 1 → 1 (ringtone), 2 → 2 (notification), 3 → 4
            // (alarm), the same types that getSoundTypeName accepts. For example, the alarm menu
            // entry sends code 3, which becomes setSoundFromItem(index, 4).
            switch (permissionRequestCode) {
            case 1:
                setSoundFromItem(selectedIndex, 1);
                break;

            case 2:
                setSoundFromItem(selectedIndex, 2);
                break;

            case 3:
                setSoundFromItem(selectedIndex, 4);
                break;

            default:
                break;
            }

            // Permission granted, clear data related to the request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Asks the PlaylistManager service to load the saved playlist.
     * 
     * @param maxAgeMillis the maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the PlaylistManager with the LOAD action. PlaylistManagerReceiver handles the
        // LOADED and NOT_LOADED broadcasts for this playlist, and on NOT_LOADED it falls back to
        // expandPlaylist.
        Intent serviceIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.LOAD", null, this,
                Audio302145_PlaylistManager.class);
        // The file to save to and read from
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302145_playlist.json");
        // onCreate passes ONE_DAY normally and 0 when the track info dialog was showing; onRestart
        // always passes ONE_DAY.
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /*
     * Stores information about a track and shows the track information dialog.
     * 
     * @param item the AudioItem to show track information for
     * 
     * @param result a shoutcast DownloadResult for a stream, or an empty result
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first means the progress dialog's cancel listener, which checks infoTask,
        // no longer acts, and onSaveInstanceState stops saving a pending fetch.
        infoTask = null;
        infoTrack = null;
        if (handler != null) {
            // Callers include background-task callbacks. The handler was created together with the
            // activity, so the posted block runs on that thread's looper, where dialogs may be
            // shown.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Remove any left-over progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String title = "";
                    // The comparison with DownloadResult.empty() is by identity, so only the
                    // shared empty instance counts as having no stream data. A stream result fills
                    // the title and connection status; otherwise only the title and description
                    // are kept and the other fields are blanked.
                    if (result != null && result != DownloadResult.empty()) {
                        String songTitle = result.getSongTitle();
                        String connectionStatus = "";
                        String nl = System.getProperty("line.separator");

                        // Example: item title "Radio One" and song "Track A" give "Radio One", two
                        // line separators, then "Track A". The connection status built below lists
                        // online or offline, listeners, peak, maximum and bitrate, one per line.
                        if (songTitle.length() > 0) {
                            title = item.title + nl + nl + songTitle;
                        } else {
                            title = item.title;
                        }

                        // Build the connection status string
                        connectionStatus = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);

                        // Store the data so if the activity pauses/resumes the information doesn't get lost
                        trackTitle = title;
                        trackShoutcast = connectionStatus;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    } else {
                        // Store the data so if the activity pauses/resumes the information doesn't get lost
                        trackTitle = item.title;
                        trackShoutcast = "";
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    }

                    // Each new track starts at the top of the dialog. showingTrackInfo is set
                    // before showDialog because onPrepareDialog fills the view only when that flag
                    // is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }

            });
        }
    }

    /*
     * Updates the shuffle indicator icon to show the given shuffle mode
     * 
     * @param mode a Playlist.ShuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;
            // SEQUENTIAL shows the plain shuffle icon in the inactive iconColor, and SHUFFLE keeps
            // the current icon in primaryColor, so the active state stands out.
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = iconColor;
                break;

            case SHUFFLE:
                shuffleColor = primaryColor;
                break;

            // Any other mode uses the plain icon with iconColor and returns before the shared
            // setColorFilter below.
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the playlist shuffle mode to the given shuffle mode and shuffles the playlist if SHUFFLE is selected. If a
     * non-empty toastMessage string is passed the message will be shown as a Toast.
     * 
     * @param toastMessage if this String is non-empty it will be used as the toast message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // shuffle() runs every time SHUFFLE is chosen, so choosing it again reorders the list
            // again.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service may hold a different Playlist object for the same list, so its mode is set
        // separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity playlist or when
                // hasSameOrder reports that the two lists differ in order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Modes go to the getPrefs file, where loadShuffleMode reads them back; they do not go to
        // the activity's own getPreferences file.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and restored with valueOf, so renaming a ShuffleMode
                // constant would make valueOf throw on a previously stored value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /*
     * Updates the repeat indicator icon to show the given repeat mode
     * 
     * @param mode a Playlist.RepeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ALL_TRACKS and ONE_TRACK end with primaryColor and OFF ends with iconColor; the
            // final setColorFilter below sets the color that remains.
            int repeatColor = primaryColor;
            switch (mode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                break;

            case OFF:
                indicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatColor = iconColor;
                break;

            // Unknown modes show the plain repeat icon in iconColor and return before the shared
            // color step.
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Sets the repeat mode for the Playlist in this activity and in the AudioService.
     * 
     * @param mode a Playlist.RepeatMode
     * 
     * @param toastMessage if this String is non-empty it will be used as the toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service receives the mode through setRepeatMode, while the activity's playlist field
        // is assigned directly; with no bound service only the activity playlist and the
        // preference change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The indicator and the stored preference are updated even when neither playlist exists,
        // so the choice applies to the next playlist loaded.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes. The scroll
        // position and playback state go to getPreferences instead.
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Reads the saved repeat mode, falling back to the mode of the playlist or the audio service.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // When the key is absent the default is OFF. valueOf throws IllegalArgumentException
            // for a stored name that matches no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Reached only when prefs is null, because valueOf never returns null. The playlist's
        // mode, then the service's mode, then OFF are tried in turn.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /*
     * Reads the saved shuffle mode, falling back to the mode of the playlist or the audio service.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /*
     * Displays a dialog with the given message and buttons to continue or abort.
     * 
     * @param message the message shown in the dialog
     * 
     * @param okListener a DialogInterface.OnClickListener to handle the buttons
     * 
     * @param cancelListener a DialogInterface.OnCancelListener to handle cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        // One listener serves both buttons; callers tell them apart through the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setNegativeButton(android.R.string.cancel, okListener);
        // Back or an outside touch reaches cancelListener instead of okListener, so callers clear
        // their pending state in both places.
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /*
     * Updates the UI to reflect the playback state
     * 
     * @param playing if true the play button is hidden and the pause button is visible, if false the play button is
     * visible and the pause button is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist, so this screen shows its play
        // button while another playlist is playing. Exactly one of the two buttons is visible
        // afterwards.
        boolean isPlayingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The buttons are looked up lazily because this can run before onCreate has stored them,
        // for example from a receiver.
        if (playButton != null) {
            playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Checks if the given html is different from the html at the last bad metadata URL, indicating that there would be
     * some point in trying to read track information from it.
     * 
     * @param html the HTML to check
     * 
     * @return true if the given String is not null and differs from the last bad html, false otherwise.
     */
    private boolean hasNewErrorHtml(String html) {
        // Callers pass a track URI, and lastBadHtml holds the URI of the last stream whose
        // metadata came back empty. True therefore means this stream was not the last failure;
        // with lastBadHtml null, any non-null URI gives true.
        boolean newError = html != null && !html.equals(lastBadHtml);
        return newError;
    }

    /*
     * Checks if the cache service has a cached file for the given URI.
     */
    private boolean hasCachedFile(String uri) {
        // False until the cache service is bound, and for a null or empty URI; otherwise it checks
        // whether the file at getFilePath(uri) exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Explains why settings access is needed, then opens the system screen for this package. The
     * answer returns to onActivityResult under SETTINGS_REQUEST_WRITE, which finds the request in
     * pendingRequestCode and pendingTrackIndex.
     */
    private void requestSettingsPermission(final int permissionRequestCode, final int selectedIndex) {
        // Save information about the selected item so it's available when the permission result is returned.
        pendingRequestCode = permissionRequestCode;
        pendingTrackIndex = selectedIndex;

        String text = getString(R.string.write_settings_permission_request);

        // OK leaves for the system settings screen, while Cancel, any other button or dismissal
        // drops the pending request.
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Ok pressed, launch the activity that will prompt the user to allow settings access
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings entry for this application instead
                    // of the general list.
                    intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                    // The answer comes back to onActivityResult, which continues with
                    // setSoundWithPermission if access is now granted.
                    startActivityForResult(intent, SETTINGS_REQUEST_WRITE);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel pressed, clear them before returning
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(text, buttonListener, cancelListener);

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text, and later messages only replace that text
            // before showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    private void applyColorTheme(int selectedColor) {
        // -1 means no explicit color was chosen, so the primary color of the toolbar theme is
        // used. If that theme attribute does not resolve (0), primaryColor keeps the value it
        // already had.
        if (selectedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = selectedColor;
            }
        } else {
            primaryColor = selectedColor;
        }

        // iconColor defaults to primaryColor and becomes the theme's inactive variant when a
        // toolbar theme exists; updateShuffleIndicator and updateRepeatIndicator use it for the
        // off state.
        iconColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, title and time views take primaryColor, while the shuffle
        // and repeat indicators take iconColor. Each view is skipped when it is absent from the
        // layout.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Background pass that makes the cache records of each playlist row match the files on disk
     * and the audio service's current item; onPostExecute refreshes the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Supplies the playlist, cache service and audio service that the pass reads. It must be
         * set before execute, because doInBackground dereferences it at once.
         */
        Audio302145 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Update the caching state of items in the playlist and ensure the status is correct for those that are
            // downloaded
            boolean changed = false;
            // Nothing is checked until both a playlist and a bound cache service exist, and the
            // result is then false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // The current item of the audio service only counts if it plays this playlist.
                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this list is treated as current.
                    AudioItem current = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // Cancellation is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(current);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // The downloaded flag is cleared when the cache storage is
                                // unavailable or the file is missing on disk, which marks the row
                                // as changed.
                                if (cacheItem.downloaded) {
                                    // If the item is flagged as downloaded but the file doesn't exist, mark it as
                                    // not downloaded.
                                    if (!(cacheAvailable && owner.hasCachedFile(uri))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // QUEUED rows start downloading here only while
                                // NetworkUtils.isDownloadAllowed is true, and live streams and
                                // non-cacheable items are skipped. The arguments match the menu's
                                // download-without-playing action.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // current is reset to STOPPED. Example: the service moved from
                                    // row 2 to row 5, so row 2 becomes STOPPED and row 5 is marked
                                    // below.
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the audio service is playing or paused on this item, mark it to reflect its status
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // The current row is marked STREAMING, PLAYING or PAUSED from the
                                // live service state, and changed is set each time, so the list
                                // redraws on every pass while something is playing.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; playback states are
                    // left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // If the item is flagged as downloaded but the file doesn't exist, mark it as
                                    // not downloaded.
                                    if (!(cacheAvailable && owner.hasCachedFile(uri))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null && owner.cacheService == null) {

            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the list, because the activity may already be
            // stopped.
            if (!isCancelled() && changed) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * soundType uses 1 for ringtone, 2 for notification and 4 for alarm. The request fails with a
     * toast when external storage is not mounted, there is no playlist, the index is invalid, or
     * the item is a live stream.
     */
    private void setSoundFromItem(int selectedIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // getExternalStorageState must report MEDIA_MOUNTED, since SetRingtoneService is given the
        // item and the playlist folder to copy from.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }

                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a message
                    // naming the sound type.
                    if (!item.type.isLiveStream()) {
                        // A ringtone can only be set on a device with telephony
                        if (hasTelephony() || !(soundType == 1)) {
                            // Do this in a service so the user can keep using the application during the operation.
                            Intent copyIntent = new Intent(this, SetRingtoneService.class);
                            copyIntent.putExtra(
                                    "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                            copyIntent.putExtra(
                                    "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            copyIntent.putExtra(
                                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(copyIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getSoundTypeName throws for types other than 1, 2 and 4, so this call
                        // relies on callers mapping request code 3 to 4 first.
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Gets the display name of a sound type: 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
        case 1:
            nameId = R.string.ringtone;
            break;

        case 2:
            nameId = R.string.notification_sound;
            break;

        case 4:
            nameId = R.string.alarm_sound;
            break;

        default:
            // Request code 3 is not accepted here; setSoundWithPermission and
            // onRequestPermissionsResult convert it to 4 before calling.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the current track and playback state when the
     * service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field before calling, so both checks below
        // compare the service list with the new list itself. Without a bound service or a new list
        // nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service already holds this very Playlist object (matches), its index
                // is kept and only the playback state is copied. Otherwise the service list must
                // be the same playlist as newPlaylist, or the service is left playing its own list
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Update the index of the selected item
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the new list has the item the service is
                    // playing at that index. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by its URI. Example: the service is on index
                    // 4 but plays an item now at index 2 of newPlaylist, so currentIndex becomes 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                // Items aren't matching up so try the URI
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Keep the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Apart from the early return, the service always ends up with newPlaylist, including
            // when it had no list of its own.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the PlaylistManager's answers for this activity's playlist and installs each new
     * list; it is registered in onStart and removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old activity playlist. It is also true when the service has no
                // list yet.
                boolean useAsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read the repeat and shuffle state
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                // The manager hands the loaded list over through the static getCurrentPlaylist
                // rather than in the intent, so a null here leaves the current list untouched.
                Playlist newList = Audio302145_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Show the list
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the loaded playlist as a JSON file.
                    savePlaylist();

                    // When the service was playing the previous version of this list, or nothing
                    // at all, it is switched to the new object.
                    if (useAsServicePlaylist) {
                        // Update the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed now because the service may already be playing
                    // this list.
                    updateSeekBar();

                    // When the service is paused on this list, the time display resumes blinking,
                    // as it does in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist was not loaded, try expanding it
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handles EXPANDED the same way as LOADED but does not call savePlaylist, because
                // expandPlaylist asked the manager to save after expanding. The refresh animation
                // stops even when no list arrived.
                boolean useAsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read the repeat and shuffle state
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist newList = Audio302145_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Show the list
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The same switch as in the LOADED case, based on the flag taken before the
                    // field changed.
                    if (useAsServicePlaylist) {
                        // Update the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                stopRefreshAnimation();
            } else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // A playlist was saved
            } else if ("com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum name; PlaylistStatus.valueOf throws for a name
                // that matches no constant.
                String statusName = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // Only expanding errors stop the refresh animation, since only
                        // expandPlaylist and an in-progress expansion in onCreate start it.
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts for the five actions registered in onStart and updates the
     * buttons, seek bar, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to the intent if the service playlist is the same as the playlist in this activity.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateText);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Update the button states for the current playback state
                switch (playbackState) {
                // Preparing already shows the pause button, and clears the blink, seek position
                // and time so the new track starts at 0:00.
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
                    setCurrentTimeText("0:00");
                    break;

                // The seek bar is looked up again because onStop sets the field to null.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the status text only if the current status isn't "No track"
                        setTrackTitle("");
                    }
                    break;

                // updateSeekBar sets the maximum and position and posts progressUpdater, which
                // then ticks every second while playing.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and makes the current time blink until another
                // state arrives.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so that their play indicators follow the
                // service. playlistView is set in onCreate and is needed here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which resets the bar and time text.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is replaced by the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // If the service is stopped and the status isn't "No track", clear the status text.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line; a missing message leaves
                // the title as it was.
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Row taps are forwarded by PlaylistAdapter.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Builds the analytics event name for this activity type.
     */
    private static String getEventName() {
        // "Audio" lowercased plus "_event" gives "audio_event".
        String value = "Audio".toLowerCase() + "_event";
        return value;
    }

    /**
     * Each menu entry stores the action in its group id and the playlist row in its item id, and
     * onContextItemSelected decodes them: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int selectedIndex) {
        // Rows outside the playlist, or no playlist at all, get an empty menu.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a missing item shows the
                // generic header instead.
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices where hasTelephony is true.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selectedIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows put the playlist index in the item id and the action in the group id (see
        // onCreateContextMenu). So index 0 is a valid row, and -1 is left to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
            // Setting a sound takes two grants. Without write-settings access, the settings screen
            // is opened first, and onActivityResult then calls setSoundWithPermission for the
            // storage permission.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedIndex);
                    } else {
                        requestSettingsPermission(1, selectedIndex);
                        break;
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedIndex);
                    } else {
                        requestSettingsPermission(2, selectedIndex);
                        break;
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedIndex);
                    } else {
                        requestSettingsPermission(3, selectedIndex);
                        break;
                    }
                }
                break;

            // Shares the row's description as plain text through ACTION_SEND. A missing playlist
            // or item shows an error toast and sends nothing.
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null) {
                            String finalBody = describeTrack(trackItem);
                            // An empty description, such as an untitled item with no URI, is
                            // replaced by the station name.
                            if (finalBody.length() == 0) {
                                // If the track info is empty use generic text instead to avoid sending an empty
                                // message.
                                String station = StationNames.getName(this, stationId);
                                finalBody = getString(R.string.listening_to, station);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, finalBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;

            // Only stores the track and opens the progress dialog; onPrepareDialog for
            // DIALOG_GET_TRACK_INFO starts the actual fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        boolean isStream = track.type.isLiveStream();
                        infoTrack = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Both group ids play the chosen row through playTrack.
            case 14:
            case 15: // Always play the clicked track
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Downloads with autoplay. A bound cache service is called directly; otherwise
            // AudioCacheService is started with the URI and AUTOPLAY true, so the download does
            // not need the binding.
            case 11: // Download and save the file then play
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                // Download and cache the file in a service that runs independent of the activity.
                                Intent intent = new Intent(
                                        "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // Same as group 11 but with autoplay false, so the file is only saved.
            case 12:
                // Download and save the file without playing it
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            // Download and save the file in a service that runs independent of the activity.
                            Intent intent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case falls through to the
            // shared true result.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);

                        return true;
                    }
                }
                break;

            case 18: // Rewind track
                // Reset the progress of the item to 0, seeking the player too if it plays this item.
                if (audioService != null && playlist != null) {
                    // This row is the file being played when the service holds this playlist and
                    // the playlist's current index is this row.
                    boolean isPlayingFile = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex);
                    boolean dataChanged = false;
                    if (isPlayingFile) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        dataChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        dataChanged = true;
                    }

                    // The rows redraw only when a progress value was reset.
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file, directly through a bound service or through a DELETE intent
            // to AudioCacheService otherwise.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Pause and Stop act only when this row is the service's current item of this
            // playlist, and send the service's own action intent.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingFile = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex);
                    if (isPlayingFile) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingFile = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex);
                    if (isPlayingFile) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Unknown groups, and item id -1 below, go to the superclass, which decides whether
            // they count as handled.
            default:
                return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }
        // Known groups that did nothing, for example disabled options, still report the item as
        // handled.
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from the stopped state, ads are refreshed and the manager's last saved
        // status decides the next step: EXPANDED expands again, SAVED reloads the file with a
        // one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio302145_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so access counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0+ permission model
            writeAllowed = android.provider.Settings.System.canWrite(this);
        } else {
            writeAllowed = true;
        }

        return writeAllowed;
    }

    /**
     * A null TelephonyManager counts as telephony, so only PHONE_TYPE_NONE disables ringtone
     * options.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * Checks if the audio service is playing the playlist of this activity.
     */
    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound, which makes every receiver and control check treat
        // the service as playing something else.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The time view is looked up on first use and kept; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved with the instance
     * state and compared with no_track by the service receiver.
     */
    private void setTrackTitle(String title) {
        // Stored before the view is touched, so a title set during recreation survives even if the
        // layout lacks track_title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the refresh item's action view, or records the request when the menu has not been
     * built yet.
     */
    private void startRefreshAnimation() {
        // If there's no refresh item yet, remember to start the animation once the options menu is created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clearing the pending flag stops a later onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /*
     * Updates the SeekBar to show the current position in the playing track if it is currently playing. If the service
     * is not playing this playlist the SeekBar is disabled.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Check if this playlist is currently playing in the service.
            if (audioService != null && isPlayingThisPlaylist()) {
                // The bar is enabled whenever the service holds this playlist, even before a track
                // is prepared.
                seekBar.setEnabled(true);

                // Position and duration are used only once the player is prepared; before that the
                // bar just shows 0.
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values share the units of
                    // getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when titleView is null, which happens after
                    // playTrack or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getPosition();
                    String currentTimeString = null;
                    // -1 means no position yet, which shows as 0 and 0:00; the total time uses the
                    // same rule below.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTimeString = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    // Set the total time.
                    String totalTimeString = null;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Make sure the SeekBar is running
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag seeks the service only if this
                // playlist is still playing at that moment, but the time text follows the thumb in
                // every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            String timeString = null;
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the live service state after each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar because the service isn't playing this playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts the PlaylistManager with the SAVE action, writing to the same file that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.SAVE", null, this,
                Audio302145_PlaylistManager.class);
        // The file to save to and read from
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302145_playlist.json");
        // Provide the playlist to save.
        Audio302145_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed over through the static setCurrentPlaylist before the service
        // starts, because the intent carries only the file name.
        startService(serviceIntent);
    }

    /**
     * Saves the list scroll position, and the playback state and current track when there is a
     * playlist, to the activity's getPreferences file. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, such as with an empty list, and is
            // stored as 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            // This is the activity-private file that refreshList reads listIndex back from,
            // separate from the getPrefs file holding the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Ask the PlaylistManager service to expand the playlist and save it afterwards.
        Intent serviceIntent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio302145_PlaylistManager.class);

        // An empty playlist seeded with the id, current modes and this class name; the manager
        // fills it from the resource arrays passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = id;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        // Given to the manager through the static slot before the service starts, as savePlaylist
        // does.
        Audio302145_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302145_track_files);
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302145_track_titles);
        serviceIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302145_track_descriptions);
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302145_track_types);
        serviceIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                "Audio302145_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED case in
        // PlaylistManagerReceiver does not call savePlaylist.
        serviceIntent.putExtra(
                "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The animation runs until the EXPANDED or ERROR_EXPANDING broadcast arrives; before the
        // menu exists it is recorded as pending.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Don't try to update the list if there's no playlist view.
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners and the row
        // layout; later calls only swap the playlist.
        if (playlistView.getAdapter() == null) {
            playlistView
                    .setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302145));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by savePlaybackState, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int selection = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selection);
            }
        }

        // Start playing the first track if a refresh was pending.
        if (refreshPending && playlist != null && audioService != null) {
            boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean startPlaying = false;
            if (!startPlaying) {
                startPlaying = audioService.isStopped();
            }

            if (!startPlaying) {
                startPlaying = audioService.isPaused() && !isPlayingThisPlaylist;
            }

            if (startPlaying) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void playTrack(int playlistIndex) {
        // Set the playlist's current track before the playlist is handed to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        // The adapter item confirms that the row exists. playlistView must be set, since it is
        // used without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex)
                : null;
        if (item != null && audioService != null) {
            // The whole playlist is handed to the service, and the PLAY intent names the row
            // through TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", playlistIndex);
            startService(serviceIntent);
            // Clearing titleView makes the next updateSeekBar copy the service's now-playing text
            // into the title.
            titleView = null;
            // When not bound yet, the activity binds with the same intent; bindRequested then
            // stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled. When access was granted and a request is
        // pending, setSoundWithPermission moves on to the storage permission; otherwise the
        // request is dropped.
        if (requestCode == SETTINGS_REQUEST_WRITE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes, and the settings code as well, go on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next drive the service when it plays this list. Otherwise they only
                // move the activity playlist's selection and redraw the rows, without playing
                // anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles using the stored mode rather than the playlist's field, so the toggle
                // matches the indicator even when no playlist is loaded.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                switch (loadRepeatMode()) {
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
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302145_activity_title);

        // The playback controls are inflated from a stub; the stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Clear the inflated ID so the inflated layout keeps its own ID.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls are wired only when present in the layout, and all of them report to
        // onClick.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set a LinearLayoutManager with default vertical orientation
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler must exist in audio_main, because it is used here without a check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean trackInfoShown = false;
        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in progress counts as shown info, which removes the playlist age
            // limit below.
            infoTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoTrack != null) {
                trackInfoShown = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The pending animation is restored so that onCreateOptionsMenu can restart it once
            // the menu exists.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is started and only the flags are set.
        if (!Audio302145_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist that can be expanded is loaded by the PlaylistManager, otherwise it is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302145_track_types,
                    R.array.Audio302145_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Don't use a maximum age while track info is shown or being fetched.
                long maxAge = (!showingTrackInfo && !trackInfoShown) ? ONE_DAY : 0L;
                // With the dialog closed, a saved playlist older than ONE_DAY (86400000 ms) is not
                // accepted by the load; otherwise the limit is 0.
                loadPlaylist(maxAge);
            } else {
                // Create the static playlist and then update the list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = id;
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio302145_track_files,
                        R.array.Audio302145_track_titles, R.array.Audio302145_track_descriptions,
                        R.array.Audio302145_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = getClass().getName();

                // The static list is ready at once, so refreshList shows it without waiting for a
                // broadcast.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302145_track_types,
                        R.array.Audio302145_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is being expanded start the progress indicator
            if (Audio302145_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads if the contentAdLayout is on screen
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation is recorded at creation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no color was picked, so the toolbar theme supplies it.
        applyColorTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads if the contentAdLayout is on screen
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled so that its callback does not show dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoTrack = null;
        // Drops the service reference; the unbinding itself happened in onStop.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and playback state are saved on every pause, so refreshList can restore the
        // position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved, so that onCreate knows the info dialog was on its way.
        if (infoTrack != null) {
            outState.putParcelable("GettingTrackInfo", infoTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise no key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Restored in onCreate, so the refresh animation and menu item survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Managed dialogs are created once per id and kept; onPrepareDialog refills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field for onPrepareDialog and for reading the scroll position in
            // onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears the flag, so recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            break;

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            trackInfoDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and removes the dialog so
            // that it is rebuilt next time.
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel the task and clean up
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoTrack = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });

            dialog = trackInfoDialog;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        // Each of the artist, album, year, connection status and description sections has its
        // heading, divider line and text shown only when its value is non-empty.
        case DIALOG_TRACK_INFO:
            // Update the view if the track info is being shown
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title shows the track_has_no_title text instead.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The connection status text is the multi-line string built for streams in
                // showTrackInfo.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout has been updated.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GET_TRACK_INFO:
            // Live streams read stream metadata unless their URI was the last one to fail; a
            // repeated failure goes straight to the dialog with the title only.
            final AudioItem track = infoTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (hasNewErrorHtml(track.uri)) {
                        infoTrack = track;
                        // Fire off a task to read the stream metadata
                        TrackInfoTask.Listener streamInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(DownloadResult metadata) {
                                // A null or empty result records the stream's URI, so
                                // hasNewErrorHtml skips the fetch next time.
                                if (metadata == null || metadata == DownloadResult.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, metadata);
                            }
                        };

                        MetadataFetchTask infoFetch = new MetadataFetchTask(streamInfoCallback);

                        infoTask = infoFetch;
                        infoFetch.execute(track.uri);
                    } else {
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    // Fire off a task that fetches information about the file
                    infoTrack = track;
                    // Local files report through this callback object, whether the info comes from
                    // an asset or from a remote file.
                    Audio302145TrackInfoLoadedCallback localInfoCallback = new Audio302145TrackInfoLoadedCallback(this, track);

                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localInfoCallback);
                        infoTask = assetTask;
                        try {
                            // Asset paths get the playlist folder as a prefix. Example: folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the URI unchanged.
                            String path = track.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            if (subFolder != null && !"".equals(subFolder)) {
                                path = subFolder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            // If opening the asset fails, the fetch state is cleared and the
                            // dialog shows the track with an empty result.
                            e.printStackTrace();
                            infoTask = null;
                            infoTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are fetched by URI in a remote task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(localInfoCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // There is no track to fetch, so the progress dialog is removed on the next
                // main-loop pass and a toast says so.
                if (handler != null) {
                    handler.post(new Audio302145TrackInfoErrorTask(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item always sits on the toolbar; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists, and an animation requested
        // earlier starts now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field stops startRefreshAnimation from touching an item that was
            // removed from the menu.
            refreshItem = null;
            // If the refresh item isn't needed, make sure it is no longer in the menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to be shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selection = subMenu.findItem(menuId);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Any mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case OFF:
                default:
                    menuId = R.id.repeat_mode_off;
                    break;

                }

                MenuItem selection = subMenu.findItem(menuId);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemID = item.getItemId();
        switch (itemID) {
        // Share prefers the service's now-playing text and current item URI once the service is
        // prepared, even if it is playing another playlist; otherwise it describes the activity
        // playlist's current item.
        case R.id.share:
            String body = ""; // Message body
            if (audioService != null && audioService.isPrepared()) {
                // Get the title of the current track
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, title);
                }

                // Example: text "Song A" from a shareable item gives the listening_to text for
                // "Song A", then a space and the item URI.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (body.length() > 0) {
                        body += " ";
                    }
                    body += currentItem.uri;
                }
            } else {
                // -1 means no current track, which leaves the body empty and falls back to the
                // station name.
                if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    body = describeTrack(trackItem);
                }
            }

            String finalBody = body;
            if (finalBody.length() == 0) {
                // If the track info is empty use generic text instead to avoid sending an empty
                // message.
                String station = StationNames.getName(this, stationId);
                finalBody = getString(R.string.listening_to, station);
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalBody);
            startActivity(shareIntent);
            handled = true;
            break;

        // The scroll and playback state are saved before the list is rebuilt by expandPlaylist.
        case R.id.refresh:
            // Save the playback state so it can be restored after the playlist is reloaded.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // Stop is sent to the service for whatever it is playing.
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;

        // Shuffle modes
        case R.id.shuffle_mode_off:
            // The shuffle entries change the mode without a toast and leave handled false, so the
            // superclass also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // This entry only shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Repeat modes
        case R.id.repeat_mode_all:
            // The repeat entries act only when a playlist exists; otherwise the item goes to the
            // superclass.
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
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same mapping as setSoundWithPermission: codes 1, 2 and 3 become sound types 1, 2 and 4.
        // The item comes from pendingTrackIndex, which was saved when the request was made.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending values are cleared after every result, whether granted or denied.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Called when switching from portrait to landscape and from landscape to portrait
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. bindRequested covers the time until onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null,
                    this, AudioService.class);
            // The intent names AudioService with the START action and player type 0.
            serviceIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with the player and unbound together with it in
            // onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so each start registers one instance.
        if (audioReceiver == null) {
            // Create and register the receiver for AudioService broadcasts
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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

        // Receives SetRingtoneService's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register a receiver for ringtone service results
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every PlaylistManager broadcast handled by PlaylistManagerReceiver, including
        // SAVED and ERROR.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the display
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and the PlaylistManager isn't saving or expanding it.
        if (playlistExpandable && !Audio302145_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so that it stops reading services that are about to be
        // unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both connections are unbound, since they were bound together in onStart.
        if (bindRequested || serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The receivers are unregistered so that broadcasts no longer reach a stopped activity.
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

        // Blinking stops, and the time is left visible for the next start.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Reset transient view references
        titleView = null;
        seekBar = null;
        // Also clears the pending flag, so a recreated menu does not restart the animation.
        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int selectedColor) {
        // -1 means no swatch color is available, so the controls' background is left unchanged.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // selectedColor may also be -1, in which case applyColorTheme takes the toolbar theme's
        // primary color.
        applyColorTheme(selectedColor);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service publishes itself through ServiceBinder.serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            // Marks the binding complete; onStart and playTrack check this flag before binding
            // again.
            serviceBound = true;

            // Update the display to show the state of the player
            updateSeekBar();
            // A service already paused makes the time blink, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service is running the same playlist, use the service's playlist in this activity.
            if ((playlist != null) && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives this activity's list. A service
                // with a different non-empty list is left as it is, and this screen then shows
                // that it is not playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When both describe the same list, the activity adopts the service's object,
                    // so index and state changes made by the service show up in the rows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }

            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        }

        // Clearing the flag lets onStart bind again later; the service reference itself is kept.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The cache service reference comes from the binder in the same way as the player's.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at this screen's own record file.
            cacheService.switchCache("Audio302145_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the bound flag and any pending cache task when the cache service goes away.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

}
