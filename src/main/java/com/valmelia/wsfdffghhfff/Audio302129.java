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

/**
 * Keeps a local Playlist and a bound AudioService in step: user actions become service intents or
 * local index moves, and service broadcasts become button, seek bar and title updates. It is also
 * the adapter's click and context-menu listener, so list rows report their positions straight back
 * to onItemClick and onCreateContextMenu.
 */
@SuppressWarnings(value = { "unchecked", "deprecation" })
public class Audio302129 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true; 
    
    // Analytics tag
    private static String getAnalyticsEventName() {
        // Lowercases the literal and appends the suffix, so the result is "audio_event"; callers
        // in onClick, onItemClick and the menus compute it together with the activity title.
        return "Audio".toLowerCase() + "_event";
    }
    
    // Static, so one checker serves every instance; isParentReachable is its only caller here.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Set by every setTrackTitle call, including error messages and "", and saved in
    // onSaveInstanceState so onCreate can put the same text back after recreation.
    // AudioServiceReceiver compares it with the no_track string to decide whether a stopped player
    // clears the title.
    private String statusText;  // track title or error message we should apply
    
    // Null until onServiceConnected runs and set back to null in onDestroy, so between onStop and
    // the next connection it can still point at the service from an earlier binding; most uses
    // check it for null or go through isPlayingCurrentPlaylist.
    private AudioService audioService;
    // Created and registered in onStart, then unregistered and set back to null in onStop, so a
    // non-null value means the receiver is currently registered.
    private AudioServiceReceiver audioServiceReceiver;
    // Set on cache-service connect and cleared on disconnect; onStop unbinds the cache connection
    // together with the audio one without reading this flag.
    private boolean cacheServiceBound;
    // Filled in by cacheServiceConnection; the context-menu download and delete actions start
    // AudioCacheService with an intent while it is still null.
    private AudioCacheService audioCacheService;
    // Registered in onStart only while null, and nulled after unregistering in onStop, like the
    // other two receivers.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts;
    // replies sent while the activity is stopped are not received, which is what the status check
    // in onRestart covers.
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Cancelled with interruption and dropped in onStop, so a pass over the cache does not
    // continue after the activity stops.
    private CacheSyncTask cacheSyncTask;
    // Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog to fill the
    // fields and by onSaveInstanceState to read the scroll position; null until that dialog is
    // first created.
    private View trackInfoView;

    // these need to survive screen rotations
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    // trackInfoShoutcast holds the multi-line listener and bitrate text built by showTrackInfo,
    // and trackInfoDescription the item's own description; both are saved and restored with the
    // other fields.
    String trackInfoShoutcast, trackInfoDescription;
    // Vertical scroll offset of the info dialog's ScrollView; showTrackInfo resets it to 0 for new
    // info, and onPrepareDialog scrolls back to it.
    int trackInfoScrollY;

    // track whose track info we're getting; null if none
    AudioItem gettingTrackItem;
    
    // asynchronous task used to grab track info
    TrackInfoTask trackInfoTask;
    // Compared by isNewBadHtml against a stream URI; while the two are equal, onPrepareDialog
    // skips the metadata fetch and shows the dialog with an empty result. It is saved and restored
    // under the "LastBad7Html" key.
    volatile String lastBadHtml;
    
    // True when Playlist.isExpandable says the track resources need the playlist manager; it then
    // drives the load in onCreate, the save in onStop and the status check in onRestart.
    private boolean playlistExpandable;
    // restorePending, when true, makes the next service connection or refreshTrackList start track
    // 0, after which it is cleared; onCreate sets it to false. retainingInstance is set in
    // onRetainCustomNonConfigurationInstance and cleared again in onPause.
    private boolean restorePending, retainingInstance;
    
    // represents the recycler view in the content area
    protected RecyclerView recyclerView;
    
    // layout manager used with the recycler
    protected LinearLayoutManager layoutManager;
    
    // Kept only when the menu was built with needRefreshAction; while null, updateRefreshAction
    // defers the spinner through startProgressWhenReady.
    private MenuItem refreshMenuItem;
    // startProgressWhenReady remembers a spinner request made before the menu existed, and
    // onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
    // the menu at all; both survive recreation through the saved state.
    private boolean startProgressWhenReady, needRefreshAction;
    // True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
    // dialog only while it is set, and onCreate counts it as a pending fetch when choosing the
    // playlist max age.
    boolean showingTrackInfo;
    
    // The list shown on screen; once onServiceConnected finds the service playing the same
    // playlist, this field refers to the service's own object.
    private Playlist playlist;
    
    // Cleared when the cache service disconnects.
    private TrackInfoTask backgroundTask;

    // The value stays -1 until onCreate resolves the default station name.
    int stationId = -1;

    // request code used for file save permission when doing pending operation
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    
    // The seek bar and the time and title views are looked up lazily with findViewById and cached;
    // onStop drops seekBar and trackTitleView so they are found again after a restart.
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    // Found once and reused by updatePlayPauseButtons, which keeps exactly one of the two visible.
    private ImageButton playButton, pauseButton;

    // Last swatch color applied as the music-control background in onToolbarSwatchReady.
    private int toolbarColor;
    // Created on first use by showToast and reused, so a new message replaces the text of the
    // toast on screen instead of queueing behind it.
    private Toast toast = null;
    
    // colors for music control text/icons, and for indicator icons
    private int textColor = -536870913;
    // textColor and indicatorColor start out equal; applyToolbarColors replaces them from the
    // toolbar theme, giving indicatorColor an inactive shade used for the OFF and SEQUENTIAL
    // indicator states.
    private int indicatorColor = -536870913;
    
    // for referencing Android Service that plays tracks
    private boolean audioServiceBound = false;
    // Set when bindService is called and cleared in onStop, so onStart does not bind a second time
    // while a connection is still pending.
    private boolean serviceBindRequested = false;
    
    // Together with the next three flags, decides which items onCreateContextMenu adds and whether
    // onContextItemSelected acts on them.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Controls only the toolbar share item in onCreateOptionsMenu; sharing from the context menu
    // is governed by shareEnabled.
    private boolean shareMenuEnabled = true;
    
    // flag used for toggling progress display when paused
    private boolean blinkVisible = false;   
    // Created with the activity on the main thread, so posted runnables such as those from
    // showTrackInfo run on the UI thread.
    private final Handler handler = new Handler();
    
    // Display rotation recorded at the end of onCreate; -1 until then.
    private int lastRotation = -1;
    
    /* Figure out the text we should use for "listening to" sharing.
     * 
     * @param trackItem  AudioItem object for the track we want to form a message for
     * @return String representing the text we should use
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        // For example, title "Song" with no album, artist "Band" and year "1999" gives "Song
        // (Band, 1999)". A web link then gets " " and its URI appended. An empty title falls back
        // to the URI alone, and with neither value "" is returned.
        String nowPlayingText = "";
    
        // A null item leaves the text empty, and the caller then uses the station-name text.
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
    
                // A field counts as present only when it is non-null and non-empty, so an empty
                // artist is skipped just like a missing one.
                boolean haveAlbum = false, haveArtist = false, haveYear = false;
                
                if (album != null && album.length() > 0) haveAlbum = true;
                if (artist != null && artist.length() > 0) haveArtist = true;
                if (year != null && year.length() > 0) haveYear = true;
                
                // formatted as "Title (album, artist, year)"
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText = title + " (";
                    
                    // Each present field after the first gets a ", " prefix: album "A" and year
                    // "1999" with no artist give "Title (A, 1999)".
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) nowPlayingText += ", " + year;
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // isShareable decides whether the link is added; a track that is not shareable
                // shares only its text.
                if (trackItem.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.uri;  // track URI            
                }
            } else {
                // no track name to give, so use at least the URI
                String uri = trackItem.uri;
                // With neither a title nor a URI the text stays "", and no listening_to text is
                // built.
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = trackItem.uri;  // track URI
                }
            }
        }
        
        // Only non-empty text is placed into the listening_to format string; callers test the
        // returned length to choose the station-name text.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    // Stores requestCode and trackIndex in the pending fields, then acts at once if
    // WRITE_EXTERNAL_STORAGE is already granted, or asks for it. Request codes 1, 2 and 3 select
    // ringtone, notification and alarm, the same values as MENU_GROUP_RINGTONE, MENU_GROUP_SOUND
    // and MENU_GROUP_ALARM; when the system answers, onRequestPermissionsResult reads
    // pendingTrackIndex to finish the action.
    private void requestSaveAsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission is not granted
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // If the user has denied the permission previously prompt
            // them for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog wires this one listener to both buttons, so the which value
                // tells them apart; only the positive button goes on to the system prompt with the
                // stored code.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio302129.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending values, so a later permission
                                // result cannot act on a stale track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch has the same effect as
                // Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt appears directly; the pending
                // values stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Returns with pendingRequestCode and pendingTrackIndex still set, because the user's
            // answer is still outstanding.
            return;
        }

        // if we're here, we have permission
        switch (requestCode) {
        case 1:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // The action ran synchronously, so nothing is pending any more.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Asks Audio302129_PlaylistManager to load the stored playlist file, passing maxAgeMillis as
    // an extra; onCreate passes MAX_PLAYLIST_AGE or 0, and onRestart passes MAX_PLAYLIST_AGE. The
    // outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and on
    // PLAYLIST_NOT_LOADED PlaylistManagerReceiver calls startPlaylistExpand.
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.action.LOAD",
                null,
                Audio302129.this,
                Audio302129_PlaylistManager.class);

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }
        
    // Receives the finished track-info result from the task callbacks and from onPrepareDialog's
    // fallbacks. It clears the in-flight state at once, then on the main thread closes the
    // progress dialog, fills the trackInfo fields and opens DIALOG_TRACK_INFO, whose
    // onPrepareDialog copies those fields into the views.
    void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        // clear state variables used while we were getting our track info
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
    
        if (this.handler == null) return;
        
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog drops the managed progress dialog entirely, so the next showDialog
                // builds a new one through onCreateDialog.
                Audio302129.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
    
                String trackInfo = "";
                
                // A result that is DownloadResult.empty() itself, compared by reference, is treated
                // like no result, and only the title is shown.
                if (result != null && result != DownloadResult.empty()) {
                    String lineBreak = System.getProperty("line.separator");
                    
                    // A song title from the result goes under the item title after a blank line:
                    // "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                    if (result.getSongTitle().length() > 0) {
                        Audio302129.this.trackInfoTitle = trackItem.title +
                                lineBreak + lineBreak + result.getSongTitle();
                    } else {
                        Audio302129.this.trackInfoTitle = trackItem.title;
                    }
                        
                    // A non-zero status selects the online text, and zero selects the offline
                    // text.
                    trackInfo = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        
                    // Each further line starts with the platform line separator: current and
                    // unique listeners, then peak, then maximum, then bitrate.
                    trackInfo += lineBreak;
                    trackInfo += getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners);
                    trackInfo += lineBreak;
                    trackInfo += getString(R.string.metadata_peak_listeners,
                                    result.peakListeners);
                    trackInfo += lineBreak;
                    trackInfo += getString(R.string.metadata_max_listeners,
                                    result.maxListeners);
                    trackInfo += lineBreak;
                    trackInfo += getString(R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    Audio302129.this.trackInfoTitle = trackItem.title;
                }
                    
                Audio302129.this.trackInfoShoutcast = trackInfo;
                // Artist, album and year are emptied here, so onPrepareDialog hides those three
                // sections for every result this method shows.
                Audio302129.this.trackInfoArtist = "";
                Audio302129.this.trackInfoAlbum = "";
                Audio302129.this.trackInfoYear = "";
                Audio302129.this.trackInfoDescription = trackItem.description;
                Audio302129.this.trackInfoScrollY = 0;
    
                // our UI for this is a dialog, so build and present it
                Audio302129.this.showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
    
                Audio302129.this.isNewBadHtml(trackItem.uri);
            }
        });
    }

    // Puts the new mode on the local playlist and on the service's playlist, updates the shuffle
    // indicator, stores the mode's name under PLAYLIST_MODE for getShuffleModeSetting, and shows
    // toastMessage when it is non-empty.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // force local update
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reorders the local list every time, even if it is already
                // shuffled; choosing SEQUENTIAL only changes the flag here.
                playlist.shuffle();
            }
        }
        
        // update the playlist in the service too, reshuffling it unless it
        // matches the one we have locally
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the two lists already share one order, as after onServiceConnected made the
                // service's object the local playlist, no second shuffle is made, so the order on
                // screen and in the service stays alike.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the indicator and our saved preference for this
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleModeSetting call right after this
                // reads the new value.
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator-button path shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switch icon on repeat indicator, and change color based on current repeat setting.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF is tinted with indicatorColor and the active modes with textColor; the
            // setColorFilter call after the switch applies the chosen color.
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = textColor;
                break;
            // Any other mode gets the plain repeat icon in indicatorColor and returns before the
            // shared tint call.
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Pushes the mode to the service first, then to the local playlist, the indicator, and
    // REPEAT_MODE in the app preferences, which getRepeatModeSetting and onPrepareOptionsMenu read
    // back.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);    
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    // The same listener serves OK and Cancel, so callers decide by the which argument; cancelClick
    // runs when the dialog is dismissed without a button.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick,
                        DialogInterface.OnCancelListener cancelClick)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okClick)
        .setNegativeButton(android.R.string.cancel, okClick)
        .setOnCancelListener(cancelClick)
        .create().show();
    }

    /**
     * Updates the Play and Pause buttons per the provided playback state.
     * 
     * @param isPlaying  true if the track is being played, else false
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show as playing if the current playlist is the one being played
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Looked up lazily because the button exists only once the music-controls stub has been
        // inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible: play when not playing, pause when playing.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }        
    }
    
    // A null value returns false, and any value different from lastBadHtml returns true; while
    // lastBadHtml is null, every non-null URI counts as new.
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }
    
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    // Stores the pending action, then asks through the confirm dialog to open the system
    // write-settings screen for this package. When the user comes back, onActivityResult with
    // SHOW_WRITE_SETTINGS_REQUEST_CODE checks canWriteSystemSettings again and continues with
    // requestSaveAsPermission using the stored values.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings page for this application rather than
                    // the general list.
                    intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                    startActivityForResult(intent, SHOW_WRITE_SETTINGS_REQUEST_CODE);  
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel forgets the pending action.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }; 
    
        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          okClickListener, cancelClickListener);
    }

    // *********************************************************************
    // *************************** Constants *******************************
    // *********************************************************************

    private static final String PREFS_PLAYERSTATE = "playerState";
    // These keys live in getPreferences(MODE_PRIVATE), the activity's private file, and not in the file
    // returned by getAppPreferences.
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    // The same file name is passed to the playlist manager for load, expand and save requests.
    private static final String PLAYLIST_FILENAME = "Audio302129_playlist.json";
    // Cache file the cache service is switched to as soon as it connects.
    private static final String CACHE_FILENAME = "Audio302129_cache.dat";
    
    // Kept apart from the permission request codes 1 to 3, so onActivityResult recognizes the
    // return from the settings screen.
    private static final int SHOW_WRITE_SETTINGS_REQUEST_CODE = 50;

    // 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough to be computed in int before it is widened
    // to long.
    private static final long MAX_PLAYLIST_AGE = (1000 * 60 * 60 * 24);  // one day

    // Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
    // onPrepareDialog.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Groups 1 to 3 double as the permission request codes handed to requestSaveAsPermission, so
    // they must keep matching cases 1, 2 and 3 there and in onRequestPermissionsResult.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_SOUND = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    
    // Download, playback, position and delete groups handled by onContextItemSelected; as with
    // every group here, the menu item id carries the track index.
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_NO_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_TOGGLE_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;
    
    // Group of the track-info context item, which onCreateContextMenu adds first for a valid,
    // non-null item.
    private static final int MENU_GROUP_TRACK_INFO = 6;
    
    // Playlist id given to both PlaylistExpander paths, in onCreate and in startPlaylistExpand, so
    // both build playlists with one identity.
    private static final String PLAYLIST_IDENTITY = "Audio302129/playlist_785424_703316_302129";

    // *********************************************************************
    // ************************ Inner objects ******************************
    // *********************************************************************

    private class ContentTaskCallbacks implements TrackInfoTask.Listener {
        /**
         * Item the info request was made for; passed back to showTrackInfo together with the
         * result.
         */
        private AudioItem trackItem;
        
        ContentTaskCallbacks(AudioItem item) {
            this.trackItem = item;
        }
        
        /**
         * Clears the in-flight state and closes the progress dialog without opening the info
         * dialog.
         */
        public void onCancelled() {
            Audio302129.this.trackInfoTask = null;
            Audio302129.this.gettingTrackItem = null;
            Audio302129.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    
        @Override
        public void onTrackInfo(DownloadResult result) {
            // A null result is replaced by DownloadResult.empty(), so showTrackInfo always receives a
            // value.

            Audio302129.this.trackInfoTask = null;
            Audio302129.this.gettingTrackItem = null;
            if (result == null) {
                result = DownloadResult.empty();
            }
            Audio302129.this.showTrackInfo(this.trackItem, result);
        }
        
        public void onProgressUpdate(int percent) {}
    
        public void onPreExecute() {}
    }

    // This receives stream metadata for the track info dialog. Like ContentTaskCallbacks, it
    // replaces a null result with DownloadResult.empty().
    private class MetadataTaskCallbacks implements TrackInfoTask.Listener {
        /**
         * Stream item whose metadata is being fetched.
         */
        private AudioItem trackItem;
        
        MetadataTaskCallbacks(AudioItem item) {
            this.trackItem = item;
        }
        
        public void onCancelled() {
            Audio302129.this.trackInfoTask = null;
            Audio302129.this.gettingTrackItem = null;
            Audio302129.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
        
        @Override
        public void onTrackInfo(DownloadResult metadata) {

            // gettingTrackItem is not cleared here, but showTrackInfo clears it as its first step.
            Audio302129.this.trackInfoTask = null;
            if (metadata == null) {
                metadata = DownloadResult.empty();
            }
            Audio302129.this.showTrackInfo(this.trackItem, metadata);
        }
        
        public void onProgressUpdate(int percent) {}
    
        public void onPreExecute() {}
    }

    // Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
    // POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. Every broadcast is dropped unless this
    // screen's playlist is the one the service plays, so playback started from another screen does
    // not move these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio302129.this.isPlayingCurrentPlaylist()) return;

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");                
                int playerType = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                // Paused shows the play button and starts blinking the current-time text.
                case Paused:
                    Audio302129.this.updatePlayPauseButtons(false);
                    
                    if (Audio302129.this.progressBlinker != null) {
                        Audio302129.this.progressBlinker.start();
                    }
                    break;

                case Playing:
                    // setupSeekBar reloads duration and position and restarts progressUpdater,
                    // whose chain ends whenever playback is not running.
                    Audio302129.this.setupSeekBar();
                    Audio302129.this.updatePlayPauseButtons(true);

                    if (Audio302129.this.progressBlinker != null && Audio302129.this.currentTimeView != null) {
                        // The blinker may have stopped on a hidden tick, so the time view is made
                        // visible again.
                        Audio302129.this.progressBlinker.stop();
                        Audio302129.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Stopped:
                    // onStop may have dropped seekBar, so it is looked up again before being reset
                    // to zero.
                    if (Audio302129.this.seekBar == null) {
                        Audio302129.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Audio302129.this.seekBar != null) {
                        Audio302129.this.seekBar.setProgress(0);
                    }
                    Audio302129.this.setCurrentTimeText("0:00");
                    
                    Audio302129.this.updatePlayPauseButtons(false);
                    
                    if (Audio302129.this.progressBlinker != null && Audio302129.this.currentTimeView != null) {
                        Audio302129.this.progressBlinker.stop();
                        Audio302129.this.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        Audio302129.this.setTrackTitle("");
                    }
                    break;
                    
                // Preparing already shows the pause button and resets the position to 0:00 for the
                // incoming track.
                case Preparing:
                    if (Audio302129.this.audioService != null) {
                        Audio302129.this.setTrackTitle(Audio302129.this.audioService.getNowPlayingText());
                    }
                    Audio302129.this.updatePlayPauseButtons(true);

                    if (Audio302129.this.progressBlinker != null && Audio302129.this.currentTimeView != null) {
                        Audio302129.this.progressBlinker.stop();
                        Audio302129.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (Audio302129.this.seekBar != null) {
                        Audio302129.this.seekBar.setProgress(0);
                    }
                    Audio302129.this.setCurrentTimeText("0:00");
                    break;
                    
                default:
                    break;
                }

                // Every handled state change redraws the list, so the current track's row reflects
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached; a missing extra
                // reads as 0.
                if (Audio302129.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    Audio302129.this.seekBar.setProgress(seekPosition);
                    Audio302129.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // stopped, so clear the title unless it's already the "no track" text
                        if (Audio302129.this.statusText != null &&
                           !Audio302129.this.statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio302129.this.setTrackTitle(nowPlayingText);

            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing for us to do
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line and is kept as statusText like any
                // title.
                String errorMessage = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio302129.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Registered and unregistered alongside the service receiver, for SetRingtoneService's
    // RINGTONE_SET and ERROR broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Applies the playlist manager's results: LOADED and EXPANDED adopt the manager's static
    // current playlist with the stored repeat and shuffle modes, NOT_LOADED falls back to
    // expanding, and an expansion error stops the refresh spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if ("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // see if the playlist is for the same service we have
                boolean updatePlaylist = false;
                // Computed against the old local playlist, before it is replaced below: true when
                // the service has no playlist or the same one, and false when no service is bound,
                // which keeps the service calls further down from running on null.
                if (Audio302129.this.audioService != null) {
                    Playlist servicePlaylist = Audio302129.this.audioService.getPlaylist();
                    updatePlaylist = servicePlaylist != null ?
                            servicePlaylist.isSameAs(Audio302129.this.playlist) : true;
                }

                // Modes come from the app preferences, so the stored choices override whatever the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = Audio302129.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio302129.this.getShuffleModeSetting();
    
                // take the playlist loaded by the playlist manager
                Playlist playlist = Audio302129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio302129.this.playlist = playlist;
                    Audio302129.this.playlist.repeatMode = repeatMode;
                    Audio302129.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshTrackList, so the list opens on the index the
                    // service is playing.
                    Audio302129.this.syncPlaylistFromService(Audio302129.this.playlist);
                    Audio302129.this.refreshTrackList();
                    Audio302129.this.updateShuffleIndicator(getShuffleModeSetting());
                    Audio302129.this.updateRepeatIndicator(getRepeatModeSetting());

                    // Hands the adopted playlist, with its modes applied, straight back to the
                    // manager to be saved.
                    Audio302129.this.savePlaylist();
                    
                    if (updatePlaylist) {
                        Audio302129.this.audioService.setPlaylist(Audio302129.this.playlist);
                        // startIndex is reset to 0 after every setPlaylist call in this class.
                        Audio302129.this.audioService.startIndex = 0;
                    }
                    Audio302129.this.setupSeekBar();

                    // A paused session of this playlist resumes the time-view blinking that onStop
                    // stopped.
                    if (audioService != null && isPlayingCurrentPlaylist() && 
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
                
            } else if ("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // the playlist couldn't be loaded, so expand it instead
                startPlaylistExpand();
            } else if ("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // see if the playlist is for the same service we have
                boolean updatePlaylist = false;
                if (Audio302129.this.audioService != null) {
                    Playlist servicePlaylist = Audio302129.this.audioService.getPlaylist();
                    updatePlaylist = servicePlaylist != null ?
                            servicePlaylist.isSameAs(Audio302129.this.playlist) : true;
                }
                
                Playlist.RepeatMode repeatMode = Audio302129.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio302129.this.getShuffleModeSetting();
    
                // take the playlist expanded by the playlist manager
                Playlist playlist = Audio302129_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio302129.this.playlist = playlist;
                    Audio302129.this.playlist.repeatMode = repeatMode;
                    Audio302129.this.playlist.shuffleMode = shuffleMode;
                    Audio302129.this.syncPlaylistFromService(Audio302129.this.playlist);
                    Audio302129.this.refreshTrackList();
                    Audio302129.this.updateShuffleIndicator(getShuffleModeSetting());
                    Audio302129.this.updateRepeatIndicator(getRepeatModeSetting());
                    
                    // No savePlaylist call here; the expand request already asked the manager to
                    // save the result.
                    if (updatePlaylist) {
                        Audio302129.this.audioService.setPlaylist(Audio302129.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                Audio302129.this.stopRefreshAction();
            } else if ("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    // Only expansion errors change the screen; save and load errors are ignored.
                    case ERROR_EXPANDING:
                        Audio302129.this.stopRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Off the main thread, brings cache entries in line with the files on disk and with the
    // service's playback state, and returns Boolean true when an entry changed, so onPostExecute
    // redraws the list.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by every step of doInBackground and onPostExecute, so it must be assigned before
         * execute.
         */
        Audio302129 activity;
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // A cancelled run, such as one cancelled by onStop, leaves the list alone.
            if (!isCancelled() && refresh.booleanValue() &&
                 activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            
            // Without both a playlist and the cache service nothing is checked, and false is
            // returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With keepCached false, every downloaded entry is treated as missing its file and
                // is marked not downloaded.
                final boolean keepCached = NetworkUtils.isCacheAvailable();
                final boolean autoDownload = NetworkUtils.isDownloadAllowed();
                
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    // When another playlist is playing, currentTrack is AudioItem.empty(), and the
                    // isCurrentPlaylist checks below keep any track from being marked as playing.
                    AudioItem currentTrack = isCurrentPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // make sure the cache entries match the track/player status
                    int trackCount = this.activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String trackUri = item.uri;

                            boolean currentTrackMatches = item.matches(currentTrack);
                            // An entry flagged as downloaded whose file is gone has the flag
                            // cleared, which calls for a list redraw.
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepCached &&
                                            activity.audioCacheService != null &&
                                            trackUri != null && trackUri.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(trackUri)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(trackUri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                           cacheStatus == CacheItem.CacheState.STREAMING)
                                {
                                    // Entries still marked PLAYING or STREAMING for a track that
                                    // is not the one being played are reset to STOPPED.
                                    if (!isCurrentPlaylist || !currentTrackMatches) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is in none of those states, the entry is
                            // left unchanged.
                            if (isCurrentPlaylist && currentTrackMatches) {
                                CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                                if (this.activity.audioService.isPlaying()) {
                                    state = this.activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (this.activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(trackUri, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // make sure downloaded cache entries still have their files
                    int trackCount = this.activity.playlist.size();
                    // With no service bound, only the file-existence check is made.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepCached &&
                                            activity.audioCacheService != null &&
                                            trackUri != null && trackUri.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(trackUri)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setDownloaded(trackUri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService acs = this.activity.audioCacheService;
            }         
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(needRefresh);
        }
    }
    
    // This runs on the seek bar's message queue and reschedules itself every 1000 ms for as long
    // as the service reports playing. Once playback stops the chain ends, and
    // setupSeekBar starts a new one.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00"); 
                }
                
                // update roughly once a second if we're playing something
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio302129.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    // Each tick flips currentTimeView between visible and invisible. It runs only while paused,
    // and every place that stops it also makes the view visible, because the last tick may have
    // hidden it.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
    
                // toggle for next execution
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Binding callbacks for AudioService: on connect the service object is taken from the binder's
    // serviceRef, the seek bar and indicators are refreshed, and the local and service playlists
    // are reconciled.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio302129.this.audioService = (AudioService) binder.serviceRef.get();
            Audio302129.this.audioServiceBound = true;

            // do initialization steps with service
            Audio302129.this.setupSeekBar();
            
            // if we're paused, start the progress blinker
            if (Audio302129.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service means the time blinks from the moment the screen reconnects.
                if (Audio302129.this.progressBlinker != null) {
                    Audio302129.this.progressBlinker.start();
                }
            }
            
            // give the service our playlist if it has none, or take the
            // service's copy if it's the same playlist
            if (Audio302129.this.playlist != null && Audio302129.this.audioService != null) {
                Playlist currentPlaylist = Audio302129.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one with auto start
                // off, so binding alone does not begin playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Audio302129.this.audioService.setPlaylist(Audio302129.this.playlist);
                    Audio302129.this.audioService.startIndex = 0;
                    Audio302129.this.audioService.setAutoStart(false);
                } else if (Audio302129.this.playlist.isSameAs(currentPlaylist)) {
                    // Same playlist: the service's object replaces the local one, so the index and
                    // state on screen follow what is actually playing, and the adapter switches to
                    // it.
                    Audio302129.this.playlist = currentPlaylist;
                    Audio302129.this.audioService.startIndex = 0;
                    Audio302129.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // restorePending asks for track 0 to play once the service is available; onCreate
                // sets it to false.
                if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // The indicators read the stored modes, so they match the preferences rather than the
            // service's playlist.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            Audio302129.this.audioServiceBound = false;                            
        }
    };

    // Binding callbacks for AudioCacheService; the service is switched to this screen's cache file
    // as soon as it connects.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio302129.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio302129.this.cacheServiceBound = true;
            Audio302129.this.audioCacheService.switchCache(CACHE_FILENAME);            
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio302129.this.cacheServiceBound = false;  
            Audio302129.this.backgroundTask = null;
        }
    };

    // *********************************************************************
    // ************************ Public methods *****************************
    // *********************************************************************
    
    @Override
    public void onClick(View view) {
        // Dispatches the music-control buttons by view id. Play, pause and stop become intents
        // sent to the service through startService; prev and next go to the service only when it
        // plays this playlist, and otherwise just move the local current index; the shuffle and
        // repeat indicators cycle the stored modes.
        if (view == null) return;
        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands this screen's playlist to the service, so pressing play here
                // switches playback to this list; the track index is the local current index, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                                    Audio302129.this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                String analyticsEvent = getAnalyticsEventName();
                String analyticsSource = getActivityTitleForAnalytics();
            }            
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                                    Audio302129.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                                    Audio302129.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingCurrentPlaylist guarantees that audioService is non-null on this path.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null,
                                    Audio302129.this, audioService.getClass());
                startService(intent);
            } else {
                // Not the service's list, so only the local index moves, and the list is redrawn
                // to show it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio302129.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                                    Audio302129.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio302129.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
            // with a toast naming the new state.
            String toastMessage;
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastMessage);
        } else if (viewId == R.id.indicator_repeat) {
            String toastMessage;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode returns and
            // leaves everything unchanged.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                toastMessage = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                toastMessage = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                toastMessage = getString(R.string.repeat_is_off);
                break;
            default:
                return;
            }
            setRepeatMode(repeatMode, toastMessage);
        }
    }

    // *********************************************************************
    // *********************** Protected methods ***************************
    // *********************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, makes share an always-visible action when it is enabled, and keeps
        // refresh only while needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
              mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              if (mi != null) {
                  mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  mi.setIcon(R.drawable.ic_share_black_24dp);
              }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem now exists, so a spinner request recorded earlier in
        // startProgressWhenReady is replayed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            // Without the item, later updateRefreshAction calls only record the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);            
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false are passed to super.onOptionsItemSelected at the end.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
            // List position and playback state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();            
            startPlaylistExpand();
            String analyticsEvent = getAnalyticsEventName();
            String analyticsSource = getActivityTitleForAnalytics();
            result = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio302129.this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
            
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
            
        // Shuffle items leave result false, so super.onOptionsItemSelected also runs for them.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            // menu item checkboxes are updated in onPrepareOptionsMenu
            break;
            
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            // menu item checkboxes are updated in onPrepareOptionsMenu 
            break;
            
        // Without a playlist, repeat items change nothing and return super's answer.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
            
        case R.id.share:
            String shareTitle = "";
            // While the service has a prepared track, its now-playing text is shared unless it
            // equals no_track, followed by the URI when the item is shareable.
            if (audioService != null && audioService.isPrepared()) {
                String currentTitle = audioService.getNowPlayingText();
                
                if (currentTitle != null && currentTitle.length() > 0 &&
                    !currentTitle.equals(getString(R.string.no_track)))
                {
                    shareTitle = getString(R.string.listening_to, currentTitle);
                }
                
                // get the current item, to see if we have a URL we can give
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isShareable()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += trackItem.uri;  // track URL
                }
            } else {
                // Otherwise the local current item, if one is set, is described by
                // buildNowPlayingText.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // didn't get anything, so use the default name
            if (shareTitle.length() == 0) {
                // With nothing found either way, the text names the station resolved from
                // stationId.
                shareTitle = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
            }
            
            // let the system handle the sharing
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Sends plain text through ACTION_SEND, so the system offers the apps that can receive
            // it.
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
            startActivity(intent);
            result = true;
        }

        if (!result) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio302129_activity_title);
        
        // music controls add in a ViewStub hole
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub; if inflation returns no view, the stub is hidden.
        if (stub != null) 
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set by
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each control that exists gets this activity as its click listener, which routes the
        // click to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }        
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) 
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) 
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) 
            shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) 
            repeatButton.setOnClickListener(this);
           
        // get the recycler view and set its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means the default station name is not resolved yet. It is looked up once, and
        // later supplies the station name used when sharing.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // On recreation, restores the track-info dialog state, the title text and the refresh-menu
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog counts as a fetch in progress for the max-age choice below.
            if (this.showingTrackInfo) gettingTrackInfo = true;
            
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // get track item, if we were previously getting track info for one
            // of our items
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) gettingTrackInfo = true;
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // A restored title is put back on screen at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared on every create, so a new activity starts without a pending auto-play.
        this.restorePending = false;
        // While the manager is already loading, its broadcast delivers the playlist, so no new
        // request is made.
        if (!Audio302129_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302129_track_types,
                    R.array.Audio302129_track_files);

            if (this.playlistExpandable) {
                // load the playlist through the playlist manager; a fresh
                // load is forced while track info is pending or shown
                this.needRefreshAction = true;

                // MAX_PLAYLIST_AGE is 86,400,000 ms; 0 is passed while track info is being fetched
                // or shown.
                long maxAge = MAX_PLAYLIST_AGE;
                if (gettingTrackInfo || this.showingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four resource arrays, so the list is ready before
                // any service connects.
                expander.id = PLAYLIST_IDENTITY;
                Playlist.PlaylistExpander sourceExpander = expander.withResources(this,
                                            R.array.Audio302129_track_files,
                                            R.array.Audio302129_track_titles,
                                            R.array.Audio302129_track_descriptions,
                                            R.array.Audio302129_track_types);
                sourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourceExpander.shuffleMode = getShuffleModeSetting();
                sourceExpander.repeatMode = getRepeatModeSetting();
                sourceExpander.className = getClass().getName();
                this.playlist = sourceExpander.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302129_track_types,
                        R.array.Audio302129_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            
            // show the progress on the refresh button while the playlist
            // manager is still working
            if (Audio302129_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is only recorded here.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }
    
    // *********************************************************************
    // ************************* Public methods ****************************
    // *********************************************************************
    
    @Override
    protected void onStart() {
        // Reads the player type, binds both services once, registers whichever of the three
        // receivers is not yet registered, and refreshes the seek bar; onStop undoes each step.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this); 
        
        // serviceBindRequested prevents a second bind between this call and onServiceConnected.
        if (!this.audioServiceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action and the player-type extra travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START",
                               null, Audio302129.this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);            
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // A null receiver field means nothing is registered, so each start builds and registers a
        // fresh receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = null;
            
            filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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
            IntentFilter filter = null;
            filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = null;
            filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes, audioService is null or still the reference from an earlier
        // start, so this call mostly disables the seek bar until onServiceConnected calls it
        // again.
        setupSeekBar();
    }
    
    @Override
    protected void onStop() {
        // Saves the playlist when needed, cancels the cache sync, unbinds both services,
        // unregisters all receivers, stops the blinking and the spinner, and drops cached views.
        super.onStop();
    
        // save the playlist if the playlist manager hasn't saved it yet
        if (this.playlistExpandable && !Audio302129_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        // Both connections are unbound together, mirroring the paired bindService calls in
        // onStart.
        if (this.audioServiceBound || this.serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            audioServiceBound = false;
            this.serviceBindRequested = false;
        }
    
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }      
        
        // The time view is left visible, because the blinker may have stopped on a hidden tick.
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
            if (this.currentTimeView != null) this.currentTimeView.setVisibility(View.VISIBLE);
        }
        
        // Dropping these forces fresh findViewById lookups after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the write-settings screen: with permission now granted and an
        // action pending, it continues to the storage-permission step; without it, the pending
        // action is dropped. The case has no break, so super.onActivityResult also runs for this
        // code.
        switch (requestCode) 
        {
        case SHOW_WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveAsPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info task is cancelled with interruption, and the fetch state is cleared.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
                
        this.audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position, playback state and current index each time the screen pauses.
        savePlaybackState();
        
        this.retainingInstance = false;
    }

    // True only with a service bound and a local playlist that isSameAs the service's; gates the
    // receivers, the seek bar, the play/pause display and prev/next.
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // keep track of what we're doing, if we were getting track info
        if (gettingTrackItem != null) {
            // Saved only while a fetch is pending, so onCreate can tell that info was being
            // fetched.
            savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        
        // keep track of our scroll position in the details
        if (this.showingTrackInfo) {
            // The scroll offset is read from the live ScrollView only while the dialog is showing;
            // otherwise the stored value is kept unchanged.
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }            
        }
        
        // keep track of the text for each of our dialog fields
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        // keep track of the refresh button's state
        savedState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        // our status/title bar text
        savedState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        // try to play the clicked item
        playTrack(position);
    
        String analyticsEvent = getAnalyticsEventName();
        String analyticsSource = getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for one row. Every item's id is the track index, which
        // onContextItemSelected reads back with getItemId, and the group id picks the action.
        if (this.playlist == null) return;

        if (this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone radio as well as the flag; hasPhoneService returns
            // true when no TelephonyManager is available.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);              
            }
        }       
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index; an id of -1 goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        
        // Records the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
        case MENU_GROUP_TRACK_INFO:
            if (this.playlist != null) {
                AudioItem toShow = this.playlist.getItem(trackIndex);
                if (toShow != null) {
                    toShow.type.isLiveStream();
                    Audio302129.this.gettingTrackItem = toShow;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            
        case MENU_GROUP_DOWNLOAD:
            // Without a playlist the item is consumed and nothing happens.
            if (this.playlist == null) return true;
        
            // get a reference to the item being toggled
            AudioItem downloadItem = this.playlist.getItem(trackIndex);
            if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                // can download item, so queue it up
                if (audioCacheService != null) {
                    // With the cache service bound, the download is queued directly; otherwise
                    // AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY extra is
                    // true.
                    audioCacheService.download(
                            downloadItem.uri, false, true);
                } else {
                    // no service, so set up an Intent to start one
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case MENU_GROUP_NO_DOWNLOAD:
            if (this.playlist == null) return true;

            // get a reference to the item being toggled
            AudioItem noDownloadItem = this.playlist.getItem(trackIndex);
            if (noDownloadItem != null && noDownloadItem.isCacheable() && !noDownloadItem.type.isLiveStream()) {
                // can download item, so queue it up
                if (audioCacheService != null) {
                    audioCacheService.download(
                            noDownloadItem.uri, false, false);
                } else {
                    // no service, so set up an Intent to start one
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", noDownloadItem.uri);
                    // Same as the download case, except that the AUTOPLAY extra is false and the
                    // third download argument is false.
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;
            
        // Cancelling needs both the playlist and a bound cache service.
        case MENU_GROUP_CANCEL_DOWNLOAD:
            if (this.playlist == null) return true;
            if (audioCacheService == null) return true;
            
            AudioItem cancelDownloadItem = this.playlist.getItem(trackIndex);
            if (cancelDownloadItem != null) {
                audioCacheService.cancelDownload(cancelDownloadItem.uri);
            }
            break;
            
        case MENU_GROUP_PLAY_TRACK:
        case MENU_GROUP_TOGGLE_PLAY_TRACK:
            // Both play groups start the track at trackIndex.
            playTrack(trackIndex);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();            
            break;
            
        case MENU_GROUP_PAUSE_TRACK:
            // pause the track if it's the current one of the playing playlist
            if (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(trackIndex))
            {
                // startIndex and auto start are reset before the pause request, as playTrack does
                // before a play request.
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio302129.this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case MENU_GROUP_STOP_TRACK:
            // stop the track if it's the current one of the playing playlist
            if (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(trackIndex))
            {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio302129.this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case MENU_GROUP_RESET_POSITION:
            // rewind the player if this is the current track, and reset
            // the position stored in the cache entry
            if (this.audioService != null && this.playlist != null) {
                boolean updateUI = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(trackIndex))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    // Only the track the service is on is rewound; for other tracks, only the
                    // stored progress in the cache entry is reset.
                    this.audioService.seekTo(0);
                    
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    updateUI = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    updateUI = true;
                }
                if (updateUI) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        // Deleting uses the bound cache service when there is one, and otherwise starts it with a
        // DELETE intent for the URI.
        case MENU_GROUP_DELETE:
            if (this.playlist == null) return true;
            
            AudioItem deleteItem = this.playlist.getItem(trackIndex);
            if (deleteItem != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(deleteItem.uri);
                } else {
                    // no service, so set up an Intent to start one
                    Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                }                    
            }
            break;
            
        // Two permission steps: on Android M and later, write-settings comes first, and its return
        // through onActivityResult leads to the storage step; with write access already granted,
        // the storage step starts at once.
        case MENU_GROUP_RINGTONE:
            if (this.ringtoneEnabled) {
                if (canWriteSystemSettings()) {
                    requestSaveAsPermission(MENU_GROUP_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
                }
            }
            break;
            
        case MENU_GROUP_SOUND:
            if (this.notificationEnabled) {
                if (canWriteSystemSettings()) {
                    requestSaveAsPermission(MENU_GROUP_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_SOUND, trackIndex);
                }
            }
            break;
            
        case MENU_GROUP_ALARM:
            if (this.alarmEnabled) {
                if (canWriteSystemSettings()) {
                    requestSaveAsPermission(MENU_GROUP_ALARM, trackIndex);                    
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
                }
            }
            break;
            
        // Shares one item's text; when buildNowPlayingText gives "", the station-name text is
        // used.
        case MENU_GROUP_SHARE:
            if (this.shareEnabled) {
                Intent sendIntent = null;
                
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String nowPlaying = buildNowPlayingText(trackItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, 
                                    StationNames.getName(this, stationId));
                        }
                        // set up sharing via intent
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                
                if (sendIntent != null) {
                    startActivity(sendIntent);                   
                }
            }
            break;
                        
        // Unknown groups go to super; every handled group returns true below.
        default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }

    // *********************************************************************
    // *********************** Protected methods ***************************
    // *********************************************************************

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; any other id goes to super.
        Dialog toShow = null;
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The info view is inflated once and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            LayoutInflater factory = LayoutInflater.from(this);
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
            toShow = trackInfoBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not treat the dialog as still open.
                                Audio302129.this.showingTrackInfo = false;
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio302129.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress shown while info is fetched; cancelling it cancels the
            // running task.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // With no task running, cancelling leaves the state alone.
                    if (Audio302129.this.trackInfoTask != null) {
                        Audio302129.this.trackInfoTask.cancel(true);
                        Audio302129.this.trackInfoTask = null;
                        Audio302129.this.gettingTrackItem = null;   
                        Audio302129.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            toShow = progressDialog;
            break;
        }
        
        return toShow != null ? toShow : super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Runs each time a managed dialog is shown: fills the info dialog from the trackInfo
        // fields, or, for the progress dialog, starts the matching fetch.
        super.onPrepareDialog(dialogId, dialog);
        
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless showTrackInfo has set the flag and the view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) return; 
            
            // A missing or empty title shows the track_has_no_title text.
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                        this.trackInfoTitle == null || this.trackInfoTitle.length() == 0 ?
                         this.getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }

            // Each optional section has a heading, a divider and a text view that are shown or
            // hidden together; an empty or null value hides all three.
            View textHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View textDivider = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textHeading = this.trackInfoView.findViewById(R.id.album_heading);
            textDivider = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textHeading = this.trackInfoView.findViewById(R.id.year_heading);
            textDivider = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // This section shows the listener and bitrate lines built by showTrackInfo, and is
            // hidden when no result was available.
            textHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            textDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textHeading = this.trackInfoView.findViewById(R.id.description_heading);
            textDivider = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
                if (textHeading != null) textHeading.setVisibility(View.GONE);
                if (textDivider != null) textDivider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            } else {
                if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                if (textDivider != null) textDivider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    
                    // after view layout stabilizes, restore the scroll position
                    final ScrollView scrollView = (ScrollView)
                            this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { 
                            @Override
                            public void run() { 
                                scrollView.scrollTo(0, Audio302129.this.trackInfoScrollY); 
                            } 
                        });
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Every showing of the progress dialog starts a new fetch for gettingTrackItem.
            final AudioItem toGet = this.gettingTrackItem;
            if (toGet == null) {
                // then we must have canceled by the time this got executed
                if (this.handler != null) {
                    // Posted rather than run inline, so the task runs after onPrepareDialog
                    // returns.
                    this.handler.post(new Audio302129TrackInfoErrorTask(this));
                }
                return;
            }
            
            if (toGet.type.isLiveStream()) {
                // stream, so retrieve its metadata unless its HTML was bad before
                if (this.isNewBadHtml(toGet.uri)) {
                    AudioItem trackItem = toGet;
                    this.gettingTrackItem = trackItem;
                    // Stream metadata is fetched by MetadataFetchTask from the stream URI, with
                    // results sent to a listener built for this item.
                    Audio302129TrackDownloadListener callbacks = new Audio302129TrackDownloadListener(this, trackItem);
                    MetadataFetchTask metadataTask = new MetadataFetchTask(callbacks);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { trackItem.uri });
                } else {
                    // The stream URI equals lastBadHtml, so the dialog shows only the title and
                    // description.
                    this.showTrackInfo(toGet, DownloadResult.empty());
                }
                
            } else {
                AudioItem trackItem = toGet; 
                this.gettingTrackItem = trackItem;
                Audio302129TrackInfoLoadedCallback callbacks = new Audio302129TrackInfoLoadedCallback(this, trackItem);
                
                // Non-stream items are read through an asset file descriptor when bundled, and
                // otherwise probed remotely by URI.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    this.trackInfoTask = assetTask;

                    String assetPath = null;
                    try {
                        assetPath = trackItem.uri;
                        // A non-empty playlist folder is prefixed, so folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        // On failure the in-flight state is cleared, and the dialog shows only the
                        // title and description through the handler.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio302129.this.showTrackInfo(toGet, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                } else {
                    // Remote tracks are probed from their URI.
                    RemoteInfoTask probeTask = new RemoteInfoTask(callbacks);
                    this.trackInfoTask = probeTask;
                    probeTask.execute(new String[] { trackItem.uri });                    
                }
            }
            break;
        }
    }
    
    // Gives the adapter the current playlist, creating the adapter on first use, restores the
    // saved list position and, when restorePending is set, starts playback.
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;  // activity layout hasn't been initialized yet
        }

        // This activity passes itself three times, as the adapter's context, its click listener
        // and its context-menu listener.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio302129);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is the value written by savePlaybackState in the activity's private
        // preferences; 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // scroll to the saved list position
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.restorePending && this.playlist != null && this.audioService != null) {
            boolean currentList = this.playlist.isSameAs(this.audioService.getPlaylist());
            
            // A stopped service plays track 0, a service paused on another playlist is switched to
            // this one, and a paused session of this playlist is left alone.
            if (this.audioService.isStopped()) {
                playTrack(0);
            } else if (this.audioService.isPaused() && !currentList) {
                // paused with a different playlist, so play this one
                playTrack(0);
            }
            this.restorePending = false;
        }
    }
    
    // Named preferences file that holds the repeat and shuffle settings.
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }
    
    // Reads REPEAT_MODE with OFF as the default. Because getString returns that default when the
    // key is absent, repeatMode is non-null whenever preferences exist, so the fallbacks run only
    // if getSharedPreferences returns null.
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // try to pull from stored preferences first
            String repeatModeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        
        if (repeatMode == null) {
            // fall back to the current playlist, then the service, then OFF
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    // Reads PLAYLIST_MODE with SEQUENTIAL as the default; as with the repeat setting, the
    // fallbacks run only when there is no preferences object.
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
    
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // try to pull from stored preferences first
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        
        if (shuffleMode == null) {
            // fall back to the current playlist, then the service, then sequential
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    // Maps the three RingtoneManager types to their labels for toasts; any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId = -1;
        
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(stringId);
    }
    
    // Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    // the item is not a live stream and, for ringtones only, that the device has phone service;
    // each failed check shows a toast and returns. Otherwise SetRingtoneService is started with
    // the item, the playlist folder and the type.
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // first check that external storage is available
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        
        if (!externalStorageAvailable) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        // now make sure we have a playlist
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // live streams can't be set as ringtones
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;    
        }
        
        // a ringtone needs phone service
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are still allowed without phone service.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
                
        // let the service set the ringtone/notification/alarm sound
        Intent toStart = new Intent(this, SetRingtoneService.class);
        toStart.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
        toStart.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
        toStart.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(toStart);
    }

    // Sets the local current index, then, when the adapter has an item there and a service is
    // bound, gives the service this playlist and sends a play intent for that index.
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, before any list click can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // With no service bound, only the local index has moved and nothing plays.
        if (item != null && audioService != null) {
            // put the playlist in the service, and then tell the service
            // to play the track
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio302129.this, audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setupSeekBar, which fills the title only while
            // that view is null, write the new track's title.
            this.trackTitleView = null;
            
            // While not bound, the play intent itself is used to bind; otherwise the seek bar is
            // refreshed now.
            if (!this.audioServiceBound) {
                this.serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);                
            } else {
                setupSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    // Seeds the playlist manager with a playlist built with this screen's id, modes and class
    // name, then sends EXPAND with the four resource array ids. The manager replies with
    // PLAYLIST_EXPANDED or an ERROR broadcast, and SAVE_AFTER_EXPANDING set to true asks it to
    // save the result.
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio302129_PlaylistManager.class);
        
        // hand the playlist manager a playlist to expand
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = PLAYLIST_IDENTITY;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleModeSetting();
        playlistBuilder.repeatMode = this.getRepeatModeSetting();
        playlistBuilder.className = getClass().getName();
        // The manager reads its playlist from this static slot, so it is filled before the intent
        // is sent.
        Audio302129_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302129_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302129_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302129_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302129_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(intent);
        // Starts the refresh spinner now, or records the request if the menu item does not exist
        // yet.
        this.updateRefreshAction();
    }

    // Puts the in-memory playlist in the manager's static slot and asks the manager to save it to
    // PLAYLIST_FILENAME.
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302129.PlaylistManager.action.SAVE",
                null,
                Audio302129.this,
                Audio302129_PlaylistManager.class);

        // pass the playlist we have in memory right now
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio302129_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track position if the service is already playing the same playlist.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's list matches the local playlist, the index search is skipped;
                // if it matches neither the local playlist nor newPlaylist, the method returns
                // without handing anything to the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 playing X, but newPlaylist has Y at 3 and
                    // X at 5, so index becomes 5, and newPlaylist's current index is set to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if newPlaylist has the item the service
                    // is playing at that index. Otherwise that item is searched for in newPlaylist,
                    // first as an item and then by URI; -1 means it was not found, and the index
                    // is not applied.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached whenever the service exists and the early return was not taken, including
            // when the service had no playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    private boolean canWriteSystemSettings() {
        // Before Android M there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this); 
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as phone service
        // present.
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
        }
        return true;
    }
    
    private void updateRefreshAction() {
        // if the refresh menu item isn't available yet, start the progress
        // once it is
        if (this.refreshMenuItem != null) {
            // Expands the refresh item's action view and clears the deferred request, which has
            // now been served.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Collapses the action view if the item exists, and drops any deferred request in
            // either case.
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    // Re-finds the seek bar, enables it only while the service plays this playlist, loads
    // duration, position and title from a prepared service, restarts progressUpdater while
    // playing, installs the drag listener and updates play/pause.
    private void setupSeekBar()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
        } else {
            this.seekBar.setEnabled(true);
    
            if (audioService.isPrepared()) {
                // The duration becomes the bar's maximum, and positions from the service and from
                // progressUpdater use the same scale.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
              
                if (this.trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
    
                int seekPosition = audioService.getPosition();
                String currentTimeText;
                // A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise shows
                // "0:00".
                if (seekPosition == -1) {
                    seekPosition = 0;
                    currentTimeText = "0:00";
                } else {
                    currentTimeText = TimeFormatter.format(seekPosition);
                }
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(currentTimeText);
                
                String totalTimeText;
                if (duration == -1) {
                    totalTimeText = "0:00";
                } else {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeText);
            
                // Starts the once-a-second progressUpdater chain when playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            
            // seeking only affects the service when it plays our playlist
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the setProgress calls in this class report fromUser as
                    // false, so they do not feed back into the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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

            // Play/pause visibility follows the service only in this branch; a disabled bar leaves
            // the buttons as they were.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void savePlaybackState() {
        // Without a layout manager there is nothing to save.
        if (this.layoutManager == null) return;
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is saved as 0.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        if (mPrefs == null) return;
        
        SharedPreferences.Editor ed = mPrefs.edit();
        if (ed == null) return;
        
        ed.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            // The playback state name and current index are written only when a playlist exists,
            // in the activity's private preferences alongside listIndex.
            ed.putString(PREFS_PLAYERSTATE, this.playlist.playbackState.name());
            ed.putInt(PREFS_CURRENT_TRACK, this.playlist.getCurrentIndex());
        }
        ed.commit();
    }
    
    private void applyToolbarColors(int newTextColor) {
        // -1 selects the toolbar theme's primary color; when no toolbar theme resolves, textColor
        // keeps its previous value.
        if (newTextColor == -1) {
            // take the text color from the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = newTextColor;
        }
    
        // the indicator icons use the theme's accent color when available
        this.indicatorColor = this.textColor;
        // indicatorColor starts as textColor and becomes the theme's inactive shade of it when a
        // toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        
        // now go set the colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // The transport buttons, title and time texts use textColor; the shuffle and repeat
        // indicators use indicatorColor.
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);   
        }
    }
    
    /**
     * Switch icon on shuffle indicator, and change color based on current shuffle setting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) return;
        
        // SEQUENTIAL resets the icon and uses indicatorColor; SHUFFLE keeps the current icon and
        // only tints it with textColor.
        switch (shuffleMode) {
        case SEQUENTIAL: 
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.indicatorColor;
            break;
            
        case SHUFFLE:
            color = this.textColor;
            break;
            
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio302129_activity_title);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color of -1 leaves the controls' background as it is; the text color is
        // applied either way, with -1 meaning the theme color.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            
            // use the swatch color as the background of the music controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1, 2 and 3 finish the ringtone, notification or alarm action for pendingTrackIndex
      // when the first result is a grant; for example, code 3 granted calls setAsRingtoneOrSound
      // with TYPE_ALARM. Other codes go to super.
      switch (requestCode) {
      case 1:
          // ringtone
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
          break;
      case 2:
          // notification sounds
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
      case 3:
          // alarm sound
          if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
          break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending values are cleared after every result, granted or not.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked, since only they go through the manager.
        if (this.playlistExpandable) {
            AdManager.refresh();
            
            // handle what the playlist manager did while we weren't in view
            PlaylistStatus status = Audio302129_PlaylistManager.getStatus(this);
            
            // EXPANDED status runs the expansion again, SAVED reloads with the one-day max age,
            // and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(MAX_PLAYLIST_AGE);
            }
        }
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the "material" string as given.
        return parentChecker.isReachable(this, "material");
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
    protected void onUserLeaveHint() {}
    
    // Each time the menu is prepared, checks the submenu entries that match the stored modes; the
    // repeat submenu checks the off entry for OFF or any mode not listed.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item;
      
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
          SubMenu shuffleSubMenu = item.getSubMenu();
          if (shuffleSubMenu != null) {
              Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
              int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
              MenuItem toSet = shuffleSubMenu.findItem(shuffleItemId);
              if (toSet != null) {
                  toSet.setChecked(true);
              }
          }
      }
      
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
          SubMenu repeatSubMenu = item.getSubMenu();
          if (repeatSubMenu != null) {
              Playlist.RepeatMode repeatMode = getRepeatModeSetting();
              int repeatItemId = R.id.repeat_mode_off;
              switch (repeatMode) {
              case ONE_TRACK:
                  repeatItemId = R.id.repeat_mode_single;
                  break;
              case ALL_TRACKS:
                  repeatItemId = R.id.repeat_mode_all;
                  break;
              default:
                  break;
              }
              MenuItem toSet = repeatSubMenu.findItem(repeatItemId);
              if (toSet != null) {
                  toSet.setChecked(true);
              }
          }
      }
      
      return super.onPrepareOptionsMenu(menu);
    }
}
