/*
 * Hosts the podcast settings screen and reads its play-mode choice: onCreate shows the preferences
 * from R.xml.podcast_preferences, and getPlayMode turns the stored name back into a PlayMode.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/** The podcast pages' player settings: whether an episode that is not downloaded is streamed or downloaded first. */
public class PodcastPreferences extends AppCompatActivity {
    static final String PLAY_MODE = "play_mode";

    static PlayMode getPlayMode(Context context) {
        // Falls back to STREAM when nothing is stored; a stored name with no matching PlayMode
        // constant makes valueOf throw IllegalArgumentException.
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAY_MODE, PlayMode.STREAM.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction synchronously, so the fragment is created before the next
        // line adds preferences to it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
