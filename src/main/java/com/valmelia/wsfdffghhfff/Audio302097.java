/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService: play, pause, stop, previous and next go out as
 * action intents, and seeks are direct calls. onStart binds the playback and cache services and
 * registers receivers for service state, ringtone results and playlist-manager broadcasts; onStop
 * undoes all of this and may ask the playlist manager to save the list. Expandable playlists are
 * loaded or expanded in the background by Audio302097_PlaylistManager, and its broadcasts replace
 * currentPlaylist, hand it to the service and rebuild the adapter. Context-menu actions set
 * ringtones through a chain of permission checks, share tracks, fetch track info into dialogs and
 * manage cached downloads.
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

public class Audio302097 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;

    /**
     * Background pass that reconciles cache entries with the files on disk. onStop cancels it with
     * interruption and drops the reference, so a stopped activity does not keep a running pass.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by all instances. isParentReachable passes it this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Raw AsyncTask. doInBackground returns a Boolean that says whether any cache entry was
     * rewritten, and onPostExecute then refreshes the list adapter on the UI thread. It reads the
     * outer activity's playlist, cache service and audio service through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it without a null check.
         */
        Audio302097 activity;

        /**
         * Run a background thread that synchronizes the cached files with
         * stored download information in the audio cache service.
         */
        @Override
        protected final Object doInBackground(final Object[] voids)
        {
            // Set to true whenever a downloaded flag or a status is rewritten. The adapter is
            // refreshed only in that case, so an unchanged pass costs no redraw.
            boolean changed = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result stays false.
            if (activity.currentPlaylist != null &&
                    activity.cacheService != null)
            {
                // Both flags are read once at the start of the pass. A change in network or
                // storage state during the loop is not seen until the next run.
                final boolean enableKeepFiles = NetworkUtils.isCacheAvailable();
                final boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // With a bound audio service, entries are also matched against the service's
                // current item to set PLAYING, STREAMING, PAUSED or STOPPED. Without the service,
                // only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    /**
                     * Indicates if the current playlist is the one that the
                     * service is using.
                     */
                    final boolean playlistsMatch =
                            activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    /**
                     * If the playlist used by the activity and the service
                     * match, run through the playlist to update the service's
                     * cache.
                     */
                    final AudioItem currentServiceItem = playlistsMatch ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends the
                    // pass early and leaves the later items untouched for this run.
                    final int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity
                                .currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            // When the playlists don't match, the comparison is against
                            // AudioItem.empty() rather than the service's item. playlistsMatch is
                            // also checked wherever isCurrentItem is used.
                            final boolean isCurrentItem =
                                    item.matches(currentServiceItem);

                            // If item exists in the cache service, make sure
                            // it is marked downloaded if file exists.
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                // Only entries already marked downloaded are checked against the
                                // disk. Their flag is cleared when cache keeping is off or when
                                // the file at getFilePath(uri) is gone.
                                if (cacheItem.downloaded)
                                {
                                    // Check if file exists.
                                    final boolean hasFile = enableKeepFiles &&
                                            activity.cacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            (new File(
                                                    activity.cacheService
                                                            .getFilePath(uri))
                                                    .exists());

                                    // If item should have a downloaded file
                                    // but doesn't, or shouldn't have one
                                    // but does, mark changed and save change.
                                    if (!hasFile)
                                    {
                                        // Clearing the flag makes the row show the track as not
                                        // downloaded. When enableKeepFiles is false, hasFile is
                                        // false for every entry, so every downloaded entry in the
                                        // playlist is cleared in the same pass.
                                        activity.cacheService.setDownloaded(uri,
                                                false);
                                        changed = true;
                                    }
                                }

                                // The download state chooses the next step: QUEUED entries start
                                // downloading when that is allowed, and stale PLAYING or STREAMING
                                // entries are stopped.
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry goes to the cache service only if auto-download
                                // is allowed and the item is cacheable and not a live stream. The
                                // call uses the same arguments as the plain Download context-menu
                                // action.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream())
                                    {
                                        activity.cacheService
                                                .download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistsMatch || !isCurrentItem))
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item in this same playlist is reset to
                                    // STOPPED. For example, the previous track is reset once the
                                    // service has moved on to the next one.
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item takes its status from the live player.
                            // Playing gives STREAMING or PLAYING depending on isStreaming, and
                            // paused gives PAUSED. A stopped service leaves the entry's status as
                            // it was.
                            if (playlistsMatch && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService
                                            .setStatus(uri,
                                                    activity.audioService
                                                            .isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    /**
                     * Service isn't started, so just clear any downloaded
                     * files.
                     */
                    final int size = activity.currentPlaylist.size();
                    // With no audio service, statuses are left alone and only the downloaded flags
                    // are reconciled, using the same file test as above.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        final AudioItem item = activity
                                .currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;

                            // If item exists in the cache service, make sure
                            // it is marked downloaded if file exists.
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Check if file exists.
                                    final boolean hasFile =
                                            enableKeepFiles &&
                                    activity.cacheService != null &&
                                    uri != null && uri.length() > 0
                                    && (new File(
                                    activity.cacheService
                                    .getFilePath(uri))
                                    .exists());

                                    /**
                                     * If item should have a downloaded file
                                     * but doesn't, or shouldn't have one
                                     * but does, mark changed and save change.
                                     */
                                    if (!hasFile)
                                    {
                                        activity.cacheService
                                                .setDownloaded(uri,
                                                false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                final AudioCacheService service = activity.cacheService;
            }


            // The flag is boxed so onPostExecute can cast the raw Object result back to Boolean.
            return new Boolean(changed);
        }

        /**
         * Left empty. A cancelled task gets onCancelled instead of onPostExecute, so a cancelled
         * pass never refreshes the adapter.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The adapter is notified only when the pass was not cancelled,
         * something changed, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(final Object o)
        {
            final Boolean changed = (Boolean) o;
            if (!isCancelled() && changed &&
                    activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tells the base activity that this screen does not take over the window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds share text for one item. It starts with the title, adds a parenthesised list of
     * whichever of artist, album and year are non-empty, joined by ", ", and then adds the uri
     * when the item is shareable. For example, title "Song", artist "A", year "1999" and shareable
     * uri "u" give "Song (A, 1999) u" before the listening_to format is applied. A null item gives
     * "".
     */
    private String buildListeningText(final AudioItem item)
    {
        String trackName = "";

        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                trackName = title;

                final String artistText = item.artist;
                final String albumText = item.album;
                final String yearText = item.year;

                final boolean hasArtist = artistText != null &&
                        artistText.length() > 0;
                final boolean hasAlbum = albumText != null &&
                        albumText.length() > 0;
                final boolean hasYear = yearText != null &&
                        yearText.length() > 0;

                // The optional parts keep the order artist, album, year. Each nested branch covers
                // the combinations that begin with that part, so album "B" alone gives " (B)" and
                // artist plus year gives " (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";
                    if (hasArtist)
                    {
                        trackName += artistText;
                        if (hasAlbum)
                        {
                            trackName += ", " + albumText;
                        }
                        if (hasYear)
                        {
                            trackName += ", " + yearText;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackName += albumText;
                        if (hasYear)
                        {
                            trackName += ", " + yearText;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += yearText;
                    }

                    trackName += ")";
                }

                // A shareable item gets its uri appended after a single space.
                if (item.isShareable())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else
            {
                // Without a title, the raw uri is used whether or not the item is shareable, and
                // no parenthesis is added. An item with neither a title nor a uri gives an empty
                // string.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackName = item.uri;
                }
            }
        }

        // A non-empty name is passed through the listening_to format. An empty name gives an
        // empty result, so callers can fall back to the station name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Supplies the base activity with a list of class names, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * After the base class's own delayed work, loads a content ad into the contentAdLayout
     * container. onCreate makes the same call during creation.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so they follow changes made with the indicator buttons. For shuffle, SEQUENTIAL
     * maps to off and any other mode maps to on. For repeat, OFF, ONE_TRACK and ALL_TRACKS map to
     * off, single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem menuItem = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        shuffleSubMenu.findItem(R.id.shuffle_mode_off) :
                        shuffleSubMenu.findItem(R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry, so a mode the switch does not list still leaves the off
                // entry checked.
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem menuItem = repeatSubMenu.findItem(resId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers may only pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(final int type)
    {
        int resId = -1;
        switch (type)
        {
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
     * Hands one playlist track to SetRingtoneService as the ringtone, notification or alarm sound.
     * It checks in order that external storage is mounted, a playlist exists, the index is valid
     * and gives an item, the item is not a live stream, and a ringtone is not being set on a
     * device without phone hardware. Each failed check shows a long toast and starts nothing.
     */
    private void setSound(final int trackIndex, final int type)
    {
        /**
         * Check if external storage is available.
         */
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            /**
             * Start service to set the sound.
             */
            AudioItem item = null;
            if (currentPlaylist != null)
            {
                // An out-of-range index leaves item null and falls through to the
                // could-not-get-item toast without calling getItem.
                if (currentPlaylist.isValidIndex(trackIndex))
                {
                    item = currentPlaylist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        final Toast t = Toast
                                .makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                        Toast.LENGTH_LONG);
                        t.show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones need telephony. hasPhone is false only when the device reports
                        // PHONE_TYPE_NONE, and the context menu applies the same test before
                        // offering the ringtone entry.
                        final Toast t = Toast
                                .makeText(this,
                                        R.string
                                                .unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG);
                        t.show();
                    }
                    else
                    {
                        // The three extras are all the service receives: the item, the playlist's
                        // folder and the RingtoneManager type. SetRingtoneReceiver is registered
                        // for the service's RINGTONE_SET and ERROR actions.
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);

                        intent.putExtra(
                                "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else
                {
                    final Toast t = Toast
                            .makeText(this,
                                    R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                    t.show();
                }
            }
            else
            {
                final Toast t = Toast
                        .makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                t.show();
            }
        }
        else
        {
            final Toast t = Toast
                    .makeText(this, getString(R.string
                            .unable_to_set_no_external_storage, getTypeLabel(type)),
                            Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Stores the request code and track first, because the rationale dialog and
     * onRequestPermissionsResult read them back later. If WRITE_EXTERNAL_STORAGE is already
     * granted, it calls setSound at once for the matching type and clears the pending pair.
     * Otherwise it asks for the permission, showing the rationale dialog first when the platform
     * says one is due. The code also names the sound kind: 1 for ringtone, 2 for notification, 3
     * for alarm.
     */
    private void checkSavePermission(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system request is made only after the user presses OK
            // in the dialog. The negative button, any other button, or cancelling the dialog
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.
                                    file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the permission request
                                        // code, so onRequestPermissionsResult can choose the sound
                                        // type from it.
                                        ActivityCompat.requestPermissions(Audio302097.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // With no rationale due, the request goes out at once with the sound code, and the
                // pending pair stays set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A code other than the three sound requests does nothing here, but the pending pair
            // is still cleared afterwards.
            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSION:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package, after storing the
     * chosen sound and track in the pending pair. OK launches the screen for
     * REQUEST_SETTINGS_PERMISSION, and onActivityResult then resumes with checkSavePermission if
     * access was granted. The negative button, any other button, or cancelling clears the pending
     * pair, which ends the request.
     */
    private void requestWriteSettings(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse(
                                        "package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(intent,
                                        REQUEST_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A tap on a row with a negative index is ignored. Any other index goes to playTrack, which
     * starts playback only if the adapter returns an item at that index.
     */
    @Override
    public void onItemClick(final int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu, only for a valid index. Each entry uses the track index as its item
     * id and a MENU_GROUP constant as its group, and onContextItemSelected decodes both. A null
     * item gets a generic header and no track-info entry but keeps the ringtone, notification,
     * alarm and share entries.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int trackIndex)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex))
        {
            final AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, which matches the check setSound makes
            // before starting the service.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group and takes the track from the item id, which onCreateContextMenu
     * set to the row index. Each group handled here returns true even when a guard skips the
     * action. Only an id of -1 and unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected (
            final MenuItem item)
    {
        /**
         * Get the playlist track for the item from the context menu.
         */
        final int trackIndex = item.getItemId();
        // An item id of -1 carries no track, so it is passed to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        /**
         * Take action depending on which context menu item was chosen.
         */
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Ringtone, notification and alarm share one flow. Without system write-settings
            // access, the user is first sent to grant it. Only then does checkSavePermission check
            // storage permission and call setSound with the matching type.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (hasWriteSettingsPermission())
                    {
                        checkSavePermission(REQUEST_RINGTONE_PERMISSION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION,
                                trackIndex);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (hasWriteSettingsPermission())
                    {
                        checkSavePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION,
                                trackIndex);
                    }
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (hasWriteSettingsPermission())
                    {
                        checkSavePermission(REQUEST_ALARM_SOUND_PERMISSION,
                                trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION,
                                trackIndex);
                    }
                }
                return true;

            // Share builds its text with buildListeningText for the chosen row. A missing playlist
            // or a missing item shows an error toast instead, and in that case no intent is
            // started.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (currentPlaylist != null)
                    {
                        final AudioItem currentItem =
                                currentPlaylist.getItem(trackIndex);
                        if (currentItem != null)
                        {
                            String trackName =
                                    buildListeningText(currentItem);
                            // An item with neither a title nor a uri gives empty text. It is
                            // replaced by the listening_to string formatted with the station name
                            // from StationNames for stationId.
                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }

                            // Create the intent and start the chooser.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            final Toast t = Toast
                                    .makeText(this,
                                            R.string
                                                    .error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                    else
                    {
                        final Toast t = Toast
                                .makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG);
                        t.show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ID:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this screen's playlist is the one the service plays and
            // the row is its current track. startIndex is reset to 0 and auto-start is turned off
            // before the action intent is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService
                            .getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;

            // Stores the item in trackInfoItem and shows the progress dialog. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO then starts the fetch task for that stored item.
            case MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null)
                {
                    final AudioItem currentItem =
                            currentPlaylist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        currentItem.type.isLiveStream();
                        trackInfoItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Resets saved progress to 0 for the row's uri. For the service's current track it
            // also seeks the player to 0. For any other row only the cache entry changes, which
            // needs the cache service. The list is refreshed only when something was reset.
            case MENU_GROUP_RESET:
                if (audioService != null &&
                        currentPlaylist != null)
                {
                    boolean reset = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        reset = true;

                        if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(trackIndex),
                                    0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getUri(trackIndex),
                                0);
                        reset = true;
                    }

                    if (reset)
                    {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Live streams and items that cannot be cached are skipped. With the cache service
            // bound, the download starts through it directly. Otherwise a DOWNLOAD intent with
            // FROM_URI and AUTOPLAY set to true starts AudioCacheService, so the request does not
            // depend on the binding.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null)
                {
                    final AudioItem currentItem =
                            currentPlaylist.getItem(trackIndex);
                    if (currentItem != null &&
                            currentItem.isCacheable() &&
                            !currentItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(currentItem.uri,
                                    false, true);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    currentItem.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
                                    true);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same path as download-and-play, but autoplay is off both in the direct call's last
            // argument and in the AUTOPLAY extra.
            case MENU_GROUP_DOWNLOAD:
                if (currentPlaylist != null)
                {
                    final AudioItem currentItem =
                            currentPlaylist.getItem(trackIndex);
                    if (currentItem != null &&
                            currentItem.isCacheable() &&
                            !currentItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(currentItem.uri,
                                    false, false);
                            return true;
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    currentItem.uri);
                            downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service. Without it, the choice is consumed and
            // nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (currentPlaylist != null &&
                        cacheService != null)
                {
                    final AudioItem currentItem =
                            currentPlaylist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        cacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                return true;

            // When the cache service is not bound, deletion falls back to a DELETE intent that
            // carries FROM_URI.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (currentPlaylist != null)
                {
                    final AudioItem currentItem =
                            currentPlaylist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(currentItem.uri);
                            return true;
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent(
                                    "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI",
                                    currentItem.uri);

                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Sets up the controls and the list, restores dialog and playlist flags from the bundle, then
     * gets a playlist in one of three ways. It starts a load through the playlist manager for an
     * expandable list, builds a fixed list from the track resource arrays at once, or, when the
     * manager is already busy, waits for its broadcast. Colours are applied last with -1, so
     * applyColors reads them from the toolbar theme.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio302097_activity_title);

        // The music controls layout is inflated into the ViewStub. If inflation returns no view,
        // the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached. Each control uses this activity as its
        // click listener, so onClick dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used here and in several later methods without a null check, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station was chosen. The default station id is used for the share-text
        // fallbacks.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if a track-info dialog was showing or a fetch was in
        // flight. In either case the playlist load below uses a max age of 0 instead of the
        // one-day limit.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_URL_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved status line is shown at once, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_ANIMATION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(USE_PLAYLIST_MANAGER_KEY);
        }
        else
        {
            restoringTrackInfo = false;
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent.
        // PlaylistManagerReceiver installs the list when the manager broadcasts its result.
        if (!Audio302097_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302097_track_types,
                    R.array.Audio302097_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // For example, a fresh start loads with PLAYLIST_MAX_AGE_MILLIS, which is 86400000
                // ms or one day. A restart with the info dialog open loads with 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and is shown immediately through
                // setupAdapter.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio302097_track_files,
                        R.array.Audio302097_track_titles,
                        R.array.Audio302097_track_descriptions,
                        R.array.Audio302097_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            // Without a saved bundle, the expandable and refresh flags are recomputed from the
            // resources. With a bundle, the restored values stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302097_track_types,
                        R.array.Audio302097_track_files);
            }

            // Only an expansion in progress restarts the refresh spinner. A load in progress does
            // not.
            if (Audio302097_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Routes control buttons by view id. Play always gives currentPlaylist to the service and
     * starts from its current index, or 0 without a list. Prev and next go through the service
     * only when it plays this playlist; otherwise they move this list's current index and refresh
     * the rows. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 is also the value sent when onStart binds the service.
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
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
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. The refresh
     * item is stored in refreshItem so startRefreshAnimation can expand it. If an expansion
     * started before the menu existed, startProgressWhenReady is set and the spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu)
    {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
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

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles menu choices, and anything not marked handled goes to the base class. The shuffle
     * choices set the mode but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh first saves the list position, then asks the playlist manager to rebuild the
            // list from the resource arrays.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // Share uses the service's now-playing text unless it equals the no_track placeholder,
            // then adds the current item's uri when it is shareable. Without a prepared service,
            // it builds the text from this list's current item. Empty text falls back to the
            // station name. For example, now-playing "X" with shareable uri "u" gives
            // listening_to("X") followed by " u".
            case R.id.share:
            {
                String trackName = "";
                if (audioService != null && audioService.isPrepared())
                {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (trackName.length() > 0)
                        {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    trackName = buildListeningText(currentPlaylist.getCurrentItem());
                }

                final String shareText = trackName.length() == 0 ?
                        getString(R.string.listening_to,
                                StationNames.getName(this, stationId)) :
                        trackName;

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a sound
     * request is pending, the storage check resumes with the saved code and track. If access is
     * still missing, the pending request is dropped. Other request codes go straight to the base
     * class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_SETTINGS_PERMISSION)
        {
            if (hasWriteSettingsPermission())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the three sound codes, setSound runs with the parked track only when the first result is
     * granted. The pending pair is cleared afterwards in every case, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and reads the manager's
     * saved status. EXPANDED starts a fresh expansion, and SAVED starts a load with the one-day
     * max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio302097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * A background of -1 means no colour, so the controls keep their current background. The
     * foreground colour still goes to applyColors, where -1 means the colour is taken from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(foregroundColor);
    }

    /**
     * Sets the list's current index. Then, if the adapter has an item at that index and the
     * service is bound, it gives the service this playlist and sends a play intent with
     * TRACK_INDEX. The current index changes even when playback is not started.
     */
    private void playTrack(final int trackIndex)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null &&
                audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so setupSeekBar looks up the title view again and fills it from the
            // service's now-playing text.
            trackTitleView = null;

            // If the playback connection is not bound yet, it binds with the same intent and
            // returns. The connection callback then calls setupSeekBar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            setupSeekBar();
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in currentPlaylist, then scrolls
     * to the position saveState stored under listIndex, or 0 if none. A pending auto-play starts
     * track 0 only under the condition below, and the flag is cleared whether or not it played.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio302097));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore the saved list position.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            final int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (autoPlayPending && currentPlaylist != null && audioService != null)
        {
            final boolean playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: the service is stopped, or it is paused on
            // a different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks Audio302097_PlaylistManager to load PLAYLIST_FILENAME with the given max age.
     * PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.LOAD",
                null, this, Audio302097_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a template playlist in the manager's static slot. It carries the id, the current
     * modes and the class name but no resource arrays. It then sends EXPAND with the four array
     * ids and the file name, asking the manager to save after expanding. The spinner starts now
     * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio302097_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio302097_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio302097_track_files);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio302097_track_titles);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio302097_track_descriptions);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio302097_track_types);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * service's current track and playback state where the playlists match.
     */
    private void syncServicePlaylist(final Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // If the service's list does not match the activity's current list but is the same
                // list as the new one, the service's current track is carried into the new list. A
                // service playing some other list triggers the early return, and the service is
                // left untouched.
                if (!servicePlaylist.matches(currentPlaylist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the new playlist has the service's
                    // current item there. Otherwise the item is looked up in the new playlist,
                    // first by item and then by uri.
                    if (index == -1 ||
                            !AudioItem.areSame(playlist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // For example, the service is on item X at index 4, and the new list
                            // holds another item at 4 and X at 2. indexOf then finds 2, and the
                            // new list's current index becomes 2. If X is found neither by item
                            // nor by uri, the index stays -1 and the current index is not changed.
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a list, including when the
                // lists already match.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached unless the early return fired. A service with no list simply receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes currentPlaylist in the manager's static slot and asks the manager to save it to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.action.SAVE", null,
                this, Audio302097_PlaylistManager.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio302097_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Saving is skipped for fixed lists, and also while the manager is already saving or
     * expanding, so onStop does not queue a second write.
     */
    private boolean needsToSavePlaylist()
    {
        return playlistExpandable && !Audio302097_PlaylistManager
                .isSavingOrExpanding(this);
    }

    /**
     * Saves the list position and playback state when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveState();

        // Clear state flag set in onRetainCustomNonConfigurationInstance().
        retaining = false;
    }

    /**
     * Stores the first fully visible row under listIndex in the activity's own preferences. The
     * layout manager returns -1 when no row is fully visible, and that is stored as 0. With a
     * playlist, it also stores the playback state name and the current index. commit writes
     * synchronously, so the values are on disk before the caller continues.
     */
    private void saveState()
    {
        if (layoutManager != null)
        {
            // Get the current list position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            // Save the list position and playback state.
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (currentPlaylist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist
                                .playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY,
                                currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that saveState writes to.
     */
    private SharedPreferences getSettings()
    {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored mode and defaults to OFF when none was saved. Enum.valueOf throws on an
     * unknown name instead of returning null, so the playlist, service and OFF fallbacks below run
     * only if getSettings returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences settings = getSettings();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString(REPEAT_MODE_KEY, Playlist.RepeatMode
                            .OFF.name()));
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator and persists the
     * name. A null or empty message skips the toast, which is how the options-menu path calls it.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences settings = getSettings();
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE_KEY with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences settings = getSettings();
        Playlist.ShuffleMode mode = null;

        if (settings != null)
        {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_KEY,
                    Playlist
                            .ShuffleMode
                            .SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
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

    /**
     * Sets the mode on both this list and the service's list and reshuffles them when switching to
     * SHUFFLE. It then updates the indicator, persists the mode and shows the optional feedback
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String feedback)
    {
        if (currentPlaylist != null)
        {
            /**
             * Update the playlist with the new shuffle mode.
             */
            currentPlaylist.shuffleMode = mode;

            /**
             * Shuffle the current playlist if in shuffle mode.
             */
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        final Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (audioServicePlaylist != null)
        {
            /**
             * Update the playlist with the new shuffle mode.
             */
            audioServicePlaylist.shuffleMode = mode;

            /**
             * Shuffle the service's playlist if it is not the same
             * playlist as the playlist used by the activity.
             */
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ?
                            !audioServicePlaylist.hasSameOrder(currentPlaylist) :
                            true))
            {
                // The order test runs after currentPlaylist has already been reshuffled above, so
                // a service list that reports the same order as the new local order is not
                // shuffled a second time.
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences settings = getSettings();
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    /**
     * Refreshes both indicator icons from the stored modes. It is called after a playlist arrives
     * and when the service connects.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when a service reference exists and it holds the same list as this screen, as judged by
     * isSameAs. Prev, next, seeking, the play/pause toggle and the service receiver all use it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && currentPlaylist != null &&
        currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) there is no separate grant, so access counts as given.
     * From that level on, it asks Settings.System.canWrite.
     */
    private boolean hasWriteSettingsPermission()
    {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Assumes a phone when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private boolean hasCachedFile(final String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built. The
     * flag is also saved in the instance state.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action and clears the pending flag, so a later menu build does not
     * restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Makes the time label visible again, because the blink runnable may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then sets the bar and the time label to
     * zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also stores the text in statusText, which is saved in the instance state and compared
     * against no_track by the service receiver.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the view on first use. A missing view is skipped silently.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Creates the two track-info dialogs. Managed dialogs are created once and reused, and
     * onPrepareDialog runs before each showing, so the content is filled in there.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption,
                // forgets the item, and removes the dialog so the next showDialog builds it again.
                progressDialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (backgroundTask != null)
                        {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find its
                // text fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dlg, final int which) {
                                        // Both ways of closing the dialog clear showingTrackInfo,
                                        // so the dialog is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the title and shows each of artist, album, year, stream status
     * and description, with its heading and divider, only when its text is non-empty. For
     * DIALOG_GETTING_TRACK_INFO, starts the background task that fetches info for trackInfoItem.
     * The task's listener later calls back into this activity.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id
                            .title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id
                            .artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistInfo = (TextView) trackInfoView.findViewById(R.id
                            .artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistInfo != null)
                        {
                            artistInfo.setText(trackInfoArtist);
                            artistInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistInfo != null)
                        {
                            artistInfo.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumInfo = (TextView) trackInfoView.findViewById(R.id
                            .album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumInfo != null)
                        {
                            albumInfo.setText(trackInfoAlbum);
                            albumInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumInfo != null)
                        {
                            albumInfo.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearInfo = (TextView) trackInfoView.findViewById(R.id
                            .year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearInfo != null)
                        {
                            yearInfo.setText(trackInfoYear);
                            yearInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearInfo != null)
                        {
                            yearInfo.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id
                            .shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastInfo != null)
                        {
                            shoutcastInfo.setText(trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastInfo != null)
                        {
                            shoutcastInfo.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id
                            .description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id
                            .description_line);
                    TextView descriptionInfo = (TextView) trackInfoView.findViewById(R
                            .id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionInfo != null)
                        {
                            descriptionInfo.setText(trackInfoDescription);
                            descriptionInfo.setVisibility(View.VISIBLE);

                            /**
                             * Scroll text to previous y-scroll position.
                             */
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out.
                                // Scrolling at once could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionInfo != null)
                        {
                            descriptionInfo.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata by uri, unless isNewUrl rejects the uri
                // because it is null or equals lastBadHtml. In that case the info dialog is shown
                // at once from the item alone.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewUrl(item.uri))
                        {
                            trackInfoItem = item;
                            final Audio302097TrackDownloadListener listener =
                                    new Audio302097TrackDownloadListener(this, item);
                            final MetadataFetchTask task =
                                    new MetadataFetchTask(listener);
                            backgroundTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // DownloadResult.empty() makes showTrackInfo use only the item's title
                            // and description.
                            showTrackInfoOnMain(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // Other items are read from a bundled asset file when isAsset is true, and
                        // from the uri by a remote task otherwise. Both report to the same loaded
                        // callback.
                        trackInfoItem = item;
                        final Audio302097TrackInfoLoadedCallback listener =
                                new Audio302097TrackInfoLoadedCallback(this, item);
                        // currentPlaylist can still be null here while a restored list loads,
                        // and then no folder is prefixed.
                        if (item.isAsset())
                        {
                            final AssetInfoTask task =
                                    new AssetInfoTask(listener);
                            backgroundTask = task;
                            try
                            {
                                String path = item.uri;
                                final String folder = currentPlaylist != null ?
                                        currentPlaylist.folder : null;

                                // A non-empty playlist folder is prefixed to the path. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    path =
                                            folder + "/" + path;
                                }

                                task.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(path)});
                            }
                            catch (final IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // Audio302097TrackInfoFallback is posted to the handler instead of
                                // running a task.
                                e.printStackTrace();
                                backgroundTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio302097TrackInfoFallback(
                                            this, item));
                                }
                            }
                        }
                        else
                        {
                            final RemoteInfoTask task =
                                    new RemoteInfoTask(listener);
                            backgroundTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, an error task is posted to the handler instead.
                    if (handler != null)
                    {
                        handler.post(new Audio302097TrackInfoErrorTask(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for null and for the uri stored in lastBadHtml, so that uri is not fetched again.
     */
    private boolean isNewUrl(final String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the track-info fields from the item and an optional metadata result. With a real
     * result, the song title goes below the item title after a blank line, and the stream field
     * lists online or offline status, current and unique listeners, peak, max and bitrate, one per
     * line. Artist, album and year are always cleared, and the description always comes from the
     * item.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        final String newLine = System.getProperty("line.separator");

        // The comparison is by reference to the shared empty result, so only that exact instance
        // counts as having no metadata.
        if (result != null && result != DownloadResult.empty())
        {
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine +
                            result.getSongTitle() :
                    item.title;

            // A non-zero status selects the online text, and zero selects offline.
            trackInfoShoutcast =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

            trackInfoShoutcast += newLine +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result
                                    .uniqueListeners);

            trackInfoShoutcast += newLine +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners);

            trackInfoShoutcast += newLine +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners);

            trackInfoShoutcast += newLine +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";

        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch listeners. It clears the task state at once, then posts to the handler
     * to swap the progress dialog for the info dialog, with the scroll position reset to 0.
     * Nothing is shown if the handler is null.
     */
    void showTrackInfoOnMain(final AudioItem item, final DownloadResult result)
    {
        backgroundTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the shown message instead of stacking new
     * toasts.
     */
    void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track-info dialog content. It is saved in onSaveInstanceState and read back in onCreate, so
     * the dialog keeps its text across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending, and onCreate
     * treats a restored value as a reason to load the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;

    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask backgroundTask;
    /**
     * Declared volatile, so a write from one thread is seen by others. isNewUrl compares uris
     * against it, and it is carried through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog should be showing. OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Active modes
     * end up tinted with activeTint and OFF with inactiveTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView repeatView = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            int color = 0;

            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = activeTint;
                    break;

                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveTint. SHUFFLE keeps the current icon and only
     * switches the tint to activeTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleView = (ImageButton)
                findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            int color = 0;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                    color = activeTint;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works out activeTint and inactiveTint and tints every player control. An accentColor of -1
     * means the primary colour of the toolbar theme is used, and if that theme attribute is
     * missing, activeTint keeps its previous value. inactiveTint is derived from activeTint
     * through the toolbar theme, or equals activeTint without one. Shuffle and repeat start in
     * inactiveTint here, and updateIndicators later sets their real state.
     */
    private void applyColors(int accentColor)
    {
        int resId;
        if (accentColor == -1)
        {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, resId));

                activeTint = accentColor;
            }
        }
        else
        {
            activeTint = accentColor;
        }

        inactiveTint = activeTint;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, resId), activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(activeTint);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(activeTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)
                findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)
                findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Starting tints, used until applyColors runs at the end of onCreate.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    private Toast toast = null;

    /**
     * One listener serves both buttons, so it must switch on which. Dismissing by back or by
     * touching outside goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener
                                              clickListener,
                                      final DialogInterface.OnCancelListener
                                              cancelListener)
    {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Enables the seek bar only when the bound service plays this playlist. If the player is
     * prepared, it sets the maximum to the duration, shows position and duration (0:00 for -1),
     * and schedules progressRunnable one second later while playing. Otherwise the bar is
     * disabled.
     */
    private void setupSeekBar()
    {
        /**
         * Configure the seek bar.
         */
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String posText = null;

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);

                    int duration = audioService.getDuration();
                    String durationText = null;

                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);

                    if (audioService.isPlaying())
                    {
                        // progressRunnable reposts itself every second while playing, so this
                        // single post starts the update loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress, final boolean fromUser) {
                        // Only user drags seek the player, so setProgress calls from the receiver
                        // or the runnable do not feed back into the service.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            final String posText = TimeFormatter.format(progress);

                            setCurrentTime(posText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track-info state, the pending fetch item, the refresh and playlist flags and the
     * status text, and onCreate reads the same keys back. The scroll offset is written only while
     * the info dialog is showing, and onCreate reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_URL_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoList = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoList != null)
            {
                trackInfoScrollY = trackInfoList.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);

        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_ANIMATION_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(USE_PLAYLIST_MANAGER_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the layout the base activity inflates. onCreate needs it to contain the recycler
     * view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The analytics type and title are reported to the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio302097_activity_title);
    }

    /**
     * Evaluates to "audio_event": "Audio" in lower case plus the suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Override onStart() to bind the playback service and register the
     * broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending. onStop clears both flags after
        // a completed or pending bind.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.valmelia.wsfdffghhfff.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE",
                    0);
            // Both services are bound together under the single serviceBinding flag. serviceBound
            // becomes true only in playbackConnection's callback.
            bindService(intent, playbackConnection, Context
                    .BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already set, and onStop unregisters and clears
        // it. They therefore deliver only between onStart and onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at once with whatever service reference exists. The playback connection callback
        // calls it again after binding.
        setupSeekBar();
    }

    /**
     * Override onStop() to unbind the playback service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop, unless the manager is already saving or
        // expanding.
        if (needsToSavePlaylist())
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending bind is released, and the binding flags are reset so onStart can
        // bind again.
        if (serviceBound || serviceBinding)
        {
            // Both connections are unbound together because onStart binds them together. This also
            // covers a bind that has not completed yet.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time label is made visible so a blink does not leave it hidden.
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Clear references to detach them from this activity instance when it
        // is finished, so a new instance of the activity can be associated with
        // the views if it is recreated.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any info fetch and drops the item and service references, so the destroyed instance
     * does not hold them.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retain. onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * CACHE CONNECTION LISTENER
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service instance from the binder's serviceRef and switches it to
        // cacheFilename. The cache service is used only after this callback, which is why the
        // download and delete actions fall back to intents when it is null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist-manager broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it into the service and rebuild the list. NOT_LOADED
     * starts an expansion. An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Decided before currentPlaylist is replaced. It is true when a service exists and
                // either has no list or holds the same list as the old currentPlaylist. For
                // example, a service playing a different list gives false, and it keeps its own
                // list.
                final boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio302097_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateIndicators();
                    // Only the load path saves here. The expand path already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // A paused service on this list restarts the time-label blinking.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                final boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio302097_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action reaches the status switch.
            if (!"com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.valmelia.wsfdffghhfff.Audio302097.PlaylistManager.broadcast.ERROR"
                            .equals(action))
            {
                final String status = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws on a status name outside the enum.
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this screen's playlist, and
     * drops the rest at once. STATE_CHANGED updates buttons, seek bar, blinking and title and
     * refreshes the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try
                {
                    playbackState = AudioService.PlaybackState.valueOf(state);
                }
                catch (IllegalArgumentException | NullPointerException e)
                {
                    return;
                }
                switch (playbackState)
                {
                    // Preparing shows the pause button and resets the time to 0:00 while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopping resets progress and clears the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-runs setupSeekBar, which reads the duration and restarts the
                    // progress loop.
                    case Playing:
                        setupSeekBar();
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

                // The rows are refreshed after every parsed state, so the per-row status follows
                // the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra(
                            "com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // A non-empty text that arrives while stopped is blanked, unless the title
                    // already shows no_track. An empty or missing text becomes no_track.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Only the ERROR action gets this far with a message. A missing message leaves the
            // title unchanged.
            if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra(
                        "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * AUDIO SERVICE CONNECTION LISTENER
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // On binding, reconciles the lists. A non-empty service list that isSameAs this one
        // replaces currentPlaylist, so the current index follows the service. An empty or missing
        // service list receives this one. A different non-empty list is left alone. A pending
        // auto-play then starts track 0.
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // If the stream is currently playing, start to update the seek
            // bar.
            setupSeekBar();
            final AudioService.PlaybackState playbackState = audioService
                    .getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconcile and update list adapter with service's playlist.
            if (currentPlaylist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0)
                {
                    if (currentPlaylist.isSameAs(servicePlaylist))
                    {
                        /**
                         * Set the adapter's playlist to the service's
                         * playlist so that the current index will be
                         * up to date.
                         */
                        currentPlaylist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Flips the current-time label between visible and invisible on each BlinkTimer tick
            // while paused. currentTimeHidden records which way the last tick went.
            if (currentTimeView != null)
            {
                if (currentTimeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reposts only while playing, so the loop ends by itself on pause or stop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private boolean retaining;

    /**
     * Shows pause and hides play only when playing is true and the service plays this list. In
     * every other case play is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean busy =
                playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (busy)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (busy)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int toolbarColor;
    private String statusText;

    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so it can stay
     * non-null after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean currentTimeHidden = false;
    private View trackInfoView;

    /**
     * When true, setupAdapter or the playback connection starts track 0 and clears it. onCreate
     * sets it to false.
     */
    private boolean autoPlayPending;
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. It is replaced by playlist-manager broadcasts and by the
     * service's list on binding.
     */
    private Playlist currentPlaylist;
    private CacheLoadTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    /**
     * serviceBound means the playback connection reported connected. serviceBinding means
     * bindService was called and onStop has not yet unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu entries and the share action. All start on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    int stationId = -1;

    /**
     * Sound request kept across permission dialogs and the settings screen: code 1, 2 or 3 and the
     * track index, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * listIndex, currentTrack and playerState live in the activity's own preferences. REPEAT_MODE
     * and PLAYLIST_MODE live in the getSettings file.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * True when the track arrays need the playlist manager. It is saved in the instance state and
     * decides whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh menu item. It is set together with playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Set when the spinner should start but the refresh item does not exist yet.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshItem;

    /**
     * Created with the activity on the main thread. Track-info results and fallbacks are posted to
     * it.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private static final String GETTING_TRACK_INFO_KEY =
            "GettingTrackInfo";
    private static final String LAST_BAD_URL_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_ANIMATION_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String USE_PLAYLIST_MANAGER_KEY =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String ANALYTICS_EVENT_SUFFIX = "_event";

    /**
     * Managed dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Storage-permission request codes. Their values also name the sound kind in
     * checkSavePermission and onRequestPermissionsResult. 50 is the request code for the
     * write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ID = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * 86400000 ms is 24 hours. This is the max age passed to the playlist manager for a normal
     * load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Id set on the playlists built in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_ID =
            "Audio302097/playlist_785424_703316_302097";

    private static final String PLAYLIST_FILENAME =
            "Audio302097_playlist.json";

    /**
     * Cache file the cache service is switched to when it binds.
     */
    private String cacheFilename =
            "Audio302097_cache.dat";
}
