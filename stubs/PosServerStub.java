/*
 * Stand-in for the merchant's POS server, for trying the simulator on this machine; it is not the
 * real server. It reads the simulator's properties file and its open sales from
 * stubs/open-sales.json, listens on the three POS URLs, signs its answers with the same HMAC as
 * MacService and closes the open sale that an approved result names.
 *
 * Start from the repository root, with the simulator's jar (for org.json) on the class path:
 *   java -cp target/terminal-message-simulator.jar stubs/PosServerStub.java
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosServerStub {

    private static Properties props;
    private static JSONObject data;

    public static void main(String[] args) throws Exception {
        props = new Properties();
        try (FileInputStream in = new FileInputStream("tyro_mobile_integration_simulator.properties")) {
            props.load(in);
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/open-sales.json")), StandardCharsets.ISO_8859_1));

        Map<String, HttpServer> servers = new HashMap<>();
        // One thread for all servers, so the open sales are never changed by two requests at once
        ExecutorService executor = Executors.newSingleThreadExecutor();
        listen(servers, executor, "pos.diagnostics.url", PosServerStub::diagnostics);
        listen(servers, executor, "pos.open.sales.url", PosServerStub::openSales);
        listen(servers, executor, "pos.transaction.result.url", PosServerStub::transactionResult);
        for (HttpServer server : servers.values()) {
            server.start();
        }
        System.out.println("POS server stand-in listening on " + servers.keySet());
    }

    private static void listen(Map<String, HttpServer> servers, ExecutorService executor, String urlKey, HttpHandler handler) throws IOException {
        URI url = URI.create(props.getProperty(urlKey).trim());
        String address = url.getHost() + ":" + url.getPort();
        HttpServer server = servers.get(address);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            server.setExecutor(executor);
            servers.put(address, server);
        }
        // As in the simulator: used untrimmed, and only when both are set
        final String username = props.getProperty("http.basic.username", "");
        final String password = props.getProperty("http.basic.password", "");
        com.sun.net.httpserver.HttpContext context = server.createContext(url.getPath(), handler);
        if (!username.isBlank() && !password.isBlank()) {
            context.setAuthenticator(new BasicAuthenticator("POS") {
                @Override
                public boolean checkCredentials(String user, String pass) {
                    return username.equals(user) && password.equals(pass);
                }
            });
        }
    }

    private static void diagnostics(HttpExchange exchange) throws IOException {
        send(exchange, 200, "POS server is up", true);
    }

    private static void openSales(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", "UTF-8"));
        }
        String table = query.getOrDefault("table", "");
        JSONObject tables = data.getJSONObject("tables");
        if (!isOwnTerminal(query.get("mid"), query.get("tid"))) {
            send(exchange, 403, "", false);
        } else if (!data.getJSONArray("operators").toList().contains(query.get("operatorId"))) {
            send(exchange, 401, "", false);
        } else if (!table.isEmpty() && !tables.has(table)) {
            send(exchange, 400, "", false);
        } else if (!table.isEmpty() && tables.getJSONObject(table).optBoolean("unavailable")) {
            send(exchange, 412, tables.getJSONObject(table).optString("message"), false);
        } else {
            JSONArray openSales = new JSONArray();
            for (Object sale : data.getJSONArray("open-sales")) {
                if (table.isEmpty() || table.equals(((JSONObject) sale).optString("table"))) {
                    openSales.put(sale);
                }
            }
            JSONObject body = new JSONObject().put("always-return-outcome", "true").put("open-sales", openSales);
            send(exchange, 200, body.toString(), true);
        }
    }

    private static void transactionResult(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!mac(body).equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-tyro-mac"))) {
            send(exchange, 403, "", false);
            return;
        }
        JSONObject result = new JSONObject(body);
        String posReference = result.optString("pos-reference");
        if (!isOwnTerminal(result.optString("mid"), result.optString("tid"))) {
            send(exchange, 403, "", false);
            return;
        }
        if ("APPROVED".equals(result.optString("result"))) {
            for (Iterator<Object> sales = data.getJSONArray("open-sales").iterator(); sales.hasNext(); ) {
                if (posReference.equals(((JSONObject) sales.next()).optString("pos-reference"))) {
                    sales.remove();
                }
            }
        } else if (!"CANCELLED".equals(result.optString("result"))) {
            send(exchange, 400, "", false);
            return;
        }
        System.out.printf("Accepted %s result: POS reference %s, amount %s %s, table %s, operator %s%n", result.optString("result"), posReference,
                result.optString("transaction-currency"), result.optString("transaction-amount"), result.optString("table"), result.optString("operator-id"));
        send(exchange, 200, "", false);
    }

    private static boolean isOwnTerminal(String mid, String tid) {
        return props.getProperty("tyro.merchant.id").trim().equals(mid) && props.getProperty("tyro.terminal.id").trim().equals(tid);
    }

    private static void send(HttpExchange exchange, int status, String body, boolean signed) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        if (signed) {
            exchange.getResponseHeaders().set("x-tyro-mac", mac(body));
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Uppercase hex HMAC-SHA1 of the body, keyed with the passphrase, both as ISO-8859-1
    private static String mac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(props.getProperty("message.authentication.passphrase").trim().getBytes(StandardCharsets.ISO_8859_1), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
