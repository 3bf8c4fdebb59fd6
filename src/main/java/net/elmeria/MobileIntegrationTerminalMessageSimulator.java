/*
 * Runs an interactive console simulator: it loads and checks settings from a properties file,
 * builds one Configuration, then loops, reading a menu choice and running a command object against
 * the configured URLs. The commands are diagnostics, an open-sales lookup, posting a transaction
 * or a cancel, and switching the MAC flag. Each command's result or exception is turned into a
 * console message, and the menu is redrawn after it. The static useValidMac flag is the only state
 * kept across iterations; actions 5 and 6 set it, and the TransactionCommand posts read it. A
 * transaction post first runs an open-sales lookup, and it posts only when the entered POS
 * reference is among the returned sales.
 */
package net.elmeria;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import net.elmeria.console.Console;
import net.elmeria.console.IntellijConsole;
import net.elmeria.console.JavaIoConsole;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;

public class MobileIntegrationTerminalMessageSimulator {

    /**
     * Starts true. Only actions 5 and 6 change it, and only the TransactionCommand calls
     * (transaction option 1 and cancel) receive it. The diagnostics, open-sales and DCC commands
     * never see it.
     */
    private static boolean useValidMac = true;

    public static void main(String[] args) {
        // The console is chosen before anything is printed because all later output goes through
        // its writer and all input through its readLine.
        Console console = getConsole();
        PrintWriter consoleWriter = console.getWriter();

        showIntroduction(consoleWriter);

        Properties props = new Properties();
        // The file path is relative to the working directory; any load failure prints the reason
        // and ends the process with exit code 1.
        try {
            props.load(new FileInputStream("tyro_mobile_integration_simulator.properties"));
        } catch (IOException e) {
            consoleWriter.append("\nError loading tyro_mobile_integration_simulator.properties file - reason: ").append(e.getMessage()).append("\n");
            consoleWriter.flush();
            System.exit(1);
        }

        // StringUtils.trim returns null for a missing key, so a missing property shows up as blank
        // in the check below rather than failing here.
        String mid = StringUtils.trim(props.getProperty("tyro.merchant.id"));
        String tid = StringUtils.trim(props.getProperty("tyro.terminal.id"));
        String passPhrase = StringUtils.trim(props.getProperty("message.authentication.passphrase"));
        String openSalesUrl = StringUtils.trim(props.getProperty("pos.open.sales.url"));
        String transactionResultUrl = StringUtils.trim(props.getProperty("pos.transaction.result.url"));
        String diagnosticsUrl = StringUtils.trim(props.getProperty("pos.diagnostics.url"));
        String alwaysReturnOutcome = StringUtils.trim(props.getProperty("always.return.outcome"));

        // All seven settings must be present and non-blank after trimming; one missing or blank
        // value ends the process with exit code 1 before any request is sent.
        if (StringUtils.isBlank(mid) || StringUtils.isBlank(tid) || StringUtils.isBlank(passPhrase) || StringUtils.isBlank(openSalesUrl) || StringUtils.isBlank(transactionResultUrl) || StringUtils.isBlank(diagnosticsUrl) || StringUtils.isBlank(alwaysReturnOutcome)) {
            consoleWriter.append("\nCould not read properties from file - check that all properties in tyro_mobile_integration_simulator.properties file have valid values\n");
            consoleWriter.flush();
            System.exit(1);
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case; any other non-blank
        // value, such as "yes", passes the blank check above and silently becomes false.
        Configuration config = new Configuration(mid, tid, passPhrase, openSalesUrl, transactionResultUrl, diagnosticsUrl, Boolean.parseBoolean(alwaysReturnOutcome));
        // Basic-auth credentials are optional and are applied to the already built configuration
        // before the first request.
        readHttpBasicAuthCredentials(config, props);
        showActions(consoleWriter);

        // Runs until action 7 or the end of the input. Every branch falls through to the flush and
        // menu redraw at the bottom, including invalid input.
        while (true) {
            // A null read (end of input) is handled by the exit branch below, so piped input ends
            // the simulator cleanly once exhausted.
            String selectedCommand = console.readLine();
            consoleWriter.println();

            if ("1".equals(selectedCommand)) {
                try {
                    // The progress text is flushed before the blocking request so it shows while
                    // waiting; "OK" or "Failed" then completes the same line.
                    consoleWriter.write("Sending diagnostics request... ");
                    consoleWriter.flush();
                    new DiagnosticsCommand(config).execute();
                    consoleWriter.write("OK\n");
                } catch (BadMacException e) {
                    consoleWriter.write("MAC verification failed\n");
                } catch (IOException e) {
                    consoleWriter.write("Failed\n");
                    consoleWriter.append("Reason: ").append(e.getMessage()).append("\n");
                }
            } else if ("2".equals(selectedCommand)) {
                consoleWriter.append("Enter operator ID: ");
                consoleWriter.flush();
                String operatorId = console.readLine();
                consoleWriter.append("Enter table number (optional): ");
                consoleWriter.flush();
                // The table number may be left empty; the command then leaves it out of the query
                // and the output omits the "on table" part.
                String tableNumber = console.readLine();
                try {
                    consoleWriter.append("Sending open sales request...");
                    consoleWriter.flush();
                    List<OpenSale> openSales = new OpenSalesCommand(config, operatorId, tableNumber).execute();

                    consoleWriter.append("OK\n");
                    if (!openSales.isEmpty()) {
                        consoleWriter.append("Open sales for operator ").append(operatorId);
                        if (StringUtils.isNotBlank(tableNumber)) {
                            consoleWriter.append(" on table ").append(tableNumber);
                        }
                        consoleWriter.append(":\n");
                        for (OpenSale openSale : openSales) {
                            consoleWriter.append("  - ").append(openSale.toString()).append("\n");
                        }
                    } else {
                        consoleWriter.append("No open sales for operator ").append(operatorId);
                        if (StringUtils.isNotBlank(tableNumber)) {
                            consoleWriter.append(" on table ").append(tableNumber);
                        }
                        consoleWriter.append("\n");
                    }
                } catch (UnsuccessfulRequestException e) {
                    if (e.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                        consoleWriter.append("Invalid table number\n");
                    } else if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        consoleWriter.append("Invalid operator ID\n");
                    } else if (e.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {
                        // The command leaves the content null when the 412 body is empty or blank;
                        // otherwise it holds at most 90 characters of the body.
                        if (e.getContent() == null) {
                            consoleWriter.append("Received 412 HTTP response (table is unavailable) with no optional content.\n");
                        } else {
                            consoleWriter.append("Received 412 HTTP response (table is unavailable) with optional content.\n");
                            consoleWriter.append("Message is: " + e.getContent() + "\n");
                        }
                    } else {
                        consoleWriter.append(String.format("Failed%nServer returned status %s - %s%n", e.getStatusCode(), e.getStatusDescription()));
                    }
                } catch (BadResponseContentException e) {
                    consoleWriter.append("Received invalid response from POS server:\n").append(e.getResponseContent()).append("\n");
                } catch (BadMacException e) {
                    consoleWriter.append("MAC verification failed\n");
                } catch (AlwaysReturnOutcomeFlagException e) {
                    // receivedFlag separates a response that carried always-return-outcome with a
                    // value other than true (true here) from one that lacked the key (false).
                    if (e.receivedFlag()) {
                        consoleWriter.append("Expected always-return-outcome in response from POS server to be true.").append("\n");
                    } else {
                        consoleWriter.append("Expected always-return-outcome in response from POS server.").append("\n");
                    }
                } catch (Exception e) {
                    consoleWriter.append("Failed\n");
                    consoleWriter.append("Reason: ").append(e.getMessage()).append("\n");
                }
            } else if ("3".equals(selectedCommand)) {
                // An option other than "1" or "2" matches no branch, so nothing is sent and the
                // main menu is shown again.
                showTransactionActions(consoleWriter);
                String transactionOption = console.readLine();
                consoleWriter.println();
                if ("1".equals(transactionOption)) {
                    consoleWriter.append("Enter operator ID: ");
                    consoleWriter.flush();
                    String operatorId = console.readLine();
                    consoleWriter.append("Enter POS reference: ");
                    consoleWriter.flush();
                    String posReference = console.readLine();
                    consoleWriter.append("Enter table number (optional): ");
                    consoleWriter.flush();
                    String tableNumber = console.readLine();
                    String amount = null;
                    // Re-prompts until parseAmount accepts the text; a rejected entry prints
                    // nothing and just repeats the prompt. For example "12.5" is rejected, while
                    // "$12" is stored as "12.00".
                    while (amount == null) {
                        consoleWriter.append("Enter amount in dollars: ");
                        consoleWriter.flush();
                        try {
                            amount = parseAmount(console.readLine());
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    String tipAmount = null;
                    // Pressing Enter alone makes parseTipAmount return "", which is non-null and
                    // so ends the loop with no tip.
                    while (tipAmount == null) {
                        consoleWriter.append("Enter tip in dollars (hit Enter for none): ");
                        consoleWriter.flush();
                        try {
                            tipAmount = parseTipAmount(console.readLine());
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    try {
                        consoleWriter.append("Sending open sales request... ");
                        consoleWriter.flush();
                        // The lookup uses the entered table number, possibly blank, and a sale
                        // matches only when its POS reference equals the entered one exactly,
                        // including case.
                        List<OpenSale> openSales = new OpenSalesCommand(config, operatorId, tableNumber).execute();
                        boolean matchesPosReference = false;
                        for (OpenSale openSale : openSales) {
                            if (posReference.equals(openSale.getPosReference())) {
                                matchesPosReference = true;
                                // With no table entered, the matched sale's table is used for the
                                // post; because the lookup reads it with optString, it can itself
                                // be "".
                                if(tableNumber.isEmpty()){
                                    tableNumber = openSale.getTableNumber();
                                }
                                break;
                            }
                        }
                        // With no matching reference nothing is posted; the leading line break
                        // ends the open "Sending open sales request..." line.
                        if (!matchesPosReference) {
                            consoleWriter.append("\nFailed\n");
                            consoleWriter.append("Reason - ").append("Invalid or no open sales returned with POS reference: " + posReference);
                            if(!tableNumber.isEmpty()){
                                consoleWriter.append(" and table number: " + tableNumber);
                            }
                            consoleWriter.append("\n");
                        } else {
                            consoleWriter.append("Posting transaction amount... ");
                            consoleWriter.flush();
                            // The boolean true here sits where the cancel in action 4 passes false
                            // with a null amount, tip and reference; the last argument is the
                            // current MAC flag.
                            new TransactionCommand(config, amount, tipAmount, posReference, tableNumber, operatorId, true, useValidMac).execute();
                            consoleWriter.append("OK\n");
                            consoleWriter.append(String.format("Posted transaction amount $%s to open sale %s%n", amount, posReference));
                        }
                    } catch (UnsuccessfulRequestException e) {
                        // The leading %n ends whichever progress line is still open before the
                        // status is printed.
                        consoleWriter.append(String.format("%nFailed%nServer returned status %s - %s%n", e.getStatusCode(), e.getStatusDescription()));
                    } catch (UnexpectedResponseToBadMac e) {
                        // Reached when the server's status to a post with a deliberately invalid
                        // MAC differs from the expected status; both codes are printed.
                        failedDueToBadMac(consoleWriter, e);
                    } catch (Exception e) {
                        consoleWriter.append("Failed\n");
                        consoleWriter.append("Reason: ").append(e.getMessage()).append("\n");
                    }
                } else if ("2".equals(transactionOption)) {
                    // Same flow as option 1, except there is no tip prompt, no MAC flag and no
                    // separate handler for a bad-MAC response.
                    consoleWriter.append("Enter operator ID: ");
                    consoleWriter.flush();
                    String operatorId = console.readLine();
                    consoleWriter.append("Enter POS reference: ");
                    consoleWriter.flush();
                    String posReference = console.readLine();
                    consoleWriter.append("Enter table number (optional): ");
                    consoleWriter.flush();
                    String tableNumber = console.readLine();
                    String amount = null;
                    while (amount == null) {
                        consoleWriter.append("Enter AUD amount in dollars: ");
                        consoleWriter.flush();
                        try {
                            amount = parseAmount(console.readLine());
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    try {
                        consoleWriter.append("Sending open sales request... ");
                        consoleWriter.flush();
                        List<OpenSale> openSales = new OpenSalesCommand(config, operatorId, tableNumber).execute();
                        boolean matchesPosReference = false;
                        for (OpenSale openSale : openSales) {
                            if (posReference.equals(openSale.getPosReference())) {
                                matchesPosReference = true;
                                if(tableNumber.isEmpty()){
                                    tableNumber = openSale.getTableNumber();
                                }
                                break;
                            }
                        }
                        if (!matchesPosReference) {
                            consoleWriter.append("\nFailed\n");
                            consoleWriter.append("Reason - ").append("Invalid or no open sales returned with POS reference: " + posReference);
                            if(!tableNumber.isEmpty()){
                                consoleWriter.append(" and table number: " + tableNumber);
                            }
                            consoleWriter.append("\n");
                        } else {
                            consoleWriter.append("Posting transaction amount... ");
                            consoleWriter.flush();
                            // The DCC post gets the amount but no tip and no useValidMac, so
                            // actions 5 and 6 have no effect on it.
                            new DccTransactionCommand(config, amount, posReference, tableNumber, operatorId).execute();
                            consoleWriter.append("OK\n");
                            consoleWriter.append(String.format("Posted transaction amount $%s to open sale %s%n", amount, posReference));
                        }
                    } catch (UnsuccessfulRequestException e) {
                        consoleWriter.append(String.format("Failed%nServer returned status %s - %s%n", e.getStatusCode(), e.getStatusDescription()));
                    } catch (Exception e) {
                        consoleWriter.append("Failed\n");
                        consoleWriter.append("Reason: ").append(e.getMessage()).append("\n");
                    }
                }
            } else if ("4".equals(selectedCommand)) {
                // Unlike the other prompts, the table number here is not marked optional, yet an
                // empty entry is still sent unchanged.
                consoleWriter.append("Enter operator ID: ");
                consoleWriter.flush();
                String operatorId = console.readLine();
                consoleWriter.append("Enter table number: ");
                consoleWriter.flush();
                String tableNumber = console.readLine();
                consoleWriter.append("Posting cancel ... ");
                consoleWriter.flush();

                try {
                    // The cancel is posted directly, with no open-sales lookup first, so operator
                    // and table are sent without any matching against open sales.
                    new TransactionCommand(config, null, null, null, tableNumber, operatorId, false, useValidMac).execute();
                    consoleWriter.append("OK\n");
                    // No trailing newline is needed because the menu text redrawn after the loop
                    // body starts with one.
                    consoleWriter.append(String.format("Posted cancel for operator %s and table %s", operatorId, tableNumber));
                } catch (UnsuccessfulRequestException e) {
                    consoleWriter.append(String.format("Failed%nServer returned status %s - %s%n", e.getStatusCode(), e.getStatusDescription()));
                } catch (UnexpectedResponseToBadMac e) {
                    failedDueToBadMac(consoleWriter, e);
                } catch (Exception e) {
                    consoleWriter.append("Failed\n");
                    consoleWriter.append("Reason: ").append(e.getMessage()).append("\n");
                }
            } else if ("5".equals(selectedCommand)) {
                // The flag stays false until action 6, so every later transaction or cancel post
                // is built with an invalid MAC.
                useValidMac = false;
                consoleWriter.append("Using invalid MAC header for all future Update Table requests. Expecting HTTP Status 403 for all future Update Table response\n");
            } else if ("6".equals(selectedCommand)) {
                useValidMac = true;
                consoleWriter.append("Using valid MAC header for all future requests\n");
            } else if ("7".equals(selectedCommand) || selectedCommand == null) {
                // End of input (null) exits with code 0 just like choosing action 7.
                System.exit(0);
            } else {
                consoleWriter.append("Invalid command\n");
            }
            // Every branch, including invalid input and the empty transaction sub-menu, ends here
            // with a flush and the menu redrawn.
            consoleWriter.flush();
            showActions(consoleWriter);
        }
    }

    /**
     * Prints the expected and actual HTTP statuses from the exception on one line, followed by a
     * newline.
     */
    private static void failedDueToBadMac(PrintWriter consoleWriter, UnexpectedResponseToBadMac e) {
        consoleWriter.append("Failed\n");
        consoleWriter.append("Expected server to reject this transaction with HTTP Status " + e.getExpectedResponseCode()
                + ", as an invalid MAC was used in the request, but received HTTP Status "
                + e.getActualResponseCode());
        consoleWriter.append("\n");
    }

    /**
     * Unlike the required settings these values are not trimmed, and credentials are set only when
     * both are non-blank, so a username alone is ignored.
     */
    private static void readHttpBasicAuthCredentials(Configuration config, Properties props) {
        String username = props.getProperty("http.basic.username");
        String password = props.getProperty("http.basic.password");
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            config.setBasicAuthCredentials(username, password);
        }
    }

    private static Console getConsole() {
        // System.console() returns null when the JVM has no interactive console, for example when
        // standard input is redirected.
        java.io.Console console = System.console();
        if (console == null) {
            // IntelliJ does not provide a Console
            return new IntellijConsole();
        }
        return new JavaIoConsole(console);
    }

    private static void showIntroduction(PrintWriter consoleWriter) {
        String introduction = "--------------------------------------------------\n"
                + "Tyro Mobile Integration Terminal Message Simulator\n"
                + "--------------------------------------------------\n";
        consoleWriter.write(introduction);
        consoleWriter.flush();
    }

    private static void showActions(PrintWriter consoleWriter) {
        String commands = "\nAvailable actions:\n"
                + "  1 - Send diagnostics request\n"
                + "  2 - List open sales for operator\n"
                + "  3 - Post transaction amount to open sale\n"
                + "  4 - Post cancelled open sale request\n"
                + "  5 - Send invalid MAC for Update Table requests\n"
                + "  6 - Send valid MAC for all requests (default)\n"
                + "  7 - Exit simulator\n";
        consoleWriter.append(commands);
        consoleWriter.append("Enter action: ");
        consoleWriter.flush();
    }

    private static void showTransactionActions(PrintWriter consoleWriter) {
        // Has no leading blank line because the main loop has already printed one after reading
        // the choice.
        String commands = "Available actions:\n"
                + "  1 - AUD transaction\n"
                + "  2 - USD transaction (using dynamic currency conversion feature)\n";
        consoleWriter.append(commands);
        consoleWriter.append("Enter action: ");
        consoleWriter.flush();
    }

    /**
     * Blank input, meaning empty or only whitespace, means no tip and gives "" rather than null so
     * the caller's prompt loop ends; anything else must pass the same format rules as parseAmount.
     */
    private static String parseTipAmount(String s) {
        if(StringUtils.isNotBlank(s)) {
            return parseAmount(s);
        } else {
            return "";
        }
    }

    /**
     * Accepts an optional leading "$", one or more digits and, optionally, a dot with exactly two
     * digits. It returns digits with two decimals, so "$7" becomes "7.00" and "7.05" stays "7.05",
     * while "7.5" and "7." throw IllegalArgumentException.
     */
    private static String parseAmount(String s) {
        if (!s.matches("\\$?\\d+(\\.\\d{2})?")) {
            throw new IllegalArgumentException();
        }
        String amount = s;
        if (amount.startsWith("$")) {
            amount = amount.substring(1);
        }
        // Only whole-dollar input reaches this append, since the pattern allows no other decimal
        // form.
        if (!amount.contains(".")) {
            amount += ".00";
        }
        return amount;
    }
}
