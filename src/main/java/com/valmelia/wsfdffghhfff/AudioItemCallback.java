/*
 * Relays a metadata download's outcome for one audio item to its owner: results open the track
 * info, and chosen errors record the URL.
 */
package com.valmelia.wsfdffghhfff;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener {
	final Audio302130 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio302130 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two result codes record the failing URL.
		if (code != -3 && code != -1) {
			return;
		}
		// Overwrites any URL recorded earlier.
		audio.lastBadHtml = url;
	}

	@Override
	public final void onResult(DownloadResult info) {
		audio.showTrackInfo(item, info);
	}

}
