/*
 * Stand-in for the web registry that keeps each pedal's settings (the real server can't be had
 * here). A plain HTTP server on 127.0.0.1 that serves addSeriale.php, modSeriale.php and
 * seriali_vis_privato.php under /appPedalSprintBt/ whatever the host name is, keeps one record per
 * pedal (phone, mac, seriale, inc_pot_1, inc_pot_2, tipo) and answers from what it stored. The app
 * keeps its URLs: useAsProxy() points Java's http.proxyHost/http.proxyPort at this server.
 */
package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistryServer {

    private static final String[] FIELDS = {"phone", "mac", "seriale", "inc_pot_1", "inc_pot_2", "tipo"};

    private final HttpServer server;
    private final List<Map<String, String>> records = new ArrayList<>();

    public RegistryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appPedalSprintBt/", this::handle);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The stored record of that mac, or null. */
    public synchronized Map<String, String> record(String mac) {
        for (Map<String, String> r : records) {
            if (String.valueOf(mac).equals(r.get("mac"))) {
                return r;
            }
        }
        return null;
    }

    private synchronized String answer(String page, Map<String, String> query) {
        if (page.equals("addSeriale.php")) {
            Map<String, String> record = new LinkedHashMap<>();
            for (String field : FIELDS) {
                record.put(field, query.get(field));
            }
            records.remove(record(query.get("mac")));
            records.add(record);
            return "1";
        }
        if (page.equals("modSeriale.php")) {
            Map<String, String> record = record(query.get("mac"));
            if (record == null) {
                return "0";
            }
            record.put("inc_pot_1", query.get("inc_pot_1"));
            record.put("inc_pot_2", query.get("inc_pot_2"));
            return "1";
        }
        if (page.equals("seriali_vis_privato.php")) {
            StringBuilder json = new StringBuilder("[");
            for (Map<String, String> r : records) {
                if (String.valueOf(query.get("sn")).equals(r.get("seriale"))) {
                    json.append(json.length() > 1 ? ",{" : "{");
                    String comma = "";
                    for (Map.Entry<String, String> e : r.entrySet()) {
                        json.append(comma).append('"').append(e.getKey()).append("\":\"")
                                .append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\""))
                                .append('"');
                        comma = ",";
                    }
                    json.append('}');
                }
            }
            return json.append(']').toString();
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        String body = answer(path.substring(path.lastIndexOf('/') + 1), query);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
