/*
 * Adds to RequestContext's session id the subscription and ack id that PushPoll.getRequest puts
 * into a poll request.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

import com.elsanor.netioid.netio4.xmlcommunicator.xml.RequestContext;

import java.io.Serializable;

public class PushRequestContext extends RequestContext implements Serializable
{
	private static final long serialVersionUID 	= 1L;
	
	public String subscription;

	public int ackId;
}
