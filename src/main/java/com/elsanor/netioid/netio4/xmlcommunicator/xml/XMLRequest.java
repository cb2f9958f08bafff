/*
 * Static builders for the XML request strings sent to the device. Login places credentials and the
 * host header inside elements after escaping them. Every other builder fills a fixed template
 * through String.format, substituting the session ID and any arguments in order. No builder keeps
 * any state.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.EOutSetState;

public class XMLRequest {
	
	public static String getLoginRequest(String username, String password, String hostHeader) {
		// Each value has its ampersands replaced first, so entities added by the later
		// replacements are not escaped again. For example, "a<b" becomes "a&lt;b", not
		// "a&amp;lt;b". Unlike the other requests, this one has no XML declaration and no
		// sessionID attribute.
		String loginRequest = "<request>"+
				"<session action=\"login\">"+
				"<credentials><username>"+username.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</username><password>"+password.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</password></credentials>"+
				"<usedAddress>"+hostHeader.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</usedAddress>";	
		// The timeout value is a fixed literal that callers cannot change.
		loginRequest= loginRequest+"<timeout>900</timeout>"+
				"</session></request>";		
		
		return loginRequest;
	}
	
	
	public static String getLogoutRequest(String sessionID) {
		String xmlLogout = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+
				"<session action=\"logout\"></session>"+ 
				"</request>";
		// String.format turns a null session ID into the text "null".
		return String.format(xmlLogout, sessionID);
	}
	public static String getDigitalOutputsRequest(String sessionID) {
		
		String xmlDigitalOutputs = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+					
				"<request sessionID=\"%s\">"+
				"<device action=\"get\">"+ 
				"<selector><name>system</name></selector>"+
				"<sections>"+
					"<digitalOutputs/>"+
					"<variables/>"+
				"</sections>"+ 
						"</device></request>";
		
		// Asks the system device for both its digitalOutputs and variables sections in one
		// request.
		return String.format(xmlDigitalOutputs, sessionID);
	}

	public static String getSetOutRequest(String sessionID, int outputNumber, EOutSetState state) {
		String xmlSetOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+
				"<device action=\"doAction\" deviceName=\"system\" actionName=\"SetOut\">" +
				"<param name=\"output\" type=\"integer\">%s</param>" +
				"<param name=\"value\" type=\"integer\">%s</param>"+ 
				"</device></request>";
						
		// The output number is inserted as given, and the state's getAction() value supplies the
		// value parameter.
		return String.format(xmlSetOut, sessionID, outputNumber, state.getAction());
	}
	public static String getResetOutRequest(String sessionID, int outputNumber) {
		String xmlResetOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+
				"<device action=\"doAction\" deviceName=\"system\" actionName=\"ResetOut\">" +
				"<param name=\"output\" type=\"integer\">%s</param>"+ 
				"</device></request>";				
		// Carries no value parameter; only the output number is sent.
		return String.format(xmlResetOut, sessionID, outputNumber);
	}
	
	public static String getSetAllRequest(String sessionID, EOutSetState state) {
		String xmlSetAllOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+
				"<device action=\"doAction\" deviceName=\"system\" actionName=\"SetOut\">" +
				"<param name=\"output\" type=\"integerArray\">"+
				"<value>1</value><value>2</value><value>3</value><value>4</value>"+
				"</param>" +
				"<param name=\"value\" type=\"integer\">%s</param>"+ 
				"</device></request>";
		
		// The output list is fixed to values 1 through 4, so all four receive the same action.
		return String.format(xmlSetAllOut,  sessionID, state.getAction());
	}

	public static String getScheduleSetRequest(String sessionID, int outputNumber, boolean enabled) {		
		String xmlSetSchedule =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+				
				"<device action=\"set\">" +
				"<operation>" +
				"<selector><name>system</name></selector>" +
				"<sections>" +
				"<digitalOutputs>" +
				"<do id=\"%s\">" +
				"<schedule enabled=\"%s\"/>" +
				"</do>" +
				"</digitalOutputs>"+ 
				"</sections>"+
				"</operation>"+
				"</device></request>";
						
		String enabledbool = enabled?"true":"false";		
		// The output number is used directly as the do id, so any offset is the caller's job, as
		// in WdSet.
		return String.format(xmlSetSchedule, sessionID, outputNumber, enabledbool);
	}

	public static String getWatchdogSetRequest(String sessionID, int outputNumber, boolean enabled) {		
		String xmlSetWatchdog =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+				
				"<device action=\"set\">" +
				"<operation>" +
				"<selector><name>system</name></selector>" +
				"<sections>" +
				"<digitalOutputs>" +
				"<do id=\"%s\">" +
				"<watchdog enabled=\"%s\"/>" +
				"</do>" +
				"</digitalOutputs>"+ 
				"</sections>"+
				"</operation>"+
				"</device></request>";
		
		String enabledbool = enabled?"true":"false";		
		// Same template as the schedule setter except that the do element carries a watchdog
		// child.
		return String.format(xmlSetWatchdog, sessionID, outputNumber, enabledbool);
	}
	
	public static String getSchedules(String sessionID)  {
		String xmlSchedules =  	
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request sessionID=\"%s\">"+	
				"<schedule action=\"get\">" +
				"<selector/>" +
				"<sections>" +
				"<name/>" +
				"<intervals/>" +
				"</sections>" +
				"</schedule>"+
				"</request>";
		
		// Requests the name and intervals sections; SchedulesGet reads only name and the schedule
		// attributes.
		return String.format(xmlSchedules, sessionID);
	}
	
}
