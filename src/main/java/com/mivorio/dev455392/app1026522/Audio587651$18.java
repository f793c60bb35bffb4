/*
 * Shows the track info dialog for one AudioItem without any looked-up details: artist, album, year
 * and shoutcast are cleared, and only the title and description come from the item.
 */
package com.mivorio.dev455392.app1026522;

final class Audio587651$18 implements Runnable {
	final Audio587657 outer;
	final AudioItem audioItem;

	Audio587651$18(Audio587657 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Audio587657.clearTrackInfoTask(outer);
		Audio587657.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio587657.resetTrackInfoScroll(outer);
		// showingTrackInfo is set before showDialog, as on the path where a lookup succeeds.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio587657.TRACK_INFO_DIALOG);
	}
}
