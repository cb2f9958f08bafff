package com.elsanor.netioid.netio230.httpcommunicator.http;

import java.io.IOException;

public class Logout extends ResponseParser {
	public Logout () {
		// A logout carries no context package, so none is passed up.
		super (null);
	}

	/**
	 * A logout reply has no payload worth reading.
	 */
	protected void startData(String data) {}

	public String getRequest (RequestContext context) {
		// Sends quit for the current session id.
		return Request.getLogoutRequest (context.sessionId);
	}

	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);
		// an "already logged in" response is treated as success on logout
		if (error.code == ResponseParser.ErrorCode.ALREADY_LOGGED_IN.getCode()) {
			error.code = ResponseParser.ErrorCode.NOERR.getCode();
		}
	}
	
	@Override
	public boolean isError () {
		// a BYE response means the logout went through
		return (error != null && error.code == ErrorCode.BYE.getCode()) ? false : super.isError ();
	}
}
