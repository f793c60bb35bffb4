/*
 * Runs when getting track info fails: it closes the progress dialog and shows a long toast with
 * the unable_to_get_track_info string, using outer as the Context.
 */
package com.mivorio.dev455392.app1026522;

import android.widget.Toast;

final class Audio587651$19 implements Runnable {
	final Audio587657 outer;

	Audio587651$19(Audio587657 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// GETTING_TRACK_INFO_PROGRESS_DIALOG is removed before the failure toast is shown.
		outer.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
