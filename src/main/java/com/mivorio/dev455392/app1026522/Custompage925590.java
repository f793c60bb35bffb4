/*
 * Shows one web page in a WebView inside a toolbar activity. The first page comes from an asset
 * path passed in the launch intent, from saved state, or from a start URL resource. onCreate sets
 * up the WebView's settings, cookies, zoom and download handling. PageWebViewClient decides for
 * each navigation whether the WebView loads it or another app gets it as an intent. Along the way
 * it tracks currentUrl, lastUrl and isLoading, which drive the refresh menu item and the "no
 * connection" dialog. PageWebChromeClient answers geolocation prompts, keeping a pending callback
 * and origin until onRequestPermissionsResult receives the answer for request code 1.
 */
package com.mivorio.dev455392.app1026522;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage925590 extends MivorioActivity {

    /**
     * Set only in onCreateOptionsMenu and null until the menu exists, so updateRefreshItem and
     * onPageFinished check it before use.
     */
    MenuItem refreshItem;
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone; every later user checks
     * for null first.
     */
    WebView webView;

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * -1 marks "not yet resolved"; onCreate fills it from ThemeResolver only while it still holds
     * that value.
     */
    int appNameResId = -1;

    /**
     * True between onResume and onPause; showErrorDialog opens its dialog only while this is true.
     */
    private boolean isResumed;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * While true, the general branch of handleUrl catches every URL not handled earlier, including
     * sms and smsto. The asset and about:blank branches after it run only when this is false.
     */
    private boolean useExternalHandler = true;
    /**
     * Last non-blank URL whose load started. Refresh and the error dialog's Retry reload it, and
     * showErrorDialog uses it to ignore errors from other resources.
     */
    private String currentUrl;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean isLoading = false;
    /**
     * Read by onCreate to turn on WebView geolocation and by the chrome client to decide whether
     * location prompts are answered at all.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The geolocation prompt waiting on a runtime permission answer; set together with geoOrigin
     * and cleared after onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method or a failed call is swallowed, and nothing happens when webView is
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException ignored) {
        }
        catch (IllegalAccessException ignored) {
        }
        catch (InvocationTargetException ignored) {
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage925590_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability check goes through the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Settings, clients and cookies are all configured before any URL is loaded or state restored,
     * so the first page already uses them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The app name resource is resolved once, only while appNameResId still holds its -1 default.
        if (appNameResId == -1) {
            appNameResId = ThemeResolver.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Custompage925590_activity_title);

        // CookieSyncManager.getInstance only works after createInstance, and onPause, onResume and
        // onPageFinished rely on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client answers database quota requests and geolocation prompts.
        webView.setWebChromeClient(new PageWebChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The path is built from the package name, so for package "a.b" it is
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Enable DOM storage API.
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies exist only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above Eclair MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings. The on-screen zoom buttons stay
        // hidden, so pinch zoom works without them.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app as ACTION_VIEW with the server's MIME type. When no app
        // matches, the URL is passed to ExternalLinkHandler.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    ExternalLinkHandler.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra gives null when the extra is absent, which the check below treats the
        // same as an empty string.
        String webpage = "";
        Intent intent = getIntent();
        if (intent != null) {
            webpage = intent.getStringExtra("com.mivorio.dev455392.app1026522.NAVIGATION_PAGE");
        }

        // With no page extra, a saved bundle restores the earlier WebView state; only a fresh
        // start loads the start URL resource.
        if (webpage == null || webpage.equals("")) {
            if (bundle != null) {
                webView.restoreState(bundle);
            }
            else {
                String startUrl = getString(R.string.Custompage925590_webview_content);
                webView.loadUrl(startUrl);
            }
        }
        else {
            String finalUrl = "file:///android_asset/Custompage925590" + webpage;
            webView.loadUrl(finalUrl);
        }

        // The same content ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * If a page started loading before the menu existed, isLoading is already true, and the new
     * refresh item is expanded at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back first steps through the WebView's history. Only when there is none, or the WebView has
     * been released, does the activity's own handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loading currentUrl instead of reloading makes refresh return to a failed page. After an
     * error the WebView shows about:blank, and reload() would only reload that blank page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView and cookie syncing, and clears isResumed so no error dialog opens while
     * the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        isResumed = false;
    }

    /**
     * Only code 1 with a pending prompt is handled here. Access is granted only when the result
     * array is non-empty and every entry is granted, so {GRANTED, DENIED} and an empty array both
     * deny. The pending pair is then cleared so a later result cannot reuse it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors onPause: resumes the WebView and cookie syncing, then marks the activity as resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        isResumed = true;
    }

    /**
     * Saves into the bundle that onCreate restores from when no page extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Save the state of the WebView
        if (webView != null) {
            webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides where each navigation goes and turns main-frame load errors into a blank page plus a
     * retry dialog.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * The URL most recently loaded or handed to another app. The about:blank branch of
         * handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the main page (currentUrl), so failed images or
         * scripts are ignored. Retry can reload currentUrl because onPageStarted does not
         * overwrite it for the blank page. The dialog is skipped when the activity is paused or
         * finishing.
         */
        private void showErrorDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Stop the webview from rendering the error page.
                view.loadUrl("about:blank");

                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage925590.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        /**
         * Records the URI first, then starts the intent built by ExternalLinkHandler. Any
         * exception from building or starting it shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalLinkHandler.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, false when
         * the WebView should load it. The checks run in order, so app URIs win over the scheme
         * checks, and the scheme checks win over the general external handler.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs never reach the WebView. A toast reports the case where no app opens them.
            if (UriChecks.isAppUri(uri)) {
                if (!ExternalLinkHandler.openAppUri(Custompage925590.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The cleaned tel: URI goes to ACTION_DIAL, which opens the dialer with the number
                // filled in but does not place the call.
                Uri outUri = IntentBuilder.prepareUri(UriChecks.cleanUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, outUri, R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri outUri = IntentBuilder.prepareUri(uri, 5432);
                openExternalUri(outUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri outUri = IntentBuilder.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, outUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri outUri = IntentBuilder.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, outUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri outUri = IntentBuilder.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, outUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri outUri = IntentBuilder.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, outUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
                Uri outUri = null;
                String intentUrl = null;
                try {
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    outUri = IntentBuilder.toExternalUri(uri);
                    intentUrl = outUri.toString();
                    try {
                        ExternalLinkHandler.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception ignored) {
                    String message;
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        message = getString(R.string.failed_to_open_url, UriChecks.formatUrl(UriChecks.toDisplayString(uri)));
                    }
                    else if (outUri != null) {
                        message = getString(R.string.failed_to_open_url, UriChecks.toDisplayString(outUri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }
                    else {
                        message = getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri));
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean overriding = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    overriding = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (overriding) {
                    handleUrl(view, lastUri);
                }
                else {
                    // Load the last URL again.
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is loaded by the WebView and remembered as lastUrl.
            lastUrl = url;
            return false;
        }

        /**
         * Records the URI, then starts an intent with the given action. On any failure it shows
         * the given message unless the id is 0, and returns false. The callers in handleUrl return
         * true either way.
         */
        private boolean launchIntent(String action, Uri uri, int unavailableResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored) {
                if (unavailableResourceId != 0) {
                    Toast.makeText(getApplicationContext(), unavailableResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * After the blank error page loads, the back/forward list is cleared. canGoBack in
         * onKeyDown is then false, so Back leaves the page instead of stepping through the
         * failure.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Sync cookies.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Skipping about:blank keeps currentUrl on the failed page after showErrorDialog replaces
         * it, so Retry and refresh reload the right URL.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            updateRefreshItem();
        }

        /**
         * Both onReceivedError overloads go to showErrorDialog, which filters errors by URL.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the WebView whose renderer has gone.
            if (webView != null) {
                // webView is null from here on, so the null checks in Back, refresh, pause, resume and
                // state saving skip their work. Returning true tells the system the app has
                // handled the lost renderer.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer WebViews call this overload with a request. The String overload below treats a
         * null or empty URL as handled, stores it in lastUrl, and parses every other URL for
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    /**
     * Grants database storage when it is requested and answers geolocation prompts through the
     * runtime permission flow.
     */
    final class PageWebChromeClient extends WebChromeClient {

        /**
         * The new quota is based only on estimatedSize, whatever the current quota is; an estimate
         * of 3,000,000 bytes becomes a quota of 6,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Request double the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When geolocation is off, or both permissions are already granted, the prompt is answered
         * at once. Otherwise callback and origin are stored and permission is requested under code
         * 1, and onRequestPermissionsResult gives the answer. The last argument, false, tells the
         * WebView not to retain the decision.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage925590.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage925590.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have permission to access geolocation, so allow webview to have it.
                    callback.invoke(origin, true, false);
                }
                else {
                    // We need permission to access geolocation.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system says an explanation is due for either permission, a dialog
                    // comes first. OK requests the permissions; Cancel, or dismissing the dialog,
                    // denies the stored prompt straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage925590.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage925590.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage925590.this, permissions, 1);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        return;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage925590.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, clickListener).
                                setNegativeButton(android.R.string.cancel, clickListener).
                                setOnCancelListener(cancelListener).
                                create().
                                show();
                    }
                    else {
                        // No explanation needed; request the permission.
                        ActivityCompat.requestPermissions(Custompage925590.this, permissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
