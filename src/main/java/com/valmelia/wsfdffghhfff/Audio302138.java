/*
 * Shows a playlist of audio tracks with transport controls, driving playback through a bound
 * AudioService and caching through a bound AudioCacheService. onCreate builds the playlist from
 * resource arrays or, when expandable, asks the playlist manager service to load a saved JSON
 * file, expanding on failure; the results arrive as broadcasts that install the playlist, sync it
 * with the player and redraw the list. onStart binds both services and registers three receivers,
 * which onStop releases. Player broadcasts update the seek bar, buttons and title, and
 * context-menu actions share, show track info, manage the cache or set a system sound after a
 * two-step permission chain.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons and as the adapter's item-click
 * and context-menu listener, so row taps arrive at onItemClick and long presses at
 * onCreateContextMenu.
 */
public class Audio302138 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids. Each entry is added with one of these as its group and the playlist
	 * position as its item id, so onContextItemSelected reads the action from getGroupId and the
	 * track from getItemId. They are separate from the REQUEST_ codes even where the values
	 * coincide.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY_SELECTED_TRACK = 14;
	private static final int CONTEXT_MENU_RESUME_SELECTED_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_SELECTED_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_SELECTED_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_SELECTED_TRACK = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle; saved as StatusText so a recreated screen shows it again,
	 * and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Station named in the fallback share text; onCreate replaces -1 with the default station id.
	 */
	int stationId = -1;
	private CacheLoadTask cacheLoadTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound-type request codes, used both as permission request codes and as the value kept in
	 * pendingRequestCode while the permission chain runs.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen; onActivityResult resumes the
	 * pending sound request when that screen returns.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The sound request waiting on a permission answer, with -1 in both meaning none. They are
	 * filled before any prompt and reset once the request is carried out, denied or cancelled,
	 * because the permission callbacks carry no track index of their own.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Ids for the managed dialog API. Showing DIALOG_GETTING_TRACK_INFO starts the metadata fetch
	 * from onPrepareDialog, and the result later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Track-info dialog body, inflated once in onCreateDialog and read again by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved while the dialog is showing and restored after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new result.
	 */
	int trackInfoScrollY;
	/**
	 * Fields shown in the track-info dialog: showTrackInfo fills them, onPrepareDialog displays
	 * them, and they are saved in and restored from the instance state so the dialog text survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and onCreate treats
	 * a saved one as pending track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch; cancelled when the progress dialog is cancelled or the activity is destroyed,
	 * and cleared as soon as a result arrives in showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/** Metadata is not fetched again for this stream URL. */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
	 * only while it is set, and onCreate asks for a playlist max age of 0 when it was saved as
	 * set.
	 */
	boolean showingTrackInfo;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built in place; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or player connection starts track 0; onCreate sets
	 * it false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while the activity is retained across a configuration change; onPause clears it.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null while no options menu with that item exists.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Tints for the controls: activeColor for buttons, texts and enabled indicators, inactiveColor
	 * for shuffle or repeat when off. applyTheme recomputes both.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceStarted is set when a bind to the player is requested and serviceBound when the
	 * connection arrives. onStop unbinds when either is set, so a bind still waiting to connect is
	 * released as well; onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private boolean serviceStarted = false;
	/**
	 * Bound cache service, null until cacheConnection connects; callers without it start the
	 * service with a DOWNLOAD or DELETE intent instead of calling it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * The list shown on screen. It may be replaced by the manager's loaded list, or by the
	 * service's own instance when both hold the same playlist, after which the activity and the
	 * service share one object.
	 */
	private Playlist playlist;
	/**
	 * Delay between progress updates posted on the seek bar.
	 */
	private static final int MILLISECS_PER_SECOND = 1000;
	/**
	 * Switches for the context-menu entries and the share action; each entry appears only while
	 * its flag is set.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Current blink phase of the time text: true while it is hidden.
	 */
	private boolean timeHidden = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so two ticks bring the text back. Whoever stops the
			// timer also sets the view visible, since it may stop on the hidden phase.
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				timeHidden = !timeHidden;
			}
		}
	});

	@Override
	public void onItemClick(int position) {
		// A negative position means no row; passing it on would set an invalid current index in
		// playTrack.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist produce no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			// Track info is offered only when the row has an item; otherwise a generic header is
			// used.
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs a phone; hasTelephony rules out devices whose phone type is none.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(CONTEXT_MENU_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(CONTEXT_MENU_SHARE, position, 0,
					R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position set in onCreateContextMenu; the group id picks
		// the action.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent;

		switch (item.getGroupId()) {
		// Each system-sound entry follows the same chain: when system settings are already
		// writable it goes straight to the storage-permission step, otherwise it first asks for
		// write-settings access and onActivityResult resumes the same request.
		case CONTEXT_MENU_RINGTONE:
			if (this.ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(REQUEST_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
				}
			}

			return true;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(REQUEST_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION,
							trackIndex);
				}
			}

			return true;
		case CONTEXT_MENU_ALARM_SOUND:
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSoundPermission(REQUEST_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
				}
			}

			return true;
		// Shares the text built by describeItem; when that is empty, the text names the station
		// instead, formatted through listening_to.
		case CONTEXT_MENU_SHARE:
			if (this.shareMenuEnabled) {
				intent = null;

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);

					if (trackItem != null) {
						String text = describeItem(trackItem);
						String shareText = text;

						if (shareText.length() == 0)
							shareText = getString(
									R.string.listening_to,
									StationNames.getName(this,
											stationId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			return true;
		// Only remembers the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null) {
					trackItem.type.isLiveStream();
					this.trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		// Cacheable, non-live items are downloaded with autoplay on. When the cache service is
		// bound the call is direct; otherwise a DOWNLOAD intent carries the URI and the autoplay
		// flag to the started service.
		case CONTEXT_MENU_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if ((trackItem != null) && trackItem.isCacheable()
						&& !trackItem.type.isLiveStream()) {
					boolean autoplay = true;

					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, autoplay);
					} else {
						Intent downloadIntent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								trackItem.uri);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", autoplay);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			return true;
		// Same as cache-and-play except autoplay is off, so the file is only downloaded.
		case CONTEXT_MENU_CACHE_ONLY:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if ((trackItem != null) && trackItem.isCacheable()
						&& !trackItem.type.isLiveStream()) {
					boolean autoplay = false;

					if (audioCacheService != null) {
						audioCacheService.download(trackItem.uri, false, autoplay);
					} else {
						Intent downloadIntent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								trackItem.uri);
						downloadIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", autoplay);
						startService(downloadIntent);
					}
				}
			}

			return true;
		case CONTEXT_MENU_CACHE_CANCEL:
			// Cancelling needs the bound service; there is no intent path here.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}

			return true;
		// Play and resume both go through playTrack with the selected index.
		case CONTEXT_MENU_PLAY_SELECTED_TRACK:
		case CONTEXT_MENU_RESUME_SELECTED_TRACK:
			playTrack(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		// Pause and stop act only when the service is playing this screen's playlist and the
		// selected row is its current track; startIndex is reset to 0 and autostart turned off
		// before the service intent is sent.
		case CONTEXT_MENU_PAUSE_SELECTED_TRACK:
			if ((audioService != null) && (playlist != null)) {
				boolean playing = isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(trackIndex);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}

			return true;
		case CONTEXT_MENU_STOP_SELECTED_TRACK:
			if ((audioService != null) && (playlist != null)) {
				boolean playing = isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(trackIndex);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}

			return true;
		// For the playing track the player seeks to 0 and the cached progress is cleared as well;
		// for any other track only the cached progress is cleared, which needs the cache service.
		// Rows are redrawn only when something changed.
		case CONTEXT_MENU_RESET_SELECTED_TRACK:
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				boolean playing = isPlayingCurrentPlaylist()
						&& playlist.isCurrentIndex(trackIndex);

				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}

					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		// Deletes the cached file directly when the cache service is bound, otherwise through a
		// DELETE intent carrying the URI.
		case CONTEXT_MENU_CACHE_DELETE:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);

				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(trackItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.valmelia.wsfdffghhfff.extra.FROM_URI",
								trackItem.uri);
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
	 * Builds the share text as title, then artist, album and year in brackets, then the URI for
	 * remote items. For example, title "A", artist "C" and year "E" on a remote item at URI "u"
	 * give "A (C, E) u" before formatting. An item with no title falls back to its URI alone.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if ((item != null) && (item.title != null)
				&& (item.title.length() > 0)) {
			text = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			// Brackets are added only when at least one of artist, album or year is non-empty; the
			// branches below join the non-empty ones with ", ". For example album "B" and year "E"
			// with no artist give " (B, E)", and year alone gives " (E)".
			boolean hasDetails = ((artist != null) && (artist
					.length() > 0))
					|| ((album != null) && (album
							.length() > 0))
					|| ((year != null) && (year
							.length() > 0));

			if (hasDetails) {
				text = text + " (";

				if (artist != null && artist.length() > 0) {
					text = text + artist;

					if (album != null
							&& album.length() > 0) {
						text = text + ", " + album;
					}

					if (year != null && year.length() > 0) {
						text = text + ", " + year;
					}
				} else if (album != null && album.length() > 0) {
					text = text + album;

					if (year != null && year.length() > 0) {
						text = text + ", " + year;
					}
				} else {
					if (year != null && year.length() > 0) {
						text = text + year;
					}
				}

				text = text + ")";
			}

			// Shareable items get their URI appended after a space.
			if (item.isShareable()) {
				if (text.length() > 0) {
					text = text + " ";
				}

				text = text + item.uri;
			}
		} else if ((item != null) && (item.uri != null)
				&& (item.uri.length() > 0)) {
			text = item.uri;
		}

		// Formats through listening_to unless the text is empty; then "" is returned.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Answers the storage request from requestSoundPermission. The request code picks the sound
	 * type, and the track comes from pendingTrackIndex because the callback carries none. An empty
	 * grant array, which the platform gives when the request is interrupted, counts as denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(this.pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case REQUEST_NOTIFICATION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case REQUEST_ALARM:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(this.pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Cleared for every request code, including those handed to the base class.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Second step of the sound chain. The request is recorded first so the asynchronous paths can
	 * finish it later. Without storage permission it shows a rationale dialog or asks directly,
	 * then returns; the answer arrives in onRequestPermissionsResult. With permission it sets the
	 * sound at once.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses pendingRequestCode as read at click time, so it must
									// still hold the code recorded above.
									ActivityCompat.requestPermissions(
											Audio302138.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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

				return;
			} else {
				ActivityCompat.requestPermissions(Audio302138.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				return;
			}
		}

		// Permission already held: the request code maps to a RingtoneManager type, and a code
		// outside the three sound codes sets nothing.
		int type;

		switch (requestCode) {
		case REQUEST_RINGTONE:
			type = RingtoneManager.TYPE_RINGTONE;
			setAsSound(trackIndex, type);
			break;
		case REQUEST_NOTIFICATION:
			type = RingtoneManager.TYPE_NOTIFICATION;
			setAsSound(trackIndex, type);
			break;
		case REQUEST_ALARM:
			type = RingtoneManager.TYPE_ALARM;
			setAsSound(trackIndex, type);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio302138_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio302138_activity_title);

		// The controls live in a ViewStub; setInflatedId(NO_ID) leaves the inflated root's own id
		// in place instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button fields may already be set, so they are looked up only when null; every control
		// that exists gets this activity as its click listener.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);

		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);

		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 marks the station as not yet chosen.
		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultId(this);
		}

		// True when the saved state shows the track-info dialog was open or a fetch was in flight;
		// it lowers the playlist max age below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			// Each key read here must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			boolean restoredPlaylistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
			this.playlistExpandable = restoredPlaylistIsExpandable;
		} else {
			trackInfoPending = false;
		}

		// If the manager is already loading, no new load starts; its result still arrives through
		// the receiver registered in onStart.
		this.pendingRefresh = false;
		boolean loading = Audio302138_PlaylistManager
				.isLoading(this);

		if (!loading) {
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio302138_track_types,
					R.array.Audio302138_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// maxAge is one day, 1000*60*60*24 = 86,400,000 ms, unless track info was showing
				// or pending, in which case it is 0. It reaches the manager as MAX_AGE_MILLISECS.
				long maxAge = (!this.showingTrackInfo && !trackInfoPending)
						? 1000 * 60 * 60 * 24 : 0;

				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here at once from the four resource arrays,
				// with the stored shuffle and repeat modes; the id string is the same one
				// expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio302138/playlist_785424_703316_302138";
				expander = expander.withResources(this,
						R.array.Audio302138_track_files,
						R.array.Audio302138_track_titles,
						R.array.Audio302138_track_descriptions,
						R.array.Audio302138_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				String className = getClass().getName();
				expander.className = className;
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start while loading, only the flags are computed; a recreated activity
			// keeps the flags it restored above.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio302138_track_types,
						R.array.Audio302138_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// An expansion already under way shows the refresh animation; with no menu yet,
			// startRefreshAnimation only records the request.
			if (Audio302138_PlaylistManager
					.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation is recorded in displayRotation.
		WindowManager windowManager = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyTheme to take its colors from the toolbar theme attribute.
		applyTheme(-1);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; the control strip then keeps its background, but the text
		// color is applied either way.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(textColor);
	}

	/**
	 * Picks activeColor and derives inactiveColor, then tints the controls. With color -1 the
	 * primary color of the themed toolbar context becomes active; if the theme attribute resolves
	 * to 0, activeColor keeps its previous value. inactiveColor equals activeColor unless a
	 * toolbar theme exists, in which case ThemeUtils derives it from activeColor.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(
					this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(
				this,
				R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Play, pause, previous, next and both time texts take activeColor; shuffle and repeat
		// start inactive until updateShuffleIcon and updateRepeatIcon recolor them for the current
		// modes.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Checks the submenu entry for the stored modes. Any shuffle mode other than SEQUENTIAL checks
	 * the on entry; repeat maps ONE_TRACK and ALL_TRACKS to their entries and anything else to
	 * off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu
				.findItem(R.id.shuffle_mode);

		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();

			if (shuffleModeSubmenu != null) {
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleModeItem = shuffleModeSubmenu
						.findItem(itemId);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu
				.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null) {
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();

			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = repeatModeSubmenu
						.findItem(itemId);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon when enabled, otherwise removed from the
		// menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; once it exists, a refresh animation requested
		// before the menu was built is started.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		String message = null;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;

		switch (itemId) {
		// Share text prefers the service's now-playing text while prepared, skipping the no_track
		// placeholder, then appends the item URI when shareable. For example title "X" with URI
		// "u" gives listening_to formatted with "X", then " u". Without a prepared service the
		// current playlist item is described; an empty result falls back to the station name.
		case R.id.share:

			String text = "";

			if ((this.audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0)
						&& !(title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem nowPlayingData = audioService.getCurrentItem();

				if (nowPlayingData != null) {
					if (nowPlayingData.isShareable()) {
						if (text.length() > 0)
							text = text + " ";

						text = text + nowPlayingData.uri;
					}
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				text = describeItem(playlist.getCurrentItem());
			}

			String shareText = text;

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
						StationNames.getName(this, stationId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		// Only reports that there is no current track.
		case R.id.goto_current_track:
			message = getString(R.string.no_current_track);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		// Saves scroll and playback state before expanding; expandPlaylist also starts the refresh
		// animation.
		case R.id.refresh:
			this.savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;
		// The shuffle entries leave handled false, so after the mode is set the item is also
		// passed to the base class, whose result is returned.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, message);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, message);
			break;
		// Repeat entries count as handled only when a playlist exists; otherwise they go to the
		// base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, message);
				handled = true;
			}
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, updates the indicator and
	 * stores the mode name under PLAYLIST_MODE for getShuffleMode. message is toasted when
	 * non-empty; the options menu passes null, so only the indicator changes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled only when there is no activity list or hasSameOrder
			// reports a different order, so lists already in step are not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();

			if (editor != null) {
				String prefValue = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", prefValue);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View heading;
		View line;

		// DIALOG_TRACK_INFO copies the saved fields into the view; DIALOG_GETTING_TRACK_INFO
		// starts the fetch whose result later shows DIALOG_TRACK_INFO.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless showTrackInfo set the flag; the title falls back to
			// track_has_no_title when empty.
			if (this.showingTrackInfo && (trackInfoView != null)) {
				text = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (text != null) {
					String displayValue;
					if ((trackInfoTitle == null)
							|| (trackInfoTitle.length() == 0)) {
						displayValue = getString(R.string.track_has_no_title);
					} else {
						displayValue = trackInfoTitle;
					}

					text.setText(displayValue);
				}

				// Each optional field (artist, album, year, channel info, description) owns a
				// heading, a divider and a text; all three are shown when the value is non-empty
				// and set to GONE otherwise, so empty rows take no space.
				heading = trackInfoView
						.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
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

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem trackItem = trackInfoItem;

			if (trackItem != null) {
				// Live streams fetch stream metadata unless their URL is null or equals
				// lastBadHtml, in which case the dialog opens at once with an empty result.
				if (trackItem.type.isLiveStream()) {
					if (!hasNewBadHtml(trackItem.uri)) {
						showTrackInfo(
								trackItem,
								DownloadResult.empty());
					} else {
						this.trackInfoItem = trackItem;

						Audio302138TrackDownloadListener listener = new Audio302138TrackDownloadListener(
								this, trackItem);

						MetadataFetchTask task = new MetadataFetchTask(
								listener);

						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				} else {
					this.trackInfoItem = trackItem;

					Audio302138TrackInfoLoadedCallback callback = new Audio302138TrackInfoLoadedCallback(
							this, trackItem);

					// Bundled assets are opened under the playlist folder when one is set, e.g.
					// folder "music" and URI "a.mp3" give "music/a.mp3". If opening fails, the
					// fetch state is cleared and a fallback is posted to the UI handler.
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								callback);

						trackInfoTask = task;

						try {
							String assetPath = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !("".equals(folder))) {
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets()
									.openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Audio302138TrackInfoFallback(this,
										trackItem));
							}
						}
					} else {
						// Other items are read from their URI by RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(
								callback);

						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Audio302138TrackInfoErrorTask(this));
			}

			break;
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml.
	 */
	private boolean hasNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog can fill it on every show; OK
			// and cancel both clear showingTrackInfo, so saved state no longer reports the dialog
			// as open.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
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
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the managed dialog, so the next showDialog
			// builds a fresh one and runs onPrepareDialog again; with no task running, cancel only
			// closes it.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch so its result is not handled after destruction, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Attaches the playlist to the list view, creating the adapter the first time and swapping its
	 * playlist afterwards, then scrolls to listIndex saved by savePlaylistState, or 0 if none.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio302138));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();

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

		// A pending refresh starts track 0 when the player is stopped, or paused on a different
		// playlist; a player paused on this list is left alone. The flag is cleared only when a
		// service and playlist exist, so otherwise it waits for the player connection.
		if (pendingRefresh && (playlist != null) && (audioService != null)) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped()
					|| (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}

			pendingRefresh = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an expanded list is expanded again
		// and a saved one is reloaded with a one-day max age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio302138_PlaylistManager
					.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start: the START intent with player type 0 serves as the bind intent, and
		// the cache service is bound under the same flags; onStop releases both.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent(
					"com.valmelia.wsfdffghhfff.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra(
					"com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering, so onStart and onStop pair up without double registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Before the player connects, audioService is null and this only disables the seek bar;
		// playerConnection calls it again once bound.
		updateSeekBar();
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
	 * the JSON file afterwards. An empty playlist carrying the id and current modes is placed in
	 * the manager's static slot before the service starts. The answer returns as PLAYLIST_EXPANDED
	 * or ERROR, both of which stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio302138_PlaylistManager.class);

		String id = "Audio302138/playlist_785424_703316_302138";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.id = id;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();

		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.repeatMode = repeatMode;

		expander.className = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio302138_PlaylistManager.setCurrentPlaylist(newPlaylist);

		expandIntent
				.putExtra(
						"com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio302138_track_files);
		expandIntent
				.putExtra(
						"com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio302138_track_titles);
		expandIntent
				.putExtra(
						"com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio302138_track_descriptions);
		expandIntent
				.putExtra(
						"com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio302138_track_types);
		expandIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302138_playlist.json");
		expandIntent
				.putExtra(
						"com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		this.startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON file with maxAge; PLAYLIST_LOADED installs the
	 * result and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.action.LOAD", null,
				this, Audio302138_PlaylistManager.class);
		loadIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302138_playlist.json");
		loadIntent.putExtra(
				"com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(loadIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are written on every pause so refreshPlaylistView can
		// restore them.
		savePlaylistState();
		this.configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in flight is saved so onCreate treats track info as pending.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the dialog is open; otherwise no key is
		// written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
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
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable
				&& !Audio302138_PlaylistManager
						.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together, matching the paired binds in onStart.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// The blink stops and the time is left visible, since the timer may stop on its hidden
		// phase.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so later updates look them up again; progressUpdater stops
		// reposting once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row as listIndex, mapping INVALID_POSITION (-1, no fully
	 * visible row) to 0, plus, when a playlist exists, its playback state name and current index,
	 * all in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (position == ListView.INVALID_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The current list is placed in the manager's static slot before the SAVE intent starts, as
	 * expandPlaylist does for EXPAND.
	 */
	private void savePlaylistFile() {

		Intent saveIntent = new Intent(
				"com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.action.SAVE", null, this,
				Audio302138_PlaylistManager.class);
		saveIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302138_playlist.json");

		Audio302138_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private boolean canWriteSettings() {

		// Writing system settings needs a runtime grant from API 23 (M); earlier versions allow
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}

	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
		// telephony out.
		boolean hasPhone = (manager == null)
				|| (manager
						.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen: if access is now granted the pending
		// request moves on to the storage-permission step, otherwise it is dropped.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:

			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of the sound chain: records the request, then explains why write-settings access
	 * is needed. OK opens the system screen for this package with REQUEST_WRITE_SETTINGS; cancel
	 * or back drop the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
	 * OK and cancel share one listener, which tells them apart by which; the cancel listener
	 * covers dismissal by back or an outside touch.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Final step of the sound chain. It checks, in order, that external storage is mounted, a
	 * playlist exists, the index is valid, the item is not a live stream and, for ringtones only,
	 * that the device has telephony; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, playlist folder and type.
	 */
	private void setAsSound(int position, int type) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem trackItem = null;

				if (playlist.isValidIndex(position))
					trackItem = playlist.getItem(position);

				if (trackItem != null) {
					if (!trackItem.type.isLiveStream()) {
						if (hasTelephony()
								|| (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent(this,
									SetRingtoneService.class);

							setRingtoneIntent.putExtra(
									"com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM",
									trackItem);
							setRingtoneIntent.putExtra(
									"com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneIntent.putExtra(
									"com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist's current index is set first, so the selection moves even without a service.
	 * The item is looked up through the adapter; with an item and a service, the service gets this
	 * playlist and a play intent carrying the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Dropping the cached title view makes updateSeekBar reload the title from the
			// service.
			trackTitleView = null;

			// If the player is not bound yet, the play intent also binds it and the connection
			// callback updates the seek bar; otherwise it is updated now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even if the view is missing, so the text survives recreation.
		statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);

		if (this.trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Applies the mode to the service and the playlist, recolors the indicator and stores the name
	 * under REPEAT_MODE for getRepeatMode; a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();

			if (editor != null) {
				String prefValue = repeatMode.name();
				editor.putString("REPEAT_MODE", prefValue);
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the activity-private
	 * preferences that hold scroll and playback state.
	 */
	private SharedPreferences getAppPreferences() {
		return Audio302138.this.getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;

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

		String name = getString(resId);
		return name;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when the key is missing; a stored name
	 * matching no constant makes valueOf throw. The fallbacks to the playlist, the service and
	 * SEQUENTIAL apply only if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null)
			shuffleMode = Playlist.ShuffleMode
					.valueOf(appPrefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL
									.name()));

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, under REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null)
			repeatMode = Playlist.RepeatMode
					.valueOf(appPrefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF
									.name()));

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Receives the fetch result and clears the fetch state at once, posting the dialog work to the
	 * UI thread. A non-empty result puts the song title below the item title after two line
	 * breaks, e.g. "Radio", blank line, "Song", and fills channel info with status, listener,
	 * peak, maximum and bitrate lines. An empty result gives the item title and no channel info.
	 * Artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not dismissed, so the next request builds a
					// new one and runs onPrepareDialog again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String channelInfo = null;

					if ((result != null)
							&& (result != DownloadResult.empty())) {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator +
										result.getSongTitle() : item.title;

						channelInfo = getString(result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_peak_listeners,
								result.peakListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_max_listeners,
								result.maxListeners)
								+ lineSeparator
								+ getString(
								R.string.metadata_bitrate,
								result.bitrate);
					} else {
						channelInfo = "";
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = channelInfo;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is remembered in
	 * startProgressWhenReady and replayed from onCreateOptionsMenu. The flag is also saved
	 * across recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up each time, since onStop drops the reference. It stays disabled
	 * without a service or while the service plays another playlist. When prepared, max becomes
	 * the duration and a -1 position or duration shows as 0 and "0:00"; progressUpdater is
	 * scheduled one second later only while playing.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				return;
			}

			this.seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				String totalText = null;
				int time = audioService.getDuration();

				if (time != -1) {
					totalText = TimeFormatter.format(time);
				} else {
					totalText = "0:00";
				}

				setTotalTimeText(totalText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, MILLISECS_PER_SECOND);
				}
			} else {
				seekBar.setProgress(0);
			}

			// User drags seek the player only when it plays this playlist, while the time text
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor and
	 * ALL_TRACKS the plain icon in activeColor; the color applied after the switch sets the final
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			int color = inactiveColor;

			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));

				color = activeColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIcon.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon in inactiveColor; SHUFFLE keeps the current drawable and
	 * tints it activeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = inactiveColor;

			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayControls(boolean playing) {
		// Pause shows only while playing this screen's playlist, and play and pause are always set
		// to opposite visibilities.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);

		if (this.playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);

		if (this.pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looked up lazily, as in setTotalTimeText; the blink timer toggles the same view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Means the service holds this screen's playlist (isSameAs), not that audio is sounding;
	 * handlers use it to ignore player activity on other lists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the loaded playlist to the service, keeping the playing track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.reset();

				// If the service list still matches the old playlist, only the playback state is
				// copied. Otherwise a service list that is not the same playlist as the new one is
				// left untouched. For the same playlist, the playing index is kept when its item
				// is unchanged; else the now-playing item is found by identity, then by URI. E.g.
				// a track playing at index 3 that moved to 5 makes 5 current.
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;

					int playingTrackIndex = audioServicePlaylist.getCurrentIndex();

					if (playingTrackIndex == -1
							|| !AudioItem.areSame(
									newPlaylist
											.getItem(playingTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService
								.getCurrentItem();

						if (nowPlaying != null) {
							playingTrackIndex = newPlaylist
									.indexOf(nowPlaying);

							if (playingTrackIndex == -1) {
								playingTrackIndex = newPlaylist
										.indexOfUri(nowPlaying.uri);
							}
						} else {
							playingTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingTrackIndex))
						newPlaylist.setCurrentIndex(playingTrackIndex);
				}

				// The new list takes the service's playback state before replacing the service's
				// list, and startIndex is reset to 0.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		// Play hands over this playlist and starts at its current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra(
						"com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE",
						0);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}

			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			return;
		}

		// Previous and next go to the service when it plays this list; otherwise they only move
		// the local current index and redraw the rows.
		if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}

			return;
		}

		if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}

			return;
		}

		Playlist.ShuffleMode shuffleMode;

		// The shuffle button toggles between the two modes and toasts the new state.
		if (id == R.id.indicator_shuffle) {
			shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		Playlist.RepeatMode repeatMode;

		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
		if (id == R.id.indicator_repeat) {
			repeatMode = getRepeatMode();

			switch (repeatMode) {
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

			return;
		}
	}

	private void showToast(final String message) {
		// Null or empty messages are dropped.
		if ((message == null) || (message.length() <= 0))
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files and the player. A
	 * downloaded item whose file is gone is marked not downloaded. This also happens whenever
	 * the cache is unavailable. QUEUED items are downloaded again when downloads are
	 * allowed. PLAYING or STREAMING marks on tracks that are not playing become STOPPED, and the
	 * playing track takes its state from the service. The activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio302138 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changeMade = false;

			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				AudioService service = activity.audioService;

				if (service != null) {
					// nowPlayingItem is the service's item only when it plays this list; otherwise
					// AudioItem.empty() is used, and the samePlaylist checks below keep any row
					// from being treated as the playing track.
					boolean samePlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty();
					int count = activity.playlist.size();

					// The loop also ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;
							boolean samePlayingTrack = item
									.matches(nowPlayingItem);

							CacheItem cacheItem = null;

							if (activity.audioCacheService
									.hasItem(itemUrl)) {
								cacheItem = activity.audioCacheService
										.getItem(itemUrl);

								if (cacheItem.downloaded) {
									// Example: cache available and URL "x" non-empty, but no file
									// at getFilePath("x"); the entry is set not downloaded and
									// changeMade becomes true.
									boolean fileExists = cacheAvailable
											&& (activity.audioCacheService != null)
											&& (itemUrl != null)
											&& (itemUrl.length() > 0)
											&& new File(
													activity.audioCacheService
															.getFilePath(itemUrl))
													.exists();

									if (!fileExists) {
										activity.audioCacheService
												.setDownloaded(
														itemUrl,
														false);
										changeMade = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// The re-download runs without autoplay and only for cacheable,
								// non-live items.
								if (downloadAllowed
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService
													.download(
															item.uri,
															false,
															false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !samePlayingTrack) {
										activity.audioCacheService
												.setStatus(
														itemUrl,
														CacheItem.CacheState.STOPPED);
										changeMade = true;
									}
								}
							}

							// Mapping for the playing track: STREAMING or PLAYING while the
							// service plays, PAUSED while paused; in any other service state its
							// entry is unchanged.
							if (samePlaylist && samePlayingTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														itemUrl,
														CacheItem.CacheState.STREAMING);
										changeMade = true;
									} else {
										activity.audioCacheService
												.setStatus(
														itemUrl,
														CacheItem.CacheState.PLAYING);
										changeMade = true;
									}
								} else if (service.isPaused()) {
									activity.audioCacheService
											.setStatus(
													itemUrl,
													CacheItem.CacheState.PAUSED);
									changeMade = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file check runs.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;

							if (activity.audioCacheService
									.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(itemUrl);

								if (cacheItem.downloaded) {
									boolean fileExists = cacheAvailable
											&& (activity.audioCacheService != null)
											&& (itemUrl != null)
											&& (itemUrl.length() > 0)
											&& new File(
													activity.audioCacheService
															.getFilePath(itemUrl))
													.exists();

									if (!fileExists) {
										activity.audioCacheService
												.setDownloaded(
														itemUrl,
														false);
										changeMade = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The Boolean tells onPostExecute whether rows need redrawing.
			return new Boolean(changeMade);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changeMade = (Boolean) result;

			// A cancelled task redraws nothing.
			if (!isCancelled()) {
				if (changeMade && (activity.playlistView != null)) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs any handling here.
			if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays a different playlist, so these
			// controls reflect only this screen's list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as an enum name in the STATE extra.
				String stateValue = intent
						.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra(
						"com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE",
						0);
				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateValue);
				} catch (IllegalArgumentException | NullPointerException e) {
					return;
				}

				switch (state) {
				// Preparing shows the new title and the pause button early, stops blinking and
				// resets the position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayControls(true);

					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;
				// Playing re-reads duration and position through updateSeekBar, which also
				// restarts the one-second progress updates.
				case Playing:
					updateSeekBar();
					updatePlayControls(true);

					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused switches to the play button and starts blinking the time.
				case Paused:
					updatePlayControls(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped resets position, buttons and blinking; a title other than the no_track
				// text is blanked.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayControls(false);

					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();

							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so they show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar reference is held, which onStop
				// clears.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				String value;

				// Empty text shows no_track. Non-empty text becomes "" while the player is stopped
				// and the title shows something other than no_track, e.g. a stopped player
				// announcing "Song" leaves a blank title.
				if ((nowPlayingText == null)
						|| (nowPlayingText.length() == 0)) {
					value = getString(R.string.no_track);
				} else {
					value = nowPlayingText;

					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))) {
								value = "";
							}
						}
					}
				}

				setTrackTitle(value);
			} else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text.
				String error = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the binder's serviceRef; switchCache points it at this
			// screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("Audio302138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and the load task are reset here.
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// On connecting, the seek bar and the blinking follow the current player state at
			// once.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service with no or an empty playlist receives this one without autostart. A
				// service already holding the same playlist keeps its instance, and the activity
				// and adapter adopt it so index and playback state stay shared.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if ((playlist).isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// A refresh that waited for the player starts track 0 now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators follow the stored modes, since getShuffleMode and getRepeatMode read
			// preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Refreshes the position once per second: it reposts itself while the service is playing and
	 * stops after a pause or stop, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, MILLISECS_PER_SECOND);
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before playlist is replaced: the service takes the loaded list only when
				// it exists and has no playlist or holds the same playlist as the old one.
				boolean useAsServicePlaylist = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist()
								.isSameAs(playlist))) {
					useAsServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio302138_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Stored modes override those in the loaded file; the list is then synced with
					// the player, shown and written back through savePlaylistFile.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();

					if (useAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// If the player is paused on this list, the time blinks as it would after a
					// Paused broadcast.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the list is rebuilt instead.
				expandPlaylist();
			} else if ("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as LOADED, except no save follows, as the expand request itself carries
				// SAVE_AFTER_EXPANDING, and the refresh animation stops.
				boolean useAsServicePlaylist = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
								.getPlaylist()
								.isSameAs(playlist))) {
					useAsServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio302138_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (useAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.valmelia.wsfdffghhfff.Audio302138.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusValue = intent
						.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				// The status arrives as an enum name; only ERROR_EXPANDING has an effect, stopping
				// the refresh animation. A name matching no constant makes valueOf throw.
				PlaylistStatus status = (statusValue != null) ? PlaylistStatus
						.valueOf(statusValue) : null;

				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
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
	 * Registered in onStart and nulled in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created with the activity, so it posts to the main thread; fetch results and fallbacks reach
	 * the UI through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Swatch color from onToolbarSwatchReady, also applied to the control strip.
	 */
	private int toolbarColor;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
}
