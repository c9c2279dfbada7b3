/*
 * Holds a playlist's fields and ordered tracks, along with two background jobs that produce one.
 * PlaylistLoader saves a playlist to an app-private file and reads it back, and PlaylistExpander
 * assembles one from parallel arrays of track data. Both extend Task, whose volatile state another
 * thread may set to CANCELLED; loops check it between tracks, and the finishing steps never
 * overwrite it. Reading needs readHeader before readPlaylist, because the header step loads the
 * whole file into the stream that the second step parses. readString and writeString pair up, so
 * the field order in readPlaylist and writePlaylist must stay identical.
 */
package com.garvovio.asia.fullbass;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artist;
    public String category;
    public String artwork;
    public String album;
    public String genre;

    /**
     * Final but mutable: the loader and the expander append to it in file or array order.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Reads and writes a playlist file in the app's private files: the time it was written,
     * then the playlist's fields and its tracks, each string behind a flag that tells null apart.
     */
    public static class PlaylistLoader extends Task {
        /**
         * Milliseconds since the epoch at the moment the file was written; only valid after
         * readHeader succeeds.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Holds the file's remaining bytes between readHeader and readPlaylist; it is null until
         * readHeader has run.
         */
        private DataInputStream input;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Returns without touching the file if the task was cancelled first. Otherwise it buffers
         * the whole file in memory, consumes only the leading long and leaves the rest for
         * readPlaylist.
         */
        public final void readHeader(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of file, which ends the loop.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                timestamp = input.readLong();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Builds a new Playlist and parses it from input in the exact order writePlaylist wrote
         * it. A cancel between tracks stops the loop and returns the tracks read so far, with the
         * state left at CANCELLED.
         */
        public final Playlist readPlaylist(Context context) throws IOException {
            try {
                playlist = new Playlist();
                playlist.id = readString(input);
                playlist.title = readString(input);
                playlist.description = readString(input);
                playlist.artist = readString(input);
                playlist.category = readString(input);
                playlist.artwork = readString(input);
                playlist.album = readString(input);
                playlist.genre = readString(input);
                // The count comes from the file, so a count of 3 reads three groups of six strings
                // each.
                for (int count = input.readInt(); count > 0 && state != State.CANCELLED; count--) {
                    AudioItem track = new AudioItem();
                    track.path = readString(input);
                    track.title = readString(input);
                    track.description = readString(input);
                    track.type = readString(input);
                    track.artist = readString(input);
                    track.coverArtUri = readString(input);
                    playlist.tracks.add(track);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        /**
         * Needs the playlist passed to the second constructor. It always marks the task RUNNING,
         * even after a cancel, and replaces any existing file with that name.
         */
        public final void writePlaylist(Context context, String filename) throws IOException {
            state = State.RUNNING;
            DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.artist);
                writeString(out, playlist.category);
                writeString(out, playlist.artwork);
                writeString(out, playlist.album);
                writeString(out, playlist.genre);
                // The count goes before the tracks so that the reader knows how many groups to
                // read.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.path);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                    writeString(out, track.artist);
                    writeString(out, track.coverArtUri);
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        public final boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds the full playlist from a small one's id, title and fields and the tracks'
     * files, titles, descriptions and types: one track per file.
     */
    public static class PlaylistExpander extends Task {
        public String description;
        public String artist;
        public String category;
        public String artwork;
        public String album;
        public String genre;

        /**
         * Filled as tracks arrive and returned by build, so the caller receives this same object.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * The four arrays are parallel and are indexed up to files.length, so each of the others
         * must be at least that long. Repeated calls append more tracks.
         */
        public final PlaylistExpander addTracks(String[] files, String[] titles,
                                                String[] descriptions, String[] trackTypes) {
            // Synchronized with cancel, so a cancel that arrives first is not turned back into
            // RUNNING.
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem track = new AudioItem();
                track.path = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        /**
         * Applies the collected fields and gives every track, including those from every addTracks
         * call, the playlist's artist and artwork as its artist and cover art.
         */
        public final Playlist build() {
            playlist.description = description;
            playlist.artist = artist;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            for (AudioItem track : playlist.tracks) {
                track.artist = artist;
                track.coverArtUri = artwork;
            }
            synchronized (this) {
                // A cancel keeps its state, although the playlist is still returned.
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            }
            return playlist;
        }

        public final synchronized void cancel() {
            state = State.CANCELLED;
        }
    }

    /** Where a loader or an expander stands: another thread may cancel it. */
    abstract static class Task {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written on one thread is seen by loops on another.
         */
        public volatile State state = State.PENDING;

        public final boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public final boolean isPending() {
            return state == State.PENDING;
        }

        public final boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads one flag byte, then a UTF string only if the flag is true, which brings back a null
     * exactly where writeString stored one.
     */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * A null takes one byte (false). "ab" takes five bytes: true, a two-byte length of 2, then the
     * two characters.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }
}
