/*
 * Holds the session id that requests read; isReady turns true once a non-null id has been stored.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import java.io.Serializable;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static String REQUEST_CONTEXT = "request_context";
	public String sessionId;
	
	public RequestContext () {
		sessionId = null;
	}

	public boolean isReady () {
		return (sessionId != null);
	}
}
