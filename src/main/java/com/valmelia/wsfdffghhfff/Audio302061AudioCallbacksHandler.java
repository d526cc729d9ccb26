package com.valmelia.wsfdffghhfff;

final class Audio302061AudioCallbacksHandler implements MetadataFetchTask.DownloadListener {

    final Audio302061 owner;

    final AudioItem item;

    Audio302061AudioCallbacksHandler(Audio302061 owner, AudioItem item) {this.owner = owner; this.item = item;}

    @Override
    public final void onError(String url, int code)
    {
        // Only error types -3 and -1 record the URL on the activity. All other error types are
        // ignored.
        if(code == -3 || code == -1)
        {
            owner.lastHtml = url;
        }
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }
}
