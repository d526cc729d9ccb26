package com.valmelia.wsfdffghhfff;

/**
 * Download listener for one item. A result shows that item's track info.
 */
final class Audio302080$16 implements MetadataFetchTask.DownloadListener {
	final Audio302080 this$0;
	final AudioItem val$item;
	
    Audio302080$16(Audio302080 this$0, AudioItem val$item) {
        this.this$0 = this$0;
		this.val$item = val$item;
    }
    
    @Override
    public final void onResult(DownloadResult downloadResult) {
		this$0.showTrackInfo(val$item, downloadResult);
    }
    
    @Override
    public final void onError(String htmlSnippet, int result) {
        // Only result codes -3 and -1 keep the HTML snippet in lastBadHtml. All other codes are
        // ignored.
        switch (result) {
            case -3:
            case -1:
                this$0.lastBadHtml = htmlSnippet;
                break;
        }
        
    }
}
