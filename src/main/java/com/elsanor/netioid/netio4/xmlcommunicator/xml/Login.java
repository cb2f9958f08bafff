/*
 * Builds the login request from the stored credentials and reads the session id from the reply. A
 * plain-text notice that the web interface moved to HTTPS is caught before any XML parsing;
 * otherwise parseXML passes the sessionID and permissions tags to startTag, and endTag tells it
 * when the permissions block has closed.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Login extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	private enum ParserState {
		result, permissions };

	private final String username;
	private final String password;
	private final String hostName;

	private String sessionId;

	private ParserState state;
	
	public Login(String username, String password, String hostName) {
		super(null);
		this.username = username;
		this.password = password;
		this.hostName = hostName;
		reset();
	}

	@Override
	public void parse(String responseText) throws XmlPullParserException, IOException {
		reset();
		// The notice is matched in the raw text, so such a reply never reaches parseXML; its code
		// maps to INVALID_OPERATION in getResponseState.
		if(responseText.contains("Web interface moved to HTTPS")){
			error.code = ErrorCode.movedToHttps.getCode();
			error.message = "Interface moved to HTTPS.";
		} else
			parseXML(responseText);
	}

	@Override
	public String getRequest(RequestContext context) {
		return XMLRequest.getLoginRequest(username, password, hostName);
	}

	public String getSessionId(){
		return sessionId;
	}

	/**
	 * Marks the login as still waiting; the pending code has no case in getResponseState, so it
	 * reports ERROR and isError returns true.
	 */
	public void setOperationPending() {
		error.code = ErrorCode.operationPending.getCode();
		error.message = "Login pending.";
	}

	private void reset() {
		// A reply without a sessionID element leaves an empty string here, not null.
		sessionId = "";
		state = ParserState.result;
	}
	
	@Override
	protected void startDocument(XmlPullParser xpp) {
	}
	
	@Override
	protected void endDocument(XmlPullParser xpp) {
	}

	@Override
	protected void startTag(XmlPullParser xpp)throws XmlPullParserException, IOException {
		String actName = xpp.getName();
		switch(state){
		case result:
			if(actName.equals(SESSION_ID)){
				sessionId = getText(xpp);
			}
			// Tags inside permissions are skipped until its end tag puts the state back to result.
			if(actName.equals(PERMISSIONS)){
				state = ParserState.permissions;
			}
			break;
		default://do nothing
			break;
		}
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String actName = xpp.getName();
		switch(state){
		case permissions:
			if(actName.equals(PERMISSIONS)){
				state = ParserState.result;
			}
			break;
		default://do nothing
			break;
		}
		return state==ParserState.result;
	}
}
