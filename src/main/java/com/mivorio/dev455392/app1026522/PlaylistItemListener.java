/*
 * Relays the results of a playlist item load to an Audio587657 activity for one AudioItem. Loaded
 * track info goes to Audio587657.deliverTrackInfo together with that item, and some errors are
 * kept as the activity's last message.
 */
package com.mivorio.dev455392.app1026522;

final class PlaylistItemListener implements PlaylistItemLoader.ItemListener{
	final Audio587657 audio;
	final AudioItem item;

	PlaylistItemListener(Audio587657 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onItemLoaded(AudioTrackInfo trackInfo) {
		Audio587657.deliverTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these codes keep the message for later display
		if(code == -3 || code == -1){
			// A later matching error overwrites the stored message, and other codes leave it
			// unchanged.
			audio.lastBadHtml = message;
		}
	}
}
