/*
 * A stand-in for the remote file host and the stream server that the sample playlists name.
 * It serves the folder stubs/www (tracks/*.wav, playlists/*.m3u) on 127.0.0.1:8765, and a live
 * stream at /stream that sends the tracks on and on, in turn, by the clock. Its Shoutcast v1
 * status line, /7.html, is computed from what the server is doing now: the listeners connected,
 * the peak, the unique addresses, the bitrate and the song being sent.
 */
package com.valmelia.wsfdffghhfff;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public final class StandInServer {
    static final int PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final File ROOT = new File("stubs/www");
    private static final int CHUNK_MS = 100;

    private static final List<String> listeners = new ArrayList<String>();
    private static int peakListeners;
    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once per JVM; a port that already serves (another run) is used as it is. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            created.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serveFile(exchange);
                }
            });
            created.createContext("/stream", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serveStream(exchange);
                }
            });
            created.createContext("/7.html", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, 200, "text/html", statusLine().getBytes(StandardCharsets.UTF_8));
                }
            });
            created.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "StandInServer");
                thread.setDaemon(true);
                return thread;
            }));
            created.start();
            server = created;
        } catch (BindException e) {
            server = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/ serving " + ROOT.getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    static String statusLine() {
        File[] tracks = tracks();
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<String>(listeners).size();
            peak = peakListeners;
        }
        File track = tracks.length > 0 ? tracks[(int) position(tracks)[0]] : null;
        // STREAMSTATUS here is 1 whenever a track file exists, where a Shoutcast server reports
        // whether a source is connected; BITRATE comes from the WAV byte rate, with 8000 bytes a
        // second giving 64.
        return "<html><body>" + current + "," + (track != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + (track != null ? byteRate(track) * 8 / 1000 : 0) + "," + songTitle()
                + "</body></html>";
    }

    /** The title of the track the stream sends now: its file name without the extension. */
    static String songTitle() {
        File[] tracks = tracks();
        if (tracks.length == 0) {
            return "";
        }
        String name = tracks[(int) position(tracks)[0]].getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static File[] tracks() {
        File[] tracks = new File(ROOT, "tracks").listFiles((dir, name) -> name.endsWith(".wav"));
        if (tracks == null) {
            return new File[0];
        }
        Arrays.sort(tracks);
        return tracks;
    }

    /** The stream runs by the clock: {index of the track being sent, byte offset in it}. */
    private static long[] position(File[] tracks) {
        long cycle = 0;
        for (File track : tracks) {
            cycle += track.length() * 1000 / byteRate(track);
        }
        long now = System.currentTimeMillis() % Math.max(cycle, 1);
        for (int i = 0; i < tracks.length; i++) {
            long length = tracks[i].length() * 1000 / byteRate(tracks[i]);
            if (now < length) {
                return new long[]{i, now * byteRate(tracks[i]) / 1000};
            }
            now -= length;
        }
        return new long[]{0, 0};
    }

    /** Bytes a second, from the WAV header (offset 28, little-endian). */
    private static int byteRate(File track) {
        try (RandomAccessFile file = new RandomAccessFile(track, "r")) {
            file.seek(28);
            return Math.max(Integer.reverseBytes(file.readInt()), 1);
        } catch (IOException e) {
            return 8000;
        }
    }

    private static void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Unlike a Shoutcast v1 server, which answers a listener with an ICY 200 OK line and
            // icy- headers, this stub sends a plain HTTP 200 with audio/wav and raw bytes from the
            // track files, cut by the clock.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                File[] tracks = tracks();
                if (tracks.length == 0) {
                    break;
                }
                long[] at = position(tracks);
                File track = tracks[(int) at[0]];
                byte[] chunk = new byte[byteRate(track) * CHUNK_MS / 1000];
                int read;
                try (RandomAccessFile file = new RandomAccessFile(track, "r")) {
                    file.seek(at[1]);
                    read = file.read(chunk);
                }
                if (read > 0) {
                    out.write(chunk, 0, read);
                    out.flush();
                }
                Thread.sleep(CHUNK_MS);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(ROOT, path);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = path.endsWith(".wav") ? "audio/wav"
                : path.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
