/*
 * Closure handed to the logging aspect's around advice for DiagnosticsCommand; run ignores its
 * args and casts the five state slots, in the order execute stores them, into a performRequest
 * call that issues the GET.
 */
package net.elmeria;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class DiagnosticsRequestClosure extends AroundClosure
{
    public DiagnosticsRequestClosure(final Object[] state) {
        super(state);
    }

    @Override
    public Object run(final Object[] args) throws Throwable
    {
        return DiagnosticsCommand.performRequest(
                (DiagnosticsCommand) state[0],
                (HttpClient) state[1],
                (HttpUriRequest) state[2],
                (HttpContext) state[3],
                (JoinPoint) state[4]);
    }
}
