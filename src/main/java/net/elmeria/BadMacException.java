/*
 * Checked exception thrown by MacService.verifyMac when a recalculated MAC does not match the
 * provided one; it keeps both MAC strings and the payload they were compared over.
 */
package net.elmeria;

public class BadMacException extends Exception
{
    private final String providedMac;
    private final String calculatedMac;
    private final String payload;

    public BadMacException(final String providedMac, final String calculatedMac, final String payload)
    {
        this.providedMac = providedMac;
        this.calculatedMac = calculatedMac;
        this.payload = payload;
    }

    public String getProvidedMac()
    {
        return providedMac;
    }

    public String getCalculatedMac()
    {
        return calculatedMac;
    }

    public String getPayload()
    {
        return payload;
    }
}
