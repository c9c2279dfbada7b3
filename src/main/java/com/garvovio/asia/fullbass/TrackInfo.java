package com.garvovio.asia.fullbass;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String length;

    /** The values that are set, one a line, for the track info dialog. */
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Reads a track's info off the main thread and hands it to its listener on the main
     * thread: null where nothing could be read. A cancelled reader answers nobody.
     */
    static class Reader extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;

        Reader(TrackInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            listener.onTrackInfo(info);
        }
    }
}
