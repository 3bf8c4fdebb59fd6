/*
 * Creates a new HttpClient context for each request from a Configuration; without complete
 * basic-auth credentials the context is returned with no credentials provider.
 */
package net.elmeria;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

public final class HttpContextFactory
{
    private HttpContextFactory()
    {
    }

    public static HttpContext newContext(final Configuration configuration)
    {
        final HttpClientContext context = HttpClientContext.create();
        final UsernamePasswordCredentials credentials = configuration.getBasicAuthCredentials();

        if (credentials != null)
        {
            final BasicCredentialsProvider credentialsProvider =
                    new BasicCredentialsProvider();
            // AuthScope.ANY offers the credentials to any host, port and realm that challenges, so
            // one username and password serve every configured URL.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);

            context.setCredentialsProvider(credentialsProvider);
        }

        return context;
    }
}
