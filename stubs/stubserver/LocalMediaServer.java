/*
 * Stand-in for the outside servers the app's track data points at: the podcast host (an RSS 2.0
 * feed and its episode files), a web server holding a remote audio file, and a SHOUTcast v1 live
 * stream server (the stream and its /7.html status page). It runs on this machine only (127.0.0.1,
 * port 8087 unless told otherwise) and makes its audio itself: short WAV tones built in memory.
 *
 *   GET /podcast/feed.xml   RSS 2.0 feed, one item per episode file, enclosures pointing back here
 *   GET /podcast/<file>     an episode (audio/wav)
 *   GET /audio/<file>       a remote audio file (audio/wav)
 *   GET /stream             the live stream: a few seconds of audio sent in real time
 *   GET /7.html             CURRENTLISTENERS,STREAMSTATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 *
 * Run: java stubs/stubserver/LocalMediaServer.java [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalMediaServer {

    public static final int DEFAULT_PORT = 8087;
    /** 8000 samples a second, 8 bits, mono: 64 kbit/s. */
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final int MAX_LISTENERS = 32;
    private static final int STREAM_SECONDS = 3;

    /** Episode file name -> its title; the feed is made from this list. */
    private final Map<String, String> episodeTitles = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> episodeFiles = new LinkedHashMap<String, byte[]>();
    private final Map<String, byte[]> audioFiles = new LinkedHashMap<String, byte[]>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private final Date published = new Date();
    private int port;
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = "Stand-in Radio, 330 Hz tone, live";
    private HttpServer server;
    private ExecutorService executor;

    public LocalMediaServer() {
        this(DEFAULT_PORT);
    }

    public LocalMediaServer(int port) {
        this.port = port;
        addEpisode("episode1.wav", "Episode 1: 440 Hz", 440);
        addEpisode("episode2.wav", "Episode 2: 660 Hz", 660);
        audioFiles.put("track.wav", tone(880, 1));
    }

    private void addEpisode(String file, String title, int frequency) {
        episodeTitles.put(file, title);
        episodeFiles.put(file, tone(frequency, 1));
    }

    public LocalMediaServer start() throws IOException {
        return start(port);
    }

    /** Starts on the given port (0 picks a free one) and returns this server. */
    public synchronized LocalMediaServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "LocalMediaServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/podcast/feed.xml")) {
            send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/podcast/") && episodeFiles.containsKey(path.substring(9))) {
            send(exchange, 200, "audio/wav", episodeFiles.get(path.substring(9)));
        } else if (path.startsWith("/audio/") && audioFiles.containsKey(path.substring(7))) {
            send(exchange, 200, "audio/wav", audioFiles.get(path.substring(7)));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Counts the connection as a listener while it sends one second of audio a second. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] audio = tone(330, STREAM_SECONDS);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The full length goes out with the headers, so the client sees this stream end after
            // STREAM_SECONDS seconds; a SHOUTcast v1 server sends no length and keeps streaming
            // until the listener disconnects.
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            int header = audio.length - STREAM_SECONDS * SAMPLE_RATE;
            out.write(audio, 0, header);
            for (int second = 0; second < STREAM_SECONDS; second++) {
                out.write(audio, header + second * SAMPLE_RATE, SAMPLE_RATE);
                out.flush();
                if (second + 1 < STREAM_SECONDS) {
                    Thread.sleep(1000);
                }
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private synchronized String statusPage() {
        // STREAMSTATUS is always 1 here. A SHOUTcast v1 server reports 0 when no source is
        // connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    private String feed() {
        String base = "http://localhost:" + port + "/podcast/";
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in Podcast</title>\n<link>" + base + "</link>\n"
                + "<description>Tones served by the local stand-in server</description>\n"
                + "<itunes:author>Local Media Server</itunes:author>\n");
        for (Map.Entry<String, String> episode : episodeTitles.entrySet()) {
            String url = base + episode.getKey();
            xml.append("<item>\n<title>").append(episode.getValue()).append("</title>\n")
                    .append("<description><![CDATA[<p>One second of a tone, <b>")
                    .append(episode.getKey()).append("</b>.</p>]]></description>\n")
                    .append("<pubDate>").append(rfc822.format(published)).append("</pubDate>\n")
                    .append("<guid>").append(url).append("</guid>\n")
                    .append("<enclosure url=\"").append(url).append("\" length=\"")
                    .append(episodeFiles.get(episode.getKey()).length).append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** A WAV file: 44-byte header, then 8-bit unsigned mono samples of a sine tone. */
    static byte[] tone(int frequency, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        byte[] wav = new byte[44 + samples];
        writeAscii(wav, 0, "RIFF");
        writeInt(wav, 4, 36 + samples);
        writeAscii(wav, 8, "WAVEfmt ");
        writeInt(wav, 16, 16);
        writeShort(wav, 20, 1);
        writeShort(wav, 22, 1);
        writeInt(wav, 24, SAMPLE_RATE);
        writeInt(wav, 28, SAMPLE_RATE);
        writeShort(wav, 32, 1);
        writeShort(wav, 34, 8);
        writeAscii(wav, 36, "data");
        writeInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return wav;
    }

    private static void writeAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void writeInt(byte[] target, int offset, int value) {
        writeShort(target, offset, value & 0xffff);
        writeShort(target, offset + 2, value >>> 16);
    }

    private static void writeShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >>> 8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LocalMediaServer server = new LocalMediaServer(port).start();
        System.out.println("LocalMediaServer on http://localhost:" + server.getPort() + "/ (feed: /podcast/feed.xml, stream: /stream, status: /7.html)");
    }
}
