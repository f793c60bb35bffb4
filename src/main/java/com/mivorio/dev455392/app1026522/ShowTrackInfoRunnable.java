/*
 * Replaces the progress dialog with the track info dialog for one AudioItem, filling in only what
 * the item itself carries. It clears the pending task and item on the activity, sets the
 * activity's trackInfo fields and scroll state, and then shows the dialog.
 */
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
		// Shows TRACK_INFO_DIALOG with the title and description filled in. All other fields are
		// blank.
		audio.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(audio);
		Audio587657.clearPendingTrackInfoItem(audio);
		// Unlike TrackInfoLoadedCallback, this path uses no artist, album or year lookup result.
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}
}
