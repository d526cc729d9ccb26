package com.valmelia.wsfdffghhfff;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track and its shuffle and repeat modes. The rows keep
 * the order of the resource arrays; shuffle changes only the order in which tracks are played.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the next button. COMPLETED is the end of a track, which repeats the track in
     * ONE_TRACK mode and ends the list after the last track unless all tracks repeat.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random random = new Random();

    /**
     * Compares playlists: a list with the same id is the same playlist.
     */
    public String id;
    public String name;
    /**
     * The asset folder of the packaged tracks: the playlist id.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String title;
    public String author;
    public String description;
    public String version;
    public String category;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The play order in SHUFFLE mode: order[k] is the index of the k-th track to play. It is
     * drawn when SHUFFLE mode first needs it, as the screens set the mode on a built or loaded
     * list without drawing one.
     */
    private int[] order = new int[0];
    private boolean drawn;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = id;
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    private int playedAt(int k) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return k;
        }
        if (!drawn) {
            shuffle();
        }
        return order[k];
    }

    private int playPosition(int index) {
        for (int k = 0; k < items.size(); k++) {
            if (playedAt(k) == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Moves to the track played before the current one. From the first track it wraps to the last
     * when all tracks repeat, and else stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int k = currentIndex == -1 ? items.size() - 1 : playPosition(currentIndex) - 1;
        if (k < 0) {
            k = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playedAt(k);
    }

    /**
     * Moves to the track played after the current one. At the end of the list it wraps to the
     * first when all tracks repeat; else the next button stays on the last track, and a completed
     * last track leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int k = currentIndex == -1 ? 0 : playPosition(currentIndex) + 1;
        if (k >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                k = 0;
            } else {
                if (reason == AdvanceReason.COMPLETED) {
                    currentIndex = -1;
                }
                return;
            }
        }
        currentIndex = playedAt(k);
    }

    /**
     * Draws a new play order. The current track comes first, so the others all play before it
     * comes round again.
     */
    public void shuffle() {
        drawn = true;
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                order[k] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * The same playlist: the same id. A service list with another id belongs to another screen.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The other list plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            if (!AudioItem.areSame(items.get(playedAt(k)), other.items.get(other.playedAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The screens call this before they hand a playlist over; a playlist holds no shared state to
     * reset.
     */
    public static void reset() {
    }

    /**
     * True when an entry of the arrays is a remote playlist, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four resource arrays. expand fetches and reads each remote
     * playlist entry (an M3U file) into its tracks; it runs on a worker thread and stops early when
     * cancelled.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String author;
        public String description;
        public String version;
        public String category;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the arrays as they stand, for a list with no remote playlist entry.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each remote playlist entry replaced by the remote files
         * it lists. A playlist that cannot be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readRemotePlaylist(files[i], titles[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        /**
         * Reads an M3U file: one URL a line, an optional "#EXTINF:seconds,Title" line before it,
         * other lines starting with # ignored.
         */
        private void readRemotePlaylist(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUri = new URL(base, line).toString();
                        tracks.add(new AudioItem(trackTitle != null ? trackTitle : title, description, trackUri, AudioItem.TrackType.REMOTE));
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist(id, name != null ? name : className, tracks);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.title = title;
            p.author = author;
            p.description = description;
            p.version = version;
            p.category = category;
            return p;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as a JSON file with its save time, and reads it back: open reads the save
     * time into timestamp, readPlaylist then gives the playlist. Setting state to CANCELLED from
     * another thread stops the work.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The save time, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file's header. A missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            if (start()) {
                try {
                    json = new JSONObject(readText(context.openFileInput(filename)));
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    fail();
                    throw new IOException(filename + ": " + e.getMessage());
                } catch (IOException e) {
                    fail();
                    throw e;
                }
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled() || json == null) {
                return null;
            }
            try {
                Playlist p = fromJson(json.getJSONObject("playlist"));
                finish();
                return p;
            } catch (JSONException e) {
                fail();
                throw new IOException(e.getMessage());
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (start()) {
                OutputStream out = null;
                try {
                    JSONObject file = new JSONObject();
                    file.put("timestamp", System.currentTimeMillis());
                    file.put("playlist", toJson(playlist));
                    out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                    out.write(file.toString().getBytes("UTF-8"));
                    finish();
                } catch (JSONException e) {
                    fail();
                    throw new IOException(e.getMessage());
                } catch (IOException e) {
                    fail();
                    throw e;
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private synchronized void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            o.put("title", p.title);
            o.put("author", p.author);
            o.put("description", p.description);
            o.put("version", p.version);
            o.put("category", p.category);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("uri", item.uri);
                t.put("type", item.type.word());
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                items.add(new AudioItem(t.optString("title", null), t.optString("description", null),
                        t.getString("uri"), AudioItem.TrackType.fromWord(t.getString("type"))));
            }
            Playlist p = new Playlist(o.optString("id", null), o.optString("name", null), items);
            p.folder = o.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.version = o.optString("version", null);
            p.category = o.optString("category", null);
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
