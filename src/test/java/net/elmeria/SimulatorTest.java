/*
 * Each test runs the simulator's main class as a separate java process, using this JVM's class
 * path, in a temporary folder that also holds its properties file. It feeds menu choices on stdin,
 * then checks the captured stdout, the exit code and the requests recorded by TestPosServer.
 * pos.properties() points the simulator at this test's server. Input is a script of
 * newline-separated answers, usually ending in 7 (Exit) so the process stops. One case runs the
 * same main under /usr/bin/script so that it gets a pseudo-terminal instead of a pipe.
 */
package net.elmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;

/**
 * Runs the simulator's main in a child JVM, in a temporary working folder, with piped input.
 */
public class SimulatorTest {

    /**
     * The java launcher of the running JVM, so the child runs on the same Java installation.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String MAIN = "net.elmeria.MobileIntegrationTerminalMessageSimulator";
    /**
     * Amount 1250 prints as $12.50. Table 7 is what a transaction posts when its table prompt is
     * left blank.
     */
    private static final String SALES = "{\"always-return-outcome\":\"true\",\"open-sales\":[{\"pos-reference\":\"R1\",\"amount\":1250,\"table\":\"7\",\"display-text\":\"Two coffees\"}]}";

    /**
     * A new folder for every test, deleted afterwards; all run calls within one test share it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestPosServer pos;
    /**
     * Set by each run call and read by the test afterwards, so it always holds the latest run's
     * exit code.
     */
    private int exitCode;

    public SimulatorTest() throws IOException {
        pos = new TestPosServer(true);
        pos.answer("/diagnostics", 200, "up", null);
        pos.answer("op", 200, SALES, null);
    }

    @After
    public void stopServer() {
        pos.close();
    }

    /**
     * With settings null no file is written, so the file from an earlier run in the same test, if
     * any, stays in place. A non-empty command replaces the java command, and stderr is discarded.
     */
    private String run(String settings, String input, String... command) throws Exception {
        if (settings != null) {
            Files.write(new File(folder.getRoot(), "tyro_mobile_integration_simulator.properties").toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        }
        List<String> javaCommand = Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), MAIN);
        File output = folder.newFile();
        Process process = new ProcessBuilder(command.length > 0 ? Arrays.asList(command) : javaCommand)
                .directory(folder.getRoot()).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(output).start();
        // Closing stdin after the script lets the simulator reach end of input instead of blocking
        // for more.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.ISO_8859_1));
        }
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        // Kills the child if it timed out; after a normal exit it has no effect. The assertion
        // comes before exitValue, which would throw on a running process.
        process.destroyForcibly();
        assertTrue("the simulator did not exit", exited);
        exitCode = process.exitValue();
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * The index counts only POST requests, which are transaction results, in the order they were
     * sent; element 3 is the JSON body.
     */
    private JSONObject postedResult(int index) {
        return new JSONObject(pos.requests.stream().filter(r -> r[0].equals("POST")).toArray(String[][]::new)[index][3]);
    }

    @Test
    public void startStopsOnMissingFileOrBlankSetting() throws Exception {
        // No properties file exists in the fresh folder yet.
        assertTrue(run(null, "7\n").contains("Error loading tyro_mobile_integration_simulator.properties file - reason: "));
        assertEquals(1, exitCode);
        // A terminal id of a single space is rejected before the menu is shown.
        String output = run(pos.properties().replace("tyro.terminal.id=t1", "tyro.terminal.id= "), "7\n");
        assertTrue(output.contains("Could not read properties from file"));
        assertFalse(output.contains("Available actions"));
        assertEquals(1, exitCode);
    }

    @Test
    public void menuRunsThroughPipedInputAndThroughATerminal() throws Exception {
        // 9 is not a menu choice, 1 runs diagnostics and 7 exits.
        String output = run(pos.properties(), "9\n1\n7\n");
        assertTrue(output.startsWith("--------------------------------------------------\nTyro Mobile Integration Terminal Message Simulator"));
        assertTrue(output.contains("Enter action: \nInvalid command\n\nAvailable actions:"));
        assertTrue(output.contains("Sending diagnostics request... OK\n"));
        assertEquals(0, exitCode);
        // Input ends right after the invalid choice: the output stops at the next prompt and the
        // exit code is still 0.
        assertTrue(run(pos.properties(), "9\n").endsWith("  7 - Exit simulator\nEnter action: "));
        assertEquals(0, exitCode);

        // Skips the rest of the test where /usr/bin/script is not available.
        Assume.assumeTrue(new File("/usr/bin/script").canExecute());
        String command = String.join(" ", JAVA, "-cp", System.getProperty("java.class.path"), MAIN);
        // script runs the command quietly (-q) under a pseudo-terminal (-c), returns the child's
        // exit code (-e) and writes its typescript to /dev/null. The properties file from the
        // earlier runs is reused.
        output = run(null, "9\n7\n", "/usr/bin/script", "-qec", command, "/dev/null");
        // The terminal turns each newline into CR LF.
        assertTrue(output, output.contains("Invalid command\r\n\r\nAvailable actions:"));
        assertEquals(0, exitCode);
    }

    @Test
    public void openSalesPrintsSalesOrWhatWentWrong() throws Exception {
        // This operator id contains a space and an ampersand, to check query encoding. Each answer
        // below is keyed by the operator entered in the script.
        pos.answer("o k&", 200, SALES, null);
        pos.answer("u400", 400, "", null);
        pos.answer("u401", 401, "", null);
        // 120 characters, of which only the first 90 are expected to be printed after "Message
        // is:".
        pos.answer("long", 412, String.join("", java.util.Collections.nCopies(12, "0123456789")), null);
        pos.answer("none", 412, "", null);
        pos.answer("u500", 500, "", null);
        pos.answer("junk", 200, "not json", null);
        // Valid sales with the wrong MAC "0000".
        pos.answer("forged", 200, SALES, "0000");
        // A missing flag and a false flag each get their own message, because the properties set
        // always.return.outcome=true.
        pos.answer("noflag", 200, "{\"open-sales\":[]}", null);
        pos.answer("falseflag", 200, "{\"always-return-outcome\":\"false\",\"open-sales\":[]}", null);
        // Each 2 opens the open-sales action, followed by an operator and a table, where an empty
        // line means no table. The second request adds table 7 A.
        String output = run(pos.properties(), "2\no k&\n\n2\no k&\n7 A\n2\nu400\n\n2\nu401\n\n2\nlong\n\n2\nnone\n\n2\nu500\n\n2\njunk\n\n2\nforged\n\n2\nnoflag\n\n2\nfalseflag\n\n7\n");

        // The space is encoded as + and & as %26, and a given table goes between operatorId and
        // mid.
        assertEquals("/open-sales?operatorId=o+k%26&mid=m1&tid=t1", pos.requests.get(0)[1]);
        assertEquals("/open-sales?operatorId=o+k%26&table=7+A&mid=m1&tid=t1", pos.requests.get(1)[1]);
        assertTrue(output.contains("OK\nOpen sales for operator o k&:\n  - POS reference: R1, amount: $12.50, display: Two coffees\n"));
        assertTrue(output.contains("Open sales for operator o k& on table 7 A:\n"));
        // 400 is reported as an invalid table and 401 as an invalid operator.
        assertTrue(output.contains("Invalid table number\n"));
        assertTrue(output.contains("Invalid operator ID\n"));
        assertTrue(output.contains("with optional content.\nMessage is: " + String.join("", java.util.Collections.nCopies(9, "0123456789")) + "\n"));
        assertTrue(output.contains("Received 412 HTTP response (table is unavailable) with no optional content.\n"));
        assertTrue(output.contains("request...Failed\nServer returned status 500 - Internal Server Error\n"));
        assertTrue(output.contains("Received invalid response from POS server:\nnot json\n"));
        assertTrue(output.contains("MAC verification failed\n"));
        assertTrue(output.contains("Expected always-return-outcome in response from POS server.\n"));
        assertTrue(output.contains("Expected always-return-outcome in response from POS server to be true.\n"));
    }

    @Test
    public void audTransactionPostsToAListedSale() throws Exception {
        // Three transactions: 3 then 1 chooses AUD, followed by operator, POS reference, table,
        // amount and tip. R9 is not among the open sales. In the second run abc and 7.5 are asked
        // for again, $20 is taken as 20.00, x is refused as a tip and 5.50 is accepted. The third
        // run gives table 8, amount 12 and no tip.
        String output = run(pos.properties(), "3\n1\nop\nR9\n\n20\n\n" + "3\n1\nop\nR1\n\nabc\n7.5\n$20\nx\n5.50\n" + "3\n1\nop\nR1\n8\n12\n\n7\n");

        assertTrue(output.contains("Failed\nReason - Invalid or no open sales returned with POS reference: R9\n"));
        // The prompt counts (5 amount and 4 tip prompts) prove which inputs were refused; the R9
        // run also reached the prompts.
        assertEquals(5, output.split("Enter amount in dollars: ", -1).length - 1);
        assertEquals(4, output.split("Enter tip in dollars", -1).length - 1);
        assertTrue(output.contains("OK\nPosted transaction amount $20.00 to open sale R1\n"));

        JSONObject withTip = postedResult(0);
        // Request 2 is the first POST, after two open-sales GETs, and carries the correct MAC.
        assertEquals(MacService.calculateMac(pos.requests.get(2)[3], pos.config), pos.requests.get(2)[2]);
        assertEquals("APPROVED", withTip.getString("result"));
        assertEquals("7", withTip.getString("table"));
        assertEquals("20.00", withTip.getString("base-amount"));
        assertEquals("5.50", withTip.getString("tip-amount"));
        // 20.00 base plus 5.50 tip gives 25.50.
        assertEquals("25.50", withTip.getString("transaction-amount"));
        // %n is the platform line separator, which is what the receipt block is expected to use.
        assertTrue(withTip.getString("receipt-block").contains(String.format("Tip         AUD       $5.50%n                 ----------%nTotal       AUD      $25.50%n")));

        JSONObject withoutTip = postedResult(1);
        assertEquals("8", withoutTip.getString("table"));
        assertEquals("12.00", withoutTip.getString("transaction-amount"));
        assertEquals("100123", withoutTip.getString("tip-completion-reference"));
        assertFalse(withoutTip.has("tip-amount"));
        assertFalse(withoutTip.getString("receipt-block").contains("Total"));
    }

    @Test
    public void usdTransactionPostsTheConvertedAmount() throws Exception {
        // 3 then 2 chooses USD; there is no tip prompt, so 1.50 is the amount and 7 exits.
        String output = run(pos.properties(), "3\n2\nop\nR1\n\n1.50\n7\n");

        // Prompts run together because piped input is not echoed.
        assertTrue(output.contains("Enter AUD amount in dollars: Sending open sales request... Posting transaction amount... OK\n"));
        JSONObject result = postedResult(0);
        assertEquals(MacService.calculateMac(pos.lastRequest()[3], pos.config), pos.lastRequest()[2]);
        assertEquals("1.50", result.getString("base-amount"));
        // 1.50 AUD at 1.07 is 1.605, posted as 1.61.
        assertEquals("1.61", result.getString("transaction-amount"));
        assertEquals("USD", result.getString("transaction-currency"));
        // Each receipt line is 28 characters wide, with its text centred.
        assertTrue(result.getString("receipt-block").contains("     Transaction amount     \n          USD 1.61          \n"
                + "       Exchange rate        \n      1 AUD = 1.07 USD      \n"));
    }

    @Test
    public void cancelPostsACancelledResult() throws Exception {
        // 4 chooses cancel, followed by operator op and table 12.
        String output = run(pos.properties(), "4\nop\n12\n7\n");

        assertTrue(output.contains("Posting cancel ... OK\nPosted cancel for operator op and table 12"));
        JSONObject result = new JSONObject(pos.lastRequest()[3]);
        assertEquals("CANCELLED", result.getString("result"));
        assertEquals("12", result.getString("table"));
        assertEquals("op", result.getString("operator-id"));
    }

    @Test
    public void wrongMacModeExpects403UntilSwitchedBack() throws Exception {
        // 5 switches to wrong MAC mode. A cancel and a transaction follow, then 6 switches back
        // and a second cancel runs.
        String output = run(pos.properties(), "5\n4\nop\n12\n3\n1\nop\nR1\n\n20\n\n6\n4\nop\n12\n7\n");

        // Split gives 3 parts, so the cancel message appears exactly twice: both the wrong-MAC
        // cancel (answered 403) and the normal cancel count as OK.
        assertEquals(3, output.split("Posting cancel ... OK\nPosted cancel for operator op and table 12", -1).length);
        assertTrue(output.contains("Posting transaction amount... OK\nPosted transaction amount $20.00 to open sale R1\n"));
        // Request 0 is the first cancel, since a cancel sends no open-sales request first.
        assertNotEquals(MacService.calculateMac(pos.requests.get(0)[3], pos.config), pos.requests.get(0)[2]);
        assertEquals(MacService.calculateMac(pos.lastRequest()[3], pos.config), pos.lastRequest()[2]);
    }

    @Test
    public void basicAuthIsSentWhenBothUsernameAndPasswordAreSet() throws Exception {
        // The authenticator sits on the server's only context, so every path requires these
        // credentials.
        pos.context.setAuthenticator(new BasicAuthenticator("pos") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return username.equals("user") && password.equals("pass");
            }
        });
        assertTrue(run(pos.properties() + "http.basic.username=user\nhttp.basic.password=pass\n", "1\n7\n").contains("Sending diagnostics request... OK\n"));
        // Username alone sends no credentials, so the server answers 401.
        assertTrue(run(pos.properties() + "http.basic.username=user\n", "1\n7\n").contains("Failed\nReason: Response not HTTP 200 OK: HTTP/1.1 401 Unauthorized\n"));
    }
}
