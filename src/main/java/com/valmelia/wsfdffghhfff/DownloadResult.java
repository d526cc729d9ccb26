package com.valmelia.wsfdffghhfff;

/**
 * The fields of a stream server's status line (7.html): listeners now, status (non-zero is online),
 * peak, max and unique listeners, bitrate and the song being sent. empty() is one shared instance,
 * because the screens compare with it by identity to tell "no status" from a real one.
 */
class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null: the screens call length() on it directly. */
    String getSongTitle() {
        return songTitle;
    }
}
