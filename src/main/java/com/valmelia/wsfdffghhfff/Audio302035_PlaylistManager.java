/*
 * Runs playlist work on a background service: LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a full playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through the static get and is
 * methods. Each step reports its outcome by broadcast. The loaded or expanded result is kept in a
 * static field shared by every instance, so EXPAND and SAVE need an earlier LOAD or a call to
 * setCurrentPlaylist. CANCEL is caught in onStartCommand, which flags and cancels the running
 * tasks while onHandleIntent is still busy.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302035_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is what the static getter and setter
     * read and write; in this class it is replaced only on a successful load or expansion.
     */
    private static Playlist currentPlaylist;  // Current playlist.
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread. It holds the loader for a load or, during a
     * save, the loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader fetchTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by CANCEL; nothing in this class clears it, so it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set here; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio302035_PlaylistManager() {
        super("Audio302035_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status name and returns UNKNOWN when the key is absent. valueOf throws
     * IllegalArgumentException if the stored string is not an enum name, so only setStatus should
     * write this key.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other pending or running loader is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fetchTask != null &&
                (fetchTask.isRunning() || fetchTask.isPending()))
        {
            fetchTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending())
                expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent
            // takes intents one at a time on its worker thread, so this is where a CANCEL can
            // reach a task that is already running.
            if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fetchTask != null)
                    fetchTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // The intent is still passed to super below, so it is also queued and reaches
                // onHandleIntent, where CANCEL does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
     }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.LOAD".equals(action)) {
            // Load intent.

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                    "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is one day; a value of zero or less turns the age
            // check off inside loadPlaylist.
            final long maxAge =
                    intent.getLongExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            Playlist p = null;
            // A null or empty filename is rejected before any loader is created.
            if (filename != null && !"".equals(filename))
                p = loadPlaylist(filename, maxAge);
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading, so a cancel that arrived during the open or the read wins
            // over any result, even a non-null playlist.
            if (cancelled || (fetchTask != null && fetchTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {
                // success
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current only on success; the status stays whatever
                    // loadPlaylist set, which is FRESH here.
                    currentPlaylist = p;
                    i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            }
            else {
                // failure
                Intent i = new Intent();
                i.setAction("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells the receiver why the load failed: STALE, NOT_FOUND or ERROR_LOADING
                // from loadPlaylist, or LOADING when the loader stopped without throwing.
                i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            }
            return;
        }
        else
        if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.EXPAND".equals(action)) {
            // Expand intent.

            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local, so a concurrent setCurrentPlaylist cannot swap the playlist in
            // the middle of the expansion.
            Playlist current = currentPlaylist;
            String currentId = null;
            if (current != null) {
                currentId = current.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four resource IDs default to 0, which is never a valid resource ID, and
            // getStringArray throws Resources.NotFoundException for it, so callers must pass each
            // one.
            final int filesResID =
                    intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResID =
                    intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResID =
                    intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResID =
                    intent.getIntExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String destination = intent.getStringExtra(
                    "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");
            // An empty destination turns saving off. A null one passes this test; if saving was
            // asked for, savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean saveExpanded =
                            !"".equals(destination) &&
                            intent.getBooleanExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

            Playlist p = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            }
            else
            if (current != null) {
                // Do the expansion to full playlist.

                Resources res = getResources();
                if (res != null) {
                    // Prepare the expansion task and the arguments for it.

                    expandTask =
                            new Playlist.PlaylistExpander(current.id, current.name);
                    // Covers a CANCEL that arrived after the check above but before this task was
                    // stored, because onStartCommand can only cancel a task already held in
                    // expandTask.
                    if (cancelled) {
                        expandTask.cancel();
                    }
                    if (expandTask != null) {
                        String[] files =
                                res.getStringArray(filesResID);

                        String[] titles =
                                res.getStringArray(titlesResID);

                        String[] descriptions =
                                res.getStringArray(descriptionsResID);

                        String[] trackTypes =
                                res.getStringArray(trackTypesResID);

                        // These values are copied from the current playlist because the expander's
                        // constructor takes only the id and the name.
                        expandTask.category = current.category;
                        expandTask.description = current.description;
                        expandTask.version = current.version;

                        // Do the expansion.
                        p = expandTask
                                .expand(files, titles,
                                        descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the result, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expandTask != null && expandTask.isCancelled()) {
                // Cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
            }
            else
            if (p != null) {
                // success
                setStatus(PlaylistStatus.EXPANDED);

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    sendBroadcast(i);
                }

                // The save sets SAVING and then SAVED or ERROR_SAVING, so after an EXPAND with
                // saving the persisted status ends on the save's outcome, not on EXPANDED.
                if (saveExpanded) {
                    // Continue with save. Will broadcast when saved.
                    savePlaylist(p, destination);
                }
            }
            else {
                // failure
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, current.id);
                return;
            }
        }
        else
        if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.SAVE".equals(action)) {
            // Save intent.

            setStatus(PlaylistStatus.SAVING);

            final String destination = intent.getStringExtra(
                    "com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME");

            // Uses whatever playlist is current now; when there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, destination);
        }
        else
        if ("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.action.CANCEL".equals(action)) {
            // This is handled in onStartCommand where the service
            // is sent the command.
        }
    }

    /**
     * Returns the read playlist and sets FRESH, or returns null with STALE, NOT_FOUND or
     * ERROR_LOADING. When open leaves the loader cancelled or failed without an exception, it
     * returns null and leaves the status unchanged. The loader is stored in fetchTask first so
     * that CANCEL and onDestroy can reach it during open.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        fetchTask = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (fetchTask != null) {
            try {
                // Taken before open, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                fetchTask.open(this, filename);
                if (!fetchTask.isCancelled() &&
                    !fetchTask.hasFailed())
                {
                    // Example: with the default maxAge of 86400000 and a file stamped 25 hours
                    // ago, age is 90000000, which is over the limit, so the result is STALE. A
                    // timestamp later than now gives a negative age and counts as stale too.
                    long age = now - fetchTask.timestamp;

                    // If maxAge <= 0 then it doesn't apply.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Now actually prepare the playlist.

                    p = fetchTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return p;
                }
            } catch (FileNotFoundException e) {
                // Normal to be not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(final Playlist p, final String destination) {
        // Save the expanded playlist.
        if (p != null && destination != null && !"".equals(destination)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fetchTask so onDestroy can see it; onDestroy skips cancelling it while the
            // status is SAVING.
            fetchTask = new Playlist.PlaylistLoader(p);
            if (fetchTask != null) {
                try {
                    fetchTask.save(this, destination);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", destination);
                    sendBroadcast(i);

                    return;
                } catch (IOException e) {
                    // After a failed write the method falls through to the error broadcast below.
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destination, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new status as soon
     * as this returns, before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id extras are added only
     * when they are non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction("com.valmelia.wsfdffghhfff.Audio302035.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            i.putExtra("com.valmelia.wsfdffghhfff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
