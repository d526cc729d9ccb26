package com.valmelia.wsfdffghhfff;

/**
 * Download callbacks for one item. Results are passed on to the owning Audio302113.
 */
final class Audio302113TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302113 owner;
	final AudioItem item;

	Audio302113TrackDownloadListener(Audio302113 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml. Any other failure code is
		// ignored.
		switch (code) {
			case -3:
			case -1: {
				this.owner.lastBadHtml = url;
				break;
			}
		}
	}
}
