/*
 * Drives the Audio302017 playlist manager service with explicit LOAD and EXPAND intents and checks
 * three things: the broadcast it answers with, the file it saves, and the list left in its static
 * current-playlist slot. It then tests Playlist's next and previous rules for each repeat mode and
 * for shuffle, and PlaylistAdapter's rows and callbacks. Before each intent, received is cleared,
 * and the first broadcast after an idle is taken as the answer. Because saving follows the
 * EXPANDED broadcast, expand waits for a second one. loadOfMissingFileIsNotLoaded expects no saved
 * file at the start of a test, while the other load tests write it themselves through expand.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A screen's playlist manager started by intent, as the screen starts it, against the stand-in
 * server; and the Playlist rules for next and previous.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast prefix of this manager alone; EXTRA is shared by all managers.
     */
    private static final String MANAGER = "com.valmelia.wsfdffghhfff.Audio302017.PlaylistManager.";
    private static final String EXTRA = "com.valmelia.wsfdffghhfff.PlaylistManager.extra.";
    /**
     * A bare name, resolved in the app's files directory by getFileStreamPath.
     */
    private static final String FILENAME = "Audio302017_playlist.json";

    private Application app;
    private List<Intent> received;

    @Before
    public void setUp() {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        received = AppHost.managerBroadcasts(MANAGER);
    }

    /**
     * Clearing first makes index 0 this intent's answer. get(0) throws IndexOutOfBoundsException
     * if nothing arrived during the single idle.
     */
    private Intent run(Intent intent) {
        received.clear();
        app.startService(intent);
        AppHost.idle();
        return received.get(0);
    }

    private Intent load() {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Audio302017_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // 24 hours in milliseconds; loadOfStaleFileIsStale writes a timestamp 25 hours old to
        // exceed it.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return run(intent);
    }

    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // This id comes back as the loaded list's folder after the save and load round trip.
        expander.id = "Audio302017/playlist_785424_703316_302017";
        // An empty list built from just an id is placed in the slot before EXPAND; afterwards the
        // slot holds the expanded tracks.
        Audio302017_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Audio302017_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio302017_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio302017_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio302017_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio302017_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // result is the EXPANDED broadcast; SAVED follows later and is awaited just below.
        Intent result = run(intent);
        // The manager saves after it has sent EXPANDED, on its own thread: wait for SAVED too.
        for (int i = 0; i < 100 && received.size() < 2; i++) {
            AppHost.idle();
        }
        return result;
    }

    /**
     * Collects getUri for indexes 0 to size - 1, in list order.
     */
    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }

    @Test
    public void loadOfMissingFileIsNotLoaded() {
        Intent result = load();
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandReadsTheRemotePlaylistThenSavesAndLoadsBack() {
        Intent result = expand();
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", result.getAction());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // The manager saved to the same files-directory path that getFileStreamPath resolves.
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        Playlist expanded = Audio302017_PlaylistManager.getCurrentPlaylist();
        // Six entries: the first is a bare file name, the rest are full URLs. The tone-a URL
        // appears twice, so duplicate entries are kept.
        assertEquals(Arrays.asList("chime.wav", "http://127.0.0.1:8765/tracks/tone-a.wav", "http://127.0.0.1:8765/stream",
                "http://127.0.0.1:8765/tracks/tone-a.wav", "http://127.0.0.1:8765/tracks/tone-c.wav",
                "http://127.0.0.1:8765/tracks/tone-e.wav"), uris(expanded));
        assertEquals("Tone E", expanded.getItem(5).title);
        assertTrue(expanded.getItem(5).isCacheable());
        // Index 2 is the stream entry, whose type reports a live stream.
        assertTrue(expanded.getItem(2).type.isLiveStream());

        // With the slot cleared, the next load can only get its list from the file.
        Audio302017_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", load().getAction());
        Playlist loaded = Audio302017_PlaylistManager.getCurrentPlaylist();
        // The round trip keeps the same tracks, the same play order, and the expander's id as
        // folder.
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Audio302017/playlist_785424_703316_302017", loaded.folder);
    }

    @Test
    public void loadOfStaleFileIsStale() throws Exception {
        expand();
        File file = app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 hours back is older than the 24-hour limit load passes, so the file reads as STALE.
        // The rest of the saved JSON is left as it was.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        // FileOutputStream truncates the file first, so only the edited JSON remains.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent result = load();
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Three remote tracks a, b and c, current index 0; each rules test starts from this list.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            items.add(new AudioItem(name, null, "http://127.0.0.1:8765/tracks/" + name + ".wav", AudioItem.TrackType.REMOTE));
        }
        Playlist p = new Playlist("list", null, items);
        p.repeatMode = repeatMode;
        p.setCurrentIndex(0);
        return p;
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        // OFF: previous at index 0 stays at 0. COMPLETED and MANUAL then step 0 to 1 to 2.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // At the last track a MANUAL advance stays at 2, while a COMPLETED one ends the list with
        // index -1.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyACompletedTrack() {
        Playlist p = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK: COMPLETED stays on 0, MANUAL moves to 1, and previous goes back to 0.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist p = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: previous from 0 wraps to 2, and COMPLETED from 2 wraps to 0.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
    }

    /** The screens set the saved mode on a built or loaded list, and draw no order themselves. */
    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        Playlist sequential = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order starts at index 1, so it cannot match the sequential 0, 1, 2.
        assertFalse(p.hasSameOrder(sequential));
        assertTrue(p.hasSameOrder(p));

        HashSet<Integer> played = new HashSet<>();
        // Three MANUAL advances visit each index once, and ALL_TRACKS then wraps to the order's
        // start, index 1.
        for (int i = 0; i < 3; i++) {
            played.add(p.getCurrentIndex());
            p.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(1, p.getCurrentIndex());
        // previous from the order's first entry, then one advance, lands on index 1 again.
        p.previous();
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void adapterShowsTitlesMarksTheCurrentRowAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        // A linear layout stacks the rows as the recycler's children 0, 1 and 2.
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, p, R.layout.audio_list_row_audio302017));
        activity.setContentView(recycler);
        // An exact 480 x 800 measure and layout pass creates the row views; without it getChildAt
        // would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Index 1 is current, so its row is bold while row 0 stays normal.
        TextView second = (TextView) recycler.getChildAt(1);
        assertEquals("b", second.getText().toString());
        assertEquals(Typeface.BOLD, second.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) recycler.getChildAt(0)).getTypeface().getStyle());
        // A tap and a long press on row 2 must reach the two listeners with position 2, in that
        // order.
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(2).performLongClick();
        assertEquals(Arrays.asList("click 2", "menu 2"), events);
    }
}
