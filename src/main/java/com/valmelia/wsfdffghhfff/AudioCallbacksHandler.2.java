package com.valmelia.wsfdffghhfff;

final class AudioCallbacksHandler implements Downloader.DownloadListener {

    final Audio302061 audio;

    final AudioItem item;

    AudioCallbacksHandler(Audio302061 audio, AudioItem item) {this.audio = audio; this.item = item;}

    @Override
    public final void onDownloadError(String errorHtml, int errorType)
    {
        // Only error types -3 and -1 record the HTML on the activity. All other error types are
        // ignored.
        if(errorType == -3 || errorType == -1)
        {
            audio.lastErrorHtml = errorHtml;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
        audio.handleDownloadResult(item, result);
    }
}
