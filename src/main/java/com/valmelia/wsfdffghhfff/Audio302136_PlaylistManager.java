/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time. A
 * static cached Playlist carries data between requests, so ACTION_EXPAND and ACTION_SAVE act on
 * whatever the last successful load, expand or setPlaylist left there. Each step writes its status
 * to SharedPreferences so other components can poll it through the static helpers, and each
 * outcome is reported by a broadcast. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks after loading and before and
 * after expanding.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302136_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.Audio302136.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000); used when a load intent carries no max-age
	 * extra.
	 */
	static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * Static, so it outlives a single service instance while the process lives and is shared with
	 * the static getPlaylist and setPlaylist.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and never cleared, so later requests handled by this same instance are
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio302136_PlaylistManager() {
		super("Audio302136_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns the playlist only when the file opens and is fresh; otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends up cancelled or failed, no
     * status is set here and it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before open so that time spent reading the file does not count towards the
                // age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less turns the age check off. For example, with the default
                    // 86400000 and a timestamp 90000000 ms in the past, the age exceeds the limit
                    // and the file is STALE. A timestamp in the future gives a negative age, which
                    // also counts as stale.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. Returns
     * UNKNOWN when nothing has been stored yet. The stored string must name a PlaylistStatus
     * constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings
                && settings.contains(PREF_STATUS)) {
        	s = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    static void setPlaylist(Playlist pl) {
        cachedPlaylist = pl;
    }

    /**
     * Any failure path, including a null playlist or a null or empty filename, ends in
     * ERROR_SAVING plus an error broadcast. Only a save that does not throw sets SAVED and sends
     * the saved broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	boolean success = false;

    	if (null != pl && null != filename && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the shared loader field, so a cancel arriving during the save targets this
    		// saving loader.
    		loader = new Playlist.PlaylistLoader(pl);
    		if (null != loader) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				success = true;

    		        Intent intent = new Intent();
    		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
    		        intent.addCategory(Intent.CATEGORY_DEFAULT);
    		        intent.putExtra(EXTRA_FILENAME, filename);
    		        sendBroadcast(intent);

    			} catch (IOException e) {
    				e.printStackTrace();
    				// dropping out of the if will set status to error
    			}
    		}
    	}

    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Uses commit rather than apply so the value is on disk before the caller goes on to
     * broadcast. A receiver that calls getStatus right away then sees the new status.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the instance field, so they reflect the last
     * step of whichever instance ran.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus s = getStatus(cw);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// While a save is in progress the loader is left alone; otherwise a running or pending
    	// loader is marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
    		}
    	}
    	if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
    	}
    	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread; ACTION_CANCEL also reaches this
        // method but matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so that pollers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                if (null != filename && !"".equals(filename)) {
                	Playlist pl = loadPlaylist(filename, maxAgeInMillis);
                    // assume cancellation trumps all results
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (null != pl) {
                        cachedPlaylist = pl;
                        if (null != pl) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlaylist = cachedPlaylist;
                Playlist expandedPlaylist = null;
            	String playlistId = null;
                if (null != sourcePlaylist) {
                	playlistId = sourcePlaylist.id;
                    // All four resource ids are needed by getStringArray below; a missing extra
                    // falls back to 0, which names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still lets save be
                    // true, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);

                    // A cancel that arrived before expansion starts stops here without building
                    // anything.
                    if (cancelled) {
                    	expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);
                    	return;
                    } else if (null != sourcePlaylist) {
                    	Resources r = getResources();
                        if (null != r) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            // Catches a cancel that arrived between the check above and the
                            // creation of the expander.
                            if (cancelled) {
                            	expander.cancel();
                            }
                            if (null != expander) {
                                String[] urls = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                // The resource arrays are passed as separate parallel arrays; the
                                // expander combines them with the source playlist's id, name,
                                // description and author.
                                Playlist.PlaylistExpander filledExpander = expander.expand(urls, titles, descriptions, trackTypes);
                                expandedPlaylist = filledExpander.build();
                            } else {
                            	expandedPlaylist = null;
                            }
                        }
                    }
                    // Cancellation during expansion wins over any result, as in the load branch.
                    if (null != expander
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
	                    if (null != expandedPlaylist) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // The expanded playlist replaces the cache, so a later ACTION_SAVE
	                        // writes the expanded version.
	                        cachedPlaylist = expandedPlaylist;
	                        if (null != cachedPlaylist) {
		                        Intent broadcast = new Intent();
		                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                        sendBroadcast(broadcast);
	                        }
	                        // The save runs after the expanded broadcast, so the status moves on
	                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                        if (save) {
	                        	savePlaylist(expandedPlaylist, filename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
                    }
                } else {
                    // There is no cached playlist, so playlistId is still null and the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current cache; with no cached playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	Playlist pl = cachedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request the worker is handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (null != expander) {
					expander.cancel();
            	}
            	// The stop request ends the service once the queue drains; the cancel intent is
            	// still handed to super.
            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
