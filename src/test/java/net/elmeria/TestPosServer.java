/*
 * Tests create one per instance and take its config to build commands, or properties() to write
 * the simulator's file. They prime replies with answer, then inspect requests. handle runs on the
 * HttpServer's own threads while the test thread changes answers and the two status fields, which
 * is why those fields are concurrent collections or volatile. The server always answers, using the
 * primed status, body and MAC for the key.
 */
package net.elmeria;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A POS server for the tests, on a free loopback port. It answers open-sales requests by operator
 * id and diagnostics by path as told, answers a transaction result with a wrong MAC with
 * badMacStatus and others with resultStatus, and keeps every request as {method, URI, MAC, body}.
 */
class TestPosServer implements AutoCloseable {

    final List<String[]> requests = new CopyOnWriteArrayList<>();
    final Configuration config;
    final HttpContext context;
    volatile int resultStatus = 200;
    volatile int badMacStatus = 403;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String url;

    TestPosServer(boolean alwaysReturnOutcome) throws IOException {
        // Port 0 makes the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at / receives every path; tests may set an authenticator on it.
        context = server.createContext("/", this::handle);
        server.start();
        // Built after start from the port actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        config = new Configuration("m1", "t1", "secret", url + "/open-sales", url + "/result", url + "/diagnostics", alwaysReturnOutcome);
    }

    /** Key: an operator id for open sales, else the path. A mac of null is the body's right MAC. */
    void answer(String key, int status, String body, String mac) {
        // MAC computation needs config, so answer works only after the constructor has finished.
        answers.put(key, new Object[] {status, body, mac == null ? MacService.calculateMac(body, config) : mac});
    }

    String properties() {
        // Mirrors config in the keys the simulator reads; tests append basic-auth lines after it.
        return "tyro.merchant.id=m1\ntyro.terminal.id=t1\nmessage.authentication.passphrase=secret\n"
                + "pos.open.sales.url=" + config.getOpenSalesUrl() + "\npos.transaction.result.url=" + config.getTransactionResultUrl()
                + "\npos.diagnostics.url=" + config.getDiagnosticsUrl() + "\nalways.return.outcome=true\n";
    }

    String[] lastRequest() {
        // Throws if no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the body is recorded byte for byte.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String mac = exchange.getRequestHeaders().getFirst("x-tyro-mac");
        String path = exchange.getRequestURI().getPath();
        // Recorded before the reply is chosen, so every request is kept, including those that fail
        // later.
        requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().toString(), mac, body});
        Object[] answer;
        if (path.equals("/result")) {
            // Results are judged only by their MAC and get an empty body and an empty MAC header.
            answer = new Object[] {MacService.calculateMac(body, config).equals(mac) ? resultStatus : badMacStatus, "", ""};
        } else if (path.equals("/open-sales")) {
            // The raw query keeps an encoded & inside the id, so "o+k%26" is matched whole and
            // then decoded to "o k&".
            Matcher operatorId = Pattern.compile("operatorId=([^&]*)").matcher(exchange.getRequestURI().getRawQuery());
            operatorId.find();
            answer = answers.get(URLDecoder.decode(operatorId.group(1), "UTF-8"));
        } else {
            // A key never passed to answer gives null here, and the exchange then fails with an
            // exception instead of sending a reply.
            answer = answers.get(path);
        }
        byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("x-tyro-mac", (String) answer[2]);
        // Length -1 tells HttpExchange there is no body.
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
