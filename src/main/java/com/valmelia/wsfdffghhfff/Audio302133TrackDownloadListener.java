package com.valmelia.wsfdffghhfff;

final class Audio302133TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio302133 owner;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String url, int code)
    {
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    Audio302133TrackDownloadListener(Audio302133 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
