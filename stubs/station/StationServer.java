/*
 * Stand-in for the radio station's server, which can't be had here: not the real station. It plays
 * a playlist from a small data file (one "seconds Artist - Title" a line) by the clock from its
 * start and answers what the app asks of the station on the port of the app's settings:
 * /api/NowPlaying, /api/History, the logo and each track's artwork (a PNG of one colour a track).
 * The stream itself is not served. Alone: java stubs/station/StationServer.java [playlist]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {
    /** The port that the app's res/values/settings.xml names. */
    public static final int PORT = 8765;

    private final List<String> titles = new ArrayList<>();
    private final List<Integer> lengths = new ArrayList<>();
    private final long startMillis;

    private StationServer(Path playlist, long startMillis) throws IOException {
        for (String line : Files.readAllLines(playlist, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                String[] parts = line.stripLeading().split(" ", 2);
                lengths.add(Integer.parseInt(parts[0]));
                titles.add(parts[1]);
            }
        }
        this.startMillis = startMillis;
    }

    /** Serves the playlist as if it had started playing at startMillis. */
    public static HttpServer start(Path playlist, long startMillis) throws IOException {
        StationServer station = new StationServer(playlist, startMillis);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", station::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/station/playlist.txt"), System.currentTimeMillis());
        System.out.println("Station stand-in on http://localhost:" + PORT + "/");
    }

    /** How many tracks were played before the one on air; the playlist starts over at its end. */
    private int played() {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        int count = 0;
        while (seconds >= lengths.get(count % lengths.size())) {
            seconds -= lengths.get(count % lengths.size());
            count++;
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int played = played();
        byte[] body;
        String type = "application/json";
        if (path.equals("/api/NowPlaying")) {
            body = ("{\"current_track\": " + track(played, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/History")) {
            // Newest first, each track of the playlist at most once.
            StringBuilder tracks = new StringBuilder();
            for (int i = played - 1; i >= 0 && i > played - titles.size(); i--) {
                tracks.append(tracks.length() == 0 ? "" : ", ").append(track(i, "artwork_url"));
            }
            body = ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/logo.png")) {
            body = png(Color.DARK_GRAY);
            type = "image/png";
        } else if (path.matches("/art/\\d+\\.png")) {
            body = png(Color.getHSBColor(Integer.parseInt(path.replaceAll("\\D", "")) * 0.618f, 0.7f, 0.9f));
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String track(int played, String artworkKey) {
        int index = played % titles.size();
        String title = titles.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"http://localhost:" + PORT + "/art/" + index + ".png\"}";
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
