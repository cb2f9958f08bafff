/*
 * Base for push reply parsers: parseXML walks a reply with an XmlPullParser and keeps its own
 * state machine of start, push, delegated and error. It handles an error element itself, filling
 * the shared ErrorItem. Every other child of the root push element, with all its nested tags, goes
 * to the subclass startTag until the subclass endTag reports that child finished. Subclasses set
 * their own state in parse before calling parseXML and build the matching request in getRequest;
 * callers then read isError or getError.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class PushResponseParser implements Serializable
{
	private static final long serialVersionUID 	= 1L;

	protected static final String ATTR_KEY = "key";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_ON = "on";
	protected static final String ATTR_OFF = "off";
	protected static final String ATTR_TRUE = "true";
	protected static final String ATTR_RESETTING = "resetting";
	protected static final String ATTR_STARTING = "starting";
	protected static final String ACTIVE = "active";
	protected static final String SCHEDULE_ID = "scheduleId";

	protected static final String MESSAGE = "message";
	protected static final String CATEGORY = "category";

	// output:
	protected static final String VAR = "var";
	
	protected static final String SUBSTR_OUTPUT = "output";
	// used as ends with start/end position
	protected static final String SUBSTR_STATE = "_state";
	protected static final String SUBSTR_CONSUMPTION = "_consumption";
	// output cont.

	protected static final String TEXT_EVENT_DO_STATE_CHANGED = "device/event/DoStateChanged";
	protected static final String TEXT_EVENT_SCHEDULE_START_STOP = "device/event/ScheduleStartStop";
	protected static final String TEXT_UPDATE_DO = "device/update/do";
	protected static final String TEXT_UPDATE_SCHEDULE_ADD = "device/schedule/add";
	protected static final String TEXT_UPDATE_SCHEDULE_UPDATE = "device/schedule/update";
	protected static final String TEXT_INPUT_UPDATE = "device/event/Input_update";
	
	
	
	protected static final String ATTR_ID 			= "id";
	
	// Error
	public class ErrorItem implements Serializable
	{
		private static final long serialVersionUID 	= 1L;
		
		public int 		code;
		public String 	severity;
		public String 	message;
		
		/**
		 * Unknown codes arrive here as xmlFormatError and give INCOMPATIBLE; codes 626, 1000 and
		 * 10002 fall to ERROR, and 1004 gives UNAUTHORIZED.
		 */
		public EResponseState getResponseState(){
			EResponseState ret;
			switch (ErrorCode.getErrorCode(code)){
				case noerr: ret = EResponseState.OK; break;
				case xmlFormatError: ret = EResponseState.INCOMPATIBLE; break;
				case noResponse: ret = EResponseState.UNREACHABLE; break;
				case badUsernameOrPassword: ret = EResponseState.UNAUTHORIZED; break;
				default: ret = EResponseState.ERROR;
			}
			return ret;
		}
	}
	
	protected static final String SESSION_ID 		= "sessionID";
	
	protected static final String PUSH 			= "push";

	protected static final String ERROR 			= "error";
	protected static final String ATTR_CODE 		= "code";
	protected static final String ATTR_SEVERITY 	= "severity";
	
	protected static final String ATTR_SUBSCRIPTION		= "subscription";
	
	public static enum ErrorCode
	{
		noerr(0),
		insideErrors(626),
		notAuthorized(1000),
		badUsernameOrPassword(1004),
		xmlFormatError(10000),
		noResponse(10001),
		operationPending(10002);
				
		private final int code;

		ErrorCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Linear scan over all constants; a code with no constant, such as 42, returns
		 * xmlFormatError.
		 */
		public static ErrorCode getErrorCode(int ord){
			ErrorCode ret = xmlFormatError;
			for (ErrorCode ec : ErrorCode.values())
				if (ec.getCode() == ord) {
					ret = ec; break;
				}
			return ret;
		}
	}	
	
	private enum ParserState
	{
		start, push, delegated, error
	}
	
    private transient ParserState state = ParserState.start;

    protected ErrorItem error = new ErrorItem();
    
    public ErrorItem getError() {
    	return error;
    }    
    
    public boolean isError()
    {
    	// Reports an error when no ErrorItem exists or when its code is anything but 0.
    	return error == null || error.code != ErrorCode.noerr.getCode();
    }
    
    /**
     * Set once by the constructor; PushConnect uses its type to choose the request.
     */
    protected ContextPackage contextPackage;
    
    public ContextPackage getContextPackage() {
    	return contextPackage;
    }
    
	public PushResponseParser(ContextPackage p) {		
    	contextPackage = p;
	}
	
	public abstract void parse(String response) throws XmlPullParserException, IOException;
		
	public abstract String getRequest(PushRequestContext pushRequestContext);

	protected abstract void startDocument(XmlPullParser xpp);

	protected abstract void endDocument(XmlPullParser xpp);
	
	protected abstract void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException;
	
	// returns true when completed
	protected abstract boolean endTag(XmlPullParser xpp);
	
	protected void parseXML(String response) throws XmlPullParserException, IOException 
	{
		// Each parse starts from a fresh ok result and the first state, so nothing from an earlier
		// reply carries over, and a state lost in serialization is set again.
		state = ParserState.start;
		error = new ErrorItem();
		error.code = ErrorCode.noerr.getCode();
		error.severity = "fatal";
		error.message = "ok";

		// An empty reply skips parsing and records code 10001, which getResponseState maps to
		// UNREACHABLE.
		if (response.length()==0) 
		{
			error.code = ErrorCode.noResponse.code;
			error.message = "No response received.";
		}
		else
		{
			XmlPullParserFactory xpf = XmlPullParserFactory.newInstance();     
			xpf.setNamespaceAware(true);                                  

			XmlPullParser xpp = xpf.newPullParser();

			xpp.setInput(new StringReader(response));
			int eventType = xpp.getEventType();
			
			do 
			{			
				switch (eventType) 
				{
					case XmlPullParser.START_DOCUMENT:
						startDocument(xpp);
						break;
	
					case XmlPullParser.START_TAG: 
						switch (state) 
						{
							case start:
								// Only the first start tag is seen in this state. If it is not
								// push, the state stays start and every later start tag still goes
								// straight to startTag.
								if (xpp.getName().equals(PUSH)) state = ParserState.push;
								startTag(xpp);
								break;
	
							case push:
								// An error element is handled here and never reaches the subclass;
								// its code and severity attributes overwrite the defaults, and a
								// non-numeric code throws NumberFormatException.
								if (xpp.getName().equals(ERROR))	
								{
									state = ParserState.error;	
									
									error.message = "ok";
									
									for (int i=0; i<xpp.getAttributeCount(); i++) 
									{
										if (xpp.getAttributeName(i).equals(ATTR_CODE)) 	error.code 		= Integer.parseInt(xpp.getAttributeValue(i));
										if (xpp.getAttributeName(i).equals(ATTR_SEVERITY))	error.severity 	= xpp.getAttributeValue(i);
									}									
								} 
								else 
								{ 
									// Any other child switches to delegated, and every start tag
									// up to the end of that child goes to startTag.
									state = ParserState.delegated; 
									startTag(xpp); 
								}
								break;
	
							case delegated:
								startTag(xpp);
								break;
	
							case error:
								String name = xpp.getName();
	
								// Only a message child inside the error element is read, and its
								// text replaces the ok placeholder.
								if	(name.equals(MESSAGE)) 	    error.message   	= getText(xpp);
								
								break;
						}
						break;
	
					case XmlPullParser.END_TAG:
						// End tags in start or push state fall through without any action.
						switch (state) 
						{
							case delegated:
								if (endTag(xpp))	state = ParserState.push;
								break;
	
							case error:
								if (xpp.getName().equals(ERROR))	state = ParserState.push;
									break;
						}
						break;
	
					case XmlPullParser.END_DOCUMENT:
						endDocument(xpp);
						break;
	
					default:
						break;
				}
				
				// The loop tests the event returned here, so it stops as soon as next reports
				// END_DOCUMENT.
				eventType = xpp.next();
				
			} while (eventType != XmlPullParser.END_DOCUMENT);
		}
	}
	
	/**
	 * Moves the parser one event past the start tag. For an element with text, the main loop's
	 * next call then lands on its end tag. For an empty element this call has already consumed the
	 * end tag, so endTag never sees it.
	 */
	protected String getText(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		String ret = "";	
		int type = xpp.next(); // skip tag begin
		if (type == XmlPullParser.TEXT) 
			ret = xpp.getText();
		return ret;	
	}
}
