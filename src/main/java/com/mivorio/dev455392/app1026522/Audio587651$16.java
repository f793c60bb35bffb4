/*
 * Receives the result of loading a playlist item for one AudioItem: loaded track info is passed on
 * to Audio587657.deliverTrackInfo, and for return codes -1 or -3 the error message is kept in
 * lastBadHtml.
 */
package com.mivorio.dev455392.app1026522;

final class Audio587651$16 implements PlaylistItemLoader.ItemListener {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$16(Audio587657 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo trackInfo) {
		Audio587657.deliverTrackInfo(this.outer, this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int serverReturnCode) {
		// Any other return code is ignored, leaving lastBadHtml unchanged.
		if(serverReturnCode == -3 || serverReturnCode == -1) {
			this.outer.lastBadHtml = message;
		}

	}
}
