/*
 * Shows a podcast's track list in a RecyclerView and drives playback, downloads, sharing and
 * sound-setting for those tracks through two bound services: AudioService for playback and
 * AudioCacheService for downloaded files. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, so audioService, audioCacheService and the
 * receivers can be null between those points. The playlist is either built directly from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, which answers
 * with a broadcast that PlaylistManagerReceiver turns into the playlist field, the service's
 * playlist and the adapter. After each service connection or cache load, a CacheSyncTask
 * reconciles cache entries with the network and player state. Context-menu items encode the track
 * position as the item id and the action as the group id, and onContextItemSelected decodes both.
 */
package com.mivorio.dev455392.app1026522;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself to TrackAdapter as its click, context-menu, playback and cache
 * listener, so the adapter's row events come back into onItemClick and onCreateContextMenu.
 */
public class Podcast_1605776592_17db970009 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, TrackAdapter.AdapterPlaybackListener, TrackAdapter.AdapterCacheListener {
	/**
	 * Static, so it applies to every instance; when false, onCreateContextMenu leaves out both
	 * download entries (groups 11 and 12) but still offers cancel and stream.
	 */
	private static boolean canDownloadAndPlay = true;
	/**
	 * Shared across instances and queried by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share paths use it
	 * for the fallback "listening to <app name>" text.
	 */
	int appNameResId = -1;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set in cacheConnection once the binder arrives, while cacheBindRequested is set as soon as
	 * bindService is called; onStart checks both so a second onStart before the connection arrives
	 * does not bind twice. onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private View trackInfoView;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true when
	 * the playlist is expandable and is carried across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item whose action view is expanded as a busy indicator; null before the
	 * menu exists or when the item was removed, in which case startRefreshing only records the
	 * request.
	 */
	private MenuItem refreshItem;
	private AudioCacheInterface cacheListener;
	/**
	 * The pending sound request, kept across the asynchronous permission steps: the type is 1 for
	 * ringtone, 2 for notification and 3 for alarm, as mapped in setSoundWithPermission, and the
	 * index is the track position. -1 in either means nothing is pending; every end of the flow
	 * resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private Playlist playlist;
	/**
	 * Remembers a refresh that was started before refreshItem existed; onCreateOptionsMenu calls
	 * startRefreshing again when it finds this set, and the value is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int swatchColor;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Holds the most recently started sync task; each start overwrites the reference, so onStop
	 * can cancel only the latest one.
	 */
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int defaultColorA = -536870913;
	private int defaultColorB = -536870913;
	/**
	 * Same pairing as cacheBound and cacheBindRequested: requested is set at bindService, bound at
	 * onServiceConnected, and onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Context-menu groups 1, 2 and 3 in onContextItemSelected do anything only when the matching
	 * one of these three flags is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Gates both adding the share entry (group 4) to the context menu and acting on it.
	 */
	private boolean showShare = true;
	/**
	 * When true the options-menu share item is pinned to the toolbar with its icon; when false it
	 * is removed from the menu.
	 */
	private boolean showShareOption = true;
	/**
	 * Flipped by each blinkTimer tick; the tick applies the current value before flipping, so the
	 * time view alternates between visible and invisible.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured at the end of onCreate; -1 until then or if there is no
	 * default display.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, either by setupAdapter or by the audio service connection, and both reset it to -1
	 * afterwards.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The six trackInfo strings are the texts the track-info dialog shows; onPrepareDialog reads
	 * them, and they are saved and restored with the instance state so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * On connection this stores the service and reconciles playlists: a service with no or an
	 * empty playlist receives ours, while a service already holding a matching playlist keeps its
	 * own instance and the activity adopts it. It then starts a cache sync and consumes any
	 * pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// For example, on first launch the service has no playlist, so ours is handed over
				// and auto-play is enabled without changing what is playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance means the current index and player state of
					// a running playback are the ones the list shows and edits, instead of a
					// separate copy.
					playlist = servicePlaylist;

					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					TrackAdapter adapter = ((TrackAdapter) recyclerView
							.getAdapter());

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A sync is started here as well as on cache connection because the task needs
				// audioService to mark the current item as PLAYING, STREAMING or PAUSED.
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit track index takes precedence over autoPlayFirst; both requests are
				// cleared once one of them has been acted on.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);

					autoPlayFirst = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
			// current track" is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy nulls
			// it.
			audioBound = false;
		}
	};

	/**
	 * On connection this points the cache service at the shared "audio_cache.dat" file and merges
	 * the activity's own cache file into it, re-enables auto-play when our playlist is the one the
	 * audio service is playing, gives the adapter the cache service and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1605776592_17db970009_cache.dat");

			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			TrackAdapter adapter = ((TrackAdapter) recyclerView.getAdapter());

			if (adapter != null) {
				adapter.setAudioCacheService(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The disconnect drops the cache listener and the adapter's cache interface, but
			// audioCacheService itself stays set until onStop nulls it.
			cacheBound = false;
			cacheListener = null;

			TrackAdapter adapter = ((TrackAdapter) recyclerView.getAdapter());

			if (adapter != null) {
				adapter.setCacheInterface(null);
			}
		}
	};

	/**
	 * Each tick toggles the current-time view between visible and invisible, which makes the time
	 * blink; the tick does nothing while currentTimeView is null.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ((currentTimeView != null)) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE
						: View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position into the seek bar and time label and reposts itself
	 * every 1000 ms while the service reports playing; it stops rescheduling when playback stops,
	 * when seekBar is null or when audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getPosition();

				// A position of -1 means the service has no position to report; the bar is set to
				// -1 and the label to "0:00" instead of formatting the value.
				if (pos != -1) {
					seekBar.setProgress(pos);

					String posString = TimeFormatter.formatTime(pos);

					// The view is looked up lazily on each update because the field may not have
					// been found yet.
					if (currentTimeView == null) {
						currentTimeView = ((TextView) findViewById(R.id.time_current));
					}

					if (currentTimeView != null) {
						currentTimeView.setText(posString);
					}
				}
				else {
					seekBar.setProgress(pos);

					String posString = "0:00";

					if (currentTimeView == null) {
						currentTimeView = ((TextView) findViewById(R.id.time_current));
					}

					if (currentTimeView != null) {
						currentTimeView.setText(posString);
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Wraps the play intent for one track in a service PendingIntent. Callers pass a fresh request
	 * code because PendingIntents whose intents differ only in extras are treated as equal, so a
	 * reused code would hand back an earlier track's intent.
	 */
	static PendingIntent createPendingIntent(Context context,
			Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the playlist manager's prefix, the title when non-empty, and a
	 * PendingIntent that starts the manager's load of the playlist JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
			int index, String title) {
		Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1605776592_17db970009_PlaylistManager.getPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev455392.app1026522.extra.TITLE", title);
		}

		{
			Intent loadIntent = Podcast_1605776592_17db970009_PlaylistManager
					.createLoadIntent(context,
							"Podcast_1605776592_17db970009_playlist.json");

			// A new id from IdGenerator keeps this load PendingIntent separate from the ones
			// created for other play intents.
			PendingIntent loadPendingIntent = PendingIntent.getService(context,
					IdGenerator.next(), loadIntent, 0);

			intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYLIST_LOAD_INTENT",
					loadPendingIntent);
		}

		return intent;
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", so the result is "podcast_event".
	 */
	private static String getEventName() {
		String activityName = "Podcast";
		activityName = activityName.toLowerCase();

		String eventName = activityName + "_event";

		return eventName;
	}

	/**
	 * Builds "title (artist, album, date) url" from whichever parts are non-empty, then formats it
	 * into the listening_to string. For example, title "T", artist "A", album "B" and no year give
	 * "T (A, B) " followed by the url. With no title, only the url is used, and with neither, an
	 * empty description is passed to the format.
	 */
	private String describeItem(AudioItem item) {
		String playDescription = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean haveYear = (itemYear != null && itemYear.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					itemTitle = itemTitle + " (";

					if (haveArtist) {
						itemTitle = itemTitle + itemArtist;

						if (haveAlbum) {
							itemTitle = itemTitle + ", " + itemAlbum;
						}

						if (haveYear) {
							// The year text is parsed into a Date and shown as an abbreviated
							// date, not as the raw year string.
							Date date = DateParser.parse(itemYear);

							itemTitle = itemTitle
									+ ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum) {
						itemTitle = itemTitle + itemAlbum;

						if (haveYear) {
							Date date = DateParser.parse(itemYear);

							itemTitle = itemTitle
									+ ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear) {
						// With only a year there is nothing before it inside the parentheses, so
						// no comma is added, giving for example "T (<date>)".
						Date date = DateParser.parse(itemYear);

						itemTitle = itemTitle
								+ DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}

					itemTitle += ")";
				}

				// itemTitle is non-empty here because this branch requires a title, so a single
				// space always separates the description from the url.
				if (itemTitle.length() > 0) {
					itemTitle = itemTitle + " ";
				}

				itemTitle += item.url;

				playDescription = itemTitle;
			}
			else {
				String itemUri = item.url;

				if (itemUri != null && itemUri.length() > 0) {
					playDescription = item.url;
				}
			}
		}

		return getString(R.string.listening_to, playDescription);
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing system settings, so the result is
	 * true; from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean permission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permission = Settings.System.canWrite(this);
		}

		return permission;
	}

	/**
	 * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
	 * from the live dialog, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new
	 * content.
	 */
	int trackInfoScrollY;

	/**
	 * True only when both the service and our playlist exist and the service's playlist matches
	 * ours. It decides whether prev and next go to the service or only move the local selection,
	 * and whether AudioServiceReceiver reacts at all.
	 */
	private boolean isPlaylistActive() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Applies the mode to the service and to our playlist, stores its enum name under
	 * "REPEAT_MODE" in the named preferences file, and then toasts the message. The options menu
	 * passes null, so it changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = this.getSharedPreferences(
				"com.mivorio.dev455392.app1026522.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast instance is reused, so repeated taps on the repeat indicator replace
				// the text on screen instead of queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Reports no phone service only when TelephonyManager says PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having one.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = false;
		}

		return hasPhoneService;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * outside-touch dismissal goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the text in statusText so onSaveInstanceState carries it across recreation, and
	 * writes it into the track title view, looking that view up lazily.
	 */
	private void showStatusText(String message) {
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Validates the request step by step: external storage mounted, playlist present, valid index,
	 * non-null item, not a live stream, and a phone service when the type is ringtone. Each failed
	 * step shows its own toast. On success it starts SetRingtoneService with the item, the
	 * playlist folder and the sound type; the outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int soundType) {
		if (hasExternalStorage()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.get(index);
				}

				if (item != null) {
					if (!item.streamType.isLive()) {
						boolean hasPhoneService = hasPhoneService();

						// Only TYPE_RINGTONE needs telephony; notification and alarm sounds are
						// allowed on devices without phone service.
						if (hasPhoneService || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);

							intent.putExtra(
									"com.mivorio.dev455392.app1026522.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.mivorio.dev455392.app1026522.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_TYPE",
									soundType);

							startService(intent);
						}
						else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private static boolean hasExternalStorage() {
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());

		return hasStorage;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Starts an EXPAND request for the playlist manager service. A template playlist is published
	 * through the manager's static current-playlist slot, and the intent carries the four track
	 * resource arrays, the JSON filename and SAVE_AFTER_EXPANDING. The refresh indicator runs
	 * until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast_1605776592_17db970009_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast_1605776592_17db970009/podcast_playlist_4";
		builder.trigger = Playlist.PlaylistTrigger.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009_Episode";

		// The template carries only id, trigger, modes and owner class; the track data travels
		// separately as resource ids in the intent extras.
		Podcast_1605776592_17db970009_PlaylistManager
				.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1605776592_17db970009_track_files);
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1605776592_17db970009_track_titles);
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1605776592_17db970009_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1605776592_17db970009_track_types);
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
				"Podcast_1605776592_17db970009_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshing();
	}

	/**
	 * Creates the TrackAdapter the first time, or else swaps in the current playlist and cache
	 * service, then restores the saved scroll position. After that it handles one pending
	 * auto-play request. For example, with autoPlayTrack 3 and the service paused on this same
	 * playlist, nothing plays, but the request is still cleared. The request plays only when the
	 * service is active, or paused on a different playlist.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this,
					playlist, audioCacheService));
		}
		else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				// A null cache service is not passed on, so an adapter created earlier keeps the
				// service it already has.
				if (audioCacheService != null) {
					adapter.setAudioCacheService(audioCacheService);
				}
			}
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService
						.getPlaylist());

				if (audioService.isActive()
						|| (audioService.isPaused() && !matches)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean matches = playlist.matches(audioService
						.getPlaylist());

				if (audioService.isActive()
						|| (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
			}
			else {
				// Returns early when no auto-play is pending, so autoPlayFirst is left untouched.
				return;
			}

			autoPlayFirst = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Falls back to the playlist's or the service's shuffle mode when no
		// preferred mode is set.

		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.shuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Reads "listIndex" from the activity's private preferences, defaulting to 0, and scrolls the
	 * list there. saveScroll writes that value.
	 */
	private void restoreScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible. When a playlist
	 * exists it also saves its player state name and current track. It runs on pause and before a
	 * manual refresh.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The item whose metadata is being fetched. Context group 6 sets it before showing
	 * DIALOG_PROGRESS, onPrepareDialog starts the fetch from it, and success, failure or cancel
	 * clear it. It is saved as "GettingTrackInfo" so a fetch interrupted by recreation starts
	 * again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * A live stream whose url equals this value is not queried again; onPrepareDialog shows empty
	 * info for it right away. It is restored from and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the cache service is bound, the uri is non-empty and the file at the cache
	 * service's path for that uri exists. CacheSyncTask calls it on its worker thread.
	 */
	private boolean isCachedFile(String uri) {
		boolean isCachedFile = false;

		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String path = audioCacheService.getPath(uri);
			isCachedFile = new File(path).exists();
		}

		return isCachedFile;
	}

	/**
	 * Clears the pending fetch state and then, through the main-thread handler because task
	 * callbacks may arrive elsewhere, closes the progress dialog, fills the trackInfo fields and
	 * shows the info dialog. Non-empty stream info adds online status, listener counts and bitrate
	 * as the shoutcast text.
	 */
	private void showTrackInfo(final AudioItem item, final AudioTrackInfo info) {
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss progress dialog if showing.

					removeDialog(DIALOG_PROGRESS);

					// AudioTrackInfo.empty() is compared by reference, so only that exact
					// instance, or null, counts as having no info.
					if (info != null && info != AudioTrackInfo.empty()) {
						String newline = System.getProperty("line.separator");

						// A non-empty description is appended to the title after a blank line,
						// giving "title", an empty line, then the description.
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ info.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}

						String shoutcastInfo = "";

						shoutcastInfo += getString((info.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastInfo += newline;
						shoutcastInfo += getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								info.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Returns false for a null url or one equal to lastBadHtml, and true otherwise. For example,
	 * with lastBadHtml null any non-null url counts as new.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml = false;

		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				newHtml = true;
			}
		}

		return newHtml;
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the manager
	 * service to SAVE it to the JSON file; the PLAYLIST_SAVED reply is received but needs no
	 * action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.SAVE",
				null, this, Podcast_1605776592_17db970009_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
				"Podcast_1605776592_17db970009_playlist.json");

		Podcast_1605776592_17db970009_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Records the pending request and asks the user to allow writing system settings. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes from
	 * there; declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev455392.app1026522"));

							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	// Hands the newly loaded playlist to the audio service, keeping the
	// service's current track selected when it belongs to the same playlist.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is our own instance, index reconciliation is skipped; if it is
		// a different playlist that does not match the new one, the method returns without
		// touching the service. The service's current index is kept when it still points at the
		// service's current item; otherwise that item is searched for in the new list by identity,
		// then by url. For example, a service at index 2 whose current item is found at 5 in the
		// new list moves the new list to 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.validate();

				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.currentIndex();

					if (index == -1
							|| !AudioItem.areSame(
									servicePlaylist.get(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.url);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's player state is copied onto the new playlist so the list shows the
				// real playing, paused or stopped state.
				newPlaylist.playerState = audioService.playerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays one track: it moves the current index, takes the item from the adapter, and does
	 * nothing when there is no item or no audioService. The service gets our playlist and a play
	 * intent with the index, plus a seek position when the cache has stored progress for the url.
	 * A negative progress is not sent, so playback starts from the service's default.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.get(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				Intent intent = new Intent(audioService.playAction(), null,
						this, audioService.getClass());

				intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX", index);

				if (audioCacheService != null) {
					int seekTo = audioCacheService.getProgress(item.url);

					if (seekTo >= 0) {
						intent.putExtra("com.mivorio.dev455392.app1026522.extra.SEEK_TO", seekTo);
					}
				}

				startService(intent);

				// Clearing the cached title view makes showStatusText look it up again on next
				// use.
				trackTitleView = null;

				// Binding with the same intent covers the case where the binding was dropped, so
				// the next connection callback reconciles playlists again.
				if (!audioBound) {
					audioBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Asks the manager service to LOAD the playlist file, accepting it only if it is no older than
	 * the given age. onCreate passes one day, or 0 when track info is shown or being fetched;
	 * onRestart passes one day. A PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
	 */
	private void loadPlaylist(long duration) {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.LOAD",
				null, this, Podcast_1605776592_17db970009_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.FILENAME",
				"Podcast_1605776592_17db970009_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);

		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshing() {
		boolean needsRefresh = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			needsRefresh = false;
		}

		startProgressWhenReady = needsRefresh;
	}

	/**
	 * Collapses the indicator if present and drops any deferred start, so a later menu creation
	 * does not show it again.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and it is saved so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. It decides between
	 * manager loading and direct building in onCreate, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again on each
	 * pause.
	 */
	private boolean retainingInstance;
	private String statusText;

	/**
	 * The parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons by view id. Play hands our playlist to the
	 * service and plays its current index, or index 0 without a playlist. Pause and stop forward
	 * to the service. Prev and next go to the service only when our playlist is active there,
	 * otherwise they move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent intent = new Intent(audioService.playAction(), null,
						this, audioService.getClass());

				// The service is told which track to play instead of resuming its own index, so
				// play follows the row selected in this list.
				intent.putExtra("com.mivorio.dev455392.app1026522.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.pauseAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.stopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.prevAction(), null,
						this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.nextAction(), null,
						this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
			// the mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}

		// Show activity to let the user see track and change playlist.

		Intent intent = new Intent(this, Podcast_1605776592_17db970009_Episode.class);
		// The playlist reaches the Episode activity through the manager's static slot, not through
		// the intent, and only TRACK_INDEX travels as an extra; the start is handed to
		// AdLoader.showThen as an ActivityStarter.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1605776592_17db970009_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showThen(this, new ActivityStarter(this, intent));
	}

	/****
	 * Audio contents context menu *
	 ****/

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Builds the per-track menu. The item id is the position and the group id is the action
		// that onContextItemSelected reads back: 11 download and play, 12 download, 13 cancel
		// download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Items
		// other than share appear only while the cache service is bound.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.get(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// This branch covers remote downloadable tracks not yet in the cache; local,
				// cached or non-downloadable tracks take the else branch.
				if (item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isCached(item.url)) {
					if (Podcast_1605776592_17db970009.canDownloadAndPlay) {
						boolean canDownload = false;

						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService
									.getStatus(item.url);

							// Downloading is offered unless the entry is already QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also
							// dropped while STREAMING, but plain download stays available then.
							canDownload = status != CacheItem.CacheStatus.QUEUED
									&& status != CacheItem.CacheStatus.DOWNLOADING
									&& status != CacheItem.CacheStatus.DOWNLOADED
									&& status != CacheItem.CacheStatus.PLAYING;
						}

						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0,
									R.string.audio_context_menu_download);
						}
					}

					// If download is in progress show Cancel Download.

					boolean hasDownload = audioCacheService != null
							&& audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING;

					if (hasDownload) {
						menu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService
								.getStatus(item.url);

						// Streaming is offered unless the entry is STREAMING, DOWNLOADING,
						// DOWNLOADED or PLAYING, so a QUEUED track can still be streamed.
						canStream = status != CacheItem.CacheStatus.STREAMING
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}

					if (canStream) {
						menu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}

					// The track counts as active only when the service plays our playlist and this
					// position is its current index; playlist is non-null here because of the
					// outer check.
					boolean hasActiveTrack = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (hasActiveTrack && audioService.isPlaying()) {
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}

					if (hasActiveTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else {
					// See if currently playing track and add menu item if true.

					boolean hasActiveTrack = audioService != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					// This branch reads the state stored on our playlist rather than asking the
					// service.
					AudioService.PlayerState playerState = playlist.playerState;

					// Play is offered unless this is the active track and already Playing; pause
					// appears for Playing or Preparing, and stop for any state but Stopped.
					if (!hasActiveTrack
							|| playerState != AudioService.PlayerState.Playing) {
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}

					if (hasActiveTrack) {
						if (playerState == AudioService.PlayerState.Playing
								|| playerState == AudioService.PlayerState.Preparing) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlayerState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}

					// Delete appears only for tracks whose file is in the cache.
					if (item != null && audioCacheService.isCached(item.url)) {
						menu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			if (showShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; both OK and cancel clear showingTrackInfo. The progress dialog's cancel
	 * stops the metadata fetch and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}
		case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;

								trackInfoItem = null;

								removeDialog(DIALOG_PROGRESS);
							}
						}
					});

			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each section's heading, divider line and text are shown together for non-empty text
			// and set to GONE for empty text, so empty sections take no space; a missing title
			// falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				// Title

				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					titleView
							.setText((trackInfoTitle != null && trackInfoTitle
									.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				// Artist

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Album

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Shoutcast

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Description

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after layout; before layout the
							// ScrollView has no content height and scrollTo would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Preparing the progress dialog starts the fetch for trackInfoItem: an asset or file task
		// for non-live items, and a stream task for live items unless the url matches lastBadHtml.
		// With no pending item, for example after recreation once a fetch had finished, the dialog
		// is removed through a posted runnable.
		case DIALOG_PROGRESS: {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				if (!item.streamType.isLive()) {
					trackInfoItem = item;

					// A null result is handled as a failure. A failure shows the info dialog with
					// only the title and puts the url into the status text.
					OnTrackInfoCallback callbacks = new OnTrackInfoCallback() {
						@Override
						public void trackInfoRetrieved(
								AudioTrackInfo trackInfo) {
							if (trackInfo != null) {
								showTrackInfo(item, trackInfo);
							}
							else {
								onMetadataRetrievalFailed(null);
							}
						}

						public void onMetadataRetrievalFailed(
								String status) {
							metadataTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss progress dialog if showing.

										removeDialog(DIALOG_PROGRESS);

										// Create track info dialog.

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";

										showingTrackInfo = true;

										// Removing before showing makes onCreateDialog build the
										// info dialog again instead of reusing a cached instance.
										removeDialog(DIALOG_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);

										showStatusText(item.url);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callbacks);

						this.metadataTask = task;

						try {
							String uri = item.url;

							// Assets live under the playlist folder when it is set; for example,
							// folder "audio" and url "ep1.mp3" open "audio/ep1.mp3".
							if (playlist.folder != null
									&& !"".equals(playlist.folder)) {
								uri = playlist.folder + "/" + uri;
							}

							AssetFileDescriptor fd = getAssets().openFd(uri);

							task.execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();

							metadataTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Dismiss progress dialog if showing.

										removeDialog(DIALOG_PROGRESS);

										// Create track info dialog.

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";

										showingTrackInfo = true;

										removeDialog(DIALOG_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);

										showStatusText(item.url);
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(callbacks);

						metadataTask = task;

						task.execute(item.url);
					}
				}
				else {
					if (isNewHtml(item.url)) {
						trackInfoItem = item;

						StreamMetadataTask task = new StreamMetadataTask(
								new OnTrackInfoCallback() {
									@Override
									public void trackInfoRetrieved(
											AudioTrackInfo trackInfo) {
										if (trackInfo != null) {
											showTrackInfo(item, trackInfo);
										}
										else {
											onMetadataRetrievalFailed(null);
										}
									}

									public void onMetadataRetrievalFailed(
											String status) {
										metadataTask = null;
										trackInfoItem = null;

										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													// Dismiss progress dialog
													// if showing.

													removeDialog(DIALOG_PROGRESS);

													// Create track info dialog.

													trackInfoTitle = item.title;
													trackInfoArtist = "";
													trackInfoAlbum = "";
													trackInfoYear = "";
													trackInfoShoutcast = "";
													trackInfoDescription = "";

													showingTrackInfo = true;

													removeDialog(DIALOG_TRACK_INFO);
													showDialog(DIALOG_TRACK_INFO);

													showStatusText(item.url);
												}
											});
										}
									}
								});

						metadataTask = task;

						task.execute(item.url);
					}
					else {
						// A stream url already known to have no usable info goes straight to an
						// empty info dialog without a network request.
						showTrackInfo(item, AudioTrackInfo.empty());
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent is reachable under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int vibrant) {
		// A swatch of -1 is ignored, so the previous swatchColor stays.
		if (swatch != -1) {
			swatchColor = swatch;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1605776592_17db970009_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestSettingsPermission. If writing is now allowed and a request is pending, the flow
	 * continues to the storage-permission step; otherwise the pending request is dropped. The
	 * superclass is called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1
						&& pendingPermissionIndex != -1) {
					setSoundWithPermission(pendingPermissionType,
							pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}

			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// Request codes 1 to 3 equal the pending sound type, because setSoundWithPermission
			// passes the type as the request code. An empty grantResults array, as for an
			// interrupted request, counts as denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionIndex,
						RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);

			break;
		}
		}

		// Cleared after every result, the superclass's codes included, so a stale index cannot be
		// reused by a later grant.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When missing, it asks,
	 * after a rationale dialog if the system says one should be shown, with the type as request
	 * code, and onRequestPermissionsResult finishes the job. When already granted, it sets the
	 * sound immediately and clears the pending request; types other than 1 to 3 do nothing.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat
											.requestPermissions(
													Podcast_1605776592_17db970009.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
								}
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
			case 1: {
				setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1605776592_17db970009_activity_title);

		// Get RecyclerView and style using LinearLayoutManager.

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its content, which lets RecyclerView skip relayout of
		// the whole view when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app-name resource as not yet resolved.
		if (appNameResId == -1) {
			appNameResId = ThemeResolver.getAppNameResId(this);
		}

		boolean savedShowingTrackInfo = false;

		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState, including "LastBad7Html"
			// as spelled.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A fetch that was under way at save time counts as track info being shown, which
			// forces the playlist load below to use a max age of 0.
			if (trackInfoItem != null) {
				savedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Unless a load or expand is under way, an expandable resource list is loaded through the
		// manager; otherwise the playlist is built directly from the resource arrays.
		if (!Podcast_1605776592_17db970009_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1605776592_17db970009_track_types,
					R.array.Podcast_1605776592_17db970009_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// One day. 0 is passed while track info is being shown or restored.
				long duration = DateUtils.DAY_IN_MILLIS;

				if (savedShowingTrackInfo || showingTrackInfo) {
					duration = 0;
				}

				loadPlaylist(duration);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);

				builder.id = "Podcast_1605776592_17db970009/podcast_playlist_4";

				Playlist.PlaylistExpander resourceBuilder = builder
						.setSources(
								this,
								R.array.Podcast_1605776592_17db970009_track_files,
								R.array.Podcast_1605776592_17db970009_track_titles,
								R.array.Podcast_1605776592_17db970009_track_descriptions,
								R.array.Podcast_1605776592_17db970009_track_types);

				resourceBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClass = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009_Episode";

				// The directly built playlist is shown at once; in the expandable branch the
				// adapter is set up only when the manager's PLAYLIST_LOADED broadcast arrives.
				playlist = resourceBuilder.build();

				setupAdapter();
			}
		}
		else {
			// While a load or expansion runs, expandability is recomputed only on a fresh start;
			// after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1605776592_17db970009_track_types,
						R.array.Podcast_1605776592_17db970009_track_files);

				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows the refresh indicator, which is deferred
			// until the menu exists if necessary.
			if (Podcast_1605776592_17db970009_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// An id of -1 is not a track position, so the superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		// Group 6 opens track info: it stores the item and shows DIALOG_PROGRESS, whose
		// onPrepareDialog starts the metadata fetch.
		if (group == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);

				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}

			return true;
		}

		Intent intent = null;
		Intent cacheIntent = null;

		switch (group) {
		case 1: {
			// Setting a sound needs two grants in order: writing system settings first, checked
			// here, then external storage inside setSoundWithPermission.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, index);
				}
				else {
					requestSettingsPermission(1, index);
				}
			}

			break;
		}
		case 2: {
			if (canSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, index);
				}
				else {
					requestSettingsPermission(2, index);
				}
			}

			break;
		}
		case 3: {
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, index);
				}
				else {
					requestSettingsPermission(3, index);
				}
			}

			break;
		}
		case 4: {
			if (showShare) {
				String shareText = "";

				if (playlist != null) {
					AudioItem audioItem = playlist.get(index);

					if (audioItem != null) {
						shareText = describeItem(audioItem);

						// Falls back to "listening to <app name>" when the description comes back
						// empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ThemeResolver.getAppName(this, appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) startActivity(intent);
			}

			break;
		}
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);

				// Only downloadable non-live items are downloaded. When the cache service is
				// bound, the play PendingIntent goes directly to startDownload; otherwise a
				// DOWNLOAD intent with AUTOPLAY and the PendingIntent starts the cache service.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.streamType.isLive()) {
					// A new request code per call keeps the PendingIntents for different tracks
					// from being collapsed into one, which would replay the wrong track index.
					int requestCode = IdGenerator.next();
					PendingIntent pendingIntent = createPendingIntent(this,
							playlist, index, audioItem.title, requestCode);

					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false,
									true, pendingIntent);
						}
						else {
							cacheIntent = new Intent(
									"com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI",
									audioItem.url);
							cacheIntent.putExtra(
									"com.mivorio.dev455392.app1026522.extra.AUTOPLAY", true);
							cacheIntent
									.putExtra(
											"com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT",
											pendingIntent);

							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);

				// The same checks as download-and-play, but AUTOPLAY is false and no play intent
				// is attached, so the file is only cached.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.streamType.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.url, false);
					}
					else {
						cacheIntent = new Intent(
								"com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI",
								audioItem.url);
						cacheIntent
								.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY",
										false);

						startService(cacheIntent);
					}
				}
			}

			break;
		}
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.get(index);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}

			break;
		}
		// Stream and play both go through playTrackAt; they differ only in which menu label
		// offered them.
		case 14:
		case 15: {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();

			break;
		}
		case 16: {
			// Pause and stop act only when the chosen row is the service's current track in our
			// playlist, so a stale menu on another row does nothing.
			boolean hasTrack = audioService != null
					&& playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);

			if (hasTrack) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				intent = new Intent(audioService.pauseAction(),
						null, this, audioService.getClass());

				startService(intent);
			}

			break;
		}
		case 17: {
			boolean hasTrack = audioService != null
					&& playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index);

			if (hasTrack) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				intent = new Intent(audioService.stopAction(),
						null, this, audioService.getClass());

				startService(intent);
			}

			break;
		}
		// Rewinding the active track seeks the service to 0 and clears the stored progress; for
		// another track only the stored progress is cleared, which needs the cache service. The
		// list is redrawn so progress indicators update.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean hasTrack = playlist.matches(audioService
						.getPlaylist()) && playlist.isCurrentIndex(index);

				if (hasTrack) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(index), 0);
					}

					changed = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(index), 0);

						changed = true;
					}
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);

				if (audioItem != null) {
					if (audioCacheService != null) {
						// Deletes through the bound service when available, otherwise by starting
						// the cache service with a DELETE intent; a DELETED broadcast then
						// produces the toast in AudioCacheServiceReceiver.
						audioCacheService.delete(audioItem.url);
					}
					else {
						cacheIntent = new Intent(
								"com.mivorio.dev455392.app1026522.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);

						cacheIntent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI",
								audioItem.url);

						startService(cacheIntent);
					}
				}
			}

			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is either pinned to the toolbar with its icon or removed, following
		// showShareOption.
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ((item != null)) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a refresh requested before the
		// menu existed starts now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch and dropping the item and service references keeps late task
		// callbacks from working on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Repeat items without a playlist return false so the superclass may handle them; the
		// method returns true when this switch handled the item or the superclass did.
		boolean result = true;

		Intent intent = null;

		// Handle item selection
		switch (menuItem.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				result = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				result = false;
			}

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				result = false;
			}

			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.stopAction(),
						null, this, audioService.getClass()));
			}

			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean hasTrack = playlist.matches(audioService
						.getPlaylist());
				int trackIndex = playlist.currentIndex();

				// Jumping to the current track needs our playlist to be the service's and to have
				// a current index; otherwise no_current_track is toasted.
				if (hasTrack && trackIndex != -1) {
					// Show activity to let the user see track and change
					// playlist.

					intent = new Intent(this, Podcast_1605776592_17db970009_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast_1605776592_17db970009_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}

			if (intent == null) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);

			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			result = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			result = false;
			break;
		case R.id.share:
			String shareText = "";

			// Share prefers the service's current title, unless it is the no_track text, plus its
			// url; then a description of our playlist's current item; then the app-name fallback.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.currentTitle();
				String noTrack = getString(R.string.no_track);

				if (title != null && title.length() > 0
						&& !title.equals(noTrack)) {
					shareText = getString(R.string.listening_to, title);
				}

				AudioItem item = audioService.getCurrentItem();

				if (item != null) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + item.url;
				}
			}
			else if (playlist != null && playlist.currentIndex() != -1) {
				shareText = describeItem(playlist.currentItem());
			}

			if (shareText.length() == 0) {
				String appName = ThemeResolver.getAppName(this, appNameResId);
				shareText = getString(R.string.listening_to, appName);
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so the rebuilt list can be restored to
			// the same row.
			saveScroll();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;
		default:
			result = false;

			break;
		}

		if (intent != null) {
			startActivity(intent);
		}

		return result || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same test as the goto_current_track handler, so the item is visible exactly
		// when it can act.
		MenuItem jump = menu.findItem(R.id.goto_current_track);

		if (jump != null) {
			boolean visible = false;

			if (playlist != null && audioService != null) {
				boolean hasTrack = playlist.matches(audioService
						.getPlaylist());
				int trackIndex = playlist.currentIndex();

				if (hasTrack && trackIndex != -1) {
					visible = true;
				}
			}

			jump.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on pause stores the list position and player state before the activity can be
		// stopped or killed.
		saveScroll();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1026522.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read again on each start so changes made in
		// PodcastPreferences take effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			// The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed,
			// while the cache service is also started, so it keeps running after onStop unbinds
			// it.
			Intent intent = new Intent("com.mivorio.dev455392.app1026522.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev455392.app1026522.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast_1605776592_17db970009_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so start and stop cycles never register one twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app1026522.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app1026522.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist not yet marked saved by the manager is saved before leaving.
		if (playlistExpandable) {
			if (!Podcast_1605776592_17db970009_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		TrackAdapter adapter = ((TrackAdapter) recyclerView.getAdapter());

		if (adapter != null) {
			adapter.setCacheInterface(null);
		}

		// The save request is made before the unbind below nulls audioCacheService, so it still
		// receives the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces fresh lookups after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist: repeat OFF, shuffle
	 * from getShuffleMode, reconciliation with the service, then a rebuilt adapter. A loaded
	 * playlist is saved again, while an expanded one was already saved by the expand request.
	 * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean servicePlaying = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// Computed against the playlist being replaced, before the field is
					// overwritten: a service with no playlist, or one playing the old list,
					// receives the new one below.
					servicePlaying = servicePlaylist == null
							|| servicePlaylist.matches(
									Podcast_1605776592_17db970009.this.playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist handed over by the manager. When there is none the broadcast is
				// ignored and the current playlist stays.
				Playlist preloadPlaylist = Podcast_1605776592_17db970009_PlaylistManager
						.getCurrentPlaylist();

				if (preloadPlaylist != null) {
					playlist = preloadPlaylist;

					Podcast_1605776592_17db970009.this.playlist.repeatMode = repeatMode;
					Podcast_1605776592_17db970009.this.playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupAdapter();

					savePlaylist();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaying = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					servicePlaying = servicePlaylist == null
							|| servicePlaylist.matches(
									Podcast_1605776592_17db970009.this.playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist preloadPlaylist = Podcast_1605776592_17db970009_PlaylistManager
						.getCurrentPlaylist();

				if (preloadPlaylist != null) {
					playlist = preloadPlaylist;

					Podcast_1605776592_17db970009.this.playlist.repeatMode = repeatMode;
					Podcast_1605776592_17db970009.this.playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupAdapter();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshing();
			}
			else if ("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);

					switch (playlistStatus) {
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// restore in onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expanded playlist is expanded again and a saved one is reloaded if under a
		// day old; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Podcast_1605776592_17db970009_PlaylistManager
					.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than ours are ignored, so another screen's
			// playback does not change this list.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev455392.app1026522.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app1026522.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev455392.app1026522.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is set; the time label is
				// looked up lazily as in progressUpdater.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev455392.app1026522.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					String posString = TimeFormatter.formatTime(position);

					if (currentTimeView == null) {
						currentTimeView = ((TextView) findViewById(R.id.time_current));
					}

					if (currentTimeView != null) {
						currentTimeView.setText(posString);
					}
				}
			}
			else if ("com.mivorio.dev455392.app1026522.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1026522.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1026522.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");

				if (statusText != null) {
					showStatusText(statusText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Cache broadcasts are not filtered by the active playlist, because download state
			// matters for every row.
			if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev455392.app1026522.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					// The deletion toast appears only when the deleted url belongs to this
					// playlist.
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(uri);

						if (trackIndex != -1) {
							Toast.makeText(Podcast_1605776592_17db970009.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.extra.FILENAME");

				// A newly loaded shared or activity-specific cache file reruns the sync and
				// redraws the list so the rows reflect the loaded entries.
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast_1605776592_17db970009_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");

				// Null or empty error messages produce no toast.
				if (statusText != null && statusText.length() > 0) {
					Toast.makeText(Podcast_1605776592_17db970009.this, statusText,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * doInBackground runs on a worker thread, reads the activity's fields once, as the main thread
	 * may null or replace them meanwhile, and walks the playlist until cancelled. keep stays set
	 * only on Wi‑Fi with the file present. A DOWNLOADED entry becomes keep on Wi‑Fi with the file,
	 * otherwise its status becomes NONE. A QUEUED downloadable non-live item is downloaded again
	 * when connected. A PLAYING or STREAMING entry that is not the service's current item becomes
	 * STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true whenever a keep flag or status was written, so onPostExecute redraws
			// the list; a re-download of a QUEUED item alone leaves it false.
			boolean changes = false;
			final Playlist playlist = Podcast_1605776592_17db970009.this.playlist;
			final AudioCacheService audioCacheService = Podcast_1605776592_17db970009.this.audioCacheService;
			final AudioService audioService = Podcast_1605776592_17db970009.this.audioService;

			if (playlist != null && audioCacheService != null) {
				boolean isWifi = NetworkState.isWifi();
				boolean isConnected = NetworkState.isConnected();

				// With the audio service present, the current item's entry is also reconciled with
				// the player: PLAYING or STREAMING entries that are not current become STOPPED.
				if (audioService != null) {
					boolean matchesPlaylist = playlist.matches(audioService
							.getPlaylist());
					AudioItem currentItem = matchesPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();

					for (int i = 0; i < length
							&& !isCancelled(); i++) {
						AudioItem item = playlist.get(i);

						if (item != null) {
							String uri = item.url;
							boolean matches = item.isSameAs(currentItem);

							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);

								if (cacheItem.keep) {
									if (!isWifi || !isCachedFile(uri)) {
										audioCacheService.setKeep(uri, false);

										changes = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isWifi && isCachedFile(uri)) {
										audioCacheService.setKeep(uri, true);
									}
									else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}

									changes = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								if (isConnected
										&& status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()
											&& !item.streamType.isLive()) {
										audioCacheService.download(item.url,
												false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!matchesPlaylist || !matches)) {
									audioCacheService.setStatus(uri,
											CacheItem.CacheStatus.STOPPED);

									changes = true;
								}
							}

							// This runs whether or not the uri already has a cache entry, so the
							// current track's entry is set to STREAMING, PLAYING or PAUSED from
							// the service's live state.
							if (matchesPlaylist && matches) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService
												.setStatus(uri,
														CacheItem.CacheStatus.STREAMING);
									}
									else {
										audioCacheService
												.setStatus(uri,
														CacheItem.CacheStatus.PLAYING);
									}

									changes = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(
											uri, CacheItem.CacheStatus.PAUSED);

									changes = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the keep and DOWNLOADED rules run, and
					// playback statuses are left untouched.
					for (int i = 0, length = playlist.size(); i < length
							&& !isCancelled(); i++) {
						AudioItem item = playlist.get(i);

						if (item != null) {
							String uri = item.url;

							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService
										.getItem(uri);

								if (cacheItem.keep) {
									if (!isWifi || !isCachedFile(uri)) {
										audioCacheService.setKeep(uri, false);

										changes = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (isWifi && isCachedFile(uri)) {
										audioCacheService.setKeep(uri, true);
									}
									else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}

									changes = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changes;
		}

		@Override
		protected void onPostExecute(Boolean changes) {
			// Runs on the main thread; a cancelled task or one that changed nothing does not
			// redraw the list.
			if (!isCancelled() && changes) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the recycler, contentAdLayout, track_title and time_current
		// views that this class looks up by id; recycler is used without a null check.
		setContentView(R.layout.audio_main);
	}
	
}
