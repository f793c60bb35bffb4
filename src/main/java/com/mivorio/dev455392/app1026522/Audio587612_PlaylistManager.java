/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by the intent
 * action. Each branch records its progress through setStatus, which updates the volatile status
 * field and also persists the status name to private shared preferences, so the static status
 * checks can read it from any ContextWrapper without a service instance. A successful load or
 * expand stores its result in the static currentPlaylist, which later expand and save intents
 * read, so those depend on an earlier load or setCurrentPlaylist. Cancel intents arrive through
 * onStartCommand on the main thread and set flags that the worker thread checks once loading or
 * expanding returns.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587612_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev455392.app1026522";
	private static final String ACTION_PREFIX = PACKAGE_NAME +".Audio587612.PlaylistManager.";
	private static final String PREFERENCES_NAME = PACKAGE_NAME +".Audio587612.PlaylistManager";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";

	public static final String RECEIVE_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String RECEIVE_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String RECEIVE_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String RECEIVE_PLAYLIST_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String RECEIVE_PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME +".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME +".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = PACKAGE_NAME +".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = PACKAGE_NAME +".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PACKAGE_NAME +".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PACKAGE_NAME +".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PACKAGE_NAME +".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_STATUS = PACKAGE_NAME +".PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = PACKAGE_NAME +".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so a playlist loaded by one service instance stays available to a later expand or
	 * save request in the same process after this instance stops.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * status, loader, expander and cancelled are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class; the load branch only checks it after
	 * loadPlaylist has returned.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	public Audio587612_PlaylistManager() {
		super("Audio587612_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Uses the persisted status rather than the instance field, so the answer reflects the last
	 * setStatus call from any instance, and stays LOADING or EXPANDING if an instance ended before
	 * writing a final status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getSavedStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getSavedStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no STATUS key was ever written; otherwise valueOf parses the stored
	 * enum name and throws IllegalArgumentException if the string is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(pref != null) {
			if(pref.contains("STATUS")) {
				String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
	 * whatever its timestamp; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio587612_PlaylistManager.class);
		i.putExtra(Audio587612_PlaylistManager.EXTRA_PLAYLIST_FILENAME, fileName);
		i.putExtra(Audio587612_PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onDestroy() {
		// While saving, loader wraps the playlist being written, so it is not flagged; otherwise a
		// loader still opening or reading is flagged cancelled, which the worker thread sees
		// through the volatile field.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isOpening() || loader.isReading())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			}
		}
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written before validation so isLoadingOrExpanding reports true for
				// the whole request, including the empty-name failure below.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once with ERROR_LOADING; a null name means the
				// error broadcast carries no file name extra.
				if(playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else {
					final Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);

					// Cancellation takes priority over the result: a playlist that loaded fully is
					// still dropped and reported as CANCELLED_LOADING if the flag or either helper
					// reports cancelled.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if(newPlaylist != null) {
						broadcastPlaylistLoaded(playlistFileName, newPlaylist);
					}
					else {
						// Here the status extra tells receivers why: NOT_FOUND, STALE or
						// ERROR_LOADING from loadPlaylist, LOADING when open reported failure
						// without throwing, or FRESH if readPlaylist returned null.
						broadcastPlaylistNotLoaded(playlistFileName);
					}
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static currentPlaylist; with none set it ends with
				// ERROR_EXPANDING and an error broadcast carrying neither id nor file name.
				final Playlist origPlaylist = Audio587612_PlaylistManager.getCurrentPlaylist();
				if(origPlaylist != null) {
					final String origPlaylistId = origPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					final int filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// The save flag also needs a non-empty name; a null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// A cancel that arrived before this point ends the request before any expander
					// is built; the return skips the result checks below.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if(origPlaylist != null) {
						final Resources resources = this.getResources();
						if(resources == null) {
							expandedPlaylist = null;
						}
						else {
							// Stored in the field before expand runs so onStartCommand and
							// onDestroy can cancel it from the main thread mid-expansion.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if(expander != null) {
								final String[] playlistFiles = resources.getStringArray(filesId);
								final String[] playlistTitles = resources.getStringArray(titlesId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesId);
								// Copies the original's metadata so the expanded playlist keeps
								// it; id and name went to the constructor.
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.ownerClass = origPlaylist.ownerClass;
								expander.link = origPlaylist.link;
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Checked before the result, so a fully built playlist is discarded if a
					// cancel reached the expander.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if(expandedPlaylist != null) {
						// Order matters: status EXPANDED, AudioService notified, broadcast (which
						// also replaces currentPlaylist), then the optional save, which leaves
						// SAVED or ERROR_SAVING as the final persisted status.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; a null playlist or missing
				// name ends in ERROR_SAVING.
				savePlaylist(Audio587612_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
		}
	}

	private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist) {
		if(playlist != null) {
			Intent i = new Intent();
			i.setAction(RECEIVE_PLAYLIST_LOADED_BROADCAST);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before sending so a receiver calling getCurrentPlaylist on
			// delivery sees the new one.
			Audio587612_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent i = new Intent();
			i.setAction(RECEIVE_PLAYLIST_EXPANDED_BROADCAST);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Audio587612_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent i = new Intent();
		i.setAction(RECEIVE_PLAYLIST_NOT_LOADED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The status extra lets receivers tell the CANCELLED and ERROR cases apart; file name and id
	 * are added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(RECEIVE_PLAYLIST_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent i = new Intent();
		i.setAction(RECEIVE_PLAYLIST_PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(i);
	}

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		// The loader is stored in the field before open so a cancel during open or read can flag
		// it.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if(!(loader.isCancelled() || loader.hasFailed())) {
					// For example, with a one-day max age (86,400,000 ms) and a file saved 25
					// hours ago, age is 90,000,000, so the result is STALE and nothing is read; a
					// max age of 0 skips the check entirely.
					final long age = now - loader.timestamp;
					// A positive max age rejects saved playlists that are older (or dated in the future)
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// If open reported cancelled or failed without throwing, status stays
						// LOADING and result stays null.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		if(playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist; the SAVING status set just
			// before it keeps onDestroy from flagging this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, playlistFileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Rejected input and any IOException both end here, so every call ends with either a saved
		// broadcast or an error broadcast.
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is busy; the cancel intent still goes to super, and
		// onHandleIntent matches none of its branches for it.
		if(intent != null && ACTION_CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which repeats the cancellation on helpers
			// that are still active.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously on the calling thread, so the static status checks see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor prefEdit = pref.edit();
			if(prefEdit != null) {
				prefEdit.putString(key, status.name());
				prefEdit.commit();
			}
		}
	}

}
