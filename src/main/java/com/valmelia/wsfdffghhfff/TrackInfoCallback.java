package com.valmelia.wsfdffghhfff;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
