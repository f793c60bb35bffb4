/*
 * Drives the launcher activity through Robolectric and dumps what it shows. start() points the
 * feed-array shadow's static origin at a local server before any activity is built. When -Dopen is
 * set, it clicks the row with that exact text and builds the activity the click started. It then
 * feeds started services and idles the main looper for three seconds so lists can fill. Finally it
 * prints the visible text and renders the decor view, plus the dialog only if that dialog belongs
 * to this activity, into a PNG.
 */
package com.mivorio.dev455392.app1026522;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric: opens the manifest's launcher through MivorioApplication, prints what the
 * screen shows (with the page's dialog over it, such as the consent form on first start) and writes
 * target/screen.png. -Dopen=TITLE picks that page from the list first. A sample server on 127.0.0.1 (a podcast
 * feed and its episodes, a live stream and its status line), or -Dorigin=URL of another local one, stands for the
 * web origin of the pages' track arrays (as in the tests), so no run reaches the internet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaylistManagerTest.LocalFeedArrays.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The default argument is evaluated before the lookup, so serveSamples() starts a loopback
        // server on every run, even when -Dorigin supplies another origin.
        PlaylistManagerTest.LocalFeedArrays.origin = System.getProperty("origin", serveSamples());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        String page = System.getProperty("open");
        if (page != null && !page.isEmpty()) {
            // This is a depth-first search for the first TextView whose text equals the property
            // exactly; a title that is not on screen gives null, and the next line then throws
            // NullPointerException.
            View row = find(activity.getWindow().getDecorView(), page);
            // The matched TextView must be a direct child of the AdapterView, as in a one-view
            // list row, or this cast throws ClassCastException.
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            // Under Robolectric the click only records the intent; getNextStartedActivity takes
            // it, and the activity open() builds from it becomes the one captured.
            activity = open(shadowOf(activity).getNextStartedActivity());
        }
        runStartedServices();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(screen);
        // A view that was never laid out has width or height 0, and createBitmap rejects sizes
        // below 1, hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // After -Dopen the latest dialog may belong to the list page left behind, so its owner is
        // found by unwrapping ContextWrappers until an Activity, or a context that wraps nothing,
        // is reached.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog != null ? dialog.getContext() : null;
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (dialog != null && dialog.isShowing() && owner == activity) {
            System.out.println("Dialog over it:");
            print(dialog.getWindow().getDecorView());
            // The canvas is not translated, so the dialog lands at the top left at its own size
            // rather than centred.
            dialog.getWindow().getDecorView().draw(canvas);
        }
        // The path is resolved against the working directory; if target does not exist there,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Serves on 127.0.0.1 what the track arrays name: the podcast feed (two silent episodes), the live stream and
     * its Shoutcast status line. Returns the server's origin.
     */
    private static String serveSamples() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder items = new StringBuilder();
            // Each enclosure points back at this server; for example i = 2 gives base +
            // /podcast/episode2.mp3, which the handler answers from its audio branch.
            for (int i = 1; i <= 2; i++) {
                items.append("<item><title>Sample episode ").append(i).append("</title><description>Episode ")
                        .append(i).append(" of the sample feed</description><pubDate>Mon, 0").append(i)
                        .append(" Jun 2026 10:00:00 GMT</pubDate><enclosure url=\"").append(base)
                        .append("/podcast/episode").append(i).append(".mp3\" type=\"audio/mpeg\" length=\"4000\"/></item>");
            }
            // /podcast/feed.rss gets the RSS channel and /7.html the one-line status page; every
            // other path gives null, which selects audio.
            String text = path.equals("/podcast/feed.rss")
                    ? "<rss version=\"2.0\"><channel><title>Sample feed</title>" + items + "</channel></rss>"
                    : path.equals("/7.html") ? "<html><body>1,1,2,32,1,128,Sample song</body></html>" : null;
            // The audio body is 4000 zero bytes, matching the length="4000" that each enclosure
            // declares.
            byte[] body = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[4000];
            exchange.getResponseHeaders().set("Content-Type", text == null ? "audio/mpeg"
                    : path.endsWith(".rss") ? "application/rss+xml" : "text/html");
            // A positive length sends a fixed Content-Length; 0 would switch HttpServer to chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return base;
    }

    /**
     * The intent must name an explicit component, or getComponent() is null and this throws;
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /**
     * Runs the services the page started (Robolectric only records startService), with the main thread, for a few
     * seconds: a page's list comes through its playlist manager.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        // Each service class gets one instance, created once, so later intents for the same class
        // reach the same object.
        Map<String, Service> services = new HashMap<>();
        // Always polls for the full 3000 ms, 10 ms apart, since work a service starts may post its
        // result to the main thread later.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create().get());
                }
                services.get(name).onStartCommand(next, 0, 1);
            }
            // Runs whatever background work has posted to the main looper before the next poll.
            ShadowLooper.idleMainLooper();
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches as plain text; the search is
        // pre-order and returns the first hit.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // StartAppTest's pattern expects the two-space indent; Button is a TextView, so button
            // labels print too.
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
