package com.valmelia.wsfdffghhfff;

final class Audio302122TrackDownloadListener
implements MetadataFetchTask.DownloadListener
{
	final Audio302122 activity;
	final AudioItem item;
	
    Audio302122TrackDownloadListener(Audio302122 owner, AudioItem item) {
    	activity = owner;
    	this.item = item;
    }

	@Override
	public void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

    @Override
	public void onError(String url, int code) {
		// The URL is kept as lastBadHtml only for error numbers -3 and -1; other errors are
		// ignored.
		if(code == -3 ||
				code == -1) {
			activity.lastBadHtml = url;
		}
		
	}
}
