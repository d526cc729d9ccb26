/*
 * Takes download requests as start commands and queues each on a single-thread executor, so files
 * download one after another in arrival order. pending holds URIs queued or in progress and
 * cancelled those asked to stop; both are synchronized sets because start commands arrive on the
 * main thread while the worker reads them. running counts queued jobs and is touched only on the
 * main thread: each finished job posts its decrement back through the handler, and the service
 * stops itself at zero. A finished download reports DOWNLOADED, CANCELLED or ERROR, carrying the
 * request's URI, path and AUTOPLAY flag.
 */
package com.valmelia.wsfdffghhfff;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, on a worker thread. It broadcasts
 * DOWNLOADING when the data starts to come, then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with FROM_URI, TO_PATH and AUTOPLAY. The action CANCEL stops the download of FROM_URI,
 * running or waiting.
 */
public class FileDownloader extends Service {

    private final static String ACTION_CANCEL = "com.valmelia.wsfdffghhfff.FileDownloader.action.CANCEL";
    private final static String BROADCAST_DOWNLOADING = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.DOWNLOADING";
    private final static String BROADCAST_DOWNLOADED = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.DOWNLOADED";
    private final static String BROADCAST_CANCELLED = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = "com.valmelia.wsfdffghhfff.FileDownloader.broadcast.ERROR";
    private final static String EXTRA_FROM_URI = "com.valmelia.wsfdffghhfff.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.valmelia.wsfdffghhfff.extra.TO_PATH";
    private final static String EXTRA_OVERWRITE = "com.valmelia.wsfdffghhfff.extra.OVERWRITE";
    private final static String EXTRA_AUTOPLAY = "com.valmelia.wsfdffghhfff.extra.AUTOPLAY";
    private final static String EXTRA_ACCEPT_HEADER = "com.valmelia.wsfdffghhfff.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valmelia.wsfdffghhfff.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_ERROR_MESSAGE = "com.valmelia.wsfdffghhfff.extra.ERROR_MESSAGE";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Created while the service is constructed on the main thread, so posted decrements run there.
     */
    private final Handler handler = new Handler();
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is not queued or running is dropped.
            if (pending.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        } else {
            // The same URI queued twice keeps one entry, and the first of its jobs to finish
            // removes it.
            pending.add(fromUri);
            running++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the last queued job is done the service stops itself.
                            if (--running == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job and drops the ones still waiting.
        executor.shutdownNow();
    }

    /**
     * Without OVERWRITE an existing file counts as downloaded. The data goes to a ".part" file
     * that takes the file's name once complete.
     */
    private void download(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // For /x/a.mp3 the data goes to /x/a.mp3.part first, so a failed or cancelled download
        // never leaves a half-written a.mp3.
        File part = new File(file.getPath() + ".part");
        try {
            if (intent.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                try {
                    connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
                    // getResponseCode sends the request; a 404 ends as ERROR with the message
                    // "HTTP 404 Not Found".
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                    String type = connection.getContentType();
                    ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    // Only the media type before any parameters is compared: "text/html;
                    // charset=utf-8" is checked as "text/html".
                    if (type != null && unacceptables != null && unacceptables.contains(type.split(";")[0].trim())) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                    // Sent only after the status and type checks pass, so a rejected response goes
                    // straight to ERROR.
                    broadcast(BROADCAST_DOWNLOADING, intent, null);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        // cancelled is checked before each read, so a cancel stops the copy after
                        // the current buffer; a job cancelled while waiting still connects and
                        // sends DOWNLOADING, then copies nothing.
                        for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // Checked after the connection is closed; the partial file is removed before
                // CANCELLED goes out.
                if (cancelled.contains(fromUri)) {
                    part.delete();
                    broadcast(BROADCAST_CANCELLED, intent, null);
                    return;
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + file.getPath());
                }
            }
            // Also reached with no network access at all when the file exists and OVERWRITE is
            // off.
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException e) {
            // Removes whatever part of the file was written before the failure.
            part.delete();
            broadcast(BROADCAST_ERROR, intent, e.getMessage());
        } finally {
            // Clearing both marks lets a later request for the same URI start afresh.
            pending.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The message is null for every result except ERROR.
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcast);
    }
}
