/*
 * Stand-in for the "Game Talk" board server of the map tools (the app maker's server, which
 * cannot be had): a plain HTTP server on 127.0.0.1 with the list and write endpoints that
 * GameTalkFragment and MineCraftGameTalkWriteActivity call. Posts are kept in memory, newest
 * first, 10 a page; only normal posts (btype 0) are written, so the pinned list (btype 1) is empty.
 */
package board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameTalkBoard {
    public static final String LIST_PATH = "/board/board_list_json.php";
    public static final String WRITE_PATH = "/board/board_writeProc_json.php";
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final List<JSONObject> posts = new ArrayList<>();

    /** Starts the board on a free port of 127.0.0.1. */
    public GameTalkBoard() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(LIST_PATH, this::list);
        server.createContext(WRITE_PATH, this::write);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void list(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        int page = Math.max(1, parseInt(form.get("page")));
        List<JSONObject> shown = "1".equals(form.get("btype")) ? new ArrayList<>() : posts;
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < shown.size() && i < page * PAGE_SIZE; i++) {
            items.put(shown.get(shown.size() - 1 - i));
        }
        try {
            JSONObject reply = new JSONObject().put("now_page", page).put("total_list", shown.size())
                    .put("view_list", PAGE_SIZE).put("items", items);
            send(exchange, reply.toString());
        } catch (Exception e) {
            send(exchange, "");
        }
    }

    private synchronized void write(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        try {
            posts.add(new JSONObject().put("IDX", posts.size() + 1).put("MTITLE", form.get("MTITLE"))
                    .put("MCONT", form.get("MCONT")).put("MINSERTUSER", form.get("MINSERTUSER"))
                    .put("MINSERTDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            send(exchange, "{\"result\":\"SUCCESS\"}");
        } catch (Exception e) {
            send(exchange, "{\"result\":\"FAIL\"}");
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 1;
        }
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
