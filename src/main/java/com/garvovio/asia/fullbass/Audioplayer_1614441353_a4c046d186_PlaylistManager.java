/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent
 * handles the first three one at a time on the worker thread. CANCEL is acted on in onStartCommand
 * so that it can reach a job that is already running. The static currentPlaylist passes work from
 * one job to the next: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. Each
 * step's PlaylistStatus is kept both in a field and in shared preferences, so the static query
 * methods can read progress without a service instance.
 */
package com.garvovio.asia.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvovio.asia.fullbass.Playlist.PlaylistExpander;
import com.garvovio.asia.fullbass.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614441353_a4c046d186_PlaylistManager extends IntentService {
	/*-------------
		Constants
	-------------*/
	private static final String ACTION_PREFIX = "com.garvovio.asia.fullbass.";
	/**
	 * ACTION_BASE is the root of every action name and is also the preferences file name.
	 * BROADCAST_BASE spells out the same text followed by ".broadcast", so action and broadcast
	 * names both start with getActionPrefix().
	 */
	private static final String ACTION_BASE = ACTION_PREFIX
		+ "Audioplayer_1614441353_a4c046d186.PlaylistManager";

	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

	private static final String BROADCAST_BASE = ACTION_PREFIX
		+ "Audioplayer_1614441353_a4c046d186.PlaylistManager.broadcast";

	private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
		+ ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

	/**
	 * Extras use a different root from the actions, so extra keys do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_BASE = ACTION_PREFIX
		+ "PlaylistManager.extra";

	private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

	/**
	 * getStatus and putStatus must both open this same preferences name, or the static queries
	 * would never see what the worker thread writes.
	 */
	private static final String PREFERENCES = ACTION_BASE;
	private static final String PREF_STATUS = "STATUS";

	/*---------------
		Static data
	---------------*/
	private static Playlist currentPlaylist = null;

	/*----------------
		Member data
	----------------*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Once true it stays
	 * true for this instance, so any later EXPAND handled by the same instance ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept as fields so that CANCEL and onDestroy can reach the job in progress. savePlaylist
	 * reuses the loader field for writing.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/*--------------
		Public API
	--------------*/

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1614441353_a4c046d186_PlaylistManager.ACTION_LOAD, null, context,
			Audioplayer_1614441353_a4c046d186_PlaylistManager.class);

		intent.putExtra(Audioplayer_1614441353_a4c046d186_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the freshness check, so the file is read whatever
		// its timestamp.
		intent.putExtra(Audioplayer_1614441353_a4c046d186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	public Audioplayer_1614441353_a4c046d186_PlaylistManager() {
		super("Audioplayer_1614441353_a4c046d186_PlaylistManager");
	}

	/**
	 * The returned prefix matches every action and broadcast name above, but no extra key.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist = playlist;
	}

	/*------------------
		Service hooks
	------------------*/

	@Override public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader field holds the writer created by savePlaylist, so it is left
		// alone here. The loader is cancelled by setting its state directly, whereas the expander
		// is cancelled through cancel().
		if (this.status != PlaylistStatus.SAVING && loader != null && (this.loader.isPending() || this.loader
			.isRunning())) {
			this.loader.state = PlaylistLoader.State.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Queued intents run in arrival order on one worker thread, so a LOAD sent before an EXPAND
	 * finishes, and sets currentPlaylist, before the EXPAND starts.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms (24 hours);
				// createLoadIntent always passes 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a playlist that was read
					// before the cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (
						this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers can fetch it at once
							// through getCurrentPlaylist().
							Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist;

				// EXPAND needs a playlist already set by LOAD or setCurrentPlaylist.
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = current.id;
					// Each id defaults to 0, which getStringArray cannot resolve (it throws
					// Resources.NotFoundException), so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" gives false. A missing filename (null) gives true
					// when the flag is set, and savePlaylist then rejects the null name and ends
					// with ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							// Stored in the field before the slow work starts, so that CANCEL can
							// call cancel() on it while addTracks runs.
							this.expander = new PlaylistExpander(current.id, current.title);

							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = current.description;
								this.expander.artist = current.artist;
								this.expander.category = current.category;
								this.expander.artwork = current.artwork;

								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Cancellation is checked before the null result, so an expansion stopped part
					// way reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expanded == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						} else {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; currentPlaylist is then replaced before
							// the broadcast so that receivers see the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist = expanded;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcaster.sendBroadcast(broadcast);
							}

							// The save runs on the same worker thread, moving the status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expanded, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// with ERROR_SAVING.
				this.savePlaylist(Audioplayer_1614441353_a4c046d186_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * during a running job. The CANCEL intent is still queued by super, and onHandleIntent ignores
	 * it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					this.loader.state = PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// job still pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*-----------------
		Static helpers
	-----------------*/

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored. A stored string goes to valueOf, so it
		// must be a PlaylistStatus name; putStatus only ever writes name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			Audioplayer_1614441353_a4c046d186_PlaylistManager.PREFERENCES, MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(Audioplayer_1614441353_a4c046d186_PlaylistManager.PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences
					.getString(Audioplayer_1614441353_a4c046d186_PlaylistManager.PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/*-----------------
		Member helpers
	-----------------*/

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns the playlist only when the header is readable, not cancelled and fresh enough.
		// In every other case it returns null and leaves the reason in status.
		Playlist loaded = null;
		this.loader = new PlaylistLoader();

		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();

				this.loader.readHeader(this, filename);

				// If readHeader marks the loader cancelled or failed, nothing more is read and the
				// status stays as onHandleIntent set it (LOADING).
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMilliSecs = (now - this.loader.timestamp);

					// Example: with a max age of 86400000 and a header written 90000000 ms ago,
					// the age exceeds the limit, so the result is STALE and null. A timestamp in
					// the future gives a negative age and is also STALE. A max age of 0 or less
					// loads regardless of age.
					if (maxAgeMilliSecs <= 0 || ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs) {
						loaded = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(loaded);
					} else {
						loaded = null;
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				loaded = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				loaded = null;
			}
		}

		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer. onDestroy's SAVING check keeps this writer
			// from being marked cancelled.
			this.loader = new PlaylistLoader(playlist);

			if (this.loader != null) {
				try {
					this.loader.writePlaylist(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field first, because the broadcasts read this.status. Callers must set the
	 * status before calling broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		if (preferences != null) {
			Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the job moves
				// on.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell the cause. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Sent only after writePlaylist returns without an IOException.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}
}
