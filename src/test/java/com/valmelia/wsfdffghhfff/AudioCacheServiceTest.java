/*
 * Drives AudioCacheService by calling onStartCommand with action intents. It pumps the services
 * those intents start through hand-built instances, then checks the broadcasts, the cache folder
 * and the item map. setUp makes one AudioCacheService and one FileDownloader per test; a new saver
 * or loader is built for each intent it handles. Because await scans every broadcast recorded so
 * far, a broadcast from an earlier step can satisfy a later wait with the same action.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

/**
 * AudioCacheService through its intents, with the services it starts run here in turn and the
 * downloads made from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, broadcast and extra name is built from this prefix, e.g. PREFIX +
     * "AudioCache.action." + "DOWNLOAD".
     */
    private static final String PREFIX = "com.valmelia.wsfdffghhfff.";
    private static final String TRACK = "http://127.0.0.1:8765/tracks/tone-a.wav";

    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void setUp() {
        // The server must be up before any download is sent.
        StandInServer.ensureStarted();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // This one instance handles every FileDownloader intent of a test.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra." + extra, value);
        // AUTOPLAY goes on every intent; the download test checks that it comes back on
        // DOWNLOADED.
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        service.onStartCommand(intent, 0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        return await(action, null);
    }

    /**
     * Runs the services that were started and delivers the broadcasts until one with the action
     * (and the status, if one is given) has been sent.
     */
    private Intent await(String action, String status) throws InterruptedException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Polls every 20 ms for up to 20 seconds, then fails.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Drains the started-service queue. FileDownloader intents go to the shared instance,
            // AudioCacheSaver to a fresh one, and any other class is treated as AudioCacheLoader.
            for (Intent next; (next = application.getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(FileDownloader.class.getName())) {
                    downloader.onStartCommand(next, 0, 1);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    // onHandleIntent is called directly on this thread, so the saver's work and
                    // broadcasts are done before the check below.
                    Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next);
                } else {
                    Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next);
                }
            }
            // The list holds every broadcast of the test, in send order, and the first match is
            // returned.
            for (Intent broadcast : application.getBroadcastIntents()) {
                if ((PREFIX + action).equals(broadcast.getAction())
                        && (status == null || status.equals(broadcast.getStringExtra(PREFIX + "extra.STATUS")))) {
                    return broadcast;
                }
            }
            // Runs work posted to the main looper so that pending callbacks and broadcasts move on
            // before the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("no " + action);
        // Never reached after fail; the compiler still needs a return.
        return null;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception {
        send("DOWNLOAD", "FROM_URI", TRACK);
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The allocated path must lie directly in the cache folder.
        File file = new File(service.getFilePath(TRACK));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(new File("stubs/www/tracks/tone-a.wav").length(), file.length());
        assertTrue(service.getItem(TRACK).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        send("DOWNLOAD", "FROM_URI", TRACK);
        await("AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getFilePath(TRACK));
        send("DELETE", "FROM_URI", TRACK);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void savedMapLoadsBackTheSame() throws Exception {
        send("DOWNLOAD", "FROM_URI", TRACK);
        await("AudioCache.broadcast.DOWNLOADED");
        // Adds a paused entry at 40 progress without downloading it, so the saved map holds both a
        // downloaded and a paused item.
        service.setStatusAndProgress("http://127.0.0.1:8765/tracks/tone-c.wav", 40, CacheItem.CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await("AudioCache.broadcast.SAVED");

        // A second instance loads the same file name, so equal fields prove the save and load
        // round trip.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
        load.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        other.onStartCommand(load, 0, 1);
        await("AudioCache.broadcast.LOADED");
        for (String uri : new String[] {TRACK, "http://127.0.0.1:8765/tracks/tone-c.wav"}) {
            CacheItem saved = service.getItem(uri);
            CacheItem loaded = other.getItem(uri);
            assertEquals(saved.state, loaded.state);
            assertEquals(saved.downloaded, loaded.downloaded);
            assertEquals(saved.filePath, loaded.filePath);
            assertEquals(saved.progress, loaded.progress);
        }
    }

    @Test
    public void missingUrlGivesError() throws Exception {
        String missing = "http://127.0.0.1:8765/tracks/missing.wav";
        send("DOWNLOAD", "FROM_URI", missing);
        Intent error = await("AudioCache.broadcast.ERROR");
        // The FILE extra carries the failure text, which must contain the HTTP status 404.
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void cancelledDownloadGivesCancelled() throws Exception {
        String stream = "http://127.0.0.1:8765/stream";
        send("DOWNLOAD", "FROM_URI", stream);
        // Waiting for DOWNLOADING makes the cancel hit a running download.
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(stream);
        await("AudioCache.broadcast.STATUS_CHANGE", "CANCELLED");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> (PREFIX + "FileDownloader.broadcast.CANCELLED").equals(intent.getAction())));
        // No partial file may be left at the path with ".part" added.
        assertFalse(new File(service.getFilePath(stream) + ".part").exists());
    }

    @Test
    public void aNewCacheFileIsWrittenWhenTheServiceStops() throws Exception {
        // Switching to a new cache name broadcasts LOADED; the queued entry gives the saver
        // something to write.
        service.switchCache("new_cache.dat");
        await("AudioCache.broadcast.LOADED");
        service.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        service.onDestroy();
        // onDestroy must start AudioCacheSaver, whose SAVED broadcast shows the file was written
        // to the app's files folder.
        await("AudioCacheSaver.broadcast.SAVED");
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("new_cache.dat").exists());
    }

    @Test
    public void tracksOfTheSameNameGetTheirOwnFiles() {
        // Works on AudioCacheMap alone. The two URLs share the name x.wav in different folders,
        // and once the first path is recorded, the second must get another.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("http://127.0.0.1/a/x.wav", map.allocatePath("http://127.0.0.1/a/x.wav"));
        assertNotEquals(map.getFilePath("http://127.0.0.1/a/x.wav"), map.allocatePath("http://127.0.0.1/b/x.wav"));
    }
}
