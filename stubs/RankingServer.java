/*
 * Stand-in for the online ranking server, for local runs and tests only: it is not the real
 * server. It answers the two requests the game sends, on a loopback port, and keeps the entries
 * in memory.
 *
 * Start: java stubs/RankingServer.java PORT game.jad
 * (the JAD file gives the build and game keys the game encodes its score request with).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RankingServer {

    /** One stored score. */
    record Entry(String name, int points) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private final String buildKey;
    private final String gameKey;

    RankingServer(String buildKey, String gameKey) {
        this.buildKey = buildKey;
        this.gameKey = gameKey;
    }

    public static void main(String[] args) throws IOException {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            jad.load(in);
        }
        RankingServer ranking = new RankingServer(jad.getProperty("Ranking-Build-Key").trim(),
                jad.getProperty("Ranking-Game-Key").trim());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ranking::handle);
        server.start();
        System.out.println("ranking stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String reply;
        int status = 200;
        try {
            if (path.endsWith("/get.php")) {
                reply = top(Integer.parseInt(query.get("limit")));
            } else if (path.endsWith("/add.php")) {
                Map<String, String> payload = parse(decode(query.get("d"), gameKey));
                Map<String, String> score = parse(decode(payload.get("d"), buildKey));
                reply = String.valueOf(add(score.get("n"), Integer.parseInt(score.get("p"))));
            } else {
                status = 404;
                reply = "";
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The best entries first, at most limit, as name@points@name@points... */
    synchronized String top(int limit) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < entries.size() && i < limit; i++) {
            if (i > 0) {
                out.append('@');
            }
            out.append(entries.get(i).name()).append('@').append(entries.get(i).points());
        }
        return out.toString();
    }

    /** Stores a score and returns its rank, 1 for the best. */
    synchronized int add(String name, int points) {
        int rank = 0;
        while (rank < entries.size() && entries.get(rank).points() >= points) {
            rank++;
        }
        entries.add(rank, new Entry(name, points));
        return rank + 1;
    }

    /** Reverses the game's encode: hex digit pairs, each XORed with the key's characters in turn. */
    static String decode(String hex, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            int value = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            out.append((char) ((value ^ key.charAt(i % key.length())) & 0xff));
        }
        return out.toString();
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                fields.put(pair.substring(0, at), pair.substring(at + 1));
            }
        }
        return fields;
    }
}
