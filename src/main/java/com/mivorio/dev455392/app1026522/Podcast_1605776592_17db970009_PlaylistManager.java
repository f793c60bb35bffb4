/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request records its stage with setStatus, which
 * keeps it in a field and in SharedPreferences, so static helpers such as getStatus and isSaved
 * let other components read it. A successful load or expand makes its result the static current
 * playlist. EXPAND and SAVE work on that playlist, so they need an earlier load, expand or
 * setCurrentPlaylist. A CANCEL is acted on at once in onStartCommand on the main thread, which
 * flags the loader and expander that the worker checks after each step.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app1026522.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app1026522.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous Playlist loading, expanding and saving requests in
 * a background thread. Loading, expanding and saving results are sent as local broadcasts.
 */
public class Podcast_1605776592_17db970009_PlaylistManager extends IntentService {

    private static final String NAME_PREFIX = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.";
    /**
     * Private preferences file holding the PREF_STATUS entry; getStatus and putStatus must use
     * this same name for readers to see the worker's writes.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Matched exactly with equals in onHandleIntent and onStartCommand, so senders must use these
     * constants; createLoadIntent builds the LOAD one.
     */
    private static final String ACTION_LOAD   = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.action.CANCEL";

    /**
     * A load that simply found nothing usable gets PLAYLIST_NOT_LOADED, while bad input, a cancel
     * or a failed expand or save gets ERROR.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.mivorio.dev455392.app1026522.Podcast_1605776592_17db970009.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action names, these keys do not include the class's own name; senders and
     * receivers must use these same keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app1026522.PlaylistManager.extra.";
    
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // Maximum age (a long of milliseconds) that a saved
                                                                                        // Playlist can be and still be considered valid
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";// Whether to save a Playlist after expanding it
    /**
     * Resource ids of the string arrays that EXPAND reads, giving each track's file, title,
     * description and type.
     */
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Sent with the loaded and expanded broadcasts and with errors from expanding.
     */
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so the Playlist outlives this service instance within the process. EXPAND and SAVE
     * both work on it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true only by a CANCEL in onStartCommand, and nothing in this class sets it back, so
     * later LOAD and EXPAND requests handled by the same instance also report a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy reads it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast_1605776592_17db970009_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1605776592_17db970009_PlaylistManager");
    }

    /**
     * Builds an Intent that loads a Playlist from a saved Playlist file, whatever its age.
     * @return the load Intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit Intent with both action and component class, so only this service receives it.
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1605776592_17db970009_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the saved Playlist, or null when the file is missing, stale or unreadable, or when
     * opening was cancelled or failed. The loader is kept in the field so that a cancel can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A new loader for every load; it replaces in the field whatever loader an earlier request
        // left there.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the request began rather
                // than from after the file is opened.
                long startTime = System.currentTimeMillis();
                // Failures of open appear either as the exceptions caught below or as isCancelled
                // or hasFailed afterwards; in the latter case nothing is read and null is
                // returned.
                loader.open(this, filename);

                // Check the age of the saved playlist:
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a startTime of 1,000,000 and a timestamp of 400,000 give an age of
					// 600,000 ms.
					long playlistAge = startTime - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check. A negative age means the
					// saved time is later than now, and that also counts as stale. Example: with
					// the 24-hour default of 86,400,000 ms, a file saved 90,000,000 ms ago is
					// STALE and null is returned.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// Returns null with status STALE. onHandleIntent then sends
						// PLAYLIST_NOT_LOADED carrying that status.
						return result;
					}
					// The playlist isn't too old
					result = loader.readPlaylist(this);
					// FRESH is set only after readPlaylist returns normally; if it throws
					// IOException the status becomes ERROR_LOADING and result stays null.
					setStatus(PlaylistStatus.FRESH);
					// AudioService is given the playlist before onHandleIntent checks for a cancel
					// and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
            }
            catch (FileNotFoundException e) {
                // A missing file counts as NOT_FOUND rather than as an error; null is returned and
                // onHandleIntent then sends PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the state of whether currently loading, expanding or saving a Playlist, as persisted in SharedPreferences.
     * The {@link Podcast_1605776592_17db970009_PlaylistManager} status is persisted in {@link android.content.SharedPreferences}
     * so that other components can read the current status.
     *
     * @param contextWrapper	An instantiation of ContextWrapper from which to call getSharedPreferences()
     * 							e.g. an Activity or Service.
     *
     * @return The PlaylistStatus, which may be UNKNOWN if persisted status was never set.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same private file that putStatus writes, so any component of the app sees the
        // worker's latest committed status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string always comes from state.name() in putStatus. valueOf throws
            // IllegalArgumentException for a name with no matching constant, so renaming a
            // PlaylistStatus constant breaks values already stored.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Hands out NAME_PREFIX, the text that every action and broadcast name of this manager starts
     * with.
     */
    public static String getPrefix() {
        return NAME_PREFIX;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works on, taking the place of any loaded
     * or expanded one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1605776592_17db970009_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist under filename. A null playlist or a null or empty filename is not
     * attempted and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            // SAVING is set here even when the SAVE action already set it, so an EXPAND that goes
            // on to save also passes through SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, which is why onDestroy checks for
            // SAVING before cancelling the loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // If save throws IOException the trace is printed and control falls through to
                    // ERROR_SAVING.
                    loader.save(this, filename);
                    savedOk = true;
                    setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the failure branch below, which covers both rejected
					// input and an IOException.
					return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // playlistId is passed as null, so a failed save names only the file, which may itself
            // be null and then is left out.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Add the status as a shared preference so it can be checked by other activities:
        putStatus(PREF_STATUS, status);
    }

	/**
	 * The saved broadcast names only the file; it carries no status and no playlist id.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the enum by name(), the form that getStatus turns back into a constant with valueOf.
	 */
	private void putStatus(String key, PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, state.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows it. This runs on the worker thread, so the blocking write does not stall
                // the main thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR. The filename and playlistId extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error together with the current status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so each caller calls setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whichever playlist a load, an expand or setCurrentPlaylist made current last, or
     * null if none has yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * without a service instance.
     */
    static boolean isSaved(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.SAVED;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Example: a stored EXPANDING makes both this and isSavingOrExpanding true, while LOADING
     * makes only this one true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any Intent reaches onHandleIntent, so that the broadcast helpers
        // can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding still running, but never a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isOpening() || loader.isReading())) {
            // Setting cancelMode is how both onDestroy and onStartCommand cancel a loader that is
            // still opening or reading.
            loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            // Only an expander that has started or is running is cancelled; one that has finished
            // is left alone.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle Load, Expand, Save and Cancel user requests asynchronously in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // PlaylistLoader load action:
            if (ACTION_LOAD.equals(action)) {
                // Tell the calling Service or Activity that its Intent is being handled:
                setStatus(PlaylistStatus.LOADING);

                // A missing filename extra gives null, which the check below turns into
                // ERROR_LOADING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent. createLoadIntent always sends
                // 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours

                Playlist playlistWeLoaded = null;
                if (filename != null && ! "".equals(filename)) {
                    playlistWeLoaded = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify UI of failure:
                    broadcastError(filename, null);
                    // Returns early so that no not-loaded broadcast follows the error.
                    return;
                }

                // Checked after loading because a cancel can arrive from the main thread at any
                // point while loadPlaylist runs.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Load aborted, this service has been instructed to cancel:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Even a load that finished is reported as cancelled here: its playlist is not
                    // made current, although AudioService has already been given it in
                    // loadPlaylist.
                    broadcastError(filename, null);
                    return;
                }
                // If loading the playlist was successful, broadcast the fact to all listeners:
                if (playlistWeLoaded != null) {
					// Makes the playlist current before broadcasting, so a receiver can fetch it
					// with getCurrentPlaylist.
					broadcastPlaylistLoaded(playlistWeLoaded, filename);
                }
                else {
                    // The Playlist couldn't be loaded. Broadcast that with the current status:
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why the load gave nothing, as loadPlaylist left it, e.g.
                    // STALE or NOT_FOUND.
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadFailedIntent);
                }
            }
            // PlaylistExpander expand action:
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the playlist is checked, so isExpanding reports true
                // from the start of the request.
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                String filename = null;
                // The current Playlist, which is the one to expand:
                Playlist playlistToExpand = getCurrentPlaylist();
                // There is nothing to expand until a load, an expand or setCurrentPlaylist has
                // made a playlist current.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist exists here, so the error carries neither a file nor a playlist
                    // id.
                    broadcastError(null, null);
                    return;
                }
                // Taken before expanding so that every error broadcast below can name the
                // playlist.
                String playlistId = playlistToExpand.id;

                // Retrieve the resource IDs of the String arrays for each track attribute.
                int playlistFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to "", so the save flag is still read, and
                // savePlaylist then rejects the null name with ERROR_SAVING. Only an empty
                // filename turns saving off.
                if (! "".equals(filename)) {
                    // Defaults to false, so an Intent without the flag only expands and never
                    // saves.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlistWithTracks = null;
                // A cancel that arrived before expanding began stops here, before any expander is
                // built or resources are read.
                if (cancelled) {
                    // Expanding aborted, this service has been instructed to cancel:
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    // Read those array resources and expand the Playlist with them.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it.
                        expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            // All four arrays are read in full from the Intent's resource ids
                            // before expand runs.
                            String[] playlistFilesArray = resources.getStringArray(playlistFilesResourceId);
                            String[] playlistTitlesArray = resources.getStringArray(playlistTitlesResourceId);
                            String[] playlistDescriptionsArray = resources.getStringArray(playlistDescriptionsResourceId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                            // Passes the source playlist's artist, genre, album, artwork and
                            // ownerClass to the expander, along with the id and name given to its
                            // constructor.
                            expander.artist = playlistToExpand.artist;
                            expander.genre = playlistToExpand.genre;
                            expander.album = playlistToExpand.album;
                            expander.artwork = playlistToExpand.artwork;
                            expander.ownerClass = playlistToExpand.ownerClass;
                            // build is called on what expand returns; a null result goes to
                            // ERROR_EXPANDING below.
                            playlistWithTracks = expander.expand(
                                    playlistFilesArray,
                                    playlistTitlesArray,
                                    playlistDescriptionsArray,
                                    trackTypesArray).build();
                        }
                    }
                }
                // A cancel that lands during expand discards the result, even if one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlistWithTracks != null) {
                    // EXPANDED is stored before AudioService and the broadcast listeners are told.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistWithTracks);

                    // Broadcast the expanded Playlist to its users:
                    broadcastPlaylistExpanded(playlistWithTracks);
                    // broadcastPlaylistExpanded has already made the expanded Playlist current.
                    // Listeners hear EXPANDED first, and then the status moves on to SAVING and to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistWithTracks, filename);
                    }
                }
                else {
                    // Reached when getResources returned null or build gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // PlaylistLoader save action:
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the playlist is checked; savePlaylist then sets it again or
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This is whichever Playlist was last loaded, expanded or set with
                // setCurrentPlaylist. A null here ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                // A missing filename extra is null, which savePlaylist rejects with ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            // PlaylistExpander/PlaylistLoader cancel action:
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. Cancelling is handled in onStartCommand(), which sets
                // cancelled=true and cancels PlaylistLoader and PlaylistExpander.
            }
        }
    }

    /**
     * Runs on the main thread as each Intent arrives, before it is queued. This lets a CANCEL take
     * effect at once instead of waiting behind a load or expand already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();

            // PlaylistLoader/PlaylistExpander cancel action:
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker sees the cancel at its next check even if
                // it has not yet created a loader or expander.
                cancelled = true;
                if (loader != null) {
                    // These fields were written by the worker thread; either one may still hold an
                    // object left from an earlier request.
                    loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // Handle command etc. in super
        return super.onStartCommand(intent, flags, startID);
    }

	/**
	 * Broadcast a PLAYLIST_LOADED broadcast to all receivers.
	 * Simultaneously sets the "current" Playlist so it is available
	 * for any further command (EXPAND or SAVE) by the PlaylistManager.
	 *
	 * @param playlist The Playlist that has just been loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// Make the Playlist "current", so a subsequent "Expand" request can use it:
		currentPlaylist = playlist;
		// The field is assigned before this check, so a null argument clears the current Playlist
		// and sends no broadcast.
		if (currentPlaylist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			// The Playlist itself is not sent; receivers get it from getCurrentPlaylist.
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

    /**
     * Works like broadcastPlaylistLoaded but without a filename: receivers get the id and read the
     * playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
		// Make the Playlist "current", so a subsequent "Save" request can use it:
		currentPlaylist = playlist;
        // A null argument would clear the current playlist and send nothing, but onHandleIntent
        // only calls this with a playlist that is not null.
        if (currentPlaylist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }
	
}
