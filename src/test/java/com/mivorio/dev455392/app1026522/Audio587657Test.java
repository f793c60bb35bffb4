/*
 * Robolectric tests of the Audio587657 page against three pieces: a local HTTP server that serves
 * the podcast feed and the Shoutcast status page, a bound AudioService, and an
 * Audio587657_PlaylistManager whose intents the test hands over itself. setUp starts the server,
 * points LocalFeedArrays at it, makes every media source 2,000 ms long and runs AsyncTasks inline.
 * open builds the page, and deliver pumps the started-service queue until it is empty. The tests
 * drive rows, the control bar, menus and dialogs, then read results from views, toasts, shared
 * preferences and the service.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.LocalFeedArrays.class)
public class Audio587657Test {
    private Application app;
    private ActivityController<Audio587657> controller;
    private Audio587657 page;
    /**
     * Filled in by onServiceConnected once setUp idles the main looper.
     */
    private AudioService service;
    private Audio587657_PlaylistManager manager;
    private HttpServer server;
    /**
     * Counts feed reads. Read n serves n + 1 episodes, so the first read gives 2 and a refresh
     * gives 3.
     */
    private final AtomicInteger feedReads = new AtomicInteger();
    /**
     * Read on the server's thread, hence volatile. When false, /7.html answers 404.
     */
    private volatile boolean statusAnswers = true;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlaylistManagerTest.forgetEarlierPages();
        // The shipped list's feed and live stream, at the local server: each read of the feed has one more episode.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder feed = new StringBuilder("<rss><channel><title>P</title>");
            // Only the feed path gets episodes. Every other path except /7.html gets an empty
            // channel.
            for (int i = 0, episodes = path.equals("/podcast/feed.rss") ? feedReads.incrementAndGet() + 1 : 0;
                 i < episodes; i++) {
                feed.append("<item><title>Episode ").append(i + 1).append("</title><enclosure url=\"http://127.0.0.1:")
                        .append(server.getAddress().getPort()).append("/").append(i).append(".mp3\"/></item>");
            }
            byte[] body = (path.equals("/7.html") ? "<html><body>3,1,9,50,2,128,Night Song</body></html>"
                    : feed + "</channel></rss>").getBytes("UTF-8");
            // When statusAnswers is false the status body is still sent, but with a 404, which
            // fetch treats as no status.
            exchange.sendResponseHeaders(path.equals("/7.html") && !statusAnswers ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the shipped list's feed and stream at this server. tearDown clears it again.
        PlaylistManagerTest.LocalFeedArrays.origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // The system never starts this manager. deliver calls its onHandleIntent directly on the
        // test thread.
        manager = Robolectric.buildService(Audio587657_PlaylistManager.class).create().get();
        // Every media source reports 2,000 ms, which the tests see as 0:02 and as the seek bar's
        // maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // AsyncTasks run inline on the calling thread, so metadata fetches finish before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder. The test holds the service strongly from here on.
                service = (AudioService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the main looper deliver onServiceConnected before any test uses service.
        idle(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        PlaylistManagerTest.LocalFeedArrays.origin = null;
        // The current playlist is static state. It is cleared so that the next test starts from
        // the shipped list.
        Audio587657_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the page as the launcher does; its list comes through the playlist manager. */
    private void open() {
        // The component is set by class name, the same way the launcher starts it.
        controller = Robolectric.buildActivity(Audio587657.class,
                new Intent().setClassName(app, app.getPackageName() + ".Audio587657")).setup();
        page = controller.get();
        deliver();
    }

    /** Hands the intents the page started to the player and the playlist manager, as the system would. */
    private void deliver() {
        idle(0);
        // Each handled intent may start more services, so the queue is read until it is empty,
        // with the looper idled between intents. Intents for any other service are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio587657_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onHandleIntent(intent);
            }
        }
        // A final 100 ms idle lets main-looper work that the handled intents posted with a delay
        // run.
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The row must be scrolled to and laid out, or findViewHolderForAdapterPosition returns
        // null.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        return ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void opensTheShippedListAndATapPlaysTheTrackWithTheControlBarFollowing() {
        open();
        // The two tones, the feed's episodes and the live stream.
        assertEquals(5, rows());
        // The first feed read serves two episodes, which sit at rows 2 and 3, ahead of the stream.
        assertEquals("Episode 2", rowTitle(3));
        assertEquals("Radio", rowTitle(4));
        assertEquals("Tone E", rowTitle(1));
        // Before anything plays, the control bar shows no_track.
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        // The tap starts AudioService, and deliver hands the intent over.
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        // The 2,000 ms duration set in setUp.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) page.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its state view.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void choose(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (page.getString(titleRes).equals(entries.getItem(i).toString())) {
                // Clicks each entry whose label equals the title string.
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle(0);
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void controlBarPlaysPausesSkipsAndSeeks() {
        open();
        // Play with nothing picked starts the first row, Tone A.
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        // next moves from row 0 to row 1, and prev moves back to row 0.
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // With fromUser true, the page seeks the player to 1,500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        // The 100 ms allows for the player's position moving. The label truncates 1.5 s to 0:01.
        assertEquals(1500, service.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItemsChangeTheModesAndSaySo() {
        open();
        // The page keeps its modes in this preference file, under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev455392.app1026522.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // The repeat indicator steps from off to one track, then to all tracks, with a toast at
        // each step.
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.repeatMode());
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_all_songs), toast());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // The options menu sets the modes directly, whatever the indicators last showed.
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.repeatMode());
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoDialog() {
        // Tasks given to this executor never run, so the track info fetch stays pending and the
        // progress dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        open();
        choose(0, R.string.audio_context_menu_track_info);
        assertTrue(shownDialog() instanceof ProgressDialog);
        // Turned while the info is fetched: Android shows the kept progress dialog again before the list is back
        // (Robolectric keeps no managed dialogs over a recreate, so the test shows it).
        controller.recreate();
        page = controller.get();
        page.showDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        deliver();

        // Back to inline tasks. The kept progress dialog is removed so the next request can show
        // its own.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page.removeDialog(Audio587657.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        // The description comes from the first shipped tone, and shoutcast_text is hidden for a
        // track that is not a stream.
        assertEquals("Half a second of 440 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusOrSaysItCannot() {
        open();
        choose(4, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        // The stream's name, a blank line and the song title parsed from the served status line.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Night Song",
                text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(page.getString(R.string.metadata_status_online)));
        // metadata_current_listeners is filled with the current and unique counts, 3 and 2 in the
        // served line.
        assertTrue(status, status.contains(page.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status, status.contains(page.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();

        // The status page now answers 404, so the task gives null and the page shows a toast
        // instead of the info dialog.
        statusAnswers = false;
        choose(4, R.string.audio_context_menu_track_info);
        assertEquals(page.getString(R.string.unable_to_get_track_info), toast());
        // The progress dialog went (Robolectric does not dismiss a removed dialog) and no info dialog came.
        assertEquals(null, shadowOf(page).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setAsNotificationSoundAsksForThePermissionsThenTheServiceSetsIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied at first, so the page asks before sending the user to the
        // system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(0, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) shownDialog();
        // The positive button starts the write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed now, so the returned result moves the page on to the storage
        // permission request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is passed back to the page as the system would pass it.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = null;
        // Drains the started services and keeps the last SetRingtoneService intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                set = intent;
            }
        }
        List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET");
        // Matches the CATEGORY_DEFAULT the service adds. Only RINGTONE_SET is registered, so an
        // ERROR answer would leave answers empty.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // The media store is not there under Robolectric: the test takes the copy for it.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The row the service inserts gets this URI, as the default-sound assertion below
        // confirms, so the Android 10 branch's openOutputStream writes into copy.
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);
        // onHandleIntent runs on the test thread instead of the IntentService worker, so the job
        // is finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        idle(0);
        assertEquals(1, answers.size());
        // The inserted row has become the default notification sound.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(4044, copy.size());
    }

    @Test
    public void shareSendsListeningToAndStopStopsPlayback() {
        open();
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The context-menu share uses the long-pressed row's title.
        assertEquals(page.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        deliver();
        // The menu's share uses the track that is playing, now Tone A.
        shadowOf(page).clickMenuItem(R.id.share);
        share = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(page).clickMenuItem(R.id.stop);
        deliver();
        // Stop leaves the player Stopped and puts the play button back on the control bar.
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshReReadsTheFeedThroughTheManagerAndEndsTheBusyState() {
        open();
        Toolbar bar = (Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertTrue(page.onOptionsItemSelected(refresh));
        // The refresh item stays expanded as a busy state until the manager's answer arrives
        // through deliver.
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, feedReads.get());
        // The second read serves three episodes: two tones, three episodes and the stream make 6
        // rows.
        assertEquals(6, rows());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void leavingAndComingBackKeepsTheListTheModesAndTheScrollPosition() {
        open();
        click(R.id.indicator_shuffle);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.scrollToPosition(1);
        idle(0);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        int first = rows.findFirstCompletelyVisibleItemPosition();
        assertEquals(1, first);
        // A full stop and restart of the same page must keep its list.
        controller.pause().stop().restart().start().resume();
        deliver();
        assertEquals(5, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();
        deliver();

        // The list expanded on the first open was saved: it is loaded back, the feed is not read again.
        open();
        assertEquals(5, rows());
        // Still one feed read: the reopened page loaded the saved list instead of reading the feed
        // again.
        assertEquals(1, feedReads.get());
        list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Shuffle was kept for the new page, so one tap turns it off.
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_off), toast());
    }
}
