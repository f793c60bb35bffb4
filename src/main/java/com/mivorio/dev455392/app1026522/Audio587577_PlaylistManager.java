package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the worker thread and reports
 * results as local broadcasts. Status is also stored in SharedPreferences so that the static
 * checks can read it without a service instance.
 */
public class Audio587577_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the actions broadcast by the playlist loader service
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app1026522.Audio587577.PlaylistManager.";

	/**
	 * Extras use a different prefix from actions (no "Audio587577."), so senders must use these
	 * constants rather than building names from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app1026522.PlaylistManager.";

	/**
	 * Action broadcast when the playlist has been successfully loaded
	 *
	 * Extra data: a string containing the file name of the playlist that was loaded
	 * Extra data: a string containing the playlist id
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action broadcast when the playlist has been not been successfully loaded
	 *
	 * Extra data: a string containing the status name
	 * Extra data: a string containing the file name of the playlist that was requested
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action broadcast when the playlist has been saved
	 *
	 * Extra data: a single string containing the file name of the playlist that was saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action broadcast when the playlist has been expanded
	 *
	 * Extra data: a string containing the playlist id
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action broadcast when there is an error (loading, saving, cancelled)
	 *
	 * Extra data: a string containing the status name
	 * Extra data: an string containing the file name (if applicable)
	 * Extra data: an string containing the playlist id (if applicable)
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Intent to load the playlist from a specific file
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Current playlist loaded into the service
	 */
	private static Playlist currentPlaylist;

	/**
	 * Status of the current operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set to true when it is time to cancel any loading or saving
	 */
	private volatile boolean cancelled;

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static Intent createLoadIntent(Context context, String localFileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio587577_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, localFileName);

		// A max age of 0 turns off the staleness check in loadPlaylist. Leaving the extra out
		// would instead fall back to the one-day default in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads the latest copy of the playlist from a file
	 *
	 * @param fileName Name of playlist file including extension
	 * @param maxAgeForLatestVersionMillisecs Max age of a file before it needs to be refreshed (in milliseconds)
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeForLatestVersionMillisecs)
	{
		// Returns null on cancel, failure, stale file or I/O error. A cancelled or failed readFile
		// sets no status here, so the status stays LOADING.
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus errorStatus = null;
			try
			{
				// Taken before readFile so that the time spent reading is not counted in the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
					return loadedPlaylist;

				// check last loaded time for the file
				long ageOfCurrentFileMillis = currentTimeMillis - loader.timestamp;
				// Example: with a max age of one day (86,400,000 ms), a file created 90,000,000 ms
				// ago is stale. A negative age, where the creation time is after now, is also
				// stale. A max age of 0 or less skips the check.
				if (maxAgeForLatestVersionMillisecs > 0 && (ageOfCurrentFileMillis < 0 || ageOfCurrentFileMillis > maxAgeForLatestVersionMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}

				loadedPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException fileNotFound)
			{
				// A missing file gets its own status, which reaches receivers as EXTRA_STATUS in
				// the not-loaded broadcast.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Gets the status of the last service call
	 *
	 * @param context Context
	 * @return Result of the last service call
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is ACTION_PREFIX without its trailing dot and must match
		// saveStatus. Returns UNKNOWN until a status is stored. A stored name that no longer
		// matches a PlaylistStatus constant makes valueOf throw.
		SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String statusPrefs = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusPrefs);
			}
		}
		return status;
	}

	public Audio587577_PlaylistManager()
	{
		super("Audio587577_PlaylistManager");
	}

	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file
	 *
	 * @param playlist Playlist to save
	 * @param fileName Name of the file including extension
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;
		// A null playlist, or a null or empty file name, skips the write but still ends in
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

	}

	/**
	 * Sets the status of current operation
	 *
	 * @param status Status to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is what broadcasts carry as EXTRA_STATUS; the preference is what getStatus
		// reads. Both must be kept in step.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts that the playlist was saved
	 *
	 * @param fileName Name of the file including extension
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Is the service currently expanding?
	 *
	 * @param context Context
	 *
	 * @return true if it is expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the service currently loading or expanding?
	 *
	 * @param context Context
	 *
	 * @return true if it is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// Save data using SharedPreferences
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes to disk before returning. Every caller runs inside onHandleIntent
				// on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Is the service currently saving or expanding?
	 *
	 * @param context Context
	 * @return true if it is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel the load if necessary
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isOpening() || loader.isReading()))
			loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;

		// cancel the expansion if necessary
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Workhorse
	 *
	 * @param intent Please see onStartCommand in Android SDK documentation and the methods implemented below
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			// loading the playlist

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// One day applies only when the extra is absent; createLoadIntent always sends 0.
			long maxAgeOfFileMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // default 1 day

			Playlist playlist = null;
			if (fileName != null && !"".equals(fileName))
			{
				playlist = loadPlaylist(fileName, maxAgeOfFileMilliSecs);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// check if cancelled and abort if we are
			if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Send status 
			if (playlist != null)
			{
				if (playlist != null)
				{
					// broadcast the playlist
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, fileName);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				return;
			}
			else
			{
				// broadcast not loaded message
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if readFile failed.
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}

		}
		else if (ACTION_EXPAND.equals(action))
		{
			// expanding the playlist
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// A local copy, so the whole expansion works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist currentPlaylist = Audio587577_PlaylistManager.currentPlaylist;
			String playlistId = null;
			String fileName = null;
			boolean saveAfterExpanding = false;

			if (currentPlaylist != null)
			{
				playlistId = currentPlaylist.id;
				// All four ids default to 0, which is not a valid resource id, so senders must
				// supply every one of them.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a file name that is not empty. A null name passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

				// check if cancelled
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (this.expander != null)
						{
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.copyright = currentPlaylist.copyright;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.ownerClass = currentPlaylist.ownerClass;

							// Arrays are passed in the order files, titles, descriptions, track
							// types.
							playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
			}

			// check if cancelled and abort if we are
			if (currentPlaylist != null && this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist. The static field is replaced by it only below.
				AudioService.onPlaylistExpanded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null)
			{
				// broadcast the expanded playlist
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast so that receivers see the expanded playlist.
				Audio587577_PlaylistManager.currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			}

			if (saveAfterExpanding)
				savePlaylist(playlist, fileName);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// saving the playlist
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever the static current playlist is when this intent is handled.
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// check for special cancel command otherwise call the original implementation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts an error
	 *
	 * @param fileName Name of the file including extension or null if not a save or load operation
	 * @param playlistId Id of the playlist
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at send time, so callers set the status first.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			resultIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

}
