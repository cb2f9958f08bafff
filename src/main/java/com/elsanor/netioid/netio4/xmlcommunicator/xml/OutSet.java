/*
 * Requests a switch or a reset of one outlet and reports the outcome as an OutletSet. Only the
 * reply's error element is read, through parseXML; the tag hooks ignore delegated content.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.EOutSetState;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutSet extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Zero-based outlet index; getRequest sends outletId+1, so 0 addresses outlet 1 on the device.
	 */
	private Integer outletId;
	
	private EOutSetState state;

	public OutSet(Integer outletId, EOutSetState state, ContextPackage contextPackage){
		super(contextPackage);
		this.outletId = outletId;
		this.state = state;
	}

	public OutletSet getOutletSet() {
		// The reported outlet state is the requested one, not one read from the reply.
		return new OutletSet(outletId, state.getOutletState(), getError().getResponseState(), getError().message, contextPackage);
	}
	
	@Override
	public void parse(String responseText) throws XmlPullParserException, IOException {
		parseXML(responseText);
	}

	@Override
	public String getRequest(RequestContext context) {
		// RESETTING uses the separate reset request; every other state goes into the set request.
		return (
			state == EOutSetState.RESETTING ?
			XMLRequest.getResetOutRequest(context.sessionId, outletId+1) :
			XMLRequest.getSetOutRequest(context.sessionId, outletId+1, state));
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {
	}
	
	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	@Override
	protected void startTag(XmlPullParser xpp)throws XmlPullParserException, IOException {
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		return true;
	}
}
