/*
 * JUnit creates a new instance for each test method, so each test gets its own TestPosServer from
 * the constructor, and stopServer closes it afterwards. The server is set up to answer diagnostics
 * with "up" and operator "op" with one open sale. The tests call execute() on the command classes
 * directly and check three things: the records logged under RequestsAndResponses, the exceptions
 * thrown on a wrong MAC or a non-200 status, and the open sales returned. pos.config carries
 * merchant m1, terminal t1 and the server's three URLs into every command.
 */
package net.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the commands through their execute(), as woven by the build, against a test POS server.
 */
public class CommandsTest {

    /**
     * The handler added in the logging test only sees records logged under this exact logger name.
     */
    private static final Logger LOG = Logger.getLogger("RequestsAndResponses");

    private final TestPosServer pos;

    public CommandsTest() throws IOException {
        pos = new TestPosServer(true);
        pos.answer("/diagnostics", 200, "up", null);
        // Sale R1 of 1250 cents, with always-return-outcome set because this server's config asks
        // for it; the transaction tests below refer to R1.
        pos.answer("op", 200, "{\"always-return-outcome\":\"true\",\"open-sales\":[{\"pos-reference\":\"R1\",\"amount\":1250}]}", null);
    }

    @After
    public void stopServer() {
        pos.close();
    }

    @Test
    public void everyRequestKindIsLoggedOnce() throws Throwable {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        LOG.addHandler(handler);
        // The order of these four calls fixes the order of the expected array below, with one
        // request record and one response record per call.
        try {
            new DiagnosticsCommand(pos.config).execute();
            new OpenSalesCommand(pos.config, "op", "").execute();
            new TransactionCommand(pos.config, "20.00", "", "R1", "7", "op", true, true).execute();
            new DccTransactionCommand(pos.config, "20.00", "R1", "7", "op").execute();
        } finally {
            LOG.removeHandler(handler);
        }
        // An empty table argument adds no table parameter, so mid and tid from the config follow
        // operatorId directly.
        String[] expected = {"Request: GET " + pos.config.getDiagnosticsUrl(), "Request: GET " + pos.config.getOpenSalesUrl() + "?operatorId=op&mid=m1&tid=t1",
                "Request: POST " + pos.config.getTransactionResultUrl(), "Request: POST " + pos.config.getTransactionResultUrl()};
        // 8 records come from 4 commands, each logging one request and one response.
        assertEquals(messages.toString(), 8, messages.size());
        for (int i = 0; i < 4; i++) {
            // Even indices are requests and odd indices are their responses, so expected[i] is
            // checked against record 2*i.
            assertTrue(messages.get(2 * i), messages.get(2 * i).startsWith(expected[i] + " HTTP/1.1"));
            // Response records list the X-tyro-mac header first, spelled this way. Request records
            // spell it x-tyro-mac, so each spelling is checked as it stands.
            assertTrue(messages.get(2 * i + 1), messages.get(2 * i + 1).startsWith("Response: HTTP/1.1 200 OK\n    X-tyro-mac: "));
        }
        // Record 4 is the TransactionCommand request, and requests.get(2) is the third request the
        // server received ({method, URI, MAC, body}), so the logged MAC and content must equal
        // what was actually sent.
        assertTrue(messages.get(4).contains("\n    x-tyro-mac: " + pos.requests.get(2)[2] + "\n    request content: " + pos.requests.get(2)[3]));
        // Record 3 is the response to open sales, whose body is logged unchanged as response
        // content.
        assertTrue(messages.get(3).endsWith("\n    response content: {\"always-return-outcome\":\"true\",\"open-sales\":[{\"pos-reference\":\"R1\",\"amount\":1250}]}"));
    }

    @Test
    public void diagnosticsChecksStatusAndMac() throws Exception {
        // The first call passes because answer signed "up" with the correct MAC.
        new DiagnosticsCommand(pos.config).execute();
        // Re-prime diagnostics with the fixed MAC "0000", which does not match the body; the
        // exception still carries the body "up".
        pos.answer("/diagnostics", 200, "up", "0000");
        try {
            new DiagnosticsCommand(pos.config).execute();
            fail();
        } catch (BadMacException e) {
            assertEquals("up", e.getPayload());
        }
        // An empty body makes the server send no content; the command reports the status line in
        // its IOException message.
        pos.answer("/diagnostics", 503, "", null);
        try {
            new DiagnosticsCommand(pos.config).execute();
            fail();
        } catch (IOException e) {
            assertEquals("Response not HTTP 200 OK: HTTP/1.1 503 Service Unavailable", e.getMessage());
        }
    }

    @Test
    public void openSalesLeaveTheFlagAloneWhenNotAskedForAndKeepTheirText() throws Exception {
        // A server whose config does not ask for always-return-outcome, answering without that
        // field, so the command must accept the body as it is.
        TestPosServer server = new TestPosServer(false);
        try {
            server.answer("op", 200, "{\"open-sales\":[{\"pos-reference\":\"R1\",\"amount\":5,\"display-text\":\"\u0421\u0442\u043e\u043b 7\"}]}", null);
            List<OpenSale> sales = new OpenSalesCommand(server.config, "op", "").execute();
            // 5 cents prints as $0.05, and the non-Latin display text must come back unchanged
            // after the server encodes it as UTF-8.
            assertEquals("POS reference: R1, amount: $0.05, display: \u0421\u0442\u043e\u043b 7", sales.get(0).toString());
        } finally {
            server.close();
        }
    }

    @Test
    public void usdTransactionFailsOnNon200() throws Exception {
        // Correctly signed results now get 500, which DccTransactionCommand reports through
        // UnsuccessfulRequestException.
        pos.resultStatus = 500;
        try {
            new DccTransactionCommand(pos.config, "20.00", "R1", "7", "op").execute();
            fail();
        } catch (UnsuccessfulRequestException e) {
            assertEquals(500, e.getStatusCode());
        }
    }

    @Test
    public void wrongMacIsReportedWhenTheServerAnswersOtherThan403() throws Throwable {
        // Results with a wrong MAC now get 200 instead of 403. The command expects 403, so it
        // reports both codes.
        pos.badMacStatus = 200;
        try {
            new TransactionCommand(pos.config, null, null, null, "7", "op", false, false).execute();
            fail();
        } catch (UnexpectedResponseToBadMac e) {
            assertEquals(200, e.getActualResponseCode());
            assertEquals(403, e.getExpectedResponseCode());
        }
    }
}
