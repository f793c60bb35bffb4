/*
 * Passes a loaded AudioTrackInfo for its item to Audio587657.deliverTrackInfo. On error it keeps
 * the HTML in lastBadHtml only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev455392.app1026522;

final class Audio587657ItemListener implements PlaylistItemLoader.ItemListener {
	final Audio587657 outer;
	final AudioItem item;

	Audio587657ItemListener(Audio587657 audio587657, AudioItem item) {
		outer = audio587657;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo trackInfo) {
		Audio587657.deliverTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = html;
		}
	}

}
