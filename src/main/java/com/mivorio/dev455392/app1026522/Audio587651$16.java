package com.mivorio.dev455392.app1026522;

/**
 * Forwards the result of loading audioItem to the outer activity, using the item captured at
 * creation.
 */
final class Audio587651$16 implements PlaylistItemLoader.ItemListener {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$16(Audio587657 p_outer, AudioItem p_audioItem) {
		this.outer = p_outer;
		this.audioItem = p_audioItem;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo trackInfo) {
		Audio587657.access$3300(this.outer, this.audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int serverReturnCode) {
		// Only codes -3 and -1 keep the message; every other error code is ignored.
		if(serverReturnCode == -3 || serverReturnCode == -1) {
			this.outer.lastBadHtml = message;
		}

	}
}
