/*
 * Runs the podcast page, its episode page and its preferences screen end to end under Robolectric,
 * against a local HTTP server that serves a two-item RSS feed and fixed-size audio bodies. setUp
 * starts the server, points the shadowed feed arrays at it, gives the shadow media player info for
 * each episode URL, and binds the audio and cache services so that the pages' bind intents reach
 * single shared instances. runUntil then feeds started-service intents to those instances and
 * advances the main looper until a condition holds, and every test uses it to wait for
 * asynchronous work. Fields carry state across steps: a feed read counter, the latch that stalls
 * the second episode's body, and the service controllers keyed by class name.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcast page and its episode page, opened from the launcher, with the app's services run as Android runs them
 * and the feed and its episodes served on 127.0.0.1 (the feed's address replaces the web address in the arrays).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.LocalFeedArrays.class)
public class PodcastPagesTest {
    /**
     * Prefix for the action strings built in setUp; with its suffix it must equal the action of a
     * page's bind intent, or the binding registered in bind never matches.
     */
    private static final String X = "com.mivorio.dev455392.app1026522.";

    private Application app;
    private HttpServer server;
    /**
     * Counts feed requests only, so a test can tell a saved playlist from a fresh fetch.
     */
    private final AtomicInteger feedReads = new AtomicInteger();
    /**
     * Holds the second episode's body after its first 1000 bytes until a test or tearDown counts
     * it down; the handler stops waiting after ten seconds in any case.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * One controller per service class name, created on first use, so bind and runUntil reach the
     * same instance the pages are bound to.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised for every start that runUntil delivers, so each onStartCommand gets a new, rising
     * start id.
     */
    private int startId;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlaylistManagerTest.forgetEarlierPages();
        // Port 0 lets the system choose a free port; url reads it back, so no URL can be built
        // before this line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path other than the feed gets 3000 zero bytes, sent as audio/mpeg.
            byte[] body = new byte[3000];
            if (path.equals("/podcast/feed.rss")) {
                feedReads.incrementAndGet();
                // Only the first item has a pubDate and a duration; enclosure URLs use url, so
                // they carry the server's real port.
                body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>P</title><item><title>Episode one</title><description>First episode"
                        + "</description><pubDate>Mon, 07 Dec 2020 10:00:00 GMT</pubDate><itunes:duration>0:10"
                        + "</itunes:duration><enclosure url=\"" + url("/1.mp3") + "\"/></item><item><title>Episode two"
                        + "</title><description>Second episode</description><enclosure url=\"" + url("/2.mp3")
                        + "\"/></item></channel></rss>").getBytes("UTF-8");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The full length is declared before the body is written, so a body sent in two parts
            // still reads as one complete response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The second episode pauses after 1000 bytes until released, so its download can be cancelled.
                int split = path.equals("/2.mp3") ? 1000 : 0;
                // With split 0 this writes nothing and the whole body goes out below; for /2.mp3
                // it is 1000 bytes now and 2000 after the latch.
                out.write(body, 0, split);
                // Pushes the first 1000 bytes out before the wait, so the client sees the download
                // under way while the rest is held back.
                out.flush();
                if (split > 0) {
                    // The result of await is ignored: after a timeout the remaining bytes are sent
                    // anyway.
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(body, split, body.length - split);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool keeps a stalled /2.mp3 handler from blocking feed and /1.mp3 requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // url with an empty path gives the server origin alone.
        PlaylistManagerTest.LocalFeedArrays.origin = url("");
        for (String path : new String[] {"/1.mp3", "/2.mp3"}) {
            // Each episode URL plays for 10000 ms after a 100 ms preparation delay, which is why
            // pages show a total of 0:10.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(path)), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        // The audio service answers bind intents with either of these two actions.
        player = (AudioService) bind(AudioService.class, X + "audio.action.START", X + "audio.action.PLAY");
        cache = (AudioCacheService) bind(AudioCacheService.class, X + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // Releases any handler still held on /2.mp3 before the server stops.
        slow.countDown();
        server.stop(0);
        PlaylistManagerTest.LocalFeedArrays.origin = null;
        // The current playlist is static state, so it is cleared for the next test.
        Podcast_1605776592_17db970009_PlaylistManager.setCurrentPlaylist(null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service and lets the pages' bind intents with these actions reach it. */
    private Service bind(Class<? extends Service> type, String... actions) {
        // controller has already run onCreate, and the same instance is returned on later calls.
        Service service = controller(type.getName()).get();
        for (String action : actions) {
            // Each action gets an explicit intent for the service; a bindService with an equal
            // intent receives this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        if (!services.containsKey(name)) {
            try {
                // create runs onCreate once; the controller is kept so later starts reuse this
                // instance.
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
            } catch (ClassNotFoundException e) {
                // A started intent naming an unknown class fails the test.
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    /** Runs the services started so far and the main thread, advancing its clock, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds of wall time, polling every 5 ms; a condition that already
        // holds runs nothing.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued startService intent in order, sending each to the service named
            // by its component and creating that service first if needed.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                controller(next.getComponent().getClassName()).get().onStartCommand(next, 0, ++startId);
            }
            // Each pass moves the main looper's clock 10 ms, so posted and delayed tasks, such as
            // position updates, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity openNext(Activity from) throws ClassNotFoundException {
        // Takes the intent `from` started most recently; with none, this throws a
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        // setup takes the activity through create, start and resume with the started intent.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()),
                next).setup().get();
    }

    /** The podcast page as the launcher opens it, once its list shows the feed's episodes. */
    private ActivityController<Podcast_1605776592_17db970009> openPodcastPage() throws InterruptedException {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's page list is the first child of its content view.
        ListView pages = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row clicked is the class name's position in the launcher's array.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Podcast_1605776592_17db970009");
        pages.performItemClick(null, index, index);
        ActivityController<Podcast_1605776592_17db970009> page = Robolectric.buildActivity(
                Podcast_1605776592_17db970009.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Two rows means both feed items have reached the list.
        runUntil(() -> rows(page.get()).size() == 2);
        return page;
    }

    private static List<View> rows(Activity page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The RecyclerView creates no child rows until it is measured and laid out; 1080 by 1920
        // is tall enough for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    /** The context menu's titles for a long-pressed row; with choose, selects the one with that title. */
    private static List<String> longPress(Activity page, int position, int choose) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        rows(page).get(position).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            titles.add(item.getTitle().toString());
            // choose 0 only lists titles; otherwise each item whose title matches that string is
            // selected, and every title is still collected.
            if (choose != 0 && item.getTitle().equals(page.getString(choose))) {
                page.onContextItemSelected(item);
            }
        }
        return titles;
    }

    @Test
    public void podcastPageShowsFeedEpisodesSavesThemAndRefreshes() throws Exception {
        ActivityController<Podcast_1605776592_17db970009> page = openPodcastPage();
        assertEquals("Episode one", text(rows(page.get()).get(0), R.id.row_title));
        assertEquals("Episode two", text(rows(page.get()).get(1), R.id.row_title));
        // Waiting for SAVED lets the second opening load the saved playlist.
        runUntil(() -> Podcast_1605776592_17db970009_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        page.pause().stop().destroy();

        page = openPodcastPage();
        // The second opening read no feed, so its rows came from the saved copy.
        assertEquals(1, feedReads.get());
        assertEquals("Episode two", text(rows(page.get()).get(1), R.id.row_title));

        // Refresh fetches again; the wait is for the second read and a new SAVED status.
        shadowOf(page.get()).clickMenuItem(R.id.refresh);
        runUntil(() -> feedReads.get() == 2
                && Podcast_1605776592_17db970009_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        assertEquals(2, rows(page.get()).size());
    }

    /** The episode page as a tap on the podcast page's row opens it, once both services are connected. */
    private Podcast_1605776592_17db970009_Episode openEpisode(int position) throws Exception {
        Activity page = openPodcastPage().get();
        rows(page).get(position).performClick();
        Podcast_1605776592_17db970009_Episode episode = (Podcast_1605776592_17db970009_Episode) openNext(page);
        // A non-empty cache directory is the sign the cache service is ready for the page.
        runUntil(() -> cache.getDirectory().length() > 0);
        return episode;
    }

    @Test
    public void tapOnEpisodeOpensItsPage() throws Exception {
        Activity episode = openEpisode(0);
        assertEquals("Episode one", text(episode, R.id.title_text));
        // Its position among the feed's two items.
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertEquals("Dec 7, 2020", text(episode, R.id.date_text));
        assertEquals("First episode", text(episode, R.id.description_text));
        // Ten seconds, in line with both the feed's duration and the 10000 ms media info.
        assertEquals("0:10", text(episode, R.id.time_total));
    }

    /** Lets the host's media player play the downloaded copy of an episode. */
    private String playable(String url) {
        // Registers the cached file's path with the shadow player, which has no media info for a
        // local path otherwise.
        String path = cache.getPath(url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 100));
        return path;
    }

    @Test
    public void episodePagePlaysPausesAndSeeks() throws Exception {
        Activity episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        // No copy is downloaded, so playback uses the episode URL.
        assertTrue(player.isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("0:10", text(episode, R.id.time_total));
        // Two seconds of looper time move the position to 2000 ms, shown as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(episode, R.id.time_current));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A user change to 5000 ms updates the label at once; the player reaches that position
        // later.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        assertEquals("0:05", text(episode, R.id.time_current));
        runUntil(() -> player.getPosition() >= 5000);

        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void episodePageDownloadsCancelsPlaysTheFileAndDeletesIt() throws Exception {
        Activity second = openEpisode(1);
        shadowOf(second).clickMenuItem(R.id.download);
        // The latch holds /2.mp3 after 1000 bytes, so the download stays in progress long enough
        // to cancel.
        runUntil(() -> cache.getStatus(url("/2.mp3")) == CacheStatus.DOWNLOADING);
        shadowOf(second).clickMenuItem(R.id.cancel_download);
        runUntil(() -> "Cancelled".equals(text(second, R.id.status_text)));
        // The partial download is not counted as cached.
        assertFalse(cache.isCached(url("/2.mp3")));
        // The second episode is paused in the player while the first downloads: its position is no resume point of the first.
        second.findViewById(R.id.play).performClick();
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        second.findViewById(R.id.pause).performClick();
        runUntil(() -> player.isPaused());

        Activity first = openEpisode(0);
        String url = url("/1.mp3");
        shadowOf(first).clickMenuItem(R.id.download);
        runUntil(() -> cache.isCached(url));
        assertEquals("Downloaded", text(first, R.id.status_text));
        // Once the copy is cached, the reported progress is 0.
        assertEquals(0, cache.getProgress(url));
        Toolbar bar = (Toolbar) first.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The toolbar offers delete only while a downloaded copy exists.
        assertTrue(bar.getMenu().findItem(R.id.delete).isVisible());
        String path = playable(url);
        first.findViewById(R.id.play).performClick();
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        // With the copy cached and registered, playback uses the local file, not the stream.
        assertTrue(player.isLocal());

        shadowOf(first).clickMenuItem(R.id.delete);
        runUntil(() -> "Deleted".equals(text(first, R.id.status_text)));
        // Deleting removes the file that playable registered.
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void episodePageSharesAndGoesToTheCurrentTrack() throws Exception {
        Podcast_1605776592_17db970009_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the playing episode's title and its enclosure URL.
        assertEquals("Listening to Episode two " + url("/2.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

        // TRACK_INDEX 0 shows the first episode while the player stays on the second;
        // goto_current_track returns to the playing one.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("Episode one", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode two", text(episode, R.id.title_text));
    }

    @Test
    public void longPressOnEpisodeOffersWhatItsStateAllows() throws Exception {
        Activity page = openPodcastPage().get();
        // The menu's items depend on cache state, so the cache service must be ready first.
        runUntil(() -> cache.getDirectory().length() > 0);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"),
                longPress(page, 0, R.string.audio_context_menu_download_and_play));
        // Registered before the download finishes, so the player can open the local copy once
        // runUntil has completed it.
        String path = playable(url("/1.mp3"));
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        assertTrue(player.isLocal());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // While the cached copy plays, the menu offers playback controls and deleting the download
        // instead of download items.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"),
                longPress(page, 0, R.string.audio_context_menu_rewind));
        // Rewind brings the position back below 500 ms from about 1000.
        runUntil(() -> player.getPosition() < 500);
        longPress(page, 0, R.string.audio_context_menu_pause);
        runUntil(() -> player.isPaused());
        longPress(page, 0, R.string.audio_context_menu_stop);
        runUntil(() -> player.playerState() == AudioService.PlayerState.Stopped);
        longPress(page, 0, R.string.audio_context_menu_play);
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        longPress(page, 0, R.string.audio_context_menu_delete);
        runUntil(() -> !new File(path).exists());

        // The latch stalls this download, so it is still in progress when the menu is read.
        longPress(page, 1, R.string.audio_context_menu_download);
        runUntil(() -> cache.getStatus(url("/2.mp3")) == CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Share"),
                longPress(page, 1, R.string.audio_context_menu_cancel_download));
        runUntil(() -> cache.getStatus(url("/2.mp3")) == CacheStatus.CANCELLED);
        longPress(page, 1, R.string.audio_context_menu_stream);
        // Streaming must switch the player to the second track and start playing it.
        runUntil(() -> player.trackIndex == 1 && player.playerState() == AudioService.PlayerState.Playing);
        assertTrue(player.isStreaming());
        longPress(page, 1, R.string.audio_context_menu_share);
        assertTrue(shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode two"));
    }

    @Test
    public void preferencesScreenSetsThePlayModeTheEpisodePageUses() throws Exception {
        Activity page = openPodcastPage().get();
        shadowOf(page).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) openNext(page);
        ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("play_mode");
        // The play mode starts as streaming.
        assertEquals("Stream it", mode.getEntry());
        // DOWNLOAD makes the episode page's play button download before playing.
        mode.setValue("DOWNLOAD");

        rows(page).get(1).performClick();
        Activity episode = openNext(page);
        runUntil(() -> cache.getDirectory().length() > 0);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> cache.getStatus(url("/2.mp3")) == CacheStatus.DOWNLOADING);
        // Nothing plays while the download is held at the latch.
        assertFalse(player.isPlaying());
        // The local path is registered before the download is released so that playback can start
        // from it.
        playable(url("/2.mp3"));
        // Releases the rest of the body; the finished download then starts local playback.
        slow.countDown();
        runUntil(() -> player.playerState() == AudioService.PlayerState.Playing);
        assertTrue(player.isLocal());
    }
}
