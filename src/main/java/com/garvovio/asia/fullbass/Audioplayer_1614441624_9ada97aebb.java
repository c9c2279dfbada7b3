/*
 * Shows a playlist in a one-column track list and plays or describes a track on tap or long press.
 * On create it shows the playlist the manager already holds, or starts the manager to load it from
 * PLAYLIST_FILENAME. The local receiver refreshes the list when loading or expanding ends; when
 * nothing was loaded it builds a header from string resources and asks the manager to expand it. A
 * long press starts a track info reader alongside a timeout, and the static helpers take the
 * activity so outside code can cancel that work or refresh the dialog.
 */
package com.garvovio.asia.fullbass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class Audioplayer_1614441624_9ada97aebb extends Activity
	implements View.OnClickListener, View.OnLongClickListener {
	/*-------------
		Constants
	-------------*/
	static final String PLAYLIST_FILENAME = "Audioplayer_1614441624_9ada97aebb.playlist";
	/**
	 * After 10000 ms the timeout posted by onLongClick runs unless cancelInfoTimeout removes it
	 * first.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000L;

	/**
	 * Each expand extra is named by appending a suffix such as .FILENAME to this prefix.
	 */
	private static final String EXTRA_BASE = "com.garvovio.asia.fullbass.PlaylistManager.extra";

	/*----------------
		Member data
	----------------*/
	String infoTitle;
	/**
	 * The info fields are package-visible; this class only reads them, when dialog 2 is built.
	 */
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean infoAvailable;
	String lastErrorUrl;

	private final Handler handler = new Handler();
	private TrackAdapter adapter;
	private Runnable infoTimeout;
	private TrackInfo.Reader infoReader;

	/**
	 * NOT_LOADED leads to expansion; LOADED and EXPANDED both show the manager's current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// The filter admits only three actions, so the suffix alone tells them apart.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				adapter.setPlaylist(Audioplayer_1614441624_9ada97aebb_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	/*------------------
		Activity hooks
	------------------*/

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);

		RecyclerView list = (RecyclerView) findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		this.adapter = new TrackAdapter(this, this);
		list.setAdapter(this.adapter);

		String broadcastBase = Audioplayer_1614441624_9ada97aebb_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcastBase + "PLAYLIST_LOADED");
		filter.addAction(broadcastBase + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcastBase + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started below, so its result broadcast cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

		Playlist playlist = Audioplayer_1614441624_9ada97aebb_PlaylistManager.getCurrentPlaylist();

		// A playlist kept by the manager from before is shown at once, with no reload.
		if (playlist != null) {
			this.adapter.setPlaylist(playlist);
		} else {
			startService(Audioplayer_1614441624_9ada97aebb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		// Drops a pending timeout or unavailable-info runnable so neither runs after the activity
		// is gone.
		this.handler.removeCallbacksAndMessages(null);
		cancelInfoReader(this);
		super.onDestroy();
	}

	@Override protected Dialog onCreateDialog(int id) {
		// Id 3 is the progress dialog and id 2 the info dialog; the activity builds each once and
		// reuses it, which is why removeInfoDialog exists.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		} else if (id == 2) {
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(TrackInfo.lines(this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre,
					this.infoComment, this.infoPath))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	/** Plays the tapped track. */
	@Override public void onClick(View view) {
		AudioItem item = (AudioItem) view.getTag();
		new StreamResolver(new Audioplayer_1614441624_9ada97aebb_StreamListener(this, item)).execute(item.path);
	}

	/** Shows the long-pressed track's info. */
	@Override public boolean onLongClick(View view) {
		AudioItem item = (AudioItem) view.getTag();
		showDialog(3);

		if (item.path == null || "".equals(item.path)) {
			// Posted rather than run inline, so it runs after the progress dialog is shown and
			// this method returns.
			this.handler.post(new Audioplayer_1614441624_9ada97aebb_InfoUnavailable(this));
		} else {
			// The timeout and the reader start together, and either may finish first.
			this.infoTimeout = new Audioplayer_1614441624_9ada97aebb_InfoTimeout(this, item);
			this.handler.postDelayed(this.infoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
			this.infoReader = new TrackInfo.Reader(new Audioplayer_1614441624_9ada97aebb_InfoListener(this, item));
			this.infoReader.execute(item.path);
		}
		// True consumes the long press, so no click follows.
		return true;
	}

	/*-----------------
		Member helpers
	-----------------*/

	private void expandPlaylist() {
		Playlist playlist = new Playlist();
		playlist.id = getString(R.string.playlist_1624_id);
		playlist.title = getString(R.string.playlist_1624_title);
		playlist.description = getString(R.string.playlist_1624_description);
		playlist.artist = getString(R.string.playlist_1624_artist);
		playlist.category = getString(R.string.playlist_1624_category);
		playlist.artwork = getString(R.string.playlist_1624_artwork);
		// Set as current before expansion, so the header is in place when EXPANDED refreshes the
		// list.
		Audioplayer_1614441624_9ada97aebb_PlaylistManager.setCurrentPlaylist(playlist);

		// Passes the same file name the load uses, with the save flag set.
		startService(new Intent(Audioplayer_1614441624_9ada97aebb_PlaylistManager.getActionPrefix() + "action.EXPAND",
			null, this, Audioplayer_1614441624_9ada97aebb_PlaylistManager.class)
			.putExtra(EXTRA_BASE + ".FILES_RES_ID", R.array.playlist_1624_files)
			.putExtra(EXTRA_BASE + ".TITLES_RES_ID", R.array.playlist_1624_titles)
			.putExtra(EXTRA_BASE + ".DESCRIPTIONS_RES_ID", R.array.playlist_1624_descriptions)
			.putExtra(EXTRA_BASE + ".TRACK_TYPES_RES_ID", R.array.playlist_1624_track_types)
			.putExtra(EXTRA_BASE + ".FILENAME", PLAYLIST_FILENAME)
			.putExtra(EXTRA_BASE + ".SAVE_AFTER_EXPANDING", true));
	}

	/** Starts AudioService playing the resolved stream. */
	static void startPlaying(Audioplayer_1614441624_9ada97aebb activity, AudioItem item, StreamResult result) {
		activity.startService(AudioService.createPlayIntent(activity, item, result));
	}

	/** Drops a track info dialog built before, so that showDialog(2) builds it anew. */
	static void removeInfoDialog(Audioplayer_1614441624_9ada97aebb activity) {
		activity.removeDialog(2);
	}

	/** Stops the pending track info timeout. */
	static void cancelInfoTimeout(Audioplayer_1614441624_9ada97aebb activity) {
		activity.handler.removeCallbacks(activity.infoTimeout);
	}

	/** Lets go of the running track info request: a late answer is dropped. */
	static void cancelInfoReader(Audioplayer_1614441624_9ada97aebb activity) {
		if (activity.infoReader != null) {
			// Nulling the field makes a second call do nothing.
			activity.infoReader.cancel(false);
			activity.infoReader = null;
		}
	}
}
