package com.valmelia.wsfdffghhfff;

final class Audio302133TrackDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio302133 owner;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult audioresult)
    {
        owner.showTrackInfo(item, audioresult);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio302133TrackDownloadListener(Audio302133 audio302133, AudioItem audioitem)
    {
        owner = audio302133;
        item = audioitem;
    }
}
