/*
 * A preference screen fragment whose onCreatePreferences adds nothing, so it shows no preferences
 * of its own.
 */
package com.mivorio.dev455392.app1026522;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
