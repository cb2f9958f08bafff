/*
 * Sends one on/off style command to a fixed set of outputs and reports the outcome. The response
 * body is not inspected: startTag ignores every element and endTag always returns true.
 * getOutletSetAll pairs the requested state with the response state and message taken from the
 * base class's getError().
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.EOutSetState;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetAll extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;	
	/**
	 * The requested state; it is used both to build the request and to fill the result object.
	 */
	private EOutSetState state;

	public SetAll(EOutSetState state, ContextPackage contextPackage) {
		super(contextPackage);
		this.state = state;
	}
	
	public OutletsSetAll getOutletSetAll() {
		return new OutletsSetAll(state.getOutletState(), getError().getResponseState(), getError().message, contextPackage);
	}	
	
	@Override
	public void parse(String hwAnswer) throws XmlPullParserException, IOException {		
		parseXML(hwAnswer);
	}


	@Override
	public String getRequest(RequestContext ctx) {
		// The target outputs are fixed inside XMLRequest.getSetAllRequest, so only the state
		// varies.
		return XMLRequest.getSetAllRequest(ctx.sessionId, state);
	}
	
	@Override
	protected void startDocument(XmlPullParser xpp) {}
	@Override
	protected void endDocument(XmlPullParser xpp) {}

	@Override
	protected void startTag(XmlPullParser xpp)
			throws XmlPullParserException, IOException {	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {	
		return true;
	}
}
