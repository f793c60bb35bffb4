package com.mivorio.dev455392.app1026522;

final class ShowTrackInfoRunnable implements Runnable{
	final Audio587577 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio587577 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and URL filled in. All other fields are blank.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateTrackInfoState();
		audio.infoTitle = item.title;
		audio.infoAlbum = "";
		audio.infoArtist = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.url;
		audio.applyTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
