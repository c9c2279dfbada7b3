/*
 * Shows a playlist in a one-column track list, playing a track on tap and showing its info on long
 * press. On create it shows the playlist the manager already holds, or starts the manager to load
 * it from PLAYLIST_FILENAME. A local receiver, live between onCreate and onDestroy, refreshes the
 * list when loading or expanding ends; when nothing was loaded it builds a header from string
 * resources and asks the manager to expand it. The static helpers take the activity and reach its
 * private handler and reader, so outside code can cancel the info work or rebuild the dialog.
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

public class Audioplayer_1614441826_bd15f6b1d0 extends Activity
    implements View.OnClickListener, View.OnLongClickListener
{
    static final String PLAYLIST_FILENAME = "Audioplayer_1614441826_bd15f6b1d0.playlist";
    /**
     * Ten seconds: the timeout posted in onLongClick runs then unless cancelInfoTimeout removes
     * it.
     */
    static final long   TRACK_INFO_TIMEOUT_MILLISECS = 10000L;

    /**
     * These package-visible fields feed the info dialog (id 2); this class only reads them, when
     * that dialog is built.
     */
    String  artistName;
    String  audioPlaylistCoverArtUri;
    boolean infoAvailable;
    String  lastErrorUrl;
    String  trackAlbum;
    String  trackLength;
    String  trackTitle;
    String  trackType;

    private final Handler handler = new Handler();
    private TrackAdapter     adapter;
    private Runnable         infoTimeout;
    private TrackInfo.Reader infoReader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Exact match against the manager's constant; LOADED and EXPANDED both fall to the
            // else branch and show the current playlist.
            if (Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                adapter.setPlaylist(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        final RecyclerView list = (RecyclerView) findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter(this, this);
        list.setAdapter(adapter);

        // The filter admits only the three manager broadcasts, all in the default category.
        final IntentFilter filter = new IntentFilter(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load starts below, so the load's broadcast cannot arrive before
        // the receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        final Playlist playlist = Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.getCurrentPlaylist();
        // A playlist the manager already holds is reused without reading the file again.
        if (playlist != null)
            adapter.setPlaylist(playlist);
        else
            startService(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes a pending timeout or unavailable-info runnable so none runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        cancelInfoReader(this);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The progress dialog, shown while info is fetched. The activity builds each id once and
        // then reuses it.
        if (id == 3)
        {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Built from the fields as they are at first showing; removeInfoDialog must run before
        // showDialog(2) for new values to appear.
        if (id == 2)
        {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(TrackInfo.lines(trackTitle, artistName, trackAlbum, trackLength, trackType,
                    audioPlaylistCoverArtUri))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }

    /** Plays the tapped track. */
    @Override
    public void onClick(View view)
    {
        final AudioItem item = (AudioItem) view.getTag();
        // Hands the path to a StreamResolver whose listener is bound to this activity and the
        // tapped item.
        new StreamResolver(new Audioplayer_1614441826_bd15f6b1d0_StreamListener(this, item)).execute(item.path);
    }

    /** Shows the long-pressed track's info. */
    @Override
    public boolean onLongClick(View view)
    {
        final AudioItem item = (AudioItem) view.getTag();
        showDialog(3);
        if (item.path == null || "".equals(item.path))
        {
            // Posted, not run inline, so it runs after the progress dialog is up and this method
            // has returned.
            handler.post(new Audioplayer_1614441826_bd15f6b1d0_InfoUnavailable(this));
        } else
        {
            // Timeout and reader start together; whichever ends first decides what the user sees.
            infoTimeout = new Audioplayer_1614441826_bd15f6b1d0_InfoTimeout(this, item);
            handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
            infoReader = new TrackInfo.Reader(new Audioplayer_1614441826_bd15f6b1d0_InfoListener(this, item));
            infoReader.execute(item.path);
        }
        // True consumes the long press so no click follows.
        return true;
    }

    private void expandPlaylist()
    {
        final Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_1826_id);
        playlist.title = getString(R.string.playlist_1826_title);
        playlist.artist = getString(R.string.playlist_1826_artist);
        playlist.album = getString(R.string.playlist_1826_album);
        playlist.genre = getString(R.string.playlist_1826_genre);
        playlist.artwork = getString(R.string.playlist_1826_artwork);
        // Set as current before expanding, so the header is in place when EXPANDED refreshes the
        // list.
        Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.setCurrentPlaylist(playlist);

        // Uses the same file name as the load, with the save flag set, so the expanded playlist
        // goes to that file.
        startService(new Intent(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.class)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_1826_files)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_1826_titles)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_1826_descriptions)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_1826_track_types)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
            .putExtra(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /** Starts AudioService playing the resolved stream. */
    static void startPlaying(Audioplayer_1614441826_bd15f6b1d0 owner, AudioItem item, StreamResult result)
    {
        owner.startService(AudioService.createPlayIntent(owner, item, result));
    }

    /** Drops a track info dialog built before, so that showDialog(2) builds it anew. */
    static void removeInfoDialog(Audioplayer_1614441826_bd15f6b1d0 owner)
    {
        owner.removeDialog(2);
    }

    /** Stops the pending track info timeout. */
    static void cancelInfoTimeout(Audioplayer_1614441826_bd15f6b1d0 owner)
    {
        owner.handler.removeCallbacks(owner.infoTimeout);
    }

    /** Lets go of the running track info request: a late answer is dropped. */
    static void cancelInfoReader(Audioplayer_1614441826_bd15f6b1d0 owner)
    {
        if (owner.infoReader != null)
        {
            // Clearing the field makes a repeated call, such as from onDestroy, do nothing.
            owner.infoReader.cancel(false);
            owner.infoReader = null;
        }
    }
}
