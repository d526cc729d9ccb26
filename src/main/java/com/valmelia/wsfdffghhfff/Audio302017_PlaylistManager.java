/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in answer to
 * action intents, and reports each outcome by broadcast. Every status change is written to a
 * private SharedPreferences file, so other components can query it through the static helpers
 * without a service instance. The latest playlist sits in a static field that LOAD and EXPAND
 * replace and that SAVE and EXPAND read. onStartCommand handles CANCEL at once on the main thread
 * by flagging the running loader or expander. onHandleIntent processes LOAD, EXPAND and SAVE one
 * at a time in arrival order, and EXPAND needs a current playlist set beforehand.
 */
package com.valmelia.wsfdffghhfff;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio302017_PlaylistManager extends IntentService
{
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The overall state of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @see {@link Playlist.PlaylistLoader}
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * @see {@link Playlist.PlaylistExpander}
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set only by a CANCEL intent and never cleared here, so once set, each later LOAD or EXPAND
     * on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns the current playlist, if there is one.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns the current playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Uses the same file name and key that setStatus writes, which is what lets callers
        // outside the service see the status.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager",
                MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        // EXPANDING counts as both saving and loading, so during an expand isSaving, isLoading and
        // isExpanding all return true.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates a new PlaylistManager.
     */
    public Audio302017_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio302017_PlaylistManager");
    }

    /**
     * Loads the playlist at the given path.
     *
     * Returns null and marks the status as stale if the saved playlist is
     * older than the given maximum age.
     */
    private Playlist loadPlaylist(final String path, final long maxAge)
    {
        // p stays null on every path that does not reach readPlaylist.
        Playlist p = null;

        loadTask = new Playlist.PlaylistLoader();

        if(loadTask != null)
        {
            try
            {
                // The clock is read before opening, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loadTask.open(this, path);

                // If open leaves the loader cancelled or failed, null is returned without a status
                // change, so the status stays as the caller left it (LOADING).
                if(loadTask.isCancelled() || loadTask.hasFailed())
                    return p;

                // This is the file's age in milliseconds. Example: now 10000 and timestamp 4000 give
                // 6000.
                long lastModified = now - loadTask.timestamp;

                // A maxAge of 0 or less turns the check off. A negative age, meaning a timestamp
                // in the future, also counts as stale. Example: maxAge 86,400,000 and an age of
                // 90,000,000 give STALE.
                if(maxAge > 0 && (lastModified < 0 ||
                                lastModified > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = loadTask.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            }
            catch(FileNotFoundException e)
            {
                // This catch comes before IOException because FileNotFoundException is a subclass
                // of it and needs its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Saves the current playlist to the file of the given path.
     */
    private void savePlaylist(final Playlist p, final String path)
    {
        // A null playlist or a null or empty path skips straight to the ERROR_SAVING report below.
        if(p != null && path != null && !"".equals(path))
        {
            setStatus(PlaylistStatus.SAVING);

            // The saver is stored in loadTask so that CANCEL and onDestroy can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistLoader(p);

            if(loadTask != null)
            {
                try
                {
                    loadTask.save(this, path);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The extra key is the package name plus a suffix, and receivers must build
                    // the same string to read it.
                    intent.putExtra(Audio302017_PlaylistManager.class.getPackage().getName() + "." + "PlaylistManager.extra.FILENAME", path);

                    sendBroadcast(intent);

                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid input or after an IOException; both report ERROR_SAVING with the
        // path, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(path, null);
    }

    /**
     * Sets the current status of playlist generation.
     */
    private void setStatus(PlaylistStatus s)
    {
        // The field is updated first because broadcastError reads it for the STATUS extra.
        status = s;

        SharedPreferences prefs = getSharedPreferences(
                "com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager",
                MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();

            if(e != null)
            {
                e.putString("STATUS", s.name());

                // commit writes synchronously, so getStatus already returns the new value when a
                // broadcast that follows is received.
                e.commit();
            }
        }
    }

    /**
     * Broadcasts an error occurred when generating a playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The STATUS extra always comes from the status field, so every caller sets the status
        // before calling this.
        Intent intent = new Intent();

        intent.setAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                "PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            intent.putExtra(Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                    "PlaylistManager.extra.FILENAME", filename);

        if(playlistId != null)
            intent.putExtra(
                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                    "PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is not cancelled. Otherwise a pending or running loader
        // is marked CANCELLED directly through its state field.
        if(status != PlaylistStatus.SAVING && loadTask != null &&
            (loadTask.isPending() ||
            loadTask.isRunning()))
        {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expandTask != null && (expandTask.isPending() ||
            expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // A null or unknown action matches no branch, and the intent is ignored.
            if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(
                            Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                "PlaylistManager.extra.FILENAME");

                // The default maximum age is 24 hours, which is 86,400,000 ms.
                final long maxAge =
                        intent.getLongExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                        "PlaylistManager.extra.MAX_AGE_MILLISECS",
                                (24 * 3600) * 1000L);

                if(filename == null || "".equals(filename))
                {
                    // The status is set before broadcasting so the STATUS extra reads
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and takes precedence, so a
                    // playlist that did load is dropped.
                    if(cancelled ||
                        (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if(p != null)
                    {
                        Intent loaded = new Intent();

                        loaded.setAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist; the status is FRESH, set by
                        // loadPlaylist.
                        currentPlaylist = p;

                        loaded.putExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                        "PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(loaded);
                    }
                    else
                    {
                        // This branch covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled or
                        // failed open (status still LOADING); the STATUS extra tells receivers
                        // which one happened.
                        Intent notLoaded = new Intent();

                        notLoaded.setAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                        "PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                        "PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notLoaded);
                    }
                }
            } // loading from file
            else if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // A snapshot of the static field, so the whole expand works on one playlist even
                // if another thread calls setCurrentPlaylist.
                Playlist current = currentPlaylist;

                String id = null;

                if(current != null)
                {
                    id = current.id;

                    // All four ids must name string-array resources, and the default 0 names none.
                    int filesResId =
                            intent.getIntExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                        "PlaylistManager.extra.FILES_RES_ID",
                                0);

                    int titlesResId =
                            intent.getIntExtra(
                                    Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                            "PlaylistManager.extra.TITLES_RES_ID",
                                    0);

                    int descsResId =
                            intent.getIntExtra(
                                    Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                            "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);

                    int trackTypesResId =
                            intent.getIntExtra(
                                    Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                            "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    String filename =
                            intent.getStringExtra(
                                Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                    "PlaylistManager.extra.FILENAME");

                    // An empty filename turns off the save. A missing (null) one still passes
                    // here, and savePlaylist then reports ERROR_SAVING.
                    boolean tryToSave = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(
                            Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                            "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier ends the expand before any expander is
                    // created.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.id);
                        return;
                    }
                    else if(current != null)
                    {
                        Resources r = getResources();

                        if(r != null)
                        {
                            // The expander gets the id and name, then the remaining metadata is
                            // copied from the current playlist before expand(...).build() produces
                            // the new one.
                            expandTask = new Playlist.PlaylistExpander(current.id,
                                    current.name);

                            if(cancelled)
                                expandTask.cancel();

                            if(expandTask != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                expandTask.title = current.title;
                                expandTask.author = current.author;
                                expandTask.description = current.description;
                                expandTask.version = current.version;

                                p = expandTask.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL received on the main thread during the expand overrides any result.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    }
                    else if(p != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(p != null)
                        {
                            Intent expanded = new Intent();

                            expanded.setAction("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = p;

                            expanded.putExtra(
                                    Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                            "PlaylistManager.extra.PLAYLIST_ID", p.id);

                            sendBroadcast(expanded);
                        }

                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if(tryToSave)
                            savePlaylist(p, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                }
                else
                {
                    // No current playlist exists to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } // expanding current playlist
            else if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(
                            Audio302017_PlaylistManager.class.getPackage().getName() + "." +
                                "PlaylistManager.extra.FILENAME");

                // Saves whatever the static field holds; a null playlist gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } // saving current playlist to file
            else if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            } // cancel current operation
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so CANCEL can act while
            // onHandleIntent is still busy with earlier work.
            if ("com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if(loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expandTask != null)
                    expandTask.cancel();

                // stopSelf with no start id asks the service to stop even if intents are still
                // queued; onDestroy then cancels any task still running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
