/*
 * Builds an approved purchase result around the caller's AUD amount, POS reference, table and
 * operator, with fixed card, response and exchange-rate values, and posts it as JSON to the
 * configured transaction-result URL. The JSON string is produced once, MACed by MacService and
 * sent as the body, so the MAC header covers exactly the text sent. The POST goes through
 * RequestAndResponseLoggingAspect's around advice: execute packs its state into a
 * DccRequestClosure, whose run method reaches performRequest and HttpClient.execute. Any status
 * other than 200 ends in UnsuccessfulRequestException.
 */
package net.elmeria;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class DccTransactionCommand
{
    private final Configuration config;
    private final String amountInAUD;
    private final String posReference;
    private final String tableNumber;
    private final String operatorId;
    /**
     * Built once in the static block and shared by every instance; each execute binds it to its
     * own call with Factory.makeJP.
     */
    private static JoinPoint.StaticPart executeCallJoinPoint;

    static
    {
        // Static description of the HttpClient.execute call that is routed through the logging aspect
        final Factory factory = new Factory("DccTransactionCommand.java", DccTransactionCommand.class);
        executeCallJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "execute", "org.apache.http.client.HttpClient",
                        "org.apache.http.client.methods.HttpUriRequest:org.apache.http.protocol.HttpContext", "arg0:arg1",
                        "java.io.IOException:org.apache.http.client.ClientProtocolException", "org.apache.http.HttpResponse"),
                93);
    }

    public DccTransactionCommand(
            final Configuration config,
            final String amountInAUD,
            final String posReference,
            final String tableNumber,
            final String operatorId)
    {
        this.config = config;
        this.amountInAUD = amountInAUD;
        this.posReference = posReference;
        this.tableNumber = tableNumber;
        this.operatorId = operatorId;
    }

    /**
     * Besides UnsuccessfulRequestException, BigDecimal throws NumberFormatException if amountInAUD
     * is not a decimal string, and anything thrown through the aspect is rethrown unchanged.
     */
    public void execute()
            throws UnsuccessfulRequestException,
                   IOException,
                   JSONException
    {
        final String elidedPan = "XXXXXXXXXXXX9999";
        // nextInt(999999) yields 0 to 999998, so the reference is a decimal string from 1 to
        // 999999, drawn from a new Random each call, and repeats across calls are possible.
        final String transactionReference = Integer.toString(new Random().nextInt(999999) + 1);
        // Local time is taken in the Australia/Sydney zone, so this timestamp carries that zone's
        // offset, while transmission-date-time below uses UTC.
        final DateTime terminalTransactionDateTime = new DateTime().withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Australia/Sydney")));
        final String responseMessage = "APPROVED";
        final String responseCode = "00";
        final String cardType = "Visa";
        final String transactionCurrency = "USD";
        final String exchangeRate = "1.07";
        final BigDecimal dccBaseAmount = new BigDecimal(amountInAUD);
        final BigDecimal dccExchangeRate = new BigDecimal(exchangeRate);
        // Rounds to cents half-up: an amountInAUD of 12.345 gives 12.345 × 1.07 = 13.20915, stored
        // as 13.21; 10.00 gives 10.7000, stored as 10.70.
        final BigDecimal dccUsdAmount = dccBaseAmount.multiply(dccExchangeRate).setScale(2, RoundingMode.HALF_UP);
        final String amountInUSD = dccUsdAmount.toPlainString();

        // org.json removes a key whose value is null, so a null table, POS reference, operator id,
        // mid or tid simply omits that key.
        final JSONObject transactionResult =
                new JSONObject()
                        .put("result", "APPROVED")
                        .put("table", tableNumber)
                        .put("approval-code", responseCode)
                        .put("mid", config.getMid())
                        .put("tid", config.getTid())
                        .put("pos-reference", posReference)
                        .put("issuer-action-code", "00")
                        .put("response-message", responseMessage)
                        .put("tip-amount", "0")
                        .put("base-amount", amountInAUD)
                        .put("base-currency", "AUD")
                        .put("card-currency", transactionCurrency)
                        .put("card-type", cardType)
                        .put("elided-pan", elidedPan)
                        .put("operator-id", operatorId)
                        .put("pan-length", "16")
                        .put("rrn", "899768062957")
                        .put("terminal-transaction-local-date-time", terminalTransactionDateTime.toString("yyyyMMddHHmmssZ"))
                        .put("transaction-reference", transactionReference)
                        .put("transaction-type", "purchase")
                        .put("transmission-date-time", new DateTime().withZone(DateTimeZone.UTC).toString("yyyyMMddHHmmssZ"))
                        .put("transaction-amount", amountInUSD)
                        .put("transaction-currency", transactionCurrency)
                        .put("exchange-rate", exchangeRate)
                        .put("receipt-block",
                                new ReceiptBlockBuilder(
                                        config.getTid(),
                                        elidedPan,
                                        cardType,
                                        amountInAUD,
                                        null,
                                        transactionReference,
                                        terminalTransactionDateTime,
                                        responseMessage,
                                        responseCode,
                                        tableNumber
                                )
                                        .withDccInfo(amountInUSD, exchangeRate)
                                        .build()
                        );

        final String json = transactionResult.toString();

        final HttpPost request = new HttpPost(config.getTransactionResultUrl());
        // ContentType.TEXT_PLAIN encodes with ISO-8859-1, the charset MacService hashes with, so
        // the signed bytes and the sent bytes agree.
        final StringEntity transactionEntity = new StringEntity(json, ContentType.TEXT_PLAIN);
        request.setHeader(new BasicHeader("x-tyro-mac", MacService.calculateMac(json, config)));
        request.setEntity(transactionEntity);
        final CloseableHttpClient client = HttpClientBuilder.create().build();
        // The context carries basic-auth credentials only if the Configuration has both username
        // and password at this moment.
        final HttpContext context = HttpContextFactory.newContext(config);

        // The request is executed through the logging aspect's around advice
        final JoinPoint joinPoint = Factory.makeJP(executeCallJoinPoint, this, client, request, context);
        final RequestAndResponseLoggingAspect aspect = RequestAndResponseLoggingAspect.aspectOf();
        // Slot order must match the casts in DccRequestClosure.run: command, client, request,
        // context, join point; any other order fails there with ClassCastException.
        final Object[] closureState = new Object[] {this, client, request, context, joinPoint};
        final HttpResponse response;
        try
        {
            response = aspect.logRequestsAndResponses(new DccRequestClosure(closureState).linkClosureAndJoinPoint(4112), request);
        }
        catch (final Throwable thrown)
        {
            // The catch covers everything the advice can throw; sneakyThrow rethrows it unchanged,
            // so the original exception type reaches the caller.
            throw sneakyThrow(thrown);
        }
        final StatusLine status = response.getStatusLine();

        // Only status 200 counts as success; the reply body is never read or MAC-checked here,
        // unlike in DiagnosticsCommand.
        if (status.getStatusCode() != HttpStatus.SC_OK)
        {
            throw new UnsuccessfulRequestException(status, null);
        }
    }

    /**
     * Reached from DccRequestClosure.run; this is where the POST goes out, with the per-call
     * context so any basic-auth credentials apply.
     */
    static final HttpResponse performRequest(
            final DccTransactionCommand command,
            final HttpClient client,
            final HttpUriRequest request,
            final HttpContext context,
            final JoinPoint joinPoint)
            throws ClientProtocolException,
                   IOException
    {
        return client.execute(request, context);
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so checked throwables escape
        // undeclared; the RuntimeException return type lets callers write throw sneakyThrow(...)
        // so the compiler sees the branch end.
        throw (T) thrown;
    }
}
