/*
 * Fetches the configured diagnostics URL with a GET and checks that the reply is authentic. As in
 * DccTransactionCommand, the HttpClient call goes through RequestAndResponseLoggingAspect's around
 * advice with a DiagnosticsRequestClosure, whose run method reaches performRequest. A non-200
 * status becomes an IOException; otherwise a body, when present, is read as text, its MAC
 * recomputed from the configured passphrase and compared with the MAC response header, a mismatch
 * raising BadMacException.
 */
package net.elmeria;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DiagnosticsCommand
{
    private final Configuration config;
    /**
     * Created once in the static block; each execute binds it to its own client, request and
     * context.
     */
    private static JoinPoint.StaticPart executeCallJoinPoint;

    static
    {
        // Static description of the HttpClient.execute call that is routed through the logging aspect
        final Factory factory = new Factory("DiagnosticsCommand.java", DiagnosticsCommand.class);
        executeCallJoinPoint = factory.makeSJP("method-call",
                factory.makeMethodSig("601", "execute", "org.apache.http.client.HttpClient",
                        "org.apache.http.client.methods.HttpUriRequest:org.apache.http.protocol.HttpContext", "arg0:arg1",
                        "java.io.IOException:org.apache.http.client.ClientProtocolException", "org.apache.http.HttpResponse"),
                37);
    }

    public DiagnosticsCommand(final Configuration config)
    {
        this.config = config;
    }

    public void execute()
            throws IOException,
                   BadMacException
    {
        final CloseableHttpClient client = HttpClientBuilder.create().build();
        final HttpGet request = new HttpGet(config.getDiagnosticsUrl());
        // A new client and context per call; the context holds basic-auth credentials only if
        // Configuration has both parts set.
        final HttpContext context = HttpContextFactory.newContext(config);

        // The request is executed through the logging aspect's around advice
        final JoinPoint joinPoint = Factory.makeJP(executeCallJoinPoint, this, client, request, context);
        final RequestAndResponseLoggingAspect aspect = RequestAndResponseLoggingAspect.aspectOf();
        // Order must match the casts in DiagnosticsRequestClosure.run, or the cast there throws
        // ClassCastException.
        final Object[] closureState = new Object[] {this, client, request, context, joinPoint};
        final HttpResponse response;
        try
        {
            response = aspect.logRequestsAndResponses(new DiagnosticsRequestClosure(closureState).linkClosureAndJoinPoint(4112), request);
        }
        catch (final Throwable thrown)
        {
            // Rethrows whatever the advice threw without wrapping, which lets checked types pass
            // although only IOException and BadMacException are declared.
            throw sneakyThrow(thrown);
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            throw new IOException("Response not HTTP 200 OK: " + response.getStatusLine());
        }

        final HttpEntity responseEntity = response.getEntity();

        // A reply without an entity skips MAC verification entirely and execute returns normally.
        if (responseEntity != null)
        {
            // Consumes the entity stream, so responseContent is the only copy of the body after
            // this line.
            final String responseContent = EntityUtils.toString(responseEntity);
            final Header macHeader = response.getFirstHeader("x-tyro-mac");
            final String providedMac = macHeader.getValue();

            MacService.verifyMac(responseContent, config, providedMac);
        }
    }

    static final HttpResponse performRequest(
            final DiagnosticsCommand command,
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
        throw (T) thrown;
    }
}
