package com.mivorio.dev455392.app1026522;

final class TrackInfoLoadedCallback implements TrackInfoCallback{
	final Audio587577 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio587577 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.infoTitle = item.title;
		// A null result blanks the fields so the dialog shows no values from an earlier track.
		if(trackInfo != null){
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}else{
			audio.infoAlbum = "";
			audio.infoArtist = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoUrl = item.url;
		audio.applyTrackInfo();
		// Set only after the fields have been applied.
		audio.trackInfoReady = true;
		audio.updateTrackInfoState();
		audio.showDialog(2);
	}
}
