package com.valmelia.wsfdffghhfff;

/**
 * The download cache map's interface, kept by AudioCacheMap and served to bound clients by
 * AudioCacheService. Records are keyed by the track's URI.
 */
public interface CacheLoadTask {

    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);
    String getCachePath();
    void setListener(CacheListener l);
    void setProgress(String fromUri, int percent);
    void setStatusAndProgress(String fromUri, int percent, CacheItem.CacheState status);
    void setStatus(String fromUri, CacheItem.CacheState status);
    void setFilePath(String fromUri, String toPath);
    void setDownloaded(String fromUri, boolean isDownloaded);
    boolean hasItem(String fromUri);
    boolean isCached(String fromUri);
    CacheItem.CacheState getStatus(String fromUri);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
    String allocatePath(String fromUri);
}
