package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lead server, which can't be had here: an HTTPS server answering the three calls
 * that CDVCallObserver makes, on the leads of a tab-separated data file (stubs/leads.tsv).
 * GET /rest/customers=c/.../c.tenant_id=/T/(/c.tel_1=/N/.../)/?key=K answers tenant T's leads with N
 * in tel_1 to tel_4; POST /rest/call_histories/?key=K keeps the posted history and answers its new
 * id; POST /api/crm-connector/sync answers 200 for a kept history id with its api_key. A key that
 * no tenant has is refused with 403.
 *
 * Start: java -cp target/test-classes:android-all.jar stubs.LeadServer [port] (see README.md).
 */
public class LeadServer {
    private final List<String[]> leads = new ArrayList<>();
    private final HttpsServer server;
    /** Kept call histories by id, each with the key it was posted with under "api_key". */
    private final Map<String, JSONObject> histories = new ConcurrentHashMap<>();
    private final List<String> syncedHistoryIds = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    public LeadServer(Path data, Path keyStore, int port) throws Exception {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isEmpty()) leads.add(Arrays.copyOf(line.split("\t", -1), 9));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public LeadServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The host to give setCDLAccessInfo. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public Map<String, JSONObject> histories() {
        return histories;
    }

    public List<String> syncedHistoryIds() {
        return syncedHistoryIds;
    }

    /** How many requests have come in. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String key = query != null && query.startsWith("key=") ? query.substring(4) : null;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/rest/customers=c/")) {
                String tenant = segmentAfter(path, "c.tenant_id=/");
                if (!tenantHasKey(tenant, key)) {
                    send(exchange, 403, "[]");
                    return;
                }
                String tel = segmentAfter(path, "c.tel_1=/");
                JSONArray found = new JSONArray();
                for (String[] lead : leads) {
                    if (lead[0].equals(tenant) && Arrays.asList(lead).subList(5, 9).contains(tel)) {
                        found.put(new JSONObject().put("customer_id", lead[2]).put("project_id", lead[3])
                                .put("customer_name", lead[4]));
                    }
                }
                send(exchange, 200, found.toString());
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/rest/call_histories/")) {
                if (!tenantHasKey(null, key)) {
                    send(exchange, 403, "[]");
                    return;
                }
                JSONObject history = new JSONObject(body(exchange)).put("api_key", key);
                String id = String.valueOf(histories.size() + 1);
                histories.put(id, history);
                send(exchange, 200, new JSONArray().put(id).toString());
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/crm-connector/sync")) {
                JSONObject request = new JSONObject(body(exchange));
                JSONObject history = histories.get(request.optString("call_history_id"));
                if (history == null) {
                    send(exchange, 404, "{}");
                } else if (!history.getString("api_key").equals(request.optString("api_key"))) {
                    send(exchange, 403, "{}");
                } else {
                    syncedHistoryIds.add(request.getString("call_history_id"));
                    send(exchange, 200, "{}");
                }
            } else {
                send(exchange, 404, "{}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{}");
        }
    }

    /** True when key belongs to that tenant, or with a null tenant, to any tenant. */
    private boolean tenantHasKey(String tenant, String key) {
        for (String[] lead : leads) {
            if ((tenant == null || lead[0].equals(tenant)) && lead[1].equals(key)) return true;
        }
        return false;
    }

    private static String segmentAfter(String path, String marker) {
        int start = path.indexOf(marker);
        if (start < 0) return "";
        start += marker.length();
        int end = path.indexOf('/', start);
        return end < 0 ? path.substring(start) : path.substring(start, end);
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        LeadServer server = new LeadServer(Paths.get("stubs/leads.tsv"), Paths.get("target/lead-server.p12"), port).start();
        System.out.println("Lead server stand-in at https://" + server.host());
    }
}
