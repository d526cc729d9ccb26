/*
 * Listener bound to one owner and item: a download result goes to the owner's showTrackInfo
 * together with that item, and an error at most records the failing URL in lastErrorHtml.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302092TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio302092 outer;

	final AudioItem item;

    Audio302092TrackDownloadListener(Audio302092 owner, AudioItem item)
    {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The URL is kept only for codes -3 and -1
        if (code != -3 && code != -1)
            return;
        outer.lastErrorHtml = url;
    }
}
