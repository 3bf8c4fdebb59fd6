/*
 * Checked exception that carries one boolean flag, fixed at construction and read back through
 * receivedFlag().
 */
package net.elmeria;

public class AlwaysReturnOutcomeFlagException extends Exception
{
    private final boolean receivedFlag;

    public AlwaysReturnOutcomeFlagException(final boolean receivedFlag)
    {
        this.receivedFlag = receivedFlag;
    }

    public boolean receivedFlag()
    {
        return this.receivedFlag;
    }
}
