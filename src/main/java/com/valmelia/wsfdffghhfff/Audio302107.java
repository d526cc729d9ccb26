/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. A playlist that cannot be expanded is built from resource arrays at once.
 * Otherwise Audio302107_PlaylistManager loads, expands and saves it through intents, and
 * PlaylistManagerReceiver swaps each result into the playlist field and syncs it to the service.
 * The playlist field, audioService and the shuffle and repeat modes kept in preferences are shared
 * by most methods, and isPlayingPlaylist decides whether the controls follow the service. onStart
 * binds both services and registers three receivers; onStop saves an expandable playlist, unbinds
 * the services and unregisters the receivers. A track's context menu offers track info, sharing,
 * downloads and setting it as a ringtone, notification or alarm sound through a chain of
 * permission requests.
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
import android.graphics.Color;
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
 * Displays lists of streaming audio tracks.
 */
public class Audio302107 extends AndromoActivity
                                  implements View.OnClickListener,
                                             PlaylistAdapter.ItemClickListener,
                                             PlaylistAdapter.ContextMenuListener {

	// Permission request codes.
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These three codes serve twice: as the ActivityCompat permission request code, and, in
	 * onRequestPermissionsResult and setAsSoundWithPermission, as the selector of the
	 * RingtoneManager type (ringtone, notification, alarm) that the pending track is set as.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown by onContextItemSelected for the track-info entry. Each time Android prepares this
	 * dialog, onPrepareDialog starts the task that fetches the info, and showTrackInfo removes the
	 * dialog before opening DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Request code used when asking the user to allow writing system settings. */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Base name for this activity's files; with the suffix below the playlist file becomes
	 * Audio302107_playlist.json.
	 */
	private static final String PLAYLIST_PODCAST_ID = "Audio302107";

	/**
	 * Assigned as the id of every playlist this activity builds, both from resources in onCreate
	 * and before expansion in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio302107/playlist_785424_703316_302107";

	private static final String PLAYLIST_FILENAME = PLAYLIST_PODCAST_ID + "_playlist.json";

	/**
	 * Preference keys for the shuffle and repeat mode names, written through getPrefs by
	 * setShuffleMode and setRepeatMode and read back with Enum.valueOf, so a stored string must
	 * match a constant name.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Written by savePlaybackState into getPreferences, a different preferences file from the one
	 * getPrefs returns, next to the list scroll index.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";

	/**
	 * Keys for onSaveInstanceState and onCreate. The pending item is stored under this key only
	 * while a fetch is in progress, so its presence on restore marks an interrupted track-info
	 * request.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_ID_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_ID_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_ID_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_ID_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_ID_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_ID_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_ID_KEY = "TrackInfoScrollY";
	private static final String SHOW_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar color other than -1 from onToolbarSwatchReady, used as the background of the
	 * music controls.
	 */
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved in the
	 * instance state and compared with the no_track string by AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * A playback service object we can use to communicate
	 * with the audio player thread.
	 */
	private AudioService audioService;

	/**
	 * A broadcast receiver to receive status update broadcasts from the playback service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set and cleared only by cacheConnection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Null until cacheConnection connects. Context-menu actions check it first, and the download
	 * and delete actions fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * A broadcast receiver to receive status update broadcasts about setting ringtones.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * A broadcast receiver to receive status updates about load/save/expansion of the playlist.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Background reconciliation of cache records with the playlist; onStop cancels it and drops
	 * the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Metadata for the track info dialog
	int trackInfoScrollY;
	/**
	 * Values shown by the track-info dialog. showTrackInfo sets them, onPrepareDialog reads them,
	 * and the instance state carries them across recreation, so the dialog can be redrawn without
	 * fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** The item whose track info is being fetched. */
	AudioItem pendingItem;

	/**
	 * Task currently fetching track info. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * A live stream whose uri equals this value is not fetched again; onPrepareDialog shows an
	 * empty result for it instead. Restored from the instance state in onCreate.
	 */
	volatile String lastErrorHtml;

	// Whether the playlist can be expanded (and so refreshed).
	private boolean playlistExpandable;

	// When true, playback is started at track 0 once the playlist and the service are available.
	private boolean refreshPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Several methods, such as playTrackAt and onClick, call getAdapter on this view directly, so
	 * the layout must contain it.
	 */
	protected RecyclerView recyclerView;

	/**
	 * savePlaybackState reads the first fully visible row from this manager, and
	 * refreshPlaylistView scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	// The refresh menu item, which can be null until the options menu is created.
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu shows the spinner once it has the item. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should show. showTrackInfo sets it, the dialog's OK button
	 * and cancel clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own object
	 * when both hold the same list, and PlaylistManagerReceiver replaces it with each loaded or
	 * expanded list, so other code must read the field afresh rather than keep a copy.
	 */
	private Playlist playlist;

	/**
	 * Looked up lazily; onStop sets seekBar and trackTitleView to null so the next use finds the
	 * views again. A null trackTitleView also tells bindSeekBar to refresh the title from the
	 * service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Cached after the first lookup; updatePlayControls shows exactly one of the two when both
	 * exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate replaces it with StationNames' default id; both share actions use the
	 * station name when a track yields no label.
	 */
	int stationId = -1;

	/**
	 * An id that tells this activity which task triggered passing of an activity result.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Track index paired with pendingRequestCode for a pending set-as-sound request; both are -1
	 * when none is pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, which only changes its text before showing it again.
	 */
	private Toast toast = null;

	/**
	 * Color.WHITE (0xFFFFFFFF) masked with 0xDFFFFFFF gives white with alpha 0xDF, 223 of 255 or
	 * about 87% opacity. applyToolbarColors replaces both colors with theme values.
	 */
	private int activeColor = Color.WHITE & 0xDFFFFFFF;

	private int inactiveColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds.
	 */
	private boolean serviceBound = false;

	/**
	 * Set before bindService so onStart does not bind again while a connection is still pending;
	 * onStop unbinds whenever either flag is set.
	 */
	private boolean bindRequested = false;

	// Which entries the track context menu offers.
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate both adding the context-menu entries in onCreateContextMenu and acting on
	 * them in onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls the share item of the options menu, separately from shareEnabled, which covers the
	 * per-track context menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility to apply on the next blink tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there;
	 * showTrackInfo and the track-info error paths post their dialog work through it.
	 */
	final private Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/** A ServiceConnection that allows us to communicate with our service after it's bound.
	 * Allows us to communicate with the audio service directly via an AudioService object.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs after bindService succeeds. It takes the service out of the binder, lets the seek
		// bar and buttons follow the service's state, then reconciles playlists: a non-empty
		// service list that holds the same list as ours becomes our playlist, a missing or empty
		// one is replaced by ours, and a different non-empty list is left alone.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {

			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Attach the seek bar and play controls to the service state
			bindSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Sync our playlist with the one in the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// The service has a playlist which has tracks; use it if it is the same as ours
					if (playlist.isSameAs(servicePlaylist)) {
						// Our playlist is replaced by the service's object, so the list and
						// controls show the service's current position in it.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {

					// The service has no playlist, or it has one and it's empty.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Runs after the playlist hand-over above so playTrackAt gives the service the
				// reconciled list; the flag is cleared so the start happens once.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Redrawn here because getRepeatMode and getShuffleMode can fall back to the service's
			// modes when no preferences are available.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this activity's own record file as soon as it is bound.
			audioCacheService.switchCache("Audio302107_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
		}
	};

	// Blinks the current time field.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Tick body for progressBlinker: alternates the current-time field between visible and
		// invisible while playback is paused; stopBlinking and onStop leave it visible.
		@Override
		public void run() {

			// If the timeline text field is present, flash it
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * This runnable updates the seek bar with the currently playing position
	 * of the stream.  It keeps on rescheduling itself while playback is active.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// A position of -1 means the service has none; the seek bar then receives -1, which
			// ProgressBar clamps to its minimum, and the time reads 0:00.
			if (audioService != null) {
				if (seekBar != null) {

					// Read the new seek bar position from the service
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Repeat only during active playback.
					if (audioService.isPlaying()) {
						// The chain ends by itself once playback is no longer active; bindSeekBar,
						// which the Playing broadcast also calls, starts a new one.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for an item from its title, album, artist, year and uri.
	 *
	 * @param item The AudioItem to describe.
	 * @return The formatted text, or "" when the item has neither a title nor a uri.
	 */
	private String buildTrackLabel(AudioItem item) {

		// Worked example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
		// 1999)"; a shareable item then adds a space and its uri; with no title the uri alone is
		// used. A null item yields "" without calling getString.
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Becomes "Title (Album, Artist, Year)"
				String formattedTitle = title;

				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, and commas appear only between present parts; a title with all three
				// empty stays bare.
				if (haveAlbum || haveArtist || haveYear) {

					formattedTitle += " (";

					if (haveAlbum) {
						formattedTitle += album;

						if (haveArtist) {
							formattedTitle += ", " + artist;
						}

						if (haveYear) {
							formattedTitle += ", " + year;
						}
					}
					else {
						if (haveArtist) {
							formattedTitle += artist;

							if (haveYear) {
								formattedTitle += ", " + year;
							}
						}
						else {
							if (haveYear) {
								formattedTitle += year;
							}
						}
					}

					formattedTitle += ")";
				}

				// Append the uri when the item should share it
				if (item.isShareable()) {
					// formattedTitle is never empty here, since the title was non-empty, so a
					// space always separates it from the uri.
					trackLabel = (formattedTitle.length() > 0 ? formattedTitle + " " : formattedTitle) + item.uri;
				}
				else {
					trackLabel = formattedTitle;
				}
			}
			else {

				// No title.  Use the uri if we have one.
				if (item.uri != null && item.uri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}

		// The listening_to string wraps the label; both share paths treat the empty return as the
		// signal to fall back to the station name.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	// ---------------------
	//
	// CLICK LISTENERS
	//

	// ---------------------

	@Override
	public void onClick(View view) {

		// Dispatches clicks on the transport buttons by view id. Play, pause and stop become
		// service intents whose actions come from the bound service, so they do nothing before it
		// connects; prev and next fall back to moving our own playlist.
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {

			if (audioService != null) {
				// Our playlist is handed to the service before it is asked to play the current
				// index, so the service switches to this list even if it was playing another.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", playlist != null
						? playlist.getCurrentIndex()
						: 0);
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {

			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {

			// When the service plays our list it moves to the previous track itself; otherwise
			// only our playlist's current index moves and the list is redrawn, without starting
			// playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {

			// Same split as prev: the service advances, or our playlist advances with reason
			// MANUAL and only the list is redrawn.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {

			// Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on,
			// so the click turns shuffle off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {

			Playlist.RepeatMode mode = getRepeatMode();

			// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (mode) {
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Item ids carry the track position and group ids the action, which onContextItemSelected
		// decodes. The menu is built only for a valid position; a null item gets the generic
		// header and no track-info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices hasPhoneService accepts; setItemAsSound repeats
			// that check for ringtones.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateContextMenu; -1 marks items this
		// activity did not add, which go to the superclass.
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// Sound entries need the system write-settings permission first. When it is missing,
			// requestWriteSettingsPermission stores the request and onActivityResult continues
			// with setAsSoundWithPermission once the user returns with it granted. Each of these
			// cases returns true, even when the entry is disabled.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
						return true;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						return true;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
						return true;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
				}
				return true;
			case 4:
				if (shareEnabled) {

					// Either an error toast or a share intent results, never both: toastResId
					// stays -1 exactly when textIntent is built.
					int toastResId = -1;

					Intent textIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {

							// Build string with title, album, artist, and uri
							String trackLabel = buildTrackLabel(shareItem);

							// If the track label is empty, use the app name
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							// ACTION_SEND with text/plain hands the label to whatever share target
							// the user picks.
							textIntent = new Intent(android.content.Intent.ACTION_SEND);
							textIntent.setType("text/plain");
							textIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
						}
						else {
							toastResId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						toastResId = R.string.error_no_playlist;
					}

					if (toastResId != -1) {
						Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
					}

					if (textIntent != null) {
						startActivity(textIntent);
					}
				}
				return true;

			case 6:

				// Track info
				if (playlist != null) {
					// Remembers the item and shows the progress dialog; the fetch itself starts in
					// onPrepareDialog, which reads pendingItem.
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 11:

				// Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. With the cache service bound
					// it is called directly; otherwise AudioCacheService is started with a
					// DOWNLOAD intent carrying the uri and AUTOPLAY true. The direct call's last
					// argument differs from case 12 in the same way the AUTOPLAY extra does.
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);

							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:

				// Download file, don't play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Same checks and fallback as case 11, with autoplay off in both paths.
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				return true;
			case 13:

				// Cancel download task for item
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; unlike download and delete there
					// is no intent fallback, so before binding this does nothing.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				return true;
			// Both group ids start the chosen track the same way a row click does.
			case 14:
			case 15:

				// Play
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:

				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause, stop and rewind act on the player only when our playlist is the
					// service's and the chosen row is its current track; otherwise pause and stop
					// do nothing.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:

				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:

				// Rewind to the start
				if (audioService != null && playlist != null) {
					// Rewinding the current track seeks the player to 0; for any other row only
					// the cache service's stored progress for its uri is reset to 0. The list is
					// redrawn only when one of these happened.
					boolean needNotify = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						needNotify = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needNotify = true;
					}

					if (needNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:

				// Delete the downloaded file
				if (playlist != null) {
					// Deletes the item's cached file directly when the cache service is bound, or
					// through a DELETE intent to AudioCacheService otherwise.
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(deleteItem.uri);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", deleteItem.uri);

							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource titles the toolbar in onCreate.
		return getString(R.string.Audio302107_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed the stored request resumes at the storage-permission step; if
		// not, the pending request is dropped. Every request code, including this one, also
		// reaches the superclass.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ---------------------
	//
	// INITIALIZATION
	//

	// ---------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires click listeners and restores dialog and status state. Then
		// it obtains the playlist: with the playlist manager idle, an expandable playlist is
		// requested from the saved file and a fixed one is built from resources at once; with the
		// manager busy, its later broadcast supplies the list.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio302107_activity_title);

		// Inflate the control layout stub if there is one
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout with its own root id instead of giving it one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set the button listeners if present
		if (playButton == null) {
			// Buttons found earlier are kept; each listener is set only on views present in the
			// inflated layout.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Later code such as playTrackAt and onClick calls getAdapter on this view directly, so
		// the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Keeps recycler from having to re-measure on adapter change
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		// restore instance state
		boolean isShowTrackInfo = false;
		if (savedInstanceState != null) {

			isShowTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = isShowTrackInfo;

			lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

			// A restored pending item means a fetch was interrupted; it counts as restoring track
			// info in the age rule below.
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				isShowTrackInfo = true;
			}

			// Metadata for track info dialog
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ID_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ID_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ID_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ID_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ID_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ID_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_ID_KEY, 0);

			// Status text
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		// No start of track 0 is queued on creation; onServiceConnected and refreshPlaylistView
		// act only on a set flag.
		refreshPending = false;
		// When the manager is idle, a load's result arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
		if (!Audio302107_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio302107_track_types,
					R.array.Audio302107_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;

				// Load the saved playlist if it is at most a day old; when restoring track info, accept any age
				long maxAgeMillis = showingTrackInfo || isShowTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000L;  // one day
				// 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the same limit onRestart passes after a
				// save.
				loadPlaylistFromFile(maxAgeMillis);
			}
			else {

				// Playlist is not expandable; build it from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander playlistBuilder = expander
						.withResources(this,
								R.array.Audio302107_track_files,
								R.array.Audio302107_track_titles,
								R.array.Audio302107_track_descriptions,
								R.array.Audio302107_track_types);

				// Built with the stored shuffle and repeat modes, so a fixed playlist starts in
				// the user's last modes.
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = getClass().getName();

				playlist = playlistBuilder.build();

				// The adapter is created here for a fixed playlist; for an expandable one it waits
				// for the manager's broadcast.
				refreshPlaylistView();
			}
		}
		else {

			// A fresh start recomputes expandability; after recreation the flags restored from the
			// bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio302107_track_types,
						R.array.Audio302107_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown only for an expansion in progress, not for a plain load or
			// save.
			if (Audio302107_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Change volume controls to the toggles for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this load into the same layout slot.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors for the toolbar theme's own text color; onToolbarSwatchReady
		// calls it again with the swatch's text color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Managed dialogs are created once per id and reused; onPrepareDialog runs before every
		// showing, so the content is filled there rather than here.
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Both dismiss paths clear the flag, so onPrepareDialog and the
								// saved state no longer treat the dialog as open.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						// If task is running, cancel it
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							pendingItem = null;

							// removeDialog drops the cached dialog so the next request builds and
							// prepares a fresh one. Without a running task, cancel only dismisses
							// the dialog.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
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

		// If playlist is expandable, show refresh with the correct status
		if (needRefreshAction) {
			// The reference is kept so showRefreshSpinner and hideRefreshSpinner can expand and
			// collapse its action view; a spinner requested before the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			// Without a refresh action the reference is cleared, so spinner requests only set
			// startProgressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running track-info task is cancelled and the pending item dropped, so nothing waits
		// on a fetch once the activity is gone.
		super.onDestroy();

		// If task is running, cancel it
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; shuffle items, repeat items without a playlist and unknown
		// ids reach the superclass through isHandled false.
		int itemId = item.getItemId();
		Intent intent = null;

		boolean isHandled = true;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list row and playback state are saved before expansion replaces the
				// playlist, so refreshPlaylistView can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					isHandled = false;
				}
				break;
			case R.id.share:

				String shareText = "";
				// A prepared service supplies the text: listening_to around its now-playing text
				// unless empty or the no_track placeholder, then a space and the current item's
				// uri when shareable, so here the uri sits outside the listening_to wrapper.
				// Otherwise buildTrackLabel describes our playlist's current item, and an empty
				// result falls back to the station name.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				}
				else {

					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				// If the track label is empty, use the app name
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				break;
			case R.id.stop:

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:

				// Not handled
				isHandled = false;
				break;
		}

		return isHandled
				? true
				: super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the row and playback state each time the activity leaves the foreground, for
		// refreshPlaylistView to restore.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO:

				// Each field group (heading, divider line and text) is shown only when its value
				// is non-empty and set to GONE otherwise, so the dialog closes up around missing
				// data; the title alone falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {

					TextView tv;

					// Set title
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Set artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						// Show it
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {

						// Hide it
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Set album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						// Show it
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {

						// Hide it
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Set year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						// Show it
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {

						// Hide it
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Set Shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						// Show it
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {

						// Hide it
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Set description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						// Show it
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore scroll position if needed
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {

								// Restore Y in a runnable, after the view has been laid out
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {

						// Hide it
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:

				// Picks the fetch by item kind: live streams query the stream's metadata, assets
				// read the file inside the APK, anything else is fetched remotely. Each started
				// path records its task in infoTask and returns; only a missing pending item falls
				// through to posting the failure task.
				final AudioItem item = pendingItem;
				if (item != null) {

					if (item.type.isLiveStream()) {

						// Live streams get their info from the stream server, unless the url failed last time
						if (isNewErrorHtml(item.uri)) {
							pendingItem = item;

							MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio302107TrackDownloadListener(this, item));
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
							return;
						}

						// A repeat of the last failed uri skips the fetch and shows the dialog
						// with an empty result, which leaves the stream section blank.
						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					pendingItem = item;

					Audio302107TrackInfoLoadedCallback listener = new Audio302107TrackInfoLoadedCallback(this, item);

					if (item.isAsset()) {

						// Local asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							String assetPath = item.uri;
							String playlistSubPath = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "tones" and
							// uri "a.mp3" open "tones/a.mp3", while a null or empty folder opens
							// "a.mp3". A playlist still loading after a restore gives no folder.
							String path = playlistSubPath != null && !"".equals(playlistSubPath)
									? playlistSubPath + "/" + assetPath
									: assetPath;

							// openFd throws IOException when the asset is missing or stored
							// compressed, which leads to the fallback below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							// Fetch state is cleared before the fallback so a later
							// onSaveInstanceState does not record a fetch in progress.
							infoTask = null;
							pendingItem = null;

							// Posted rather than called directly, so the dialog is replaced after
							// showDialog has finished with it.
							if (handler != null) {
								handler.post(new Audio302107TrackInfoFallbackTask(this, item));
							}
						}
						return;
					}

					// Remote resource
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}

				// Reached when no item is pending; the posted task reports the failure after
				// showDialog has returned.
				if (handler != null) {
					handler.post(new TrackInfoFailureTask(this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry matching the stored shuffle mode; any mode other than
		// SEQUENTIAL checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {

			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {

				MenuItem subItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {

			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {

				// OFF and any unknown mode leave the repeat_mode_off entry checked.
				int repeatMenuId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem subItem = repeatMenu.findItem(repeatMenuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		// A granted storage permission resumes the request stored in pendingItemIndex; a denied or
		// cancelled one does nothing. The pending request is then cleared for every request code,
		// including codes handed to the superclass.
		switch (requestCode) {

			case PERMISSION_REQUEST_RINGTONE:

				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:

				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM:

				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset state
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only act on the playlist manager status if the playlist is expandable.
		if (playlistExpandable) {

			// Reacts to what the playlist manager finished while the activity was stopped: an
			// EXPANDED status triggers another expansion, a SAVED status reloads the file with the
			// one-day limit of 86,400,000 ms, and other statuses change nothing.
			AdManager.refresh();

			PlaylistStatus status = Audio302107_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending, so onCreate's null check tells a restart with a
		// fetch from one without.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastErrorHtml);

		// Save track info dialog state
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read only while the dialog shows; otherwise it is not stored and
		// onCreate's default gives 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_ID_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_ID_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_ID_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_ID_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_ID_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_ID_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_ID_KEY, trackInfoDescription);

		outState.putBoolean(SHOW_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		// Save status text
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	// ---------------------
	//
	// PLAYBACK
	//

	// ---------------------

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service
		if (!serviceBound && !bindRequested) {
			// The two services are bound together here and unbound together in onStop;
			// bindRequested stops a second bind while the first connection is still pending.
			// BIND_AUTO_CREATE creates each service if it is not running.
			bindRequested = true;

			Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive updates from the audio service about state changes, position, etc.
		if (audioServiceReceiver == null) {

			// Each receiver is registered once per start and unregistered and cleared in onStop,
			// so the null checks pair each register with one unregister.
			IntentFilter audioFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Receive updates about setting ringtones
		if (setRingtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Receive updates from the playlist manager about playlist load/save state.
		if (playlistManagerReceiver == null) {

			IntentFilter managerFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		// Redraws the controls from a service that stayed connected; on the first start
		// audioService is still null, so the bar stays disabled until onServiceConnected calls
		// this again.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written back to its file unless the manager is already saving
		// or expanding it.
		if (playlistExpandable && !Audio302107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any sync tasks running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			// Both connections are unbound when either flag is set, matching the paired
			// bindService calls in onStart.
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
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

		// The blinker is stopped with the time left visible, since the receivers that would stop
		// it are unregistered just above.
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		trackTitleView = null;
		seekBar = null;

		// onStart does not reopen the spinner, but onRestart may start a new expansion, which
		// shows it again.
		hideRefreshSpinner();
	}

	/**
	 * Sets UI colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no swatch color; the controls keep their background and only the text colors
		// are reapplied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int textColor) {
		// -1 selects the toolbar theme's primary color, or keeps the current activeColor when no
		// toolbar theme is set.
		if (textColor == -1) {

			// Use the primary text color of the toolbar theme, if there is one
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			activeColor = textColor;
		}

		// The inactive color is derived from the active one. Play, pause, prev, next and the title
		// and time texts take the active color; the shuffle and repeat indicators take the
		// inactive one until updateModeIndicators recolors them.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	// ---------------------
	//
	// PLAY CONTROLS
	//

	// ---------------------

	private void bindSeekBar() {
		// Connects the seek bar to the service when it plays our playlist: sets its range to the
		// track duration, shows the current and total times, starts the one-second progress chain
		// while playing, and installs a listener that seeks on user drags. Otherwise the bar is
		// disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Only enable the seek bar if our playlist is the one being played.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when no title view is cached,
					// which playTrackAt and onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentText;
					if (position != -1) {
						seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTime(currentText);

					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Repeat only during active playback.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {

						// Only drags by the user seek, and only while our list is the service's;
						// the progress updater's own setProgress calls arrive with fromUser false.
						if (fromUser && audioService != null) {

							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the service's playing state after the bar is set up.
				updatePlayControls(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Shows the pause button while our playlist is playing, the play button otherwise.
	private void updatePlayControls(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the list position and playback state to the activity preferences.
	 * This does NOT save the playlist to the json file.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, which is saved as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// getPreferences is the activity's private file, separate from getPrefs, and holds the
			// row, the playback state name and the current index.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}

					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// The common test for the service playing this activity's playlist; AudioServiceReceiver,
		// the seek bar, the play-button state and prev and next all depend on it.
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopBlinking() {
		// The blinker is stopped only when the time view exists, so that view can be left visible.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		// Redraws both indicators from the stored modes; called after the service connects and
		// after each playlist swap.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Whether the cache has an existing file for the given uri.
	private boolean isCachedFilePresent(String url) {
		// Needs the cache service to map the uri to a file path; with no service or an empty uri
		// the file counts as absent.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread: clears
	 * download flags whose files are gone or may not be kept, starts queued downloads when
	 * allowed, and marks the current track with the player's state while stopping stale playing
	 * marks. The activity field must be set before execute. onPostExecute redraws the list when
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio302107 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playingList = activity.playlist;
			boolean isChanged = false;
			if (playingList != null && activity.audioCacheService != null) {

				// Read once per run, so a change in network state during a run is seen only on the
				// next run.
				boolean keepDownloads = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list playing, isServicePlaylist alone decides below: stale
					// playing marks are stopped and no row is marked as current.
					AudioItem playingItem = isServicePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int tracksInPlaylist = activity.playlist.size();
					isChanged = false;
					for (int i = 0; i < tracksInPlaylist && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String url = item.uri;
							boolean isCurrentTrack = item.matches(playingItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// Drop the downloaded flag if downloads can't be kept or the file is missing
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFilePresent(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									isChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed,
								// and only cacheable non-live ones; otherwise a queued record
								// stays queued.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrentTrack)) {

									// Only the current track can be playing
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									isChanged = true;
								}
							}

							// Mark the current track with the player's state
							if (isServicePlaylist && isCurrentTrack) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										// A player neither playing nor paused leaves the current
										// row's status as it is.
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, playState);
								isChanged = true;
							}
						}
					}
				}
				else {

					// There is no audio service
					int tracksInPlaylist = activity.playlist.size();
					isChanged = false;
					for (int i = 0; i < tracksInPlaylist && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)
									&& activity.audioCacheService.getItem(url).downloaded
									&& !(keepDownloads && activity.isCachedFilePresent(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								isChanged = true;
							}
						}
					}
				}
			}

			// The Boolean becomes onPostExecute's argument.
			return new Boolean(isChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// ---------------------
	//
	// PLAYLIST CONSTRUCTION
	//

	// ---------------------

	private void expandPlaylist() {

		// Starts an expansion by the playlist manager: a playlist built with our id and modes is
		// handed over through the static setter, the intent carries the resource arrays and file
		// name, and SAVE_AFTER_EXPANDING asks for the result to be saved. The outcome comes back
		// as PLAYLIST_EXPANDED or ERROR, which hides the spinner.
		Intent expandIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio302107_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = PLAYLIST_ID;
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();

		// Hand the playlist to the manager directly rather than through the intent
		Audio302107_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302107_track_files);
		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302107_track_titles);
		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302107_track_descriptions);
		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302107_track_types);

		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show the spinner
		showRefreshSpinner();
	}

	private void refreshPlaylistView() {
		// Without the list view the queued start at the end of this method is skipped too.
		if (recyclerView == null) {
			return;
		}

		// If the adapter does not exist, create it.  If it does, update it with the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio302107);
			recyclerView.setAdapter(playlistAdapter);
		}
		else {

			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {

			// Restore the list position recorded by savePlaybackState
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A queued start of track 0 happens only if the service is stopped, or paused on another
		// list; a service that is playing, or paused on this list, is left alone. The flag is
		// cleared either way.
		if (refreshPending && playlist != null && audioService != null) {

			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	// Makes the service use the given playlist, keeping the service's current track selected.
	private void syncPlaylistToService(Playlist newPlaylist) {
		// Hands a newly loaded or expanded playlist to the service while keeping the service's
		// current track selected. If the service's list neither matches nor is the same list as
		// the new one, the service is left on its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept only while the new list has the item the service
					// is playing at that index. Otherwise the item is looked up in the new list,
					// first as an item and then by uri. An index of -1, or one outside the new
					// list, leaves the new list's current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service sits at index 3 on item X; if the new list holds Y at 3
					// and X at 5, indexOf gives 5 and the new list's current index becomes 5.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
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
				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void savePlaylist() {
		// The manager gets the playlist through its static holder, not the intent, and writes it
		// to PLAYLIST_FILENAME; the receiver hears back through PLAYLIST_SAVED or ERROR.
		Intent saveIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.SAVE",
				null, this, Audio302107_PlaylistManager.class);
		saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio302107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// ---------------------
	//
	// SHUFFLE AND REPEAT
	//

	// ---------------------

	private Playlist.RepeatMode getRepeatMode() {

		// Preferences win: when a preferences file is returned, its stored name, defaulting to
		// OFF, is used, and Enum.valueOf throws IllegalArgumentException for a name that is not a
		// constant. The playlist, then the service, then OFF are consulted only when no
		// preferences are returned.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeLabel = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeLabel);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {

		// Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeLabel = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeLabel);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the button's current drawable and takes the active color; SEQUENTIAL and
		// any other mode restore the shuffle icon in the inactive color.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveColor;

			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String actionText) {

		// Set the shuffle mode on our playlist and on the service's playlist, if present.
		if (playlist != null) {
			// Our playlist is reshuffled on every switch to SHUFFLE, even when it was already
			// shuffled; turning shuffle off changes only the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			// Shuffle the service's playlist too, unless it already matches ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSame = playlist != null && serviceList.hasSameOrder(playlist);
				if (!isSame) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Persist the new mode so the activity can come back to it
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// The options-menu path passes null, so only the indicator button's toggle shows a toast.
		if (actionText != null && actionText.length() > 0) {
			showToast(actionText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
		// active color; OFF and unknown modes show the plain icon in the inactive color.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String actionText) {

		// The service's mode is set first, then ours, so both lists repeat the same way even when
		// they are different objects.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Persist the new mode so the activity can come back to it
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (actionText != null && actionText.length() > 0) {
			showToast(actionText);
		}
	}

	// Gets the shared preferences for this activity
	private SharedPreferences getPrefs() {
		// A named preferences file for the shuffle and repeat modes, distinct from the
		// activity-private file that savePlaybackState uses.
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
	}

	// ---------------------
	//
	// HELPERS
	//

	// ---------------------

	private void showRefreshSpinner() {
		// The refresh item's action view is expanded as the spinner. Without the item the request
		// is remembered in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {

			// The menu item hasn't been created yet; show the spinner when it is
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag also cancels a spinner requested before the menu existed.
		startProgressWhenReady = false;
	}

	// Sets the current time on the read-only timecode field if it is on screen
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Sets the total time field if it is on screen
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	// Plays the track at the given index
	private void playTrackAt(int trackIndex) {

		// Selects the track in our playlist and, when the adapter has an item there and the
		// service exists, hands the playlist to the service and asks it to play that index. If the
		// service is not bound, the play intent is also used to bind and the seek bar waits for
		// onServiceConnected; otherwise it is rebound now. Without a service only the selection
		// changes.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playingItem = adapter != null
				? (AudioItem) adapter.getItem(trackIndex)
				: null;

		if (playingItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so bindSeekBar fetches the new track's title from the service.
			trackTitleView = null;

			// Make sure we are bound to the playback service
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			bindSeekBar();
		}
	}

	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		// Clears the fetch state at once, then defers the dialog work to the handler, so the
		// progress dialog is removed and the info dialog shown on the main thread.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {

			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// Throw away the progress dialog
					Audio302107.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set values for Shoutcast info
					String shoutcastText = "";
					// A null result, or the instance DownloadResult.empty() returns, gets only the
					// item's own title and description.
					if (info != null && info != DownloadResult.empty()) {

						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: title "Radio" and stream song "Song" give "Radio", a blank
							// line made of two line separators, then "Song".
							trackInfoTitle = item.title + separator
									+ separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. The remaining lines list current and
						// unique listeners, peak listeners, maximum listeners and the bitrate, one
						// per line.
						shoutcastText = getString(info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;

					// Artist, album and year are cleared, so the dialog hides those sections; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Popup the track info dialog
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			};

			handler.post(runnable);
		}
	}

	private boolean isNewErrorHtml(String url) {
		// A null uri counts as not new, so a live stream without a uri gets the empty result
		// instead of a fetch.
		return url != null && !url.equals(lastErrorHtml);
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
	 * Turns service broadcasts into UI updates. Everything is ignored unless the service plays our
	 * playlist, so a service on another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process broadcasts while our playlist is playing
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent
						.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);

				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateString);
				} catch (IllegalArgumentException | NullPointerException e) {
					return;
				}
				switch (state) {
					// Preparing shows the pause button at once and resets the bar and time before
					// the duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Stopped resets the bar and buttons and clears the title unless it
						// already reads no_track.
						resetSeekBar();
						updatePlayControls(false);
						stopBlinking();

						// Clear the track title unless it is already "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing rebinds the bar, which sets the new range and restarts the
						// one-second progress chain.
						bindSeekBar();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Always refresh the adapter after a change in playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text arriving while the service is
				// stopped is blanked unless the current title is null or reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)
					&& "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {

				// TRACK_CHANGED gets no handling here; an ERROR message replaces the title, and an
				// error without text is ignored.
				String errorText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				if (errorText != null) {

					// Write error to the title area.
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces ours with the
	 * stored modes applied, is synced to the service and redrawn; a load that found nothing leads
	 * to expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Whether the service should switch to the loaded playlist
				final boolean restart = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// restart was computed from the old playlist, and the modes are read from
				// preferences before the swap, so the user's stored modes override whatever the
				// loaded playlist carried.
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				// Get playlist object from the manager
				final Playlist resultPlaylist = Audio302107_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {

					playlist = resultPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncPlaylistToService(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// The loaded list is saved again at once, so the file holds it with the
					// current modes.
					savePlaylist();

					// A service that had no list, or the same list, is pointed at the new object
					// even when syncPlaylistToService left it alone.
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are rebound to the new list and resume blinking when the
					// service is paused on it.
					bindSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist was available, so expand it
				expandPlaylist();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, without saving afterwards, since the expand
				// request asked the manager to save, and without the seek-bar rebind; the spinner
				// is hidden even when no playlist came back.
				final boolean restart = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist resultPlaylist = Audio302107_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {

					playlist = resultPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncPlaylistToService(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the spinner after expansion finishes
				hideRefreshSpinner();
			}
			else if (!"com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.broadcast.ERROR".equals(action)) {

				// PlaylistStatus.valueOf throws IllegalArgumentException on an unknown status
				// string; only ERROR_EXPANDING has an effect, hiding the spinner that
				// expandPlaylist showed.
				String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void setTrackTitle(String trackText) {
		// The text is remembered before the view lookup, so it survives recreation even when the
		// controls are absent.
		statusText = trackText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackText);
		}
	}

	private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

	// Asks the playlist manager to load the saved playlist if it is not older than the given age.
	private void loadPlaylistFromFile(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
		// the latter into an expansion.
		Intent loadIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302107.PlaylistManager.action.LOAD", null,
				this, Audio302107_PlaylistManager.class);
		loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for ringtones, the device has a phone; the first
	 * failing check shows a toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int trackIndex, int soundType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex)
				? playlist.getItem(trackIndex)
				: null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", soundType);

		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used by this activity have names; any other value
	 * throws.
	 */
	private String getSoundTypeName(int soundType) {
		int soundNameResId;
		switch (soundType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				soundNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundNameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundNameResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundNameResId);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. With it already
	 * granted the sound is set at once and the request cleared; otherwise a rationale dialog or
	 * the system prompt follows, and onRequestPermissionsResult finishes the job.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain the need for permission in an alert dialog
				DialogInterface.OnClickListener dialogListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									// Requests with the stored code, which still holds the value
									// recorded above unless a cancel cleared it.
									case DialogInterface.BUTTON_POSITIVE:

										// Continue with permission request
										ActivityCompat.requestPermissions(Audio302107.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:

										// Cancel
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									default:

										// Cancel
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								// Cancel
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						dialogListener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {

			// Permission already granted
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset state
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Whether the device has a phone radio.
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone
		// radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the request and asks the user to allow system-settings writes. OK opens the system
	 * screen for this package with WRITE_SETTINGS_REQUEST, and onActivityResult resumes; the
	 * negative button, any other button and a cancel drop the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;

		// Explain the need for permission in an alert dialog
		DialogInterface.OnClickListener dialogListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								// Continue with permission request
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:

								// Cancel
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:

								// Cancel
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancel
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				dialogListener,
				cancelListener);
	}

	private void showConfirmDialog(String dialogMessage,
								   DialogInterface.OnClickListener dialogListener,
								   DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
}
