/*
 * Runs a screen that shows one audio playlist and controls playback through a bound player
 * service. It also offers per-track actions: setting a ringtone, notification or alarm sound,
 * sharing, showing track details, and managing cached downloads. onCreate either builds the list
 * straight from bundled resource arrays or asks the playlist manager service to load or expand it;
 * the result comes back later through PlaylistManagerReceiver. onStart binds the player and cache
 * services and registers three receivers, and onStop undoes each step. Player broadcasts drive the
 * seek bar, title and play/pause buttons, while the service connection reconciles this screen's
 * playlist with the one the service already holds. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist.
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

public class Audio302140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a status bar colour other than -1, and then used
     * as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate fills it from StationNames. Both share paths use the station's name
     * as fallback text when no track description can be built.
     */
    int stationId = -1;

    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission or
     * write-settings prompt is open. Every handled, denied or cancelled prompt resets it to -1.
     */
    private int pendingType = -1;
    /**
     * Row position that goes with pendingType, carried across the permission prompts and reset to
     * -1 together with it.
     */
    private int pendingTrackIndex = -1;

    // variables saved/restored by instance state:
    AudioItem pendingItem;                  // track selected for getting info
    /**
     * Set by showTrackInfo just before showDialog(2), and cleared by the dialog's OK button or
     * cancel. When restored as true, onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;               // showing track info dialog?
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;              // shoutcast info
    String trackInfoDescription;            // description
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and applied again by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;                   // scroll offset for description
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts the animation and startRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; onCreate sets it
     * whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It gates loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag; onCreate starts it as false.
     */
    private boolean needsRefresh;
    /**
     * Set true when a non-configuration instance is retained and reset to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display, recorded once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so nearly every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection. Cache actions fall back to starting AudioCacheService with an intent
     * while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Bound in onStart alongside the player service and unbound with it in onStop, so both
     * bindings share the serviceBound and serviceBinding flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; it is read once here and
            // cast to the cache service type.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each new binding points the cache service at this screen's own cache file name, so
            // entries from other screens are not mixed in.
            audioCacheService.switchCache("Audio302140_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On a lost connection only the bound flag and the load task reference are dropped;
            // audioCacheService itself keeps its last value.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private CacheLoadTask cacheLoadTask;

    /**
     * The running cache sync task, if any. onStop cancels it and drops the reference, so
     * doInBackground stops at the next item check.
     */
    private CacheSyncTask cacheTask;

    // url of the last metadata page that gave no track info
    volatile String lastBadHtml;

    // task that is currently fetching track info
    TrackInfoTask currentLoader;

    /**
     * Assigned in onCreate. playTrack, refreshList's caller paths and the receivers call
     * getAdapter on it directly after creation.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the refresh
     * action is not needed; the progress helpers check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both hold
     * the same list, or by a list the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes
     * setupSeekBar refresh the title from the service on its next run.
     */
    private TextView trackTitleView;
    /**
     * Looked up again on every setupSeekBar call and nulled in onStop; the receiver and
     * progressUpdater skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * A single toast is created on first use and reused, so each new announcement changes the text
     * of the same toast before showing it.
     */
    private Toast toast = null;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting tints for the controls, replaced by applyTheme before the controls are first shown;
     * inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int normalColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and shown again by
     * onCreate, and the Stopped handling compares it with the no_track text.
     */
    private String statusText;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds and clears both when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The four menu flags are all true here. Each one gates both adding its item in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility to apply on the next blink tick; the tick flips it afterwards.
     */
    private boolean blinkVisible = false;

    // handler to invoke methods created by other entities on our thread
    private final Handler handler = new Handler();

    /**
     * Connection to the player service, bound in onStart and in playTrack when not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the player service instance, read once here and
            // cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar can sync now that the service is known; before this it was only
            // disabled.
            setupSeekBar();

            // A paused service makes the time text blink as soon as the screen attaches.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases follow. A service without a list gets this one without autostart. A
            // service holding the same list keeps it, and this screen adopts the service's
            // instance so both share one current index and state. A service holding a different
            // list is left alone.
            if ((playlist != null) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    // service has no playlist, use ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // service playlist is good, share it
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // attach to adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts the first track once a service exists to play it.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Both indicators are redrawn from the modes stored in preferences, which may differ
            // from what the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. serviceBinding stays set, so onStart will not bind
            // again until onStop has cleared both flags.
            serviceBound = false;
        }
    };

    // toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and then flips it, so two ticks make one
            // full visible and hidden cycle; ticks are ignored while the view is not yet known.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once, then schedules itself again one second later
     * for as long as the service reports playing. It stops on its own when playback stops, and
     * setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of a formatted
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeCode = TimeFormatter.format(position);
                        setCurrentTimeText(timeCode);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling only while playing keeps the loop from running after a
                        // pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the fixed type name and appends the suffix, so the result is always
     * "audio_event".
     */
    private static String getEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is read here; all saved state is restored in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending; onCreate treats its presence as
        // track info still in progress.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key must match the one read in onCreate; the value may be null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is shown and its view exists.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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

        // These three flags let onCreate restore the refresh action and its progress animation
        // without recomputing them from a busy playlist manager.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Written even when null; onCreate shows it again only when it is non-null.
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. The next
        // onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means take the color from the toolbar theme; any other value is used as given. If the
     * theme attribute is missing, the previous normalColor stays. Transport controls use
     * normalColor and the indicators start in inactiveColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // get the normal (non-tinted) theme color
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId returns 0 when the toolbar theme attribute is absent, which leaves
            // normalColor as it was.
            if (themeRes != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            // use the supplied color as the normal color
            normalColor = color;
        }

        // adjust the normal color to make an inactive color
        inactiveColor = normalColor;
        // The inactive tint is derived from normalColor under the toolbar theme. Without that
        // theme it equals normalColor, so the on and off states of the indicators look the same.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), normalColor);
        }

        ImageView image;
        TextView textView;

        // Every control is tinted only if it exists in the current layout, so a layout without one
        // of these views is still accepted.
        image = (ImageView) this.findViewById(R.id.play);
        if (null != image) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (null != image) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(normalColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (null != image) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (null != image) {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator later repaint an active mode in normalColor.
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (null != image) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != image) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(normalColor);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is found on first use and kept; if the layout has no such view the text is
        // dropped silently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as setCurrentTimeText, for the total duration text.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Joins the non-empty fields. Title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)".
     * With only album and year it gives "T (B, Y)", with only year "T (Y)", and with none just
     * "T". The url follows after a space when present. Without a title only the url is used. A
     * non-empty description passes through the listening_to format; an empty one gives "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                // Only shareable items get their uri appended. A title "T" with artist "A" and uri
                // "u" becomes "T (A) u".
                if (item.isShareable()) {
                    // The title is never empty on this branch, so the uri is always separated by
                    // one space.
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                // Without a title, the uri alone becomes the description, and an empty uri leaves
                // it empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        // An empty description gives an empty string, which the share paths detect and replace
        // with the station name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores a repeat mode in every place it is kept: the service, the local playlist, the
     * indicator and the REPEAT_MODE preference, which getRepeatMode reads first. A null or empty
     * announcement shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // store playlist mode in shared preferences for next initial playlist build
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // The enum name is stored so getRepeatMode can turn it back into a mode with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }
    }

    /**
     * Sets the shuffle mode on the local list and the service list, shuffling each when the mode
     * is SHUFFLE, then updates the indicator and the PLAYLIST_MODE preference. An announcement is
     * shown only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when there is no local list or
                // hasSameOrder reports that its order differs from the local one.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // store playlist mode in shared preferences for next initial playlist build
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Read back by getShuffleMode, whose answer takes priority over the modes held by
                // either playlist.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((announcement != null) && (announcement.length() > 0)) {
            showToast(announcement);
        }
    }

    /**
     * Asks the playlist manager service to expand this screen's tracks. The result arrives later
     * as a PLAYLIST_EXPANDED or ERROR broadcast, and PLAYLIST_EXPANDED stops the progress
     * animation started here.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio302140_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio302140/playlist_785424_703316_302140";
        // The expander carries the id, the current shuffle and repeat modes from preferences, and
        // this activity's class name into the list that is built.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The built list is stored in the manager before the EXPAND intent is sent.
        Audio302140_PlaylistManager.setPlaylist(expander.build());

        // The four resource arrays give the track files, titles, descriptions and types. The
        // expanded list is then saved to the named json file, because SAVE_AFTER_EXPANDING is
        // true.
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302140_track_files);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302140_track_titles);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302140_track_descriptions);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302140_track_types);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302140_playlist.json");
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // If the menu is not created yet, this only sets startProgressWhenReady, and the animation
        // starts when the menu appears.
        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved json playlist no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.LOAD", null,
                this, Audio302140_PlaylistManager.class);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302140_playlist.json");
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    private void refreshList()
    {
        // Without a list view nothing else runs, including the pending needsRefresh start.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter over the current playlist; later calls only swap
            // the playlist in, so scroll and view state are kept.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio302140
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // position list to the saved restore position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (needsRefresh && playlist != null && audioService != null) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list. A service already playing, or paused on this same list, is left
            // alone.
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        // add menu actions supported by child class
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // if child activity does not share, remove this menu item
        if (this.shareActionVisible) {
            // When sharing is visible, the item is forced onto the toolbar with the share icon;
            // otherwise it is removed from the menu.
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

        // if the component is refreshable, keep the refresh action item where
        // the progress animation will be displayed
        if (this.needRefreshAction) {
            // The refresh item is kept so startRefreshProgress can expand its action view as the
            // progress indicator.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The flag was set by a startRefreshProgress call made before this item existed;
            // calling it again now expands the item and clears the flag.
            if (this.startProgressWhenReady) {
                // show the progress indicator animation
                this.startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // create parent class menu
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                // Any mode other than SEQUENTIAL is shown by checking the on entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                int id;
                switch (getRepeatMode()) {
                    // An unexpected repeat mode is shown as off.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(Audio302140.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // will need to restore scroll position
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Builds the share text. With a prepared player it is listening_to with the
            // now-playing text, unless that text is empty or equals no_track, plus the uri of a
            // shareable current item. Without one, the playlist's current item is described
            // instead, and if all else is empty the station name is used.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (nowPlaying.length() > 0) {
                            // A space is inserted only when there is already text, so a shareable
                            // item alone shares just its uri.
                            nowPlaying += " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                // Stop goes to the service as a start intent with its stop action; with no service
                // the item is still reported as handled.
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists.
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
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // ads: attach the AdManager to an available layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int calculatedTextColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            // tint the controls with this color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(calculatedTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302140_activity_title);

        // controls are inflated only once
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (null == inflated) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and both indicators all route to this activity's onClick.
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
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != indicator) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not computed yet, so the station is fetched once per instance.
        if (-1 == stationId) {
            stationId = StationNames.getDefaultId(this);
        }

        // see if saved instance has any retained state
        boolean trackInfoPending;

        // Restored track info state decides whether a fresh playlist load may use a saved copy.
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was running, so it counts as track info pending
            // even if the dialog was not showing.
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
            // The restored status text is shown again right away, before the player service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        needsRefresh = false;

        // When the playlist manager is idle, expandable lists are loaded from the saved file and
        // the rest are built directly from the bundled arrays.
        if (!Audio302140_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio302140_track_types,
                    R.array.Audio302140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A saved playlist up to 24 hours old is accepted only when no track info is shown
                // or pending; otherwise 0 is passed as the max age.
                if ((!showingTrackInfo) && !trackInfoPending) {
                    // accept a saved playlist up to 24 hours old
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // just use embedded xml data as default list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio302140/playlist_785424_703316_302140";
                // Non-expandable lists are built right here from the same four resource arrays the
                // manager would use, then shown immediately.
                Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                                               R.array.Audio302140_track_files,
                                               R.array.Audio302140_track_titles,
                                               R.array.Audio302140_track_descriptions,
                                               R.array.Audio302140_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = this.getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // playlist manager still busy
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio302140_track_types,
                        R.array.Audio302140_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio302140_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads: attach the AdManager to an available layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 takes the tint from the toolbar theme. onToolbarSwatchReady may apply a
        // computed colour later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears the flag, so
                                // a later save does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, forgets the pending item and
                        // removes dialog 3 so it is built fresh next time. All of this happens
                        // only while a loader is set.
                        if (currentLoader != null) {
                            currentLoader.cancel(true);
                            currentLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state always holds
        // the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is known, a local list exists, and that list isSameAs the list
     * the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, the playback state and the current index in
     * activity-private preferences; refreshList later scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, so the list is restored to
            // the top.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The preference is read first, with OFF as the default. The playlist, the service and OFF are
     * only consulted when no preferences object is returned. For example, a stored "ONE_TRACK"
     * gives ONE_TRACK whatever the lists hold.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Expands the refresh action view as the progress indicator, or records the request when the
     * menu is not created yet.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if it exists and always drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * and that the item is not a live stream. A ringtone also needs telephony. Only then does
     * SetRingtoneService start with the item, folder and type, and each failed check shows its own
     * message.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Devices without telephony cannot take a ringtone, but notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // requestCode is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void saveWithPermission(int requestCode, int position) {
        // The pending pair is stored before any prompt, so onRequestPermissionsResult and the
        // rationale dialog know which row and which sound type to use.
        pendingType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale is due, a confirm dialog comes first; OK requests the permission
            // with pendingType as the request code, and cancel clears the pending pair.
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio302140.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, request codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types. Any other code does nothing, and the pending pair is
            // cleared either way.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener gets both buttons, so the callers switch on the button that was
     * pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M writing system settings needs no special grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a known phone type of PHONE_TYPE_NONE counts as no telephony; a missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the local cursor to the row. It then hands this list to the service and starts
     * playback at that index. Nothing is sent if the adapter has no item there or the service is
     * not known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = plAdapter != null ? (AudioItem) plAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex 0 and no autostart are set every time the service is given this list.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next setupSeekBar fetch the new track's
                // title from the service.
                trackTitleView = null;
                // Without a binding, the play intent is also used to bind; the connection callback
                // then runs setupSeekBar.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // handle settings from the player broadcast
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a null one; both are caught.
                    playbackState = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // Each case syncs the play/pause buttons, the blinking and the position display
                // with the new state.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title switches to the service's now-playing
                            // text and the position resets to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The blink timer is stopped on Preparing, Playing and Stopped and started
                        // only on Paused. Each stop also makes the time text visible.
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        // A playing state resyncs the bar with the new duration and restarts the
                        // once-per-second progress loop.
                        setupSeekBar();

                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused:
                        // Paused shows the play button and makes the current time blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time text only when the seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeCode = TimeFormatter.format(position);
                    setCurrentTimeText(timeCode);
                }

            } else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track label. When the service is stopped and the title
                // shows something else, the title is blanked instead of showing the new text.
                String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                   nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do, the title follows the now playing text
            } else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a missing message leaves the title
                // unchanged.
                String displayMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (displayMessage != null) {
                    setTrackTitle(displayMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String announcement) {
        if ((announcement != null) && (announcement.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(announcement);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String url) {
        // Null is never new. Any other url is new unless it equals the last page that gave no
        // track info.
        boolean newUrl = ((url != null) && !url.equals(lastBadHtml));
        return newUrl;
    }

    private boolean isCachedFileAvailable(String url) {
        // True only with a known cache service, a non-empty url, and a file present at the path
        // the service gives for that url.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * An active repeat mode is drawn in normalColor and OFF in inactiveColor. ONE_TRACK swaps in the
     * repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicator) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only changes the tint. Other modes reset to the
     * shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The player is bound with its START action and player type 0.
            Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same flags, so onStop always unbinds both
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register local receiver
        if (null == audioServiceReceiver) {
            // The receiver listens for all five player broadcasts that AudioServiceReceiver
            // handles.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter to match intents that carry the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // set up local receiver
        if (null == setRingtoneReceiver) {
            // These two ringtone service actions are received, and SetRingtoneReceiver takes no
            // action on either.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // set up local receiver for getting playlists
        if (null == playlistManagerReceiver) {
            // All five playlist manager results are delivered to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is null this only finds and disables the bar; the service connection
        // calls it again.
        setupSeekBar();
    }

    /**
     * Enables the bar only when the service plays this playlist. With a prepared track it sets max
     * to the duration, fills the position and total times, refreshes the title if needed and
     * starts the progress loop while playing. It also installs a listener that forwards user drags
     * to the service.
     */
    private void setupSeekBar() {
        // find seek/progress bar widget and sync with the service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // update title to the track being played
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    // -1 from the service means no position yet, so 0 and 0:00 are shown.
                    seekBar.setProgress(progress != -1 ? progress : 0);
                    String timeCode = progress != -1 ?
                            TimeFormatter.format(progress) : "0:00";
                    setCurrentTimeText(timeCode);

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 is shown as 0:00.
                    timeCode = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeCode);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The service seeks only while it plays this
                        // list, but the time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeCode = TimeFormatter.format(progress);
                            setCurrentTimeText(timeCode);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button choice follows the service's playing flag, narrowed again to this
                // playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service plays this list, so another screen's playback shows
        // the play button here. Exactly one of the two buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        ImageButton button = playButton;
        if (button == null) {
            button = playButton = (ImageButton) findViewById(R.id.play);
        }
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    // brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read. doInBackground uses it without a null
         * check, so it must be set before execute.
         */
        Audio302140 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean wasDirty = false;
            // Nothing happens without a local playlist and a bound cache service, and the result
            // stays false.
            if ((ownerPlaylist != null) && (null != owner.audioCacheService)) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a player service both the download flags and the play states are
                // reconciled; without one only the download flags are checked.
                if (null != owner.audioService) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item. itemCount is read once, so the loop covers the list as it
                    // was when the task started.
                    AudioItem serviceCurrentItem = playingThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();

                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = owner.playlist.getItem(n);
                        if (null != item) {
                            String url = item.uri;
                            // Matching against the empty item leaves isCurrentItem false for every
                            // row when another list is playing.
                            boolean isCurrentItem = item.matches(serviceCurrentItem);

                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cachedItem = owner.audioCacheService.getItem(url);

                                // a downloaded file that is missing is marked as not downloaded
                                if (cachedItem.downloaded &&
                                        !(cacheAvailable && owner.isCachedFileAvailable(url))) {
                                    // The flag is also cleared when NetworkUtils reports no cache
                                    // available, even if the file is still present.
                                    owner.audioCacheService.setDownloaded(url, false);
                                    wasDirty = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // With downloads allowed, QUEUED entries are restarted, but
                                // only for items that are downloadable and not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track of this list is reset to STOPPED.
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    wasDirty = true;
                                }
                            }

                            // The current track of this list gets its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change in any other state.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused, such
                                        // as stopped or preparing, keeps its cache state and does
                                        // not mark the list dirty.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, state);
                                wasDirty = true;
                            }
                        }
                    }

                } else {
                    // Without a player only the missing-file check runs for each cached row.
                    int itemCount = owner.playlist.size();

                    for (int n = 0; n < itemCount && !isCancelled(); n++) {
                        AudioItem item = owner.playlist.getItem(n);
                        if (null != item) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)
                                    && owner.audioCacheService.getItem(url).downloaded
                                    && !(cacheAvailable && owner.isCachedFileAvailable(url))) {
                                owner.audioCacheService.setDownloaded(url, false);
                                wasDirty = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed, so onPostExecute can cast the result back to Boolean.
            return wasDirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a completed run that changed at least one entry.
            if (!isCancelled() && (Boolean) result) {
                if (null != owner.recyclerView) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // hands a newly loaded playlist to the player, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.reset();

                // If the service already holds the current local list, its index and playback
                // state go to the new list unchanged. If it holds some other list, the new list is
                // handed over only when it isSameAs that list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Returning here skips setPlaylist, so the service keeps playing its own
                        // unrelated list.
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the new list has the item the service is
                    // actually playing at that index. Otherwise the track is looked up in the new
                    // list, first by item and then by url. An index of -1 means it was not found.
                    if ((serviceIndex == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        // find the current track in the new list, by item or by address
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A lookup that found nothing leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes over the service's playback state, so the row display matches
                // what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no list also reaches this point, and it receives the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // implement listener interface for PlaylistManager callbacks
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local list is replaced: true when the service holds no
                // list or holds the old local list.
                boolean samePlaylist = (audioService != null) &&
                        ((null == audioService.getPlaylist()) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes from preferences override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio302140_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The newly loaded list is written back to the file through the manager.
                    savePlaylist();

                    // A service that held no list or the old list is switched to the new instance
                    // even if syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // If the service is paused on this list, the time text starts blinking right
                    // after the list is shown.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // try to expand the list since it was not loaded
                expandPlaylist();
            } else if ("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without saving or resyncing the seek
                // bar. Progress stops even when the manager returned no list.
                boolean samePlaylist = (audioService != null) &&
                        ((null == audioService.getPlaylist()) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio302140_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // mark that refresh is no longer pending
                stopRefreshProgress();
            } else if (!"com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED results are ignored. For ERROR, only ERROR_EXPANDING changes anything, by
                // ending the progress animation.
                String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // mark that refresh is no longer pending
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The current list is stored in the manager before the SAVE intent is sent, and the result
     * comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302140.PlaylistManager.action.SAVE", null,
                this, Audio302140_PlaylistManager.class);
        startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302140_playlist.json");

        Audio302140_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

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

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && (null != trackInfoView)) {
                final ScrollView scrollView;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    String title;
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View headerView;
                View lineView;

                // Each optional section's heading, divider and text are shown or hidden together,
                // depending on whether its value is non-empty.
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout. It uses trackInfoScrollY
                        // as it is when the runnable runs.
                        scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // restore the scroll location once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A missing pending item posts the error task, which closes the progress dialog and
            // reports that nothing could be looked up.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch their station metadata page unless that same url gave nothing
                // last time; in that case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(DownloadResult result) {
                                // remember a page that gave no data so it is not fetched again
                                if ((null == result) || (result == DownloadResult.empty())) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        // The metadata task becomes currentLoader, so cancelling the progress
                        // dialog can stop it.
                        MetadataFetchTask metadataLoader = new MetadataFetchTask(listener);
                        currentLoader = metadataLoader;
                        metadataLoader.execute(item.uri);
                    } else {
                        // don't try to load the same page, just show something
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // Other tracks read the audio file's own metadata: assets through a file
                    // descriptor, anything else by uri.
                    pendingItem = item;
                    Audio302140TrackInfoLoadedCallback listener = new Audio302140TrackInfoLoadedCallback(this, item);

                    // read the audio track metadata
                    if (item.isAsset()) {
                        AssetInfoTask infoRetriever = new AssetInfoTask(listener);
                        currentLoader = infoRetriever;
                        try {
                            String url = item.uri;
                            // A non-empty playlist folder prefixes asset paths: "a.mp3" in folder
                            // "music" opens "music/a.mp3", and an empty folder is treated like
                            // none.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && "".equals(assetFolder)) {
                                assetFolder = null;
                            }
                            if (assetFolder != null) {
                                url = assetFolder + "/" + url;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(url);
                            infoRetriever.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentLoader = null;

                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio302140TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask infoRetriever = new RemoteInfoTask(listener);
                        currentLoader = infoRetriever;
                        infoRetriever.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // nothing to look up, dismiss the progress dialog and say so
                handler.post(new Audio302140TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Clears the pending lookup at once, then posts the dialog swap through handler. The posted
     * work closes the progress dialog, fills the track info fields from the item and result, and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;
                    // With a real result, the song title goes below the track title after two line
                    // separators. A block of station statistics is built from the status,
                    // listeners and bitrate, where a non-zero status reads as online.
                    if (null != result && (result != DownloadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title;
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate
                                );
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts at the top for every newly shown track.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and plays the local current index,
                        // or index 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio302140.this, audioService.getClass());
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio302140.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio302140.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // If the service plays this list it steps tracks itself; otherwise only the
                    // local cursor moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio302140.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio302140.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio302140.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio302140.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                    // toggle shuffle
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat:
                    // cycle repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Setting a sound needs the write-settings grant first, then storage permission;
                // each prompt carries the group and position forward through the pending fields.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An item without a usable description shares the station name
                            // instead.
                            String nowPlaying = describeItem(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog(3) is what lets onPrepareDialog start
                        // the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Downloads with autoplay go straight to a bound cache service, or else
                        // start the cache service with a DOWNLOAD intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same as the download above, but without autoplay.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download works only while the cache service is bound.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups simply play the row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    boolean actionable = same && playlist.isCurrentIndex(position);
                    if (actionable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean actionable = same && playlist.isCurrentIndex(position);
                    if (actionable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    boolean actionable = same && playlist.isCurrentIndex(position);
                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. Other rows only have their stored progress reset, and only when the
                    // cache is bound.
                    if (actionable) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        if (audioCacheService != null) {
                            // Deleting uses the bound cache service, or else starts it with a
                            // DELETE intent carrying the uri.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio302140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipping this while a save runs keeps two saves of the same file from overlapping.
        if (playlistExpandable && !Audio302140_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // don't waste any more time syncing list with cache
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio302140_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
