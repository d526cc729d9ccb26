package com.valmelia.wsfdffghhfff;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page, at scheme://host:port/7.html of the
 * stream URL. The page holds one line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * inside html tags; the song title may itself hold commas.
 */
final class MetadataFetchTask extends TrackInfoTask<String> {
    static final int ERROR_NETWORK = -1;
    static final int ERROR_NOT_STATUS = -3;

    /** onError gets the requested stream URL and ERROR_NETWORK or ERROR_NOT_STATUS. */
    interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final DownloadListener downloadListener;
    private String url;

    MetadataFetchTask(DownloadListener downloadListener) {
        super((Listener) null);
        this.downloadListener = downloadListener;
    }

    MetadataFetchTask(Listener listener) {
        super(listener);
        this.downloadListener = null;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NETWORK;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_NETWORK;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_NOT_STATUS;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ERROR_NOT_STATUS;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /** The status line is short; a server that streams instead is read no further than that. */
    private static String read(InputStream in) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < 4096 && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (downloadListener == null) {
            super.onPostExecute(result);
        } else if (result instanceof DownloadResult) {
            downloadListener.onResult((DownloadResult) result);
        } else {
            downloadListener.onError(url, (Integer) result);
        }
    }
}
