package com.obtato.brnbs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opening a connection with redirects followed, checking its
 * content type, and writing its body to a file whole or not at all.
 */
final class HttpDownloads {

    /**
     * Told of each chunk written: addBytes with its size first, then onProgress with the whole
     * length of the body (-1 when unknown), which returns true to stop.
     */
    interface ProgressCallback {
        boolean onProgress(long totalBytes);

        void addBytes(long bytes);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int BUFFER_SIZE = 32 * 1024;

    private HttpDownloads() {
    }

    /**
     * Returns a connected connection with a 2xx response, never null. Redirects are followed here,
     * also between http and https, which HttpURLConnection does not do itself. Any other answer,
     * or a URL that is not http or https, throws: FileNotFoundException for 404, IOException
     * otherwise. A null acceptHeader or userAgent leaves that header at its default.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            String protocol = current.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IOException("Unsupported protocol: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }

            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            if (code >= 200 && code < 300) {
                return connection;
            }

            String location = connection.getHeaderField("Location");
            String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + current;
            connection.disconnect();
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            if (redirect && location != null) {
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                current = new URL(current, location);
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(message);
            } else {
                throw new IOException(message);
            }
        }
    }

    /**
     * True when the media type of the answer (the part before ';', any case) is one of types. An
     * answer without a Content-Type is accepted.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (type != null && mediaType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body to a ".part" file beside toFile and renames it to toFile only once the
     * body is complete, so an existing toFile is always a whole download. A stop asked by the
     * callback deletes the part file and returns normally; a failure deletes it and throws. The
     * connection is disconnected in every case.
     */
    static void download(HttpURLConnection connection, File toFile, ProgressCallback callback) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int expected = connection.getContentLength();
            long total = 0;
            boolean stopped = false;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (callback != null) {
                    callback.addBytes(count);
                    if (callback.onProgress(expected)) {
                        stopped = true;
                        break;
                    }
                }
            }
            out.close();
            out = null;
            if (!stopped) {
                if (expected >= 0 && total != expected) {
                    throw new IOException("Incomplete download: " + total + " of " + expected + " bytes");
                }
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + toFile);
                }
                complete = true;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!complete) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
