/*
 * Serves track files, an M3U playlist, a paced WAV stream and a status line at /7.html built from
 * its own counters, over the JDK's HttpServer.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for a SHOUTcast-style radio server and a plain web server, for tests and the launcher.
 * It serves the files of stubs/radio/tracks, an M3U playlist of the radio tracks, a live stream that
 * plays the radio tracks in turn, and the /7.html status line computed from what it really does.
 * Run it alone with {@code java stubs/radio/RadioServer.java [port]} (default 8754).
 */
public class RadioServer {

    static final Path TRACKS = Paths.get("stubs/radio/tracks");
    /** The radio tracks, streamed in turn, and their titles. */
    static final String[] RADIO = {"radio_one.wav", "radio_two.wav"};
    static final String[] TITLES = {"Radio one", "Radio two"};
    static final int MAX_LISTENERS = 32;

    /** When set, /7.html is an HTML page without the status line. */
    public volatile boolean badStatusPage;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "radio");
        t.setDaemon(true);
        return t;
    });
    private final byte[][] radio = new byte[RADIO.length][];
    /** Where each radio track starts in the loop of all of them, and the loop's length. */
    private final long[] starts = new long[RADIO.length];
    private long loop;
    /** The stream's bytes per second, read from the first radio track's WAV header. */
    private final int byteRate;
    private final long started = System.currentTimeMillis();
    private final Set<String> clients = new HashSet<>();
    private int listeners;
    private int peak;

    public RadioServer(int port) throws IOException {
        for (int i = 0; i < RADIO.length; i++) {
            radio[i] = Files.readAllBytes(TRACKS.resolve(RADIO[i]));
            starts[i] = loop;
            loop += radio[i].length;
        }
        byteRate = ByteBuffer.wrap(radio[0], 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, exchange.getRequestURI().getPath());
            } catch (IOException | InterruptedException e) {
                // The client went away or the server stopped.
            } finally {
                exchange.close();
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8754).start();
    }

    private void serve(HttpExchange ex, String path) throws IOException, InterruptedException {
        if (path.equals("/playlist.m3u")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (int i = 0; i < RADIO.length; i++) {
                m3u.append("#EXTINF:-1,").append(TITLES[i]).append("\nhttp://localhost:")
                        .append(getPort()).append("/tracks/").append(RADIO[i]).append('\n');
            }
            send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // The second field, the stream status, is always 1 here, whereas a SHOUTcast
                // server reports 0 while no source is connected.
                body = badStatusPage ? "<h1>Radio</h1><p>No status here.</p>"
                        : listeners + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
                        + byteRate * 8 / 1000 + "," + TITLES[trackAt(now())];
            }
            sendHtml(ex, 200, body);
        } else if (path.equals("/page.html")) {
            sendHtml(ex, 200, "<h1>Radio</h1><p>A plain web page.</p>");
        } else if (path.equals("/stream")) {
            stream(ex);
        } else if (path.startsWith("/tracks/") || path.startsWith("/slow/")) {
            Path file = TRACKS.resolve(path.substring(path.indexOf('/', 1) + 1)).normalize();
            if (!file.startsWith(TRACKS) || !Files.isRegularFile(file)) {
                sendHtml(ex, 404, "Not found");
                return;
            }
            byte[] data = Files.readAllBytes(file);
            if (path.startsWith("/tracks/")) {
                send(ex, 200, "audio/wav", data);
                return;
            }
            // Slowly, in small chunks, so that a download can be cancelled while it runs.
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, data.length);
            OutputStream out = ex.getResponseBody();
            for (int i = 0; i < data.length; i += 512) {
                out.write(data, i, Math.min(512, data.length - i));
                out.flush();
                Thread.sleep(50);
            }
        } else if (path.equals("/error")) {
            sendHtml(ex, 500, "Internal error");
        } else {
            sendHtml(ex, 404, "Not found");
        }
    }

    /**
     * Each listener gets the radio's bytes from where it is now on, paced at the byte rate, until
     * it goes.
     */
    private void stream(HttpExchange ex) throws IOException, InterruptedException {
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Radio");
            ex.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (long pos = now(); ; ) {
                int i = trackAt(pos);
                int from = (int) (pos % loop - starts[i]);
                int n = Math.min(byteRate / 10, radio[i].length - from);
                out.write(radio[i], from, n);
                out.flush();
                pos += n;
                Thread.sleep(n * 1000L / byteRate);
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** How many bytes the radio has played since it started: it plays on whether anyone listens. */
    private long now() {
        return (System.currentTimeMillis() - started) * byteRate / 1000;
    }

    /** The radio track playing at a byte position. */
    private int trackAt(long pos) {
        int i = starts.length - 1;
        while (starts[i] > pos % loop) {
            i--;
        }
        return i;
    }

    private static void sendHtml(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }
}
