/*
 * Keeps one record per track URI (download state, progress, target file and whether the file is
 * downloaded) in a HashMap guarded by the object's monitor. Readers hand back a fresh empty record
 * for an unknown URI without storing it, while every setter goes through record, so the first
 * write to a URI creates its entry. setStatus calls the listener only when the state really
 * changes. allocatePath picks a file in the cache folder that no file on disk and no other record
 * already uses. The parcel form is a record count followed by five fields per record, which the
 * creator reads back in the same order.
 */
package com.valmelia.wsfdffghhfff;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache map: one CacheItem per track URI. A setter creates the record of a URI that
 * has none. It travels to AudioCacheSaver and back from AudioCacheLoader as a parcel; the
 * listener stays behind.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    /**
     * Stands for "no map"; AudioCacheService replaces it with a fresh map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheSaver can walk the records directly when it builds its JSON.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Callers hold the map's lock, or in createFromParcel own a map no other thread can see yet.
     */
    private CacheItem record(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty record is not stored, so changing its fields changes nothing in the map and
        // hasItem stays false; only the setters add records.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder the downloads go to, on the shared storage.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valmelia.wsfdffghhfff/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public synchronized void setProgress(String fromUri, int percent) {
        record(fromUri).progress = percent;
    }

    @Override
    public synchronized void setStatusAndProgress(String fromUri, int percent, CacheItem.CacheState status) {
        // Progress is stored before the status, so a listener called from setStatus that reads the
        // record back already sees the new percent.
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    /**
     * The listener hears of each change of state.
     */
    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = record(fromUri);
        // Setting the same state again is silent, and the listener runs while this map's lock is
        // held.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String toPath) {
        record(fromUri).filePath = toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean isDownloaded) {
        record(fromUri).downloaded = isDownloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        // An unknown URI gives an empty record, so this is false for it.
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        // With no path recorded the path is "", and the name is "" too.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * A URI keeps the path it has. Otherwise it gets a file in the cache folder named after the
     * last segment of the URI, numbered when another record or file already has that name.
     */
    @Override
    public synchronized String allocatePath(String fromUri) {
        String path = getFilePath(fromUri);
        // The chosen path is only returned, not recorded: the caller stores it with setFilePath,
        // and until then isAllocated does not count it.
        if (path.length() > 0) {
            return path;
        }
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Each character outside letters, digits, dot, underscore and dash becomes one underscore,
        // so "song (1).mp3" becomes "song__1_.mp3"; a URI with no last segment falls back to
        // "track".
        name = (name == null || name.length() == 0) ? "track" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCachePath(), name);
        // Tries name, then 1_name, 2_name and so on; if a.mp3 is on disk and 1_a.mp3 belongs to a
        // record, the result is 2_a.mp3.
        for (int i = 1; file.exists() || isAllocated(file.getPath()); i++) {
            file = new File(getCachePath(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * A linear scan of every record, run under the lock that allocatePath holds.
     */
    private boolean isAllocated(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Order is count, then per record key, state name, downloaded as 0 or 1, path and
        // progress; the creator must read in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.record(in.readString());
                // The state travels as its enum name, so a name with no matching constant makes
                // valueOf throw.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
