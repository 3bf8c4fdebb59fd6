/*
 * Holds the status line and optional body of a failed request; both status getters read the stored
 * line, so a null status line makes them throw NullPointerException.
 */
package net.elmeria;

import org.apache.http.StatusLine;

public class UnsuccessfulRequestException extends Exception {

	private final StatusLine statusLine;
	private final String content;


	public UnsuccessfulRequestException(StatusLine statusLine, String content) {
		this.statusLine = statusLine;
		this.content = content;
	}

	public int getStatusCode() {
		return statusLine.getStatusCode();
	}

	public String getStatusDescription() {
		return statusLine.getReasonPhrase();
	}

	public String getContent() {
		return content;
	}
}
