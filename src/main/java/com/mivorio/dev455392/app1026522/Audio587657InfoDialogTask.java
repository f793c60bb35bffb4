package com.mivorio.dev455392.app1026522;

/**
 * Opens the same info dialog as the callback, without looked-up details: artist, album and year
 * stay blank.
 */
final class Audio587657InfoDialogTask implements Runnable {
	final Audio587657 outer;
	final AudioItem item;

	Audio587657InfoDialogTask(Audio587657 audio587657, AudioItem item2) {
		outer = audio587657;
		item = item2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio587657.access$5300(outer);
		Audio587657.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio587657.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
