/*
 * Runs a single screen that lists a playlist of audio tracks and plays it through a bound
 * AudioService, while a bound AudioCacheService keeps download and playing state for each track.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio302112_PlaylistManager to load or expand it; PlaylistManagerReceiver then takes the
 * finished list, hands it to the playback service and shows it through a PlaylistAdapter. onStart
 * binds both services and registers three broadcast receivers, and onStop undoes all of it, so
 * every service reference and receiver lives only between those two calls. Broadcasts from the
 * playback service drive the seek bar, title text and play/pause buttons, and shuffle and repeat
 * modes are stored in shared preferences, which the rest of the screen reads back. Track context
 * menus also start the track-info dialogs, share text, cache actions and a two-step permission
 * flow for using a track as a ringtone, notification or alarm sound.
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

/**
 * The activity is the click listener for the playback controls and also the adapter's item-click
 * and context-menu listener; refreshAdapter passes this instance for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio302112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio302112_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * -1 means no station has been chosen yet, and onCreate then replaces it with
     * StationNames.getDefaultId. The value names the station in share text when a track gives no
     * label of its own.
     */
    int sourceId = -1;

    /**
     * Track whose information is being fetched. Context-menu group 6 sets it before showing the
     * progress dialog, onPrepareDialog starts the fetch from it, and showTrackInfo, a cancelled
     * progress dialog and onDestroy clear it. It is saved in the instance state, so a recreated
     * activity shows the progress dialog again and restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; 2 is the finished track-info dialog and 3 the progress dialog shown while info
     * is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Compared against a live stream's uri by isNewHtml; when they are equal no metadata fetch
     * starts and the dialog opens with an empty result. The value survives recreation under the
     * key LastBad7Html, and volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Remembers that showRefreshAction was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the progress view once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for playlists that must be loaded or expanded by the playlist manager; when false,
     * onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the track-info dialog is confirmed or cancelled;
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to tell that a
     * dialog is being restored.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved scroll offset of the description; onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content onPrepareDialog puts into the track-info dialog; empty
     * or null strings hide the matching heading, divider and text rows. They are saved and
     * restored so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch; both the progress dialog's cancel listener and onDestroy call
     * cancel(true) on it and drop the reference.
     */
    TrackInfoTask infoTask;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheLoadTask;
    /**
     * Cancelled and dropped in onStop, so a background pass never outlives the started state of
     * the screen.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Type and track index of a sound change waiting on a permission prompt; the prompts answer
     * asynchronously, so these carry the request from the context menu to onActivityResult or
     * onRequestPermissionsResult. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Codes 1 to 3 do double duty: they are the sound type switched on in
     * handlePermissionForSetting and the request code passed to requestPermissions, which lets
     * onRequestPermissionsResult map the answer back to a RingtoneManager type.
     */
    private static final int PERM_WRITE_EXTERNAL_FOR_RINGTONE = 1;
    private static final int PERM_WRITE_EXTERNAL_FOR_NOTIFICATION = 2;
    private static final int PERM_WRITE_EXTERNAL_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERM_WRITE_SETTINGS = 50;

    /**
     * Null gives false; any other string is new unless it equals lastBadHtml, so while lastBadHtml
     * is null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" text from the track's metadata. With a title the text is "title
     * (artist, album, year)", leaving out empty parts. For example, title "Rain" with album "Live"
     * and no artist or year gives "Rain (Live)", and a title alone gives "Rain". Items that show
     * their uri get it appended after a space. Without a title only the uri is used, and with
     * neither an empty string is returned.
     */
    private String buildTrackLabel(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the fixed order artist, album, year, and only the
                // first present part goes without a leading comma; for example artist "Ana" and
                // year "1999" give "Rain (Ana, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    value = details + ")";
                } else {
                    value = title;
                }
                // Shareable items append their uri after the label, with a single space as the
                // separator.
                if (item.isShareable()) {
                    if (value.length() > 0) {
                        value = value + " ";
                    }
                    value = value + item.uri;
                }
            } else {
                String uri = item.uri;
                // An empty uri counts like a missing one, leaving value empty.
                value = (uri == null || uri.length() <= 0) ? value : item.uri;
            }
        }
        // Only a non-empty label is wrapped in the listening_to resource, so callers test for
        // length 0 to choose their own fallback, as the share handlers do with the station name.
        return value.length() > 0 ? this.getString(R.string.listening_to, value) : "";
    }

    /**
     * Storage permission step of setting a sound; callers reach it only after write-settings
     * access is granted. The pending fields are recorded first because two of the three branches
     * finish asynchronously. Without the permission it either explains itself in a confirm dialog
     * or requests at once, using the sound type as request code; with it, codes 1, 2 and 3 become
     * ringtone, notification and alarm and setAsSound runs immediately.
     */
    private void handlePermissionForSetting(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                                switch (which) {
                                // OK requests the permission and returns without clearing the
                                // pending fields, since onRequestPermissionsResult still needs the
                                // track index; Cancel falls through to the reset below.
                                case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Audio302112.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType); return;
                                case DialogInterface.BUTTON_NEGATIVE:
                            }
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        },
                        dialog -> {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // A type outside 1 to 3 sets nothing but still clears the pending fields.
            switch (ringtoneType) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * maxAge reaches the manager as MAX_AGE_MILLISECS. onCreate passes 0 when restoring a
     * track-info dialog and 86400000 (24 hours) otherwise.
     */
    private void startPlaylistLoad(long maxAge) {
        // The manager reads the saved JSON playlist and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the latter leads to
        // expandPlaylist.
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.LOAD", null, this, Audio302112_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302112_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a metadata fetch and turns it into the track-info dialog. infoTask
     * and pendingItem are cleared first, so state saved afterwards no longer restarts the fetch.
     * The dialog work is posted to uiHandler, which belongs to the thread that built the activity,
     * so a caller on another thread does not touch views directly.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(() -> {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds it afresh in onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // DownloadResult.empty() marks "no result" and is compared by identity. With a
                    // result, the title gains the description, and the stream row lists online
                    // status, listener counts and bitrate.
                    if (info != null && info != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, item title "Morning Show" and song title "Song A" give
                            // "Morning Show", two line separators, then "Song A"; an empty song
                            // title leaves the item title alone.
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the five parts become five lines in
                        // the stream section of the dialog.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows for information shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; a non-zero offset only comes from saved
                    // state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the dialog in onCreateDialog, and every call runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accentColor and SHUFFLE tints it with
     * themeColor, keeping whatever drawable is already set. Any other mode also gets the accent
     * tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int selectedColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = accentColor;
                    break;
                case SHUFFLE:
                    selectedColor = themeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the preferences. The service list is shuffled only when its order differs from the activity
     * list's, or there is no activity list, so a shared ordering is not shuffled a second time.
     * The mode is stored under PLAYLIST_MODE, which getSavedShuffleMode, the menus and the
     * indicators read back. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor, and
     * ALL_TRACKS the repeat icon in themeColor. Unlisted modes get the plain icon with the accent
     * tint and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int selectedColor;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    selectedColor = themeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    selectedColor = themeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators are driven from the preferences rather than from a playlist, so they can be
     * refreshed before any playlist or service exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * The service is told through setRepeatMode rather than through its playlist's field, then the
     * activity's list, the indicator and the REPEAT_MODE preference follow; a null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The same listener serves both the OK and Cancel buttons, so callers tell them apart by the
     * which argument; back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on the thread that constructs the activity, so posted work runs there; showTrackInfo
     * and the track-info callbacks post through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The list this screen shows. onServiceConnected can replace it with the service's own
     * instance of the same playlist, after which both sides share one current index and state.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Last text put into the track title view; it is saved across recreation and compared against
     * the no_track text when deciding whether to blank the title.
     */
    private String statusText;
    private int controlsBackgroundColor;

    private boolean retainingConfig;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decided from the track type and file arrays; only expandable playlists go through the
     * manager's load, expand and save steps.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. While it is true, the first of service connection or
     * refreshAdapter that has both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;

    /**
     * One Toast instance is kept and its text replaced, so quick repeated mode changes update a
     * single message instead of queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Null until the options menu exists or when the refresh item has been removed;
     * showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player. owner must be set before execute, since every field is read through it. The
     * Boolean result tells onPostExecute whether any record changed, and only then is the list
     * redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio302112 owner;

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist list = owner.playlist;
            boolean changed = false;
            if (list != null && owner.cacheService != null) {
                // Both network flags are read once for the whole pass.
                boolean useCache = NetworkUtils.isCacheAvailable();
                boolean autoAdd = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list a placeholder item stands in, and the
                    // sameList checks below also keep every track from counting as current.
                    AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // loop early and onPostExecute is skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while caching is unavailable, is flipped back to not
                                // downloaded.
                                if (cacheItem.downloaded && !(useCache && owner.isCachedFileAvailable(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when downloads are allowed, with
                                // the same arguments as the context menu's download-without-play
                                // action; live streams and non-cacheable items stay queued.
                                if (autoAdd && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !currentTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and a stopped player leaves it
                            // unchanged.
                            if (sameList && currentTrack) {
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
                    // With no playback service there is no current track, so only downloaded flags
                    // are checked.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(useCache && owner.isCachedFileAvailable(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // doInBackground always returns a Boolean, so the cast holds; a cancelled pass or a
            // missing list view skips the redraw.
            if (!isCancelled() && changed.booleanValue()
                    && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False with no bound cache service or an empty uri; otherwise asks the service where the file
     * would live and checks that it exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored; any other row is played straight away through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasCellularRadio()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes using the stored value, not the playlist's own
            // field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            int menuGroup = item.getGroupId();
            if (menuGroup != 6) {
                switch (menuGroup) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Write-settings access is settled first; only then does
                            // handlePermissionForSetting deal with storage permission, and the
                            // settings path resumes the same step from onActivityResult.
                            if (canWriteSettings()) {
                                handlePermissionForSetting(PERM_WRITE_EXTERNAL_FOR_RINGTONE, index);
                            } else {
                                handleWriteSettingsPermission(PERM_WRITE_EXTERNAL_FOR_RINGTONE, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                handlePermissionForSetting(PERM_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
                            } else {
                                handleWriteSettingsPermission(PERM_WRITE_EXTERNAL_FOR_NOTIFICATION, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                handlePermissionForSetting(PERM_WRITE_EXTERNAL_FOR_ALARM, index);
                            } else {
                                handleWriteSettingsPermission(PERM_WRITE_EXTERNAL_FOR_ALARM, index);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    String label = buildTrackLabel(track);
                                    // When buildTrackLabel gives nothing, for example an item with
                                    // no title and no uri, the text names the station instead.
                                    String message = label.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, sourceId)) : label;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (menuGroup) {
                            // Group 11 downloads and plays; it uses the bound cache service when
                            // there is one and otherwise starts AudioCacheService with an intent
                            // carrying the uri and AUTOPLAY true. Live streams and non-cacheable
                            // items are skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, true);
                                        } else {
                                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                                return true;
                            // Group 12 is the same download without playing; the intent path sets
                            // AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, false);
                                        } else {
                                            Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                return true;
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(index);
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                playTrackAt(index);
                                getEventName(); getActivityTitleForAnalytics(); return true;
                            // Pause only applies when the row is the current index of the very
                            // playlist the service holds; auto-start is turned off first so the
                            // service does not resume on its own.
                            case 16: {
                                boolean effective = (audioService != null && playlist != null)
                                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                                if (effective) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break;
                            }
                            case 17: {
                                boolean effective = (audioService != null && playlist != null)
                                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                                if (effective) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break;
                            }
                            // Restart from the beginning: for the current track the service seeks
                            // to 0 and the stored progress is reset; for any other track only the
                            // stored progress is reset, which needs the cache service. The list is
                            // redrawn whenever something changed.
                            case 18: {
                                boolean effective = false;
                                boolean handled = false;
                                if (audioService != null && playlist != null) {
                                    effective = playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(index);
                                    if (effective) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        handled = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(index), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                                break;
                            }
                            // Deleting goes through the bound cache service or, when there is
                            // none, through an intent to AudioCacheService.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);
                                    if (track != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(track.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            default: return super.onContextItemSelected(item);
                        }
                        break;
                }
                return true;
            } else {
                // The fetch itself starts in onPrepareDialog, which reads pendingItem; showing the
                // progress dialog is what triggers it.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Placeholder tints until applyToolbarColors, called at the end of onCreate, replaces both.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set when a bind is issued and cleared in onStop after unbinding, so onStart binds once per
     * started period and onStop unbinds only what was bound.
     */
    private boolean serviceStarted = false;

    /**
     * On connection the activity takes the service instance from the binder and binds the seek
     * bar. If the service already holds a non-empty playlist that isSameAs the activity's, the
     * activity adopts the service's instance so both share one current index and state. If the
     * service has no playlist or an empty one, it gets the activity's. A different non-empty
     * playlist is left in place. A pending auto-play then starts track 0, and the mode indicators
     * are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef still holds the service, or this
            // line throws.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            isVerbose();
            // A service already paused makes the time label blink, matching what a Paused
            // broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkingCurrentTime();
            }
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isDebugMode());
                        isDebugMode();
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) pa.setPlaylist(newList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isDebugMode());
                }
                isDebugMode();
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache is switched to this screen's own data file, so its records are kept apart
            // from those of other screens using the same service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio302112_cache.dat");
            isDebugMode();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheLoadTask = null;
            isDebugMode();
        }
    };

    /**
     * Updates the controls from playback-service broadcasts, and drops every broadcast unless the
     * service holds this screen's playlist. STATE_CHANGED updates buttons, seek bar, blinking and
     * title and then redraws the list; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio302112.this.isPlayingThisPlaylist()) return;
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows the Pause button, stops any blinking and resets the bar and
                    // time to 0:00 before the new track starts.
                    case Preparing:
                        if (Audio302112.this.audioService != null) {
                            Audio302112.this.setTrackTitleText(Audio302112.this.audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinkingCurrentTime();
                        if (Audio302112.this.seekBar != null) Audio302112.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinkingCurrentTime();
                        if (Audio302112.this.statusText != null && !Audio302112.this.statusText.equals(Audio302112.this.getString(R.string.no_track))) {
                            Audio302112.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing rebinds the seek bar, which reads duration and position again
                        // and restarts the one-second progress updates.
                        isProgressEnabled();
                        Audio302112.this.bindSeekBar();
                        updateControlButtons(true);
                        stopBlinkingCurrentTime();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinkingCurrentTime();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio302112.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio302112.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    Audio302112.this.seekBar.setProgress(position);
                    Audio302112.this.setCurrentTimeText(formatTime(position));
                } else {
                    isVerbose();
                }
            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; a non-empty text is blanked while the
                // service is stopped and the title does not already read no_track. For example,
                // "Song A" arriving after Stop with the title "Song A" shown leaves the title
                // empty.
                if (text == null || text.length() == 0) {
                    text = Audio302112.this.getString(R.string.no_track);
                } else if (Audio302112.this.audioService != null
                        && Audio302112.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && Audio302112.this.statusText != null
                        && !Audio302112.this.statusText.equals(Audio302112.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio302112.this.setTrackTitleText(text);
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (text != null) Audio302112.this.setTrackTitleText(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isDebugMode();
        }
    }
    private boolean serviceBound = false;
    private static boolean firstLaunch = true;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * These flags gate which context-menu entries are offered and which selections are acted on;
     * all start as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True only when a service is bound, a local playlist exists and the service's playlist
     * isSameAs it; the player need not be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no radio; if no TelephonyManager is
     * returned, a radio is assumed.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMan != null && (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) return false;
        return true;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so no check is
     * needed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step of setting a sound when write-settings access is missing. OK opens the system
     * screen for this package with request code 50 and keeps the pending fields for
     * onActivityResult; Cancel or dismissing clears them.
     */
    private void handleWriteSettingsPermission(int permissionToSet, int trackIndex) {
        pendingPermissionType = permissionToSet;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                (final DialogInterface dialog, final int which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(intent, PERM_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    },
                (final DialogInterface dialog) -> {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
        );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The resultCode from the settings screen is not used; access is checked again instead,
        // and the pending request resumes at the storage-permission step only when both pending
        // fields are set.
        if (requestCode == PERM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    handlePermissionForSetting(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the sound type 1 to 3, so each case maps to a RingtoneManager
        // type and uses the stored track index. A denial shows nothing, and the pending fields are
        // cleared for every code, including those passed to the superclass.
        switch (requestCode) {
            case PERM_WRITE_EXTERNAL_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_WRITE_EXTERNAL_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_WRITE_EXTERNAL_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown; repeat defaults to the off item for OFF or any unlisted mode.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items leave handled false, so the superclass is also called for them. Repeat
        // items count as handled only when a playlist exists, and Stop returns true even with no
        // bound service.
        boolean handled = false;
        final int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the list position first and then expands the playlist again, which
            // shows the progress action until PLAYLIST_EXPANDED or an expanding error arrives.
            this.savePlaylistState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            return true;
        } else if (id == R.id.share) {
            // Share text comes from the first source that yields something: the service's
            // now-playing text, if it is prepared and not the no_track text, plus the uri of a
            // shareable current item; else the playlist's current item through buildTrackLabel;
            // else the station name. For example, a prepared service showing no_track for a
            // non-shareable item falls through to the station name.
            String title = "";
            String shareText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, title);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                final AudioItem currentItem = this.playlist.getCurrentItem();
                shareText = this.buildTrackLabel(currentItem);
            }
            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.sourceId));
            }
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its own icon, or removed entirely when hidden.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh can be needed; a showRefreshAction that
        // came before the menu existed is replayed here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, along with
     * playback state and current track, in this activity's private preferences. refreshAdapter
     * scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) return;
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; onStop nulls trackTitleView so the next call finds it
     * again.
     */
    private void setTrackTitleText(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist; otherwise Play
     * shows. For example, a service playing another screen's list leaves Play visible here.
     */
    private void updateControlButtons(final boolean isPlaying) {
        final boolean isThisPlaylist = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or, before the menu exists,
     * sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            start = false;
        }
        this.startProgressWhenReady = start;
    }

    /**
     * Collapses the progress view when the item exists and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time and enables it only while the service holds this playlist.
     * With a prepared track it takes the duration as maximum and shows position and total time, a
     * position or duration of -1 showing 0:00. Playback starts the one-second updates. User drags
     * seek the service only for this playlist, while the time label follows the thumb either way.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    String time;
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTimeText(time);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Each call starts one more update chain, since progressUpdater reposts
                        // itself while playback continues.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio302112.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });
                this.updateControlButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private boolean blinkOn = false;

    // Toggles the current time label on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn, alternating the time label between visible and invisible;
        // nothing happens while the view has not been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinkingCurrentTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so blinking never leaves it hidden; without a cached
     * time view the timer is left running.
     */
    private void stopBlinkingCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isVerbose() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isDebugMode() {
        return false;
    }

    /**
     * Polls the service once a second: position -1 shows 0:00, and the chain ends once playback
     * stops or the seek bar reference is gone, which onStop arranges by nulling it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isVerbose();
            }
        }
    };

    /**
     * A color of -1 means the theme decides: themeColor is the primary color of the toolbar theme,
     * when one is set. accentColor is the theme's inactive variant of themeColor, or themeColor
     * itself without a toolbar theme. Transport buttons and time labels take themeColor and the
     * mode indicators take accentColor, until updateShuffleIndicator and updateRepeatIndicator
     * recolor the indicators by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(themeColor);
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) current.setTextColor(themeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(themeColor);
    }

    /**
     * Publishes an empty descriptor carrying the id, stored modes and class name as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or an expanding error, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio302112_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302112/playlist_785424_703316_302112";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio302112_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302112_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302112_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302112_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302112_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302112_playlist.json");
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls swap the playlist into the existing adapter. The list then scrolls to the saved
     * listIndex. A pending auto-play starts track 0 when the service is stopped, or paused on
     * another playlist, because && binds tighter than ||; for example, a service paused on this
     * list is left paused.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302112));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position lives separately in
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and an unknown stored name makes Enum.valueOf throw. mode
     * stays null only when no preferences object is returned, and only then do the playlist, the
     * service and finally OFF supply the value.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) { mode = playlist.repeatMode; }
            else if (audioService != null) { mode = audioService.getRepeatMode(); }
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) { mode = playlist.shuffleMode; }
            else if (audioService != null) { mode = audioService.getShuffleMode(); }
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the toolbar title
        this.setToolbarTitle(R.string.Audio302112_activity_title);
        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If the stub gives no view, it is hidden so the layout keeps no empty space for the
            // controls.
            if (controlsView == null) controlsStub.setVisibility(View.GONE);
        }
        // Set up playback controls
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);
        // Set up the list
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultId(this);
        }
        boolean fromConfigChange = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog or a pending fetch in the saved state marks a recreation; the load then
            // uses a maximum age of 0 instead of a day.
            fromConfigChange = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) fromConfigChange = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is always off at creation, so neither service connection nor refreshAdapter
        // starts a track on its own.
        autoPlayPending = false;
        // Load the playlist
        if (!Audio302112_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether we need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio302112_track_types, R.array.Audio302112_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && ! fromConfigChange) maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302112/playlist_785424_703316_302112";
                expander = expander.withResources(this, R.array.Audio302112_track_files, R.array.Audio302112_track_titles, R.array.Audio302112_track_descriptions, R.array.Audio302112_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept; a fresh start recomputes them so the
            // refresh action matches the playlist type.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio302112_track_types, R.array.Audio302112_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress; a load in flight does not.
            if (Audio302112_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Handle device volume rocker
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio302112TrackDownloadListener streamListener = new Audio302112TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A rejected stream uri skips the network and shows the dialog with the empty
                    // result, so only the item's own title and description appear.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                Audio302112TrackInfoLoadedCallback fileListener = new Audio302112TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "tracks" and
                        // uri "a.mp3" give "tracks/a.mp3", while a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio302112TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(fileListener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Audio302112TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refreshAdapter can scroll back to
        // it.
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen only expandable playlists are refreshed: an expanded
        // status expands again, a saved status reloads with the one-day limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302112_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops a fetch from reaching showTrackInfo after the activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save info track dialog state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the action and
            // PLAYER_TYPE 0 travel with the binding intent.
            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create an intent filter so we can register a listener to receive messages from the playback service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save state
        if (playlistExpandable && !Audio302112_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        if (serviceStarted) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands a freshly loaded or expanded list to the playback service without losing its place.
     * When the service holds another instance of the same playlist, the current index is carried
     * across. The service's own index is kept if the new list holds the item being played there.
     * Otherwise the new list is searched for that item, first as an item and then by its uri. If
     * the service holds an unrelated playlist, it is left alone.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // Index carrying is done only when the service's list is not the activity's
                // current list; a service list unrelated to the new one is not replaced at all.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Keep the currently playing track selected in the new list
                    int index = serviceList.getCurrentIndex();
                    // For example, if the service is on index 3 and the new list holds the same
                    // item at index 3, index 3 is kept; otherwise the item is looked up in the new
                    // list, first as an item and then by uri, and a search that finds nothing
                    // leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // status.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives results from Audio302112_PlaylistManager. LOADED and EXPANDED both install the new
     * list, sync it into the service and refresh the adapter and indicators; LOADED also saves the
     * list back and rebinds the seek bar, and EXPANDED ends the refresh progress. NOT_LOADED falls
     * back to expanding, and an expanding error also ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is missing or playing a different playlist
                boolean samePlaylist = true;
                // Checked against the old list, before it is replaced below. A service with no
                // playlist still counts as the same, and samePlaylist can be true only when a
                // service is bound, which the setPlaylist call further down relies on.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist newList = Audio302112_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The stored modes override whatever the loaded file held, so the screen keeps
                    // the user's current choices.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isProgressEnabled();
                    bindSeekBar();
                    isVerbose();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkingCurrentTime();
                    }
                    isDebugMode();
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is missing or playing a different playlist
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist newList = Audio302112_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isDebugMode();
                }
                Audio302112.this.hideRefreshAction();
            } else if ("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes Enum.valueOf throw.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh indicator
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
     * The manager reads the playlist from its static current-playlist slot, so it is published
     * before the SAVE request; the file name matches the one startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302112.PlaylistManager.action.SAVE", null, this, Audio302112_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302112_playlist.json");
        Audio302112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
    /**
     * Hands a track to SetRingtoneService after checks in this order: external storage is mounted,
     * a playlist exists, the index gives an item, the item is not a live stream, and a ringtone
     * needs a phone radio. Each failure shows its own toast instead. Type must be a
     * RingtoneManager type, since getSoundTypeName throws for anything else.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Sets the local current index, then reads the item from the adapter rather than from the
     * playlist, so nothing plays until the adapter exists. With an item and a bound service it
     * hands over the playlist with auto-start off and sends a play intent carrying the index.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes the next title update look the view up again.
            this.trackTitleView = null;
            // The play intent has already started the service. Binding here covers the case where
            // the activity is not yet bound.
            if (!serviceBound) {
                serviceStarted = true;
                this.bindService(playIntent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.bindSeekBar();
            }
        }
    }

}
