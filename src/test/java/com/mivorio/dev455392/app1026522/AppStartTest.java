/*
 * Robolectric tests that build LauncherActivity and check three things. The page list must start
 * the chosen page by class name. The consent dialog must show once, until the default shared
 * preferences are cleared, and its buttons must set both AdController.personalized and the
 * application's personalizedAds. The static foreground listener must hear a change only when the
 * number of started activities crosses zero. The helpers choose and find click a dialog button by
 * its visible text.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the page list, the consent form on first start and the foreground reports. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsThePagesAndOpensThePickedOne() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's content view holds the ListView as its first child.
        ListView pages = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pages.getCount());
        assertEquals("Audio", pages.getItemAtPosition(0));
        pages.performItemClick(null, 0, 0);
        // The started class is the package name plus the page name, not the label shown in the
        // list.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".Audio587657",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartAsksForConsentOnceAndAppliesTheChoice() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog form = choose("Personalised ads");
        assertTrue(AdController.personalized);
        assertTrue(app.personalizedAds);

        // With the choice stored, a second start shows no new form, so the latest dialog is still
        // the first one.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertSame(form, ShadowDialog.getLatestDialog());

        // Clearing the default preferences forgets the choice, so the form comes back on the next
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        choose("Non-personalised ads");
        assertFalse(AdController.personalized);
        assertFalse(app.personalizedAds);
    }

    private static Dialog choose(String label) {
        Dialog form = ShadowDialog.getLatestDialog();
        // The form must be showing before the click and dismissed after it. A missing label makes
        // find return null, and the click then fails the test.
        assertTrue(form.isShowing());
        assertTrue(find(form.getWindow().getDecorView(), label).performClick());
        assertFalse(form.isShowing());
        return form;
    }

    private static View find(View view, String text) {
        // contentEquals compares the TextView's CharSequence with the label. The search is
        // depth-first and returns the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void reportsBackgroundAndForegroundOnlyWhenNoPageIsStarted() {
        final List<Boolean> changes = new ArrayList<>();
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                changes.add(foreground);
            }
        };
        try {
            ActivityController<LauncherActivity> first = Robolectric.buildActivity(LauncherActivity.class).setup();
            ActivityController<LauncherActivity> second = Robolectric.buildActivity(LauncherActivity.class).setup();
            // Stopping one of two started launchers still leaves one started, so only the first
            // start's true is recorded.
            first.pause().stop();
            assertEquals(Arrays.asList(true), changes);
            second.pause().stop();
            // Stopping the last started launcher reports false, and starting it again reports
            // true.
            second.restart().start();
            assertEquals(Arrays.asList(true, false, true), changes);
        } finally {
            // The listener is static, so it is reset here even when an assertion fails, which
            // keeps later tests unaffected.
            MivorioApplication.foregroundListener = null;
        }
    }
}
