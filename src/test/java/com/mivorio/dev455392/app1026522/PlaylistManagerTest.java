/*
 * Runs one set of tests against each of five playlist-manager IntentService classes. managers()
 * supplies each class with its prefix, load-intent factory, current-playlist setter and getter,
 * and status reader, whose names differ from class to class. setUp serves the RSS feed, or a
 * broken, missing or blocking variant chosen by path, on a local HttpServer. It also records the
 * manager's local broadcasts, creates the service and clears the current playlist. Tests send
 * action intents through start and read the results with await, which pumps the main looper until
 * the next broadcast arrives.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of the five playlist managers, each started as Android starts a service: intents in,
 * local broadcasts and the manager's static status out. The podcast feed is served on 127.0.0.1;
 * its address replaces the web address in the resource arrays that EXPAND reads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.LocalFeedArrays.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this fixed prefix plus a name for all five managers, while actions and
     * broadcasts use each manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app1026522.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * The first item has a description, a pubDate and a typed enclosure; the second has only a
     * title and an enclosure, which is the null-description case.
     */
    private static final String FEED = "<rss><channel><title>P</title>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 07 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>";

    /** Stands in for a device whose resource arrays name the local server: their web origin becomes origin. */
    @Implements(Resources.class)
    public static class LocalFeedArrays extends ShadowResources {
        /**
         * Volatile so that a value written on the test thread is seen by whichever thread reads
         * resources; null leaves every array unchanged.
         */
        static volatile String origin;
        @RealObject Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            // @Direct calls the real getStringArray, so this shadow does not recurse into itself.
            String[] values = reflector(ResourcesReflector.class, resources).getStringArray(id);
            for (int i = 0; i < values.length; i++) {
                if (origin != null) {
                    values[i] = values[i].replaceFirst("^https?://[^/]+", origin);
                }
            }
            return values;
        }
    }

    /** The broadcast manager is a process-wide singleton: pages left by earlier tests must not hear this one's. */
    static void forgetEarlierPages() throws ReflectiveOperationException {
        // Setting the static field to null by reflection makes the next getInstance build a new
        // manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }

    /**
     * "{0}" names each run after the first array element, the manager's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                manager(Audio587577_PlaylistManager.class, Audio587577_PlaylistManager.getPrefix(),
                        Audio587577_PlaylistManager::createLoadIntent, Audio587577_PlaylistManager::setCurrentPlaylist,
                        Audio587577_PlaylistManager::getCurrentPlaylist, Audio587577_PlaylistManager::getStatus),
                manager(Audio587612_PlaylistManager.class, Audio587612_PlaylistManager.getPrefix(),
                        Audio587612_PlaylistManager::createLoadIntent, Audio587612_PlaylistManager::setCurrentPlaylist,
                        Audio587612_PlaylistManager::getCurrentPlaylist, Audio587612_PlaylistManager::getSavedStatus),
                manager(Audio587651_PlaylistManager.class, Audio587651_PlaylistManager.getPrefix(),
                        Audio587651_PlaylistManager::createLoadIntent, Audio587651_PlaylistManager::setLoadedPlaylist,
                        Audio587651_PlaylistManager::getLoadedPlaylist, Audio587651_PlaylistManager::readStatus),
                manager(Audio587657_PlaylistManager.class, Audio587657_PlaylistManager.getPrefix(),
                        Audio587657_PlaylistManager::buildLoadIntent, Audio587657_PlaylistManager::setCurrentPlaylist,
                        Audio587657_PlaylistManager::getCurrentPlaylist, Audio587657_PlaylistManager::getStatus),
                manager(Podcast_1605776592_17db970009_PlaylistManager.class,
                        Podcast_1605776592_17db970009_PlaylistManager.getPrefix(),
                        Podcast_1605776592_17db970009_PlaylistManager::createLoadIntent,
                        Podcast_1605776592_17db970009_PlaylistManager::setCurrentPlaylist,
                        Podcast_1605776592_17db970009_PlaylistManager::getCurrentPlaylist,
                        Podcast_1605776592_17db970009_PlaylistManager::getStatus));
    }

    private static Object[] manager(Class<? extends IntentService> type, String prefix,
                                    BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent,
                                    Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
        // The element order must match the constructor's parameters; the name is used only for the
        // run's label.
        return new Object[] {type.getSimpleName(), type, prefix, loadIntent, setCurrent, current, status};
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, PlaylistStatus> status;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * feedRequested opens when a /slow/ request arrives, and releaseFeed holds that response until
     * it is counted down.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    private final CountDownLatch releaseFeed = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<? extends IntentService> service;
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, String prefix,
                               BiFunction<Context, String, Intent> loadIntent, Consumer<Playlist> setCurrent,
                               Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
        this.type = type;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.setCurrent = setCurrent;
        this.current = current;
        this.status = status;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which the tests read back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a blocked /slow/ request from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /bad/ paths return truncated XML; every other path, including /missing/, returns the
            // feed.
            byte[] body = (path.startsWith("/bad/") ? "<rss><item><title>x" : FEED).getBytes("UTF-8");
            if (path.startsWith("/slow/")) {
                feedRequested.countDown();
                try {
                    releaseFeed.await();
                } catch (InterruptedException ignored) {
                }
            }
            // /missing/ answers 404 while still sending a body of the declared length.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Robolectric.buildService(type).create();
        // The setters are static method references, so the current playlist outlives a single test
        // and is cleared here and in tearDown.
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler blocked on a /slow/ request can finish.
        releaseFeed.countDown();
        server.stop(0);
        LocalFeedArrays.origin = null;
        setCurrent.accept(null);
    }

    private void start(Intent intent) {
        // Every command gets a new start id, as Android gives each start.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, type);
    }

    /** Waits for the next broadcast; fails when it is not the expected one. */
    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to 20 seconds in 10 ms steps; only the oldest received broadcast is
        // checked, so an unexpected one arriving first fails the assertion.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                Intent intent = received.remove(0);
                assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
                return intent;
            }
        }
        fail("no broadcast " + broadcast);
        return null;
    }

    private void assertStatus(String broadcast, PlaylistStatus expected) throws InterruptedException {
        assertEquals(expected.name(), await(broadcast).getStringExtra(EXTRA + "STATUS"));
        // The broadcast's STATUS extra and the manager's status reader must agree.
        assertEquals(expected, status.apply(app));
    }

    private Intent expand(int files, int titles, int descriptions, int types, boolean save) {
        // EXPAND fills this empty current list, id "Page/playlist_0" and owner "Page", from the
        // four resource arrays and may save it to FILE afterwards.
        Playlist.PlaylistExpander page = new Playlist.PlaylistExpander("Page/playlist_0", "Page");
        page.ownerClass = "Page";
        setCurrent.accept(page.build());
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Expands the podcast page's list, its feed's origin pointed at the local server under the path prefix. */
    private Intent expandPodcast(String prefix) {
        // Here prefix is the path prefix such as "/slow", which hides the field of the same name
        // holding the manager's prefix.
        LocalFeedArrays.origin = "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
        return expand(R.array.Podcast_1605776592_17db970009_track_files,
                R.array.Podcast_1605776592_17db970009_track_titles,
                R.array.Podcast_1605776592_17db970009_track_descriptions,
                R.array.Podcast_1605776592_17db970009_track_types, false);
    }

    @Test
    public void expandPageListThenSaveAndLoadIt() throws Exception {
        LocalFeedArrays.origin = "http://127.0.0.1:" + server.getAddress().getPort();
        start(expand(R.array.Audio587657_track_files, R.array.Audio587657_track_titles,
                R.array.Audio587657_track_descriptions, R.array.Audio587657_track_types, true));
        // EXPANDED comes before SAVED, in that order.
        assertEquals("Page/playlist_0", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Clearing the current list makes the load read the saved file.
        setCurrent.accept(null);
        start(loadIntent.apply(app, FILE));
        assertEquals("Page/playlist_0", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Playlist loaded = current.get();
        // Two tones, the feed's two episodes, the live stream.
        assertEquals(5, loaded.size());
        // Index 1 is the second tone, kept as an asset path rather than rewritten to the server
        // origin.
        assertEquals("Audio587657/tone_660.wav", loaded.get(1).url);
        assertEquals("Tone E", loaded.get(1).title);
        assertTrue(loaded.get(0).isAsset());
        assertEquals("Two", loaded.get(3).title);
        assertTrue(loaded.get(4).streamType.isLive());
        assertEquals("Page", loaded.ownerClass);
    }

    @Test
    public void loadAnswersNotFoundOrStale() throws Exception {
        start(loadIntent.apply(app, FILE));
        // With no saved file, the load answers NOT_FOUND.
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        setCurrent.accept(new Playlist.PlaylistExpander("Page/playlist_0", "Page").build());
        start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        // After 20 ms the file is older than the 10 ms maximum age passed next, so the load
        // answers STALE.
        Thread.sleep(20);
        start(loadIntent.apply(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // The current list is null from setUp, so SAVE fails with ERROR_SAVING.
        assertStatus("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void expandPodcastFeed() throws Exception {
        start(expandPodcast(""));
        await("PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, status.apply(app));
        Playlist feed = current.get();
        assertEquals(2, feed.size());
        AudioItem first = feed.get(0);
        // The enclosure URL is kept as the feed gives it, whatever origin the feed itself was
        // fetched from.
        assertEquals("http://127.0.0.1/1.mp3", first.url);
        assertEquals("One", first.title);
        assertEquals("First", first.description);
        assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", first.year);
        assertTrue(first.isDownloadable());
        // A missing description stays null rather than becoming empty.
        assertNull(feed.get(1).description);
        assertTrue(Playlist.isExpandable(app, R.array.Podcast_1605776592_17db970009_track_types,
                R.array.Podcast_1605776592_17db970009_track_files));
    }

    @Test
    public void playerOnTheListGoesOnWithTheExpandedOneAtItsTrack() throws Exception {
        // Every source lasts 2000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(new Playlist.PlaylistExpander("Page/playlist_0", "Page").expand(
                new String[] {"http://127.0.0.1/2.mp3"}, new String[] {"Two"}, new String[] {""},
                new String[] {"remote"}).build());
        player.get().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The player is playing "Two" from a one-track list with the same id as the list being
        // expanded.
        player.get().onStartCommand(new Intent(player.get().playAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        start(expandPodcast(""));
        await("PLAYLIST_EXPANDED");
        // The player takes the very same expanded object, moved to index 1 where "Two" sits in the
        // feed, and keeps its ALL_TRACKS mode.
        assertSame(current.get(), player.get().getPlaylist());
        assertEquals(1, current.get().currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().repeatMode());
        player.destroy();
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedIsAnError() throws Exception {
        start(expandPodcast("/missing"));
        // A 404 and a malformed feed both end in ERROR_EXPANDING.
        assertStatus("ERROR", PlaylistStatus.ERROR_EXPANDING);
        start(expandPodcast("/bad"));
        assertStatus("ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelWhileExpanding() throws Exception {
        start(expandPodcast("/slow"));
        // Waiting for the request to reach the server makes sure CANCEL arrives while the fetch is
        // blocked.
        assertTrue(feedRequested.await(20, TimeUnit.SECONDS));
        start(action("CANCEL"));
        assertStatus("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
