/*
 * Handles the session-init response: parse hands the text to the base parseHtml, which strips the
 * html tags and reads the leading code, and only on code 250 (NOERR) calls startData. startData
 * then splits the remaining text into hash and ssid.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.netio.communicator.ContextPackage;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * Implements the NetIO SSID variable response methods
 */
public class SessionInit extends ResponseParser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String hash		= "";		// Received hash value
	private String ssid		= "";		// Session Id received, if available
	
	private static final String HASH	= "hash=";
	private static final String SSID	= "ssid=";

	/////////////////
	// Constructor //
	/////////////////
	public SessionInit() {
		super(null);
	}

	public SessionInit(ContextPackage contextPackage) {
		super(contextPackage);
	}

	///////////////////////
	// Overriden methods //
	///////////////////////
	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);
	}

	@Override
	public String getRequest(RequestContext context) {
		// The request ignores the context and sends a random decimal number taken from a fresh
		// UUID.
		return Request.getSsidRequest(
				String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())));
	}

	@Override
	protected void startData(String data) {
		if (data.contains(HASH) && data.contains(SSID)) {
			// Save parsed data
			hash = data.substring(data.indexOf(HASH) + HASH.length(), data.indexOf(SSID));
			ssid = data.substring(data.indexOf(SSID) + SSID.length());
			// Set error object
			error.code = ErrorCode.NOERR.getCode();
		} else {
			dataFormatError("SsidGet:startData", "Missing HASH or SSID attribute.");
		}
	}

	public String getHash() {
		return hash;
	}
	public String getSsid() {
		return ssid;
	}
	public boolean isReady() {
		// Both fields start empty, so this is true only after startData has stored non-empty
		// values.
		return !hash.equals("")  &&  !ssid.equals("");
	}
}
