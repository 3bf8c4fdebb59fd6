/*
 * Reports the actual and expected statuses of a bad-MAC check; it extends Throwable, not
 * Exception, so catch (Exception) does not catch it.
 */
package net.elmeria;

public class UnexpectedResponseToBadMac extends Throwable {

	private final int actualResponseCode;
	private final int expectedResponseCode;

	public UnexpectedResponseToBadMac(int actualResponseCode, int expectedResponseCode) {
		this.actualResponseCode = actualResponseCode;
		this.expectedResponseCode = expectedResponseCode;
	}

	public int getExpectedResponseCode() {
		return expectedResponseCode;
	}

	public int getActualResponseCode() {
		return actualResponseCode;
	}
}
