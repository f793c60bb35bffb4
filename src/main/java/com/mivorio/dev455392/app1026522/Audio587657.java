/*
 * Runs a screen that lists audio tracks and drives playback through a bound audio service and a
 * bound download-cache service. The track list is either built directly from resource arrays or
 * requested from a playlist manager service, which answers with local broadcasts. On each answer
 * the list is adopted, synced into the audio service, shown through the RecyclerView adapter and
 * saved again. Button taps and context-menu picks become intents for the audio service, the cache
 * service or the ringtone service. State broadcasts from the audio service drive the seek bar,
 * title, time text, blinking and play/pause buttons. Services and receivers are attached in
 * onStart and detached in onStop, shuffle and repeat modes live in shared preferences, and a
 * progress dialog, a metadata task and an info dialog run one after another to show track details.
 */
package com.mivorio.dev455392.app1026522;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Adapter callbacks come back here because refreshList passes this activity to the PlaylistAdapter
 * constructor three times, as its listeners.
 */
public class Audio587657 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener,
    TrackAdapter.AdapterPlaybackListener, TrackAdapter.AdapterCacheListener {
    /**
     * Shared-preferences file for the shuffle mode (key "PLAYLIST_MODE") and the repeat mode (key
     * "REPEAT_MODE"). The list position goes to the separate per-activity file from getPreferences
     * instead.
     */
    private static final String PREF_NAME = "com.mivorio.dev455392.app1026522.AudioActivity";
    /**
     * The one file name that loadPlaylist, savePlaylist, expandPlaylist and the pending load
     * intent in the download-and-play path all give the manager, so they all read and write the
     * same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Audio587657_playlist.json";
    /**
     * When the cache service connects, this file is merged into the shared "audio_cache.dat"
     * selection and then deleted.
     */
    private static final String CACHE_FILENAME = "Audio587657_cache.dat";
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private PlaylistSource cacheHandle;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set from the context menu and read when the
     * progress dialog is prepared. If it comes back non-null from saved state, onCreate treats the
     * lookup as still running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and set to null by showTrackInfo.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by hasChangedHtml: a live stream whose URL equals this value skips the network
     * lookup and gets empty info. It is volatile so that a write made on another thread is seen
     * here. It is also kept in saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager to expand them. It
     * then picks load over a direct build in onCreate, a save in onStop, and the reload check in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0. Either path clears it once
     * it runs with both a playlist and a service present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed. startRefreshing and stopRefreshing check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists
     * and kept in saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. The OK button and cancel clear it. onSaveInstanceState
     * saves the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * baseColor and accentColor keep this start value until applyThemeColors finds a text color or
     * a toolbar theme.
     */
    private int baseColor = -0x20000001;
    private int accentColor = -0x20000001;
    private int displayRotation = -1;
    /**
     * Track index to play on arrival, read from the AUTO_PLAY_TRACK extra. -1 means none.
     * Whichever of refreshList and the service connection runs with both a list and a service uses
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlayMode playMode = PlayMode.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private static final String SETTINGS_PACKAGE_URI = "package:com.mivorio.dev455392.app1026522";
    /**
     * Request code for the system write-settings screen. onActivityResult only reacts to this
     * value.
     */
    private static final int SET_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Codes 1 to 3 do three jobs: they are the pending request code, the code passed to
     * requestPermissions, and the key onRequestPermissionsResult uses to choose ringtone,
     * notification or alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * pendingRequestCode and pendingTrackIndex are always set and cleared together. -1 in both
     * means no tone request is waiting on a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while a refresh spinner was asked for but the menu item did not exist yet. It is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending is set before bindService so
     * a second onStart does not bind again before the connection arrives. onStop clears both when
     * it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Looked up once in onCreate when still -1. Share text uses it to name the app when a track
     * gives no description.
     */
    int appNameResId = -1;
    /**
     * The allow flags start true. They gate the context-menu entries and the matching actions, and
     * shareEnabled gates the share menu item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    /**
     * The blink runnable flips this on each tick, so the next tick shows the opposite visibility.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the visibility of the current-time text, so a paused track blinks.
     * stopTimeBlink leaves it visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service every 1000 ms while it plays, updating the seek bar and the current-time
     * text. It reposts itself only while isPlaying is true, so a pause or stop ends the loop. It
     * also stops once onStop nulls seekBar, because the guard then fails.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                String time;
                // A position of -1 means the service has none. The text then shows "0:00", and -1
                // is passed to the bar as it is.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * cacheSyncTask is the latest reconciliation task, cancelled in onStop. audioCacheService is
     * set in the cache connection callback, and cacheBound tracks that binding.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio587657_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }
    /**
     * The grant is checked again with canWriteSettings rather than taken from resultCode. If it is
     * now allowed and a tone request is waiting, the flow goes on with the saved code and index.
     * If it is still refused, the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day. It is the max age sent with a normal
     * load request.
     */
    private static final long CACHED_LIST_MAX_AGE = 1000L * 60L * 60L * 24L;
    /**
     * Built with no Looper argument, so it posts to the thread that creates the activity. The
     * dialog steps use it to run later on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Handles the manager's answers. LOADED adopts the list and saves it, NOT_LOADED starts an
     * expansion, EXPANDED adopts the list and ends the spinner, and ERROR ends the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the list shown until now. It is true when the service has no list or holds this
                // one, and then the service is handed the new list.
                boolean syncNeeded = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap. Preferences win, and the old list is only
                // the fallback when no preferences exist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio587657_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back to PLAYLIST_FILENAME through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The UI is rebuilt after the swap. A paused service that holds this list gets
                    // the blinking time back, because the state broadcast that started it is not
                    // repeated.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.playerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the full list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except the list is not saved here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean syncNeeded = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio587657_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when no list came back, so the spinner does not stay on.
                stopRefreshing();
            } else if ("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // statusName must be a PlaylistStatus constant name. Enum.valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING changes anything here, by stopping the spinner. Other
                    // statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app1026522.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Turns audio-service broadcasts into UI changes. Every action is ignored unless the service
     * holds the list shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name. A missing or unknown name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops, and the bar and time return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.currentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reloads duration and position and starts the one-second
                    // polling again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app1026522.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev455392.app1026522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // service has stopped and the title does not already read no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.playerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app1026522.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app1026522.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot and also becomes statusText.
                String error = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * The menu item id is the playlist index, because onCreateContextMenu adds each entry with the
     * index as its item id. The group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An id of -1 carries no index and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Only stores the item and opens the progress dialog. onPrepareDialog starts the actual
        // lookup.
        if (groupId == TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.get(id);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        // Only starting playback is reported to analytics.
        boolean logEvent = false;
        switch (groupId) {
            case RINGTONE:
                // The WRITE_SETTINGS grant is checked first. The request code and index are kept
                // in pendingRequestCode and pendingTrackIndex so onActivityResult can resume
                // afterwards.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, id);
                    }
                }
                break;
            // Shares one line of text about the chosen track. If describeTrack gives nothing, the
            // line names the app instead.
            case SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.get(id);
                        if (item != null) {
                            String desc = describeTrack(item);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                    ThemeResolver.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PLAY intent for the audio service, wrapped in a PendingIntent, and hands it
            // to the cache service with the download. The cache can then start playback when the
            // file is ready. Only downloadable, non-live tracks qualify.
            case CREATE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.get(id);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        // A fresh request code for each PendingIntent keeps the system from
                        // returning an earlier PendingIntent with stale extras.
                        int launchCode = IdGenerator.next();
                        String title = item.title;
                        Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio587657_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev455392.app1026522.extra.TITLE", title);
                        }
                        // The manager's load intent is passed along as a PendingIntent, so the
                        // receiver can reload this list from PLAYLIST_FILENAME.
                        Intent plIntent =
                            Audio587657_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, launchCode, intent, 0);
                        // If no PendingIntent came back, nothing is queued and a toast reports
                        // that the audio service could not be started.
                        if (pi != null) {
                            // The bound cache service gets the call directly. Without a binding,
                            // the same download goes out as a DOWNLOAD intent with the AUTOPLAY
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same track checks as download-and-play, but with no play intent attached, and
            // AUTOPLAY is false on the intent path.
            case BEGIN_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.get(id);
                    if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the choice does nothing.
            case CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.get(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Radio and audio entries share one path: play the track and log the event.
            case START_RADIO:
            case START_AUDIO:
                playTrackAt(id);
                logEvent = true;
                break;
            // Acts only when the service holds this list and the index is playable. Autoplay is
            // turned off before the pause intent is sent.
            case PAUSE_AUDIO:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.pauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_AUDIO:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.stopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // With the service holding this list, it seeks to 0 and zeroes the cached progress for
            // the uri at this index. Otherwise only the cached progress is zeroed. seekTo(0)
            // rewinds whatever track the service is on, while setProgress targets the index from
            // the menu. Rows are redrawn only if something changed.
            case RESET_PROGRESS: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached file, through the bound cache service or else through a
            // DELETE intent.
            case DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.get(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups this switch does not know go to the superclass, and the analytics step below
            // is skipped.
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
    /**
     * Keys for the saved instance state. onCreate reads back the same keys that
     * onSaveInstanceState writes.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Any other id falls
     * through to the superclass.
     */
    static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Order: inflate the controls, wire the buttons, set up the list, restore saved fields, read
     * the autoplay extra, then load, build or follow the manager's running work, and finally apply
     * the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587657_activity_title);

        // The stub becomes the music_controls layout. NO_ID makes the inflated root keep its own
        // id instead of taking the stub's.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can toggle them later without
        // looking them up again.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler. Later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ThemeResolver.getAppNameResId(this);
        }
        // True when the info dialog was open or a lookup was still pending at the save. It then
        // forces a max age of 0 on the load request.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The last title is shown at once, before the service reconnects and may replace it.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is missing, which means nothing plays on arrival.
            autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The list is asked for unless a load or an expansion is already under way.
        if (!Audio587657_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesResId = R.array.Audio587657_track_types;
            int trackFilesResId = R.array.Audio587657_track_files;

            // Which path runs depends on the track types and files arrays, not on saved state.
            playlistExpandable = Playlist.isExpandable(this,
                trackTypesResId, trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no dialog involved the request says 86,400,000 ms; with the info
                // dialog open or restoring it says 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo)
                    ? CACHED_LIST_MAX_AGE : 0;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built here from the resource arrays. It uses
                // the same id that expandPlaylist gives its list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio587657/playlist_0";
                expander = expander.setSources(
                    this,
                    R.array.Audio587657_track_files,
                    R.array.Audio587657_track_titles,
                    R.array.Audio587657_track_descriptions,
                    trackTypesResId);
                expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a restore these flags come back from the bundle, so only a fresh start works them
            // out again.
            if (savedInstanceState == null) {
                int trackTypesResId = R.array.Audio587657_track_types;
                int trackFilesResId = R.array.Audio587657_track_files;
                playlistExpandable = Playlist.isExpandable(this,
                    trackTypesResId, trackFilesResId);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way only needs its spinner back. Its result arrives as a
            // broadcast.
            if (Audio587657_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar text color is known yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio587657_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHED_LIST_MAX_AGE);
            }
        }
    }
    /**
     * Brings the cache entries in line with the network and the player, off the main thread. The
     * activity field must be set before execute, as runCacheSync does. Per track: a kept entry
     * loses keep unless on Wi‑Fi with its file present. A DOWNLOADED entry gains keep in that case
     * and otherwise drops to NONE. On cellular a QUEUED entry is downloaded. A PLAYING or
     * STREAMING entry that is not the service's current track becomes STOPPED. The current track
     * takes STREAMING, PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio587657 activity;
        @Override
        protected Boolean doInBackground(Object ... objects) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean onCellular = NetworkState.isCellular();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands as the item
                    // each track is compared with.
                    AudioItem currentItem = isCurrentList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked on every track, so the cancel(true) in onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                // Example: on Wi‑Fi with the file on disk, ok is true and keep
                                // stays. On cellular, onWifi is false, so keep is cleared even if
                                // the file exists.
                                boolean ok = onWifi && activity.cachedFileExists(cacheItem.url);
                                if (!ok) {
                                    activity.audioCacheService.setKeep(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean ok = onWifi && activity.cachedFileExists(cacheItem.url);
                                    if (ok) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            // The status comes from the entry fetched at the top of this
                            // iteration.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (onCellular && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.audioCacheService.download(item.url, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING
                                || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isCurrentList || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's status is set from the player even when the cache
                        // has no entry for it.
                        if (isCurrentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheStatus.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                    CacheItem.CacheStatus.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep and DOWNLOADED rules run. The player
                    // statuses are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean ok = onWifi && activity.cachedFileExists(cacheItem.url);
                                if (!ok) {
                                    activity.audioCacheService.setKeep(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean ok = onWifi && activity.cachedFileExists(cacheItem.url);
                                    if (ok) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw the rows.
            return updated;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Reads the play mode each time the screen becomes visible.
        playMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache intent is built on the application context, and startService runs before
            // bindService.
            Intent intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The UI is drawn from current state at once, before the service connects.
        refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // No save while an expansion runs, because expandPlaylist asks the manager to save
            // when it finishes.
            if (!Audio587657_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling seekBar also ends the progress polling, whose guard needs it. Both views are
        // looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    /**
     * Finds the seek bar again and draws one of two states. When the service holds this list, the
     * bar, time texts, title and buttons follow the service, and polling starts if it plays.
     * Otherwise everything is reset to empty with the no-track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());
                    // The service title replaces the shown one only when no title view is cached
                    // yet or the title is empty or no-track. A message already shown, such as an
                    // error, is not overwritten.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.currentTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.duration();
                    // A duration of -1 shows as "0:00".
                    time = (duration != -1) ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service holds this list. The time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                        int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so they stop showing a playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * The test used everywhere for "the service is playing this screen's list": both exist and the
     * lists match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }
    private void setTrackTitle(String title) {
        // statusText mirrors the last title shown. It is saved in state and compared with no-track
        // by other methods.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    private void stopTimeBlink() {
        // Stopping needs currentTimeView already looked up. Before that the call does nothing, and
        // the text is left visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int colorArgb, int textColorArgb) {
        if (colorArgb != -1) {
            toolbarColor = colorArgb;
            LinearLayout controlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColorArgb);
    }
    /**
     * With -1, the base color is the contrast color of the toolbar theme. Otherwise it is the
     * given text color. The accent is a variant of the base when a toolbar theme exists, and
     * otherwise equals the base. Base tints the transport buttons and texts, and accent tints the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeResolver2.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeResolver2.getThemeFor(this, toolbarTheme);
                baseColor = ThemeResolver2.getContrastColor(themedContext);
            }
        } else {
            baseColor = textColor;
        }
        accentColor = baseColor;
        int toolbarTheme = ThemeResolver2.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeResolver2.getThemeFor(this, toolbarTheme);
            accentColor = ThemeResolver2.getAccentVariant(themedContext, baseColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(baseColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(baseColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(baseColor);
        }
    }
    /**
     * Shuffle on takes the base color, and sequential takes the accent color. The icon stays the
     * same.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;
                case SHUFFLE:
                    tintColor = baseColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF takes the accent color with the repeat icon. ONE_TRACK takes the base color with the
     * repeat-one icon. ALL_TRACKS takes the base color with the repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = baseColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeResolver2.resolveColor(this, R.attr.colorPrimary));
                    tintColor = baseColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;
                intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Without a matching service list, previous only moves the cursor and redraws, and no
            // audio starts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.prevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each step
            // shows its own toast.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    /**
     * Before API level 23 (Marshmallow) there is no separate grant, so it is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }
    /**
     * The same listener serves both buttons, so callers switch on the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Records the waiting request before leaving the app, so onActivityResult can go on with it.
     * Refusing or cancelling the dialog clears the record.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the WRITE_SETTINGS page for this package. The result comes
                            // back with SET_WRITE_SETTINGS_REQUEST_CODE.
                            intent.setData(Uri.parse(SETTINGS_PACKAGE_URI));
                            startActivityForResult(intent,
                                SET_WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    /**
     * trackIndex is a playlist index, and requestCode picks ringtone, notification or alarm.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored again here, because the rationale path and onRequestPermissionsResult read the
        // index from the fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage write permission comes next: after a rationale dialog when the system says to
        // show one, and otherwise by a direct request. When it is already granted, the tone is set
        // now and the waiting request is cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio587657.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Example: code 2 maps to TYPE_NOTIFICATION. Any other code sets nothing but still
            // clears the pair.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST_CODE:
                    setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Checks in order: storage mounted, a list present, a valid index, a non-live track, and a
     * phone radio for ringtones. Only then is the item, the list folder and the tone type sent to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsTone(int id, int toneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.get(id) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app1026522.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app1026522.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }
    private boolean hasCellularRadio() {
        // Assumed true when there is no telephony manager. PHONE_TYPE_NONE means the device has no
        // phone radio.
        boolean has = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            has = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }
    /**
     * The cache service maps the URL to a local path. A null or empty path, or no bound service,
     * counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getPath(path)).exists();
    }
    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A remote
     * item adds a space and its URL. With no title, only the URL is used, or "" when there is
     * none. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        String title;
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                s = title + " (";
                if (hasAlbum) {
                    s += album;
                    if (hasArtist) {
                        s += ", " + artist;
                    }
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasArtist) {
                    s += artist;
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasYear) {
                    s += year;
                }
                s += ")";
            } else {
                s = title;
            }
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.url;
            }
        } else {
            String uri;
            if (item != null && (uri = item.url) != null && uri.length() > 0) {
                s = item.url;
            }
        }
        return getString(R.string.listening_to, s);
    }
    private String getToneTypeName(int toneType) {
        int resId;
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return getString(resId);
    }
    /**
     * Group ids for the context menu. They must stay distinct, because onContextItemSelected
     * switches on them. TRACK_INFO is checked before that switch.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int CREATE_DOWNLOAD_AND_PLAY = 11;
    private static final int BEGIN_DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int START_RADIO = 14;
    private static final int START_AUDIO = 15;
    private static final int PAUSE_AUDIO = 16;
    private static final int STOP_AUDIO = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int DELETE_DOWNLOAD = 19;
    @Override
    public void onItemClick(int id) {
        // A negative index ignores the tap.
        if (id < 0) {
            return;
        }
        playTrackAt(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.get(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity. A missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty or unlaid list, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor listState = prefs.edit();
                if (listState != null) {
                    listState.putInt("listIndex", index);
                    if (playlist != null) {
                        // The list's player state and current index are stored along with the
                        // scroll row.
                        listState.putString("playerState", playlist.playerState.name());
                        listState.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    listState.commit();
                }
            }
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh menu item is kept only when the list can be refreshed. Otherwise
        // refreshMenuItem is null, and startRefreshing defers its work.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshing call that arrived before this menu existed.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens. Example:
        // ONE_TRACK checks repeat_mode_single, and any unlisted mode checks repeat_mode_off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selected = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    selected = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selected = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = submenu.findItem(selected);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Entries that leave handled false also reach the superclass, as the shuffle entries
        // always do.
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The list position is saved first so it can be restored after the expanded list
            // arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            // Prefers the service's current track: its title unless that is no-track, plus the URL
            // for remote items. Otherwise it describes the list's current item. The app name is
            // used when both give nothing.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.currentTitle();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                text = describeTrack(playlist.currentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    ThemeResolver.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the lookup also removes the progress dialog, so the next
                            // showDialog builds it again.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                    });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG: {
            // The fields are filled only while showingTrackInfo is true and the view exists.
            if (!(showingTrackInfo && trackInfoView != null)) {
                break;
            }
            TextView titleText =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading =
                trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            break;
        }
        case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
            final AudioItem item = pendingTrackInfoItem;
            // With no item, the removal is posted so it runs after the current dialog call
            // finishes.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
            // Live streams go to the network lookup only when their URL differs from lastBadHtml.
            // Otherwise empty info is shown at once.
            if (item.streamType.isLive()) {
                if (hasChangedHtml(item.url)) {
                    pendingTrackInfoItem = item;
                    OnTrackInfoCallback streamCallback = new OnTrackInfoCallback() {
                        @Override
                        public void trackInfoRetrieved(AudioTrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    StreamMetadataTask task = new StreamMetadataTask(streamCallback);
                    trackInfoTask = task;
                    task.execute(item.url);
                } else {
                    showTrackInfo(item, AudioTrackInfo.empty());
                }
                break;
            }
            pendingTrackInfoItem = item;
            OnTrackInfoCallback callback = new OnTrackInfoCallback() {
                @Override
                public void trackInfoRetrieved(AudioTrackInfo result) {
                    showTrackInfo(item, result);
                }
            };
            // An asset path gets the playlist folder in front when there is one. For example,
            // folder "music" and uri "a.mp3" open "music/a.mp3". A restored dialog can come before
            // the list is back, with no folder yet.
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(callback);
                trackInfoTask = task;
                try {
                    String trackUri = item.url;
                    String playlistFolder = playlist != null ? playlist.folder : null;
                    if (playlistFolder != null &&
                        !"".equals(playlistFolder)) {
                        trackUri = playlistFolder + "/" + trackUri;
                    }
                    task.execute(getAssets().openFd(trackUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, AudioTrackInfo.empty());
                            }
                        });
                    }
                }
            } else {
                // A track that is not an asset passes its URL to the file task.
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.url);
            }
            break;
        }
        default:
            break;
        }
    }
    /**
     * True for any non-null URL that differs from lastBadHtml.
     */
    private boolean hasChangedHtml(String pageUrl) {
        return (pageUrl != null && !pageUrl.equals(lastBadHtml));
    }
    /**
     * These static helpers let code outside the instance reach the track-info fields.
     */
    static void deliverTrackInfo(Audio587657 activity, AudioItem item, AudioTrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
    static void clearTrackInfoTask(Audio587657 activity) {
        activity.trackInfoTask = null;
    }
    static void resetTrackInfoScroll(Audio587657 activity) {
        activity.trackInfoScrollY = 0;
    }
    static void clearPendingTrackInfoItem(Audio587657 activity) {
        activity.pendingTrackInfoItem = null;
    }
    /**
     * Both task fields are cleared first, so a second result cannot reuse them. The UI work is
     * posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final AudioTrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // A lookup that failed (null) closes the progress dialog with an error toast.
        if (trackInfo == null && handler != null) {
            handler.post(new Audio587657ErrorToastTask(this));
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                    String description;
                    if ((trackInfo != null) &&
                        (trackInfo != AudioTrackInfo.empty())) {
                        final String ln = System.getProperty("line.separator");
                        trackInfoTitle = (description = trackInfo.getDescription()).length() > 0
                            ? (item.title + ln + ln + description) : item.title;
                        trackInfoShoutcast =
                            getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + ln +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) + ln +
                            getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners) + ln +
                            getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners) + ln +
                            getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so their sections are hidden.
                    // The description comes from the list item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.url);
                }
            });
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Gives the manager a fresh, empty list with this screen's id and modes. It then sends EXPAND
     * with the resource array ids, the file name and save-after-expanding, and starts the spinner.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio587657_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio587657/playlist_0";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio587657_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio587657_track_files);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio587657_track_titles);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio587657_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio587657_track_types);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }
    /**
     * Creates the adapter once and swaps the list on later calls, then restores the scroll. When
     * both a list and a service exist, an explicit autoplay track wins over autoPlayPending. It
     * plays only if the service is active, or paused on another list. Example: autoPlayTrack 3
     * with an active service plays index 3, then resets to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio587657));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay this returns early, and autoPlayPending stays as it
                // was.
                if (!autoPlayPending) return;
                boolean isCurrentList =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }
    /**
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.action.LOAD", null,
            this, Audio587657_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }
    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // The index carries over only when the service holds a different list object that
                // matches the new one. The service's index is kept if it still points at the
                // current item. Otherwise the item is searched by equality, then by URL. Example:
                // index -1 and the item at position 6 gives 6. An index that is still invalid
                // leaves the new list's cursor alone.
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.currentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.get(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player state of whatever list the service holds.
                newPlaylist.playerState = audioService.playerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first. Because loadShuffleMode defaults to SEQUENTIAL, the fallbacks
        // run only when no preferences object exists.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.shuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The shown list is shuffled. The service's list is shuffled separately only when it does
        // not share order with the shown list, so a shared order is shuffled once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList =
            (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!serviceList.sharesOrderWith(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // A stored name that is not a ShuffleMode constant makes loadShuffleMode throw on
                // the next read.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu paths pass null, so only the indicator tap shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.repeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the list, the indicator and the preferences all take the new mode. A toast
        // appears only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }
    private Toast toast = null;
    /**
     * One Toast is kept and reused, so repeated messages replace its text instead of stacking.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app1026522.Audio587657.PlaylistManager.action.SAVE", null,
            this, Audio587657_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        // The manager reads the list to save from this static slot, so it must be set before
        // startService.
        Audio587657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.playerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            runCacheSync();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.service.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            runCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /** Brings the cache entries in line with the network and the player, as on each service connection. */
    private void runCacheSync() {
        // A new task is made each time, because an AsyncTask can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    /**
     * Needs both the adapter's item at the index and the service. Otherwise only the list's cursor
     * moves. The play intent is also used as the bind intent when the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.get(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.playAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulled so the next setTrackTitle looks the view up again, and so refreshPlaybackUi
            // takes the service title.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent,
                    audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's list. Exactly one of play and pause is visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing
                ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing
                ? View.VISIBLE : View.GONE);
        }
    }
    private void startRefreshing() {
        // startRefreshing defers its work when the refresh menu item does not exist yet. With no
        // item, startProgressWhenReady stays true, and onCreateOptionsMenu calls this method again
        // once the item is found. With an item, the busy state is applied at once and
        // startProgressWhenReady drops to false.
        boolean menuItemMissing = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            menuItemMissing = false;
        }
        // startProgressWhenReady is also saved in the instance state, so a refresh still pending
        // across a rotation shows again on the recreated menu.
        startProgressWhenReady = menuItemMissing;
    }
    private void stopRefreshing() {
        // Collapses the spinner if there is one, and cancels any spinner still waiting for the
        // menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
