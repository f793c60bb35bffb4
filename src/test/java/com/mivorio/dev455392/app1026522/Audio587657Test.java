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
import android.os.Bundle;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio587657Test {
    private Application app;
    private ActivityController<Audio587657> controller;
    private Audio587657 page;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(0);
    }

    /** Opens the page as the launcher does. */
    private void open() {
        controller = Robolectric.buildActivity(Audio587657.class,
                new Intent().setClassName(app, app.getPackageName() + ".Audio587657")).setup();
        page = controller.get();
        idle(0);
    }

    /** Hands the intents the page started to the player, as the system would. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void opensTheBundledListAndATapPlaysTheTrackWithTheControlBarFollowing() {
        open();
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) page.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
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
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle(0);
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle(0);
        assertEquals(1500, service.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItemsChangeTheModesAndSaySo() {
        open();
        SharedPreferences modes = app.getSharedPreferences("com.mivorio.dev455392.app1026522.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.repeatMode());
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_all_songs), toast());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.repeatMode());
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoDialog() {
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        open();
        choose(0, R.string.audio_context_menu_track_info);
        assertTrue(shownDialog() instanceof ProgressDialog);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        page.removeDialog(3);
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Half a second of 440 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusOrSaysItCannot() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,9,50,2,128,Night Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        closed.close();
        try {
            // The player holds the page's list (same id), so the page shows it.
            service.setPlaylist(new Playlist.PlaylistExpander("Audio587657/playlist_0", "Radio").expand(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                            "http://127.0.0.1:" + closed.getLocalPort() + "/stream"},
                    new String[] {"Radio One", "Radio Two"}, new String[] {"", ""},
                    new String[] {"live", "live"}).build());
            open();
            choose(0, R.string.audio_context_menu_track_info);
            Dialog info = shownDialog();
            assertEquals("Radio One" + System.lineSeparator() + System.lineSeparator() + "Night Song",
                    text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(page.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(page.getString(R.string.metadata_current_listeners, 3, 2)));
            assertTrue(status, status.contains(page.getString(R.string.metadata_bitrate, 128)));
            info.dismiss();

            choose(1, R.string.audio_context_menu_track_info);
            assertEquals(page.getString(R.string.unable_to_get_track_info), toast());
            // The progress dialog went (Robolectric does not dismiss a removed dialog) and no info dialog came.
            assertEquals(null, shadowOf(page).getDialogById(3));
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsNotificationSoundAsksForThePermissionsThenTheServiceSetsIt() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(0, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) shownDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                set = intent;
            }
        }
        List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // The media store is not there under Robolectric: the test takes the copy for it.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        idle(0);
        assertEquals(1, answers.size());
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(4044, copy.size());
    }

    @Test
    public void shareSendsListeningToAndStopStopsPlayback() {
        open();
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        deliver();
        shadowOf(page).clickMenuItem(R.id.share);
        share = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(page).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshReExpandsThroughTheManagerAndEndsTheBusyState() {
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        controller = Robolectric.buildActivity(Audio587657.class).setup(saved);
        page = controller.get();
        idle(0);
        Toolbar bar = (Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertTrue(page.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());

        Intent expand = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null && intent.getAction().endsWith("PlaylistManager.action.EXPAND")) {
                expand = intent;
            }
        }
        Robolectric.buildService(Audio587657_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle(0);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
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
        controller.pause().stop().restart().start().resume();
        idle(0);
        assertEquals(2, list.getAdapter().getItemCount());
        controller.pause().stop().destroy();

        open();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_off), toast());
    }
}
