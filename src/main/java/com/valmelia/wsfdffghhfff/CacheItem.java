package com.valmelia.wsfdffghhfff;

/**
 * One record of the download cache map: the state shown on a track's row, whether its file has
 * been downloaded, the file it was downloaded to and the stored progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * A new empty record, for URIs that have none.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
