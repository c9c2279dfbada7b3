/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a saved playlist file,
 * an EXPAND intent rebuilds the current playlist from four string-array resources, and a SAVE
 * intent writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus helpers can report
 * progress without a reference to the service. Results travel through the static currentPlaylist,
 * calls into AudioService, and local broadcasts whose actions start with the prefix from
 * getActionPrefix. A CANCEL intent is handled on the main thread in onStartCommand, so it can flag
 * the running loader or expander while onHandleIntent is still busy with an earlier intent.
 */
package com.garvovio.asia.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614441624_9ada97aebb_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file where saveStatus stores the latest status under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.garvovio.asia.fullbass.Audioplayer_1614441624_9ada97aebb.PlaylistManager";
    /**
     * Shared by incoming actions and outgoing broadcasts; a broadcast action is this prefix, then
     * "broadcast.", then one of the suffixes below.
     */
    private static final String ACTION_PREFIX = "com.garvovio.asia.fullbass.Audioplayer_1614441624_9ada97aebb.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each suffix names one of the five local broadcasts this service sends.
     */
    private static final String ACTION_SUFFIX_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ACTION_SUFFIX_ERROR = "ERROR";
    private static final String ACTION_SUFFIX_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String ACTION_SUFFIX_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ACTION_SUFFIX_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    /**
     * Extra keys are read from incoming intents and also written into outgoing broadcasts;
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.garvovio.asia.fullbass.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvovio.asia.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garvovio.asia.fullbass.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garvovio.asia.fullbass.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garvovio.asia.fullbass.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvovio.asia.fullbass.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvovio.asia.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvovio.asia.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvovio.asia.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Default maximum playlist age for a LOAD intent that carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
     * it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it unchecked.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1614441624_9ada97aebb_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1614441624_9ada97aebb_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * the limit is positive.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614441624_9ada97aebb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null; a null result leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING) for the caller's NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        long currentTimeMillisecs;
        long playlistAge;
        Playlist loadedPlaylist = null;
        // Kept in the field so a CANCEL arriving during the read can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the header is read, so the age is measured from the
                // start of the load.
                currentTimeMillisecs = System.currentTimeMillis();

                loader.readHeader(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    playlistAge = currentTimeMillisecs - loader.timestamp;
                    // Example: limit 86400000 and a header timestamp 90000000 ms ago give an age
                    // of 90000000, which exceeds the limit, so the playlist is STALE and not read;
                    // a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set and AudioService is told before the caller updates
                        // currentPlaylist and broadcasts.
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e1)
            {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status so callers outside the service can check progress; a missing
     * entry gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Lets receivers build the broadcast actions for their IntentFilters.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when the write throws
     * IOException, it falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the field, so a CANCEL now reaches the
            // writer, while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.writePlaylist(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The field is set first because broadcastError reads it; callers must set the status before
     * broadcasting an error.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_SUFFIX_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before this returns and any later
     * step runs.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field; a null file name or playlist id is left out of
     * the intent rather than sent as null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast." + ACTION_SUFFIX_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * in the app.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing during SAVING is not cancelled, so a save runs to the end; a
        // loading loader or any running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String playlistFilename;
        Playlist loadedPlaylist;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true from the start.
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets a one-day limit; createLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation wins over any result, and the expander is checked as well
                    // because CANCEL flags both.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + ACTION_SUFFIX_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a header read that failed
                        // without an exception; the status extra tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + ACTION_SUFFIX_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND works on the static currentPlaylist, which must have been set by an
                // earlier LOAD or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist smallPlaylist = currentPlaylist;
                if (smallPlaylist != null)
                {
                    String currentPlaylistId = smallPlaylist.id;
                    // Each resource ID defaults to 0 when the extra is absent.
                    int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistBaseName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check; if the flag is true, savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistBaseName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before expansion stops work before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, smallPlaylist.id);
                        return;
                    }
                    else
                    {
                        loadedPlaylist = null;
                        final Resources resources = getResources();
                        if (smallPlaylist != null && resources != null)
                        {
                            // Kept in the field so a CANCEL during addTracks or build can reach
                            // it.
                            expander = new Playlist.PlaylistExpander(smallPlaylist.id, smallPlaylist.title);
                            if (expander != null)
                            {
                                // Each ID must name a string-array resource, or getStringArray
                                // throws Resources.NotFoundException.
                                final String[] fileNames = resources.getStringArray(fileNamesId);
                                final String[] trackTitles = resources.getStringArray(trackTitlesId);
                                final String[] trackDescriptions = resources.getStringArray(trackDescriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The playlist-level metadata comes from the small playlist; only
                                // the tracks come from the resources.
                                expander.description = smallPlaylist.description;
                                expander.artist = smallPlaylist.artist;
                                expander.category = smallPlaylist.category;
                                expander.artwork = smallPlaylist.artwork;
                                loadedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion overrides a built result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (loadedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist changes
                        // and before receivers hear PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast." + ACTION_SUFFIX_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if (savePlaylist)
                            savePlaylist(loadedPlaylist, playlistBaseName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id, so the error broadcast carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            }
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to super and queued, but onHandleIntent has no
                // branch for it, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
