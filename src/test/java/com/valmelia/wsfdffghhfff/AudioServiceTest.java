/*
 * Gets AudioService by calling onBind directly and taking the instance from the ServiceBinder,
 * then drives it with start commands the way a screen does. It checks the order of recorded
 * STATE_CHANGED and text broadcasts. The MediaPlayer shadow gives every source a 1000 ms duration,
 * so advancing the main looper clock by that much ends a track. The last test runs
 * SetRingtoneService's onHandleIntent on an asset track and compares the alarm's content with the
 * asset bytes.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService bound and started as the screens do it, with the host's MediaPlayer shadow; and
 * SetRingtoneService started with a screen's asset track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Set as the expander id and passed to SetRingtoneService as the asset folder; the test reads
     * chime.wav from under it.
     */
    private static final String FOLDER = "Audio302017/playlist_785424_703316_302017";
    private static final int TRACK_MS = 1000;

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(duration, preparation delay): 1000 ms per track and no delay, so a prepare
        // completes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The field keeps a strong reference to the service, so the binder's weak reference still
        // resolves.
        ServiceBinder binder = (ServiceBinder) created.onBind(new Intent("com.valmelia.wsfdffghhfff.audio.action.START", null, app, AudioService.class));
        service = (AudioService) binder.serviceRef.get();
    }

    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = FOLDER;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // Files starting with "http" are remote and all others are assets; the third array
            // leaves every entry null.
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        return expander.expand(files, titles, new String[files.length], types).build();
    }

    /** What a screen does on play: hand over its playlist, then send the play action. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
        // The track to play comes from the TRACK_INDEX extra.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra("com.valmelia.wsfdffghhfff.extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling after each command runs the posted prepare and completion callbacks, and with
        // them their broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the named extra of each recorded broadcast with the action, in send order.
     */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private List<String> states() {
        return sent("com.valmelia.wsfdffghhfff.broadcast.STATE_CHANGED", "com.valmelia.wsfdffghhfff.extra.STATE");
    }

    @Test
    public void playSendsPlayingAndTheNowPlayingText() {
        play(playlist("chime.wav", "http://127.0.0.1:8765/tracks/tone-a.wav"), 1);

        // Playing index 1 prepares, then plays, and the now-playing text is that track's title,
        // "Track 1".
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("[Track 1]", sent("com.valmelia.wsfdffghhfff.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.valmelia.wsfdffghhfff.extra.NOW_PLAYING_TEXT").toString());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackPlaysTheNextThenStopsAfterTheLast() {
        Playlist playlist = playlist("chime.wav", "http://127.0.0.1:8765/tracks/tone-a.wav");
        play(playlist, 0);
        // Advancing the clock by one track length fires completion, which moves to index 1 and
        // prepares again.
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());
        endTrack();
        // After the last track ends, the index is -1 and the service is stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    @Test
    public void pauseResumeAndStopGiveTheirStates() {
        play(playlist("chime.wav", "http://127.0.0.1:8765/tracks/tone-a.wav"), 0);
        send(new Intent(service.getPauseAction(), null, app, service.getClass()));
        assertTrue(service.isPaused());
        // Playing the same playlist again resumes it, which adds one Playing state.
        play(service.getPlaylist(), 0);
        send(new Intent(service.getStopAction(), null, app, service.getClass()));

        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // The position reads -1 once stopped.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        // There is no asset missing.wav, so preparing stops at once and a single ERROR message
        // names the file.
        play(playlist("missing.wav"), 0);

        assertEquals("[Preparing, Stopped]", states().toString());
        assertEquals("[" + app.getString(R.string.error_unable_to_access_file, "missing.wav") + "]",
                sent("com.valmelia.wsfdffghhfff.broadcast.ERROR", "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE").toString());
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_ITEM", playlist("chime.wav").getItem(0));
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Calling onHandleIntent directly finishes the copy on this thread before the checks.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = app.getAssets().open(FOLDER + "/chime.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The alarm's content must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The "x" extra only satisfies the helper; exactly one RINGTONE_SET broadcast is expected.
        assertEquals(1, sent("com.valmelia.wsfdffghhfff.SetRingtoneService.RINGTONE_SET", "x").size());
    }
}
