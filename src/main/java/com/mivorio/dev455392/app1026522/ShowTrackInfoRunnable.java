package com.mivorio.dev455392.app1026522;

final class ShowTrackInfoRunnable implements Runnable{
	final Audio587657 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio587657 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with the title and description filled in. All other fields are blank.
		audio.removeDialog(3);
		Audio587657.access$5300(audio);
		Audio587657.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
