/*
 * Builds the relative kshell.cgi URLs for each device command. Every request after session init
 * carries the session id, and command words are joined with '+', which a query string decodes as a
 * space. Passing a null Locale to String.format applies no localization, so numbers are written in
 * plain ASCII digits.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import android.net.Uri;

import com.elsanor.netioid.netio230.httpcommunicator.dataclass.EPortStatus;

import java.util.Locale;

public class Request {

	/**
	 * Starts a session, sending the caller's random token in place of an id.
	 */
	public static String getSsidRequest (String random) {
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=init+%s"
				, random);
	}
	
	public static String getLoginRequest (String sessionId, String userName
			, String userPassword) {
		// The credentials are percent-encoded, so their characters reach the device as text.
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=clogin+%s+%s"
				, sessionId, Uri.encode(userName), Uri.encode(userPassword));
	}
	
	public static String getLogoutRequest (String sessionId) {
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=quit"
				, sessionId);
	}
	
	public static String getPortElistRequest (String sessionId) {
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=port+elist"
				, sessionId);
	}
	
	public static String getPortSetRequest (String sessionId, int port, EPortStatus state) {
		// For session "abc", port index 0 and ON this yields
		// /cgi/kshell.cgi?session=ssid+abc&cmd=port+1+1.
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=port+%s+%s"
				, sessionId, port + 1 /*NetIO numbers ports from 1, not from 0*/, state.getPortStateCode());		
	}

	public static String getPortSetModeRequest (String sessionId, int port, boolean timerMode) {
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=port+%s+%s"
				, sessionId, port + 1 /*NetIO numbers ports from 1, not from 0*/, 
				(timerMode ? "timer" : "manual"));		
	}
	
	/**
	 * Port index 2 with the watchdog on yields cmd=port+wd+3+enable.
	 */
	public static String getPortSetWatchdogRequest (String sessionId, int port, boolean watchdogState) {
		return String.format ((Locale) null,
				"/cgi/kshell.cgi?session=ssid+%s&cmd=port+wd+%s+%s"
				, sessionId, port + 1 /*NetIO numbers ports from 1, not from 0*/, 
				(watchdogState ? "enable" : "disable"));		
	}

}
