/*
 * Opens the Custompage925590 activity as the launcher would, then drives its WebView through the
 * WebViewClient and DownloadListener held by the shadow. Covered are the busy state of the refresh
 * item, back navigation, outside links handed to other activities, the load-error dialog with
 * retry, and downloads. Robolectric's WebView renders nothing, so the tests call the client
 * callbacks themselves in the order a real load would.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage925590Test {
    /**
     * Loaded on open; the tests also report it as the page being loaded.
     */
    private static final String PAGE = "file:///android_asset/Custompage925590/index.html";

    private Custompage925590 page;
    private WebView webView;
    private WebViewClient client;

    /** Opens the page as the launcher does. */
    private void open() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent naming the class by its full name within the app's package.
        Intent intent = new Intent().setClassName(app, app.getPackageName() + ".Custompage925590");
        page = Robolectric.buildActivity(Custompage925590.class, intent).setup().get();
        // Runs what the activity posted during setup before the shadow and its client are read.
        ShadowLooper.idleMainLooper();
        webView = (WebView) page.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensShippedPageAndRefreshShowsBusyStateWhileLoading() throws Exception {
        open();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset fails the test with an exception if the page is not shipped.
        page.getAssets().open("Custompage925590/index.html").close();
        client.onPageStarted(webView, PAGE, null);
        // While a page loads, the refresh item's action view stays expanded as a busy indicator,
        // and it collapses on finish.
        assertTrue(page.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(page.refreshItem.isActionViewExpanded());

        String about = "file:///android_asset/Custompage925590/about.html";
        client.onPageStarted(webView, about, null);
        client.onPageFinished(webView, about);
        // Refresh reloads the page last reported, about.html, not the first one.
        assertTrue(page.onOptionsItemSelected(page.refreshItem));
        assertEquals(about, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() {
        open();
        String about = "file:///android_asset/Custompage925590/about.html";
        // False means the WebView keeps loading links inside the page's own assets itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, about));
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(about);

        pressBack();
        // With two history entries the first back goes back once; the next back finds nothing left
        // and finishes the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesThePage() {
        open();
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage925590/about.html");
        // The client handles the lost renderer, so the next back leaves the page instead of
        // walking the history.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(page.isFinishing());
    }

    private void pressBack() {
        // A down and an up, as one real key press.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksOpenMatchingAppsBrowserOrStay() {
        open();
        // Each row holds a link, the expected action and the expected data; null data means the
        // link itself. The tel link is dialled with separators removed: "tel:+1-555-0100" becomes
        // "tel:+15550100".
        String[][] links = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, null},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, null},
                {"market://details?id=x", Intent.ACTION_VIEW, null},
                {"vnd.youtube:example", Intent.ACTION_VIEW, null},
                {"https://www.example.com/", Intent.ACTION_VIEW, null}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2] != null ? link[2] : link[0], started.getDataString());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        // The page's own URL starts no activity.
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        // With activity checks on, starting an intent nothing resolves throws, so the tel link is
        // still consumed but shows the dialer_not_available toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsDialogWhoseRetryLoadsPageAgain() {
        open();
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // The failed page is replaced with about:blank behind the dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is posted, so the looper must run before the last loaded URL is the
        // failed page again.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadLinkHandsFileToAnotherApp() {
        open();
        String url = "http://127.0.0.1:8080/guide.pdf";
        // The URL is handed with its MIME type to any app that can view it.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 100);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("application/pdf", started.getType());
    }
}
