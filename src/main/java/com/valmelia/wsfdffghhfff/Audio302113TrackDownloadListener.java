package com.valmelia.wsfdffghhfff;

/**
 * Download callbacks for one audioItem. Results are passed on to the owning Audio302113.
 */
final class Audio302113TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302113 audio;
	final AudioItem audioItem;

	Audio302113TrackDownloadListener(Audio302113 owner, AudioItem item) {
		this.audio = owner;
		this.audioItem = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastHtml. Any other failure code is
		// ignored.
		switch (code) {
			case -3:
			case -1: {
				this.audio.lastHtml = url;
				break;
			}
		}
	}
}
