package com.valmelia.wsfdffghhfff;

/**
 * Download callbacks for one audioItem. Results are passed on to the owning Audio302113.
 */
final class Audio302113$16 implements MetadataFetchTask.DownloadListener {
	final Audio302113 audio;
	final AudioItem audioItem;

	Audio302113$16(Audio302113 this$0, AudioItem audioItem) {
		this.audio = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onError(String streamingPage, int statusCode) {
		// Only codes -3 and -1 keep the returned page in lastHtml. Any other failure code is
		// ignored.
		switch (statusCode) {
			case -3:
			case -1: {
				this.audio.lastHtml = streamingPage;
				break;
			}
		}
	}
}
