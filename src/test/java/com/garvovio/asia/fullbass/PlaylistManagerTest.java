/*
 * Runs the same scenarios against three playlist services, each adapted by Manager so one loop per
 * test drives all of them. Intents go through TestSupport.run, which creates the service named by
 * the intent's component and calls onHandleIntent on the test thread. Results are read from local
 * broadcasts captured by listen, reduced by TestSupport.actions to their last dot-separated
 * segment, and from each service's reported status. Static state (LocalBroadcastManager and each
 * current playlist) is cleared by setUp before every test, but not between loop iterations.
 */
package com.garvovio.asia.fullbass;

import static com.garvovio.asia.fullbass.TestSupport.actions;
import static com.garvovio.asia.fullbass.TestSupport.context;
import static com.garvovio.asia.fullbass.TestSupport.idle;
import static com.garvovio.asia.fullbass.TestSupport.listen;
import static com.garvovio.asia.fullbass.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The three playlist services, each driven through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extras prefix serves all three managers, though their action prefixes differ; for
     * example EXTRA + "FILENAME" is the key for the file name everywhere.
     */
    private static final String EXTRA = "com.garvovio.asia.fullbass.PlaylistManager.extra.";

    /**
     * Holds one service's class, action prefix and static entry points as functions, so each test
     * body is written once for all services.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final BiFunction<Context, String, Intent> loadIntent;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> loadIntent,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
            this.status = status;
        }

        /**
         * The intent is explicit, its component set to the service class, which TestSupport.run
         * needs to create the service; for example intent("SAVE") has the action prefix +
         * "action.SAVE".
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, context(), type);
        }

        /**
         * Registers one receiver for five broadcast actions; the returned list fills as matching
         * broadcasts arrive, in arrival order.
         */
        List<Intent> listen() {
            return TestSupport.listen(prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        }

        PlaylistStatus status() {
            // The cast holds because context() returns the Application, which is a ContextWrapper.
            return status.apply((ContextWrapper) context());
        }
    }

    /**
     * The third service exposes its status through readStatus rather than getStatus; both fit the
     * same Function.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audioplayer_1614441353_a4c046d186_PlaylistManager.class,
                    Audioplayer_1614441353_a4c046d186_PlaylistManager.getActionPrefix(),
                    Audioplayer_1614441353_a4c046d186_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1614441353_a4c046d186_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1614441353_a4c046d186_PlaylistManager::createLoadIntent,
                    Audioplayer_1614441353_a4c046d186_PlaylistManager::getStatus),
            new Manager(Audioplayer_1614441624_9ada97aebb_PlaylistManager.class,
                    Audioplayer_1614441624_9ada97aebb_PlaylistManager.getActionPrefix(),
                    Audioplayer_1614441624_9ada97aebb_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1614441624_9ada97aebb_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1614441624_9ada97aebb_PlaylistManager::createLoadIntent,
                    Audioplayer_1614441624_9ada97aebb_PlaylistManager::getStatus),
            new Manager(Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.class,
                    Audioplayer_1614441826_bd15f6b1d0_PlaylistManager.getActionPrefix(),
                    Audioplayer_1614441826_bd15f6b1d0_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1614441826_bd15f6b1d0_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1614441826_bd15f6b1d0_PlaylistManager::createLoadIntent,
                    Audioplayer_1614441826_bd15f6b1d0_PlaylistManager::readStatus));

    /**
     * Clears the broadcast manager singleton and every current playlist, so receivers and
     * playlists from one test cannot reach the next.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The playlist has no tracks here; the id "bass-1" is what later broadcasts must carry as
     * PLAYLIST_ID.
     */
    private static Playlist smallPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "bass-1";
        playlist.title = "Bass";
        playlist.artist = "Full Bass";
        playlist.artwork = "cover.jpg";
        return playlist;
    }

    /**
     * The four resource arrays are read in parallel to build tracks; SAVE_AFTER_EXPANDING is true,
     * which is why a successful expand is followed by PLAYLIST_SAVED and status SAVED.
     */
    private static Intent expandIntent(Manager manager, String filename) {
        return manager.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_1624_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_1624_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_1624_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_1624_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** AudioService, started on the playlist's first track, goes on to its second. */
    private static void assertPlaysOnFromTheFirstTrack(Playlist playlist) {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Players are recorded in creation order, so index 0 plays the first track and index 1 is
        // whatever the service creates next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reports a duration of 1000 ms and no preparation delay, so preparation
        // completes once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String first = playlist.tracks.get(0).path;
        Robolectric.buildService(AudioService.class).create().get().onStartCommand(new Intent()
                .putExtra(AudioService.EXTRA_LOCATION, first).putExtra(AudioService.EXTRA_PATH, first), 0, 1);
        // Runs queued main-looper work so the first player exists and is prepared before its
        // completion is faked.
        idle();
        // Fakes the end of the first track; the service must then create a second player on the
        // playlist's next track.
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(playlist.tracks.get(1).path), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void expandSavesThePlaylistThatLoadBringsBack() throws Exception {
        for (Manager manager : MANAGERS) {
            // A per-class file name keeps the three services' saved files apart.
            String filename = manager.type.getSimpleName() + ".playlist";
            manager.setCurrent.accept(smallPlaylist());
            List<Intent> broadcasts = manager.listen();

            run(expandIntent(manager, filename));

            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
            // The first broadcast is PLAYLIST_EXPANDED, which carries the playlist id from
            // smallPlaylist.
            assertEquals("bass-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, manager.status());
            Playlist expanded = manager.current.get();
            // Three tracks come from the arrays; index 1 holds each array's second entry, while
            // artist and artwork are kept from the playlist that was expanded.
            assertEquals(3, expanded.tracks.size());
            assertEquals("Sub Drive", expanded.tracks.get(1).title);
            assertEquals("/sdcard/Music/FullBass/sub_drive.mp3", expanded.tracks.get(1).path);
            assertEquals("Driving sub bass at full tempo", expanded.tracks.get(1).description);
            assertEquals("audio/mpeg", expanded.tracks.get(1).type);
            assertEquals("Full Bass", expanded.artist);
            assertEquals("cover.jpg", expanded.artwork);
            assertPlaysOnFromTheFirstTrack(expanded);

            // Clearing the current playlist makes the load prove its data came from the file
            // written by the expand.
            manager.setCurrent.accept(null);
            broadcasts.clear();
            run(manager.loadIntent.apply(context(), filename));

            assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
            assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals("bass-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // FRESH because the file was just written and this load intent is created without a
            // maximum age extra.
            assertEquals(PlaylistStatus.FRESH, manager.status());
            Playlist loaded = manager.current.get();
            assertEquals("Bass", loaded.title);
            assertEquals("Full Bass", loaded.artist);
            assertEquals(3, loaded.tracks.size());
            assertEquals("Cool Down", loaded.tracks.get(2).title);
            assertEquals("/sdcard/Music/FullBass/cool_down.mp3", loaded.tracks.get(2).path);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = manager.listen();
            String filename = manager.type.getSimpleName() + ".saved";

            // No current playlist exists yet for this manager, so the save must fail with an ERROR
            // broadcast whose STATUS extra is "ERROR_SAVING".
            run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
            assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

            manager.setCurrent.accept(smallPlaylist());
            broadcasts.clear();
            run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions(broadcasts));
            assertEquals(PlaylistStatus.SAVED, manager.status());

            // Reads the file back outside the service; readHeader must come before readPlaylist.
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            reader.readHeader(context(), filename);
            assertEquals("bass-1", reader.readPlaylist(context()).id);
        }
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = manager.listen();
            // A file that does not exist gives NOT_FOUND and a PLAYLIST_NOT_LOADED broadcast.
            run(manager.loadIntent.apply(context(), "missing.playlist"));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status());

            manager.setCurrent.accept(smallPlaylist());
            // Writes the file directly, then clears the current playlist so the next load starts
            // from none.
            new Playlist.PlaylistLoader(smallPlaylist()).writePlaylist(context(), "old.playlist");
            manager.setCurrent.accept(null);
            // Sleeping 20 ms then allowing a maximum age of 5 ms makes the file older than
            // allowed, so the load reports STALE.
            Thread.sleep(20);
            run(manager.intent("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
            assertEquals(PlaylistStatus.STALE, manager.status());

            // An empty file name is an error, not a missing file, so it gives ERROR_LOADING and an
            // ERROR broadcast.
            run(manager.loadIntent.apply(context(), ""));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                    actions(broadcasts));
            assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
            // None of the three failed loads leaves a current playlist behind.
            assertNull(manager.current.get());
        }
    }

    @Test
    public void expandNeedsACurrentPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = manager.listen();
            // With no current playlist, expansion fails with ERROR_EXPANDING instead of reading
            // the arrays.
            run(expandIntent(manager, "none.playlist"));
            assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status());
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> broadcasts = manager.listen();
            // One instance receives CANCEL, and both later intents are handed to that same
            // instance.
            IntentService service = Robolectric.buildService(manager.type).create().get();
            service.onStartCommand(manager.intent("CANCEL"), 0, 1);

            // The load of a missing file reports CANCELLED_LOADING instead of NOT_FOUND.
            run(service, manager.loadIntent.apply(context(), "missing.playlist"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
            manager.setCurrent.accept(smallPlaylist());
            run(service, expandIntent(manager, "cancelled.playlist"));
            assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status());
            assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
            // The cancelled expansion leaves the current playlist with the empty track list that
            // smallPlaylist gave it.
            assertTrue(manager.current.get().tracks.isEmpty());
        }
    }
}
