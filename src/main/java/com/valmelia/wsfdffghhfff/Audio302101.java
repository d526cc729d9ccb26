/*
 * Runs an audio playlist screen: tracks show in a RecyclerView, playback goes to a bound
 * AudioService and downloads to a bound AudioCacheService, and the playlist is built from resource
 * arrays or loaded, expanded and saved by Audio302101_PlaylistManager, which replies by broadcast.
 * Receivers registered in onStart and dropped in onStop keep buttons, seek bar, times and title in
 * step with the service while it holds this playlist. A per-track context menu offers track info
 * through dialogs 3 and 2, sound assignment behind a permission chain, sharing and cache actions.
 * Shuffle and repeat modes persist in preferences and go to both playlists.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio302101 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys for getPreferences: savePlaylistState writes the first visible row, playback state name
	 * and current index, and refreshList reads LIST_INDEX back to restore the scroll.
	 * PLAYLIST_MODE and REPEAT_MODE instead live in the getPrefs file and hold ShuffleMode and
	 * RepeatMode constant names.
	 */
	private static final String
		PLAYER_STATE = "playerState",
		CURRENT_TRACK = "currentTrack",
		LIST_INDEX = "listIndex",
		PLAYLIST_MODE = "PLAYLIST_MODE",
		REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle key under which lastBadHtml is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Joined into the cache file name that the cache service is switched to once it connects.
	 */
	private static final String CACHE_PREFIX = "Audio302101_cache";
	private static final String CACHE_SUFFIX = ".dat";
	/**
	 * Joined into the file name sent with every LOAD, EXPAND and SAVE request to the playlist
	 * manager.
	 */
	private static final String PLAYLIST_PREFIX = "Audio302101_playlist";
	private static final String PLAYLIST_SUFFIX = ".json";
	/**
	 * Id given to the PlaylistExpander on both the manual path in onCreate and the expand path.
	 */
	private static final String PLAYLIST_ID = "Audio302101/playlist_785424_703316_302101";
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and re-applied after recreation; the Stopped handling compares it with the no_track
	 * string.
	 */
	@Nullable private String statusText;
	/**
	 * Content view of dialog 2, inflated anew in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Nullable private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog: saved from the live ScrollView, restored by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of dialog 2. Each row is shown only when its string is non-null and non-empty, so
	 * an empty string hides the row; all six are saved in and restored from the bundle.
	 */
	@Nullable String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
	 * the fetch, cleared when a result arrives or the fetch is cancelled, and kept across
	 * recreation under "GettingTrackInfo".
	 */
	@Nullable AudioItem pendingItem;
	/**
	 * Fetch currently running for dialog 3; it is cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	@Nullable TrackInfoTask trackInfoLoader;
	/**
	 * URL checked by isNewHtml: a live stream whose uri equals it skips the metadata fetch and
	 * shows an empty result. Being volatile, a write from any thread is seen by the next read.
	 */
	@Nullable volatile String lastBadHtml;
	/**
	 * playlistExpandable chooses between the playlist manager and the direct resource build;
	 * pendingRefresh asks for track 0 to be played once both the list and the service exist;
	 * retainingConfig is set while a non-configuration instance is retained and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable, pendingRefresh, retainingConfig;
	@Nullable protected RecyclerView recyclerView;
	@Nullable protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded as a progress indicator; null until the options
	 * menu is built or when the refresh action was removed.
	 */
	@Nullable private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a progress request made before the menu existed so
	 * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
	 * in the menu. Both survive recreation through the bundle.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	private int toolbarColor;
	/**
	 * True from the moment dialog 2 is filled until its OK button or cancel; when restored as
	 * true, onCreate asks for the playlist load with maxAge 0.
	 */
	boolean showingTrackInfo;
	@Nullable private Playlist playlist;
	@Nullable private CacheLoadTask cacheLoader;
	@Nullable private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private static boolean sFirstRun = true;
	@NonNull private static ParentChecker parentHelper = new ParentChecker();
	/**
	 * -1 until onCreate takes the default station id; used for the share text when no track text
	 * can be built.
	 */
	int shareSourceId = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * dialog or the settings screen is open; -1 in both means nothing is pending, and every
	 * outcome resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	@NonNull private PlayerType playerType = PlayerType.STREAM;
	@Nullable private TextView currentTimeView, totalTimeView, trackTitleView;
	/**
	 * Single Toast reused by showToast so quick mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same value and are replaced by applyToolbarColors from the toolbar theme
	 * or swatch color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	@Nullable private AudioService audioService;
	/**
	 * Gates for the context menu entries and the share action; all start as true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	@Nullable private SeekBar seekBar;
	@Nullable private ImageButton playButton, pauseButton;
	/**
	 * Background reconciliation of cache records; cancelled and dropped in onStop.
	 */
	@Nullable private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;

	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected and the item id
	 * carries the track position.
	 */
	private static final int
		MENU_GROUP_RINGTONE = 1,
		MENU_GROUP_NOTIFICATION_SOUND = 2,
		MENU_GROUP_ALARM_SOUND = 3,
		MENU_GROUP_SHARE = 4,
		MENU_GROUP_TRACK_INFO = 6,
		MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
		MENU_GROUP_DOWNLOAD = 12,
		MENU_GROUP_CANCEL_DOWNLOAD = 13,
		MENU_GROUP_PLAY_STREAM = 14,
		MENU_GROUP_PLAY_DOWNLOADED_TRACK = 15,
		MENU_GROUP_PAUSE_CURRENT_TRACK = 16,
		MENU_GROUP_STOP_CURRENT_TRACK = 17,
		MENU_GROUP_RESTART_TRACK = 18,
		MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Request code for the system write-settings screen, kept apart from the permission request
	 * codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress dialog whose
	 * preparation starts the fetch.
	 */
	private static final int
		DIALOG_TRACK_INFO = 2,
		DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( "com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// Ringtone set
			} else if ( "com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	@Nullable private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped unless the
	 * service's playlist isSameAs this activity's, so another screen's playback leaves this one
	 * untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( !isPlaylistActive() ) {
				return;	// Ignore broadcasts while another playlist is playing
			}
			if ( "com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action) ) {
				final String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateName);
				} catch (IllegalArgumentException | NullPointerException e) {
					return;
				}
				// Preparing and Playing show pause, Stopped and Paused show play; every state but
				// Paused stops the time blink and forces the time visible, so it cannot be left
				// hidden mid-blink, while Paused starts the blink.
				switch ( state ) {
				case Preparing:
					if ( audioService != null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ( seekBar != null )
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop drops the seek bar reference, so it is looked up again here.
					if ( seekBar == null )
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if ( seekBar != null )
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The no_track placeholder is left in place; any other title is cleared when
					// playback stops.
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Rebinding reads duration and position from a prepared player and schedules
					// progress updates when the service reports it is playing.
					bindPlayerControls();
					updatePlayPauseButtons(true);
					if ( blinker != null && currentTimeView != null ) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if ( blinker != null )
						blinker.start();
					break;
				default:
					break;
				}
				// Redraws every row so the current track's state shows. recyclerView is set in
				// onCreate, which runs before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else if ( "com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					final int seekPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ( "com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. A real text that
				// arrives while the service is Stopped and a title other than the placeholder is
				// showing becomes empty, matching what the Stopped state does.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ( "com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				// Only a present message replaces the title; a missing one leaves the title as it
				// was.
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Nullable private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
	 * playlist and is passed on to the service, a load miss triggers an expansion, and an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// updateService must be worked out before playlist is replaced, because isSameAs compares
				// the service's list against the old playlist. It is true when the service has no
				// list or is already playing this one.
				boolean updateService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
				// Modes are read before playlist changes, so the fallback to the playlist's modes,
				// used only when preferences are unavailable, sees the old list; they are then
				// copied onto the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio302101_PlaylistManager.getCurrentPlaylist();
				if ( loadedList != null ) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back to its file with the modes just applied.
					savePlaylist();
					// updateService can only be true when audioService was non-null, so no check
					// is needed here.
					if ( updateService ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlayerControls();
					// A paused service playing this list resumes the blinking time display.
					if ( audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if ( blinker != null )
							blinker.start();
					}
				}
			} else if ( "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Nothing could be loaded, so the list is rebuilt from the resource arrays;
				// expandPlaylist also shows refresh progress.
				expandPlaylist();
			} else if ( "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same steps as for a loaded list, except that no save is sent here, since the
				// EXPAND request already asked the manager to save afterwards, and the controls
				// are not rebound.
				boolean updateService = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio302101_PlaylistManager.getCurrentPlaylist();
				if ( loadedList != null ) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if ( updateService ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no list came back, so the progress indicator always stops.
				hideRefreshProgress();
			} else if ( "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// Still saving
			} else if ( "com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusName = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					// Only ERROR_EXPANDING needs a reaction, stopping the progress indicator; load
					// and save errors change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status ) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	@Nullable private PlaylistManagerReceiver playlistManagerReceiver;

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist loadedList) {
		// Nothing happens without a service or list. When the service has no list yet, the loaded
		// one is handed over as is.
		if ( audioService != null && loadedList != null ) {
			Playlist audioList = audioService.getPlaylist();
			if ( audioList != null ) {
				Playlist.reset();
				// If the service's list matches the activity's current playlist, only the playback
				// state is copied. If the service plays a list that isSameAs neither, the method
				// returns and the service keeps its own list.
				if ( !audioList.matches(playlist) ) {
					if ( !audioList.isSameAs(loadedList) ) {
						return;
					}
					int audioIndex = audioList.getCurrentIndex();
					// The service's index is trusted only if it is valid and the loaded list's item
					// at that index is the track the service is actually playing. If not, the track
					// is searched in the loaded list, first by item and then by uri.
					boolean positionIsOk = ( audioIndex != -1 && AudioItem.areSame(loadedList.getItem(audioIndex), audioService.getCurrentItem()) );
					if ( !positionIsOk ) {
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null ) {
							audioIndex = loadedList.indexOf(audioItem);
							if ( audioIndex == -1 )
								audioIndex = loadedList.indexOfUri(audioItem.uri);
						} else {
							audioIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's own current index.
					// Example: the service sits at index 4 playing X, but X is at 6 in the loaded
					// list; areSame fails for 4, indexOf finds 6, and 6 becomes current.
					if ( loadedList.isValidIndex(audioIndex) ) {
						loadedList.setCurrentIndex(audioIndex);
					}
				}
				// The service's playback state is copied so the list shows the right state for its
				// current row.
				loadedList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles the two sides once the service connects. If the service already holds a non-empty
	 * list isSameAs this one, the activity adopts the service's instance so both share one object;
	 * an empty or missing service list is replaced by the activity's with auto-start off; a
	 * different list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service, read through serviceRef.get().
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			bindPlayerControls();
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				if ( blinker != null )
					blinker.start();
			}
			if ( playlist != null && audioService != null ) {
				Playlist audioList = audioService.getPlaylist();
				if ( audioList != null && audioList.size() != 0 ) {
					if ( playlist.isSameAs(audioList) ) {
						playlist = audioList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(audioList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A play request made before the service existed is carried out now, once, at
				// track 0.
				if ( pendingRefresh ) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is switched to this activity's cache file; on disconnect the
	 * cache loader is dropped.
	 */
	@Nullable private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache(CACHE_PREFIX + CACHE_SUFFIX);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Entry point for setting a sound once writing settings is allowed. The request and index are
	 * stored first because the permission dialog and system request answer later. With storage
	 * permission granted, setSound runs at once and the pending values are cleared; otherwise a
	 * rationale dialog or a direct request asks for it, using requestCode as the request code so
	 * onRequestPermissionsResult can map it back.
	 */
	private void startSetSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// Runs later from the dialog, so it reads the stored
							// pendingRequestCode rather than the method argument.
							ActivityCompat.requestPermissions(Audio302101.this, permissions, pendingRequestCode);
							break;
						// Negative or any other button drops the pending request.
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
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// 1 maps to ringtone, 2 to notification sound, 3 to alarm; any other code does
			// nothing.
			switch ( requestCode ) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio302101_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * For example, title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". An
	 * empty title falls back to the uri. A non-empty result is wrapped in listening_to, and an
	 * empty one gives "".
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ( album != null && album.length() > 0 );
				boolean haveArtist = ( artist != null && artist.length() > 0 );
				boolean haveYear = ( year != null && year.length() > 0 );
				// Parts are added in the order album, artist, year, each after ", " once something
				// precedes it. Example: artist "B" alone with a shareable uri "u" gives "Song (B)
				// u" before wrapping.
				if ( haveAlbum || haveArtist || haveYear ) {
					title += " (";
					boolean needsComma = false;
					if ( haveAlbum ) {
						title += album;
						needsComma = true;
					}
					if ( haveArtist ) {
						if ( needsComma ) {
							title += ", ";
						}
						title += artist;
						needsComma = true;
					}
					if ( haveYear ) {
						if ( needsComma ) {
							title += ", ";
						}
						title += year;
						needsComma = true;
					}
					title += ")";
				}
				if ( item.isShareable() ) {
					String spacer = ( title.length() > 0 ) ? " " : "";
					title += spacer + item.uri;
				}
				nowPlayingText = title;
			} else if ( item.uri != null && item.uri.length() > 0 ) {
				nowPlayingText = item.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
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
	protected boolean isParentReachable() {
		return ( parentHelper.isReachable( this, "material" ) );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws, so callers must
	 * pass one of these three.
	 */
	private String getRingtoneTypeName(int type) {
		String soundTypeName;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * Lazily finds and caches the title view. statusText is set first so the text survives even
	 * when the view is absent; playTrack and onStop drop the cached view, and bindPlayerControls,
	 * with a prepared active player, then refreshes the title from the service.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each tick flips the current time's visibility, giving a blinking time while paused. Every
	 * place that stops it sets the view back to VISIBLE, since a stop can land in the hidden
	 * phase.
	 */
	@NonNull private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	private final Handler handler = new Handler();
	
	/**
	 * Refreshes the seek bar and current time from the service and reschedules itself every 1000
	 * ms while the service reports playing; the chain ends on the first tick that finds it not
	 * playing. A position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null && seekBar != null ) {
				int seekPosition = audioService.getPosition();
				if ( seekPosition != -1 ) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Lazily finds and caches the view; does nothing when the layout has none.
	 */
	private void setCurrentTime(final String time) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist cursor, then, only when the adapter has an item there and audioService is
	 * set, hands the playlist to the service and starts the track through startService with
	 * TRACK_INDEX, so playback is not tied to the binding. The title view is dropped so the next
	 * bindPlayerControls refreshes the title; the service is bound if it is not yet, otherwise the
	 * controls are rebound at once.
	 */
	private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		if ( audioItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			trackIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
			startService(trackIntent);
			trackTitleView = null;
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindPlayerControls();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only while playing and this playlist is the
	 * service's, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isActivePlayer = ( playing && isPlaylistActive() );
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( isActivePlayer ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( isActivePlayer ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCacheFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
	 * uri counts as new, and a null uri never does.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Private named preferences holding the shuffle and repeat modes, separate from
	 * getPreferences, which holds list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		final SharedPreferences prefs = getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored name defaults to OFF's name, so preferences always yield a mode and the later
	 * fallback chain runs only if getPrefs returned null. The stored value must be a RepeatMode
	 * constant name, as setRepeatMode writes, since valueOf throws on any other.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if ( shuffleMode == null ) {
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE only tints the current image with the active color; every other mode resets the
	 * shuffle icon and tints it inactive.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) {
			switch ( shuffleMode ) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's, shuffling each when the mode
	 * is SHUFFLE. The service list is shuffled only when its order differs from the activity's, so
	 * a list already in the same order is not shuffled again. The mode is committed to
	 * preferences; a null or empty message skips the toast, as the options menu passes null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if ( audioService != null )
			audioPlaylist = audioService.getPlaylist();
		if ( audioPlaylist != null ) {
			audioPlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( playlist == null || !audioPlaylist.hasSameOrder(playlist) ) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK get the active tint, with the repeat-one icon for ONE_TRACK; OFF
	 * and any other mode get the plain repeat icon in the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) {
			switch ( repeatMode ) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon and commits the name to
	 * preferences; a null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString(REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	/**
	 * True only when the service exists and its playlist isSameAs the activity's; receivers,
	 * buttons and the seek bar act only in this case.
	 */
	private boolean isPlaylistActive() {
		boolean playing = ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if ( position < 0 )
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is the track position, read back in onContextItemSelected. Track info is
	 * offered only for a non-null item, and the ringtone entry only on a device with a phone type.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem audioItem = playlist.getItem(position);
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( ringtoneMenuEnabled && isPhoneCapable() ) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationMenuEnabled )
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmMenuEnabled )
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if ( shareMenuEnabled ) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position and the group picks the action; an id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		switch ( menuGroup ) {
		case MENU_GROUP_TRACK_INFO:
			// position is a track index
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem != null ) {
					audioItem.type.isLiveStream();
					// pendingItem must be set before showDialog, because onPrepareDialog for
					// dialog 3 reads it to start the fetch.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case MENU_GROUP_RINGTONE:
			if ( ringtoneMenuEnabled ) {
				// Sound setting is a two-step chain: writing system settings first, through the
				// settings screen when needed, then storage permission inside startSetSound.
				// Notification and alarm below follow the same path with codes 2 and 3.
				if ( canWriteSettings() ) {
					startSetSound(1, position);
				} else {
					startSettingsPermission(1, position);
				}
			}
			return true;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if ( notificationMenuEnabled ) {
				if ( canWriteSettings() ) {
					startSetSound(2, position);
				} else {
					startSettingsPermission(2, position);
				}
			}
			return true;
		case MENU_GROUP_ALARM_SOUND:
			if ( alarmMenuEnabled ) {
				if ( canWriteSettings() ) {
					startSetSound(3, position);
				} else {
					startSettingsPermission(3, position);
				}
			}
			return true;
		case MENU_GROUP_SHARE:
			if ( shareMenuEnabled ) {
				Intent intent = null;
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						String shareText = buildNowPlayingText(audioItem);
						// An empty text, possible when the item has neither title nor uri, falls
						// back to the station name.
						if ( shareText.length() == 0 )
							shareText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						final String textData = shareText;
						intent.putExtra(Intent.EXTRA_TEXT, textData);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if ( intent != null )
					startActivity(intent);
			}
			return true;
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			// position is a track index
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(position);
				// Only cacheable, non-live items are downloaded. A connected cache service is
				// called directly; otherwise the request goes out as a DOWNLOAD intent with
				// AUTOPLAY true.
				if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
					if ( audioCacheService != null ) {
						audioCacheService.download(audioItem.uri, false, true);
					} else {
						Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case MENU_GROUP_DOWNLOAD:
			// position is a track index
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(position);
				// Same as download-and-play, with AUTOPLAY false in the intent.
				if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
					if ( audioCacheService != null ) {
						audioCacheService.download(audioItem.uri, false, false);
					} else {
						Intent downloadIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// position is a track index
			if ( playlist != null && audioCacheService != null ) {
				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem != null ) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case MENU_GROUP_PLAY_STREAM:
		case MENU_GROUP_PLAY_DOWNLOADED_TRACK:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case MENU_GROUP_PAUSE_CURRENT_TRACK:
			// Pause and stop act only when the position is the current track of the playlist the
			// service is playing; otherwise the entry does nothing.
			if ( audioService != null && playlist != null ) {
				boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
				if ( playlistIsActive && playlist.isCurrentIndex(position) ) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			return true;
		case MENU_GROUP_STOP_CURRENT_TRACK:
			if ( audioService != null && playlist != null ) {
				boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
				if ( playlistIsActive && playlist.isCurrentIndex(position) ) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;
		case MENU_GROUP_RESTART_TRACK:
			// position is a track index
			if ( audioService != null && playlist != null ) {
				boolean restarted = false;
				boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
				boolean trackIsActive = playlistIsActive && playlist.isCurrentIndex(position);
				// The active track is seeked to 0 and its cached progress reset; any other track
				// only has its cached progress reset, which needs the cache service. The list is
				// redrawn when either happened.
				if ( trackIsActive ) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if ( audioCacheService != null )
						audioCacheService.setProgress(playlist.getUri(position), 0);
					restarted = true;
				} else if ( audioCacheService != null ) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					restarted = true;
				}
				if ( restarted ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		case MENU_GROUP_DELETE_DOWNLOAD:
			// position is a track index
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(position);
				if ( audioItem != null ) {
					// Deletes directly through a connected cache service, or by a DELETE intent
					// otherwise.
					if ( audioCacheService != null ) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Before API 23 (M) there is no runtime write-settings check, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Only a telephony service reporting PHONE_TYPE_NONE makes this false; a missing service
	 * counts as phone-capable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = false;
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ( telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			phoneCapable = true;
		return phoneCapable;
	}

	/**
	 * Stores the request and position, then explains the need; OK opens the system write-settings
	 * screen for this package and the answer comes back in onActivityResult with request code 50.
	 * Any other button or a cancel drops the pending request.
	 */
	private void startSettingsPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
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

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The write-settings screen's outcome is judged by canWriteSettings rather than resultCode.
	 * When allowed and a request is pending, startSetSound continues with the storage permission
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION ) {
			if ( canWriteSettings() ) {
				// Now set the ringtone
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					startSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ones startSetSound passes to requestPermissions; a denial or an
		// empty result array does nothing.
		switch ( requestCode ) {
		case 1:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The reset runs after every case, including codes handed to super. pendingTrackIndex is
		// read in the cases above, before it is cleared here.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or no
	 * item at the index, for live streams, and for ringtones on a device without phone capability;
	 * otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setSound(int position, int type) {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			AudioItem audioItem = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex(position) )
					audioItem = playlist.getItem(position);
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Order matters: the controls stub is inflated before any control is looked up, saved state is
	 * restored before the playlist step so maxAge can see the dialog flags, and the playlist step
	 * runs only when the manager is idle.
	 */
	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		setToolbarTitle(R.string.Audio302101_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility(View.GONE);
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view; it is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( shareSourceId == -1 )
			shareSourceId = StationNames.getDefaultId(this);
		
		boolean trackInfoPending = false;
		// A saved pendingItem means dialog 3 was fetching; it makes trackInfoPending true.
		if ( state != null ) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString(LAST_BAD_HTML);
			pendingItem = state.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				trackInfoPending = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation; nothing in onCreate sets it again.
		pendingRefresh = false;
		// When the manager is idle: an expandable playlist is loaded from its file, with maxAge 0
		// if a track-info dialog is shown or pending and one day otherwise, while a manual one is
		// built straight from the resource arrays and shown.
		if ( !Audio302101_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio302101_track_types, R.array.Audio302101_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;	// The button must appear
				long maxAge = ( showingTrackInfo || trackInfoPending ) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// Manual playlist; set it up directly
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio302101_track_files, R.array.Audio302101_track_titles, R.array.Audio302101_track_descriptions, R.array.Audio302101_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so only the flags are set on a fresh start, and progress is
			// shown if it is expanding; its broadcast later delivers the list.
			if ( state == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio302101_track_types, R.array.Audio302101_track_files);
				needRefreshAction = playlistExpandable;	// The button will be needed
			}
			if ( Audio302101_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the primary color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager to load the playlist file, passing maxAge as MAX_AGE_MILLISECS; the reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.LOAD", null, this, Audio302101_PlaylistManager.class);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_PREFIX + PLAYLIST_SUFFIX);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	/**
	 * Shows the result of a live-stream metadata fetch, or an empty result when the uri matches
	 * lastBadHtml. The loader and pending item are cleared at once; the dialog work is posted to
	 * handler, which was created with the activity and so runs on its thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoLoader = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String listenersLine;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null result or the shared DownloadResult.empty() instance, compared by
					// reference, gives the title alone and no stream section. Otherwise a song
					// title is appended after a blank line, e.g. "Radio" and "Song" give "Radio",
					// two line breaks, "Song", and status 0 reads offline, any other value online.
					if ( result != null && result != DownloadResult.empty() ) {
						String newline = System.getProperty("line.separator");
						if ( result.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						listenersLine = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners ) + newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners ) + newline
								+ getString(R.string.metadata_bitrate, result.bitrate );
					} else {
						trackInfoTitle = item.title;
						listenersLine = "";
					}
					trackInfoShoutcast = listenersLine;
					// Artist, album and year are blanked so values from an earlier track do not
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 inflates a fresh content view each time it is created, and its OK and cancel both
	 * clear showingTrackInfo. Dialog 3's cancel stops a running loader and removes the dialog so
	 * the next request builds it anew; with no loader, cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog trackInfoDialog = new ProgressDialog(this);
			trackInfoDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoDialog.setIndeterminate(true);
			trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if ( trackInfoLoader != null ) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});	
			dialog = trackInfoDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on each showDialog. For dialog 2 it fills the rows from the trackInfo fields; for
	 * dialog 3 it starts fetching info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView = null;
		View headingView = null, lineView = null;
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			// Each row's heading, line and text are shown only when the field is non-empty and
			// hidden otherwise; an empty title shows track_has_no_title instead.
			if ( showingTrackInfo && trackInfoView != null ) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( textView != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if ( lineView != null )
						lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null )
						headingView.setVisibility(View.GONE);
					if ( lineView != null )
						lineView.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if ( lineView != null )
						lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null )
						headingView.setVisibility(View.GONE);
					if ( lineView != null )
						lineView.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if ( lineView != null )
						lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null )
						headingView.setVisibility(View.GONE);
					if ( lineView != null )
						lineView.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if ( lineView != null )
						lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null )
						headingView.setVisibility(View.GONE);
					if ( lineView != null )
						lineView.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if ( lineView != null )
						lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// Posted so the scroll runs after the text is laid out; the restore is
							// triggered only when a description is present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if ( headingView != null )
						headingView.setVisibility(View.GONE);
					if ( lineView != null )
						lineView.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem infoItem = pendingItem;
			if ( infoItem != null ) {
				// Live streams fetch stream metadata, unless the uri is the one stored in
				// lastBadHtml, in which case an empty result is shown at once.
				if ( infoItem.type.isLiveStream() ) {
					if ( isNewHtml(infoItem.uri) ) {
						pendingItem = infoItem;
						MetadataFetchTask.DownloadListener showResult = new Audio302101TrackDownloadListener(this, infoItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(showResult);
						trackInfoLoader = metadataTask;
						metadataTask.execute(new String[]{ infoItem.uri });
					} else {
						showTrackInfo(infoItem, DownloadResult.empty());
					}
					break;
				}
				pendingItem = infoItem;
				TrackInfoCallback infoResult = new Audio302101TrackInfoLoadedCallback(this, infoItem);
				// Assets are opened from the playlist folder when it is set, e.g. folder "music"
				// and uri "a.mp3" open "music/a.mp3"; if opening fails, the loader and pending
				// item are cleared and the fallback runnable is posted. Any other item is fetched
				// by RemoteInfoTask from its uri.
				if ( infoItem.isAsset() ) {
					final AssetInfoTask assetTask = new AssetInfoTask(infoResult);
					trackInfoLoader = assetTask;
					try {
						String trackFilename = infoItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if ( audioFolder != null && !"".equals(audioFolder) )
							trackFilename = audioFolder + "/" + trackFilename;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(trackFilename) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoader = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post(new Audio302101TrackInfoFallback(this, infoItem));
						}
					}
				} else {
					final RemoteInfoTask remoteTask = new RemoteInfoTask(infoResult);
					trackInfoLoader = remoteTask;
					remoteTask.execute(new String[]{ infoItem.uri });
				}
			} else {
				// No pending item, e.g. dialog 3 shown without one, posts the error runnable.
				if ( handler != null ) {
					handler.post(new Audio302101TrackInfoErrorTask(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Saves the first fully visible row, 0 if none, plus the playlist's playback state and current
	 * index. Runs from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if ( prefsEditor != null ) {
					prefsEditor.putInt(LIST_INDEX, listIndex);
					if ( playlist != null ) {
						prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
						prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the row
	 * saved by savePlaylistState.
	 */
	private void refreshList() {
		if ( recyclerView != null ) {
			if ( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302101));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if ( layoutManager != null )
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending play starts track 0 when the service is stopped, or paused on another
			// playlist. The flag is cleared only once both playlist and service exist;
			// onServiceConnected checks it too.
			if ( pendingRefresh ) {
				if ( playlist != null && audioService != null ) {
					boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
					if ( audioService.isStopped() ) {
						playTrack(0);
					} else if ( audioService.isPaused() && !playlistActive ) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Builds a playlist from an expander given only id, modes and class name, publishes it as the
	 * manager's current playlist, and sends EXPAND with the resource ids and a request to save
	 * afterwards. Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302101_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio302101_PlaylistManager.setCurrentPlaylist(newPlaylist);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302101_track_files);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302101_track_titles);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302101_track_descriptions);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302101_track_types);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_PREFIX + PLAYLIST_SUFFIX);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshProgress();
	}
	
	/**
	 * The intent carries only the file name, so the playlist is published to the manager first.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.action.SAVE", null, this, Audio302101_PlaylistManager.class);
		startIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", PLAYLIST_PREFIX + PLAYLIST_SUFFIX);
		Audio302101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * pendingItem is written only when set, so a restore reads null otherwise. The scroll is read
	 * from the live view only while dialog 2 shows; otherwise the key is absent and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if ( pendingItem != null ) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString(LAST_BAD_HTML, lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Play hands the playlist to the service and starts at its current index, 0 without a
	 * playlist. Prev and next move the service when this playlist is active; otherwise they only
	 * move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null )
			return;
		final int id = view.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if ( playlist != null )
					trackIndex = playlist.getCurrentIndex();
				playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if ( id == R.id.prev ) {
				// isPlaylistActive being true implies audioService is non-null.
				if ( isPlaylistActive() ) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		} else if ( id == R.id.next ) {
				if ( isPlaylistActive() ) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if ( playlist != null ) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		} else if ( id == R.id.indicator_shuffle ) {
			Playlist.ShuffleMode current = getShuffleMode();
			if ( current == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if ( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode current = getRepeatMode();
			switch ( current ) {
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

	/**
	 * Checks the submenu entry matching the stored modes: any shuffle mode other than SEQUENTIAL
	 * counts as on, and repeat defaults to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if ( shuffleMenu != null ) {
        	SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
        	if ( shuffleSubmenu != null ) {
        		int actionId = R.id.shuffle_mode_off;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		if ( shuffleMode != Playlist.ShuffleMode.SEQUENTIAL )
        			actionId = R.id.shuffle_mode_on;
        		MenuItem onOrOff = shuffleSubmenu.findItem(actionId);
        		if ( onOrOff != null )
        			onOrOff.setChecked(true);
        	}
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if ( repeatMenu != null ) {
        	SubMenu repeatSubmenu = repeatMenu.getSubMenu();
        	if ( repeatSubmenu != null ) {
        		int actionId = R.id.repeat_mode_off;
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch ( repeatMode ) {
        		case ALL_TRACKS:
        			actionId = R.id.repeat_mode_all;
        			break;
        		case ONE_TRACK:
        			actionId = R.id.repeat_mode_single;
        			break;
        		default:
        			break;
        		}
        		MenuItem offOrAll = repeatSubmenu.findItem(actionId);
        		if ( offOrAll != null )
        			offOrAll.setChecked(true);
        	}
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a progress request made
	 * before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady )
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the remembered request, even when there is no item to collapse.
	 */
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Repeat entries count as handled only with a playlist. The shuffle entries apply the mode but
	 * leave menuItemHandled false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean menuItemHandled = false;
		switch	( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText(Audio302101.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuItemHandled = true;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				menuItemHandled = true;
			}
			break; 
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				menuItemHandled = true;
			}
			break; 
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				menuItemHandled = true;
			}
			break; 
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break; 
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break; 
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			menuItemHandled = true;
			break;
		case R.id.stop:
			if ( audioService != null ) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio302101.this, audioService.getClass());
				startService(stopIntent);
			}
			menuItemHandled = true;
			break;
		case R.id.share:
			// Share text comes from the service's now-playing text, excluding the no_track
			// placeholder, plus a shareable item's uri; without a prepared service, from the local
			// current item when one is selected; failing both, from the station name.
			String shareText = "";
			if ( audioService != null && audioService.isPrepared() ) {
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ( audioItem != null && audioItem.isShareable() ) {
					if ( shareText.length() > 0 )
						shareText += " ";
					shareText += audioItem.uri;
				}
			} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = buildNowPlayingText(audioItem);
			}
			if ( shareText.length() == 0 )
				shareText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			menuItemHandled = true;
			break;
		default:
			break;
		}
		return menuItemHandled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves list position and playback state each time the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}
	
	private void showToast(@NonNull final String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( trackInfoLoader != null ) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	/**
	 * Binds the audio and cache services once, guarded by the binding flags, and registers each of
	 * the three receivers only when none is registered, then syncs the controls with whatever
	 * state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// Both services are bound together, matching onStop, which unbinds both when either
			// flag is set.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302101.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		bindPlayerControls();
	}

	/**
	 * For a manager-backed playlist the list is refreshed on return: an EXPANDED status expands
	 * again, a SAVED status reloads with a one-day maxAge.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio302101_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
	 * sync, unbinds both services, unregisters every receiver, stops the blink with the time
	 * visible, drops cached views and stops refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable && !Audio302101_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceBinding ) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if ( blinker != null ) {
			blinker.stop();
			if ( currentTimeView != null )
				currentTimeView.setVisibility(View.VISIBLE);
		}
		// Dropped so the next start looks them up again and bindPlayerControls refreshes the
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Looks the seek bar up afresh each call. It is enabled only while this playlist is active;
	 * with a prepared player it gets the duration as max, the current position and both time
	 * labels, and progress updates are scheduled while playing. The new change listener seeks only
	 * for user moves while the list is active. Otherwise the bar is disabled.
	 */
	private void bindPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar == null )
			return;
		if ( audioService != null && isPlaylistActive() ) {
			seekBar.setEnabled(true);
			if ( audioService.isPrepared() ) {
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when no cached view exists, which playTrack and
				// onStop arrange.
				if ( trackTitleView == null )
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				String seekText;
				if ( seekPosition != -1 ) {
					seekBar.setProgress(seekPosition);
					seekText = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					seekText = "0:00";
				}
				setCurrentTime(seekText);
				int duration = audioService.getDuration();
				setTotalTime(( duration != -1 ) ? TimeFormatter.format(duration) : "0:00");
				if ( audioService.isPlaying() )
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ( fromUser && audioService != null ) {
						if ( isPlaylistActive() ) {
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
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// A swatchColor of -1 leaves the controls background unchanged.
		if ( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( controlsLayout != null ) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A primaryColor of -1 means resolve it from the toolbar theme; without a theme, activeColor
	 * keeps its value. The inactive color is derived from the active one when the theme resolves,
	 * else equals it. Play, pause, prev, next, the title and both time labels get the active
	 * color, the shuffle and repeat indicators the inactive one.
	 */
	private void applyToolbarColors(int primaryColor) {
		if ( primaryColor == -1 ) {
			int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( primaryThemeId != 0 ) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryThemeId));
				activeColor = primaryColor;
			}
		} else {
			activeColor = primaryColor;
		}
    	inactiveColor = activeColor;
		int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( colorThemeId != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorThemeId), activeColor);
		}
		ImageView controlIcon = (ImageView) findViewById(R.id.play);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.pause);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null ) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if ( timeView != null ) {
			timeView.setTextColor(activeColor);
		}
		controlIcon = (ImageView) findViewById(R.id.prev);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.next);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if ( controlIcon != null ) {
	    	controlIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if ( timeView != null ) {
			timeView.setTextColor(activeColor);
		}
	}

	/**
	 * Reconciles the cache service's records with files and playback state off the main thread,
	 * returning whether any record changed; onPostExecute redraws the list only for a change in a
	 * task not cancelled. activity must be set before execute, since doInBackground reads it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Nullable Audio302101 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				// With keepCache false no file counts as present, so every downloaded flag below
				// is cleared.
				boolean keepCache = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				AudioItem audioItem;
				if ( activity.audioService != null ) {
					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioTrack;
					// When this playlist is inactive, AudioItem.empty() is compared against; every
					// use of isSameTrack is paired with activePlaylist, so its value then has no
					// effect.
					if ( activePlaylist )
						audioTrack = activity.audioService.getCurrentItem();
					else
						audioTrack = AudioItem.empty();
					for ( int trackIndex = 0, end = activity.playlist.size() ; trackIndex < end ; ++trackIndex ) {
						// Cancellation is checked before each item and ends the loop.
						if ( !isCancelled() ) {
							audioItem = activity.playlist.getItem(trackIndex);
							if ( audioItem != null ) {
								String uri = audioItem.uri;
								boolean isSameTrack = audioItem.matches(audioTrack);
								if ( activity.audioCacheService.hasItem(uri) ) {
									CacheItem cacheItem = activity.audioCacheService.getItem(uri);
									// A downloaded flag stays only when caching is available and
									// the file exists.
									if ( cacheItem.downloaded ) {
										boolean isPresent = ( keepCache && activity.isCacheFilePresent(uri) );
										if ( !isPresent ) {
											activity.audioCacheService.setDownloaded(uri, false);
											modified = true;
										}
									}
									CacheItem.CacheState state = cacheItem.state;
									// Queued items are downloaded when downloads are allowed and
									// the item is cacheable and not live. Items marked PLAYING or
									// STREAMING that are not the current track of the active list
									// are set to STOPPED.
									if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
										if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
											activity.audioCacheService.download(audioItem.uri, false, false);
										}
									} else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !activePlaylist || !isSameTrack) ) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
								// The current track of the active list takes its state from the
								// service: STREAMING or PLAYING while playing, PAUSED while
								// paused; any other service state leaves it as is.
								if ( activePlaylist && isSameTrack ) {
									if ( activity.audioService.isPlaying() ) {
										if ( activity.audioService.isStreaming() )
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										else
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									} else if ( activity.audioService.isPaused() ) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										modified = true;
									}
								}
							}
						} else {
							break;
						}
					}
				} else {
					// Without a service only the downloaded flags are checked, with the same rule
					// as above.
					for ( int trackIndex = 0, end = activity.playlist.size() ; trackIndex < end ; ++trackIndex ) {
						if ( !isCancelled() ) {
							audioItem = activity.playlist.getItem(trackIndex);
							if ( audioItem != null ) {
								String uri = audioItem.uri;
								if ( activity.audioCacheService.hasItem(uri)
										&& activity.audioCacheService.getItem(uri).downloaded
										&& !( keepCache && activity.isCacheFilePresent(uri) ) ) {
									activity.audioCacheService.setDownloaded(uri, false);
									modified = true;
								}
							}
						} else {
							break;
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			Boolean wasModified = new Boolean(modified);
			return wasModified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object wasModified) {
			Boolean modified = (Boolean) wasModified;
			if ( !isCancelled() && modified && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
