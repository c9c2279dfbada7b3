/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with an ACTION_ intent, and
 * onHandleIntent hands the work to loadPlaylist, to the expand branch or to savePlaylist, each of
 * which records progress through setStatus. The status is kept in a volatile field, which
 * broadcastError and onDestroy read, and also in private SharedPreferences, so the static helpers
 * can query it without a service instance. The loaded or expanded playlist sits in a static field
 * that other code reads through getCurrentPlaylist. Cancel requests are handled in onStartCommand
 * before they join the queue.
 */
package com.garvovio.asia.fullbass;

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

public class Audioplayer_1614441826_bd15f6b1d0_PlaylistManager extends IntentService
{
	public  static final String      ACTION_LOAD                   = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.action.LOAD";

	@SuppressWarnings("unused")
	public  static final String      ACTION_SAVE                   = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.action.SAVE";

	@SuppressWarnings("unused")
	public  static final String      ACTION_EXPAND                 = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.action.EXPAND";

	@SuppressWarnings("unused")
	public  static final String      ACTION_CANCEL                 = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.action.CANCEL";

	public  static final String      EXTRA_FILENAME                = "com.garvovio.asia.fullbass.PlaylistManager.extra.FILENAME";

	public  static final String      EXTRA_MAX_AGE_MILLISECS       = "com.garvovio.asia.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public  static final String      EXTRA_FILES_RES_ID            = "com.garvovio.asia.fullbass.PlaylistManager.extra.FILES_RES_ID";

	public  static final String      EXTRA_TITLES_RES_ID           = "com.garvovio.asia.fullbass.PlaylistManager.extra.TITLES_RES_ID";

	public  static final String      EXTRA_DESCRIPTIONS_RES_ID     = "com.garvovio.asia.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public  static final String      EXTRA_TRACK_TYPES_RES_ID      = "com.garvovio.asia.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public  static final String      EXTRA_PLAYLIST_ID             = "com.garvovio.asia.fullbass.PlaylistManager.extra.PLAYLIST_ID";

	public  static final String      EXTRA_SAVE_AFTER_EXPANDING    = "com.garvovio.asia.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public  static final String      EXTRA_STATUS                  = "com.garvovio.asia.fullbass.PlaylistManager.extra.STATUS";

	public  static final String      BROADCAST_PLAYLIST_SAVED      = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public  static final String      BROADCAST_PLAYLIST_LOADED     = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public  static final String      BROADCAST_PLAYLIST_EXPANDED   = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public  static final String      BROADCAST_PLAYLIST_NOT_LOADED = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public  static final String      BROADCAST_ERROR               = "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.broadcast.ERROR";

	/**
	 * Used only when a load intent carries no max-age extra; an explicit value of 0 turns the age
	 * check off instead.
	 */
	private static final long        DEFAULT_MAX_AGE_MILLISECS     = DateUtils.DAY_IN_MILLIS; //86400000;

	/**
	 * Static, so it outlives each service instance; successful loads, successful expansions and
	 * setCurrentPlaylist write it, while expansion, ACTION_SAVE and getCurrentPlaylist read it.
	 */
	private static       Playlist    currentPlaylist               =  null;


	/**
	 * These are volatile because onStartCommand and onDestroy touch the cancel flag, the loader
	 * and the expander on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile     boolean           cancelled = false;
	private volatile     PlaylistStatus    status    = PlaylistStatus.UNKNOWN;
	private volatile     Playlist.PlaylistLoader    store     = null;
	private volatile     Playlist.PlaylistExpander expander  = null;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
	 * on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public
				Audioplayer_1614441826_bd15f6b1d0_PlaylistManager()
	{
		super("Audioplayer_1614441826_bd15f6b1d0_PlaylistManager");
	}

	/* package*/
				static Intent createLoadIntent(Context context, String filename)
	{

		// A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		return new Intent(ACTION_LOAD, null, context, Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.class)
									.putExtra(EXTRA_FILENAME, filename)
									.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	/**
	 * Reads the header first and reads the full playlist only if the header is not stale. Returns
	 * null whenever the playlist was not read, leaving the reason in status: STALE, NOT_FOUND,
	 * ERROR_LOADING, or the caller's LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist =  null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this read.
		store =  new Playlist.PlaylistLoader();

		if (store != null) {

			try {

				final long nowMillis = System.currentTimeMillis();

				store.readHeader(this, filename);

				if (! store.isCancelled() &&  ! store.hasFailed()) {

					// For a header written two days ago and the one-day default, the age is
					// 172800000 ms, which is above 86400000, so the status becomes STALE and the
					// playlist is not read.
					final long currentAgeMillis  =  nowMillis - store.timestamp;

					// Only a positive maxAgeMillis enables this check; a negative age, meaning a
					// timestamp in the future, counts the same as too old.
					if (maxAgeMillis > 0L && (currentAgeMillis < 0L || currentAgeMillis > maxAgeMillis)) {
						/*  system clock changed or max age exceeded*/
						setStatus(PlaylistStatus.STALE);

					} else {

						playlist =  store.readPlaylist(this);  // put playlist in memory now

						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent publishes the playlist
						// and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}


			}  catch (FileNotFoundException exception) {

				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException exception) {

				exception.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return playlist;
	}

	/* package*/
				static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		// Falls back to UNKNOWN when no status has been saved; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;

		// Uses the same preferences file and key that saveStatus writes, so any component can read
		// the service's last status without binding to it.
		final SharedPreferences sharedPrefs =  contextwrapper.getSharedPreferences("com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager", MODE_PRIVATE);

		if (sharedPrefs != null) {

			if (sharedPrefs.contains("STATUS"))  {

				final String name =  sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status            =  PlaylistStatus.valueOf(name);
			}
		}

		return status;

	}
	public static String getActionPrefix()
	{
		// Every ACTION_ and BROADCAST_ name starts with this prefix; the EXTRA_ names do not.
		return  "com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager.";
	}

	/* package*/
				static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
		currentPlaylist  =  playlist;
	}
	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
	 * through a new loader and broadcasts SAVED, or reports ERROR_SAVING after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;

		} else {

			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so onDestroy sees it; while the status is SAVING, onDestroy does
			// not mark this loader cancelled.
			store  =  new Playlist.PlaylistLoader(playlist);

			if (store == null) { return; }

			try {

				store.writePlaylist(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);

				// Returning here skips the error reporting below, which only an IOException
				// reaches.
				return;

			} catch (IOException exception) {

				exception.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}
	}
	/**
	 * Updates both the field and the preferences copy, so in-process reads and the static
	 * readStatus helpers agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  =  status;

		saveStatus("STATUS", status);
	}
	private void broadcastSaved(String filename)
	{
		final Intent savedIntent  =  new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs  =  getSharedPreferences("com.garvovio.asia.fullbass.Audioplayer_1614441826_bd15f6b1d0.PlaylistManager", MODE_PRIVATE);

		if (sharedPrefs != null) {

			final SharedPreferences.Editor editor =  sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, for example CANCELLED_LOADING versus
		// ERROR_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id are added only when known; expansion errors pass only the
		// id.
		if (filename   != null) { errorIntent.putExtra(EXTRA_FILENAME,    filename);   }
		if (playlistId != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

		broadcastManager.sendBroadcast(errorIntent);
	}


	/* package*/
				static Playlist getCurrentPlaylist()
	{ return   currentPlaylist; }

	/* package*/
				static boolean isExpanding(ContextWrapper contextwrapper)
	{ return   PlaylistStatus.EXPANDING == readStatus(contextwrapper); }

	/* package*/
				static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{   final PlaylistStatus status = readStatus(contextwrapper);
		return   
					PlaylistStatus.LOADING   == status    || 
					PlaylistStatus.EXPANDING == status;

	}

	/* package*/
				static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{   final PlaylistStatus status = readStatus(contextwrapper);
		return

					PlaylistStatus.SAVING    == status    ||
					PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A loader that is writing (status SAVING) is left alone; a read that is running or
		// pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {

			store.state = Playlist.PlaylistLoader.State.CANCELLED;

		}


		// Any unfinished expansion is also told to cancel before the service goes away.
		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();

		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is checked, so the persisted status shows LOADING while
				// the read runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename =  intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the one-day default only when the extra is absent;
				// createLoadIntent sends 0, which disables the check.
				final long   maxAge   =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist =  null;

				if (filename != null && ! "".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive through onStartCommand while loadPlaylist runs. Any of
					// these three flags turns the outcome into CANCELLED_LOADING, even if a
					// playlist was read.
					if (! cancelled && ((store == null || ! store.isCancelled()) && (expander == null || ! expander.isCancelled())))
					{

						if (playlist != null) {
							if (playlist != null) {

								final Intent loadedIntent  =  new Intent();

								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Published before the broadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;

								loadedIntent.putExtra(EXTRA_FILENAME,    filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}

						} else {

							final Intent notLoadedIntent  =  new Intent();

							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers know why nothing loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS,   status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(notLoadedIntent);

						}

					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}

				} else {
						// A null or empty filename never reaches loadPlaylist.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
				}


			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last successful load, the last
				// expansion or setCurrentPlaylist; if there is none, it fails with
				// ERROR_EXPANDING.
				final Playlist playlistIn    =  currentPlaylist;

				if (playlistIn != null) {

					final String   playlistId    =  playlistIn.id;
					// Callers must supply all four string-array resource ids; a missing extra
					// leaves 0, which getStringArray cannot resolve and rejects with
					// Resources.NotFoundException.
					final int      filesResId    =  intent.getIntExtra(EXTRA_FILES_RES_ID,         0);
					final int      titlesResId   =  intent.getIntExtra(EXTRA_TITLES_RES_ID,        0);
					final int      descsResId    =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					final int      trackTypeId   =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
					final String   filename      =  intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saveIt to false; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean  saveIt        =  ! "".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist playlist = null;

					// Checked once before the work starts; a cancel that arrives later is seen
					// through expander.isCancelled below.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistIn.id);

						return;

					} else {

						if (playlistIn != null) {

							final Resources resources =  getResources();

							if (resources != null) {

								expander  =  new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);

								if (expander != null) {

									final String[] fileNames    =  resources.getStringArray(filesResId);
									final String[] titles       =  resources.getStringArray(titlesResId);
									final String[] descriptions =  resources.getStringArray(descsResId);
									final String[] trackTypes   =  resources.getStringArray(trackTypeId);

									// Besides the id and title given to the constructor, the
									// expanded playlist keeps the artwork, album, artist and genre
									// of the playlist it replaces.
									expander.artwork  =  playlistIn.artwork;
									expander.album    =  playlistIn.album;
									expander.artist   =  playlistIn.artist;
									expander.genre    =  playlistIn.genre;

									playlist      =   expander.addTracks(fileNames, titles, descriptions, trackTypes).build();

								}

							}
						}
					}

					if (expander == null || ! expander.isCancelled()) {

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// The audio service receives the expanded playlist before the static
							// field changes and the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {

								final Intent expandedIntent  =  new Intent();

								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveIt)
								savePlaylist(playlist, filename);

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}

					} else {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again and saves whatever playlist is current; a null
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename =  intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean doCancel = false;

		if (intent != null) {

			// Cancel is handled here, on the main thread, because queued intents reach
			// onHandleIntent only after the current job finishes.
			if (ACTION_CANCEL.equals(intent.getAction())) {

				doCancel = true;
			}
		}

		if (doCancel) {

			cancelled = true;

			if (store != null) {

				store.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {

				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();

		}

		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
