/*
 * Keeps a map of cached audio items for the app and exposes it both through the CacheLoadTask
 * methods and through start intents. Downloads, saves and loads are handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, whose result broadcasts come back through three
 * inner receivers registered in onCreate. Those receivers update the map or replace it, then
 * re-announce each outcome with this service's own broadcast actions. Every status change in the
 * map is also rebroadcast and passed to the bound client's listener. Switching caches runs in a
 * fixed order: the current map is saved first, and the requested file is loaded only after the
 * saver reports back.
 */
package com.valmelia.wsfdffghhfff;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoadTask method forwards to cacheMap while it exists and returns an empty default once
 * onDestroy has cleared it, so callers holding a binder after destruction get blanks rather than a
 * crash.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Name of the file the current map was loaded from, and so the file it is written back to by
     * onDestroy and switchCache; it stays empty until a load completes, and startSave ignores an
     * empty name.
     */
    private String pendingSaveFileName = "";
    /**
     * File queued by switchCache, to be loaded once the save that is in flight reports saved,
     * cancelled or error; it is empty when no load is waiting.
     */
    private String pendingLoadFileName = "";
    /**
     * Set while a saver or loader job is outstanding and reset when its result broadcast arrives
     * or the receiver is unregistered.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name the current save was started with; saver broadcasts for any other name are ignored, and
     * startSave will not start a second save under the same name.
     */
    private String savingFileName;
    /**
     * Name the current load was started with; loader broadcasts are accepted only when they carry
     * this name.
     */
    private String loadingFileName;

    /**
     * Handles results from AudioCacheLoader; on success the whole map is replaced by the one the
     * loader sends back in the intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Matching on loadingFileName drops results from a load that is no longer the
                // current one, so an older result cannot replace the map after a newer load has
                // started.
                if (filename != null && filename.equals(loadingFileName)) {
                    pendingSaveFileName = filename;
                    // The map arrives as a new Parcelable object, so it has no listener yet; one
                    // is attached just below, or status changes in the new map would neither be
                    // broadcast nor reach the client.
                    cacheMap = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // Clients are told only after the new map and its listener are in place, so a
                    // client that queries the service on LOADED sees the new contents.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled or failed load leaves the previous map and pendingSaveFileName
                // unchanged; only the in-flight markers are cleared.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver; saved, cancelled and error all end the save and then
     * start any load that switchCache queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: switchCache("b") while "a" is loaded starts a save of "a" and queues
                // "b"; SAVED for "a" matches savingFileName, clears it, and then calls
                // loadCache("b").
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    // loadCache itself clears pendingLoadFileName when the names match; clearing
                    // it again here also covers the case where loadCache skipped the load because
                    // that name was already loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                // A failed save still releases the queued load, so the switch goes ahead even
                // though the old map may not have been written.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into the map; broadcasts for URIs the map has no item for
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            String fromUri;
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Changing the status fires the map's listener, which sends a STATUS_CHANGE
                    // broadcast; the DOWNLOADING broadcast that follows also carries the target
                    // path.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri,toPath);
                }
            } if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status becomes DOWNLOADED, so
                    // listeners reacting to that status already see the item as downloaded.
                    cacheMap.setDownloaded(fromUri,true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag is passed through the downloader unchanged from the
                    // original download() call and handed back out to clients.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    broadcastDownloaded(fromUri,toPath,autoplay);
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    // A cancelled download is recorded only as a status change; clients learn of
                    // it through the STATUS_CHANGE broadcast that the map's listener sends.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // When the downloader supplies a non-empty message it is forwarded; otherwise
                    // the error broadcast carries an empty string.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Holds the live cache; it is replaced whole on each successful load and set to null in
     * onDestroy, which is why every access below checks for null.
     */
    private CacheLoadTask cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Listener set by a bound client; status changes are passed to it after they are broadcast.
     */
    private CacheLoadTask.CacheListener listener;
    /**
     * Actions accepted by onStartCommand; each is matched by exact string equality.
     */
    private final static String ACTION_START = "com.valmelia.wsfdffghhfff.AudioCache.action.START";
    private final static String ACTION_SAVE_CACHE = "com.valmelia.wsfdffghhfff.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = "com.valmelia.wsfdffghhfff.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_DELETE = "com.valmelia.wsfdffghhfff.AudioCache.action.DELETE";
    private final static String ACTION_DOWNLOAD = "com.valmelia.wsfdffghhfff.AudioCache.action.DOWNLOAD";
    private final static String ACTION_SET_ITEM = "com.valmelia.wsfdffghhfff.AudioCache.action.SET_ITEM";
    /**
     * Actions this service broadcasts to its clients.
     */
    private final static String BROADCAST_DELETED = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.DELETED";
    private final static String BROADCAST_DOWNLOADING = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.DOWNLOADING";
    private final static String BROADCAST_DOWNLOADED = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.DOWNLOADED";
    private final static String BROADCAST_STATUS_CHANGE = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.STATUS_CHANGE";
    private final static String BROADCAST_ALREADY_IN_CACHE = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.ERROR";
    private final static String BROADCAST_LOADED = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.LOADED";
    private final static String BROADCAST_SAVED = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.SAVED";
    private final static String BROADCAST_CANCELLED = "com.valmelia.wsfdffghhfff.AudioCache.broadcast.CANCELLED";
    /**
     * Actions and extras shared with FileDownloader, AudioCacheSaver and AudioCacheLoader; both
     * sides must use the same strings for the intents to match.
     */
    private final static String DOWNLOADER_ACTION_CANCEL = "com.valmelia.wsfdffghhfff.FileDownloader.action.CANCEL";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADING = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_BROADCAST_DOWNLOADED = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_BROADCAST_CANCELLED = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.ERROR";
    private final static String SAVER_BROADCAST_SAVED = "com.valmelia.wsfdffghhfff.AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_BROADCAST_CANCELLED = "com.valmelia.wsfdffghhfff.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.AudioCacheSaver.broadcast.ERROR";
    private final static String LOADER_BROADCAST_LOADED = "com.valmelia.wsfdffghhfff.AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_BROADCAST_CANCELLED = "com.valmelia.wsfdffghhfff.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.AudioCacheLoader.broadcast.ERROR";
    private final static String EXTRA_FROM_URI = "com.valmelia.wsfdffghhfff.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.valmelia.wsfdffghhfff.extra.TO_PATH";
    private final static String EXTRA_OVERWRITE = "com.valmelia.wsfdffghhfff.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.valmelia.wsfdffghhfff.extra.AUTOPLAY";
    private final static String EXTRA_ACCEPT_HEADER = "com.valmelia.wsfdffghhfff.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valmelia.wsfdffghhfff.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_ERROR_MESSAGE = "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE";
    private final static String EXTRA_FILENAME = "com.valmelia.wsfdffghhfff.extra.FILENAME";
    private final static String EXTRA_FILE = "com.valmelia.wsfdffghhfff.extra.FILE";
    private final static String EXTRA_STATUS = "com.valmelia.wsfdffghhfff.extra.STATUS";
    private final static String EXTRA_AUDIO_CACHE = "com.valmelia.wsfdffghhfff.extra.AUDIO_CACHE";
    /**
     * Used by save and load requests that arrive without a file name.
     */
    private final static String DEFAULT_SAVE_FILENAME = "com.valmelia.wsfdffghhfff_cache.dat";

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only replaces one that is null or
        // the shared EMPTY placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Every status change is first broadcast and then passed to the client listener, if one is
        // set; the loader receiver installs an equal listener on each newly loaded map.
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // The null checks keep each receiver from being registered twice; onDestroy unregisters
        // them and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // The category is added because the helper services send their broadcasts with
            // CATEGORY_DEFAULT as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(); // Handlers are called on the main thread (UI thread)
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(); // Handlers are called on the main thread (UI thread)
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // In-flight markers start cleared whenever the matching receiver is registered, so
                // a stale name cannot block the first save or load.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(); // Handlers are called on the main thread (UI thread)
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so it gets only broadcasts
     * sent from within the app; older versions lack the flags overload and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, then the current map is sent off to be saved; the saver's
     * result is not received because its receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Has effect only when a cache file was loaded earlier; with an empty pendingSaveFileName
        // startSave does nothing and the map is not persisted.
        startSave(pendingSaveFileName);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        // Must come after startSave, which needs a non-null map to pass to the saver; from here on
        // the forwarding methods return their empty defaults.
        cacheMap = null;
    }


    /**
     * Dispatches the start intents; START and SET_ITEM only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An intent without a file name saves to DEFAULT_SAVE_FILENAME; the load branch below
            // does the same, so a save and a load with no name use the same file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_SAVE_FILENAME;
            }
            startSave(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_SAVE_FILENAME;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            // The boolean result of download is not used here; outcomes reach clients only through
            // broadcasts.
            download(fromUri,overwrite,autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed, unless further start intents are pending.
        return START_NOT_STICKY;
    }


    /**
     * Each broadcast helper sends an intent with CATEGORY_DEFAULT and the listed extras; receivers
     * tell them apart by action only.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }
    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk, with the same
     * extras so clients can handle both alike.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
    final void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
    /**
     * The status travels as the enum constant's name and the URI under EXTRA_FILE, so receivers
     * must turn the name back into a CacheState.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
    /**
     * The message is placed under EXTRA_FILE, the same key the no-argument version fills with an
     * empty string.
     */
    final void broadcastError(String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, errorMessage);
        sendBroadcast(broadcast);
    }
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcast);
    }

    /**
     * Each bind returns a new ServiceBinder built around this service, through which clients reach
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
    /**
     * Forwarding methods start here; while cacheMap is null getters return CacheItem.empty(), "",
     * false or NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }
    @Override
    public final void setListener(CacheListener l) {
        listener = l;
    }
    @Override
    public final void setProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }
    @Override
    public final void setStatusAndProgress(String fromUri, int percent, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatusAndProgress(fromUri, percent, status);
        }
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(fromUri, toPath);
        }
    }
    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri,isDownloaded);
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }
    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }
    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }
    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
    @Override
    public final String allocatePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.allocatePath(fromUri);
        }
        return "";
    }
    /**
     * Starts AudioCacheSaver with the map and the target name; an empty or null name, a null map,
     * or a name that is already being saved all make it do nothing.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                // The cast requires cacheMap to be an AudioCacheMap, which holds for the field
                // initializer, onCreate and the loader receiver, since the map it sets was put in
                // as that type.
                service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheMap);
                service.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFileName = filename;
                startService(service);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file; a repeat request for the name already loading is
     * dropped, and the result arrives in AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(loadingFileName)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFileName = filename;
                startService(service);
                // Clears the queued name once its load is under way, so the saver receiver will
                // not start it a second time.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }
    /**
     * Example with "a" loaded: switchCache("b") queues "b" and saves "a", and "b" loads once the
     * save ends; switchCache("a") just clears any queued load; with nothing loaded yet, "b" is
     * loaded at once.
     */
    final public void switchCache(String filename) {
        if (filename.length() > 0) {
            if (pendingSaveFileName != null && pendingSaveFileName.length() != 0) {
                if (!filename.equals(pendingSaveFileName)) {
                    pendingLoadFileName = filename;
                    startSave(pendingSaveFileName);
                } else {
                    pendingLoadFileName = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Initiate file download from remote source
     * @param fromUri URL source for downloaded file
     * @param overwrite if this is true download even if the file is already cached
     * @param autoplay passed on so the file can be played once it is available
     * @return true if the file is already cached or the download was started, false otherwise
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when the file is already cached or a download was started, and false for a
        // null or empty URI, a destroyed service or no network.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file no longer exists on disk falls through and is downloaded
            // again; overwrite skips this check altogether.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }
            // With no network nothing is queued and the item's status is left unchanged.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before a path inside it is allocated; the result of
                // mkdirs is not checked, so a directory that already exists is fine.
                new File(cacheMap.getCachePath()).mkdirs();
                String toPath = cacheMap.allocatePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                Intent serviceIntent = new Intent( this, FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // The path is read back from the map instead of using toPath, so the downloader
                // gets whatever the map stored.
                serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader is always sent false here; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                serviceIntent.putExtra(EXTRA_OVERWRITE, false);
                // Responses of type text/html are listed as unacceptable, so a web page returned
                // in place of audio is not stored as the file; the Accept header above asks for
                // audio.
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
                startService(serviceIntent);
                return true;
            }
        }
        return false;
    }
    /**
     * Cancels download if it is in progress.
     * @param fromUri URL source for downloaded file
     */
    public final void cancelDownload(String fromUri) {
        // Only an item in DOWNLOADING state gets a cancel request sent to FileDownloader; QUEUED
        // and all other states are left alone.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    // Build intent for communication with the services.
                    Intent serviceIntent = new Intent(
                            DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                            FileDownloader.class);

                    // Request cancellation via an intent.
                    serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);

                    // Start service via intent.
                    startService(serviceIntent);
                }
            }
        }
    }
    /**
     * Delete a file from cache
     * @param fromUri URL source for downloaded file
     * @return true if the cached item was handled, false otherwise.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for a bad URI, a destroyed service, no network or an item not cached;
        // otherwise true, even when no file had to be deleted.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    // An empty stored path skips the deletion entirely yet still counts as
                    // handled.
                    if (path != null && path.length() > 0) {
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {
                            // The delete runs in FileDeleteTask and the map is updated only in its
                            // callback, so the item stays marked downloaded until the result is
                            // known.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean result) {
                                    final Intent broadcast = new Intent();
                                    // A successful delete clears the downloaded flag and sets the
                                    // item back to READY, then sends DELETED with the URI and the
                                    // removed path.
                                    if (result) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcast.setAction(BROADCAST_DELETED);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                                        broadcast.putExtra(EXTRA_TO_PATH, path);
                                    } else {
                                        // A failed delete sends ERROR with the formatted message
                                        // under both EXTRA_ERROR_MESSAGE and EXTRA_FILE, so it
                                        // reaches receivers reading either key.
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcast.setAction(BROADCAST_ERROR);
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                                        broadcast.putExtra(EXTRA_FILE, message);
                                    }
                                    sendBroadcast(broadcast);
                                }
                            });
                            fileDeleteTask.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the map is brought in line at once with
                            // no background task and no broadcast.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
