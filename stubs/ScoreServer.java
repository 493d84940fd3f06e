// Stand-in for the game's global score server: it keeps the submitted name and score pairs in
// memory and answers with the list, best first. Run: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private static final List<String[]> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/scores", ScoreServer::handle);
        server.start();
        System.out.println("Score server on port " + args[0]);
    }

    // GET answers the list; POST with a body of "name\nscore" adds a row first.
    private static void handle(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder();
        synchronized (scores) {
            if ("POST".equals(exchange.getRequestMethod())) {
                String[] row = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
                scores.add(new String[] { row[0].replace('\t', ' '), String.valueOf(Integer.parseInt(row[1].trim())) });
                scores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            }
            for (String[] score : scores) {
                list.append(score[0]).append('\t').append(score[1]).append('\n');
            }
        }
        byte[] body = list.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
