/*
 * Runs one MediaPlayer at a time for the track the service's Playlist points at. Requests arrive
 * on the main thread through onStartCommand. play releases the previous player, creates a new one
 * and prepares it asynchronously; onPrepared then starts it, and onCompletion advances the list or
 * stops. Every state change goes through setState, which mirrors the state into the playlist,
 * broadcasts it, runs the one-second position ticker and moves the notification in and out of the
 * foreground. The static hooks reach the live instance through running and post their work to the
 * main-thread handler, so they touch fields on the same thread as the commands.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the Playlist it is handed with a MediaPlayer. Pages bind it (action START)
 * and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local
 * broadcasts. A PLAY intent naming a playlist the service does not hold (the play-after-download
 * PendingIntent) fires its PLAYLIST_LOAD_INTENT and plays once the manager has loaded that list;
 * when that manager cannot load it, the play is dropped with the player's error.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent as name() in EXTRA_STATE, so renaming a constant changes what pages receive.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev455392.app1026522.";
    /**
     * onStartCommand compares against these with equals, and the *Action getters return the same
     * strings.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * Read from a PLAY intent: a missing TRACK_INDEX means -1 and a missing SEEK_TO means 0.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent through LocalBroadcastManager with the default category, so they reach only receivers
     * in this process whose filters list that category.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel is created in buildNotification on Android O and later.
     */
    private static final String CHANNEL_ID = "player";
    /** The cache file every page selects in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The ticker sends one POSITION_CHANGED broadcast per second while Playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the static hooks the playlist managers call. */
    private static volatile AudioService running;

    /** The kind of page that last drove the service (0 audio page, 2 podcast pages). */
    public int playerType;
    /** Index of the current track in the playlist, -1 for none. */
    public int trackIndex = -1;

    /**
     * Read by play, PREVIOUS, NEXT and onCompletion, and replaced by setPlaylist and the static
     * hooks.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used for the notification and the now-playing text; a title from the PLAY intent wins over
     * the item's own.
     */
    private String title;
    /**
     * A new instance is made for each track; it is null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; every position, duration and seek call on
     * player checks it first.
     */
    private boolean prepared;
    /**
     * Set by setDataSource: remote items stream unless a cached download is found.
     */
    private boolean streaming;
    /**
     * A start offset in ms, applied in onPrepared; 0 starts at the beginning.
     */
    private int seekOnPrepare;
    /**
     * Changed only in setState, so every change is broadcast.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * The service's copy of the repeat mode, taken from a list in setPlaylist and handed on to
     * expanded lists.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * On by default; onCompletion shows how it combines with the repeat mode.
     */
    private boolean autoPlay = true;

    /**
     * Non-null while a PLAY waits for its list to load; the next three fields keep that request's
     * track, offset and title for onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;
    /** Hears the waiting list's manager fail to load it. */
    private BroadcastReceiver pendingLoadFailed;

    /**
     * A main-looper handler: it runs the position ticker and the work posted by the static hooks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reschedules itself each second and stops by itself once state leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper explicitly because the static hooks post from worker threads.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcastManager exist, because the hooks use both as
        // soon as they see the instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hooks that arrive during teardown skip this instance.
        running = null;
        // Unregisters any waiting receiver, then releases the player and removes the ticker, so no
        // callback points at the destroyed service.
        stopHearingManager();
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /** A bind, whatever its intent (START or PLAY), only hands the service over. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance; a bind does not start playback.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra keeps the previous page type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String trackTitle = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The play is deferred only when the intent names a list and carries a way to load it,
            // and the service holds no list or a different one. Example: while holding list a, a
            // PLAY for b with a load intent waits, but a PLAY for a plays at once.
            if (playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is loaded by its manager; onPlaylistLoaded then plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                pendingTitle = trackTitle;
                // Listening starts before send, so a failure broadcast from the manager finds the
                // receiver already registered.
                hearManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
                try {
                    // A cancelled PendingIntent can never load the list, so the play is dropped at
                    // once.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    dropPendingPlay();
                }
            } else {
                // No list is named, or it is already held, so this plays on the current list.
                play(index, seekTo, trackTitle);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT play only when the list reports that its position moved; otherwise
            // nothing changes.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex(), 0, null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex(), 0, null);
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** Called on a playlist manager's worker thread after a saved playlist was loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // running is read once, so the posted work uses the same instance even if the field
        // changes.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited list plays. A list with another id, or one that arrives
                    // after the wait was dropped (pendingPlaylistId is then null), is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        // Done before playing, so a late failure broadcast from the manager cannot
                        // drop a play already under way.
                        service.stopHearingManager();
                        service.setPlaylist(loaded);
                        // The pending fields are still set after the id is cleared, so they can be
                        // read here.
                        service.play(service.pendingIndex, service.pendingSeek, service.pendingTitle);
                    }
                }
            });
        }
    }

    /** Hears the PLAYLIST_NOT_LOADED and ERROR broadcasts of the manager named by its prefix. */
    private void hearManager(String managerPrefix) {
        // At most one receiver listens at a time.
        stopHearingManager();
        // Without a prefix the service cannot hear a failure, so the wait has no failure path.
        if (managerPrefix == null) {
            return;
        }
        // Example: the prefix p. gives the actions p.broadcast.PLAYLIST_NOT_LOADED and
        // p.broadcast.ERROR.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // Broadcasts that carry the default category match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingLoadFailed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either action drops the current wait, whichever list the broadcast concerns.
                dropPendingPlay();
            }
        };
        broadcastManager.registerReceiver(pendingLoadFailed, filter);
    }

    private void stopHearingManager() {
        if (pendingLoadFailed != null) {
            broadcastManager.unregisterReceiver(pendingLoadFailed);
            pendingLoadFailed = null;
        }
    }

    /** The waiting list could not be loaded: its play is dropped. */
    private void dropPendingPlay() {
        // Clearing the id makes a later onPlaylistLoaded for that list do nothing.
        pendingPlaylistId = null;
        stopHearingManager();
        broadcastError(getString(R.string.player_error_no_playlist));
    }

    /**
     * Called on a playlist manager's worker thread after a playlist was expanded. A service on that
     * list goes on with the expanded one, at the track it plays, keeping its modes.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // Reads running once, as onPlaylistLoaded does.
        final AudioService service = running;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Acts only when the expanded list matches the one in use; the player itself
                    // is not touched.
                    if (expanded.matches(service.playlist)) {
                        // The playing track is looked up by url in the expanded list; the index is
                        // -1 when nothing plays or the track is absent.
                        int index = service.currentItem != null ? expanded.indexOfUri(service.currentItem.url) : -1;
                        // If the track is not found, the expanded list keeps its own current index
                        // and trackIndex stays as it was.
                        if (expanded.isValidIndex(index)) {
                            expanded.setCurrentIndex(index);
                            service.trackIndex = index;
                        }
                        // The modes are carried over from the old list, since the expanded one
                        // arrives from the manager with its own.
                        expanded.repeatMode = service.repeatMode;
                        expanded.shuffleMode = service.playlist.shuffleMode;
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    /**
     * Plays track index of the playlist from seekTo ms. Resumes instead when the service is paused
     * on that track (or no track is named).
     */
    private void play(int index, int seekTo, String trackTitle) {
        // The resume case. Example: when paused on track 3, a PLAY with index -1 or 3 resumes
        // where it stopped, while index 5 starts track 5 from seekTo.
        if (state == PlayerState.Paused && prepared && (index < 0 || index == trackIndex)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // With nothing to play, an error is broadcast and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.player_error_no_playlist));
            return;
        }
        // Example: with a 4-track list, index 7 or -1 falls back to the list's current index if
        // that is valid, else to 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        // Keeps the list's position in step, so PREVIOUS, NEXT and completion move on from this
        // track.
        playlist.setCurrentIndex(index);
        // The old player goes before the new one is made; prepared stays false until onPrepared.
        releasePlayer();
        trackIndex = index;
        currentItem = playlist.get(index);
        title = trackTitle != null ? trackTitle : currentItem.title;
        seekOnPrepare = seekTo;
        // The track and text broadcasts go out before preparing, so pages update while the track
        // loads.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_TRACK_INDEX, index));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        // All listeners are set before prepareAsync, so no callback is missed.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
            // Preparing is reached only after the data source is set; a failing source goes
            // straight to fail.
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared or onError follows on the main looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource and prepareAsync can throw runtime exceptions as well as IOException,
            // and all of them end in fail with the exception's message.
            fail(e.getMessage());
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        // Remote and live items count as streaming until a cached file replaces the url.
        streaming = item.isRemote();
        if (item.isAsset()) {
            // Assets are opened under the list's folder. Example: folder music and url a.mp3 open
            // music/a.mp3, and with no folder a.mp3 is opened.
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in finally, whether setDataSource succeeded or threw.
                fd.close();
            }
        } else {
            // A remote item downloaded into the pages' shared cache plays from its file.
            AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
            // Only an entry marked kept that has a file name yields a path.
            String path = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : "";
            // If the download was deleted, the track streams from the url instead.
            if (path.length() > 0 && new File(path).exists()) {
                streaming = false;
                mediaPlayer.setDataSource(path);
            } else {
                mediaPlayer.setDataSource(item.url);
            }
        }
    }

    private void pause() {
        // Only Playing can pause; a PAUSE while Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Broadcasts Stopped even when the service is already stopped.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives its player.
        prepared = false;
    }

    /** A failed track ends in Stopped and an ERROR broadcast with the message. */
    private void fail(String reason) {
        // An absent or untitled item gives an empty name in the message.
        String name = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stop();
        // R.string.player_error_unknown is used when the exception had no message.
        broadcastError(getString(R.string.player_error_playing, name,
                reason != null ? reason : getString(R.string.player_error_unknown)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // An offset of 0 or less skips the seek.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        mediaPlayer.start();
        // Playing starts the position ticker and puts the notification in the foreground.
        setState(PlayerState.Playing);
    }

    /** At the end of a track the list advances as its repeat mode says; autoPlay off stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances when autoPlay is on or the list repeats. The list's own repeatMode is read
        // here, and setRepeatMode keeps it equal to the service's. Example: with autoPlay off and
        // repeat OFF, playback stops after the track.
        if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF) &&
                playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.currentIndex(), 0, null);
        } else {
            // Reached at the end of the list, or with autoPlay off and repeat OFF.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        fail(getString(R.string.player_error_media, what, extra));
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the list so code holding the Playlist sees the player state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // A Parcelable AudioItem, or null when no track has been chosen yet.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
        // Any pending tick is removed before restarting, so only one ticker chain runs; calling
        // run() sends the first position at once.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            positionUpdater.run();
        }
        if (newState == PlayerState.Stopped) {
            // Stopped: the service leaves the foreground and the notification is removed.
            stopForeground(true);
        } else {
            Notification notification = buildNotification();
            if (newState == PlayerState.Paused) {
                // Paused: the service leaves the foreground but keeps the notification, which is
                // posted again under the same id so it shows the paused text and can be swiped
                // away.
                stopForeground(false);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(R.id.audio_player_notification, notification);
            } else {
                // Preparing and Playing keep the service in the foreground.
                startForeground(R.id.audio_player_notification, notification);
            }
        }
    }

    private Notification buildNotification() {
        // Creating an existing channel again changes nothing, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.player_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_player)
                .setContentTitle(title)
                .setContentText(getString(state == PlayerState.Paused ? R.string.player_paused
                        : state == PlayerState.Preparing ? R.string.player_preparing : R.string.player_playing))
                .setOngoing(state != PlayerState.Paused);
        // A tap opens the page class the list names, with fromNotification set; without an owner
        // the notification has no tap action.
        if (playlist != null && playlist.ownerClass != null) {
            Intent page = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means each build updates the extras of one
            // shared PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The url lets a page ignore positions of a track it is not showing.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.url : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list whose items the next PLAY, PREVIOUS and NEXT refer to; null for none. */
    public void setPlaylist(Playlist playlist) {
        // Leaves the player alone, so a track already playing goes on.
        this.playlist = playlist;
        if (playlist != null) {
            // A null list keeps the service's repeat mode.
            repeatMode = playlist.repeatMode;
        }
    }

    /** Whether the list goes on to the next track when one ends with repeat off. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Whether a track is being prepared or played. */
    public boolean isActive() {
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /** Moves the current track to ms; before the track is prepared, it starts there. */
    public void seekTo(int position) {
        if (prepared) {
            // Broadcast at once, so pages move without waiting for the next tick.
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Applied by onPrepared, but a later play replaces it with that request's offset.
            seekOnPrepare = position;
        }
    }

    /** Position of the current track in ms, -1 when none is prepared. */
    public int getPosition() {
        // -1 before onPrepared and after a release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 when unknown. */
    public int duration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isReady() {
        return prepared;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track being played, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        // Never null, so callers can read fields without a check.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String currentTitle() {
        return title;
    }

    /** Preparing counts as playing: the pages show the pause control from the play request on. */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Whether the current track comes from the network. */
    public boolean isStreaming() {
        // False when a remote item plays from its cached file.
        return currentItem != null && streaming;
    }

    /** Whether the current track comes from a bundled asset or a file. */
    public boolean isLocal() {
        return currentItem != null && !streaming;
    }

    public PlayerState playerState() {
        return state;
    }

    public Playlist.ShuffleMode shuffleMode() {
        // SEQUENTIAL when no list is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode repeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Both copies are set, because onCompletion reads the list's mode and repeatMode() returns
        // the service's.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
