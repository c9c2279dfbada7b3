/*
 * Plays the location given in a start intent with a MediaPlayer, then plays the paths of the
 * playlist tracks that follow it, one per completion. The playlist is a static field that
 * onPlaylistLoaded and onPlaylistExpanded replace; volatile makes the latest one visible to the
 * service thread. Each play releases the previous player first. The service stops itself after the
 * last track, when the started path matched no track, or when setDataSource fails.
 */
package com.garvovio.asia.fullbass;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the stream that it is started with, then the tracks that follow it in the playlist
 * that the playlist managers handed it, and stops after the last.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String EXTRA_LOCATION = "com.garvovio.asia.fullbass.AudioService.extra.LOCATION";
    static final String EXTRA_PATH = "com.garvovio.asia.fullbass.AudioService.extra.PATH";

    private static volatile Playlist playlist;

    private MediaPlayer player;
    /**
     * -1 means the started path was not found, so onCompletion stops instead of advancing.
     */
    private int trackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, AudioItem item, StreamResult result) {
        return new Intent(context, AudioService.class)
                .putExtra(EXTRA_LOCATION, result.location)
                .putExtra(EXTRA_PATH, item.path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_LOCATION)) {
            trackIndex = -1;
            // Read once into a local so the search sees one playlist even if it is replaced
            // meanwhile.
            Playlist current = playlist;
            String path = intent.getStringExtra(EXTRA_PATH);
            // Example: a path equal to track 2 of 5 sets trackIndex to 2, so completions play
            // tracks 3 and 4 and then stop.
            for (int i = 0; current != null && i < current.tracks.size(); i++) {
                if (current.tracks.get(i).path != null && current.tracks.get(i).path.equals(path)) {
                    trackIndex = i;
                    break;
                }
            }
            play(intent.getStringExtra(EXTRA_LOCATION));
        }
        return START_NOT_STICKY;
    }

    private void play(String location) {
        // Only one player exists at a time; the old one is freed before its replacement.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(location);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current != null && trackIndex >= 0 && trackIndex + 1 < current.tracks.size()) {
            trackIndex++;
            // Later tracks are played from their stored path, not from a resolved stream location.
            play(current.tracks.get(trackIndex).path);
        }
        else {
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
