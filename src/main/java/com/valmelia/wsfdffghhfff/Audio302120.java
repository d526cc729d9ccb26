/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * AudioService, with an AudioCacheService bound alongside it for downloads. onCreate builds the
 * playlist straight from resource arrays, or, when the playlist is expandable, asks the
 * Audio302120_PlaylistManager service to load or expand it. That result arrives through
 * PlaylistManagerReceiver, which installs the list, hands it to the player service and refreshes
 * the RecyclerView. onStart binds the services and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters. Player broadcasts drive the seek bar, the time
 * labels, the title and the play/pause buttons. Each row's context menu can set the track as
 * ringtone, notification or alarm sound after a two-step permission flow, share it, show its track
 * info through a progress dialog and a background task, or start cache actions.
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
 * Acts as click listener for the transport controls, and as item-click and context-menu listener
 * for the PlaylistAdapter rows that refreshList installs.
 */
public class Audio302120 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants and statics
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * "getting" dialog is the progress dialog whose preparation starts the background fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so both sides must use
	 * the same strings. STATE_GETTING_TRACK_INFO keys the parcelable trackInfoItem and is separate
	 * from the dialog id of similar name.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// Setting the Ringtone requires extra permission at runtime.
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	/**
	 * The three PERMISSION_REQUEST values serve as pendingRequestType, as the request code given
	 * to requestPermissions, and as the cases of onRequestPermissionsResult.
	 * WRITE_SETTINGS_REQUEST is the activity-result code for the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Cached track info
	String trackInfoTitle;
	/**
	 * setTrackInfo fills these cached dialog texts, onPrepareDialog shows them, and they are saved
	 * and restored so the track info dialog survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info view, read from the live view on save and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while the info for this item is being fetched. It is saved in the bundle, and
	 * onCreate treats a restored value as a fetch still in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and it is cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * This holds the url of the last failed metadata fetch, kept across rotation. isNewHtml
	 * compares against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment the track info dialog is shown until its OK button or a cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Resource id of the station name used in share text when nothing else is known. -1 means
	 * unset, and onCreate then fills it from StationNames.getDefaultId.
	 */
	int fallbackTitleId = -1;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Data members, not saved automatically

	private Playlist playlist;
	private CacheLoadTask cacheLoadTask;

	/**
	 * Set when the refresh spinner should run but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu then starts the spinner through updateRefreshMenu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track list comes from the playlist manager (load or expand) instead of being
	 * built directly from resources. onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshList starts track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private boolean cacheBound;

	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string by the Stopped and now-playing handlers.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Each receiver reference is non-null only between its registration in onStart and its
	 * unregistration in onStop. That is how onStart avoids registering twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most uses check it for
	 * null, because it stays null until the connection arrives.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The refresh item from the options menu. It is null when the menu has not been built or the
	 * refresh action was removed.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * View references found lazily with findViewById. onStop nulls titleView and seekBar so they
	 * are looked up again, and playTrack nulls titleView so bindSeekBar rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 in both fields means no ringtone request is pending. The type and row index are kept here
	 * across the permission dialogs and the settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound becomes true when the player connection arrives. serviceStarted becomes true as
	 * soon as a bind is requested, so onStart does not bind again before the connection arrives.
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the context menu,
	 * and the matching cases in onContextItemSelected.
	 */
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareIconShown = true;
	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity. showTrackInfo and the info fallbacks use it for dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Player service connection. On connect it stores the service, refreshes the seek bar and
	 * blinking, then reconciles the activity's playlist with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder whose serviceRef refers to an AudioService, or
			// this cast throws.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// The seek bar can be filled only now that the service, its duration and its position
			// are reachable.
			bindSeekBar();
			isSeekBarDebugEnabled();
			// A service that is already paused when the activity binds gets the blinking time
			// label right away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// Synchronize with the playlist held by the service.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service holds the same list, the activity adopts the service's
					// instance, so both share one current index and one state, and the adapter is
					// pointed at it.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(isCacheDebugEnabled());
						isCacheDebugEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no list or an empty one, so the activity's list becomes the
					// service's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isCacheDebugEnabled());
				}
				isCacheDebugEnabled();
				// autoPlayPending defers the first playTrack until the service is bound.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are painted from the saved preferences, not from the service.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection. On connect it selects this screen's cache file, and on disconnect
	 * it clears the bound flag and cacheLoadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache file name is specific to this screen, so its download records stay apart
			// from other screens' records.
			cacheService.switchCache("Audio302120_cache.dat");
			isCacheDebugEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoadTask = null;
			isCacheDebugEnabled();
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The tick does nothing until the time label has been found. stopBlinking and onStop
			// force the label back to visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Redraws the seek bar and current time from the service once a second. It reschedules itself
	 * only while the service reports playing, so it stops by itself on pause or stop; bindSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Without a bound service there is no position to show, and the updater is not
			// rescheduled.
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				isSeekBarDebugEnabled();
				return;
			}
			// A position of -1 means unknown; the label then reads "0:00".
			int position = audioService.getPosition();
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
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean isSeekBarDebugEnabled()
	{
		return false;
	}

	private static boolean isCacheDebugEnabled()
	{
		return false;
	}

	private static boolean isPlayingDebugEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingDebugEnabled()
	{
		return true;
	}

	// User interface
	private String buildTrackText(AudioItem item)
	{
		// This builds the share text. It starts with the title, adds the non-empty ones of artist,
		// album and year in brackets, and ends with the url when the item is shareable. For
		// example, title T with artist A and album B gives "T (A, B)", and title T with only year
		// Y gives "T (Y)". Without a title only the url is used. With neither, an empty string is
		// returned.
		String trackText = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				trackText = itemTitle;
				if (useArtist || useAlbum || useYear)
				{
					trackText += " (";
					if (useArtist)
					{
						trackText += artist;
						if (useAlbum)
						{
							trackText += ", " + album;
						}
						if (useYear)
						{
							trackText += ", " + year;
						}
					}
					else if (useAlbum)
					{
						trackText += album;
						if (useYear)
						{
							trackText += ", " + year;
						}
					}
					else if (useYear)
					{
						trackText += year;
					}
					trackText += ")";
				}
				if (item.isShareable())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackText = item.uri;
				}
			}
		}
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

	private void requestRingtonePermission(int type, int index)
	{
		// The type and index are recorded before anything else, so the rationale dialog callbacks
		// and onRequestPermissionsResult can pick them up later.
		pendingRequestType = type;
		pendingRequestIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
		if (!granted)
		{
			// Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system asks for a rationale, the user confirms this dialog first. Only
				// OK leads on to the system permission prompt.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType becomes the request code, so
									// onRequestPermissionsResult can switch on the same
									// PERMISSION_REQUEST constants.
									ActivityCompat.requestPermissions(Audio302120.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or dismissing the dialog drops the pending
									// request.
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestIndex = -1;
						}
					}
				);
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly, with the type as
				// request code.
				ActivityCompat.requestPermissions(Audio302120.this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Storage access is already granted, so the sound is set now. For example,
			// PERMISSION_REQUEST_FOR_ALARM_SOUND maps to RingtoneManager.TYPE_ALARM. The pending
			// request is then cleared.
			switch (type)
			{
				case PERMISSION_REQUEST_FOR_RINGTONE:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_FOR_ALARM_SOUND:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved {@link Playlist}.
	 *
	 * @param maxAgeMillis The maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles. onCreate passes a maximum age of 0 while track info is
		// pending.
		Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.LOAD",
			null, this, Audio302120_PlaylistManager.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302120_playlist.json");
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcast;
		// DownloadResult.empty() is compared by reference, so only that exact instance counts as
		// having no downloaded data.
		if (result != null && result != DownloadResult.empty())
		{
			String eol = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line. For example, item title
			// "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0
				? item.title + eol + eol + result.getSongTitle() : item.title;
			StringBuilder builder = new StringBuilder(
				getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			).append(eol);
			builder.append(getString(R.string.metadata_current_listeners,
				Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol);
			builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(eol);
			builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(eol);
			builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
			shoutcast = builder.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so onPrepareDialog hides those three sections for
		// this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Displays track info in a modal dialog.
	 *
	 * @param item The item in the playlist for which to display track info.
	 * @param result Data downloaded from the shoutcast servers. Can be {@code null}.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The fetch is marked finished at once, so a save before the posted runnable runs does not
		// store the item as still pending.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// Posting to the handler runs the dialog calls on the handler's thread, in order after
			// work already queued there.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so the two
					// are not on screen together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * normalColor marks an active mode and accentColor, which applyTheme derives through
	 * getInactiveColor, marks an inactive one. SHUFFLE is therefore drawn in normalColor and every
	 * other mode in accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (newMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			// The local list is reshuffled only when the new mode is SHUFFLE. Switching back to
			// SEQUENTIAL just changes the mode field.
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the local list,
				// or when there is no local list. A list already in the same order is not shuffled
				// a second time.
				if ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				// The mode is stored under its enum name, and getSavedShuffleMode reads it back
				// with valueOf. commit writes synchronously before the toast is shown.
				edit.putString("PLAYLIST_MODE", newMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon, and ALL_TRACKS
	 * the plain icon, both in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (newMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
	{
		// The mode is pushed to the service, the local list, the indicator and the preferences, so
		// a later getSavedRepeatMode returns it.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", newMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, so callers switch on the button code. The cancel
		// listener covers back presses and touches outside the dialog.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button appears only when playback is running and the service holds this
		// screen's list. In every other case the play button shows.
		boolean active = playing && isServiceActive();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (active)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the url has a downloaded file in the cache.
	private boolean isCached(String url)
	{
		// Gives false while the cache service is unbound or the url is null or empty. Otherwise it
		// checks that a file exists at the path the cache service reports for the url.
		return cacheService != null && url != null && url.length() > 0
			&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Gives true for a non-null url that differs from lastBadHtml. For example, with lastBadHtml
	 * null, any non-null url is new, while a null url always gives false.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		// The request is parked in the pending fields, because the answer comes back later through
		// onActivityResult with WRITE_SETTINGS_REQUEST.
		pendingRequestType = type;
		pendingRequestIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package. On return,
							// onActivityResult continues with the storage step if the grant was
							// given.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			}
		);
	}

	/**
	 * Keeps the given playlist in step with the one held by the audio service and hands it over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until the service is bound and a new list exists.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// The index carry-over runs only when the service's list does not match the
				// current local list. If, in that case, the service list is not the same as the
				// new one either, the method returns without handing the new list over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The playing position is carried over. The service's own index is used only
					// while the new list holds the item the service is playing there. Otherwise the
					// playing item is looked up in the new list, first as an item and then by url.
					// An index that stays -1 or is out of range leaves the new list's index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so adapters reading the list
				// show what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Handing over happens also when the service had no list. startIndex is reset to 0
			// each time a list is given to the service in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Empty or null text shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyTheme(int textColor)
	{
		// -1 restores the color of the toolbar theme.
		if (textColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				normalColor = textColor;
			}
		}
		else
		{
			normalColor = textColor;
		}
		// The accent color starts equal to the normal color and becomes its inactive variant only
		// when the toolbar theme resolves.
		accentColor = normalColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), normalColor);
		}

		// The transport buttons and time labels get normalColor. Both mode indicators get
		// accentColor here, and updateShuffleIndicator and updateRepeatIndicator later repaint the
		// active one.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(normalColor);
		}
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null)
		{
			current.setTextColor(normalColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(normalColor);
		}
	}

	/**
	 * Starts the service that sets the playlist item as ringtone, notification or alarm sound.
	 *
	 * @param type One of {@link RingtoneManager#TYPE_RINGTONE},
	 * {@link RingtoneManager#TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		// The checks run in this order: external storage mounted, playlist present, index valid,
		// not a live stream, and a phone when the type is ringtone. Only then is
		// SetRingtoneService started.
		String extSdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extSdCardState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams cannot be saved as a sound, so the user gets a message naming
					// the requested type.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist's asset folder and the
						// RingtoneManager type. Its outcome comes back as broadcasts to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both time setters look their label up on first use and silently skip the update if the
	 * layout has no such view.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}

	private void playTrack(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		// The item is taken from the adapter, so recyclerView must already exist; onCreate creates
		// it. Without an adapter or a bound service, only the local index moves.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Auto start is turned off before the explicit play intent, which carries the track
			// index to play.
			audioService.setAutoStart(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing titleView makes bindSeekBar fetch the now-playing text from the service
			// again.
			titleView = null;
			// With no connection yet, the play intent is also used to bind. onServiceConnected
			// will then fill in the seek bar.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		// Gives the readable name for one of the three RingtoneManager types; any other value
		// throws IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setTrackTitle(String value)
	{
		// statusText is updated even when the view is missing, so the saved state and the Stopped
		// handling still see the latest text.
		statusText = value;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(value);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio302120_PlaylistManager.class);
		// The expander carries the saved shuffle and repeat modes and this class name. Its built
		// playlist is stored in the manager before the EXPAND intent is sent.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio302120/playlist_785424_703316_302120";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		// The resource arrays passed below supply files, titles, descriptions and track types.
		// SAVE_AFTER_EXPANDING has the manager write the json file once it has expanded them.
		Audio302120_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio302120_track_files);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio302120_track_titles);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio302120_track_descriptions);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio302120_track_types);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302120_playlist.json");
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh spinner starts now and stops when the PLAYLIST_EXPANDED broadcast or an
		// ERROR_EXPANDING status arrives.
		startService(intent); // The playlist manager receiver will update the ui
		updateRefreshMenu();
	}

	private void refreshList()
	{
		// The first call creates the adapter, and later calls only swap its playlist.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio302120));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is the activity's own file, apart from getPrefs. It holds the scroll
		// position that savePlaylistState writes.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (autoPlayPending && playlist != null && audioService != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSameAs(audioServicePlaylist);
			// Autoplay starts track 0 only when the service is stopped, or is paused on a
			// different list. Either way the pending flag is cleared.
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// The file shared by the shuffle and repeat settings. The scroll position lives in
		// getPreferences instead.
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode savedMode = null;
		if (preferences != null)
		{
			// An unknown stored name makes valueOf throw IllegalArgumentException. With nothing
			// stored, the default is OFF.
			String saved = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(saved);
		}
		// The fallback chain (playlist, then service, then OFF) runs only when no preferences
		// object was returned.
		if (savedMode == null)
		{
			if (playlist != null)
			{
				savedMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				savedMode = audioService.getRepeatMode();
			}
			else
			{
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode savedMode = null;
		if (preferences != null)
		{
			String saved = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default and last fallback.
			savedMode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (savedMode == null)
		{
			if (playlist != null)
			{
				savedMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				savedMode = audioService.getShuffleMode();
			}
			else
			{
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedMode;
	}

	private void savePlaylistState()
	{
		// The first completely visible row is stored, or 0 when none is. Player state and current
		// track are added when a playlist exists. This runs in onPause and before a refresh.
		if (layoutManager != null)
		{
			// Save list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list that is the same as this screen's.
	 * Seeking, prev/next, the buttons and the player broadcast handler all depend on it.
	 */
	private boolean isServiceActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M, changing system settings needs no runtime grant, so the result is
		// true.
		boolean canWrite =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	// Whether the device has a phone radio.
	private boolean isPhone()
	{
		// A missing telephony manager counts as a phone. Only PHONE_TYPE_NONE rules the device
		// out.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu()
	{
		// With the menu item available, the action view is expanded now and nothing stays pending.
		// Otherwise startProgressWhenReady tells onCreateOptionsMenu to expand it later.
		boolean spin = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spin = false;
		}
		startProgressWhenReady = spin;
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Collapses the refresh action view and cancels any pending start of it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void bindSeekBar()
	{
		// The view is looked up on each call, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		// A seek bar that is not tied to this screen's list is disabled, and the play buttons are
		// left as they are.
		if (audioService == null || !isServiceActive())
		{
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// Before the player is prepared there is no duration, so only the progress is reset.
		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());
			if (titleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			String current;
			if (position != -1)
			{
				seekBar.setProgress(position);
				current = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				current = "0:00";
			}
			setCurrentTime(current);
			String total;
			int duration = audioService.getDuration();
			// A duration of -1 means unknown and is shown as "0:00". A known duration also becomes
			// the seek bar maximum, so progress values are positions in the same unit.
			if (duration != -1)
			{
				total = TimeFormatter.format(duration);
			}
			else
			{
				total = "0:00";
			}
			setTotalTime(total);
			// The once-a-second updater starts only while playing. It stops rescheduling itself
			// when playback ends.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						// A drag always updates the time label, but it seeks only when the service
						// is playing this screen's list.
						if (isServiceActive())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// Reached only with a bound and active service, so the buttons match its current state.
		updatePlayButtons(audioService.isPlaying());
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.action.SAVE",
			null, this, Audio302120_PlaylistManager.class);
		intent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
			"Audio302120_playlist.json");
		// The playlist is stored in the manager before the SAVE intent, together with the file
		// name.
		Audio302120_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); // The playlist manager receiver will update the screen
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Both indicators are painted from the stored preferences, as they were last saved.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	//**********************************************************************************************
	// Event handlers
	//**********************************************************************************************
	// PlaylistAdapter.ItemClickListener
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// PlaylistAdapter.ContextMenuListener
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The item id of each entry is the row position and the group id selects the action: 6 is
		// track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
		// onContextItemSelected decodes both.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6: track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on phones, matching the check in setAsRingtoneOrSound.
		if (ringtoneAllowed && isPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// BaseActivity
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio302120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Answers with the shared parentChecker for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called when the user returns from the write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			// After the write-settings screen, a grant continues with the storage step for the
			// parked type and row. A refusal drops the pending request.
			if (canWriteSettings())
			{
				// Can set ringtone/sounds
				if (pendingRequestType != -1 && pendingRequestIndex != -1)
				{
					requestRingtonePermission(pendingRequestType, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// View.OnClickListener
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		// Play hands the local playlist to the service and asks it to play the current index, or
		// index 0 without a playlist. With no bound service nothing happens.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service while it plays this list. Otherwise they only
			// move the local list's index and redraw the rows.
			if (isServiceActive())
			{
				String action = audioService.getPrevAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			if (isServiceActive())
			{
				String action = audioService.getNextAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			// The shuffle button toggles based on the stored mode, not on the live playlist.
			Playlist.ShuffleMode savedMode = getSavedShuffleMode();
			if (savedMode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// each time with a toast.
			Playlist.RepeatMode savedMode = getSavedRepeatMode();
			switch (savedMode)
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

	// Activity and Fragment
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Groups 1 to 4 are handled in the outer switch and 11 to 19 in the nested one. Besides
		// NO_POSITION, only the nested default passes to the superclass; every other path ends up
		// returning true.
		if (groupId != 6)
		{
			menuGroups:
			switch (groupId)
			{
				case 1: // Ringtone
					if (ringtoneAllowed)
					{
						// Two grants are needed in turn: the system write-settings grant first,
						// then storage access inside requestRingtonePermission. Both stages keep
						// the type and position in pendingRequestType and pendingRequestIndex.
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
						}
						return true;
					}
					break;
				case 2: // Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
						}
						return true;
					}
					break;
				case 3: // Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
						}
						return true;
					}
					break;
				// The share text is built from the row's item. When that text is empty, the
				// station name for fallbackTitleId is used instead.
				case 4: // Share
				{
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String shareText = buildTrackText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										StationNames.getName(this, fallbackTitleId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				default:
					// A plain break in this inner switch leads to the analytics calls and return
					// true below. break menuGroups leaves the outer switch and reaches the final
					// return true.
					switch (groupId)
					{
						case 11: // Download and play
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true);
										// With the cache service bound, the download is started
										// directly with autoplay. Otherwise a DOWNLOAD intent with
										// AUTOPLAY true asks the service to do it.
										break;
									}
									Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
									startService(cacheIntent);
									break;
								}
							}
							break menuGroups;
						}
						case 12: // Download only
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										cacheService.download(audioItem.uri, false, false);
										return true;
									}
									Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
									startService(cacheIntent);
									return true;
								}
							}
							break menuGroups;
						}
						case 13: // Cancel download
						{
							if (playlist != null && cacheService != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									cacheService.cancelDownload(audioItem.uri);
									return true;
								}
							}
							break menuGroups;
						}
						// Groups 14 and 15 both play the row.
						case 14:
						case 15: // Play
							playTrack(position);
							break;
						case 16: // Pause
						{
							// Pause and stop act only when the row is the current item of the list
							// the service is playing.
							if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								String action = audioService.getPauseAction();
								Intent intent = new Intent(action, null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break menuGroups;
						}
						case 17: // Stop
						{
							if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								String action = audioService.getStopAction();
								Intent intent = new Intent(action, null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break menuGroups;
						}
						case 18: // Reset progress
						{
							if (audioService != null && playlist != null)
							{
								boolean needNotify = false;
								// On the playing item, reset seeks to 0 and clears the cached
								// progress. On any other row it clears the cached progress only,
								// which needs the cache service.
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
								{
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									audioService.seekTo(0);
									if (cacheService != null)
									{
										cacheService.setProgress(playlist.getUri(position), 0);
									}
									needNotify = true;
								}
								else if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(position), 0);
									needNotify = true;
								}
								if (needNotify)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break menuGroups;
						}
						case 19: // Delete
						{
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									if (cacheService != null)
									{
										cacheService.deleteCachedFile(audioItem.uri);
										return true;
									}
									Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
									startService(cacheIntent);
									return true;
								}
							}
							break menuGroups;
						}
						default:
							return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
			}
		}
		else if (playlist != null) // Track info
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				audioItem.type.isLiveStream();
				// The item is stored before showDialog, because onPrepareDialog for the progress
				// dialog reads trackInfoItem to start the fetch.
				trackInfoItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio302120_activity_title);
		// The music controls are inflated into the stub first. The listeners below can find the
		// buttons only after that.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		// recyclerView is used without null checks later, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleId == -1)
		{
			fallbackTitleId = StationNames.getDefaultId(this);
		}
		boolean busyWithTrackInfo;
		// A restored showing flag or a restored pending item makes busyWithTrackInfo true.
		if (savedInstanceState != null)
		{
			busyWithTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = busyWithTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				busyWithTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restores the title text on screen before any player broadcast arrives.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			busyWithTrackInfo = false;
		}
		autoPlayPending = false;
		// With the manager idle, the list is either loaded from its saved file (expandable case)
		// or built right here from the resource arrays and shown.
		if (!Audio302120_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio302120_track_types, R.array.Audio302120_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is on screen.
				loadPlaylist(!showingTrackInfo && !busyWithTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built from the four resource arrays with the saved
				// modes and installed at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio302120/playlist_785424_703316_302120";
				Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this,
					R.array.Audio302120_track_files, R.array.Audio302120_track_titles, R.array.Audio302120_track_descriptions,
					R.array.Audio302120_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getSavedShuffleMode();
				withTracks.repeatMode = getSavedRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else
		{
			// With the manager busy, its broadcast will deliver the list. On a fresh start only
			// the flags are computed, and the spinner is shown while it expands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio302120_track_types, R.array.Audio302120_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio302120_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}
		// Set the volume controls to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the rotation at creation time.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Both closing paths clear showingTrackInfo, so the dialog is not
							// treated as open on the next save.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog.
						// The next showDialog then builds a new one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(cancelListener);
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			// When the share icon is enabled, share is pinned to the toolbar; otherwise its item
			// is removed.
			if (shareIconShown)
			{
				MenuItem share = menu.findItem(R.id.share);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (share != null)
					{
						share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						share.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
			{
				menu.removeItem(R.id.share);
			}
			// The refresh item is kept only for expandable lists, and a spinner that was requested
			// earlier starts now that the item exists.
			if (needRefreshAction)
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (startProgressWhenReady)
				{
					updateRefreshMenu();
				}
			}
			else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(inflater, menu, false);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The fetch is cancelled and the service reference dropped, so callbacks after destruction
		// find no task or service.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// When the service is prepared, the share text is its now-playing text (unless it
				// is the no_track placeholder), followed by the url of a shareable item. Otherwise
				// it is built from the playlist's current item.
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String current = audioService.getNowPlayingText();
					if (current != null && current.length() > 0 &&
						!current.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, current);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildTrackText(currentItem);
					}
				}
				// An empty result falls back to "listening to" plus the station name.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items set the mode without a toast and leave handled false, so the
				// superclass also sees them.
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				handled = false;
				// The repeat items are handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first, because refreshList restores it once the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist(); // Will start the spinner
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					// This reuses the intent variable declared in the share case, since the whole
					// switch body is one scope.
					intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
		}
		if (handled)
		{
			return true;
		}
		else // Pass control to the superclass
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position, player state and current track are written on every pause.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The dialog view is filled only when track info is meant to be shown and the view
				// exists.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}
				// Set title
				TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (label != null)
				{
					String value;
					// An empty or missing title shows the track_has_no_title text.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					{
						value = getString(R.string.track_has_no_title);
					}
					else
					{
						value = trackInfoTitle;
					}
					label.setText(value);
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only when its value is non-empty; otherwise all three are
				// hidden.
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
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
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
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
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
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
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
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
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
					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description text has been
							// laid out.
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
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams fetch metadata from the stream url unless that url equals
					// lastBadHtml. In that case the dialog opens at once with the empty result.
					if (item.type.isLiveStream())
					{
						// Skip the metadata request for a url that failed before.
						boolean mightWork = isNewHtml(item.uri);
						if (mightWork)
						{
							trackInfoItem = item;
							Audio302120TrackDownloadListener listener = new Audio302120TrackDownloadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else // Static content, from the assets or elsewhere
					{
						trackInfoItem = item;
						Audio302120TrackInfoLoadedCallback listener = new Audio302120TrackInfoLoadedCallback(this, item);
						// Bundled assets are read through a file descriptor, other static items
						// are fetched remotely, and both report to the same callback.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String fileUri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins folder and uri. For example, folder "audio"
								// with uri "a.mp3" gives "audio/a.mp3", while a null or empty
								// folder gives "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// a fallback runnable is posted instead of a result.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio302120TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no item to fetch, an error runnable is posted.
					handler.post(new Audio302120TrackInfoErrorTask(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		{
			MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
			if (shuffle != null)
			{
				SubMenu shuffleSub = shuffle.getSubMenu();
				if (shuffleSub != null)
				{
					// The submenu entries are checked from the stored modes, so the menu matches
					// what the indicator buttons show.
					Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
					MenuItem checked = shuffleSub.findItem(shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
					if (checked != null)
					{
						checked.setChecked(true);
					}
				}
			}
			MenuItem repeat = menu.findItem(R.id.repeat_mode);
			if (repeat != null)
			{
				SubMenu repeatSub = repeat.getSubMenu();
				if (repeatSub != null)
				{
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					int id = R.id.repeat_mode_off;
					switch (repeatMode)
					{
						case ONE_TRACK:
							id = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							id = R.id.repeat_mode_all;
							break;
						default:
							break;
					}
					MenuItem checked = repeatSub.findItem(id);
					if (checked != null)
					{
						checked.setChecked(true);
					}
				}
			}
			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty result array, as given for an interrupted request, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] ==
			PackageManager.PERMISSION_GRANTED;
		// The request code is the pending type passed to requestPermissions. A grant sets the
		// sound for the parked row index.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_FOR_RINGTONE:
				if (granted)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
				if (granted)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_FOR_ALARM_SOUND:
				if (granted)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every answer, granted or not.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed: an expanded status expands again, and a saved
		// status reloads a file up to a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio302120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds the player and the cache service once. serviceStarted blocks a second bind until
		// onStop resets it.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE",
				0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is not yet registered, and onStop unregisters it.
		// The filters list every action the matching onReceive checks.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Show the progress bar and total time in case we missed a broadcast while
		// we were in the background
		bindSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is written to its json file unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio302120_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds afresh.
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blinking stops and the time label is left visible, so it is not hidden when the
		// screen comes back.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// View references are dropped so they are looked up again after a restart. The refresh
		// spinner is stopped.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch; then the control background is left unchanged, but the text color is
		// still applied.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. Load and expand install the fresh list and hand it
	 * to the service, a failed load falls back to expanding, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// same is computed before the list is replaced. It is true when the service is
				// bound and either has no list or has a list that is the same as the old local
				// one. That also guarantees audioService is non-null where same is used below.
				boolean same = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The saved modes override whatever modes the loaded file carries.
				Playlist freshList = Audio302120_PlaylistManager.getCurrentPlaylist();
				if (freshList != null)
				{
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// The loaded list is written back to the file, which refreshes its saved copy.
					savePlaylistFile();
					// A service that was playing the old local list, or had none, now gets the
					// fresh list.
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlayingDebugEnabled();
					// The seek bar and the blinking are refreshed in case playback was already
					// running on this list.
					bindSeekBar();
					isSeekBarDebugEnabled();
					if (audioService != null && isServiceActive()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheDebugEnabled();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Leave spinner going. The expand broadcast will stop it.
				expandPlaylist();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the load case, except that the file is not written here and the
				// spinner always stops afterwards.
				boolean same = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist freshList = Audio302120_PlaylistManager.getCurrentPlaylist();
				if (freshList != null)
				{
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheDebugEnabled();
				}
				stopRefreshAnimation();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302120.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING changes the
					// screen, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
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
		public void onReceive(Context context, Intent intent)
		{
			isCacheDebugEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every player broadcast is ignored unless the service is playing this screen's list.
			if (!isServiceActive())
			{
				return;
			}
			// An unknown or missing state name returns early through the catch. Every handled
			// state ends with a redraw of the rows.
			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try
				{
					state = AudioService.PlaybackState.valueOf(stateName);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					return;
				}
				switch (state)
				{
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// While paused the buttons show play and the time label blinks.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					// Playing rebinds the seek bar, which also restarts the once-a-second updater.
					case Playing:
						isPlayingDebugEnabled();
						bindSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// Preparing shows the now-playing title and the pause button, and resets the
					// progress to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action))
			{
				// The broadcast position is applied only when the seek bar has been found; a
				// missing position reads as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					isSeekBarDebugEnabled();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingDebugEnabled();
				// An empty now-playing text becomes no_track. While the service is stopped, a
				// non-placeholder title is cleared instead of replaced.
				String text = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action))
			{
				// A service error message takes the place of the track title.
				final String errorText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads its playlist, services and
		 * cache state first.
		 */
		Audio302120 activity;

		/**
		 * Runs on a background thread. It walks the list and reports whether any cache record
		 * changed, so onPostExecute can decide whether to redraw.
		 */
		@Override
		protected Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean dirty = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Both network answers are read once before the loop.
				boolean cacheAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service is not playing this list, playingItem is AudioItem.empty(),
					// and current comes from item.matches against it.
					boolean activeList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = activeList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String url = item.uri;
						boolean current = item.matches(playingItem);
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cached = activity.cacheService.getItem(url);
							// A downloaded flag is kept only when cacheAvailable holds and the
							// cached file exists on disk. In every other case the flag is cleared
							// and the list is marked dirty.
							if (cached.downloaded && !(cacheAvailable && activity.isCached(url)))
							{
								activity.cacheService.setDownloaded(url, false);
								dirty = true;
							}
							// A queued record starts downloading when downloads are allowed and
							// the item is cacheable and not live. A playing or streaming record
							// that is not the current item of the active list is set to STOPPED.
							CacheItem.CacheState state = cached.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!activeList || !current))
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						// The current item's record follows the service: streaming or playing
						// while it plays, PAUSED while it is paused. In any other state the record
						// is left as it is.
						if (activeList && current)
						{
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(url, newState);
							dirty = true;
						}
					}
				}
				else
				{
					// Without a bound player service, only the downloaded flags are corrected. For
					// example, a record marked downloaded whose file is missing is reset and the
					// list marked dirty.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String url = item.uri;
						if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
							&& !(cacheAvailable && activity.isCached(url)))
						{
							activity.cacheService.setDownloaded(url, false);
							dirty = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(dirty);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The rows are redrawn only when the task was not cancelled, something changed, and
			// the list view still exists.
			Boolean dirty = (Boolean)result;
			if (!isCancelled() && dirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
