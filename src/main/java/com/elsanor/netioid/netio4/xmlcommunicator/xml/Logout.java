/*
 * Sends the logout request for the current session and reads only the reply's error element.
 * startTag ignores every delegated tag, and endTag always returns true, so the base parser goes
 * back to its result state at the first end tag after a delegated start tag.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Logout extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	public Logout(){
		super(null);
	}

	public Logout(ContextPackage contextPackage){
		super(contextPackage);
	}

	@Override
	public void parse(String responseText) throws XmlPullParserException, IOException {
		parseXML(responseText);
	}

	@Override
	public String getRequest(RequestContext context) {
		return XMLRequest.getLogoutRequest(context.sessionId);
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
