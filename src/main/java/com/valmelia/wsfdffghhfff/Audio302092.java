/*
 * Shows a playlist of audio tracks, defined by resource arrays, with player controls that drive a
 * bound AudioService through intents and keep a bound AudioCacheService in step. onCreate either
 * builds the playlist at once or asks Audio302092_PlaylistManager to load or expand it. The
 * manager answers by broadcast, and PlaylistManagerReceiver adopts the result and attaches it to
 * the running service. onStart binds both services and registers three receivers, and onStop
 * undoes all of these, so the two methods must stay paired. Playback changes arrive as
 * AudioServiceReceiver broadcasts that update the seek bar, title, play/pause buttons and blinking
 * time. The track context menu leads to track info dialogs, cache actions and a permission chain
 * for setting system sounds.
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so the adapter reports positions straight back into
 * onItemClick and onCreateContextMenu.
 */
@SuppressWarnings("deprecation")
public class Audio302092 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means no station has been chosen; onCreate replaces it with StationNames.getDefaultId,
	 * and the share actions fall back to that station's name when no track text is available.
	 */
	int stationId = -1;
	/**
	 * Group id and playlist position of a context menu sound request, kept while the
	 * write-settings screen or a permission prompt is open; -1 in both means no request is
	 * pending, and every outcome resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tint colors for the player controls, recomputed by applyThemeColors; the secondary color
	 * marks shuffle and repeat as inactive.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id chooses the action in onContextItemSelected and the item id carries the
	 * playlist position. onCreateContextMenu adds only the ringtone, notification, alarm, share
	 * and track info groups. The ringtone, notification and alarm values also serve as permission
	 * request codes, so onRequestPermissionsResult can map a result back to a sound type.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Vibrant swatch color from onToolbarSwatchReady, used as the player controls' background.
	 */
	private int toolbarColor;

	/**
	 * serviceStartRequested turns true as soon as bindService is called, before the connection
	 * arrives; onStart checks both flags so it binds only once, and onStop unbinds if either is
	 * set so a bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * These flags gate both the building of the context menu and the handling of its choices.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Flipped on every blink tick; it decides whether the current time text is shown or hidden on
	 * the next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * While true, the next service connection or refreshTrackList starts track 0; both clear it
	 * once they have acted.
	 */
	private boolean refreshPending;

	/**
	 * Created while the activity is constructed, so posted runnables run on the activity's thread;
	 * dialog work from the track info paths goes through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is created. It is also saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; only expandable playlists need it.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Last text given to setTrackTitle; saved and restored, and compared with R.string.no_track to
	 * decide when a stopped track's title is cleared.
	 */
	private String statusText;

	/**
	 * The track info values below are saved in onSaveInstanceState and restored in onCreate, so
	 * the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Compared with a track URI by isDifferentFromLastError; a live stream whose URI equals it
	 * skips the metadata fetch and shows an empty result.
	 */
	volatile String lastErrorHtml;
	/**
	 * The item whose information is being fetched; it is parcelled into the saved state, and
	 * non-null on restore means a fetch was under way.
	 */
	AudioItem pendingTrackItem;

	/**
	 * One toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;

	private CacheRefreshTask cacheTask;
	private CacheLoadTask pendingLoader;
	TrackInfoTask metadataTask;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * On connect this reads the service from the binder, refreshes the seek bar, starts blinking
	 * if playback is paused and reconciles the service's playlist with the activity's. When the
	 * two lists differ, each side keeps its own list and isPlayingCurrentPlaylist stays false,
	 * which disables the seek bar and most service-driven UI.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			setupSeekBar();
			if (Audio302092.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Have audio service ready for user's selection
			if (playlist != null && Audio302092.this.audioService != null) {
				Playlist servicePlaylist = Audio302092.this.audioService.getPlaylist();
				// An empty service gets this activity's list with auto start off, so the service
				// is ready but nothing plays until the user chooses a track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio302092.this.audioService.setPlaylist(playlist);
					Audio302092.this.audioService.startIndex = 0;
					Audio302092.this.audioService.setAutoStart(false);
				} else if (Audio302092.this.playlist.isSameAs(servicePlaylist)) {
					Audio302092.this.playlist = servicePlaylist;
					Audio302092.this.audioService.startIndex = 0;
					Audio302092.this.audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// refreshPending is cleared only after playTrackAt so a second connection does not
				// restart the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Icons come from the stored preferences, not from either playlist.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// switchCache selects this activity's own cache file as soon as the cache service is
			// available.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio302092_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each tick sets visibility from blinkOn and then flips it, so the time text alternates
	 * between visible and invisible while the timer runs.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the position each second and reposts itself only while the service is playing, so the
	 * loop ends by itself after a pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (progressBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					progressBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					progressBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Play, pause and stop go through startService with the service's own actions; previous
		// and next go to the service only when it is playing this playlist, and otherwise just
		// move the local cursor.
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				Intent intent;

				// The list is handed over before the intent is built, so TRACK_INDEX refers to
				// this playlist; without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent;

				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Moving the local cursor changes the highlighted row, so the adapter must redraw
				// for the change to show.
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent;

				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the stored preference, not playlist.shuffleMode, so the buttons and
			// the menu agree even before a playlist exists.
			Playlist.ShuffleMode currentMode = loadShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = loadRepeatMode();
			// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
			switch (currentMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio302092_activity_title);

		// Set up player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		// The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
		// id from its own layout instead of replacing it.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields because updateControlVisibility uses the same lazy lookup
		// later.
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

		// Set up track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The list must exist in the layout; it is used without a null check here and later by
		// playTrackAt and the receivers.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean savedShowingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore previous state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}
		// A restored or fresh activity never starts playback on its own during creation.
		refreshPending = false;

		// When the manager is already working, the result arrives by broadcast and nothing is
		// requested here; the flags are computed only on a fresh start because a restored bundle
		// already holds them.
		if (Audio302092_PlaylistManager.isLoading(this)) {
			// The manager is loading or expanding the playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio302092_track_types, R.array.Audio302092_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio302092_PlaylistManager.isExpanding(this)) {
				// Already getting playlist
				startRefreshAnimation();
			}
		} else {
			// The manager is idle
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio302092_track_types, R.array.Audio302092_track_files);
			// An expandable playlist is loaded from the saved JSON file with a maximum age of
			// 86400000 ms (24 hours), or with 0 while track info is shown or being fetched; the
			// answer comes back through PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean restoringTrackInfo = showingTrackInfo || savedShowingTrackInfo || gettingTrackInfo;
				loadPlaylist(restoringTrackInfo ? 0 : 86400000L);
			} else {
				// Track list needs no expanding, just create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id, resource arrays and stored modes are used as in expandPlaylist, but
				// the list is built synchronously and shown at once with no manager broadcast.
				expander.id = "Audio302092/playlist_785424_703316_302092";
				expander = expander.withResources(this,
					R.array.Audio302092_track_files,
					R.array.Audio302092_track_titles,
					R.array.Audio302092_track_descriptions,
					R.array.Audio302092_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Get current orientation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Rotation stays -1 when no default display is available.
			rotation = display.getRotation();
		}

		// Update colors for tinted user interface elements
		applyThemeColors(0xffffffff);
	}

	/**
	 * 0xffffffff works as a marker for "no color given": the primary color then comes from the
	 * toolbar theme, or keeps its previous value when no theme attribute resolves. Any other value
	 * is used as is. The secondary color is the theme's inactive variant of the primary, or equals
	 * the primary when the attribute is missing.
	 */
	private void applyThemeColors(final int textColor) {
		// Adjust colors of tinted user interface elements to work with toolbar color
		if (textColor == 0xffffffff) {
			// Get initial colors from theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
			secondaryColor = color;
		}

		// Shuffle and repeat get the secondary color here; updateShuffleIcon and updateRepeatIcon
		// later recolor them according to the active mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTrackView = (TextView) findViewById(R.id.track_title);
		if (currentTrackView != null) {
			currentTrackView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon when enabled and removed from
		// the menu otherwise.
		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(showAs);
				if (shareItem != null) {
					shareItem.setShowAsAction(showAs);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the refresh action is wanted, so
		// startRefreshAnimation finds it null otherwise and just sets progressWhenReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This picks up an animation requested before the menu existed, for example while the
			// manager was already expanding during onCreate.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			{
				// Share text comes from the service's now-playing text plus the item URI when
				// shareable, else from the playlist's current item via buildNowPlayingText, else
				// from the station name, taking the first source that gives text.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		// The shuffle items leave handled false, so after the mode changes the selection is also
		// passed to super.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The assignment inside the condition applies the repeat mode only when a playlist
			// exists; without one, handled stays false and super gets the item.
			if (handled = (this.playlist != null)) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (handled = (this.playlist != null)) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (handled = (this.playlist != null)) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent;

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
    }

	/**
	 * Saving here stores the list scroll position and the current track before the activity may be
	 * stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable lists come from resources only, so nothing is reloaded for them.
		if (!playlistExpandable) {
			// Don't reload playlist from another source
		} else {
			// Refresh ads
			AdManager.refresh();

			// EXPANDED triggers a fresh expansion, SAVED reloads the file with the 24-hour age
			// limit, and any other status leaves the current list as it is.
			PlaylistStatus status = Audio302092_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the value restored earlier is written back unchanged by the line above it
		// being skipped.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);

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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The service is bound with the START action and player type 0; the cache service is bound
		// inside the same guard so onStop can unbind both together.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
				"com.valmelia.wsfdffghhfff.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service may not be connected yet; the bar then stays disabled until
		// onServiceConnected calls setupSeekBar again.
		setupSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int textcolor) {
		// A vibrant value of 0xffffffff leaves the controls' background untouched, while the text
		// color is always passed on to applyThemeColors.
		if (vibrant != 0xffffffff) {
			toolbarColor = vibrant;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textcolor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override // onCreateDialog
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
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
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running metadata task and discards the managed dialog, so
				// the next showDialog creates a fresh one; without a task, cancel does nothing
				// extra.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override // onPrepareDialog
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				break;
			}
			{
				// Set title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					boolean haveTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
					String text = haveTitle ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(text);
				}

				// Update artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Update album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Update year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Update Shoutcast info
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Update description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once laid out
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Without an item there is nothing to fetch, so an error task is posted instead.
			if (pendingTrackItem == null) {
				if (handler != null) {
					handler.post(new Audio302092TrackInfoErrorTask(this));
				}
				break;
			}
			{
				final AudioItem trackItem = pendingTrackItem;

				// Live streams are queried through MetadataFetchTask by URI; a URI equal to
				// lastErrorHtml skips the fetch and shows an empty result.
				if (trackItem.type.isLiveStream()) { // If loading stream
					if (isDifferentFromLastError(trackItem.uri)) {
						// Show processing dialog
						pendingTrackItem = trackItem;

						Audio302092TrackDownloadListener streamCallback = new Audio302092TrackDownloadListener(this, trackItem);
						MetadataFetchTask task = new MetadataFetchTask(streamCallback);
						metadataTask = task;
						task.execute(new String[] {trackItem.uri});
					} else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
					break;
				}

				pendingTrackItem = trackItem;
				Audio302092TrackInfoLoadedCallback fileCallback = new Audio302092TrackInfoLoadedCallback(this, trackItem);
				// Asset tracks are read through a file descriptor from the assets, other tracks
				// through RemoteInfoTask by URI; both report to the same loaded-callback with this
				// activity and item.
				if (trackItem.isAsset()) { // If playing local track in assets folder
					AssetInfoTask task = new AssetInfoTask(fileCallback);
					metadataTask = task;

					try {
						String assetPath = trackItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;

						// The asset path is prefixed with the playlist folder when one is set:
						// folder "music" and URI "a.mp3" open "music/a.mp3", while a null or empty
						// folder opens "a.mp3".
						if (assetFolder != null && !"".equals(assetFolder)) {
							assetPath = assetFolder + "/" + assetPath;
						}
						AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
						task.execute(new AssetFileDescriptor[] {assetDescriptor});
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, DownloadResult.empty());
								}
							});
						}
					}
				} else {
					// Local track, not in assets folder
					RemoteInfoTask task = new RemoteInfoTask(fileCallback);
					metadataTask = task;
					task.execute(new String[] {trackItem.uri});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;

		// Check appropriate shuffle mode
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null) {
			Playlist.ShuffleMode mode = loadShuffleMode();
			menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
				R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}

		// Check appropriate repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null) {
			// OFF is the default if the mode matches none of the cases.
			int id = R.id.repeat_mode_off;
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode) {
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
			menuItem = subMenu.findItem(id);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override // AndromoActivity
	protected void onDestroy() {
		super.onDestroy();

		// Only the metadata task and service reference are dropped here; unbinding and receiver
		// removal already happened in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved when leaving the screen unless the manager is already saving it.
		if (playlistExpandable && !Audio302092_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound together because onStart binds both under the same guard.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		if (blinkHelper != null) {
			blinkHelper.stop();
			// The time text is made visible so it is not left hidden in the middle of a blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Clearing the cached title view makes setupSeekBar set the title again on the next start.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override // com.valmelia.wsfdffghhfff.PlaylistAdapter.ItemClickListener
	public void onItemClick(int position) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override // com.valmelia.wsfdffghhfff.PlaylistAdapter.ContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
		// The playlist position is used as the menu item id so onContextItemSelected can find the
		// track again.
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}

		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
				CONTEXT_MENU_GROUP_TRACK_INFO,
				itemId,
				0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(
				CONTEXT_MENU_GROUP_RINGTONE,
				itemId,
				0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(
				CONTEXT_MENU_GROUP_NOTIFICATION,
				itemId,
				0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(
				CONTEXT_MENU_GROUP_ALARM,
				itemId,
				0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(
				CONTEXT_MENU_GROUP_SHARE,
				itemId,
				0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items with id -1 did not come from this track menu and are left to super.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_PLAY_TRACK:
			{
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case CONTEXT_MENU_GROUP_CACHE:
			{
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						// Live streams and non-cacheable items are skipped. With the cache service
						// bound the download is requested directly; otherwise a DOWNLOAD intent
						// starts the service with autoplay false.
						if (!downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
							// Non-downloadable track
						} else if (audioCacheService != null) {
							audioCacheService.download(downloadItem.uri, false, false);
						} else {
							Intent intent;

							intent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								downloadItem.uri);
							intent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
			{
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem chosenTrack = playlist.getItem(itemId);
				if (chosenTrack != null) {
					audioCacheService.cancelDownload(chosenTrack.uri);
				}
			}
			break;
		case CONTEXT_MENU_GROUP_PLAY_CACHED:
			{
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						// Same as the cache action, but with autoplay true, so the track plays
						// once cached.
						if (!downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
							// Non-playable track
						} else if (audioCacheService != null) {
							audioCacheService.download(downloadItem.uri, false, true);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Intent intent;

							intent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								downloadItem.uri);
							intent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.AUTOPLAY",
								true);
							startService(intent);
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_SHARE:
			{
				if (!shareMenuEnabled) {
					break;
				}
				// error holds a string resource id and is shown only when no share intent could be
				// built.
				int error = 0;
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String text = buildNowPlayingText(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
								StationNames.getName(this, stationId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						error = R.string.error_could_not_get_selected_item;
					}
				} else {
					error = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				AudioItem chosenTrack;
				if (playlist == null) {
					break;
				}
				chosenTrack = playlist.getItem(itemId);
				if (chosenTrack == null) {
					break;
				}
				chosenTrack.type.isLiveStream();
				// pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
				// to start the fetch.
				pendingTrackItem = chosenTrack;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (!ringtoneMenuEnabled) {
				break;
			}
			// Each sound type first needs permission to write system settings and then storage
			// permission; both paths keep the group and position in the pending fields.
			if (canWriteSettings()) {
				requestStoragePermissionForSound(CONTEXT_MENU_GROUP_RINGTONE, itemId);
			} else {
				requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
			}
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if (!notificationMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermissionForSound(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
			} else {
				requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, itemId);
			}
			break;
		case CONTEXT_MENU_GROUP_ALARM:
			if (!alarmMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				requestStoragePermissionForSound(CONTEXT_MENU_GROUP_ALARM, itemId);
			} else {
				requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, itemId);
			}
			break;
		case CONTEXT_MENU_GROUP_PAUSE:
			{
				Intent pauseIntent;
				if (audioService == null || playlist == null) {
					break;
				}
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (!isPlayingCurrentPlaylist() || !playlist.isCurrentIndex(itemId)) {
					break;
				}
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case CONTEXT_MENU_GROUP_STOP:
			{
				Intent stopIntent;
				if (audioService == null || playlist == null) {
					break;
				}
				if (!isPlayingCurrentPlaylist() || !playlist.isCurrentIndex(itemId)) {
					break;
				}
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case CONTEXT_MENU_GROUP_REWIND:
			{
				boolean reset = false;
				if (audioService == null || playlist == null) {
					break;
				}

				// For the current track the service seeks to 0 and the cached progress is cleared;
				// for other tracks only the cached progress is cleared, which needs the cache
				// service. The list redraws only when something was reset.
				if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENU_GROUP_DELETE_CACHE:
			{
				if (playlist != null) {
					AudioItem deleteItem;
					deleteItem = playlist.getItem(itemId);
					if (deleteItem != null) {
						// With the cache service bound the file is deleted directly; otherwise a
						// DELETE intent starts the service.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent deleteIntent;

							deleteIntent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								deleteItem.uri);
							startService(deleteIntent);
						}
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
	 * The manager gets an empty playlist carrying only id, modes and class name through its static
	 * setPlaylist, plus the four resource ids as extras; it expands, saves to the JSON file
	 * because of SAVE_AFTER_EXPANDING, and answers with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio302092_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio302092/playlist_785424_703316_302092";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio302092_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio302092_track_files);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio302092_track_titles);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio302092_track_descriptions);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio302092_track_types);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302092_playlist.json");
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		// The adapter is created once and later given each new playlist, so row listeners and
		// layout stay the same.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio302092));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The scroll position comes from listIndex, written by savePlaybackState.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (refreshPending && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// With refreshPending, track 0 starts when the service is stopped, or paused on a
			// different playlist; a service paused on this same playlist is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * This named file holds the shuffle and repeat modes, while getPreferences, used for the list
	 * position and current track, is private to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name
			// that is not a RepeatMode. The playlist and service fallbacks below are used only
			// when there are no preferences.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode :
				audioService != null ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * The mode is pushed to the service, the local playlist, the icon and the preferences in that
	 * order; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode :
				audioService != null ? audioService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Turning shuffle on reshuffles the local list at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local list,
				// for example not when both are the same object that was just shuffled above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * The playlist is handed to the manager through its static field before the SAVE intent is
	 * sent, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.SAVE",
			null, this, Audio302092_PlaylistManager.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302092_playlist.json");
		Audio302092_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, and position 0 is stored instead.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences.Editor editor;
		SharedPreferences prefs;
		if ((prefs = getPreferences(MODE_PRIVATE)) != null
			&& (editor = prefs.edit()) != null) {
			editor.putInt("listIndex", index);
			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * The manager loads the JSON file, passing the given maximum age in milliseconds, and answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.action.LOAD",
			null, this, Audio302092_PlaylistManager.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302092_playlist.json");
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	// Hands the given playlist to the running service, keeping its current track where possible
	private void attachPlaylistToService(Playlist newPlaylist) {
		// With no service playlist the new list is handed over as is. When the service list
		// matches the current local list, only the playback state is copied. When it matches
		// neither, the method returns and the service keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only while the new playlist has the
					// item the service reports as current at that index. If it does not, the item is
					// searched in the new playlist, first as an item, then by URI.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, the service reports index 3 but the new list holds another item
					// there; the service's current item is then searched by item and then by URI.
					// An index that is still invalid leaves the new list's current index
					// unchanged.
					if (trackIndex == -1
						|| !AudioItem.areSame(newPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem targetItem = audioService.getCurrentItem();
						if (targetItem != null) {
							trackIndex = newPlaylist.indexOf(targetItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(targetItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's playback state keeps the new list's play/pause state in
				// step with what is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Replace reference in service
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Most UI reactions depend on this: the seek bar, the pause button, the service receiver and
	 * the previous/next routing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isDifferentFromLastError(String uri) {
		// A null URI counts as not different, so no fetch starts for it.
		return uri != null
			&& !uri.equals(lastErrorHtml);
	}

	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M no separate write-settings permission exists, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The system write-settings screen is opened for this package with request code 50;
	 * onActivityResult picks up the saved group and position afterwards. Cancel and the negative
	 * button clear the pending request.
	 */
	private void requestWriteSettingsPermission(int groupId, int position) {
		pendingRequestCode = groupId;
		pendingPosition = position;

		showConfirmDialog(
			getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	private void requestStoragePermissionForSound(int groupId, int position) {
		pendingRequestCode = groupId;
		pendingPosition = position;

		// If storage permission is already granted, the sound is set at once. Otherwise a
		// rationale dialog may come first, and requestPermissions uses the group id as request
		// code so the result maps back to the sound type.
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio302092.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(Audio302092.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			switch (groupId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// An immediately handled request is finished, so the pending values are cleared.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private void setAsSound(int position, int type) {
		// Checks run in this order: storage mounted, playlist present, valid position, not a live
		// stream, and a phone radio for ringtones; each failure shows a toast and stops. The item,
		// playlist folder and sound type then go to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * requestCode is the context menu group id passed to requestPermissions, and pendingPosition
	 * still holds the playlist position chosen in the context menu.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared after every result, including denials and codes handled by
		// super.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override // AndromoActivity
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// 50 is the code used when the write-settings screen was opened; the permission is
		// re-checked with canWriteSettings rather than read from responseCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestStoragePermissionForSound(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having phone service;
		// PHONE_TYPE_NONE means it has none.
		if (manager == null) {
			return true;
		}
		int phoneType = manager.getPhoneType();
		boolean hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		return hasService;
	}

	private void updateControlVisibility(boolean showPause) {
		// Pause replaces play only while the service is playing this playlist; otherwise play
		// shows even if showPause is true.
		boolean showPauseButton = showPause && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			// OFF uses the plain icon in the secondary color, ALL_TRACKS the same icon in the
			// primary color, and ONE_TRACK the repeat-one icon in the primary color.
			switch (mode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(com.valmelia.wsfdffghhfff.R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on only recolors the icon and keeps the current drawable.
			case SHUFFLE:
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		int typeId;
		// Only the ringtone, notification and alarm types are accepted; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Present parts are joined by ", " inside parentheses: title "Song", no album,
				// artist "Band", year "1999" gives "Song (Band, 1999)". A shareable item then gets
				// " " and its URI appended. Without a title, the URI alone is used when it is
				// non-empty.
				if (haveAlbum || haveArtist || haveYear) {
					String parentheses = title + " (";
					if (haveAlbum) {
						parentheses += album;
						if (haveArtist) {
							parentheses += ", " + artist;
						}
						if (haveYear) {
							parentheses += ", " + year;
						}
					} else {
						if (haveArtist) {
							parentheses += artist;
							if (haveYear) {
								parentheses += ", " + year;
							}
						} else {
							if (haveYear) {
								parentheses += year;
							}
						}
					}
					parentheses += ")";
					title = parentheses;
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String link = item.uri;
				if (link != null && link.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result goes through R.string.listening_to only when a title or link was found.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument; cancelling the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void setupSeekBar() {
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		// The bar is disabled unless the service is playing this playlist, so dragging cannot seek
		// another list's track.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			progressBar.setEnabled(false);
			return;
		}
		progressBar.setEnabled(true);
		if (audioService.isPrepared()) { // If media is ready to play
			progressBar.setMax(audioService.getDuration());
			// The title is set only when no title view is cached; playTrackAt and onStop clear
			// that view to force this update.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			String progressText;
			int progress = audioService.getPosition();
			if (progress != -1) {
				progressBar.setProgress(progress);
				progressText = TimeFormatter.format(progress);
			} else {
				progressBar.setProgress(0);
				progressText = "0:00";
			}
			setCurrentTimeText(progressText);
			int duration = audioService.getDuration();
			// A duration of -1 is shown as 0:00.
			progressText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
			setTotalTimeText(progressText);

			// progressUpdater then keeps updating the bar every 1000 ms while playback lasts.
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			progressBar.setProgress(0);
		}
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; changes made by setProgress have fromUser false and are
				// ignored here.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});
		// Play or pause is shown according to whether the service is playing right now.
		updateControlVisibility(audioService.isPlaying());
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		// The blink timer drives the runnable held in blinkHelper, which toggles the current time
		// view.
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Visibility is restored after stopping so the time text is not left hidden.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored first so saved state and the Stopped handling see the text even
		// when the view is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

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

	private void playTrackAt(int itemIndex) {
		Intent intent;
		AudioItem chosenTrack;

		if (playlist != null) {
			// The local current index moves even when the service is not available yet.
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// The item is taken from the adapter; with no adapter item or no service, nothing is sent.
		chosenTrack = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (chosenTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Start playing track
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			trackTitleView = null;
			// An unbound service is bound again with the same play intent; a bound one gets an
			// immediate seek bar refresh.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	void showTrackInfo(final AudioItem trackItem, final DownloadResult metadata) {
		// Show track info dialog
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove processing dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Populate track info dialog
					populateTrackInfo(trackItem, metadata);
					trackInfoScrollY = 0;

					// Display dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastError(trackItem.uri);
				}
			});
		}
	}

	private void populateTrackInfo(AudioItem item, DownloadResult metadata) {
		String shoutcastInfo;
		// Metadata that is the same object as DownloadResult.empty() is handled like null: no
		// listener block and only the item title.
		if (metadata != null && metadata != DownloadResult.empty()) {
			// When metadata has a song title it is added under the item title with a blank line
			// between: item "Station" and song "X" give "Station", an empty line, then "X". A
			// nonzero status reads as online, zero as offline.
			String sep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + sep + sep + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(sep)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(sep)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(sep)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(sep)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared, which hides those sections in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void startRefreshAnimation() {
		// Without a refresh menu item the request is remembered in progressWhenReady for
		// onCreateOptionsMenu.
		boolean updateLater = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			updateLater = false;
		}
		progressWhenReady = updateLater;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a later onCreateOptionsMenu from restarting the animation.
		progressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String name = getString(R.string.Audio302092_activity_title);
		return name;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" parent name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback does not change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				// Update UI to reflect current state
				// A missing or unknown state is ignored.
				AudioService.PlaybackState newState;
				try {
					newState = AudioService.PlaybackState.valueOf(stateName);
				} catch (IllegalArgumentException | NullPointerException e) {
					return;
				}
				// Preparing shows the new title and resets progress to 0:00, Playing rebuilds the
				// seek bar, Paused starts the blinking time, and Stopped resets progress and
				// clears the title unless it is the no-track text.
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlVisibility(true);
					stopBlinking();
					if (Audio302092.this.progressBar != null) {
						Audio302092.this.progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					setupSeekBar();
					updateControlVisibility(true);
					stopBlinking();
					break;
				case Paused:
					updateControlVisibility(false);
					startBlinking();
					break;
				case Stopped:
					resetProgress();
					updateControlVisibility(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows redraw after every state change so the playing row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int progress = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					progressBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while stopped, real text is replaced by ""
				// when a title other than no-track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				if (message != null) {
					setTrackTitle(message);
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
			if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's list, apply the stored modes, attach it
			// to the service and redraw; NOT_LOADED starts an expansion; ERROR_EXPANDING stops the
			// refresh animation.
			if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was successfully loaded from file
				boolean serviceUsesPlaylist =
					audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio302092_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// The serviceUsesPlaylist flag above was computed against the previous playlist,
					// before this assignment. Moving the assignment earlier would compare the
					// service with the loaded playlist instead.
					playlist = loadedPlaylist;

					// Update mutable playlist settings, if necessary
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Connect restored playlist to running service, if any
					attachPlaylistToService(playlist);

					// Update views
					refreshTrackList();
					updateModeIcons();

					// Re-save playlist to pick up new settings and current position
					savePlaylist();

					// A service that had no playlist or was playing the previous list is given the
					// new one.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();
					// A service paused on this list gets the blinking time again after the reload.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist =
					audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio302092_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					// Update mutable playlist settings, if necessary
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Connect expanded playlist to running service, if any
					attachPlaylistToService(playlist);

					refreshTrackList();
					updateModeIcons();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update
			} else if ("com.valmelia.wsfdffghhfff.Audio302092.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Update UI
					switch (PlaylistStatus.valueOf(statusName)) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with storage and with what the service is
	 * playing, on a background thread, and returns true when any entry changed so onPostExecute
	 * redraws the list. It reads the activity's fields from that thread through the activity
	 * field.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audio302092 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage availability and the auto-download setting are read once per run, before
				// the loop.
				boolean storageReady = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isNowPlaying = item.matches(playingItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded entry stays downloaded only while
									// NetworkUtils.isCacheAvailable() is true and its cached file
									// exists.
									boolean keep = storageReady && activity.isCachedFileAvailable(url);
									if (!keep) {
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}

								// If auto download is enabled and item is queued
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is downloaded without autoplay only when auto
								// download is allowed and the item is cacheable and not a live
								// stream.
								if (autoDownload
									&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri,
											false,
											false); // Don't autoplay
									}

								// If no longer streaming item
								} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming is reset to
									// stopped once it is no longer the service's current item on
									// this playlist.
									if (!samePlaylist || !isNowPlaying) {
										activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The item the service is playing gets STREAMING or PLAYING, or PAUSED
							// when paused; a stopped service leaves its state unchanged.
							if (samePlaylist && isNowPlaying) {
								// If item is playing or streaming
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url,
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									// If item is paused
									activity.audioCacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked against storage.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean keep = storageReady &&
										activity.isCachedFileAvailable(url);
									if (!keep) {
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task changes nothing; otherwise rows redraw only when an entry changed.
			if (isCancelled()) {
				return;
			}

			if (result && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
