/*
 * Checked exception that carries a response body string, set at construction and returned by
 * getResponseContent().
 */
package net.elmeria;

public class BadResponseContentException extends Exception
{
    private final String responseContent;

    public BadResponseContentException(final String responseContent)
    {
        this.responseContent = responseContent;
    }

    public String getResponseContent()
    {
        return responseContent;
    }
}
