package com.elsanor.netioid.netio;

/**
 * Utility class used to keep track of number of failed connection attempts.
 * This class is not state-aware and must be synchronized from outside.
 * 
 */
public class ConnectionFailureHolder {

	private static final int RETRIES = 2;

	private int count = 0;
	public String title;
	public String message;


	/**
	 * Increment the failure count.
	 */
	public void incFailures() {
		count++;
	}

	/**
	 * Informs whether connection attempt should be retried.
	 * @return Retry connection yes/no.
	 */
	public boolean isRetry() {
		// True only for counts 0 and 1, so at most two attempts are allowed. setFailed() jumps
		// straight to the limit.
		return count < RETRIES;
	}

	/**
	 * Sets connection as failed. All subsequent calls to isRetry() will 
	 * return false.
	 */
	public void setFailed() {
		count = RETRIES;
	}
}
