package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<Object> delivered = new ArrayList<Object>();

    private final MetadataFetchTask.DownloadListener downloadListener = new MetadataFetchTask.DownloadListener() {
        public void onResult(DownloadResult result) {
            delivered.add(result);
        }

        public void onError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };

    /** Runs the task off the main thread, then lets the main thread take the delivery. */
    private void deliver(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        // Robolectric's paused main looper holds the posted onPostExecute until it is idled, so
        // without this the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadResult fetchStatus() throws Exception {
        delivered.clear();
        deliver(new MetadataFetchTask(downloadListener).execute("http://127.0.0.1:8765/stream"));
        assertEquals(delivered.toString(), 1, delivered.size());
        assertTrue(delivered.toString(), delivered.get(0) instanceof DownloadResult);
        return (DownloadResult) delivered.get(0);
    }

    @Test
    public void streamStatusGivesTheServersListenersAndSong() throws Exception {
        StandInServer.ensureStarted();
        InputStream first = new URL("http://127.0.0.1:8765/stream").openStream();
        // By the time bytes arrive, StandInServer has added this connection to its listeners, so
        // the status fetched next counts it.
        first.read(new byte[100]);
        String songBefore = StandInServer.songTitle();
        DownloadResult one = fetchStatus();
        String songAfter = StandInServer.songTitle();
        // The song follows the clock and may change during the fetch, so a title read either just
        // before or just after is accepted.
        assertTrue(one.getSongTitle(), one.getSongTitle().equals(songBefore) || one.getSongTitle().equals(songAfter));
        assertTrue(one.getSongTitle().startsWith("tone-"));
        assertEquals(1, one.status);
        // 64 is kbit/s as the server computes it, byte rate times 8 over 1000: a header rate of
        // 8000 bytes a second gives 64.
        assertEquals(64, one.bitrate);

        InputStream second = new URL("http://127.0.0.1:8765/stream").openStream();
        second.read(new byte[100]);
        DownloadResult two = fetchStatus();
        // Other runs may listen too, so the counts are at least this test's own listeners.
        assertTrue(one.currentListeners >= 1 && two.currentListeners >= 2);
        assertTrue(two.uniqueListeners >= 1 && two.peakListeners >= two.currentListeners);
        assertEquals(StandInServer.MAX_LISTENERS, two.maxListeners);
        first.close();
        second.close();
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        // Nothing listens on loopback port 1, so the connection is refused; the expected code for
        // that is -1.
        deliver(new MetadataFetchTask(downloadListener).execute("http://127.0.0.1:1/stream"));
        assertEquals("http://127.0.0.1:1/stream -1", delivered.get(0));
    }

    @Test
    public void pageThatIsNotAStatusLineGivesMinusThree() throws Exception {
        // Port 0 takes a free port, and this server answers any path with a page that is not a
        // comma-separated status line.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
        try {
            deliver(new MetadataFetchTask(downloadListener).execute(url));
        } finally {
            // stop(0) closes at once without waiting for open exchanges, and finally keeps a
            // failed fetch from leaving it running.
            other.stop(0);
        }
        assertEquals(url + " -3", delivered.get(0));
    }

    @Test
    public void assetTagsComeFromItsDescriptor() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio302017/playlist_785424_703316_302017/chime.wav");
        // The retriever shadow keys tags by data source, so they are registered under the asset's
        // own descriptor, start offset and length; the task must use those same three values for
        // the tags to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        deliver(new AssetInfoTask(new TrackInfoCallback() {
            public void onTrackInfo(TrackInfo info) {
                delivered.add(info);
            }
        }).execute(afd));
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("The Bells", info.artist);
        assertEquals("Chimes", info.album);
        assertEquals("2024", info.year);
        // No genre is registered, and the task is expected to give an empty string rather than
        // null.
        assertEquals("", info.genre);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        StandInServer.ensureStarted();
        MetadataFetchTask task = new MetadataFetchTask(downloadListener);
        task.execute("http://127.0.0.1:8765/stream");
        // The page is read and the result posted, but the user cancels before the main thread runs.
        task.get();
        // Cancelling after the work is done still marks the task cancelled, so when the posted
        // finish runs, AsyncTask calls onCancelled instead of onPostExecute.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
