package com.obtato.brnbs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * Any failure gives StreamMetadata.empty().
 */
class TrackInfoLoadTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Receives the status of the fetch (with the URL given to execute), then its result.
     */
    interface LoadCallback {
        void onLoaded(StreamMetadata metadata);

        void onStatus(String url, int status);
    }

    static final int STATUS_OK = 0;
    /** Malformed URL or an answer other than 200: the stream has no status page. */
    static final int STATUS_NO_PAGE = -1;
    /** Timeout or another I/O problem: worth trying again. */
    static final int STATUS_IO_ERROR = -2;
    /** A page came back but is not a status page. */
    static final int STATUS_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    private final LoadCallback callback;
    private String url;
    private int status;

    TrackInfoLoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // Same protocol, host and port; the stream's own path is dropped.
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast v1 server sends the stream itself, not the page, to clients that are
            // not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_NO_PAGE;
                return StreamMetadata.empty();
            }
            if (isCancelled())
                return StreamMetadata.empty();
            StreamMetadata metadata = parse(readPage(connection));
            status = metadata != null ? STATUS_OK : STATUS_BAD_PAGE;
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (MalformedURLException e) {
            status = STATUS_NO_PAGE;
        } catch (IOException e) {
            status = STATUS_IO_ERROR;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onStatus(url, status);
        callback.onLoaded(metadata);
    }

    /**
     * Reads at most MAX_PAGE_BYTES of the body in the charset of its Content-Type, else
     * ISO-8859-1.
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "ISO-8859-1";
        String contentType = connection.getContentType();
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find() && Charset.isSupported(matcher.group(1).trim()))
                charset = matcher.group(1).trim();
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            return body.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * Parses a status page body; null when it does not start with six whole numbers. The title is
     * the rest of the line, commas included, e.g. "12,1,40,100,9,128,Artist - Song, Live".
     */
    private static StreamMetadata parse(String page) {
        // Html strips the tags and decodes entities such as "&amp;" in the title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = fields.length > 6 ? fields[6].trim() : "";
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
    }
}
