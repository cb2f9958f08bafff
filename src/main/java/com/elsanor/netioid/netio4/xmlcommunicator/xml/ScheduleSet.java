/*
 * Sends a request to turn one outlet's schedule on or off and reports the outcome as a TimerSet.
 * Only the reply's error element is read, through parseXML; the tag hooks do nothing with
 * delegated content.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.TimerSet;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleSet extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Zero-based outlet index; getRequest sends outletId+1, so 0 addresses outlet 1 on the device.
	 */
	private Integer outletId;
	
	private boolean enabled;

	public ScheduleSet(Integer outletId, boolean enabled, ContextPackage contextPackage){
		super(contextPackage);
		this.outletId = outletId;
		this.enabled = enabled;
	}

	public TimerSet getTimerSet() {
		// The enabled flag reported is the requested one; the reply supplies only the response
		// state and the message.
		return new TimerSet(outletId, enabled, getError().getResponseState(), getError().message, contextPackage);
	}
	
	@Override
	public void parse(String responseText) throws XmlPullParserException, IOException {
		parseXML(responseText);
	}

	@Override
	public String getRequest(RequestContext context) {
		return XMLRequest.getScheduleSetRequest(context.sessionId, outletId+1, enabled);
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
