/*
 * Runs the playlist manager service of each listed screen through the intents a screen sends, and
 * checks the broadcasts it answers with and the list it leaves in its static slot. Each parameter
 * row pairs a screen name with that manager's own static getter and setter. The test uses the
 * setter to seed an empty list before EXPAND and to clear the slot before the final LOAD, and
 * reads both results through the getter. Actions and broadcast names carry the screen's name,
 * while the extra keys share one prefix for every manager. The steps run in order within a single
 * test: load of a missing file, expand with save, then load back.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers of the screens whose rows don't expand, which their screens never start:
 * started by intent as a screen starts them, each through its own static accessors. They expand
 * Audio302017's arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are the same for every manager; only action and broadcast names carry the
     * screen's name.
     */
    private static final String EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.";

    /**
     * "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The accessor names differ between managers (loaded versus current playlist), so each row
        // casts its method references to Supplier and Consumer.
        return Arrays.asList(new Object[][] {
            {"Audio302057", (Supplier<Playlist>) Audio302057_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio302057_PlaylistManager::setLoadedPlaylist},
            {"Audio302060", (Supplier<Playlist>) Audio302060_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio302060_PlaylistManager::setCurrentPlaylist},
            {"Audio302064", (Supplier<Playlist>) Audio302064_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio302064_PlaylistManager::setCurrentPlaylist},
            {"Audio302101", (Supplier<Playlist>) Audio302101_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio302101_PlaylistManager::setCurrentPlaylist},
            {"Audio302102", (Supplier<Playlist>) Audio302102_PlaylistManager::getLoadedPlaylist, (Consumer<Playlist>) Audio302102_PlaylistManager::setLoadedPlaylist},
            {"Audio302126", (Supplier<Playlist>) Audio302126_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio302126_PlaylistManager::setCurrentPlaylist},
            {"Audio302127", (Supplier<Playlist>) Audio302127_PlaylistManager::getCurrentPlaylist, (Consumer<Playlist>) Audio302127_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Supplier<Playlist> getter;
    private final Consumer<Playlist> setter;
    private final String prefix;
    private final String filename;
    private Application app;
    private List<Intent> received;

    public PlaylistManagersTest(String screen, Supplier<Playlist> getter, Consumer<Playlist> setter) {
        this.screen = screen;
        this.getter = getter;
        this.setter = setter;
        // For "Audio302057" this gives "com.valmelia.wsfdffghhfff.Audio302057.PlaylistManager.".
        // It builds the action names, and the test cuts it off each broadcast action later.
        prefix = "com.valmelia.wsfdffghhfff." + screen + ".PlaylistManager.";
        // For example, "Audio302057_playlist.json"; every intent built by intent() names this
        // file.
        filename = screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // run waits on the size of received, and the test strips prefix from each action, so every
        // entry must begin with prefix.
        received = AppHost.managerBroadcasts(prefix);
    }

    private Intent intent(String action) throws ClassNotFoundException {
        // The manager class is found by name, for example
        // "com.valmelia.wsfdffghhfff.Audio302057_PlaylistManager". asSubclass throws
        // ClassCastException if that class is not a Service.
        Class<? extends Service> manager = Class.forName("com.valmelia.wsfdffghhfff." + screen + "_PlaylistManager").asSubclass(Service.class);
        // An explicit intent: the component is the manager, and the action is prefix + "action." +
        // for example "LOAD".
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intent and waits for the given number of broadcasts: the manager saves on its own thread. */
    private void run(Intent intent, int broadcasts) {
        app.startService(intent);
        // received is never cleared here, so the counts are totals, hence 1, 3 and 4 in the test.
        // After 100 idle rounds the loop gives up, and the assertions then show what arrived.
        for (int i = 0; i < 100 && received.size() < broadcasts; i++) {
            AppHost.idle();
        }
    }

    @Test
    public void loadIsNotFoundThenExpandSavesAndLoadsBack() throws Exception {
        // 86400000 ms is 24 hours. No file exists yet, so the first broadcast is NOT_LOADED with
        // status NOT_FOUND.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 1);

        // A list built from only an id is placed in the manager's slot before EXPAND, as the
        // screen does; the expansion then fills that slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist";
        setter.accept(expander.build());
        // A total of three broadcasts: the earlier NOT_LOADED, then EXPANDED and SAVED.
        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio302017_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio302017_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio302017_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio302017_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 3);
        // Kept so it can be compared with the list the final LOAD reads back.
        Playlist expanded = getter.get();

        // With the slot cleared, whatever the getter returns after LOAD must have come from the
        // saved file.
        setter.accept(null);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 4);
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : received) {
            // For example, an action ending in "broadcast.PLAYLIST_SAVED" with no STATUS extra
            // becomes "broadcast.PLAYLIST_SAVED null".
            broadcasts.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_EXPANDED null",
                "broadcast.PLAYLIST_SAVED null", "broadcast.PLAYLIST_LOADED null"), broadcasts);
        // Every manager expands the same Audio302017 arrays, which give six tracks.
        assertEquals(6, getter.get().size());
        assertTrue(getter.get().isSameAs(expanded));
    }
}
