/*
 * Sends a request switching one port between timer and manual mode and reports the outcome. The
 * reply carries only its status, so startData is empty, and getTimerSet echoes the requested port
 * and mode, not values read back from the device, alongside the response state.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.TimerSet;

import java.io.IOException;

public class PortSetMode extends ResponseParser {
	private int portId;
	private boolean timerMode; // true for timer mode, false for manual mode
	
	public PortSetMode (int newPortId, boolean newTimerMode, ContextPackage contextPackage) {
		super (contextPackage);
		portId = newPortId;
		timerMode = newTimerMode;	
	}
	
	public TimerSet getTimerSet () {
		return new TimerSet (portId, timerMode, getError().getResponseState(), getError().message,
				contextPackage);
	}

	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);
	}

	protected void startData (String wholeData) {
	}

	public String getRequest(RequestContext context) {
		return Request.getPortSetModeRequest(context.sessionId, portId, timerMode);
	}
}
