/*
 * Shows a list of audio tracks with transport controls, and drives a bound playback service and a
 * bound cache service from it. The playlist is built at once from resource arrays. When those
 * arrays need expanding, it is instead loaded, expanded and saved by a playlist-manager service,
 * whose broadcasts hand the result back through the manager's static current playlist. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them, so the
 * service references and receivers are live only between those calls. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local and the service playlist, while
 * ringtone actions pass a settings-write check and a storage permission check first.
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

import com.valmelia.wsfdffghhfff.Playlist.RepeatMode;
import com.valmelia.wsfdffghhfff.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row-click and context-menu listener, so the control buttons and the
 * playlist adapter all call back into methods of this class. The adapter is created in
 * refreshPlaylistView with this activity as its listeners.
 */
public class Audio302108 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Color value meaning "take the color from the toolbar theme"
	protected static final int TOOLBAR_COLOR = -1;
	// Activity title
	protected static final int TITLE_ID = R.string.Audio302108_activity_title;
	// Event category for analytics
	private static final String EVENT_CATEGORY = "Audio";
	// Toplevel type ("category") of activity for
	// detecting concurrent activities of the same type
	private static final String ACTIVITY_TYPE = EVENT_CATEGORY;

	private static final String FILENAME = "Audio302108";
	/**
	 * Both names derive from FILENAME, giving "Audio302108_playlist.json" for the manager's
	 * playlist file and "Audio302108_cache.dat" for the cache the cache service switches to.
	 */
	private static final String PLAYLIST_FILENAME = FILENAME + "_playlist.json";
	private static final String CACHE_FILENAME = FILENAME + "_cache.dat";
	/**
	 * Identity given to every playlist built here, both the one built directly in onCreate and the
	 * blank one handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio302108/playlist_785424_703316_302108";

	// Resource ID for array of track URIs
	private static final int TRACK_FILES = R.array.Audio302108_track_files;
	// Resource ID for array of track titles
	private static final int TRACK_TITLES = R.array.Audio302108_track_titles;
	// Resource ID for array of track descriptions
	private static final int TRACK_DESCRIPTIONS = R.array.Audio302108_track_descriptions;
	// Resource ID for array of track types
	private static final int TRACK_TYPES = R.array.Audio302108_track_types;

	/**
	 * Expand mode for the playlist built directly in onCreate; expandPlaylist sets the same
	 * AUTOMATIC mode on its own builder.
	 */
	private static final Playlist.ExpandMode EXPAND = Playlist.ExpandMode.AUTOMATIC;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). It is passed as the maximum age of
	 * the saved playlist file on a normal start and on restart. onCreate passes 0 instead when
	 * track info was showing or pending.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is 50,
	 * which keeps it apart from RINGTONE, NOTIFICATION and ALARM (1 to 3), because those double as
	 * runtime permission request codes.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids of the managed dialogs used with showDialog and removeDialog. The busy dialog is the
	 * spinner whose onPrepareDialog starts the metadata fetch, and the track-info dialog shows the
	 * fields that fetch fills in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA_BUSY = 3;

	// Context menu groups; the first three are also the permission request codes
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected like the others. For every group the
	 * item id carries the playlist index of the row the menu was opened on.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_CURRENT = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE_CACHE = 19;

	private static boolean sPendingInit = true;

	// Checks current app against parent release name
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills in the default station id. It is read only when building share
	 * text, to name the station when no track text is available.
	 */
	int stationId = -1;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	// For asynchronous posting of dialogs
	private final Handler handler = new Handler();

	/**
	 * Local playlist shown in the list. It can be replaced by the service's own instance when both
	 * are the same playlist, or by the manager's playlist after a load or an expansion.
	 */
	private Playlist playlist;
	private CacheLoadTask pendingLoadTask;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding marks a bind in flight,
	 * so onStart does not bind a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver reference is non-null exactly while the receiver is registered: onStart
	 * creates and registers it, onStop unregisters it and sets it to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * One Toast reused by showToast, so a new mode message replaces the text of the previous one.
	 */
	private Toast toast = null;

	private SeekBar seekBar; // transient, null if none displayed.
	private TextView currentTimeText; // transient, null if none displayed.
	private boolean blinkOn = false; // transient
	private TextView totalTimeText; // transient, null if none displayed.
	private TextView trackTitleText; // transient, null if none displayed.
	private ImageButton playButton; // transient
	private ImageButton pauseButton; // transient
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item in the menu. It is set when the
	 * playlist has to come from expanding resources, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spin is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the spin once it has found the item.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * When set, the next service connection or refreshPlaylistView call starts track 0 and clears
	 * it. onCreate always starts with it false.
	 */
	private boolean pendingRefresh;
	private View trackInfoView; // transient, set by onCreateDialog().
	TrackInfoTask metadataTask; // transient.
	boolean showingTrackInfo;
	AudioItem pendingItem; // transient, null if no request pending.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Holds a URI compared in isNewErrorHtml: the metadata fetch for a live stream is skipped when
	 * the stream's URI equals this value. It is saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private int displayRotation = -1;
	// Pending ringtone request
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	/**
	 * Starting tint values. applyThemeColors overwrites them when a color is passed in or the
	 * toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Switches for the context-menu entries and the share action. All of them start enabled, and
	 * the ringtone entry also needs isPhone() to be shown.
	 */
	private boolean contextRingtoneEnabled = true; // also requires a phone
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Interface to the audio service player process
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service object through serviceRef. That lets the activity
			// query and configure the service directly, while commands such as play or pause still
			// go out as intents.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The seek bar can only be filled once the service is reachable. A service that is
			// already paused restarts the blinking time text here.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			/*
			 * If the service has no playlist yet, hand it ours; if it already plays the
			 * same playlist, adopt the service's instance.
			 */
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Handing over the playlist also resets startIndex to 0 and turns autostart
					// off. Nothing is played until a play intent arrives.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance makes the local list and the service
						// share one object, so index and mode changes made here are seen by the
						// service. The adapter is pointed at that object too.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter
								= (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A refresh requested before the service connected plays the first track now that
				// there is a service to play it.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The icons are set from the stored modes after the connection, because the mode
			// getters can fall back to the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// As soon as the cache service binds it is switched to this activity's own cache file,
			// CACHE_FILENAME.
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoadTask = null;
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Each tick flips blinkOn, so the time text alternates between shown and hidden on
				// successive ticks.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends on its own
	 * at pause or stop. It also ends once onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// The service reports -1 when it has no position; in that case the text shows
				// "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(TITLE_ID);
	}

	/**
	 * Returns the general class of activity for detecting concurrent activities.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * @return Name of the analytics event
	 */
	private static String getEventName() {
		// For the category "Audio" this gives "audio_event".
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * @return A non-null array of class names of the activity parents in AndroidManifest.xml
	 */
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If writing settings is now allowed, the stored
		// ringtone request continues into the storage permission step. If not, the pending request
		// is dropped.
		switch (requestCode) {
			case REQUEST_CODE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the whole local playlist to the service and starts it at the playlist's
		// current index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// The intent names the service's own class and play action, so startService
				// delivers it to the running service as a command.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next are sent to the service.
			// Otherwise only the local current index moves, and the list is redrawn so the row
			// marking follows it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter
							 = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter
							 = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes: SEQUENTIAL goes to SHUFFLE, and
			// any other mode goes back to SEQUENTIAL, each with its own toast.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on each press, showing a toast for
			// the new mode.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The action is chosen by the item's group and the track by its item id, which
		// onCreateContextMenu sets to the row index. An id of -1 carries no index and goes
		// straight to super.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item is stored before showDialog, because onPrepareDialog for the
						// busy dialog reads pendingItem to decide what to fetch.
						pendingItem = selectedItem;
						showDialog(DIALOG_METADATA_BUSY);
					}
				}
				break;
			case RINGTONE: // Set as ringtone
				// On Android 6.0 and later, writing system settings needs its own grant. Without
				// it the user is first asked to open the settings screen, and the request resumes
				// in onActivityResult.
				if (contextRingtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(RINGTONE, index);
					}
					else {
						requestSettingsPermission(RINGTONE, index);
					}
				}
				break;
			case NOTIFICATION: // Set as notification sound
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(NOTIFICATION, index);
					}
					else {
						requestSettingsPermission(NOTIFICATION, index);
					}
				}
				break;
			case ALARM: // Set as alarm sound
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(ALARM, index);
					}
					else {
						requestSettingsPermission(ALARM, index);
					}
				}
				break;
			case SHARE:
				if (contextShareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							// buildNowPlayingText returns "" when the item has neither a title nor
							// a URI, so the share text falls back to listening to the station
							// name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this,
										stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent carrying the URI and the
					// autoplay flag starts the service.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							// The arguments are append false and autoplay true, as the labels in
							// CacheSyncTask name them; the plain DOWNLOAD group below passes
							// autoplay false.
							cacheService.download(selectedItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PLAY:
			case PLAY_CURRENT:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track. For any other row the selection is consumed with no
				// effect.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case REWIND:
				// For the current track of the playing playlist, the player seeks to 0 and the
				// cached progress is zeroed. For any other row only the cached progress is zeroed,
				// and only with a bound cache service. The list is redrawn only if something
				// changed.
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needsUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_CACHE:
				// Deletes the cached file through the bound cache service, or through a DELETE
				// intent that starts the service when it is not bound.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							Intent intent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", selectedItem.uri);
							startService(intent);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(TITLE_ID);

		// The control bar is inflated into the stub at runtime. NO_ID leaves the inflated root
		// with the id from its own layout, and the stub is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayButtons swaps their visibility. The
		// other buttons only need this activity as their click listener.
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

		boolean trackInfoPending;
		// After recreation a restored pendingItem also counts as a pending track-info request.
		// This changes the maximum file age passed when the playlist is loaded below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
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
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		pendingRefresh = false;

		// If the playlist manager is not loading, load the playlist from disk or build it here.
		boolean isColdStart = !Audio302108_PlaylistManager.isLoadingOrExpanding(this);
		// A cold start means the manager is neither loading nor expanding, so this activity must
		// either build or load the playlist itself.
		if (isColdStart) {
			playlistExpandable = Playlist.isExpandable(this,
					TRACK_TYPES,
					TRACK_FILES);
			// Resource tracks that need no expanding are built into a playlist right here, using
			// the stored modes, and shown at once.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						TRACK_FILES,
						TRACK_TITLES,
						TRACK_DESCRIPTIONS,
						TRACK_TYPES);
				resourceBuilder.expandMode = EXPAND;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
			else {
				needRefreshAction = true;
				// The file is accepted if it is younger than a day. When track info was showing or
				// pending, 0 is passed as the maximum age instead.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? MILLISECS_PER_DAY : 0L);
			}
		}
		else {
			// The manager is already busy. Only a fresh start still has to learn whether the list
			// is expandable; a restored state brings that flag back from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						TRACK_TYPES,
						TRACK_FILES);
			}
			if (Audio302108_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// TOOLBAR_COLOR (-1) tells applyThemeColors to take the primary color from the toolbar
		// theme.
		applyThemeColors(TOOLBAR_COLOR);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused. onPrepareDialog fills them in again
		// each time they are shown.
		Dialog dlg = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear showingTrackInfo, so the saved state no
								// longer asks for the dialog and the next onCreate passes the
								// day-long file age again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_METADATA_BUSY:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running fetch and removes the dialog,
						// so the next request builds a fresh one. With no task running, the cancel
						// changes no state here.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_METADATA_BUSY);
						}
					}
				});
				dlg = progressDialog;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// The refresh item exists only for expandable playlists. A spin requested before the menu
		// existed starts now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch task is cancelled so that it does not deliver a result to a destroyed
		// activity; the service reference is dropped as well.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onItemClick(int index) {
		// A negative index from the adapter means no row, so nothing is played.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Offers track info plus the ringtone, notification, alarm and share entries. Each entry's
		// item id is the row index, so onContextItemSelected can find the track.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhone(), which is true unless the device reports no
			// telephony radio.
			if (contextRingtoneEnabled && isPhone()) {
				menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * handled stays true for items fully handled here. Any other item goes to super, and false is
	 * returned only when super also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.share:
				// With a prepared service, the text is built from the service's now-playing text
				// plus the URI of a shareable current item. Otherwise it comes from the local
				// current item, and the station name is the last fallback.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				// handled stays false here, so super also receives these items after the mode has
				// been set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items need a playlist; without one, the item is passed to super
				// unchanged.
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			default:
				handled = false;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each time the activity leaves the foreground, the list scroll, playback state and
		// current track are stored.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled while the dialog is not flagged as showing or its view is not
				// yet inflated.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// The artist, album, year, trackInfoShoutcast and description sections all
					// follow one rule: heading, divider and text are shown only for a non-empty
					// value, and all three are hidden otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position once the view is laid out
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_METADATA_BUSY:
				// The fetch starts here rather than where the dialog is requested. A recreated
				// activity that re-shows the spinner with a restored pendingItem therefore starts
				// the fetch again.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams fetch stream metadata unless their URI equals lastErrorHtml; in
					// that case an empty result is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewErrorHtml(item.uri)) {
							pendingItem = item;
							Audio302108TrackDownloadListener listener = new Audio302108TrackDownloadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						pendingItem = item;
						Audio302108TrackInfoLoadedCallback listener = new Audio302108TrackInfoLoadedCallback(this, item);
						// Asset tracks are read through an asset file descriptor. Any other track
						// goes to the remote info task with its URI.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try {
								String uri = item.uri;
								// playlist may still be null after a restore, and then no folder is
								// prefixed. The folder is prefixed when set,
								// so folder "audio" and uri "a.mp3" open the asset "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio302108TrackInfoFallback(this, item));
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With nothing to fetch, the spinner is removed by a posted runnable, after
					// this prepare call has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_METADATA_BUSY);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
		// entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request codes are the context-menu groups, so the code alone picks the ringtone
		// type, and the stored track index picks the track. The pending fields are cleared for
		// every request code, including codes passed to super.
		switch (requestCode) {
			case RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the return depends on the manager's stored status: EXPANDED
		// starts a new expansion, and SAVED reloads the file if it is up to a day old. Any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio302108_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being kept through a configuration change; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll of the open track-info dialog is read now, because after recreation
		// onPrepareDialog posts a scroll back to this offset.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start, since the preference may change while the
		// activity is stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService before the connection arrives. Both flags are
		// cleared in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			// The audio service is bound with a START action and player type 0. The cache service
			// is bound in the same step, so both bindings share the serviceBound and
			// serviceBinding flags.
			bindService(startIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Every receiver is registered only if it is not already registered, so a repeated onStart
		// without onStop registers nothing twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = this.new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = this.new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = this.new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The seek bar is refreshed now, in case the service reference is still set from an
		// earlier connection.
		updateSeekBar();
	}

	/**
	 * <p>Called when you are no longer visible to the user.  You will next
	 * receive either {@link #onRestart}, {@link #onDestroy}, or nothing,
	 * depending on later user activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only if it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio302108_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both connections are unbound together, because onStart binds them together under the
		// same flags.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The blinker is stopped with the time text left visible, so the next start never begins
		// with the text hidden.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeText != null) {
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
		// Clearing these makes setTrackTitle look the view up again and stops progressUpdater from
		// reposting.
		trackTitleText = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A real swatch color paints the control bar background, and the text color is then
		// applied to every control through applyThemeColors.
		if (swatchColor != TOOLBAR_COLOR) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Instantiate the audio layout
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// If no row is fully visible (NO_POSITION), 0 is stored. listIndex is always written,
			// playerState and currentTrack only when a playlist exists, and commit writes the file
			// synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * A color of -1 takes the primary color of the toolbar theme. If that theme does not resolve,
	 * activeColor keeps its previous value. Shuffle and repeat get a contrast color, and the other
	 * controls get activeColor.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				activeColor = primaryColor;
			}
		}
		else {
			activeColor = primaryColor;
		}
		// inactiveColor starts out equal to activeColor and is derived from it only when the
		// toolbar theme resolves.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
					activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		playButton = (ImageView) findViewById(R.id.pause);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (M) there is no separate settings-write grant, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private String getRingtoneTypeName(int type) {
		int resId = 0;
		// Any type other than the three RingtoneManager types used here throws
		// IllegalArgumentException.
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

	// True unless the device reports no telephony radio
	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is known and holds a playlist that isSameAs the local one.
		// The prev/next, seek and receiver paths all test this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holds the shuffle and repeat modes. It is kept apart from the
		// activity's own getPreferences file, which holds the list position.
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
	}

	private void loadPlaylistFile(long maxAgeMillisecs) {
		// Asks the manager service to read PLAYLIST_FILENAME. The receiver below adopts the
		// playlist on PLAYLIST_LOADED and falls back to expanding on PLAYLIST_NOT_LOADED.
		Intent load = new Intent("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.LOAD", null,
				this,
				Audio302108_PlaylistManager.class);
		load.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		// The stored name under REPEAT_MODE is read with OFF as the default. The playlist, service
		// and OFF fallbacks run only when no preferences object is returned.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		// Same scheme as getRepeatMode, using the name stored under PLAYLIST_MODE with SEQUENTIAL
		// as the default.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call; later calls only swap its playlist. The list
		// then scrolls to the listIndex saved by savePlaylistPosition.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter
					 = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302108);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter
					 = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending refresh plays track 0 if the service is stopped, or if it is paused on a
		// different playlist, and is cleared either way.
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Example: title "Song", album "Album", artist "Band", uri "song.mp3" gives "Song (Album,
	 * Band) song.mp3" inside the listening_to text. The parts in parentheses are joined by ", " in
	 * the order album, artist, year. With neither a title nor a URI the result is "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					track += " (";
					boolean needComma = false;
					if (hasAlbum) {
						track += album;
						needComma = true;
					}
					if (hasArtist) {
						// needComma joins the parts with ", " only after one is already written.
						// For example, artist "Band" and year "1999" with no album give " (Band,
						// 1999)".
						if (needComma) {
							track += ", ";
						}
						needComma = true;
						track += artist;
					}
					if (hasYear) {
						if (needComma) {
							track += ", ";
						}
						needComma = true;
						track += year;
					}
					track += ")";
				}
				text = track;
				// The URI is appended only for shareable items, after one space.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " "; // space between track info and URI
					}
					text += item.uri;
				}
			}
			else {
				// Without a title only the URI is used, and with neither the result stays empty.
				track = item.uri;
				if (track != null && track.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			// The view is looked up once and then cached; it is looked up again only while the
			// field is still null.
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// The seek bar is always looked up again, because onStop sets the field to null. It is
		// enabled only while the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached. That
					// is the case after onStop or playTrack has cleared the field.
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Update the text
					int seekPosition = audioService.getPosition();
					String positionText;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						positionText = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Begin updating the seek bar
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						// Only user drags move playback, and only while this playlist is in the
						// service. The time text follows any user drag.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// The play and pause buttons follow the service's playing state.
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it with the active color. Any other
			// mode resets the icon and tints it with the inactive color.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			// ONE_TRACK gets the repeat-one icon. ALL_TRACKS keeps the plain repeat icon, and only
			// its active tint tells it apart from OFF.
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Pushes the mode to the service and to the local playlist, then stores its name under
		// REPEAT_MODE for getRepeatMode. Menu paths pass a null message, so they show no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// The local list is reshuffled every time SHUFFLE is set, including when it is already on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list, or when it
				// does not already have the same order as the freshly shuffled local one.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylistFile() {
		Intent save = new Intent("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.SAVE", null,
				this,
				Audio302108_PlaylistManager.class);
		save.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist travels through the manager's static current playlist, which is set before
		// the SAVE intent is sent; the intent carries only the filename.
		Audio302108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Empty or null text shows nothing; otherwise the single reused toast takes the new
			// text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewErrorHtml(String url) {
		// False for a null URL, and false for the URL stored in lastErrorHtml.
		return url != null && !url.equals(lastErrorHtml);
	}

	private boolean isCachedOnDisk(String uri) {
		// Needs a bound cache service and a non-empty URI, then checks whether a file exists at
		// the service's path for that URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private void startRefreshSpin() {
		// The refresh item's action view is expanded when the item exists. Without the item,
		// startProgressWhenReady defers the spin to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		Intent expand = new Intent("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio302108_PlaylistManager.class);
		// A blank playlist carrying the id and the current modes is handed over through the
		// manager's static slot. The resource ids and filename go in the intent. The result
		// returns as a PLAYLIST_EXPANDED broadcast.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio302108_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
				TRACK_FILES);
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
				TRACK_TITLES);
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				TRACK_DESCRIPTIONS);
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				TRACK_TYPES);
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Tells the manager to save the expanded playlist to PLAYLIST_FILENAME.
		expand.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshSpin();
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index is set even when no play intent can be sent.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// A play intent is sent only when the adapter has an item at the index and the service
		// reference is known. The whole playlist is handed over first, and the intent carries the
		// index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleText = null;
			// If the service is not connected, the same play intent is used to bind. updateSeekBar
			// then runs from onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	// Fills the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastMetadata;
		// Compared by reference against DownloadResult.empty(), and that object counts as no
		// metadata.
		if (result != null && result != DownloadResult.empty()) {
			String eol = System.getProperty("line.separator");
			// For example, title "Radio" and song title "Tune" give "Radio", two line separators,
			// then "Tune". An empty song title leaves just the item title.
			trackInfoTitle = result.getSongTitle().length() > 0 ?
					(item.title + eol + eol + result.getSongTitle()) :
					item.title;
			// A non-zero status counts as online. The listener counts and the bitrate follow, each
			// on its own line.
			shoutcastMetadata = getString(result.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)
					+ eol + getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ eol + getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))
					+ eol + getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))
					+ eol + getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcastMetadata = "";
		}
		trackInfoShoutcast = shoutcastMetadata;
		// Artist, album and year are always cleared, so those sections stay hidden in the
		// track-info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Called by the fetch listeners with the result. The fetch state is cleared at once, and
		// the dialog swap is posted to the handler created with the activity.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_BUSY);
					setTrackInfo(item, result);
					// The scroll offset is reset, so a new result opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so the text survives recreation.
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	private void setRingtoneFromItem(int index, int type) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, then a phone unless the type is not a ringtone. Each failure shows its own
		// toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Error. We are not mounted.
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				String msg = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			}
			if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
				// The item, the playlist folder and the ringtone type go to SetRingtoneService,
				// which does the work.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Error. Could not get correct item from playlist.
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtoneWithPermission(int requestCode, int index) {
		// The request is stored first so that the permission callbacks can continue it. Without
		// the storage permission, a rationale dialog or a direct request follows, and the work
		// resumes in onRequestPermissionsResult. With the permission, the sound is set at once and
		// the pending state is cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Permission denied previously but not permanently. Explain why needed.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio302108.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission was granted previously
			switch (requestCode) {
				case RINGTONE:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestSettingsPermission(int requestCode, int index) {
		// The user is asked in a dialog to open the system write-settings screen for this app. The
		// answer returns through onActivityResult with REQUEST_CODE_SETTINGS_PERMISSION.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
						startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {

		// OK and Cancel share one click listener, which tells them apart by the button constant it
		// receives.
		android.support.v7.app.AlertDialog alert
				 = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		boolean playingThisPlaylist = false;
		// Exactly one of the two buttons is visible: pause only while playing with this playlist
		// in the service, and play otherwise.
		if (isPlaying && isPlayingThisPlaylist()) {
			playingThisPlaylist = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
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
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Carries the service's position over to the given playlist and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.reset();
				// When the service's playlist matches the local one, no index is copied. A service
				// holding an unrelated playlist stops the sync before anything is handed over.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while the new playlist has the
					// service's current item there. Otherwise the item is looked up in the new
					// playlist, first as an item and then by URI.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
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
				// The service's playback state is copied onto the new playlist, and then the new
				// playlist replaces the service's one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs in the background, reconciling the cache service's records with the playlist. It
	 * returns whether any record changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio302108 owner;

		@Override
		protected Boolean doInBackground(Void... noVoids) {
			boolean withChanges = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean confirmCache = NetworkUtils.isCacheAvailable();
				boolean isAutodownload = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int num = owner.playlist.size();
					withChanges = false;
					for (int i = 0; i < num && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem entry = owner.cacheService.getItem(uri);
								// A downloaded flag is cleared unless the cache is available and
								// the file exists on disk.
								if (entry.downloaded && !(confirmCache && owner.isCachedOnDisk(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									withChanges = true;
								}
								CacheItem.CacheState state = entry.state;
								// Queued items restart their download only when auto-download is
								// allowed. A PLAYING or STREAMING record of any item other than
								// the service's current one is set to STOPPED.
								if (isAutodownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										// Restart
										owner.cacheService.download(item.uri, /*append*/false,
												/*autoplay*/false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									withChanges = true;
								}
							}
							// The current item's record is set to STREAMING, PLAYING or PAUSED
							// from the service. When the service is neither playing nor paused,
							// continue leaves the record untouched.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								owner.cacheService.setStatus(uri, state);
								withChanges = true;
							}
						}
					}
				}
				else {
					// Service not bound
					int num = owner.playlist.size();
					withChanges = false;
					for (int i = 0; i < num && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)
									&& owner.cacheService.getItem(uri).downloaded
									&& !(confirmCache && owner.isCachedOnDisk(uri))) {
								owner.cacheService.setDownloaded(uri, false);
								withChanges = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(withChanges);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean hasChanges) {
			// A cancelled task, as from onStop, never touches the list.
			if (isCancelled()) {
				return;
			}
			if (hasChanges && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service does not hold this playlist, so
			// playback of another list leaves these controls alone.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(playbackState);
				}
				catch (IllegalArgumentException | NullPointerException e) {
					return;
				}
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it already shows no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing is the only state that starts the blinker. Every other state stops
					// it and forces the time text visible.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Update the play button states of the items in the list
				RecyclerView.Adapter adapter
						 = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while stopped blanks
				// the title instead, unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									trackTitle = "";
								}
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				// A non-null error message replaces the track title.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's static playlist with the stored modes and sync
	 * it with the service. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. The service counts as on this
				// playlist when it has none, or when it has the old local one.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio302108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded playlist is saved back through the manager at once.
					savePlaylistFile();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio302108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spin stops whether or not an expanded playlist arrived.
				stopRefreshSpin();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.valmelia.wsfdffghhfff.Audio302108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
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
}
