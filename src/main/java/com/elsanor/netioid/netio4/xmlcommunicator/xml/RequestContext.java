/*
 * Holds the session id that request builders put into each request; isReady tells whether one has
 * been set.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import java.io.Serializable;

public class RequestContext implements Serializable{
	private static final long serialVersionUID = 1L;

	public static final String REQUEST_CONTEXT = "request_context";

	public String sessionId = null;

	public RequestContext(){
	}

	public boolean isReady(){
		return (sessionId!=null);
	}
}
