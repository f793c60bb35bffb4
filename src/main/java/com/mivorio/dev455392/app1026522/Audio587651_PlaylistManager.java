/*
 * Each request is chosen by its intent action, and its progress is recorded as a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the broadcasts and the static
 * readers see the same value. The current playlist lives in a static field that outlives any one
 * service instance. A successful LOAD sets it, EXPAND replaces it with the expanded copy, and SAVE
 * writes whatever it holds, so LOAD or setLoadedPlaylist must run before EXPAND or SAVE. CANCEL is
 * caught in onStartCommand on the main thread, ahead of the queue, and sets flags that the worker
 * checks between steps.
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

import com.mivorio.dev455392.app1026522.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app1026522.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * each result as a local broadcast. Status is also written to shared preferences, so the static
 * isLoadingOrExpanding, isSavingOrExpanding and isExpanding can answer without a service instance.
 */
public class Audio587651_PlaylistManager extends IntentService {
	
    /**
     * Actions matched in onHandleIntent. CANCEL also reaches onHandleIntent, but its real effect
     * happens in onStartCommand.
     */
    private static final String PLAYLIST_ACTION_BASE = "com.mivorio.dev455392.app1026522.Audio587651.PlaylistManager.action.";
	private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_ACTION_BASE + "LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_ACTION_BASE + "EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_ACTION_BASE + "SAVE";
	private static final String PLAYLIST_ACTION_CANCEL = PLAYLIST_ACTION_BASE + "CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String PLAYLIST_BROADCAST_BASE = "com.mivorio.dev455392.app1026522.Audio587651.PlaylistManager.broadcast.";
	private static final String PLAYLIST_BROADCAST_LOADED = PLAYLIST_BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = PLAYLIST_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_ERROR = PLAYLIST_BROADCAST_BASE + "ERROR";
	private static final String PLAYLIST_BROADCAST_SAVED = PLAYLIST_BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_EXPANDED = PLAYLIST_BROADCAST_BASE + "PLAYLIST_EXPANDED";

	/**
	 * Package-visible so that callers building intents and receivers reading broadcasts use the
	 * same keys.
	 */
	static final String PLAYLIST_EXTRA_BASE = "com.mivorio.dev455392.app1026522.PlaylistManager.extra.";
	static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRA_BASE + "FILENAME";
	static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String PLAYLIST_EXTRA_PLAYLIST_ID = PLAYLIST_EXTRA_BASE + "PLAYLIST_ID";
	static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRA_BASE + "STATUS";
	static final String PLAYLIST_EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_BASE + "FILES_RES_ID";
	static final String PLAYLIST_EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_BASE + "TITLES_RES_ID";
	static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent has no max-age extra. createLoadIntent always supplies 0, which
	 * skips the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;	// 24 hours

	private static final String PREFS_NAME_BASE = "com.mivorio.dev455392.app1026522.Audio587651" + ".";
	private static final String PREFS_PLAYLIST_PREFIX = "PlaylistManager";
	/**
	 * Returns the status preferences file name with a trailing dot appended, so it is not the
	 * exact name that writeStatusPref and readStatus open.
	 */
	public static String getPrefix() { return PREFS_NAME_BASE + PREFS_PLAYLIST_PREFIX + "."; }
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences. Error and not-loaded broadcasts send its name
     * as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Nothing in this class resets it, so once a CANCEL arrives, any LOAD or EXPAND this instance
     * handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Written by the loaded and expanded broadcasts and by setLoadedPlaylist, and read by EXPAND
     * and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio587651_PlaylistManager() {
        super("Audio587651_PlaylistManager");
    }

    /**
     * These read from preferences rather than from a live instance, so they still return the last
     * recorded status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While status is SAVING the loader field holds the save loader, so it is left alone. A load
     * is cancelled only while it is opening or reading, and an expander whenever it is started or
     * running.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isOpening() || loader.isReading()) {
    				loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isStarted() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            	// A non-positive value accepts a file of any age.
            	long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename goes straight to ERROR_LOADING. The error broadcast
            	// then carries the filename extra only if it is non-null.
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            		// A result is discarded when the service flag, the loader or a leftover
            		// expander reports cancellation. In that case the status becomes
            		// CANCELLED_LOADING even if the file was read.
            		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            			if (playlist != null) {
            				broadcastPlaylistLoadedIntent(playlist, filename);
            			} else {
            				broadcastPlaylistNotLoadedIntent(filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastErrorIntent(filename, null);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastErrorIntent(filename, null);
            	}
            } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on the static playlist. Without a prior successful LOAD or
            	// setLoadedPlaylist, it ends in ERROR_EXPANDING with no filename or id extras.
            	Playlist playlist = loadedPlaylist;
            	String playlistId = null;
            	Playlist expandedPlaylist = null;
            	if (playlist != null) {
                	playlistId = playlist.id;
            		// Each of the four array ids must be supplied. A missing extra yields id 0,
            		// which Resources.getStringArray rejects with NotFoundException.
            		int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            		// An empty filename disables saving. A null filename passes this test, but
            		// savePlaylist then rejects it and turns EXPANDED into ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (!cancelled) {
                    	if (playlist != null) {
                        	Resources resources = getResources();
                        	if (resources != null) {
            					// Stored in the field before expand runs, so a CANCEL or onDestroy
            					// on the main thread can stop it partway.
            					expander = new PlaylistExpander(playlist.id, playlist.name);
            					if (expander != null) {
	            					String[] files = resources.getStringArray(filesResId);
	            					String[] titles = resources.getStringArray(titlesResId);
	            					String[] descriptions = resources.getStringArray(descriptionsResId);
	            					String[] trackTypes = resources.getStringArray(trackTypesResId);
	            					// These fields are not taken by the constructor, so they are
	            					// copied so the expanded playlist keeps the original metadata.
	            					expander.description = playlist.description;
	            					expander.url = playlist.url;
	            					expander.imageUrl = playlist.imageUrl;
	            					expander.ownerClass = playlist.ownerClass;
	            					expander.category = playlist.category;
	            					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            					}
                        	}
                    	}
                	} else {
                		// Cancelled before any expansion started, so it returns without touching
                		// AudioService or the stored playlist.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastErrorIntent(null, playlist.id);
                		expandedPlaylist = null;
                		return;
                	}
            		// Cancellation during expand wins over any result it produced.
            		if (expander == null || !expander.isCancelled()) {
                		if (expandedPlaylist != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			// AudioService is notified first. The broadcast then replaces the
                			// static playlist with the expanded one, so a later SAVE writes the
                			// expanded version.
                			AudioService.onPlaylistExpanded(expandedPlaylist);
                			broadcastPlaylistExpandedIntent(expandedPlaylist);
                			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                		} else {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastErrorIntent(null, playlistId);
                		}
            		} else {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastErrorIntent(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastErrorIntent(null, null);
            	}
            } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself. Here the value only covers the call's
            	// argument lookup.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
            } else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
            }
        }
    }


    /**
     * Returns the playlist only when open succeeds, nothing is cancelled or failed, and the file
     * is young enough. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
     * exceeds maxAge, so the status becomes STALE and the result is null. A timestamp in the
     * future gives a negative age, which is also STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Kept in the field so that cancellation from the main thread can reach the loader while
        // open or readPlaylist is running.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
            	// Taken before open, so the time spent opening does not count toward the file's
            	// age.
            	long now = System.currentTimeMillis();
        		loader.open(this, filename);
        		if (!loader.isCancelled()) {
        			if (!loader.hasFailed()) {
        				long age = now - loader.timestamp;
            			if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                			result = loader.readPlaylist(this);
                			setStatus(PlaylistStatus.FRESH);
                			AudioService.onPlaylistLoaded(result);
            			} else {
            				setStatus(PlaylistStatus.STALE);
            			}
        			}
            	}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass. Other IO errors become
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }


    /**
     * Rejects a null playlist or a null or empty filename. Both that case and an IOException fall
     * through to ERROR_SAVING with an error broadcast, while success returns early after
     * broadcasting SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename) )  {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the load loader in the field, so onStartCommand's CANCEL sets cancelMode on
    		// this save loader instead.
    		loader = new PlaylistLoader(playlist);
    		if (loader == null) return;
            try {
				loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
                broadcastSavedIntent(filename);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastErrorIntent(filename, null);
    }

    private void broadcastSavedIntent(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastErrorIntent(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(PLAYLIST_BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Lets receivers tell a cancellation such as CANCELLED_LOADING apart from ERROR_SAVING and
    	// the other failures.
    	broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
    	if (filename != null) broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
    	if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoadedIntent(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The static playlist is set before sending, so a receiver that immediately starts EXPAND
    	// or SAVE finds it.
    	loadedPlaylist = playlist;
        broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoadedIntent(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
     	broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpandedIntent(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_BROADCAST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	loadedPlaylist = playlist;
        broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences persistence = getSharedPreferences(PREFS_NAME_BASE + PREFS_PLAYLIST_PREFIX, Context.MODE_PRIVATE);
    	if (persistence != null) {
    		SharedPreferences.Editor editor = persistence.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously on the calling thread, so readStatus sees the new
    			// value as soon as setStatus returns.
    			editor.commit();
    		}
    	}
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences persistence = context.getSharedPreferences(PREFS_NAME_BASE + PREFS_PLAYLIST_PREFIX, Context.MODE_PRIVATE);
    	// Without the key, it stays UNKNOWN instead of parsing a default.
    	if (persistence != null && persistence.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(persistence.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component, so the intent reaches this service whatever other filters exist.
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Audio587651_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
        return intent;
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. CANCEL therefore acts
	 * at once instead of waiting behind the running job, and it is still forwarded to super so the
	 * worker later reaches its empty branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && PLAYLIST_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
			if (expander != null) expander.cancel();
			// Asks the service to stop, which leads to onDestroy cancelling any loader or expander
			// still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
