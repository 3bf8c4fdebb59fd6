/*
 * Closure passed to the logging aspect's around advice for DccTransactionCommand; run ignores its
 * args and casts the five state slots, in the order execute stores them, into a performRequest
 * call.
 */
package net.elmeria;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DccRequestClosure extends AroundClosure
{
    public DccRequestClosure(final Object[] state) {
        super(state);
    }

    @Override
    public Object run(final Object[] args) throws Throwable
    {
        return DccTransactionCommand.performRequest(
                (DccTransactionCommand) state[0],
                (HttpClient) state[1],
                (HttpUriRequest) state[2],
                (HttpContext) state[3],
                (JoinPoint) state[4]);
    }
}
