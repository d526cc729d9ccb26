/*
 * Relays a metadata download for one item to its owner: error codes -3 and -1 store the URL in
 * owner.lastBadHtml, and any result goes to owner.showTrackInfo with the item.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302085TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio302085 owner;
	final AudioItem item;
	
	Audio302085TrackDownloadListener( Audio302085 owner, AudioItem item ) { this.owner = owner; this.item = item; }
		
	@Override
	public final void onError(String url, int code) { 
		switch (code) {
		case -3:
		case -1: 
			owner.lastBadHtml = url; break;
		default: break;
		}
	}

	@Override
	public final void onResult(DownloadResult result) { 
		owner.showTrackInfo(item, result);		
	}
}
