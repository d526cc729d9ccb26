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

import com.valmelia.wsfdffghhfff.Playlist.AdvanceReason;
import com.valmelia.wsfdffghhfff.Playlist.RepeatMode;
import com.valmelia.wsfdffghhfff.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this to the PlaylistAdapter
 * constructor for those roles.
 */
public class Audio302083 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean firstRun = true;

	// State
	int stationId = -1;
	/**
	 * Toggled by the blinker runnable on each tick; because it starts false, the first tick hides
	 * the current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Holds the sound request code across the write-settings and storage permission prompts; -1
	 * means nothing is pending and is restored after every outcome.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that the pending sound request applies to; it is read when a permission
	 * result arrives, so it must be set before any prompt is shown.
	 */
	private int pendingPosition = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Created on first use and then reused, so a new message replaces the text of the shown toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Created together with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and the track info dialog code post their work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;

	// Request codes
	private static final int REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * The values 1, 2 and 3 are matched as literal cases in requestStoragePermission, so changing
	 * one of these constants also needs that switch changed.
	 */
	private static final int REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * storage permission step.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups
	private static final int ITEM_RINGTONE_GROUP = 1;
	/**
	 * Group ids select the action and the item id carries the playlist position;
	 * onCreateContextMenu here adds only the info, ringtone, notification, alarm and share groups,
	 * while onContextItemSelected handles every group listed.
	 */
	private static final int ITEM_NOTIFICATION_GROUP = 2;
	private static final int ITEM_ALARM_GROUP = 3;
	private static final int ITEM_SHARE_GROUP = 4;
	private static final int ITEM_INFO_GROUP = 6;
	private static final int ITEM_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int ITEM_DOWNLOAD_GROUP = 12;
	private static final int ITEM_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int ITEM_PLAY_GROUP = 14;
	private static final int ITEM_RESUME_GROUP = 15;
	private static final int ITEM_PAUSE_GROUP = 16;
	private static final int ITEM_STOP_GROUP = 17;
	private static final int ITEM_STOP_AND_CLEAR_GROUP = 18;
	private static final int ITEM_DELETE_GROUP = 19;

	// Display
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * ARGB value for white with partial alpha; it is replaced once applyThemeColors runs.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Starts equal to the accent color; applyThemeColors derives an inactive variant when a
	 * toolbar theme resolves.
	 */
	private int dimColor = accentColor;

	// Services
	private AudioService audioService;
	/**
	 * Set only by the connection callback, so it stays false between bindService and
	 * onServiceConnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so onStart does not bind again before the callback arrives;
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceStarted = false;
	/**
	 * On connection the service reference is stored, the seek bar refreshed, the blinker resumed
	 * if playback is paused, and the activity's and service's playlists reconciled before the mode
	 * indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the running service instance, which is read
			// directly instead of going through an interface.
			ServiceBinder aBinder = (ServiceBinder) binder;
			audioService = (AudioService) aBinder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Makes the current time blink when the activity attaches to a paused player.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Compare activity's playlist with service's playlist, get ids with
			// respect to service
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks gets this activity's playlist from the start with
				// auto-start off, so nothing begins playing just by binding.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When both describe the same playlist the activity adopts the service's
					// instance, so current index and playback state are shared and the adapter is
					// rebound to that instance.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh that waited for the service starts the first track once the playlist
				// is reconciled, and the flag is cleared so this happens once.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are driven by the stored preferences, not by the service's playlist
			// modes.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference keeps its last value.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Switches the cache service to this activity's own data file before any cache lookups
			// for this playlist.
			cacheService.switchCache("Audio302083_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the cache load task reference together with the bound state.
			cacheLoadTask = null;
		}
	};

	// Current time blinker
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Alternates between visible and invisible on each tick; callers that stop the
				// blinker set the view back to VISIBLE so it is not left hidden.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The three receiver fields are created and registered in onStart and unregistered and set
	 * back to null in onStop, so a null value means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Task for syncing cache item states with the playlist
	private CacheSyncTask cacheSyncTask;
	/**
	 * Background pass that brings the cache service's per-item flags and statuses in line with the
	 * files on storage and with the player; the activity field must be set before execute because
	 * doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio302083 activity;

		/**
		 * Rules applied to each entry: a downloaded flag is kept only when storage is mounted
		 * and the cache file still exists. A QUEUED entry is queued again when downloads
		 * are allowed. A PLAYING or STREAMING entry that is not the service's current item becomes
		 * STOPPED. Returns true if any cache state was written, which is what triggers the adapter
		 * refresh.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Both conditions are read once per run, so a storage or network change during the
				// loop is seen only on the next run.
				boolean storageReady = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// True only when the service holds this playlist; otherwise the empty item
					// makes isCurrentItem false for every entry.
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An empty item matches no entry, so outside the service's playlist no entry
					// is treated as current.
					AudioItem track = (isServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Stops early when cancelled; onPostExecute then skips the adapter refresh
					// whatever was already changed.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.uri;
							// Matched by item rather than by index, so the comparison holds even
							// if the two playlists order their entries differently.
							boolean isCurrentItem = item.matches(track);
							if (activity.cacheService.hasItem(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								if (cacheItem.downloaded)
								{
									// Starts as true so that, without mounted storage, every
									// downloaded flag is cleared even if the file is still
									// present.
									boolean clearDownloaded = true;
									if (storageReady)
									{
										// Cache file exists?
										if ((activity.cacheService != null) && (trackUrl != null) && (trackUrl.length() > 0))
										{
											File cacheFile = new File(activity.cacheService.getFilePath(trackUrl));
											clearDownloaded = !cacheFile.exists();
										}
									}

									if (clearDownloaded)
									{
										activity.cacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry while downloads are not allowed matches neither
								// branch and keeps its status.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									// Re-enqueue download for this file
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										// Same arguments as the plain download entry of the
										// context menu.
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// not actually playing
									if (!isServicePlaylist || !isCurrentItem)
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Sync state with the player
							if (isServicePlaylist && isCurrentItem)
							{
								// For the player's current item this status overwrites whatever
								// was stored, picking STREAMING or PLAYING from the service and
								// PAUSED when paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player service only the downloaded flags are checked; no
					// playback status is touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.uri;
							if (activity.cacheService.hasItem(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								if (cacheItem.downloaded)
								{
									boolean clearDownloaded = true;
									if (storageReady)
									{
										// Cache file exists?
										if ((activity.cacheService != null) && (trackUrl != null) && (trackUrl.length() > 0))
										{
											File cacheFile = new File(activity.cacheService.getFilePath(trackUrl));
											clearDownloaded = !cacheFile.exists();
										}
									}

									if (clearDownloaded)
									{
										activity.cacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.cacheService;
			}

			// Boxed so onPostExecute can read the flag from the generic Object result.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean on every path, so this cast holds.
			boolean changed = ((Boolean) result).booleanValue();
			// Runs on the main thread, so the adapter refresh is allowed here; it is skipped when
			// nothing changed to avoid rebinding every row.
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Track info display
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields are filled by showTrackInfo, copied into the dialog views by
	 * onPrepareDialog and saved and restored through the instance-state bundle, so the dialog
	 * content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area; captured in onSaveInstanceState and applied by a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; a non-null value is written to the saved state and read
	 * back in onCreate as a fetch in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	private CacheLoadTask cacheLoadTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog; the
	 * value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	// Playlist
	private boolean refreshPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	/**
	 * Decides whether onCreate loads the playlist through the manager or builds it from resources,
	 * and whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Null when the refresh action was removed or the options menu does not exist yet; the refresh
	 * animation helpers test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh action; it is saved with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	/**
	 * The activity's playlist; it may be swapped for the service's instance on connection or for a
	 * loaded one from the playlist manager.
	 */
	private Playlist playlist;

	// Menu
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both which context-menu entries are added and whether their selections are
	 * acted on.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;

	/**
	 * Builds the share text as title, then any of artist, album and year in brackets, then the URL
	 * if it is sharable. Example: title "A", artist "B", year "2" gives "A (B, 2)". Without a
	 * title only the URL is used. A non-empty result goes through the listening_to string; with
	 * neither title nor URL an empty string is returned.
	 */
	private String describeTrack(AudioItem track)
	{
		String text = "";

		if (track != null)
		{
			String title = track.title;
			if ((title != null) && (title.length() > 0))
			{
				text = title;

				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear)
				{
					// With only an album "C" and year "2" the result is "A (C, 2)"; with only a
					// year it is "A (2)".
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				// A sharable uri follows after one space, after the bracketed part if there is
				// one.
				if (track.isShareable())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += track.uri;
				}
			}
			else
			{
				String url = track.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = track.uri;
				}
			}
		}

		// The listening_to resource is a format string that receives the assembled text as its
		// argument.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Registered in onStart for the player's state, position, now-playing text, track and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist does not change this screen.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE");
				intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
				// A missing or unknown state is ignored.
				AudioService.PlaybackState state;
				try
				{
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a missing extra; both are caught just below.
					state = AudioService.PlaybackState.valueOf(stateText);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					return;
				}
				switch (state)
				{
					case Stopped:
					{
						// Current time to zero
						if (seekBar == null)
						{
							// The seek bar field is cleared in onStop, so it is looked up again
							// before use.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								// Stopping and then forcing VISIBLE keeps the time from staying
								// hidden if the blinker stopped mid-cycle.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Leave potential error messages alone
						if (statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							// Any title other than the no-track text is cleared; a null statusText
							// leaves the view as it is.
							if (!statusText.equals(noTrack))
							{
								setTrackTitle("");
							}
						}
						break;
					}

					case Playing:
					{
						// Reads duration and position from the service and restarts the
						// once-a-second progress updates.
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							// The current time blinks while paused until the next Playing,
							// Preparing or Stopped state stops the blinker.
							blinker.start();
						}
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							// During preparation the title comes straight from the service, and
							// the time is reset to zero below.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					default:
						break;
				}

				// Refreshes every row after any handled state so the rows' playback indicators
				// follow the player.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Defaults to 0 when the extra is missing; the value is in the same units as
					// the seek bar maximum set from getDuration.
					int position = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string instead of a blank title.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// While the player is stopped, a non-empty text is blanked unless the current
					// title is the no-track text.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						// Leave potential error messages alone
						if (statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack))
							{
								nowPlaying = "";
							}
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The pending fields are written first because every later step, including the rationale
	 * dialog and the permission result, reads them instead of the arguments.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		// Hold on to initial request
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Three routes: a rationale dialog before asking, a direct request, or the sound action at
		// once when the permission is already held.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored pendingRequestCode so the result is routed to
								// the same sound type in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio302083.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining clears the pending values, so a later result or
								// settings return has nothing to continue.
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult under this request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// The literal cases equal the REQUEST_CODE_ACCESS_EXTERNAL_STORAGE values for
			// ringtone, notification and alarm.
			switch (requestCode)
			{
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			// Cleared after the immediate action so no later callback repeats it.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no separate runtime check for system settings, so the method
		// reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void loadPlaylist(long maxAgeMillisec)
	{
		// Asks the playlist manager service to read the saved playlist file; the outcome comes
		// back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.LOAD", null, this, Audio302083_PlaylistManager.class);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302083_playlist.json");
		// Age limit in milliseconds; onCreate passes 0 while track info is pending or shown, and
		// one day, 86,400,000 ms, otherwise.
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(msgIntent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reload ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Reloads the content ad into the same layout that onCreate used.
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Called when a track info fetch finishes; the work is posted to the handler so the dialog
	 * calls run on the thread that created the activity whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem track, final DownloadResult result)
	{
		// Cleared before posting so the progress dialog's cancel listener and onSaveInstanceState
		// no longer see a fetch in progress.
		currentTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Clear progress
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// A null or empty result shows only the track's own title and no stream
					// statistics.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = track.title;
						if (result.getSongTitle().length() > 0)
						{
							// The song title follows after a blank line, for example title "Radio"
							// and song "X" give "Radio", an empty line, then "X".
							trackInfoTitle += lineSep + lineSep + result.getSongTitle();
						}

						// Online status
						shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;

						// Shoutcast stream info
						shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcastText;

					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = track.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog for this id, which copies the fields
					// above into the dialog views.
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(track.uri);
				}
			});
		}
	}

	// Bottom panel

	private void updateShuffleIndicator(ShuffleMode newMode)
	{
		// The switch needs a non-null mode, because switching on a null enum throws
		// NullPointerException; SHUFFLE only recolors the current drawable.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (newMode)
			{
				case SHUFFLE:
				{
					color = accentColor;
					break;
				}

				case SEQUENTIAL:
				{
					color = dimColor;

					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// Unknown modes show the plain shuffle icon dimmed and return before the
					// shared color filter below.
					shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the choice in preferences and shows the optional message.
	 */
	private void setPlaylistMode(ShuffleMode mode, String popupMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE)
			{
				// Reorders the local playlist right away, so the list on screen changes order.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// Re-shuffle service playlist unless it's equivalent to the local one
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
				{
					// The service's playlist is shuffled only when its order differs from the
					// local one, so a playlist already shuffled above is not shuffled a second
					// time.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save new mode
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				// Stored by enum name; getPlaylistMode reads it back with ShuffleMode.valueOf.
				prefsEditor.putString(SHARED_PREFERENCES_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getPlaylistMode call sees the new
				// value.
				prefsEditor.commit();
			}
		}

		// Show message
		if ((popupMessage != null) && (popupMessage.length() > 0))
		{
			showToast(popupMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		// OFF is dimmed, ONE_TRACK and ALL_TRACKS use the accent color, and ONE_TRACK gets the
		// single-track icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					color = dimColor;

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}

				case ONE_TRACK:
				{
					color = accentColor;

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-color filter is replaced by the accent filter set after the
					// switch.
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, then redraws the indicator, stores
	 * the mode and shows the optional message.
	 */
	private void setRepeatMode(RepeatMode mode, String popupMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save new mode
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				// Stored by enum name; getRepeatMode reads it back with RepeatMode.valueOf.
				prefsEditor.putString(SHARED_PREFERENCES_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}

		// Show message
		if ((popupMessage != null) && (popupMessage.length() > 0))
		{
			showToast(popupMessage);
		}
	}

	/**
	 * Show Yes/No confirmation dialog
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// with back or an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button appears only while playing a playlist the service shares with this
		// activity; in every other case the play button is shown, so exactly one of the two is
		// visible.
		boolean showPauseButton = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			// Looked up lazily because the buttons live in the inflated control stub and onStop
			// does not keep view references valid for every view.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True if the url differs from the last bad HTML url
	 */
	private boolean isNewErrorHtml(String url)
	{
		// A null url counts as not new, so no fetch is started for it.
		return ((url != null) && !url.equals(lastBadHtml));
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored rather than showing a blank toast.
		if ((message != null) && (message.length() > 0))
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen; onActivityResult continues with the storage step after the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app alone instead of
						// the full list.
						intent.setData(Uri.parse("package:com.valmelia.wsfdffghhfff"));
						// Returns to onActivityResult under
						// REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Clean up settings
						pendingRequestCode = -1;
						pendingPosition = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * The result code is not consulted; the write-settings permission is checked again directly
	 * after returning from the settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
			{
				// Carry on where we left off before
				if (canWriteSettings())
				{
					// Both values must be set; position 0 is a valid row, while -1 marks nothing
					// pending.
					if ((pendingRequestCode != -1) && (pendingPosition != -1))
					{
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					// Clean up setting
					pendingRequestCode = -1;
					// Permission still missing, so the pending sound request is dropped.
					pendingPosition = -1;
				}

				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setTotalTime(String timeText)
	{
		// Looked up lazily, matching the other label helpers.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * An argument of -1 takes the accent from the toolbar theme's primary color; if no theme
	 * resolves the previous accent is kept. The controls, labels and buttons are then recolored,
	 * with both indicators dimmed.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		// -1 means: take the color from the toolbar theme
		if (newAccentColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				newAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				// When the theme id is 0 the accent keeps its earlier value, which starts as the
				// field default.
				accentColor = newAccentColor;
			}
		}
		else
		{
			accentColor = newAccentColor;
		}

		// Without a toolbar theme the dim color stays equal to the accent color.
		dimColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// Derives the inactive shade from the accent within the toolbar theme's context.
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		// Specific button colors

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// Both indicators are dimmed here whatever their mode; they regain the accent the next
			// time updateShuffleIndicator or updateRepeatIndicator runs.
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a selectable item, that it is not a
	 * live stream and, for ringtones, a phone radio, then hands the item, folder and type to
	 * SetRingtoneService. Each failed check shows a long toast instead.
	 */
	private void setAsSound(int pos, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(pos))
				{
					selectedItem = playlist.getItem(pos);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// getSoundTypeName throws for an unknown type; the callers here pass only
						// the three RingtoneManager types.
						String unableText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(Audio302083.this, unableText, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Without a phone radio only the ringtone is refused; notification and
						// alarm sounds still go ahead.
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(Audio302083.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent msgIntent = new Intent(Audio302083.this, SetRingtoneService.class);
							msgIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The folder lets the service locate the item's file together with its
							// uri.
							msgIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msgIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msgIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio302083.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio302083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String unableText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(Audio302083.this, unableText, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeText)
	{
		// Looked up lazily; onStop leaves this view reference in place but other label references
		// are cleared.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the position as current, gives the whole playlist to the service and asks it to play
	 * that index; without a connected service only the local index moves.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}

		// The adapter lookup confirms the position has an item; recyclerView must already be set
		// by onCreate.
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(pos) : null;
		if ((item != null) && (audioService != null))
		{
			// The playlist is set before the play intent so the TRACK_INDEX extra refers to this
			// playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Play selected item
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio302083.this, audioService.getClass());
			msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", pos);
			startService(msgIntent);

			// Clearing the cached title view makes updateSeekBar reload the now-playing text,
			// since it sets the title only when this field is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarted = true;
				// Binding with the play intent; the connection callback refreshes the seek bar
				// once the service is attached.
				bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update information for current item
				updateSeekBar();
			}

		}
	}

	@Override
	public void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION of -1, are ignored.
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Builds the menu only for a valid position; the header uses the item's title and falls
		// back to a generic title.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(ITEM_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(ITEM_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ITEM_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(ITEM_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventName()
	{
		String title = "Audio";
		// Lowercases the fixed title, so the result is "audio_event".
		return title.toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to localized names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundTypeName = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return soundTypeName;
	}

	private void setTrackTitle(String aStatusText)
	{
		// The text is recorded even when the view cannot be found, so the receivers' comparisons
		// and the saved state still see it.
		statusText = aStatusText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(aStatusText);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void expandPlaylist()
	{
		// Starts a rebuild of the playlist from resources through the manager service; the result
		// returns as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and both
		// stop the refresh animation.
		Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302083_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio302083/playlist_785424_703316_302083";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist newPlaylist = expander.build();
		// The empty playlist with current modes is handed over through the manager's static slot
		// before the intent is sent, so the service has something to fill.
		Audio302083_PlaylistManager.setCurrentPlaylist(newPlaylist);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302083_track_files);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302083_track_titles);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302083_track_descriptions);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302083_track_types);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302083_playlist.json");
		// Asks the manager to write the expanded playlist to the same file that loadPlaylist
		// reads.
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);

		// Starts now or, if the menu item does not exist yet, once onCreateOptionsMenu runs.
		startRefreshAnimation();
	}

	/**
	 * Refresh ListView (entire adapter)
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Recreate adapter with current media data
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as its listeners; later calls only
			// swap in the current playlist.
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio302083);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore last visible row
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Read from the activity-private preferences, not from the shared audio file, where
			// savePlaybackState stored it.
			int listIndex = prefs.getInt(SHARED_PREFERENCES_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && (playlist != null) && (audioService != null))
		{
			boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
			// Starts the first track only if the player is stopped, or paused on a different
			// playlist, so active playback of this playlist is not restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
			{
				playTrack(0);
			}

			// Cleared whether or not a track was started, so the auto-start runs once per request.
			refreshPending = false;
		}
	}

	/**
	 * Shared preference file holding the shuffle and repeat modes; scroll position and player
	 * state go to getPreferences instead.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.valmelia.wsfdffghhfff.AudioActivity";
	private static final String SHARED_PREFERENCES_LIST_INDEX = "listIndex";

	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * With a preference file the stored name or the OFF default is returned, so the fallback chain
	 * runs only when no file is available; for example a stored "ONE_TRACK" yields ONE_TRACK.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		// See if set in user preferences
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			String savedRepeatMode = audioPrefs.getString(SHARED_PREFERENCES_REPEAT_MODE, RepeatMode.OFF.name());
			// valueOf expects exactly an enum name, as written by setRepeatMode.
			repeatMode = RepeatMode.valueOf(savedRepeatMode);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default name, so the playlist and
	 * service fallbacks run only without a preference file.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode playlistMode = null;

		// See if set in user preferences
		SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			String savedPlaylistMode = audioPrefs.getString(SHARED_PREFERENCES_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(savedPlaylistMode);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void savePlaybackState()
	{
		// Saves the scroll row and, when a playlist exists, its playback state and current index;
		// nothing is written without a layout manager.
		if (layoutManager != null)
		{
			// Save first fully visible list item position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				// NO_POSITION arises when no row is fully visible, for example a row taller than
				// the list, and is stored as row 0.
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(SHARED_PREFERENCES_LIST_INDEX, listIndex);

					if (playlist != null)
					{
						editor.putString(SHARED_PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SHARED_PREFERENCES_PLAYER_LAST_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, because onPause may be followed quickly by
					// process death.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists only; playback state is not checked, so it is also true while the player
	 * is paused or stopped.
	 */
	private boolean isPlayingPlaylist()
	{
		// Playlist instance same as in service
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		// Defaults to true, so a missing telephony manager counts as having a phone radio; only
		// PHONE_TYPE_NONE turns it off.
		boolean hasTelephony = true;

		// Check supported ringtone types
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
		{
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * When the refresh item does not exist yet the request is remembered in startProgressWhenReady
	 * and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clearing the flag keeps a later menu creation from restarting an animation that has
		// already ended.
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call; it stays disabled unless the service holds this
	 * playlist. Once prepared, the maximum, title, elapsed and total times are set and updates are
	 * scheduled while playing.
	 */
	private void updateSeekBar()
	{
		// Get user input on seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The maximum is the service duration, so progress values from broadcasts and
					// seeks use the same units.
					seekBar.setMax(audioService.getDuration());

					// Update text info
					if (trackTitleView == null)
					{
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int position = audioService.getPosition();
					// -1 means no position is known; the bar and label are reset to zero instead.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					String timeText = "0:00";

					int duration = audioService.getDuration();
					// A duration of -1 leaves the total as "0:00".
					if (duration != -1)
					{
						timeText = TimeFormatter.format(duration);
					}
					setTotalTime(timeText);

					// Start updating progress (every second)
					if (audioService.isPlaying())
					{
						// The posted updater reposts itself each second while the player is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set up change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; setProgress calls from broadcasts and the
						// updater pass fromUser false, so they do not loop back into a seek.
						if (fromUser)
						{
							// Update audio playback
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									// Seeks only if the service still holds this playlist; the
									// time label follows the drag either way.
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

				// Button visibility follows the service's playing flag together with the playlist
				// check in updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	//Updates the time indicator
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops rescheduling once the player is not playing, or once onStop has cleared the
			// seekBar field, which ends the chain.
			if ((audioService != null) && (seekBar != null))
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					// A position of -1 is passed to the bar while the label shows "0:00".
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// When player is playing
				if (audioService.isPlaying())
				{
					// Update every second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void savePlaylist()
	{
		// Saves the current playlist to the shared file; the playlist is handed over through the
		// manager's static slot before the intent is sent.
		Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.action.SAVE", null, this, Audio302083_PlaylistManager.class);
		msgIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", "Audio302083_playlist.json");
		Audio302083_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Preference keys
	private static final String SHARED_PREFERENCES_PLAYER_STATE = "playerState";
	/**
	 * Keys in the activity-private preferences written by savePlaybackState.
	 */
	private static final String SHARED_PREFERENCES_PLAYER_LAST_TRACK = "currentTrack";
	/**
	 * Keys in the shared audio preference file for the stored modes.
	 */
	private static final String SHARED_PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save preferences
		savePlaybackState();

		// Cleared on every pause so the flag reflects only a configuration change still in
		// progress.
		retainingInstance = false;
	}

	/**
	 * Show track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Preparing the progress dialog starts the fetch for pendingTrack: live streams get a
			// metadata fetch unless their uri is the known bad one, assets are read locally and
			// other tracks are fetched remotely.
			case DIALOG_GETTING_TRACK_INFO:
			{
				AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						// Get shoutcast stream info
						if (isNewErrorHtml(track.uri))
						{
							// Kept non-null while the fetch runs so onSaveInstanceState records
							// it.
							pendingTrack = track;
							Audio302083TrackDownloadListener listener = new Audio302083TrackDownloadListener(this, track);
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							currentTask = metadataTask;
							metadataTask.execute(new String[]{track.uri});
							break;
						}

						// A stream whose uri is the known bad one skips the network and shows the
						// basic info at once.
						showTrackInfo(track, DownloadResult.empty());
						break;
					}

					pendingTrack = track;
					Audio302083TrackInfoLoadedCallback listener = new Audio302083TrackInfoLoadedCallback(this, track);
					if (track.isAsset())
					{
						// Extract local audio source info
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						currentTask = assetTask;
						try
						{
							String fileName = track.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// With folder "music" and file "a.mp3" the path is "music/a.mp3"; a
							// null or empty folder leaves the file name alone.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// On an open failure the pending state is cleared and a fallback
							// runnable is posted instead of a result.
							e.printStackTrace();
							currentTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Audio302083TrackInfoFallback(this, track));
							}
						}
						break;
					}

					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					currentTask = remoteTask;
					remoteTask.execute(new String[]{track.uri});
					break;
				}

				// Without a pending track an error runnable is posted to the handler.
				if (handler != null)
				{
					handler.post(new Audio302083TrackInfoErrorTask(this));
				}
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				// Fills the dialog only while the flag is set and the view from onCreateDialog
				// exists.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// Set track title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}

					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are shown or hidden together,
					// depending on whether its text is non-empty.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabelView != null)
						{
							artistLabelView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabelView != null)
						{
							albumLabelView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabelView != null)
						{
							yearLabelView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabelView != null)
						{
							shoutcastLabelView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the view has had a chance to lay
								// out the new description text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabelView != null)
						{
							descriptionLabelView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// The progress dialog can be cancelled, which aborts the fetch and discards the
			// dialog.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;

							// removeDialog discards the managed dialog so the next showDialog
							// builds a fresh one.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				// Inflate the layout for the dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the dialog supplies its own container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Use the layout to build up the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio302083.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK or cancel keeps the dialog from being
								// rebuilt from saved state after a restart.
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
						})
						.create();

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the click listeners, sets up the list, restores saved
		// dialog and status state, then loads or builds the playlist, loads the ad and applies
		// theme colors.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio302083_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout rather than taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		//Set up click listeners for all the buttons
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its adapter's contents.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			// The field starts at -1, so the default station is used on creation.
			stationId = StationNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore track info display
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingTrack = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved pending track marks a fetch that was still running when the state was saved.
			gettingTrackInfo = (pendingTrack != null);

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

			// Restore status display
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restore transient states
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// Reset on every creation; a refresh requested before recreation is not carried over.
		refreshPending = false;

		// Set up playlist
		if (!Audio302083_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is loaded through the manager and shown when its broadcast
			// arrives; otherwise it is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio302083_track_types, R.array.Audio302083_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load from disk (list UI populated at completion)
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio302083/playlist_785424_703316_302083";
				Playlist.PlaylistExpander loaded = expander.withResources(Audio302083.this, R.array.Audio302083_track_files, R.array.Audio302083_track_titles, R.array.Audio302083_track_descriptions, R.array.Audio302083_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already loading, so the result arrives by broadcast; on a fresh start
			// expandability is computed here, while a restored state keeps the saved values.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio302083_track_types, R.array.Audio302083_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restart progress
			if (Audio302083_PlaylistManager.isExpanding(this))
			{
				// Restarts the refresh animation for an expansion still running from before
				// recreation.
				startRefreshAnimation();
			}
		}

		// For adjusting media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Add the Adview
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// Loads the content ad into its layout as part of creation.
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a title
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running track info fetch so it does not report back to a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrack = null;

		// Drops the service reference; unbinding itself happens in onStop.
		audioService = null;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Start playback
				if (audioService != null)
				{
					// Hands the current playlist to the service before the play intent, so the
					// index refers to it; a null playlist sends index 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent msgIntent = new Intent(audioService.getPlayAction(), null, Audio302083.this, audioService.getClass());
					msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
					startService(msgIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio302083.this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio302083.this, audioService.getClass());
					startService(msgIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					// While the service plays this playlist, previous and next go to the player;
					// otherwise only the local selection moves and the list redraws.
					Intent msgIntent = new Intent(audioService.getPrevAction(), null, Audio302083.this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					// Only the local cursor moves here; no playback is started.
					playlist.previous();

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio302083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent msgIntent = new Intent(audioService.getNextAction(), null, Audio302083.this, audioService.getClass());
					startService(msgIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio302083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggle playlist mode
				ShuffleMode mode = getPlaylistMode();
				// Toggles between the two shuffle modes, using the stored mode as the current one.
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Toggle repeat mode
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist position and the group id selects the action, both set in
	 * onCreateContextMenu. Ids of -1 go straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				case ITEM_INFO_GROUP:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							track.type.isLiveStream();
							pendingTrack = track;
							// Preparing the progress dialog starts the fetch for the stored
							// pendingTrack.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case ITEM_RINGTONE_GROUP:
				{
					if (ringtoneMenuEnabled)
					{
						// From API 23 the write-settings permission is asked first, then storage;
						// both routes carry the row position in pendingPosition.
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_RINGTONE, itemId);
						}

						// Reports the selection as handled even if the permission flow later ends
						// in a denial.
						return true;
					}

					break;
				}

				case ITEM_NOTIFICATION_GROUP:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_NOTIFICATION, itemId);
						}

						return true;
					}

					break;
				}

				case ITEM_ALARM_GROUP:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_ALARM, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_ALARM, itemId);
						}

						return true;
					}

					break;
				}

				case ITEM_SHARE_GROUP:
				{
					if (shareMenuEnabled)
					{
						Intent msgIntent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(itemId);
							if (shareItem != null)
							{
								String shareText = describeTrack(shareItem);
								if (shareText.length() == 0)
								{
									// Falls back to the station name when the track yields no
									// text.
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}

								msgIntent = new Intent(Intent.ACTION_SEND);
								msgIntent.setType("text/plain");
								msgIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio302083.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio302083.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (msgIntent != null)
						{
							startActivity(msgIntent);
							return true;
						}
					}

					break;
				}

				case ITEM_DOWNLOAD_AND_PLAY_GROUP:
				{
					// Add a single file to the download queue and play immediately
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// A bound cache service queues the download directly; otherwise an
								// intent with FROM_URI and AUTOPLAY set to true is sent to the
								// service.
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Launch IntentService to add context menu selection to download queue
								Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
								msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
								startService(msgIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}

					break;
				}

				case ITEM_DOWNLOAD_GROUP:
				{
					// Add a single file to the download queue
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Same queuing as above with AUTOPLAY false, so the file is only
								// downloaded.
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Launch IntentService to add context menu selection to download queue
								Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
								msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
								startService(msgIntent);
							}

							return true;
						}
					}

					break;
				}

				case ITEM_CANCEL_DOWNLOAD_GROUP:
				{
					// Cancelling needs a bound cache service; without one the case breaks and
					// nothing is cancelled.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}

					break;
				}

				case ITEM_PLAY_GROUP:
				case ITEM_RESUME_GROUP:
				{
					// Play and resume both start the row through playTrack.
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				case ITEM_PAUSE_GROUP:
				{
					// Pause only if this item is playing
					if ((audioService != null) && (playlist != null))
					{
						// Pausing and stopping act only on the row that is current in a playlist
						// the service shares with this activity; other rows fall through.
						boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlayingThis)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio302083.this, audioService.getClass());
							startService(msgIntent);

							return true;
						}
					}

					break;
				}

				case ITEM_STOP_GROUP:
				{
					// Stop only if this item is playing
					if ((audioService != null) && (playlist != null))
					{
						boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlayingThis)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio302083.this, audioService.getClass());
							startService(msgIntent);

							return true;
						}
					}

					break;
				}

				case ITEM_STOP_AND_CLEAR_GROUP:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean cleared = false;
						boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isPlayingThis)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// For the playing row the player seeks to the start and the stored
							// progress is reset; for other rows only the stored progress is reset,
							// and only with a bound cache service.
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							cleared = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							cleared = true;
						}

						if (cleared)
						{
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
								// Returns true only when an adapter exists to redraw the cleared
								// progress.
								return true;
							}
						}
					}

					break;
				}

				case ITEM_DELETE_GROUP:
				{
					// Delete an item
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							if (cacheService != null)
							{
								// A bound cache service deletes directly; otherwise a DELETE
								// intent with the uri is sent to the cache service.
								cacheService.deleteCachedFile(track.uri);
								return true;
							}

							Intent msgIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", track.uri);
							startService(msgIntent);
							return true;
						}
					}

					break;
				}

				default:
					// Unknown groups are left to the base class.
					return super.onContextItemSelected(item);
			}

			// Groups that break without acting still report the selection as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The granted action uses the position held in pendingPosition. An empty result array, as
	 * when the prompt is dismissed, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The three storage codes run setAsSound on a grant; any other code goes to the base
		// class.
		switch (requestCode)
		{
			case REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_ACCESS_EXTERNAL_STORAGE_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Pending values are cleared after every result, so a later grant cannot reuse an old
		// position.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Managed dialog id, distinct from DIALOG_TRACK_INFO; both are routed by onCreateDialog and
	 * onPrepareDialog, and other ids go to the base class.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int id;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Checks the submenu entry matching the stored shuffle mode each time the menu is
				// shown.
				id = (getPlaylistMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the off entry, so a mode matching no case checks repeat off.
				id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				MenuItem subItem = submenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the action bar with its icon, or removed when the option is turned
		// off.
		if (shareOptionVisible)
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

		// Set up refresh
		if (needRefreshAction)
		{
			// The refresh item is captured so the animation helpers can expand or collapse it, and
			// a deferred animation starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			// Without a refresh action the field is cleared, so later animation requests are only
			// remembered.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId)
		{
			case R.id.refresh:
			{
				// Saves the scroll row first so refreshPlaylistView restores it after the expanded
				// playlist arrives.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				// The mode is applied and the item is still passed on to the base class.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item goes to the base class.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				// Get current status
				String shareText = "";
				// Prefers the service's now-playing text, skipping the no-track text, and appends
				// a sharable uri; this uses the service even when it plays another playlist.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Without a prepared player the local current track is described instead.
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					// Any empty result falls back to the station name.
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent msgIntent = new Intent(Intent.ACTION_SEND);
				msgIntent.setType("text/plain");
				msgIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(msgIntent);

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent msgIntent = new Intent(audioService.getStopAction(), null, Audio302083.this, audioService.getClass());
					startService(msgIntent);
				}
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag set before the base class returns its retained object.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Track info keys
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys written by onSaveInstanceState and read back in onCreate; each pair must use the same
	 * constant.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Scroll offset is saved only while the info dialog shows; otherwise onCreate restores the
		// default 0.
		super.onSaveInstanceState(outState);

		// Save current track info task
		if (pendingTrack != null)
		{
			// Saved only when non-null; onCreate reads a missing key as null, meaning no fetch in
			// progress.
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

		// Save track info display
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save transient states and status
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist the ads are refreshed and the playlist is expanded again
		// after EXPANDED or reloaded with a one-day age after SAVED; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus managerStatus = Audio302083_PlaylistManager.getStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (managerStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		// Reads the player type, binds both services once per start and stop cycle, registers the
		// receivers and refreshes the seek bar.
		super.onStart();

		// Get pref
		playerType = PodcastPreferences.getPlayerType(this);

		// Start service to get service data (receive broadcasts)
		if (!serviceBound && !serviceStarted)
		{
			// Set before binding so a second onStart before the connection callback does not bind
			// again.
			serviceStarted = true;
			Intent startIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the intent reaches its onBind, not
			// its onStartCommand.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same branch, so onStop unbinds both together.
			bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update seek bar
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, then releases every resource
	 * acquired in onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist on local storage
		if (playlistExpandable && !Audio302083_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Clean up
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together because onStart binds both in one branch.
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Cached views are cleared so they are looked up again; a null seekBar also ends the
		// progressUpdater chain.
		trackTitleView = null;
		seekBar = null;

		// Also clears a deferred animation request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int _toolbarColor, int titleColor)
	{
		// A toolbar color of -1 leaves the controls' background unchanged; the title color still
		// reaches applyThemeColors, where -1 means the theme color.
		if (_toolbarColor != -1)
		{
			toolbarColor = _toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio302083_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Hand the newly loaded playlist to the service, keeping its track selection and state
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// If the service's playlist matches the activity's current one, only the playback
				// state is copied; if it is not the same as the new one either, the method returns
				// without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Compare ID (unless obsolete, then match by URL)
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The stored selection is trusted only if the new playlist has the service's
					// current item there. Otherwise the item is looked up in the new playlist, first
					// as an item and then by URL. A result of -1 leaves the new playlist's selection
					// as it is.
					if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Example: the service's index is 3 but the new playlist's item 3 is
						// another track; if its current item is found at 5, index 5 is selected.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Sync state as well
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service takes the new playlist and starts from index 0 of its start setting.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// =============================================================================================
	// Inner Classes
	// =============================================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED replace the playlist and refresh the screen, NOT_LOADED starts
			// an expansion and an ERROR with ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();
			if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the activity's old one.
				boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio302083_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored preference modes override whatever modes the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist
					savePlaylist();

					// A service that held no playlist or this activity's old one is given the new
					// playlist.
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Resumes blinking if the player is paused on this playlist after the reload.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Get latest from remote source
				expandPlaylist();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the result is not saved again here and the
				// refresh animation stops below.
				boolean syncService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio302083_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped even when no playlist was returned.
				stopRefreshAnimation();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302083.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error stops the refresh animation; save and load errors
					// change nothing on this screen.
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
}
