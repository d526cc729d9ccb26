package com.valmelia.wsfdffghhfff;

final class AudioDownloadListener implements MetadataFetchTask.DownloadListener {
	
	final Audio302136 owner;
	final AudioItem item;
	
	AudioDownloadListener(Audio302136 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 record the failed URL; every other code is ignored.
		switch (code) {
		case -3 :
		case -1 :
			owner.lastBad7Html = url;
			return;
		}
	}
}
