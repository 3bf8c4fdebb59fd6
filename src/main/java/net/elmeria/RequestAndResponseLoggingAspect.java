package net.elmeria;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Around advice on every HttpClient.execute call whose first argument is an HttpUriRequest, but
 * those in performRequest, which already run inside the advice. It logs the request line, MAC
 * header and body, then the response, to the "RequestsAndResponses" log.
 */
@Aspect
public class RequestAndResponseLoggingAspect {

	private static final Log LOG = LogFactory.getLog("RequestsAndResponses");
	private static final RequestAndResponseLoggingAspect INSTANCE = new RequestAndResponseLoggingAspect();

	/**
	 * The single instance, for the commands that run their request through the advice by hand.
	 */
	public static RequestAndResponseLoggingAspect aspectOf() {
		return INSTANCE;
	}

	@Around("call(org.apache.http.HttpResponse org.apache.http.client.HttpClient.execute(org.apache.http.client.methods.HttpUriRequest, ..)) && args(request, ..) && !withincode(static * net.elmeria.*.performRequest(..))")
	public HttpResponse logRequestsAndResponses(ProceedingJoinPoint pjp, HttpUriRequest request) throws Throwable {
		StringBuilder requestLog = new StringBuilder();
		requestLog.append("Request: ").append(request.getRequestLine());
		if (request.getFirstHeader("x-tyro-mac") != null) {
			requestLog.append("\n    ").append(request.getFirstHeader("x-tyro-mac"));
		}

		// The POST body is read before proceed(). It can still be sent only if the entity is
		// repeatable, as the StringEntity built in TransactionCommand is.
		if (HttpPost.class.isAssignableFrom(request.getClass())) {
			HttpPost postRequest = (HttpPost) request;
			HttpEntity requestEntity = postRequest.getEntity();
			if (requestEntity != null) {
				requestLog.append("\n    ").append("request content: ").append(EntityUtils.toString(requestEntity));
			}
		}
		LOG.info(requestLog.toString());

		// If execute throws, the request has already been logged but no response is logged.
		HttpResponse response = (HttpResponse) pjp.proceed();

		StringBuilder responseLog = new StringBuilder();
		responseLog.append("Response: ").append(response.getStatusLine());
		if (response.getFirstHeader("x-tyro-mac") != null) {
			responseLog.append("\n    ").append(response.getFirstHeader("x-tyro-mac"));
		}

		HttpEntity responseEntity = response.getEntity();
		String responseContent = EntityUtils.toString(responseEntity);
		// The entity is swapped for a copy only when the content is non-blank.
		if (StringUtils.isNotBlank(responseContent)) {
			responseLog.append("\n    ").append("response content: ").append(responseContent);
			// the content stream was consumed above, so put a fresh copy back for the caller, in
			// UTF-8 so that no character of the decoded content is lost
			response.setEntity(new StringEntity(responseContent, "UTF-8"));
		}
		LOG.info(responseLog.toString());

		return response;
	}
}
