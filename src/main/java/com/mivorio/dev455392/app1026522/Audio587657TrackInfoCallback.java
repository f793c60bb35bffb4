/*
 * Serves one AudioItem's lookup for Audio587657. The title and description always come from the
 * item, and only artist, album and year come from the result.
 */
package com.mivorio.dev455392.app1026522;

/**
 * Closes GETTING_TRACK_INFO_PROGRESS_DIALOG, fills the track-info fields from the lookup result,
 * then opens TRACK_INFO_DIALOG.
 */
final class Audio587657TrackInfoCallback implements TrackInfoCallback {
	final Audio587657 outer;
	final AudioItem item;

	Audio587657TrackInfoCallback(Audio587657 audio587657, AudioItem item) {
		outer = audio587657;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, so the
		// dialog never reads null fields.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(outer);
		// Set before showDialog(TRACK_INFO_DIALOG).
		outer.showingTrackInfo = true;
		// The pending item is cleared only after every field is filled, just before the dialog
		// opens.
		Audio587657.clearPendingTrackInfoItem(outer);
		outer.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}

}
