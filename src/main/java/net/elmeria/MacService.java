/*
 * Signs and checks message text with HMAC-SHA1 keyed by the configuration's passphrase, encoding
 * key and text as ISO-8859-1 and producing uppercase hexadecimal.
 */
package net.elmeria;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public final class MacService
{
    private MacService()
    {
    }

    public static String calculateMac(final String json, final Configuration config)
    {
        try
        {
            final Mac mac = Mac.getInstance("HmacSHA1");
            final SecretKeySpec secretKey = new SecretKeySpec(config.getPassphrase().getBytes("ISO-8859-1"), "HmacSHA1");

            mac.init(secretKey);

            final byte[] macBytes = mac.doFinal(json.getBytes("ISO-8859-1"));

            return new String(Hex.encodeHex(macBytes, false));
        }
        catch (final Exception e)
        {
            // Any failure, such as a missing algorithm, unsupported charset or unusable key,
            // surfaces as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public static void verifyMac(final String responseContent, final Configuration config, final String providedMac)
            throws BadMacException
    {
        final String calculatedMac = MacService.calculateMac(responseContent, config);

        // Case-insensitive, so a lowercase provided MAC matches the uppercase one calculated; a
        // null providedMac never matches.
        if (!calculatedMac.equalsIgnoreCase(providedMac))
        {
            throw new BadMacException(providedMac, calculatedMac, responseContent);
        }
    }
}
