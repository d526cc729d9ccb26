/*
 * Shows one playlist in a RecyclerView with music controls, and drives playback by binding to
 * AudioService and AudioCacheService and sending them start-service intents. onStart binds both
 * services and registers three broadcast receivers; onStop saves an expandable playlist, cancels
 * the sync task, unbinds and unregisters. Loading and expanding go to Audio302061_PlaylistManager
 * as intents. Its broadcasts replace the playlist field, hand it to the service through
 * syncPlaylistInline and refresh the adapter. Shuffle and repeat modes live in shared preferences
 * and are pushed into both the activity's and the service's playlist. Ringtone, notification and
 * alarm requests pass write-settings and storage permission steps before SetRingtoneService
 * starts.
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

/***
 * Lists the tracks of a playlist in a RecyclerView and controls their playback through AudioService
 */
public class Audio302061 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it, with the "material"
	 * argument, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// variables to hold view state when device rotates
	volatile String lastHtml;
	/**
	 * True while the track info dialog (id 2) should be visible. showTrackInfo sets it and the
	 * dialog's OK and cancel listeners clear it. It is saved and restored so onPrepareDialog
	 * refills the dialog after a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are the texts dialog 2 shows. showTrackInfo fills them, setting
	 * artist, album and year to empty. onSaveInstanceState writes each under its own key and
	 * onCreate reads them back, so a rotated dialog shows the same content without a new fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description ScrollView in dialog 2. It is captured only while
	 * the dialog is showing, reset to 0 for a new track, and applied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int scrollY;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog (id 3) has a request in
	 * flight. It is saved as a parcelable, and a non-null value on restore makes onCreate pass a
	 * maximum age of 0 instead of a day to loadPlaylist. showTrackInfo, cancelling dialog 3 and
	 * onDestroy clear it.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. Cancelling dialog 3 and onDestroy call cancel(true) on it and drop
	 * the reference; showTrackInfo drops it once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState; null until the dialog is first created.
	 */
	private View trackInfoView;

	// when not null, allows the activity to update the position display
	private SeekBar seekBar;
	/**
	 * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
	 * as "StatusText". The Stopped and now-playing handling compare it with the no_track string so
	 * that message is not blanked.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily by their setters; onStop nulls trackTitleView and seekBar
	 * so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
	 * expands the item, and hideRefreshing clears the flag. Saved across restarts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
	 * playlists, and it is saved across restarts.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * True when the track resource arrays describe a playlist the playlist manager has to expand.
	 * It decides whether onStop saves to file and whether onRestart re-expands or reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected or refreshList first has both a playlist and a
	 * service starts track 0 and clears the flag. onCreate sets it to false before any load
	 * starts.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no station has been chosen; onCreate then takes the StationNames default. The id
	 * feeds only the fallback share text built from the station name.
	 */
	int stationId = -1;
	/**
	 * A single Toast reused by showToast, so each message goes through the same toast object.
	 */
	private Toast toast = null;

	/**
	 * The playlist the list shows. onServiceConnected may swap in the service's own object when
	 * both describe the same list. After that, changes made through this field act on the
	 * service's playlist as well.
	 */
	private Playlist playlist;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheLoadTask cacheLoadTask;

	private PlaylistCacheSyncTask syncTask;

	// ringtone request that is waiting for a permission
	private int pendingRequestCode = -1;
	/**
	 * Track index for the ringtone request recorded by requestPermissionAndSet or
	 * requestWriteSettings, paired with pendingRequestCode (1 ringtone, 2 notification, 3 alarm).
	 * Both return to -1 once the request is carried out, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;

	// the current player type
	private PlayerType playerType = PlayerType.STREAM;

	// colors for the music controls; the secondary color is used for inactive indicators
	private int primaryColor = -536870913;
	/**
	 * Both colors start at the same value. applyToolbarColor replaces them from the toolbar theme
	 * or the swatch: primary for buttons and times, secondary for the shuffle and repeat
	 * indicators when they are off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Last swatch color that onToolbarSwatchReady applied to the controls background.
	 */
	private int controlsBackgroundColor;

	/**
	 * serviceBound is true only after onServiceConnected; bindingInProgress is set as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These flags gate the context menu entries and their handlers; all start true.
	 */
	private boolean ringtoneMenu = true;
	private boolean notificationMenu = true;
	private boolean alarmMenu = true;
	private boolean shareMenu = true;
	/**
	 * Decides whether the share item appears as an always-visible action or is removed from the
	 * options menu.
	 */
	private boolean shareAction = true;

	/**
	 * Toggled on each blink tick so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the thread that built it; track info work is
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	// receivers to handle broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// playback service stuff
	private AudioService audioService;
	// cache service stuff
	private AudioCacheService cacheService;
	/**
	 * True between the cache service's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

	/**
	 * Receives the playback service once bound. Besides storing the reference, it refreshes the
	 * seek bar, restarts the blink when paused, settles which playlist object is current, runs a
	 * pending auto-play and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder holding a reference to the service; any other
			// binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Restores the paused blink when binding to a service that is already paused.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// take over the service's playlist in case the activity restarted
			if (playlist != null && audioService != null) {
				// There are three cases. If the service holds the same list, its object replaces
				// ours and the adapter shows it. If it holds a different non-empty list, it keeps
				// that list. If it holds nothing, it is given ours. In the first and last cases
				// auto start is turned off and startIndex reset to 0.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Reached only with a non-null playlist, since the enclosing block needs both
				// playlist and service.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redraws both indicators from the stored modes now that the service is there for the
			// getters' fallback.
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy nulls it,
			// so null checks on it still pass after a disconnect.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service and points it at this activity's cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio302061_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache load task is forgotten along with the service.
			cacheLoadTask = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible is read before it flips, so with its initial false the first tick hides
			// the time and the next one shows it. Each place that stops the timer also makes the
			// view visible when it exists.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time once a second. It reposts itself only while the service
	 * reports playing, so pausing or stopping ends the chain, and updateSeekBar starts it again. A
	 * position of -1 shows the time as 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {

				int currentPosition;
				currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text from the title plus a bracketed list of whichever of artist, album and
	 * year are present, then the web link. For example, title "Song", artist "A" and year "2001"
	 * give "Song (A, 2001)", and album "B" alone gives "Song (B)". Without a title, only the URI
	 * is used. A non-empty result is wrapped in listening_to; an empty one is returned as it is.
	 */
	private String getListeningText(AudioItem item) {
		// Starts empty, so a null item, or one with neither title nor URI, gives an empty result
		// that callers replace with the station name.
		String listeningTo = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					}
					else {
						if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasYear) {
								itemTitle += ", " + itemYear;
							}
						}
						else {
							if (hasYear) {
								itemTitle += itemYear;
							}
						}
					}
					itemTitle += ")";
				}

				listeningTo = itemTitle;
				// A shareable item gets its URI after a space, so title "Song" with album "B"
				// gives "Song (B)", a space, then the URI. The length check passes in this branch
				// every time because the title is non-empty.
				if (item.isShareable()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
			else {
				// Without a title the URI alone is used, whether or not the item is shareable.
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * Background pass that brings each cache entry of the host's playlist in line with the disk
	 * and the playback service. host must be set before execute, and its fields are read from the
	 * worker thread. The result is a Boolean telling whether any entry changed, and onPostExecute
	 * then redraws the list. onStop cancels the task held in syncTask.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio302061 host;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean hasChanged = false;
			if (host.playlist != null && host.cacheService != null) {

				// Both flags are read once per run, so a change in storage or download permission
				// during the loop is seen only on the next run.
				boolean storageReady = NetworkUtils.isCacheAvailable();
				boolean autoDownloading = NetworkUtils.isDownloadAllowed();

				if (host.audioService != null) {
					// playingThis is true when the service plays this playlist. Otherwise
					// currentItem is the empty item, and every use of thisPlaying below is gated
					// by playingThis, so no track counts as current.
					boolean playingThis = host.playlist.isSameAs(host.audioService.getPlaylist());
					AudioItem currentItem = playingThis ?
							host.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = host.playlist.size();
					// Cancellation is checked once per track, so cancel(true) from onStop ends the
					// loop before the next track.
					for (int trackNo = 0; trackNo < trackCount; trackNo++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = host.playlist.getItem(trackNo);
						if (track != null) {
							String url = track.uri;
							boolean thisPlaying = track.matches(currentItem);
							if (host.cacheService.hasItem(url)) {
								CacheItem cachedTrack = host.cacheService.getItem(url);
								if (cachedTrack.downloaded) {
									// The downloaded flag survives only when storage is ready
									// and the file still exists on disk. In every other case it is
									// cleared.
									if (!(storageReady && host.isFileCached(url))) {
										host.cacheService.setDownloaded(url, false);
										hasChanged = true;
									}
								}
								CacheItem.CacheState state = cachedTrack.state;
								// A QUEUED entry is downloaded only when downloads are allowed and
								// the track is cacheable and not live. Otherwise, an entry still
								// marked PLAYING or STREAMING is set STOPPED unless it is the
								// service's current track of this playlist. For example, after the
								// service moves from track 3 to track 4, track 3's leftover
								// PLAYING becomes STOPPED.
								if (autoDownloading && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										host.cacheService.download(track.uri, false, false);
									}
								}
								else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!playingThis || !thisPlaying) {
											host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											hasChanged = true;
										}
									}
								}
							}
							// Runs whether or not the track has a cache entry. The current track's
							// status follows the service: STREAMING or PLAYING while playing,
							// PAUSED while paused, and unchanged in any other state.
							if (playingThis && thisPlaying) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									hasChanged = true;
								}
								else if (host.audioService.isPaused()) {
									host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the downloaded flags are checked; playback
					// statuses stay as they are.
					int trackCount = host.playlist.size();
					for (int trackNo = 0; trackNo < trackCount; trackNo++) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = host.playlist.getItem(trackNo);
						if (track != null) {
							String url = track.uri;
							if (host.cacheService.hasItem(url)) {
								CacheItem cachedTrack = host.cacheService.getItem(url);
								if (cachedTrack.downloaded) {
									if (!(storageReady && host.isFileCached(url))) {
										host.cacheService.setDownloaded(url, false);
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.cacheService;
			}
			return new Boolean(hasChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanged = (Boolean) result;
			// A cancelled task does not touch the adapter, even if it found changes.
			if (!isCancelled() && hasChanged.booleanValue()) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither branch changes
	 * anything in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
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

    /**
     * Updates the controls from playback service broadcasts. Every broadcast is ignored while
     * isPlayingCurrent is false, that is with no service, no playlist, or the service playing a
     * different list, so other playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED".equals(action)) {
                // A missing or unknown state is ignored.
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.STATE"));
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
                switch (playbackState) {
                    // Stopped resets the bar and the time, shows play and steadies the time
                    // display. The title is blanked unless statusText already holds the no_track
                    // text, so that message stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing takes the title from the service and shows the pause button before
                    // any position is known, with the time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updateSeekBar. Once the service is prepared, that sets
                    // the maximum to the duration and restarts the one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last position on screen and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until the seek bar has been found; a missing extra moves the bar to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valmelia.wsfdffghhfff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title already shows
                // no_track. For example, stopped with status "Song" gives an empty title.
                String trackTitle = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.valmelia.wsfdffghhfff.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is; otherwise the message replaces both
                // the title and statusText.
                String errorMessage = intent.getStringExtra("com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * Applies the playlist manager's results to this screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistIsCurrent is taken before the field is replaced. It is true when the service
			// has no playlist or holds one that isSameAs the old field, and only then does this
			// handler pass the new object to the service below. syncPlaylistInline makes its own
			// check first.
			if ("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// get original state so it can be compared later and possibly updated
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes come from preferences, so the user's shuffle and repeat choice overrides
				// whatever the loaded list held.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist loadedPlaylist = Audio302061_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					// retain repeat and shuffle mode from before
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run after the field is replaced, because syncPlaylistInline compares
					// the service's playlist with this.playlist as well as with its argument.
					syncPlaylistInline(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					// Writes the loaded list back through the manager; the expanded branch below
					// has no such call, and expandPlaylist instead sends SAVE_AFTER_EXPANDING with
					// its request.
					savePlaylistToFile();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The bar and blink are refreshed because the new object may now be the one
					// the service plays.
					updateSeekBar();
					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Handles PLAYLIST_NOT_LOADED by expanding instead, which also shows the refresh
				// indicator.
				expandPlaylist();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// get original state so it can be compared later and possibly updated
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Same steps as the loaded case, except that nothing is saved here and the seek
				// bar and blink are left alone.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist loadedPlaylist = Audio302061_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					// retain repeat and shuffle mode from before
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistInline(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh indicator stops after
				// every expand broadcast.
				hideRefreshing();
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name PlaylistStatus lacks. Only an expanding
					// error stops the refresh indicator; load and save errors change nothing here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
	 * that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share), and its item id is the track position, which onContextItemSelected reads back. An
	 * invalid position adds nothing. A null item still gets the sound and share entries but no
	 * info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenu && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenu) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenu) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio302061_activity_title);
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

	/**
	 * 50 is the request code requestWriteSettings uses. If the permission is now granted and a
	 * request is pending, the storage permission step runs next; if it is not granted, the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/***
	 * Handles clicks on the music controls
	 * 
	 * @param view the view that was clicked
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist, starting at its current index, or at 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playbackIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playbackIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playbackIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
					startService(playbackIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// While the service plays this playlist the command goes to the service. Otherwise
				// only this playlist's current index moves back and the list redraws, with no
				// service command.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// Same as previous, using advance(MANUAL) when the service is not playing this
				// list.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Each tap moves ALL_TRACKS to OFF, OFF to ONE_TRACK and ONE_TRACK to ALL_TRACKS,
				// so three taps return to the start.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateContextMenu, and the group id picks the
	 * action. An id of -1, or a group with no case, goes to the superclass; every case that breaks
	 * ends by returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Only records the item and shows dialog 3; onPrepareDialog starts the fetch.
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 1: // ringtone
					// Returns true whether the tone is set now or the user is first sent to the
					// write-settings screen; requestPermissionAndSet then handles the storage
					// permission.
					if (ringtoneMenu) {
						if (canWriteSettings()) {
							requestPermissionAndSet(1, position);
						}
						else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;
				case 2: // notification sound
					if (notificationMenu) {
						if (canWriteSettings()) {
							requestPermissionAndSet(2, position);
						}
						else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;
				case 3: // alarm sound
					if (alarmMenu) {
						if (canWriteSettings()) {
							requestPermissionAndSet(3, position);
						}
						else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;
				case 4: // share
					if (shareMenu) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Falls back to the station name when the item yields no text.
								String listeningText = getListeningText(audioItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if(sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				case 11: // download and play
					// Live and non-cacheable items are ignored. With no cache service the request
					// goes out as a start intent with AUTOPLAY true. Otherwise download is called
					// directly with true as its last argument, where the download-only case passes
					// false.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							else {
								cacheService.download(audioItem.uri, false, true);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								cacheService.download(audioItem.uri, false, false);
							}
						}
					}
					break;
				case 13: // cancel download
					// Cancelling needs a cache service; without one this does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the track.
				case 14:
				case 15: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only on the track that is current in the playlist the
					// service is playing; other positions are ignored. Auto start is turned off
					// before the command is sent.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // clear progress
					if (audioService != null && playlist != null) {
						boolean progressCleared = false;
						// For the service's current track, playback also seeks to 0 and counts as
						// cleared even without a cache service. For any other track only the
						// stored progress is reset, which needs the cache service. The list
						// redraws only when something was cleared.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							progressCleared = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								progressCleared = true;
							}
						}
						if (progressCleared) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion goes through a start intent when the cache service is
							// missing, and straight to deleteCachedFile otherwise.
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.valmelia.wsfdffghhfff.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
							else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires their clicks and restores saved view state. It then either
	 * leaves a running manager load alone, asks the manager for the playlist, or builds the
	 * playlist directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio302061_activity_title);

		// The controls layout is inflated from a stub. Each lookup below is null-checked, so a
		// control that cannot be found is simply not wired.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields for updatePlayButtons; the other buttons are only
		// wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		// trackInfoActive ends up true if the dialog was showing or a fetch was in flight, and it
		// later makes loadPlaylist ask for a maximum age of 0.
		boolean recreated = savedInstanceState != null;
		// true when track info was shown or being fetched before the restart
		boolean trackInfoActive = false;
		if(recreated) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// The restored status is shown at once, before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// When the manager is already loading, no new request is sent. A fresh start only
		// recomputes the expandable and refresh flags, and a running expansion shows the refresh
		// indicator.
		if(Audio302061_PlaylistManager.isLoading(this)) {
			if(!recreated) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio302061_track_types, R.array.Audio302061_track_files);
			}
			if (Audio302061_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio302061_track_types, R.array.Audio302061_track_files);
			if (playlistExpandable) {
				// toolbar isn't created yet so we can't find the refresh item here
				needRefreshAction = true;
				// An expandable list is loaded from its saved file with a maximum age of 86400000
				// ms (24 × 60 × 60 × 1000, one day), unless track info was on screen or being
				// fetched, in which case 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else {
				// A fixed list is built here on the main thread from the resource arrays and shown
				// at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio302061/playlist_785424_703316_302061";
				expander = expander.withResources(this, R.array.Audio302061_track_files, R.array.Audio302061_track_titles,
						R.array.Audio302061_track_descriptions, R.array.Audio302061_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleModeSetting();
				expander.repeatMode = getRepeatModeSetting();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
    	// The initial rotation is taken from the default display.
    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();

    	if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the toolbar theme's color; onToolbarSwatchReady
		// passes its own value when it is called.
		applyToolbarColor(-1);
	}

	/*** Shows the track info dialog (2), or a progress dialog (3) */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		switch(id) {

			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Audio302061.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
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
			case 3:
				ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one. Nothing happens if no task is running.
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoProgress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is either pinned as an always-visible action with its icon or removed. The
	 * refresh item is kept only when a refresh action is wanted.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// A showRefreshing call that came before the menu existed is applied now, through the
		// newly found refresh item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		}
		else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished info fetch and drops the service reference; unbinding happens earlier,
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Only refresh, and the repeat items when a playlist exists, set handled. Shuffle items, and
	 * repeat items without a playlist, also go to the superclass, and the method returns false
	 * only if the superclass does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the new list arrives.
				savePosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			case R.id.share:
				String listeningText = "";
				// With a prepared service, the text uses its now-playing title, unless that is
				// empty or no_track, plus the current item's URI if it is shareable. Otherwise the
				// playlist's current item goes through getListeningText. Either way, an empty
				// result becomes the station name.
				if (audioService != null && audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if(itemTitle != null && itemTitle.length() > 0 &&
							!itemTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningText = getListeningText(playlist.getCurrentItem());
					}
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				return true;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the list scroll position and playback state on every pause for refreshList to use.
	 */
	@Override
	protected void onPause() {
		super.onPause();
				
		savePosition();
		retainingInstance = false;
		
	}

	/**
	 * For dialog 3 this starts a fetch task chosen by the item's kind; for dialog 2 it fills the
	 * inflated view from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				final AudioItem pending = pendingItem;
				if (pending != null) {
					// Live streams are fetched only when their URI differs from lastHtml; a
					// repeated request shows the item at once with an empty result.
					if (pending.type.isLiveStream()) {
						if (isNewHtml(pending.uri)) {
							pendingItem = pending;
							Audio302061AudioCallbacksHandler metadataListener = new Audio302061AudioCallbacksHandler(this, pending);
							MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{pending.uri});
						}
						else {
							showTrackInfo(pending, DownloadResult.empty());
						}
					}
					else {
						pendingItem = pending;
						TrackInfoCallbackHandler listener = new TrackInfoCallbackHandler(this, pending);
						// Assets are opened inside the playlist folder when one is set, so folder
						// "audio" and file "a.mp3" give "audio/a.mp3". An open failure clears the
						// task and pending item and posts ShowTrackInfoRunnable instead.
						if (pending.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileName = pending.uri;
								String folder = playlist != null ? playlist.folder : null;
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, pending));
								}
							}
						}
						else {
							// Any other item is fetched remotely by its URI.
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{pending.uri});
						}
					}
				}
				else {
					// With no pending item an error runnable is posted instead of a fetch.
					if (handler != null) {
						handler.post(new Audio302061TrackInfoErrorRunnable(this));
					}
				}
				break;
			case 2:
				// Filled only while showingTrackInfo is set; an empty title shows
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));

					}

					// Each section (artist, album, year, the trackInfoShoutcast text and
					// description) shows its heading, line view and text only when its string is
					// non-empty, and hides all three otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description has been
							// laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, scrollY);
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

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
            default:
                break;
		}
	}

	/**
	 * Checks the submenu entry that matches the stored mode; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				int subMenuActionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuActionId);
				if(subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				int subMenuActionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuActionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuActionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuActionId);
				if(subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from requestPermissionAndSet and map to ringtone, notification and
	 * alarm. A denial does nothing. The pending request is cleared after every result, including
	 * results passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Only expandable playlists are refreshed. An EXPANDED status re-expands, a SAVED one reloads
	 * with a one-day maximum age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio302061_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if(status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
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

	/**
	 * Marks that the activity is handing over state across a configuration change; onPause clears
	 * the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/***
	 * Saves the track info and playlist state so they can be restored when the activity is recreated
	 *
	 * @param outState the bundle containing variables to be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read only while the dialog shows; otherwise the key is left out and
		// onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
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

	/***
	 * Binds to the playback service and registers the broadcast receivers
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together under one guard, and the cache connection then switches
		// to this screen's cache file.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent playbackIntent = new Intent("com.valmelia.wsfdffghhfff.audio.action.START",
					null, this, AudioService.class);
			playbackIntent.putExtra("com.valmelia.wsfdffghhfff.extra.PLAYER_TYPE", 0);
			bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.valmelia.wsfdffghhfff.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.POSITION_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.TRACK_CHANGED");
			filter.addAction("com.valmelia.wsfdffghhfff.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valmelia.wsfdffghhfff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date before the service connects; while audioService is null
		// the bar is disabled.
		updateSeekBar();
	}

	/**
	 * Saves, cancels the sync task, unbinds, unregisters and stops the blink, so no broadcast or
	 * timer touches the views after this.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already writing the file.
		if (playlistExpandable && !Audio302061_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds both services even if the connection callback never ran, as long as binding was
		// started.
		if (serviceBound || bindingInProgress) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// Forgetting these views makes the next setter or updateSeekBar look them up again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh indicator and clears any pending request to show it.
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarPrimaryColor) {
		// -1 means there is no swatch color, so the controls keep their background.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// The toolbar color is applied either way, and -1 there falls back to the theme.
		applyToolbarColor(toolbarPrimaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// intentionally does not call super
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the display name used in toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// we assume the device is a phone unless we can't get the required info to determine otherwise
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the shuffle and repeat choices. The file name is not tied to this class, so any
	 * screen using the same name shares these modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.valmelia.wsfdffghhfff.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that RepeatMode
	 * lacks. The playlist, service and OFF fallbacks are reached only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if(audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same scheme for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if(audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * True only when the service exists, this screen has a playlist, and isSameAs says the service
	 * plays it; control handlers use it to choose between commanding the service and acting
	 * locally.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Needs the cache service for the path; a missing service or an empty URI counts as not
	 * cached.
	 */
	private boolean isFileCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds a playlist with the fixed id and current modes and registers it as the manager's
	 * current playlist. It then sends the resource array ids and file name so the manager expands
	 * the list and saves it. The refresh indicator shows until PLAYLIST_EXPANDED, an expanding
	 * error or onStop hides it.
	 */
	private void expandPlaylist() {
		Intent getListIntent = new Intent(
				"com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio302061_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio302061/playlist_785424_703316_302061";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.className = getClass().getName();
		Audio302061_PlaylistManager.setCurrentPlaylist(expander.build());
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio302061_track_files);
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio302061_track_titles);
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio302061_track_descriptions);
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio302061_track_types);
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302061_playlist.json");
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(getListIntent);
		showRefreshing();
	}

	/**
	 * Asks the manager to load the saved file and passes the given maximum age; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maximumAgeInMilliseconds) {
		Intent getListIntent = new Intent("com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.LOAD", null,
				this, Audio302061_PlaylistManager.class);
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302061_playlist.json");
		getListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeInMilliseconds);
		startService(getListIntent);
	}

	private void savePlaylistToFile() {
		Intent saveListIntent = new Intent(
				"com.valmelia.wsfdffghhfff.Audio302061.PlaylistManager.action.SAVE", null,
				this, Audio302061_PlaylistManager.class);
		saveListIntent.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME",
				"Audio302061_playlist.json");
		// The playlist is handed over through setCurrentPlaylist before the save request is
		// started.
		Audio302061_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveListIntent);
	}

	private void savePosition() {
		if (layoutManager == null) {
			return;
		}
		// Stores the first fully visible row, or 0 when none is, for refreshList to scroll back
		// to. getPreferences is private to this activity, unlike getPrefs.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				// Playback state and current track are stored only when a playlist exists; commit
				// writes synchronously.
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playbackState.name());
					int currentIndex = playlist.getCurrentIndex();
					prefsEditor.putInt("currentTrack", currentIndex);
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Marks the track current, gives the service this playlist and a play command for that index,
	 * then refreshes or rebinds.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set on this playlist before the service receives it, so the list and
			// the service agree on the current track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent when the adapter or its item is missing or audioService is null; the
		// index change above still stands.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playbackIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playbackIntent.putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", trackIndex);
			startService(playbackIntent);
			// Forgetting the title view makes updateSeekBar write the service's now-playing text.
			trackTitleView = null;
			// When audioService is set but not bound, the same intent is used to bind again;
			// otherwise the seek bar is refreshed now.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * savePosition stored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					Audio302061.this, playlist, R.layout.audio_list_row_audio302061);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending auto-play starts track 0 only if the service is stopped, or paused on another
		// list. It is cleared once both playlist and service exist, whether or not it played.
		if (autoPlayPending) {
			if (playlist != null && audioService != null) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone for ringtones. Each failure shows its own toast. Only a track that passes all of
	 * them is sent to SetRingtoneService with its folder and type.
	 */
	private void setAs(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent ringtoneIntent = new Intent(Audio302061.this,
									SetRingtoneService.class);
							ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(ringtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Records the request, then asks for storage permission if it is missing, through a rationale
	 * dialog when the platform wants one and directly otherwise. The grant arrives in
	 * onRequestPermissionsResult. With the permission already held, the sound is set at once and
	 * the pending request cleared.
	 */
	private void requestPermissionAndSet(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field rather than the parameter, so the request
										// code is whatever is pending when the user taps OK.
										ActivityCompat.requestPermissions(Audio302061.this,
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
						},
						new DialogInterface.OnCancelListener() {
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
			switch (requestCode) {
				case 3:
					setAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				case 2:
					setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 1:
					setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the request and, once the user agrees, opens the system write-settings screen for
	 * this package. The return arrives in onActivityResult with code 50.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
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
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets this playlist's mode and reshuffles it on SHUFFLE. The service's playlist is reshuffled
	 * only when there is no local playlist or hasSameOrder reports a difference. The mode is
	 * stored under PLAYLIST_MODE; menu callers pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage) {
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
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * The service takes the mode through setRepeatMode and this playlist through its field; the
	 * choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// The pause button shows only while this screen's playlist is playing; when both buttons
		// are found, exactly one of play and pause is visible.
		boolean showPause = isPlaying && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Before the menu exists the request is remembered in startProgressWhenReady; afterwards the
	 * refresh item's action view is expanded.
	 */
	private void showRefreshing() {
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the text survives a missing view and a
		// restart.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString); 
		}
	}

	/**
	 * Looks the seek bar up again on every call and disables it unless the service plays this
	 * playlist. When the bar is enabled and the service prepared, the maximum is the duration, a
	 * -1 position or duration shows 0:00, and the updater is posted while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrent()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if(!audioService.isPrepared()) {
					seekBar.setProgress(0);
				}
				else {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				// The listener is reinstalled on every enabled call. Only user drags seek, and
				// only while this playlist is playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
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

				updatePlayButtons(audioService.isPlaying());

			}
		}
	}

	// hands the loaded playlist to the service, keeping the service's current track and state
	private void syncPlaylistInline(Playlist playlist) {
		// Works with both the argument and the field. The index search is skipped when the
		// service's list matches the field, and the handover is abandoned when that list neither
		// matches the field nor isSameAs the argument.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Keep the service's index if the loaded list has the item the service is
					// playing at that index. Otherwise find that item in the loaded list, first as
					// an item and then by URI. For example, if the track moved from index 4 to
					// index 2 after a reload, index 2 becomes current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied into the loaded list whenever the service
				// has a playlist.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist, the loaded list is given to the service unchanged.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog work to handler so it runs on the
	 * activity's thread even when called from a fetch callback. For item "Radio" and song "Tune"
	 * the title is "Radio", two line separators, then "Tune"; an empty song title leaves just
	 * "Radio".
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					if (result != null && result != DownloadResult.empty()) {
						final String separator = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + separator + separator + result.getSongTitle() : item.title;
						// The status line reads online for any non-zero status and offline for 0,
						// followed by listener counts and bitrate, each on its own line.
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						shoutcast += getString(R.string.metadata_current_listeners,
								Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator;
						shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator;
						shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator;
						shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the item, and the scroll starts at the top.
					trackInfoDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastHtml; onPrepareDialog uses it to decide
	 * whether a live stream's metadata must be fetched again.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	private void applyToolbarColor(int toolbarPrimaryColor) {
		// -1 takes the primary color from the toolbar theme, keeping the previous one when the
		// theme attribute is missing. The secondary is then the theme's inactive shade of it, or
		// equal to it without a theme.
		if(toolbarPrimaryColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(Audio302061.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else{
			primaryColor = toolbarPrimaryColor;
		}
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(Audio302061.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		// Play, pause, previous, next and both time labels get the primary color; the shuffle and
		// repeat indicators get the secondary.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and uses the primary color; SEQUENTIAL and any other
		// mode restore the shuffle icon in the secondary color.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and
		// are told apart by primary versus secondary color.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	private void showToast(String message) {
		// Null and empty messages are ignored.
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
}
