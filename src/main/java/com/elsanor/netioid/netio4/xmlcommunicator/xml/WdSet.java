/*
 * Switches the watchdog of one output on or off and reports the outcome. parse only runs the base
 * parser; no element is read, and endTag always returns true. getWatchdogSet returns the requested
 * outlet and flag together with the response state and message from getError().
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.WatchdogSet;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WdSet extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;	
	private Integer outletId;
	private boolean enabled;	

	public WdSet(Integer outletId, boolean enabled,  ContextPackage contextPackage) {
		super(contextPackage);
		this.outletId = outletId;
		this.enabled = enabled;		
	}	
	
	public WatchdogSet getWatchdogSet() {
		return new WatchdogSet(outletId, enabled, getError().getResponseState(), getError().message, contextPackage);
	}
	
	@Override
	public void parse(String hwAnswer) throws XmlPullParserException, IOException {		
		parseXML(hwAnswer);
	}

	@Override
	public String getRequest(RequestContext ctx) {
		// The request numbers outputs one higher than outletId, so outletId 0 is sent as do id 1.
		return XMLRequest.getWatchdogSetRequest(ctx.sessionId, this.outletId+1, this.enabled);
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
