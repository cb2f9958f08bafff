/*
 * Sends a request setting one port to off, on or interrupt and reports the result as an OutletSet.
 * The reply carries only its status, so startData does nothing; the reported state is the
 * requested one converted to EOutletState, paired with the response state and message.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.EPortStatus;

import java.io.IOException;

public class PortSetState extends ResponseParser {
	private int port;
	private EPortStatus state;
	
	/**
	 * Used when no context package needs to travel with the result; contextPackage is then null.
	 */
	public PortSetState (int newPort, EPortStatus newState) {
		super (null);
		init (newPort, newState);
	}	

	public PortSetState (int newPort, EPortStatus newState, ContextPackage newContextPackage) {
		super (newContextPackage);
		init (newPort, newState);
	}
	
	public OutletSet getOutletSet () {
		return new OutletSet (port, state.getOutletState(), getError().getResponseState()
		, getError().message, contextPackage
			);		
	}
	
	private void init (int newPort, EPortStatus newState) {
		port = newPort;
		state = newState;
	}

	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);		
	}

	protected void startData (String wholeData) {
	}

	public String getRequest(RequestContext context) {
		return Request.getPortSetRequest(context.sessionId, port, state);
	}
}
