package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

/**
 * Closes GETTING_TRACK_INFO_PROGRESS_DIALOG and shows a long error toast. Run it on the UI
 * thread, since Toast needs a Looper thread.
 */
final class Audio587657ErrorToastTask implements Runnable {
	final Audio587657 outer;

	Audio587657ErrorToastTask(Audio587657 audio587657) {
		outer = audio587657;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
