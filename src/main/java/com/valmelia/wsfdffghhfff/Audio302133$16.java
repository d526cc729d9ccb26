package com.valmelia.wsfdffghhfff;

final class Audio302133$16 implements MetadataFetchTask.DownloadListener
{
    final Audio302133 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult audioresult)
    {
        this$0.showTrackInfo(val$item, audioresult);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Audio302133$16(Audio302133 audio302133, AudioItem audioitem)
    {
        this$0 = audio302133;
        val$item = audioitem;
    }
}
