/*
 * Parses the reply to a push connect request and builds that request. parse sets the local state
 * and runs the shared parseXML loop, which passes the root push element to startTag. The
 * subscription attribute found there is kept for later poll requests, and getResponseResult wraps
 * the error that parseXML filled.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.widget.ContextPackageWidgetId;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushConnect extends PushResponseParser implements Serializable
{
	private static final long serialVersionUID 	= 1L;
    
	private enum ParserState
	{
		push
	}
	
	private ParserState state;
	
	private String subscription;
	
	public String getSubscription() {
		return subscription;
	}
	
	public ResponseResult getResponseResult() {
		return new ResponseResult(this.getError().getResponseState(), this.getError().message, null);
	}	
		
	public PushConnect(ContextPackage contextPackage)
	{
		super(contextPackage);
	}
	
	@Override
	public void parse(String response) throws XmlPullParserException, IOException 
	{
		state = ParserState.push;
		
		parseXML(response);
	}
	
	@Override
	public String getRequest(PushRequestContext pushRequestContext) {
		// A ContextPackageWidgetId package gets the request without the device/event/Input_update
		// category; a null or any other package gets the full filter.
		return (contextPackage == null || !(contextPackage instanceof ContextPackageWidgetId)) ? PushXMLRequest.getPushConnect(pushRequestContext.sessionId) : PushXMLRequest.getPushConnectNoConsumption(pushRequestContext.sessionId);
	}
		
	protected void startDocument(XmlPullParser xpp) 
	{
	}
	
	protected void endDocument(XmlPullParser xpp)
	{
	}
	
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		String name = xpp.getName();
		switch (state) 
		{
			case push:
				if (name.equals(PUSH)) 
					for (int i=0; i<xpp.getAttributeCount(); i++) 
						if (xpp.getAttributeName(i).equals(ATTR_SUBSCRIPTION))
						{
							// Only the first subscription attribute is kept, because the break
							// leaves the attribute loop.
							subscription = xpp.getAttributeValue(i);
							break;
						}
				break;
			
			default: break;
		}
	}
	
	/**
	 * The state never leaves push here, so this always returns true and each delegated child ends
	 * at its first end tag.
	 */
	protected boolean endTag(XmlPullParser xpp) 
	{
		// if true, the XML parser continues to parse another delegated communicator
		return state == ParserState.push;
	}		
}
