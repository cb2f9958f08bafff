/*
 * Sends a request enabling or disabling one port's watchdog and reports the outcome as a
 * WatchdogSet. The reply carries only its status, so startData is empty; the reported flag is the
 * requested one, not read back from the device.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.WatchdogSet;

import java.io.IOException;

public class PortSetWatchdog extends ResponseParser {
	private int portId;
	private boolean isWatchdog;
	
	public PortSetWatchdog (int newPortId, boolean newIsWatchdog, ContextPackage newContextPackage) {
		super (newContextPackage);
		portId = newPortId;
		isWatchdog = newIsWatchdog;	
	}
	
	public WatchdogSet getWatchdogSet () {
		return new WatchdogSet (portId, isWatchdog, getError().getResponseState(), getError().message,
				contextPackage);
	}
	
	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);		
	}

	protected void startData (String wholeData) {
	}

	public String getRequest(RequestContext context) {
		return Request.getPortSetWatchdogRequest(context.sessionId, portId, isWatchdog);
	}
}
