/*
 * Runs after a track-info lookup finishes without an AudioTrackInfo result. It closes the progress
 * dialog, clears the outer task and pending item, fills the fields from the AudioItem alone with
 * blank artist, album, year and shoutcast, then opens TRACK_INFO_DIALOG.
 */
package com.mivorio.dev455392.app1026522;

final class Audio587657InfoDialogTask implements Runnable {
	final Audio587657 outer;
	final AudioItem item;

	Audio587657InfoDialogTask(Audio587657 audio587657, AudioItem item) {
		outer = audio587657;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(outer);
		Audio587657.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587657.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}

}
