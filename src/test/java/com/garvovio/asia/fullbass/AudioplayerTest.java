/*
 * Starts both player screens under Robolectric and checks what they show and do. The tests cover
 * the launcher entries and their playlists, tapping a row to play it and the rest of the list, and
 * long-pressing a row for track info. They also cover the track info timeout, a screen closed
 * before its lookup answers, and how Audioplayer_1614441624_9ada97aebb handles failing and
 * redirected paths. Screen records let one test body run against both screens. MediaPlayers are
 * collected as they are created, and AsyncTasks run inline unless a test holds them.
 */
package com.garvovio.asia.fullbass;

import static com.garvovio.asia.fullbass.TestSupport.context;
import static com.garvovio.asia.fullbass.TestSupport.idle;
import static com.garvovio.asia.fullbass.TestSupport.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The two player screens, as Robolectric starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * One screen under test: its activity class, the PlaylistManager setter that makes a playlist
     * current, and the file name its playlist is saved under.
     */
    private static final class Screen {
        final Class<? extends Activity> type;
        final Consumer<Playlist> setCurrent;
        final String filename;

        Screen(Class<? extends Activity> type, Consumer<Playlist> setCurrent, String filename) {
            this.type = type;
            this.setCurrent = setCurrent;
            this.filename = filename;
        }
    }

    private static final Screen SCREEN_1624 = new Screen(Audioplayer_1614441624_9ada97aebb.class,
            Audioplayer_1614441624_9ada97aebb_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1614441624_9ada97aebb.PLAYLIST_FILENAME);
    private static final Screen SCREEN_1826 = new Screen(Audioplayer_1614441826_bd15f6b1d0.class,
            Audioplayer_1614441826_bd15f6b1d0_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1614441826_bd15f6b1d0.PLAYLIST_FILENAME);

    /**
     * Every MediaPlayer the code under test creates, in creation order; players.get(0) is the
     * first track's player.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The create listener fills players whenever the code under test makes a MediaPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds a track whose derived description and fixed artist and cover art show up in the rows
     * and the info dialogs. For example, title First gives First description, Full Bass and
     * cover.jpg.
     */
    private static AudioItem track(String title, String path) {
        AudioItem track = new AudioItem();
        track.title = title;
        track.description = title + " description";
        track.path = path;
        track.artist = "Full Bass";
        track.coverArtUri = "cover.jpg";
        return track;
    }

    private static Playlist playlist(AudioItem... tracks) {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        playlist.tracks.addAll(Arrays.asList(tracks));
        return playlist;
    }

    /**
     * Writes a three-byte file and registers it with ShadowMediaPlayer as 1000 ms long with no
     * preparation delay, so the shadow player accepts it as a data source.
     */
    private static String audioFile(String name) throws Exception {
        File file = new File(context().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    private static RecyclerView trackList(Activity activity) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.tracks);
        // The list is measured and laid out at 1080 by 1920 so that it binds rows and getChildAt
        // finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The title and description that each row of the screen shows. */
    private static List<String> shownTracks(Activity activity) {
        RecyclerView list = trackList(activity);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row text is text1 and text2 joined by " - ", for example "First - First
            // description".
            shown.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " - "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        return shown;
    }

    /**
     * The message of the most recent alert dialog, where the track info text appears.
     */
    private static String shownInfo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Launches each screen from the manifest, lets its playlist load or expand, and prints its tracks. */
    @Test
    public void launchExpandsAndShowsEachScreensPlaylist() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        // Exactly two launcher activities in this package are expected, one for each screen.
        List<ResolveInfo> screens = context().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        List<List<String>> shown = new ArrayList<List<String>>();
        for (ResolveInfo screen : screens) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(context(), screen.activityInfo.name)).setup().get();
            // Runs started services until none is left, so each screen's playlist has loaded or
            // expanded before its rows are read.
            while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
                runNext();
            }
            // Printed for inspection only; the asserts below compare the lists.
            System.out.println(activity.getTitle());
            for (String track : shownTracks(activity)) {
                System.out.println("  " + track);
            }
            shown.add(shownTracks(activity));
        }
        // contains is used because the order of the launcher query does not fix which screen shows
        // which list.
        assertTrue(shown.contains(Arrays.asList("Warm Up - Slow build with a steady low end",
                "Sub Drive - Driving sub bass at full tempo", "Cool Down - Soft bass to wind down")));
        assertTrue(shown.contains(Arrays.asList("City Lights - Warm bass under the street lamps",
                "Low Road - A long rolling bass line")));
    }

    @Test
    public void tappingATrackPlaysItThenTheRestOfTheLoadedPlaylist() throws Exception {
        for (Screen screen : Arrays.asList(SCREEN_1624, SCREEN_1826)) {
            players.clear();
            String first = audioFile("first.mp3");
            String second = audioFile("second.mp3");
            // The playlist is written to the screen's own file, which the runNext after launch
            // loads.
            new Playlist.PlaylistLoader(playlist(track("First", first), track("Second", second)))
                    .writePlaylist(context(), screen.filename);
            Activity activity = Robolectric.buildActivity(screen.type).setup().get();
            runNext();
            assertEquals(Arrays.asList("First - First description", "Second - Second description"),
                    shownTracks(activity));

            // Taps the first row; runNext then runs the started AudioService and returns it.
            trackList(activity).getChildAt(0).performClick();
            idle();
            AudioService service = (AudioService) runNext();

            assertEquals(DataSource.toDataSource(first), shadowOf(players.get(0)).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
            // Completing the first player starts a second player on the next track.
            shadowOf(players.get(0)).invokeCompletionListener();
            idle();
            assertEquals(DataSource.toDataSource(second), shadowOf(players.get(1)).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
            shadowOf(players.get(1)).invokeCompletionListener();
            // After the last track completes the service stops itself, and only two players were
            // ever created.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(2, players.size());
        }
    }

    @Test
    public void longPressShowsTheTracksInfo() throws Exception {
        // The two screens build the info differently. Index 0, for SCREEN_1624, takes the title
        // from the track, the artist, album and genre from the file, then appends the path. Index
        // 1, for SCREEN_1826, takes the title, album and duration from the file, and the artist
        // and cover art from the track.
        String[] expected = {
                "First\nBassist\nLow\nBass\n", "Deep\nFull Bass\nLow\n1000\ncover.jpg"};
        List<Screen> screens = Arrays.asList(SCREEN_1624, SCREEN_1826);
        for (int i = 0; i < screens.size(); i++) {
            String path = audioFile("info.mp3");
            // Metadata is registered for this path with the shadow retriever, which the screen's
            // background lookup reads.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bassist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Bass");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            screens.get(i).setCurrent.accept(playlist(track("First", path)));
            Activity activity = Robolectric.buildActivity(screens.get(i).type).setup().get();

            trackList(activity).getChildAt(0).performLongClick();
            idle();

            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(expected[i] + (i == 0 ? path : ""), shownInfo());
            // Eleven seconds later the same dialog is still the latest, so nothing replaces a
            // lookup that has already answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void aClosedScreenDropsTheAnswerOfItsTrackInfoLookup() throws Exception {
        List<Runnable> held = new ArrayList<Runnable>();
        // Background work is collected instead of run, so it can be released after the screen is
        // gone.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        for (Screen screen : Arrays.asList(SCREEN_1624, SCREEN_1826)) {
            screen.setCurrent.accept(playlist(track("First", audioFile("closed.mp3"))));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.type).setup();
            trackList(controller.get()).getChildAt(0).performLongClick();
            idle();
            // While the lookup is held, the latest dialog is the one shown during the wait.
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();

            // The screen is destroyed before the held lookup runs. Because the latest dialog stays
            // the same afterwards, the late answer shows nothing.
            controller.destroy();
            held.forEach(Runnable::run);
            held.clear();
            idle();
            assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void resolveErrorsKeepTheLocationAndRedirectsAreFollowed() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/broken.mp3", exchange -> {
            // Answers 500 with no body; the test expects this url to end up in lastErrorUrl.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/moved.mp3", exchange -> {
            // Redirects to /track.mp3, which answers 200 with three bytes; the started service has
            // to receive that final location.
            exchange.getResponseHeaders().set("Location", "/track.mp3");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/track.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Four rows: a missing local file, a failing url, an empty path and a redirect.
            SCREEN_1624.setCurrent.accept(playlist(track("Missing", "/no/such.mp3"),
                    track("Broken", base + "/broken.mp3"), track("Empty", ""), track("Moved", base + "/moved.mp3")));
            Audioplayer_1614441624_9ada97aebb activity =
                    Robolectric.buildActivity(Audioplayer_1614441624_9ada97aebb.class).setup().get();
            RecyclerView list = trackList(activity);

            list.getChildAt(0).performClick();
            idle();
            assertEquals("/no/such.mp3", activity.lastErrorUrl);
            list.getChildAt(1).performClick();
            idle();
            assertEquals(base + "/broken.mp3", activity.lastErrorUrl);
            // The empty path leaves lastErrorUrl on the broken url, and none of these three
            // failures started a service.
            list.getChildAt(2).performClick();
            idle();
            assertEquals(base + "/broken.mp3", activity.lastErrorUrl);
            assertNull(shadowOf(activity).getNextStartedService());

            list.getChildAt(3).performClick();
            idle();
            // The redirect is followed, and the service is started with the target location.
            assertEquals(base + "/track.mp3",
                    shadowOf(activity).getNextStartedService().getStringExtra(AudioService.EXTRA_LOCATION));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoTimesOutOrIsMissingWithoutAPath() throws Exception {
        List<Runnable> held = new ArrayList<Runnable>();
        // The held executor keeps the metadata read pending, so only the timeout can answer.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        SCREEN_1826.setCurrent.accept(playlist(track("First", audioFile("slow.mp3"))));
        Activity activity = Robolectric.buildActivity(Audioplayer_1614441826_bd15f6b1d0.class).setup().get();

        trackList(activity).getChildAt(0).performLongClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // Once TRACK_INFO_TIMEOUT_MILLISECS passes, the wait dialog gives way to info built from
        // the track alone. It shows the artist and cover art but no title, since SCREEN_1826 takes
        // the title from the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                Audioplayer_1614441826_bd15f6b1d0.TRACK_INFO_TIMEOUT_MILLISECS));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Full Bass\ncover.jpg", shownInfo());
        // The late metadata answer is dropped, and the latest dialog does not change.
        held.forEach(Runnable::run);
        idle();
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());

        // A track with an empty path on SCREEN_1624 gets a toast instead of a lookup.
        SCREEN_1624.setCurrent.accept(playlist(track("No path", "")));
        activity = Robolectric.buildActivity(Audioplayer_1614441624_9ada97aebb.class).setup().get();
        trackList(activity).getChildAt(0).performLongClick();
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
