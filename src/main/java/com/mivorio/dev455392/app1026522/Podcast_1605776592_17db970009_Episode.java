/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. In onStart it binds two services: AudioService, which plays audio, and
 * AudioCacheService, which stores downloads, cache status and saved positions. It also registers
 * three local broadcast receivers, and onStop undoes all of this. The connection callbacks decide
 * whether this screen hands its playlist to the audio service or adopts the service's own
 * instance. The broadcasts then keep the seek bar, time texts, play/pause buttons, status text and
 * menu items in step. The trackIndex field links everything: it is the shown episode, and it is
 * compared with the service's track index to decide whether the service is playing this episode.
 */
package com.mivorio.dev455392.app1026522;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev455392.app1026522.AudioService.PlayerState;
import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1605776592_17db970009_Episode extends MivorioActivity {

  /**
   * Stays -1 until onCreate finds this activity's position in R.array.activity_000_classes.
   * showTrack passes it to ThemeResolver.resolveName.
   */
  int activityIndex = -1;
  /**
   * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. While false, the options
   * menu hides download, cancel and delete, and the context menu offers no download entries.
   */
  private static boolean downloadsEnabled = true;
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  /**
   * Playlist position of the episode on screen, with -1 meaning none. It is saved under "Track"
   * and restored in onCreate. Every check of whether the service is on this episode compares
   * audioService.trackIndex with it.
   */
  private int trackIndex = -1;
  private boolean showShareAction = true;
  /**
   * Starts as STREAM and is replaced on each onStart from PodcastPreferences. The play button and
   * MENU_PLAY pass it to playTrack, while MENU_STREAM always passes STREAM.
   */
  private PlayMode playMode = PlayMode.STREAM;
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  /**
   * The four menu item references stay null until onCreateOptionsMenu runs, so every method that
   * touches them checks for null first.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Looks the seek bar up once and caches it in the field. onStop clears the field, so the next
   * call after a restart finds the view again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * A value of -1 means no body colour was supplied. The controls bar and episode header are
   * recoloured only for a real colour, but the text colour is always passed on, because
   * applyToolbarColor then falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bodyBackgroundColor, int bodyTextColor) {
    if (bodyBackgroundColor != -1) {
      toolbarColor = bodyBackgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(bodyTextColor);
  }

  /**
   * The cache's own status wins over the player-derived default unless it is NONE. For example, a
   * file still DOWNLOADING while the player reports Playing shows DOWNLOADING. With no bound cache
   * service, the default is returned.
   */
  private CacheStatus resolveCacheStatus(String filename, CacheStatus defaultStatus) {
    CacheStatus status = audioCacheService != null ?
        audioCacheService.getStatus(filename) : CacheStatus.NONE;
    if (status != CacheStatus.NONE) {
      return status;
    }
    return defaultStatus;
  }

  /**
   * With -1, the accent comes from the contrast colour of the theme's toolbar_theme attribute.
   * With any other value, that value is used directly. The icons use SRC_IN so that only their
   * opaque pixels take the accent colour, and the time, status, track and date texts take the same
   * colour.
   */
  private void applyToolbarColor(int bodyTextColor) {
    if (bodyTextColor == -1) {
      int toolbarTheme = ThemeResolver2.resolveThemeAttr(this, R.attr.toolbar_theme);
      // keep the previous color when the theme has no toolbar style
      if (toolbarTheme != 0) {
        accentColor = ThemeResolver2.getContrastColor(ThemeResolver2.getThemeFor(this, toolbarTheme));
      }
    } else {
      accentColor = bodyTextColor;
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColor);
    }
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(accentColor);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColor);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(accentColor);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(accentColor);
    }
  }
  private boolean audioServiceBound;
  private AudioService audioService;
  /**
   * When the audio service connects, this screen's playlist and the service's playlist are
   * reconciled, and then the seek bar and menu are refreshed.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through a reference whose get() can return null. In that
      // case the connection is ignored and audioServiceBound stays false.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      if (audioService == null) {
        return;
      }
      // Set before updateSeekBar so that startAudioIntent afterwards refreshes the seek bar
      // instead of binding again.
      audioServiceBound = true;
      updateSeekBar();
      // The four cases are as follows. If the service holds an empty playlist, ours is handed
      // over. If it holds the same playlist, its instance is adopted. If it holds another playlist
      // that is preparing, playing or paused, nothing changes. If it holds another playlist that
      // is idle, ours replaces it. Player type 2 marks the playlist as this player's, and later
      // checks read that mark.
      if (playlist != null) {
        Playlist current = audioService.getPlaylist();
        if (current == null || current.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.matches(current)) {
          // Sharing the service's own instance keeps currentIndex() in step with the track the
          // service advances to; a separate copy would keep a stale index.
          playlist = current;
        } else if (current.playerState == PlayerState.Preparing ||
                   current.playerState == PlayerState.Playing ||
                   current.playerState == PlayerState.Paused) {
          // another playlist is active; leave it alone
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Forces onPrepareOptionsMenu to run again, because whether the playlists match decides
        // the goto-current item.
        supportInvalidateOptionsMenu();
        if (audioService != null) {
          // If the service is paused on this very episode, the current time text stops blinking.
          // The item comparison guards against an index match that points to a different item.
          if (playlist.currentIndex() == trackIndex) {
            if (audioService.playerState() == PlayerState.Paused) {
              AudioItem playlistItem = playlist.currentItem();
              if (playlistItem != null) {
                AudioItem serviceItem = audioService.getCurrentItem();
                if (playlistItem.isSameAs(serviceItem)) {
                  stopBlinking();
                }
              }
            }
          }
        }
      } else {
        // With no playlist of our own, adopt the service's playlist, but only when it was set with
        // player type 2 and names this class.
        Playlist current = audioService.getPlaylist();
        if (current != null && current.size() > 0) {
          if (audioService.playerType == 2) {
            // Compares against the runtime class name, so the playlist is adopted only when the
            // service recorded exactly this class as its owner.
            String className = Podcast_1605776592_17db970009_Episode.this.getClass().getName();
            if (className.equals(current.ownerClass)) {
              playlist = current;
              showTrack(playlist.currentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag and reference are cleared. audioBindRequested stays set, so onStart
      // does not bind again until a later onStop with a bound service resets it.
      audioServiceBound = false;
      audioService = null;
    }
  };
  private boolean audioBindRequested;
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;

  /**
   * The cache connection sets cacheBound even when the reference yields null. Cache work happens
   * only when a service was actually obtained.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;
      if (audioCacheService != null) {
        // Selects audio_cache.dat, then folds the podcast-specific cache file into it and deletes
        // that file. onStart repeats the same pair when the cache is already bound.
        audioCacheService.select("audio_cache.dat");
        audioCacheService.mergeAndDelete("Podcast_1605776592_17db970009_cache.dat");
        if (playlist != null) {
          // Null checks here cover a trackIndex that has no item, such as -1 before any episode is
          // shown.
          AudioItem playlistItem = playlist.get(trackIndex);
          if (playlistItem != null) {
            String filename = playlistItem.url;
            updateCacheStatus(filename);
            // The saved position is restored only when the service is not on this exact track.
            // When it is, updateSeekBar and progressUpdater show the live position instead.
            boolean isCurrentFile = audioService != null &&
                                  (playlist.matches(audioService.getPlaylist()) &&
                                   audioService.trackIndex == trackIndex);
            if (!isCurrentFile) {
              restoreProgress(filename);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Created on the thread that builds the activity. The DELETED handler uses it to restore the
   * status text after 4500 ms.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick toggles the current-time text; timeVisible holds the visibility to apply next.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()  {
    @Override
    public void run() {
      // Does nothing until setCurrentTimeText has looked up currentTimeText, so blinking cannot
      // start before the first time text is set.
      if (currentTimeText != null) {
        currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  private int accentColor = -536870913;
  private int toolbarColor;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  /**
   * Holds the visibility the next blink tick applies. The tick then flips it, so successive ticks
   * alternate between visible and invisible.
   */
  private boolean timeVisible;
  private ProgressBar downloadProgress;
  private PlayClickListener playClickListener = new PlayClickListener();

  /**
   * Plays the shown episode in the preferred mode, as opposed to the context menu's forced-stream
   * entry.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      playTrack(playMode);
      getActivityTitleForAnalytics();
    }
  }
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Delegates to pausePlayback, which acts only when the service is on this episode.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      pausePlayback();
    }
  }
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Polls the playback position once a second by reposting itself on the seek bar, but only while
   * the service reports playing. The chain ends when playback pauses or stops, when the service
   * unbinds, or when onStop nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar == null) {
        return;
      }
      if (audioService == null) {
        return;
      }
      if (audioService.isPlaying() || audioService.isPaused()) {
        boolean isCurrentList = playlist != null &&
                                playlist.matches(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentList &&
                           audioService.trackIndex == trackIndex;
        // Moves the bar only for this episode. If the service plays another track, the chain keeps
        // polling without touching the view.
        if (isCurrentTrack) {
          int position = audioService.getPosition();
          // Positions of zero or less show as 0:00 instead of being formatted.
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1605776592_17db970009_activity_title);
    // View.NO_ID keeps the id the inflated layout's own root view declares instead of the stub's
    // id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // If the stub is missing, the layout already holds the controls, so the lookups below still
    // work. A null inflate result hides the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each button also opens the context menu on long press, which is built in
    // onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // Searches the array for this activity's own class. Each entry is prefixed with the package
    // name and compared with the fixed qualified name. For example, the entry
    // "Podcast_1605776592_17db970009" matches when the package is
    // com.mivorio.dev455392.app1026522. The labelled break leaves both loops at the first match.
    // Without a match the index stays -1.
    if (activityIndex == -1) {

      String packageName = this.getPackageName();
      String packageQualifiedClassName = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009";
      main_loop:
      for (int arrayId : new int[] {R.array.activity_000_classes}) {
        String[] activityClassNames = getResources().getStringArray(arrayId);
        for (int i = 0; i < activityClassNames.length; i++) {
          String activityClassName = packageName + "." + activityClassNames[i];
          if (packageQualifiedClassName.equals(activityClassName)) {
            activityIndex = i;
            break main_loop;
          }
        }
      }
    }
    // Restores the shown index. If the playlist is not yet known, onStart shows the track later
    // because trackIndex is no longer -1.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        // This local shadows the field. showTrack assigns the field only when the playlist has an
        // item at that index.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1605776592_17db970009_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.load(this, contentAdLayout);
    // Volume keys on this screen adjust the music stream even when nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Sets the initial accent from the theme. onToolbarSwatchReady may replace it later.
    applyToolbarColor(-1);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key "Track" is read back by onCreate.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Runs when the existing instance is reused. setIntent makes later getIntent calls, such as in
   * onStart, see the new extras. The playlist is replaced only when the manager has one, and the
   * view changes only for a real index.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    setIntent(intent);
    Playlist current = Podcast_1605776592_17db970009_PlaylistManager.getCurrentPlaylist();
    if (current != null) {
      playlist = current;
    }
    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    if (trackIndex != -1) {
      showTrack(trackIndex);
    }
  }

  /**
   * Renders one episode. If the playlist is missing or has no item at the index, it returns
   * without changing trackIndex. Otherwise it fills the title, position, date, description, cache
   * status, saved progress and duration, and then refreshes the menu and playback state. The order
   * matters: trackIndex is assigned before the helpers below call getCurrentFile.
   */
  private void showTrack(int trackIndex) {
    if (playlist == null) { return; }
    AudioItem item = playlist.get(trackIndex);
    if (item == null) { return; }

    this.trackIndex = trackIndex;
    String title = item.title;
    String subtitle = "";
    // The item's year field holds the date text. A parsable date is shown as an abbreviated span
    // relative to now, at minute resolution. Unparsable text is shown unchanged, and an empty
    // value hides the date view.
    String dateString = item.year;
    if (dateString != null && dateString.length() > 0) {
      Date parsedDate = DateParser.parse(dateString);
      Date now = new Date();
      if (parsedDate != null) {
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        subtitle = relativeTime.toString();
      } else {
        subtitle = dateString;
      }
    }
    // The artist stays empty here, so the branch further down always hides the artist heading,
    // line and text.
    String artist = "";
    String description = item.description;
    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null) {
      titleText.setText(title);
    }
    TextView trackTextView = (TextView) findViewById(R.id.track_text);
    // Shows a 1-based position. For example, trackIndex 0 in a 12-item playlist formats x_of_y
    // with 1 and 12.
    if (this.trackIndex != -1 && playlist != null) {
      String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

      if (trackTextView != null) {
        trackTextView.setText(trackText);
        trackTextView.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackTextView != null) {
        trackTextView.setVisibility(View.GONE);
      }
    }
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (subtitle != null && subtitle.length() > 0) {
      if (dateView != null) {
        dateView.setText(subtitle);
        dateView.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateView != null) {
        dateView.setVisibility(View.GONE);
      }
    }
    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null) {
      // Only null gets the placeholder. An empty description is shown as empty.
      if (description == null) {
        description = getString(R.string.no_description);
      }
      descriptionText.setText(description);
    }
    TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    if (artist.length() > 0) {
      if (artistHeadingText != null) {
        artistHeadingText.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeadingText != null) {
        artistHeadingText.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null) {
        artistText.setVisibility(View.GONE);
      }
    }
    String filename = item.url;
    updateCacheStatus(filename);
    CacheStatus status = getCacheStatus(filename);
    // The download bar stays visible only while the file is downloading. Otherwise any bar left
    // from a previous episode is hidden.
    if (status != CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }
    restoreProgress(filename);
    // The item duration is scaled by 1000 for the seek bar range, which matches the positions set
    // elsewhere. For example, 1800 gives a maximum of 1,800,000. A duration of 0 or less leaves
    // the total time text and maximum untouched.
    int duration = item.duration;
    if (duration > 0) {
      setTotalTimeText(TimeFormatter.formatDuration(duration));
      if (getSeekBar() != null) {
        seekBar.setMax(duration * 1000);
      }
    }
    updateGotoCurrentVisibility();
    updateMenuItems();
    refreshPlaybackState();
    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ThemeResolver.resolveName(this, activityIndex)).append(")");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1605776592_17db970009_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * True when the service holds a playlist matching ours, whatever track it is on.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null &&
           playlist.matches(audioService.getPlaylist());
  }

  /**
   * Compares only the playlist's own current index with the shown index. It does not consult the
   * service.
   */
  private boolean isCurrentTrack() {
    return playlist != null &&
           playlist.currentIndex() == trackIndex;
  }

  /**
   * Reads the service's current state and applies the same view changes as onPlayerStateChanged.
   * It runs when a track is shown, whereas onPlayerStateChanged runs on broadcasts. Without a
   * bound service, nothing changes.
   */
  private void refreshPlaybackState() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      PlayerState playerState = audioService.playerState();
      if (playerState == PlayerState.Playing) {
        updateSeekBar();
        startBlinking();
        // The cache status takes precedence, so a file that is downloading while it plays shows
        // DOWNLOADING.
        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
      } else if (playerState == PlayerState.Stopped) {
        resetProgress();
        startBlinking();
        showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
      } else if (playerState == PlayerState.Paused) {
        stopBlinking();
        showCacheStatus(CacheStatus.PAUSED);
      } else if (playerState == PlayerState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem item = playlist.get(trackIndex);
          if (item != null && item.isDownloadable() &&
              (audioCacheService == null ||
               !audioCacheService.isCached(item.url))) {
            setStatusText(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * STOPPED and READY clear the status line, and every other status shows its display text. The
   * view is looked up lazily and stays cached until onStop.
   */
  private void showCacheStatus(CacheStatus state) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText == null) {
      return;
    }
    if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
      statusText.setText("");
    } else {
      statusText.setText(state.getDisplayText(this));
    }
  }

  /**
   * Exactly one of play and pause is shown. The whole buttons area also switches its click
   * listener, so tapping anywhere in it does what the visible button does.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Returns 0 without a seek bar. playTrack passes this value as SEEK_TO, so playback starts from
   * the bar's position.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Needs a file, a bound cache and a playlist. The position is stored only when the bound
   * service's current item is this file. For example, a download finishing while that file plays
   * stores both DOWNLOADED and the live position.
   */
  private void setCacheStatus(String file, CacheStatus state) {
    if (file == null) {
      return;
    }
    if (audioCacheService == null) {
      return;
    }
    if (playlist == null) {
      return;
    }
    // Without a bound service playing this file the position is -1, so only the status is
    // stored; otherwise the service's current position is stored with it.
    int position = audioService != null && file.equals(audioService.getCurrentItem().url) ? audioService.getPosition() : -1;
    if (position != -1) {
      audioCacheService.setProgressAndStatus(file, position, state);
    } else {
      audioCacheService.setStatus(file, state);
    }
  }

  /**
   * The branches run in order. Live or asset items play immediately without any cache check.
   * Unstreamable or non-downloadable items do nothing. If the cache is unbound, a toast is shown.
   * A cached file plays from the cache, and STREAM mode streams. Otherwise a download is started
   * that plays when it completes.
   */
  private void playTrack(PlayMode playMode) {
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    // The service is given this playlist and set to autoplay before the item is validated, so even
    // a failed path leaves it holding this playlist.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }
    final AudioItem playlistItem = playlist.get(trackIndex);
    if (playlistItem == null) {
      return;
    }
    if (playlistItem.streamType.isLive() || playlistItem.isAsset()) {
      Intent playIntent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PLAY", null,
          getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);
      // Each play path saves the bar position in the cache and sends it as SEEK_TO, so the service
      // resumes where the bar shows.
      int progress = getSeekProgress();
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.SEEK_TO", progress);
      if (audioCacheService != null) {
        audioCacheService.setProgress(playlistItem.url, progress);
      }
      showCacheStatus(CacheStatus.PLAYING);
      startAudioIntent(playIntent);
      return;
    }
    if (playlistItem.isUnstreamable() || !playlistItem.isDownloadable()) {
      return;
    }
    if (audioCacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache,
                     Toast.LENGTH_LONG).show();
      return;
    }
    if (audioCacheService.isCached(playlistItem.url)) {
      Intent playIntent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PLAY", null,
        getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);
      int progress = getSeekProgress();
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.SEEK_TO", progress);
      audioCacheService.setProgress(playlistItem.url, progress);
      CacheStatus status = CacheStatus.PLAYING;
      // When the service is already on this file, the status reflects whether it is streaming.
      // Otherwise PLAYING is shown.
      if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
        status = audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
      } else {
        status = CacheStatus.PLAYING;
      }
      showCacheStatus(status);
      startAudioIntent(playIntent);
      return;
    }
    if (playMode == PlayMode.STREAM) {
      Intent playIntent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PLAY", null,
          getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);
      int progress = getSeekProgress();
      playIntent.putExtra("com.mivorio.dev455392.app1026522.extra.SEEK_TO", progress);
      audioCacheService.setProgress(playlistItem.url, progress);
      CacheStatus cacheState = CacheStatus.PLAYING;
      // When the service already plays this file from local storage, PLAYING is shown. In every
      // other case the status is STREAMING.
      if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
        cacheState = audioService.isLocal() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
      } else {
        cacheState = CacheStatus.STREAMING;
      }
      showCacheStatus(cacheState);
      startAudioIntent(playIntent);
      return;
    }
    // canDownload is false for files that are queued, downloading, downloaded or playing, and then
    // the tap does nothing.
    if (canDownload(playlistItem.url)) {
      String url = playlistItem.url;
      if (url != null && url.length() > 0) {
        // If external storage is unavailable, a toast is shown instead. An empty URL skips the
        // whole block silently.
        if (NetworkState.isStorageAvailable()) {
          audioCacheService.setProgress(playlistItem.url, getSeekProgress());
          // The play intent makes the cache start playback once the download finishes. A false
          // return means no download was started.
          boolean result = audioCacheService.startDownload(url, false, true,
              Podcast_1605776592_17db970009.createPendingIntent(this, playlist, trackIndex,
                  playlistItem.title, IdGenerator.next()));
          if (!result) {
            Toast.makeText(this, R.string.error_unable_to_start_download,
                Toast.LENGTH_LONG).show();
          }
          return;
        }
        Toast.makeText(this, R.string.error_external_storage_not_available,
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * startService delivers the command. Binding follows only when not yet bound, and the connection
   * callback then refreshes the seek bar. When already bound, the refresh happens here.
   */
  private void startAudioIntent(Intent intent) {
    startService(intent);
    if (audioServiceBound == false) {
      audioBindRequested = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Acts only when the service is on this exact track. The PAUSED status is written to the cache
   * before the PAUSE command is sent.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null && ((playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Needs the time text view to exist. It forces the view visible when blinking starts, so the
   * first state is always shown.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private CacheStatus getCacheStatus(String filename) {
    if (audioCacheService != null) {
      return audioCacheService.getStatus(filename);
    } else {
      return CacheStatus.NONE;
    }
  }

  /**
   * True when the service holds our playlist and sits on the shown track, whether playing, paused
   * or stopped. Callers add their own isPlaying or isPaused checks.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null &&
           playlist.matches(audioService.getPlaylist()) &&
           audioService.trackIndex == trackIndex;
  }

  /**
   * Keeps references to the four items that later methods show or hide. The share action is either
   * forced into the toolbar with its icon or removed completely, depending on showShareAction.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Goto-current is visible when the service holds our playlist and its current index is a real
   * track other than the one shown. For example, current index 3 with trackIndex 5 shows it. The
   * download items need downloads enabled, a bound cache and a playlist, and they are otherwise
   * hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentList = playlist.matches(audioService.getPlaylist());
        int currentTrack = playlist.currentIndex();
        boolean visible = isCurrentList && currentTrack != -1 &&
                          currentTrack != trackIndex;
        gotoCurrentItem.setVisible(visible);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentFile = getCurrentFile();
      AudioItem currentItem = playlist.get(trackIndex);
      boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isCached(currentFile);
      if (downloadItem != null) {
        // Download is offered for a downloadable, uncached file that is not queued, downloading,
        // downloaded or playing. Cancel is offered while the file is queued or downloading.
        downloadItem.setVisible(isDownloadable && canDownload(currentFile));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Cases that act directly return true. Preferences and share only build an intent and break to
   * the startActivity call at the end.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        int message;
        // Jumps to the playlist's current track, or explains with a toast why it cannot.
        if (this.playlist != null) {
          int currentIndex = this.playlist.currentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
            return true;
          }
          message = R.string.no_current_track;
        } else {
          message = R.string.error_no_playlist;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
      }
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      // Builds the shared text as the title, followed by any author, subtitle and date in
      // brackets, then the URL. For example, "Episode 5" by "Host" with subtitle "Part 1" gives
      // "Episode 5 (Host, Part 1, <date>) <url>". Dates that fail to parse are dropped. Without a
      // playlist, the activity title is shared. With a playlist but no item, the text is empty.
      case R.id.share: {
        String textToShare = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem playlistItem = playlist.get(trackIndex);
          if (playlistItem != null) {
            String episodeTitle = playlistItem.title;
            String author = playlistItem.artist;
            String subtitle = playlistItem.subtitle;
            String date = playlistItem.year;
            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            // Commas separate only the parts that are present, so a lone date gets no leading
            // comma.
            if (hasAuthor || hasSubtitle || hasDate) {
              episodeTitle += " (";
              if (hasAuthor) {
                episodeTitle += author;
                if (hasSubtitle) {
                  episodeTitle += ", " + subtitle;
                }
                if (hasDate) {
                  Date dateValue = DateParser.parse(date);
                  if (dateValue != null) {
                    episodeTitle += ", " +
                    DateUtils.formatDateTime(this, dateValue.getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL |
                                             DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasSubtitle) {
                episodeTitle += subtitle;
                if (hasDate) {
                  Date dateValue = DateParser.parse(date);
                  if (dateValue != null) {
                    episodeTitle += ", " +
                    DateUtils.formatDateTime(this, dateValue.getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL |
                                             DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              } else if (hasDate) {
                Date dateValue = DateParser.parse(date);
                if (dateValue != null) {
                  episodeTitle += DateUtils.formatDateTime(this, dateValue.getTime(),
                                                           DateUtils.FORMAT_ABBREV_ALL |
                                                           DateUtils.FORMAT_SHOW_DATE);
                }
              }
              episodeTitle += ")";
            }
            textToShare = episodeTitle + " ";
            textToShare += playlistItem.url;
          }
          title = textToShare;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
        break;
      }
      // Seeks the service to 0 and stores 0 as the saved position of the playlist's current item.
      // The seek bar is reset only when the service is on the shown track.
      case R.id.rewind: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem playlistItem = playlist.currentItem();
            if (playlistItem != null) {
              audioCacheService.setProgress(playlistItem.url, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      }
      // STOP is sent only when the service holds our playlist, and the menu event counts as
      // handled either way.
      case R.id.stop: {
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case R.id.download: {
        // With a bound cache, the download runs directly. Otherwise a DOWNLOAD command with
        // autoplay off starts the cache service.
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      case R.id.cancel_download: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      // Deletes directly through a bound cache, or otherwise sends a DELETE command. The DELETED
      // broadcast then updates the screen.
      case R.id.delete: {
        if (audioCacheService != null) {
          audioCacheService.delete(getCurrentFile());
        } else {
          intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }

  /**
   * Built for the play, pause and buttons views registered in onCreate. The header is always set,
   * but items are added only with a bound cache and a known playlist. addMenuItem skips ids
   * already present.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      android.view.ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService == null) {
      return;
    }
    if (playlist == null) {
      return;
    }
    AudioItem currentItem = playlist.get(trackIndex);
    // This first branch covers a downloadable episode that is not cached. It offers download
    // entries, cancel, stream, pause and stop as their conditions allow.
    if (currentItem != null && currentItem.isDownloadable() &&
        !audioCacheService.isCached(getCurrentFile())) {
      if (Podcast_1605776592_17db970009_Episode.downloadsEnabled && canDownload(getCurrentFile())) {
        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
            R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, MENU_DOWNLOAD,
            R.string.audio_context_menu_download);
      }
      if (isQueuedOrDownloading(getCurrentFile())) {
        addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
            R.string.audio_context_menu_cancel_download);
      }
      boolean canStream = false;
      CacheStatus status = CacheStatus.NONE;
      String filename = getCurrentFile();
      if (audioCacheService != null) {
        status = audioCacheService.getStatus(filename);
        // Streaming is offered only when the file is not already streaming, downloading,
        // downloaded, playing or paused.
        canStream = (status != CacheStatus.STREAMING &&
                     status != CacheStatus.DOWNLOADING &&
                     status != CacheStatus.DOWNLOADED &&
                     status != CacheStatus.PLAYING &&
                     status != CacheStatus.PAUSED);
      }
      if (canStream) {
        addMenuItem(menu, MENU_STREAM,
            R.string.audio_context_menu_stream);
      }
      if (isCurrentTrackPlaying() && audioService.isPlaying()) {
        addMenuItem(menu, MENU_PAUSE,
            R.string.audio_context_menu_pause);
      }
      if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
                                      audioService.isPaused())) {
        addMenuItem(menu, MENU_STOP,
            R.string.audio_context_menu_stop);
      }
    } else if (audioService == null) {
      if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
        addMenuItem(menu, MENU_PLAY,
            R.string.audio_context_menu_play);
      }
    } else {
      if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
        addMenuItem(menu, MENU_PLAY,
            R.string.audio_context_menu_play);
      }
      if (isCurrentTrackPlaying() && audioService.isPlaying()) {
        addMenuItem(menu, MENU_PAUSE,
            R.string.audio_context_menu_pause);
      }
      if (isCurrentTrackPlaying() && (audioService.isPlaying() ||
                                      audioService.isPaused())) {
        addMenuItem(menu, MENU_STOP,
            R.string.audio_context_menu_stop);
      }
    }
    // Rewind appears only when the seek bar sits past position 0.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItem(menu, MENU_REWIND,
          R.string.audio_context_menu_rewind);
    }
    if (audioCacheService.isCached(getCurrentFile())) {
      addMenuItem(menu, MENU_DELETE,
          R.string.audio_context_menu_delete);
    }
  }

  /**
   * Handles the ids added in onCreateContextMenu. Anything else goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case MENU_PLAY: {
        playTrack(playMode);
        getActivityTitleForAnalytics();
        return true;
      }
      case MENU_STREAM: {
        // Forces STREAM, which skips the download branch of playTrack. Live, asset and cached
        // items still take their own paths first.
        playTrack(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        return true;
      }
      case MENU_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
          return true;
        }
        intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", getCurrentFile());
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false);
        startService(intent);
        return true;
      }
      // The autoplay PendingIntent is built before choosing a path. Without a bound cache, it
      // travels in the DOWNLOAD command as AUTOPLAY_INTENT with AUTOPLAY set to true.
      case MENU_DOWNLOAD_AND_PLAY: {
        if (playlist == null) { return true; }
        AudioItem currentItem = playlist.get(trackIndex);
        if (currentItem == null) { return true; }
        int notificationId = IdGenerator.next();
        PendingIntent autoplayIntent =
          Podcast_1605776592_17db970009.createPendingIntent(this, playlist, trackIndex,
                                        currentItem.title, notificationId);
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
          getActivityTitleForAnalytics();
          return true;
        }
        intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", getCurrentFile());
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", true);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT", autoplayIntent);
        startService(intent);
        getActivityTitleForAnalytics();
        return true;
      }
      case MENU_CANCEL_DOWNLOAD: {
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      }
      // Repeats the same-track check that pausePlayback also makes.
      case MENU_PAUSE: {
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;
      }
      case MENU_STOP: {
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
          return true;
        }
        return true;
      }
      case MENU_REWIND: {
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem playlistItem = playlist.currentItem();
            if (playlistItem != null) {
              audioCacheService.setProgress(playlistItem.url, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      }
      case MENU_DELETE: {
        if (audioCacheService != null) {
          audioCacheService.delete(getCurrentFile());
          return true;
        }
        intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", getCurrentFile());
        startService(intent);
        return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Ids for items added with Menu.NONE as group and order. addMenuItem relies on each id being
   * distinct to avoid duplicates.
   */
  private static final int MENU_PLAY = 15;
  private static final int MENU_STREAM = 14;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_REWIND = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Returns the shown item's URL, or an empty string when there is none. Broadcast handlers
   * require a non-empty URI before comparing, so an empty value never matches them.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.get(trackIndex);
      if (item != null) {
        return item.url;
      }
    }
    return "";
  }

  private void updateCacheStatus(String file) {
    if (audioCacheService != null) {
      showCacheStatus(audioCacheService.getStatus(file));
    }
  }

  /**
   * Only DOWNLOADING counts here. updateMenuItems uses it for the cancel item.
   */
  private boolean isDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    }
    return audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String file) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(file);
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  /**
   * Rejects null and empty names, so a broadcast without a file never matches the shown episode.
   */
  private boolean isCurrentFile(String filename) {
    return filename != null && filename.length() > 0 &&
            filename.equals(getCurrentFile());
  }

  /**
   * Without a bound cache, nothing can be downloaded. Statuses such as NONE, PAUSED, STREAMING,
   * CANCELLED or ERROR allow a download.
   */
  private boolean canDownload(String file) {
    if (audioCacheService == null) {
      return false;
    }
    CacheStatus status = audioCacheService.getStatus(file);
    return status != CacheStatus.QUEUED &&
    status != CacheStatus.DOWNLOADING &&
    status != CacheStatus.DOWNLOADED &&
    status != CacheStatus.PLAYING;
  }

  private void setStatusText(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * The bar stays visible while progress is below max and hides once they meet. For example, 512
   * of 2048 shows the bar, and 2048 of 2048 hides it.
   */
  private void setDownloadProgress(int progress, int max) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setMax(max);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Adds the item only when the menu lacks that id, so overlapping branches in onCreateContextMenu
   * cannot add it twice.
   */
  private static void addMenuItem(ContextMenu menu, int menuId, int labelId) {
    MenuItem item = menu.findItem(menuId);
    if (item == null) {
      menu.add(Menu.NONE, menuId, Menu.NONE, labelId);
    }
  }

  /**
   * Only a positive saved position is applied. A position of 0, or an unbound cache, leaves the
   * bar and time text as they are.
   */
  private void restoreProgress(String filename) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(filename);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.formatTime(progress));
        }
      }
    }
  }

  /**
   * Like the other view setters, this looks the view up once and keeps it.
   */
  private void setTotalTimeText(String totalTimeText) {
    if (this.totalTimeText == null) {
      this.totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeText != null) {
      this.totalTimeText.setText(totalTimeText);
    }
  }

  private void setCurrentTimeText(String currentTimeText) {
    if (this.currentTimeText == null) {
      this.currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(currentTimeText);
    }
  }

  /**
   * Handles a state broadcast for the shown episode. The play/pause buttons follow the broadcast
   * state rather than a query to the service. The other steps match refreshPlaybackState: Playing
   * refreshes the bar, Stopped resets it, both blink, Paused stops blinking, and Preparing may
   * show buffering.
   */
  private void onPlayerStateChanged(PlayerState state) {
    boolean isPlaying = state == PlayerState.Playing;
    updatePlayPauseButtons(isPlaying);
    if (state == PlayerState.Playing) {
      updateSeekBar();
      startBlinking();
      showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
    } else if (state == PlayerState.Stopped) {
      resetProgress();
      startBlinking();
      showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
    } else if (state == PlayerState.Paused) {
      stopBlinking();
      showCacheStatus(CacheStatus.PAUSED);
    } else if (state == PlayerState.Preparing) {
      startBlinking();
      if (playlist != null) {
        AudioItem item = playlist.get(trackIndex);
        if (item != null && item.isDownloadable() &&
            (audioCacheService == null ||
             !audioCacheService.isCached(item.url))) {
          setStatusText(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Unlike getSeekBar, this always looks the bar up again. Without a bound service it returns
   * early, leaving the listener and buttons unchanged. The connection callback calls it again once
   * the service binds.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    boolean isCurrentList = playlist != null && playlist.matches(audioService.getPlaylist());
    boolean isCurrentTrack = isCurrentList && audioService.trackIndex == trackIndex;
    // For the service's own track, the maximum, position and total come from the service, and
    // polling starts while playing. Any other track shows the position saved in the cache.
    if (audioService.isReady() && isCurrentTrack) {
      seekBar.setMax(audioService.duration());
      int position = audioService.getPosition();
      if (position > 0) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatTime(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
      int duration = audioService.duration();
      setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      AudioItem playlistItem = playlist != null ? playlist.get(trackIndex) : null;
      if (audioCacheService != null && playlistItem != null) {
        int progress = audioCacheService.getProgress(playlistItem.url);
        if (progress > 0) {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.formatTime(progress));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      } else {
        seekBar.setProgress(0);
      }
    }
    // A user drag seeks the service only when it is on this track. With a bound service, it always
    // updates the time text and saved position, so the next play starts there through SEEK_TO.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (fromUser) {
          if (audioService != null) {
            boolean isCurrentList = playlist != null &&
                               playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentList &&
                               audioService.trackIndex == trackIndex;
            if (isCurrentTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFile(), progress);
            }
          }
        }
      }
    });
    // The pause button shows only when the service is playing this exact track.
    updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
  }

  /**
   * Order matters here. The playlist and shown track are settled first, then the play mode is
   * refreshed, then both services are bound. Receivers are registered once each, and the seek bar
   * is refreshed last.
   */
  @Override
  public void onStart() {
    super.onStart();
    // Takes the manager's current playlist only when none is held.
    if (playlist == null) {
      playlist = Podcast_1605776592_17db970009_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      int trackIndex = -1;
      if (this.trackIndex != -1) {
        trackIndex = this.trackIndex;
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }
    playMode = PodcastPreferences.getPlayMode(this);
    // Binding alone does not deliver this intent's action as a start command. The action and extra
    // only identify the service.
    if (!audioServiceBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after onStop unbinds it.
    // When already bound, the cache files are selected and merged again.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.select("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast_1605776592_17db970009_cache.dat");
    }
    // The receivers are local broadcast receivers, and the null checks keep each one registered
    // only once between onStart and onStop.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev455392.app1026522.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev455392.app1026522.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev455392.app1026522.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev455392.app1026522.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * requestSave runs while audioCacheService is still set. Resetting both bind-requested flags
   * lets the next onStart bind again. Clearing statusText and seekBar makes the views be looked up
   * again and ends the progressUpdater chain at its null check.
   */
  @Override
  public void onStop() {
    super.onStop();
    AudioCacheService.requestSave(this, audioCacheService);
    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    statusText = null;
    seekBar = null;
  }

  /**
   * finish runs before the superclass handles back.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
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
   * The same array that onCreate searches to find activityIndex.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper, passing the string "material".
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Loads the ad into the content ad layout again, as onCreate does.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.load(this, contentAdLayout);
  }
  private AudioServiceReceiver audioReceiver;

  /**
   * Receives the audio service's local broadcasts about state, position, track changes and errors
   * for as long as the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev455392.app1026522.extra.CURRENT_ITEM");
        // The state applies only when the broadcast is from player type 2, the playlist's current
        // index is the shown track, and the broadcast item matches the playlist's current item.
        // Anything else leaves the screen idle with progress reset, the play button shown and the
        // time blinking.
        boolean isCurrentItem = playerType == 2 &&
                                playlist != null &&
                                currentItem != null &&
                                playlist.currentIndex() == trackIndex &&
                                currentItem.isSameAs(playlist.currentItem());
        if (isCurrentItem) {
          // valueOf throws if the state extra is null or names no PlayerState constant.
          onPlayerStateChanged(PlayerState.valueOf(state));
          if (PlayerState.valueOf(state) == PlayerState.Playing) {
            // Only on Playing does the goto-current item get recomputed.
            updateGotoCurrentVisibility();
          }
        } else {
          resetProgress();
          updatePlayPauseButtons(false);
          startBlinking();
        }
      } else if ("com.mivorio.dev455392.app1026522.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILE");
        // Position updates for other files are ignored. For the shown file, both the bar and the
        // cache's saved position move.
        if (isCurrentFile(file)) {
          int position = intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(file, position);
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // the episode screen shows no now-playing text
      } else if ("com.mivorio.dev455392.app1026522.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", -1);
        // Follows the service to its new track unless that track is already shown.
        if (trackIndex != Podcast_1605776592_17db970009_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      } else if ("com.mivorio.dev455392.app1026522.broadcast.ERROR".equals(action)) {
        // The error status appears only while the audio service is bound.
        if (audioService != null) {
          showCacheStatus(CacheStatus.ERROR);
        }
      }
    }
  }
  private FileDownloaderReceiver downloadReceiver;

  /**
   * Receives the file downloader's local broadcasts about progress, cancellation and errors. Each
   * one is applied only when its URI is the shown file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app1026522.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app1026522.extra.TOTAL_BYTES", 0);
            // With a known total, the status shows done of total and the bar is scaled through
            // toKiB. With a total of 0, only the downloaded byte count is shown and the bar is
            // left untouched.
            if (totalBytes > 0) {
              setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                                                                 context.getString(R.string.downloading_x_of_y_bytesize)));
              setDownloadProgress(TimeFormatter.toKiB(progressBytes),
                                  TimeFormatter.toKiB(totalBytes));
            } else {
              setStatusText(TimeFormatter.formatDownloadedBytes(context, progressBytes,
                                                                context.getString(R.string.downloading_x_bytesize)));
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            showCacheStatus(CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");
            // A non-empty error message is shown in the error_message format. Otherwise the
            // generic ERROR status text appears.
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheStatus.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Receives the cache service's local broadcasts. Most of them refresh the status text and menu
   * items for the shown file only.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILENAME");
        if (filename != null) {
          // Either cache file name counts, because the podcast-specific file is merged into
          // audio_cache.dat.
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast_1605776592_17db970009_cache.dat")) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.mivorio.dev455392.app1026522.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // DOWNLOADED and ALREADY_IN_CACHE are treated the same way: the progress bar hides, the
          // menus refresh and DOWNLOADED is shown and stored.
          if (fromUri.equals(getCurrentFile())) {
            hideDownloadProgress();
            updateMenuItems();
            showCacheStatus(CacheStatus.DOWNLOADED);
            // Persists DOWNLOADED to the cache. setCacheStatus also stores the service's current
            // position when it plays this file.
            setCacheStatus(fromUri, CacheStatus.DOWNLOADED);
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            // The deleted message stays for 4500 ms. After that the status is restored from the
            // service state, or from the cache status when the player is neither playing nor
            // paused.
            setStatusText(context.getString(R.string.status_deleted));
            if (handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      showCacheStatus(CacheStatus.PLAYING);
                    } else if (audioService.isPaused()) {
                      showCacheStatus(CacheStatus.PAUSED);
                    } else {
                      if (audioCacheService != null) {
                        showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                      }
                    }
                  } else {
                    if (audioCacheService != null) {
                      showCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                    }
                  }
                  updateMenuItems();
                }
              }, 4500);
            }
            Toast.makeText(Podcast_1605776592_17db970009_Episode.this, context.getString(R.string.downloaded_file_deleted),
                           Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            showCacheStatus(CacheStatus.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (fromUri.equals(getCurrentFile())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheStatus.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILE");
        if (file != null && file.length() > 0) {
          if (file.equals(getCurrentFile())) {
            String stateName = intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.STATUS");
            // A missing status extra is ignored.
            if (stateName != null) {
              // valueOf throws if the status extra names no CacheStatus constant.
              CacheStatus state = CacheStatus.valueOf(stateName);
              showCacheStatus(state);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Without a bound cache or a playlist, all three download items are hidden. Otherwise each item
   * is set to its computed visibility. The menu is invalidated only when at least one item
   * actually changed, so frequent progress broadcasts do not rebuild it each time.
   */
  private void updateMenuItems() {
    boolean invalidate = false;
    if (audioCacheService == null || playlist == null) {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          invalidate = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          invalidate = true;
        }
      }
    } else {
      String currentFile = getCurrentFile();
      AudioItem playlistItem = playlist.get(trackIndex);
      boolean currentItemIsDownloadable = playlistItem != null && playlistItem.isDownloadable() && !audioCacheService.isCached(currentFile);
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean canDownload = currentItemIsDownloadable && canDownload(currentFile);
        if (visible != canDownload) {
          downloadItem.setVisible(canDownload);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean isDownloading = currentItemIsDownloadable && isDownloading(currentFile);
        if (visible != isDownloading) {
          cancelDownloadItem.setVisible(isDownloading);
          invalidate = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean isCached = audioCacheService.isCached(getCurrentFile());
        if (visible != isCached) {
          deleteItem.setVisible(isCached);
          invalidate = true;
        }
      }
    }
    if (invalidate) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Visible when the service is bound, a track is shown, the service holds our playlist, and the
   * playlist's current index differs from the shown track. The menu is invalidated only when the
   * visibility changes.
   */
  private void updateGotoCurrentVisibility() {
    if (gotoCurrentItem == null) {
      return;
    }
    boolean visible = gotoCurrentItem.isVisible();
    boolean visibleNext = false;
    if (audioService != null &&
        this.trackIndex != -1) {
      if (isPlaylistActive() &&
          !this.isCurrentTrack()) {
        visibleNext = true;
      }
    }
    if (visible != visibleNext) {
      gotoCurrentItem.setVisible(visibleNext);
      supportInvalidateOptionsMenu();
    }
  }
}
