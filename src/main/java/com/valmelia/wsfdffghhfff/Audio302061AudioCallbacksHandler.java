package com.valmelia.wsfdffghhfff;

final class Audio302061AudioCallbacksHandler implements MetadataFetchTask.DownloadListener {

    final Audio302061 audio;

    final AudioItem item;

    Audio302061AudioCallbacksHandler(Audio302061 owner, AudioItem item) {this.audio = owner; this.item = item;}

    @Override
    public final void onError(String url, int code)
    {
        // Only error types -3 and -1 record the URL on the activity. All other error types are
        // ignored.
        if(code == -3 || code == -1)
        {
            audio.lastHtml = url;
        }
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        audio.showTrackInfo(item, result);
    }
}
