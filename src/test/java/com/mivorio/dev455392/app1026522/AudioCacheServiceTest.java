package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The download cache as the pages use it: AudioCacheService started and bound, its intents and
 * calls, the services it starts run as Android runs them, files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and class name the tests build, so received and count
     * take only the part after it.
     */
    private static final String X = "com.mivorio.dev455392.app1026522.";
    private static final String FROM_URI = X + "extra.FROM_URI";
    private static final String ERROR_MESSAGE = X + "extra.ERROR_MESSAGE";

    private Application app;
    private HttpServer server;
    /**
     * Latches keyed by request path, read by the server's pool threads while the test thread adds
     * entries, hence the concurrent map; a path with no latch streams all 3000 bytes at once.
     */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    /**
     * Filled by receiver on the main looper and read by the test thread once the looper has idled;
     * order matters because received returns the last match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Start intents for any other service are kept here and never run, so a test can see that a
     * PendingIntent fired without building the service it names.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One controller per service class name, created on the first start and reused, so a running
     * service keeps its state across later intents.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last start id given to each service; startId counts across all services, so every id is
     * unique and rising.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    private int startId;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // 3000 bytes of audio; a held path pauses after the first 1000 until released.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/fail")) {
                // A 500 status with length -1 sends no body, giving the downloader an HTTP failure
                // rather than a connection failure.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 3000 lets the downloader report TOTAL_BYTES before the body
            // is complete.
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                // Flushing before the wait lets the client read the first 1000 bytes and broadcast
                // PROGRESS while the rest is held.
                out.flush();
                CountDownLatch hold = holds.get(path);
                if (hold != null) {
                    // The wait is bounded, so an unreleased response still ends after 60 seconds;
                    // tearDown counts every latch down so this normally returns at once.
                    hold.await(60, TimeUnit.SECONDS);
                }
                out.write(new byte[2000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool lets several held requests stay open together, as the two downloads in the
        // notification test need.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        // Both the AudioCache and the FileDownloader form of each action are registered, so tests
        // can tell which of the two sent a broadcast.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR",
            "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        // Broadcasts that carry the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registered under the same name that select uses in startCacheService.
        AudioCacheService.registerCache("audio_cache.dat", null);
        startCacheService();
        // Drops the LOADED or ERROR from the first select, so it cannot satisfy a wait in the
        // test.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Each controller built during the test is destroyed, so every service's onDestroy runs
        // before the next test.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases any response still held so its server thread can return before the server
        // stops.
        for (CountDownLatch hold : holds.values()) {
            hold.countDown();
        }
        server.stop(0);
    }

    /** As a page does: start the service, bind it, select the shared cache (first run: no file, an ERROR). */
    @SuppressWarnings("unchecked")
    private void startCacheService() throws Exception {
        // Under Robolectric this only queues the start; runUntil then builds and starts the
        // service through startServices.
        app.startService(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class));
        runUntil(() -> services.containsKey(AudioCacheService.class.getName()));
        // The binder returned by onBind is cast to ServiceBinder, whose service field holds the
        // running instance.
        cache = ((ServiceBinder<AudioCacheService>) services.get(AudioCacheService.class.getName()).get()
            .onBind(new Intent(app, AudioCacheService.class))).service.get();
        cache.select("audio_cache.dat");
        // Either broadcast ends the wait: on a first run there is no saved file, and after a save
        // the load succeeds.
        runUntil(() -> received("AudioCache.broadcast.LOADED") != null || received("AudioCache.broadcast.ERROR") != null);
    }

    /** Runs the services started so far and delivers broadcasts until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A 30-second deadline, after which the failing assertTrue ends the test with "timed out"
        // rather than letting it hang.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Work run while the looper idles can queue new starts, for example the downloader;
            // this second pass runs them before the condition is checked.
            startServices();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep lets server threads and background work move on between polls.
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            // Only the AudioCache classes and FileDownloader are run; anything else goes to
            // otherStarts.
            if (!name.startsWith(X + "AudioCache") && !name.equals(FileDownloader.class.getName())) {
                otherStarts.add(next);
                continue;
            }
            if (!services.containsKey(name)) {
                // The service is built with the intent of its first start and created once; later
                // starts reuse this controller.
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), next).create());
            }
            // Pre-increment gives the first start id 1, and the id stored here is the one the
            // service receives.
            startIds.put(name, ++startId);
            services.get(name).get().onStartCommand(next, 0, startId);
        }
    }

    /**
     * Returns the last matching intent, so after repeated broadcasts of one action the newest is
     * checked; null if none arrived.
     */
    private Intent received(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((X + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (X + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download(String path) throws Exception {
        String url = url(path);
        assertTrue(cache.download(url, false));
        // Waits on the cache's status, not on a broadcast, so DOWNLOADED broadcasts from earlier
        // downloads cannot end the wait early.
        runUntil(() -> cache.getStatus(url) == CacheStatus.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadsUrlIntoCache() throws Exception {
        String url = url("/episode.mp3");
        // Sent as an intent action, as a page would, instead of calling download directly.
        app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(FROM_URI, url));
        runUntil(() -> received("AudioCache.broadcast.DOWNLOADED") != null);

        assertEquals(url, received("AudioCache.broadcast.DOWNLOADING").getStringExtra(FROM_URI));
        Intent progress = received("FileDownloader.broadcast.PROGRESS");
        assertEquals(url, progress.getStringExtra(FROM_URI));
        // 3000 is the Content-Length the server sends.
        assertEquals(3000, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        File file = new File(cache.getPath(url));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(3000, file.length());
        assertTrue(cache.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));

        // Asked to overwrite, the download replaces the file that is there.
        new FileOutputStream(file).close();
        // The file was just emptied, so a length of 3000 afterwards shows the second download
        // wrote it again; count waits for 2 because the first DOWNLOADED is still in the list.
        app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(FROM_URI, url).putExtra(X + "extra.OVERWRITE", true));
        runUntil(() -> count("AudioCache.broadcast.DOWNLOADED") == 2);
        assertEquals(3000, file.length());
    }

    @Test
    public void failedDownloadReportsErrorMessage() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port that refuses connections,
        // so this URL fails to connect while /fail.mp3 gets a 500.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/gone.mp3";
        socket.close();
        for (String url : new String[] {url("/fail.mp3"), closed}) {
            // Cleared each round so received cannot return the previous URL's ERROR.
            broadcasts.clear();
            assertTrue(cache.download(url, false));
            runUntil(() -> received("AudioCache.broadcast.ERROR") != null);

            Intent error = received("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(FROM_URI));
            assertFalse(error.getStringExtra(ERROR_MESSAGE).isEmpty());
            assertEquals(CacheStatus.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
            // A failed download leaves no file behind at the cache path.
            assertFalse(new File(cache.getPath(url)).exists());
        }
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(ERROR_MESSAGE).length() > 0);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The latch is set before the download starts, so the response stalls after 1000 bytes and
        // PROGRESS marks a download still running.
        holds.put("/long.mp3", new CountDownLatch(1));
        String url = url("/long.mp3");
        cache.download(url, false);
        runUntil(() -> received("FileDownloader.broadcast.PROGRESS") != null);

        cache.cancelDownload(url);
        runUntil(() -> received("AudioCache.broadcast.CANCELLED") != null);
        assertEquals(url, received("AudioCache.broadcast.CANCELLED").getStringExtra(FROM_URI));
        // Releasing the latch lets the server finish, so the downloader's blocked read can end.
        holds.get("/long.mp3").countDown();
        // The worker ends the fetch, then takes the cancel request off its queue.
        Service downloader = services.get(FileDownloader.class.getName()).get();
        // Waits until the downloader stops itself with the last start id it was given, meaning it
        // has handled every intent, the cancel included.
        runUntil(() -> shadowOf(downloader).getStopSelfId() == startIds.get(FileDownloader.class.getName()));

        assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        // After a cancel neither an error nor a finished download is reported.
        assertNull(received("AudioCache.broadcast.ERROR"));
        assertNull(received("FileDownloader.broadcast.DOWNLOADED"));

        // A cancel with no extras at all names no download: it stops whichever runs.
        holds.put("/other.mp3", new CountDownLatch(1));
        broadcasts.clear();
        cache.download(url("/other.mp3"), false);
        runUntil(() -> received("FileDownloader.broadcast.PROGRESS") != null);
        // Sent straight to FileDownloader with no FROM_URI extra; the CANCELLED broadcast still
        // names /other.mp3, the download that was running.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runUntil(() -> received("FileDownloader.broadcast.CANCELLED") != null);
        assertEquals(url("/other.mp3"), received("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = download("/kept.mp3");
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        app.startService(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra(FROM_URI, url));
        runUntil(() -> received("AudioCache.broadcast.DELETED") != null);
        assertEquals(url, received("AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheStatus.READY, cache.getStatus(url));

        // The file goes missing before the deleter reaches it: the error names it.
        String other = download("/other.mp3");
        File otherFile = new File(cache.getPath(other));
        List<Runnable> queued = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the delete task waits while the file is
        // removed; the finally restores the normal executor even if delete throws.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            assertTrue(cache.delete(other));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The assertion shows the file really existed and is now gone before the delete task runs.
        assertTrue(otherFile.delete());
        // Runs the held delete task on the test thread; its ERROR broadcast is delivered when
        // runUntil idles the looper.
        queued.forEach(Runnable::run);
        runUntil(() -> received("AudioCache.broadcast.ERROR") != null);
        Intent error = received("AudioCache.broadcast.ERROR");
        assertEquals(other, error.getStringExtra(FROM_URI));
        // The expected message is built from the same string resource, with the file path as its
        // argument.
        assertEquals(app.getString(R.string.unable_to_delete_file, otherFile.getPath()),
            error.getStringExtra(ERROR_MESSAGE));
    }

    @Test
    public void cacheIsSavedLoadedAndOldPageCacheMerged() throws Exception {
        // Sets a PAUSED entry with progress 1234 and keep set, and a QUEUED entry without it;
        // these values are checked again after the reload.
        cache.setProgressAndStatus("http://a/1.mp3", 1234, CacheStatus.PAUSED);
        cache.setKeep("http://a/1.mp3", true);
        cache.setStatus("http://a/2.mp3", CacheStatus.QUEUED);
        // Waits for SAVED before checking that the cache file exists.
        AudioCacheService.requestSave(app, null);
        runUntil(() -> received("AudioCache.broadcast.SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A separate map with the service's capacity is written under the old page cache name,
        // holding an entry the new cache lacks.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        old.setProgressAndStatus("http://a/3.mp3", 99, CacheStatus.DOWNLOADED);
        old.write(app, "Audio587657_cache.dat");

        // A new service instance, with nothing in memory, as after the app was closed.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        broadcasts.clear();
        startCacheService();
        cache.mergeAndDelete("Audio587657_cache.dat");
        // Two LOADED broadcasts are expected, one from select and one from the merge, and the old
        // file must also have been deleted.
        runUntil(() -> count("AudioCache.broadcast.LOADED") == 2
            && !app.getFileStreamPath("Audio587657_cache.dat").exists());

        // The first broadcast after the clear is the load done by select, so it names
        // audio_cache.dat.
        assertEquals("audio_cache.dat", broadcasts.get(0).getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheStatus.PAUSED, cache.getStatus("http://a/1.mp3"));
        assertEquals(1234, cache.getProgress("http://a/1.mp3"));
        assertTrue(cache.isCached("http://a/1.mp3"));
        assertEquals(CacheStatus.QUEUED, cache.getStatus("http://a/2.mp3"));
        assertFalse(cache.isCached("http://a/2.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus("http://a/3.mp3"));
        assertEquals(99, cache.getProgress("http://a/3.mp3"));
    }

    @Test
    public void downloadAndPlayFiresPendingIntent() throws Exception {
        // The PLAY intent targets AudioService, which startServices does not run, so firing the
        // PendingIntent shows up as an entry in otherStarts.
        Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
        holds.put("/play.mp3", new CountDownLatch(1));
        String url = url("/play.mp3");
        assertTrue(cache.startDownload(url, false, true, PendingIntent.getService(app, 0, play, 0)));
        runUntil(() -> received("FileDownloader.broadcast.PROGRESS") != null);
        // Nothing has fired while the download is held, so the PendingIntent waits for the
        // download to finish.
        assertTrue(otherStarts.isEmpty());

        holds.get("/play.mp3").countDown();
        runUntil(() -> received("AudioCache.broadcast.DOWNLOADED") != null);
        assertEquals(1, otherStarts.size());
        assertEquals(X + "audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void notificationShowsWhileDownloadingAndGoesAfterLast() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        holds.put("/one.mp3", new CountDownLatch(1));
        holds.put("/two.mp3", new CountDownLatch(1));
        String one = url("/one.mp3");
        String two = url("/two.mp3");
        cache.download(one, false);
        cache.download(two, false);
        runUntil(() -> received("FileDownloader.broadcast.PROGRESS") != null);
        // The download notification is posted while a download runs.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        holds.get("/one.mp3").countDown();
        runUntil(() -> cache.getStatus(one) == CacheStatus.DOWNLOADED);
        // With the second download still held, the service stays in the foreground and the
        // notification stays.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        holds.get("/two.mp3").countDown();
        runUntil(() -> cache.getStatus(two) == CacheStatus.DOWNLOADED);
        // After the last download ends, the service leaves the foreground and the notification is
        // removed.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A file already in the cache starts no download, so no notification.
        assertTrue(cache.download(one, false));
        runUntil(() -> received("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }
}
