/*
 * Builds the request for the device's extended port listing and parses its text reply into one
 * NetioPortItem per port, which getOutletsGet then turns into a generic OutletsGet. The port array
 * is created up front with default names and UNKNOWN states, and startData overwrites it in place
 * field by field. An inner tokenizer reads the fields through one shared cursor, so the call order
 * in startData must match the order the device writes them. Parse failures are recorded in the
 * inherited error object rather than thrown.
 */
package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.EPortStatus;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.ETimerMode;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.NetioPortItem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PortElist extends com.elsanor.netioid.netio230.httpcommunicator.http.ResponseParser {
	private NetioPortItem[] ports; 
	/**
	 * The comma joins date and time so that a whole timestamp is one token with no space inside.
	 */
	private final static String DATE_FORMAT = "yyyy/MM/dd,HH:mm:ss"; 
	
	public PortElist () {
		super (null);
		init ();
	}
	
	public PortElist (ContextPackage newContextPackage) {
		super (newContextPackage);
		init ();		
	}

	private class ParserError extends Exception {
		private static final long serialVersionUID = 1L;
		public ParserError (String newMessage) { message = newMessage; }
		public String message;
	}

	/**
	 * Cursor over the whole reply: each getter skips at most one space, consumes one token and
	 * leaves index just past it for the next getter.
	 */
	private class ResponseParser {
		private static final char QUOTE = '"'; 
		private static final char WHITE = ' ';
		private static final char ESC = '\\';
		private final String data;
		private int index;	
		
		private ResponseParser (String wholeData) {
			data = wholeData;
			index = 0;
		}
		
		String getName () throws ParserError {
			skipWhite ();
			return getQuotedString();
		}
		
		EPortStatus getState () {
			skipWhite ();
			EPortStatus state;
			// Any character other than 0, 1 or i yields UNKNOWN instead of a parse error.
			char indicator = data.charAt(index++);
			switch (indicator) {
			case '0':
				state = EPortStatus.OFF;
				break;
			case '1':
				state = EPortStatus.ON;
				break;
			case 'i':
				state = EPortStatus.INTERRUPT;
				break;
			default:
				state = EPortStatus.UNKNOWN;
				break;
			}
			return state;
		}
		
		String getIP () {
			skipWhite ();
			int start = index;
			// The address must be followed by a space; if none follows, indexOf returns -1,
			// substring throws, and startData reports it as an internal error.
			int end = data.indexOf(WHITE, index);
			index = end;
			return data.substring(start, end);
		}
		
		boolean isWatchdog () throws ParserError {
			skipWhite ();
			char indicator = data.charAt(index++);
			boolean result;
			if (indicator == 'N') {
				result = false;
			} else if (indicator == 'Y') {
				result = true;
			} else {
				throw new ParserError ("Watchdog state");
			}
			return result;
		}
		
		boolean isTimer () throws ParserError {
			skipWhite ();
			int start = index;
			int end = data.indexOf(WHITE, index);
			index = end;
			boolean status;
			if ("timer".equals(data.substring (start, end))) {
				status = true;
			} else if ("manual".equals(data.substring(start, end))) {
				status = false;
			} else {
				throw new ParserError ("Timer state");
			}
			return status;
		}
		
		ETimerMode getTimerMode () throws ParserError {
			skipWhite ();
			String mode = data.substring(index, ++index);
			ETimerMode timerMode = ETimerMode.getTimerMode(mode);
			if (timerMode == null)
				throw new ParserError ("Timer mode");
			return timerMode;
		}
		
		Date getTime () throws ParserError {
			skipWhite ();
			int start = index;
			int end = data.indexOf(WHITE, index);
			index = end;
			try {
				// No time zone or locale is set on the formatter, so the text is parsed with the
				// JVM defaults.
				SimpleDateFormat df = new SimpleDateFormat (DATE_FORMAT);
				return df.parse(data.substring(start, end));
			} catch (ParseException e) {
				throw new ParserError ("Time parse error");
			}
		}
		
		Boolean[] getWeeklySchedule () throws ParserError {
			skipWhite ();
			int start = index;
			int end;
			// Otherwise the slice stops at the next quote, the opening quote of the following
			// port's name, and must still be exactly 7 characters.
			if (data.length() - start == 7) { // last value in the list - ends with end of line, not by quote character
				end = data.length();
			} else {
				end = data.indexOf(QUOTE, index);
			}
			index = end;
			String schedule = data.substring(start, end);
			if (schedule.length() != 7)
				throw new ParserError ("Weekly schedule parse error");
			Boolean[] weeklySchedule = new Boolean[7];
			for (int i = 0; i < 7; i++) {
				// Only '1' counts as enabled; for "1010000" the result is true, false, true,
				// false, false, false, false.
				weeklySchedule[i] = schedule.charAt(i) == '1' ? true : false;
			}
			return weeklySchedule;
		}
		
		private String getQuotedString () throws ParserError {
			char c = data.charAt(index++);
			if (c == QUOTE) {
				int end = getQuotePos();
				String name = data.substring(index, end);
				index = end+1;
				return removeEscapes (name); 
			}
			throw new ParserError ("Opening quotes");
		}
		
		private int getQuotePos() {
			int pos = data.indexOf(QUOTE, index);
			// A quote preceded by a backslash belongs to the name, so the search continues past
			// it; for a\"b" the first quote is skipped and the second closes the name.
			while (data.charAt(pos-1) == ESC) { // it is in fact escaped quotes
				pos = data.indexOf(QUOTE, pos+1);
			}
			
			return pos;
		}
		
		private int getInt () throws ParserError {
			skipWhite ();
			int start = index;
			int end = data.indexOf(WHITE, index);
			index = end;
			try {
				return Integer.parseInt(data.substring(start, end));
			} catch (NumberFormatException e) {
				throw new ParserError ("Number format");
			}
			
		}
		
		// drops the escaping backslash in front of each escaped character
		private String removeEscapes (String src) {
			return src.replaceAll("\\\\(.)", "$1");
		}
		
		private void skipWhite () {
			// Only a single space is skipped, so fields must be separated by exactly one space.
			if (data.charAt(index) == WHITE)
				index++;
		}
	}
	
	private void init () {
		// Default items give each port a one-based name and UNKNOWN state until a listing is
		// parsed.
		ports = new NetioPortItem [NetioConf.PORTS];
		for (int portNum = 0; portNum < NetioConf.PORTS; portNum++) {
			ports[portNum] = new NetioPortItem (portNum);
		}
	}
	
	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);
	}
	
	protected void startData (String wholeData) {
		try {
			ResponseParser responseParser = new ResponseParser (wholeData);
			// Ports are read in order with no per-port delimiter check; if a field fails, ports
			// already read keep their new values and the rest keep their previous ones.
			for (int portNum = 0; portNum < NetioConf.PORTS; portNum++) {
				ports[portNum].setup.portName = responseParser.getName();
				ports[portNum].portState = responseParser.getState();
				ports[portNum].setup.isWatchdog = responseParser.isWatchdog();
				ports[portNum].setup.watchdogIp = responseParser.getIP();
				ports[portNum].setup.isTimer = responseParser.isTimer();
				ports[portNum].setup.watchdogInterval = responseParser.getInt();
				ports[portNum].setup.watchdogTimeout = responseParser.getInt();
				ports[portNum].setup.timerMode = responseParser.getTimerMode();
				ports[portNum].setup.onTime = responseParser.getTime();
				ports[portNum].setup.offTime = responseParser.getTime();
				ports[portNum].setup.weeklySchedule = responseParser.getWeeklySchedule();
			}
		} catch (ParserError err) {
			setErrorReport ("Error while parsing port elist. Data format error: " + err.message, wholeData);
		} catch (Exception e) {
			setErrorReport ("Internal error while parsing port elist: " + e.getMessage(), wholeData);
		}
		
	}
	
	private void setErrorReport (String errorMessage, String wholeData) {
		error.code = ErrorCode.DATA_FORMAT_ERROR.getCode();
		error.message = errorMessage;
		Messenger.error(this.getClass().getSimpleName(), "Parser error on data: " + wholeData);		
	}
	
	public String getRequest(RequestContext context) {
		return Request.getPortElistRequest(context.sessionId);
	}
	
	public OutletsGet getOutletsGet () {
		OutletsGet outletsGet = new OutletsGet (
				getError().getResponseState(),
				getError().message,
				contextPackage
				);
		// Outlet configs are built only when there is no error; on error outletsConfig is not set
		// here.
		if (!isError()) {
			outletsGet.outletsConfig = new OutletsConfig();
			outletsGet.outletsConfig.outlets = new OutletConfig[ports.length];
			for (int port = 0; port < ports.length; port++) {
				outletsGet.outletsConfig.outlets[port] = ports[port].getOutletConfig();
			}
		}
		return outletsGet;
	}
	
	public NetioPortItem getPortItem (int port) {
		return ports[port];
	}
}
