/*
 * Takes the result of a track info lookup for one AudioItem and shows it in the track info dialog
 * of an Audio587657 activity. The dialog combines the item's title and description with the
 * artist, album and year from the result.
 */
package com.mivorio.dev455392.app1026522;

final class TrackInfoLoadedCallback implements TrackInfoCallback{
	final Audio587657 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio587657 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// GETTING_TRACK_INFO_PROGRESS_DIALOG is removed before TRACK_INFO_DIALOG is shown.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		// A null result leaves the same blanks as ShowTrackInfoRunnable.
		if(trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}else{
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		// The pending item is cleared only after all fields are set, just before the dialog is
		// shown.
		Audio587657.clearPendingTrackInfoItem(audio);
		audio.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}
}
