/*
 * Handles a track info lookup result for one AudioItem: it dismisses the progress dialog, fills
 * outer's trackInfo fields from the result, or with empty strings when the result is null, then
 * shows the track info dialog.
 */
package com.mivorio.dev455392.app1026522;

final class Audio587651$17 implements TrackInfoCallback {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$17(Audio587657 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(this.outer);
		// Title and description always come from the AudioItem, never from the lookup result.
		outer.trackInfoTitle = audioItem.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio587657.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio587657.clearPendingTrackInfoItem(outer);
		outer.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}
}
