package com.mivorio.dev455392.app1026522;

final class PlaylistItemListener implements PlaylistItemLoader.ItemListener{
	final Audio587577 audio;
	final AudioItem item;

	PlaylistItemListener(Audio587577 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onItemLoaded(PlaylistItem playlistItem) {
		audio.handlePlaylistItem(item, playlistItem);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only these codes keep the message for later display
		if(code == -3 || code == -1){
			// All other codes drop the message, and a later message replaces the stored one.
			audio.playlistErrorMessage = message;
		}
	}
}
