/*
 * Exercises AudioService under Robolectric by giving it a Playlist and driving it with play,
 * pause, stop, next, previous and seek intents through onStartCommand. The tests advance the main
 * looper's clock so the shadow MediaPlayer prepares, plays and completes, then check the service's
 * getters and the local broadcasts it sent. setUp registers media info for every track URL and
 * records all five broadcast actions, in order, into one list; it also binds to the service the
 * way a page does. states() and last() read that list. Time only moves when idle is called, so
 * every assertion about preparation, position or completion follows an explicit idle.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Never fetched: the shadow player only matches it, with the track index appended (URL + 0,
     * URL + 1, URL + 2), against the media info registered in setUp.
     */
    private static final String URL = "http://127.0.0.1:9/track";
    /**
     * Track length in milliseconds for every registered source; the repeat-mode test idles LENGTH
     * + 300 to get past the end of a track.
     */
    private static final int LENGTH = 10000;

    /**
     * Every matching local broadcast in delivery order; tests clear it to look only at what was
     * sent after a given point.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private AudioService service;
    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers indexes 0 to 2 to match list(..., 3); the second MediaInfo argument is the
        // preparation delay of 100 ms, which is why playAndPrepare idles 200 ms.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED}) {
            filter.addAction(action);
        }
        // An intent's categories must all be present in the filter, so adding CATEGORY_DEFAULT
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound the way the pages bind it: START intent, ServiceBinder, service.get().
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // Only create() runs here; commands are later passed to onStartCommand directly, so each
        // one runs synchronously on the test thread.
        controller = Robolectric.buildService(AudioService.class, start).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        // The instance is taken through the binder rather than from controller.get(), so the tests
        // see what a bound page sees.
        service = (AudioService) binder.service.get();
    }

    /**
     * Track i gets file URL + i, title "Track i", an empty description and type "remote", so every
     * entry matches media info registered in setUp.
     */
    private static Playlist list(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size],
                types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = URL + i;
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, "List").expand(files, titles, descriptions, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Passing -2 leaves EXTRA_TRACK_INDEX out entirely; -1 is sent as a real extra, which
        // pausesResumesAndStops uses to resume.
        if (trackIndex != -2) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Zero milliseconds runs only tasks already due, such as broadcasts just posted, without
        // moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // The main looper is paused in Robolectric, so this both moves its clock forward by millis
        // and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                // For one play this yields "Preparing" and then, after the preparation delay,
                // "Playing".
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        // Null when no such broadcast was seen; callers dereference it directly, so a missing
        // broadcast fails with a NullPointerException.
        return found;
    }

    private void playAndPrepare(int index) {
        send(service.playAction(), index);
        // 200 ms covers the 100 ms preparation delay before the state is checked.
        idle(200);
        assertEquals(AudioService.PlayerState.Playing, service.playerState());
    }

    @Test
    public void playsTrackOfList() {
        service.setPlaylist(list("a", 3));
        send(service.playAction(), 1);
        // Before any idle only Preparing has been sent; the title and track index are broadcast at
        // the same time.
        assertEquals("Preparing", states().get(0));
        assertEquals("Track 1", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        idle(200);
        assertEquals("Playing", states().get(1));
        assertEquals("Track 1", service.currentTitle());
        assertEquals(LENGTH, service.duration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        broadcasts.clear();
        // Two seconds of playback after the clear must produce a position broadcast at 1000 ms or
        // later, naming the file being played.
        idle(2000);
        Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
        assertTrue(position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0) >= 1000);
        assertEquals(URL + 1, position.getStringExtra(AudioService.EXTRA_FILE));
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(list("a", 3));
        playAndPrepare(0);
        idle(1000);
        send(service.pauseAction(), -2);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        idle(3000);
        // A paused player's position stays frozen even as three seconds pass.
        assertEquals(paused, service.getPosition());
        // The explicit -1 index resumes the paused track at the paused position instead of
        // restarting it.
        send(service.playAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, service.playerState());
        assertEquals(paused, service.getPosition());
        send(service.stopAction(), -2);
        assertEquals("Stopped", states().get(states().size() - 1));
        // After stop the position reads -1 and the foreground notification is withdrawn.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextFollowRepeatMode() {
        Playlist playlist = list("a", 3);
        service.setPlaylist(playlist);
        playAndPrepare(2);
        send(service.nextAction(), -2);
        // With the mode the service starts in, next on the last of three tracks leaves the index
        // at 2.
        assertEquals(2, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.nextAction(), -2);
        // ALL_TRACKS wraps forward 2 to 0, and the following prev wraps back 0 to 2.
        assertEquals(0, service.trackIndex);
        send(service.prevAction(), -2);
        assertEquals(2, service.trackIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.prevAction(), -2);
        assertEquals(1, service.trackIndex);
        send(service.prevAction(), -2);
        send(service.prevAction(), -2);
        // Under OFF, prev goes 2 to 1, then 1 to 0, and a further prev stays at 0.
        assertEquals(0, service.trackIndex);
        // At the end of a track: ONE_TRACK repeats it, ALL_TRACKS wraps, OFF stops after the last.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.nextAction(), -2);
        // Next still moves 0 to 1 under ONE_TRACK; only the end of a track repeats it.
        assertEquals(1, service.trackIndex);
        // 10000 ms plus 300 passes the track's end, after which index 1 is playing again.
        idle(LENGTH + 300);
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.playerState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playAndPrepare(2);
        idle(LENGTH + 300);
        assertEquals(0, service.trackIndex);
        // The playlist's own current index follows the wrap from 2 to 0.
        assertEquals(0, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playAndPrepare(2);
        idle(LENGTH + 300);
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
    }

    @Test
    public void seeksToPosition() {
        service.setPlaylist(list("a", 3));
        Intent play = new Intent(service.playAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0).putExtra(AudioService.EXTRA_SEEK_TO, 4000);
        service.onStartCommand(play, 0, 1);
        idle(200);
        assertTrue(service.getPosition() >= 4000);
        service.seekTo(7000);
        idle(0);
        // The position broadcast carries the exact target, while getPosition may already be past
        // it.
        assertEquals(7000, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        assertTrue(service.getPosition() >= 7000);
    }

    @Test
    public void mediaErrorEndsInErrorBroadcast() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
        // The error fires 500 ms into playback with the given codes; the second MediaInfo argument
        // is again the 100 ms preparation delay.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        // Replaces the media info that setUp registered for track 1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 1), broken);
        service.setPlaylist(list("a", 3));
        playAndPrepare(1);
        idle(1000);
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        String message = last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
        // The message is passed as the assertion message so a failure shows it; it must name the
        // track's title.
        assertTrue(message, message.contains("Track 1"));
        // A source the player cannot open at all ends the same way.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 2), new java.io.IOException("gone"));
        broadcasts.clear();
        send(service.playAction(), 2);
        assertTrue(last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                .contains("gone"));
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
    }

    @Test
    public void playsAssetCachedFileAndUrl() throws Exception {
        // Collects every data source handed to the player, to show which path a cached track is
        // played from.
        final List<DataSource> sources = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                return new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
            }
        });
        // URL + 1 is marked cached as one.mp3, and an empty file of that name is created in the
        // cache directory so the service can open it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setCached(URL + 1, true);
        cache.setFileName(URL + 1, "one.mp3");
        File file = new File(AudioCacheMap.getDirectory(), "one.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        AudioCacheService.registerCache("audio_cache.dat", cache);
        Playlist playlist = new Playlist.PlaylistExpander("a", "List").expand(
                new String[] {"Audio587657/tone_440.wav", URL + 1, URL + 2}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "remote", "remote"}).build();
        service.setPlaylist(playlist);
        playAndPrepare(0);
        // An "asset" entry plays locally; the cached remote entry also plays locally, from the
        // file path, while the uncached one streams.
        assertTrue(service.isLocal());
        playAndPrepare(1);
        assertTrue(service.isLocal());
        assertTrue(sources.contains(DataSource.toDataSource(file.getPath())));
        playAndPrepare(2);
        assertTrue(service.isStreaming());
        // Unregistering keeps the cached entry from reaching other tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Fires the play-after-download intent as AudioCacheService does, then runs the manager it starts. */
    private void playAfterDownload(Playlist list, Intent load) throws Exception {
        // Asks for track 2 of the given list, naming the manager by its prefix and carrying a
        // PendingIntent that starts the manager with load.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, list.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio587657_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        // Android starts each service the pending intents name.
        PendingIntent.getService(app, 2, play, 0).send();
        // getNextStartedService returns the play intent the PendingIntent started; the service
        // handles it directly, and in turn starts the load intent, which the next call picks up.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent managerIntent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), managerIntent.getAction());
        runManager(managerIntent);
    }

    private void runManager(Intent managerIntent) {
        // onHandleIntent runs on the test thread, not the IntentService worker, so the manager's
        // broadcasts are queued before idle(200) lets the player react.
        Robolectric.buildService(Audio587657_PlaylistManager.class, managerIntent).create().get()
                .onHandleIntent(managerIntent);
        idle(200);
    }

    @Test
    public void playsAfterDownloadThroughSavedList() throws Exception {
        Playlist saved = list("Audio587657/playlist_0", 3);
        Intent load = Audio587657_PlaylistManager.buildLoadIntent(app, "Audio587657_playlist.json");
        // The saved list is gone: the waiting play is dropped with the player's error.
        playAfterDownload(saved, load);
        // On the first run there is no saved file, so the waiting play ends in
        // player_error_no_playlist.
        assertEquals(app.getString(R.string.player_error_no_playlist),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // The page loads the list later: nothing plays.
        new Playlist.PlaylistLoader(saved).save(app, "Audio587657_playlist.json");
        runManager(load);
        // No state broadcast has been sent at all, so loading the list alone started no playback.
        assertTrue(states().isEmpty());
        // With the list there, the asked track plays.
        playAfterDownload(saved, load);
        // The third run finds the saved file, and the service adopts the loaded list and the asked
        // track 2.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.trackIndex);
        assertEquals("Track 2", service.currentTitle());
        assertEquals(AudioService.PlayerState.Playing, service.playerState());
    }
}
