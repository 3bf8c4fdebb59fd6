/*
 * Holds the settings the commands read: the mid and tid values, the passphrase MacService uses as
 * its HMAC key, the open-sales, transaction-result and diagnostics URLs, and an outcome flag, all
 * fixed at construction. Basic-auth credentials are the only mutable part and are added afterwards
 * through setBasicAuthCredentials; HttpContextFactory reads them each time it builds a request
 * context.
 */
package net.elmeria;

import org.apache.http.auth.UsernamePasswordCredentials;

public class Configuration
{
    private final String mid;
    private final String tid;
    private final String passphrase;
    private final String openSalesUrl;
    private final String transactionResultUrl;
    private final String diagnosticsUrl;
    /**
     * Not final: null until setBasicAuthCredentials runs, and replaced together with password on
     * each later call.
     */
    private       String username;
    private       String password;
    private final boolean alwaysReturnOutcome;

    public Configuration(
            final String mid,
            final String tid,
            final String passphrase,
            final String openSalesUrl,
            final String transactionResultUrl,
            final String diagnosticsUrl,
            final boolean alwaysReturnOutcome
    )
    {
        this.mid = mid;
        this.tid = tid;
        this.passphrase = passphrase;
        this.openSalesUrl = openSalesUrl;
        this.transactionResultUrl = transactionResultUrl;
        this.diagnosticsUrl = diagnosticsUrl;
        this.alwaysReturnOutcome = alwaysReturnOutcome;
    }

    public String getMid()
    {
        return mid;
    }

    public String getTid()
    {
        return tid;
    }

    public String getPassphrase()
    {
        return passphrase;
    }

    public String getOpenSalesUrl()
    {
        return openSalesUrl;
    }

    public String getTransactionResultUrl()
    {
        return transactionResultUrl;
    }

    public String getDiagnosticsUrl()
    {
        return diagnosticsUrl;
    }

    public void setBasicAuthCredentials(final String username, final String password)
    {
        this.username = username;
        this.password = password;
    }

    public UsernamePasswordCredentials getBasicAuthCredentials()
    {
        // Both parts must be set or null is returned, which makes HttpContextFactory skip
        // authentication; each call builds a new credentials object.
        if (username != null && password != null)
        {
            return new UsernamePasswordCredentials(username, password);
        }
        else
        {
            return null;
        }
    }

    public boolean alwaysReturnOutcome()
    {
        return alwaysReturnOutcome;
    }
}
