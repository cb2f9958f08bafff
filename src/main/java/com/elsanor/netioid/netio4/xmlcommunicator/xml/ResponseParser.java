/*
 * Provides the shared XML walk and error tracking for the request and reply classes of this
 * protocol. parseXML pulls events from the reply, handles the result root and its error element
 * itself, and forwards every other tag below result to the subclass's startTag and endTag until
 * endTag returns true. Subclasses supply the request text through getRequest and call parseXML
 * from parse. The ErrorItem that parseXML fills is then mapped to an EResponseState through
 * ErrorCode.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Element and attribute names shared by all subclasses; they are matched exactly and
	 * case-sensitively through equals.
	 */
	protected static final String RESULT = "result";
	protected static final String DIGITAL_OUTPUTS = "digitalOutputs";
	protected static final String VARIABLES = "variables";
	protected static final String WATCHDOG = "watchdog";
	protected static final String ERROR = "error";
	protected static final String DO = "do";
	protected static final String SCHEDULE = "schedule";
	protected static final String VAR = "var";
	protected static final String PING = "ping";
	protected static final String MESSAGE = "message";
	protected static final String SESSION_ID = "sessionID";
	protected static final String PERMISSIONS = "permissions";
	protected static final String RIGHT = "right";
	protected static final String DESCRIPTION = "description";
	protected static final String NAME = "name";
	protected static final String PUSH = "push";
	
	protected static final String ATTR_ID = "id";
	protected static final String ATTR_ACTIVE = "active";
	protected static final String ATTR_SUBSCRIPTION = "subscription";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_KEY = "key";
	protected static final String ATTR_ON = "on";
	protected static final String ATTR_OFF = "off";
	protected static final String ATTR_RESETTING = "resetting";
	protected static final String ATTR_STARTING = "starting";
	protected static final String ATTR_TRUE = "true";
	protected static final String ATTR_FALSE = "false";
	protected static final String ATTR_CODE = "code";
	protected static final String ATTR_SEVERITY = "severity";
	protected static final String ATTR_ENABLED = "enabled";

	/**
	 * Prefix and suffixes used to split variable keys such as output1_state.
	 */
	protected static final String SUBSTR_OUTPUT = "output";
	protected static final String SUBSTR_STATE = "_state";
	protected static final String SUBSTR_CONSUMPTION = "_consumption";
	
	protected static final String ADDRESS = "address";
	protected static final String INTERVAL = "interval";
	protected static final String TIMEOUT = "timeout";

	private transient ParserState state = ParserState.start;

	/**
	 * Shared with subclasses, which write their own codes into it after parseXML or instead of
	 * calling it.
	 */
	protected ErrorItem error = new ErrorItem();

	public class ErrorItem implements Serializable{
		private static final long serialVersionUID = 1L;

		public int code;
		public String message;
		public String severity;
		
		public EResponseState getResponseState(){
			// Example: code 1004 gives UNAUTHORIZED, while 626, 1000 and 10002 fall to the default
			// and give ERROR.
			switch (ErrorCode.getErrorCode(code)) {
			case noerr:
				return EResponseState.OK;
			case badUsernameOrPassword:
				return EResponseState.UNAUTHORIZED;
			case movedToHttps:
				return EResponseState.INVALID_OPERATION;
			case noResponse:
				return EResponseState.UNREACHABLE;
			case xmlFormatError:
				return EResponseState.INCOMPATIBLE;
			default:
				return EResponseState.ERROR;
			}
		}

	}

	/**
	 * xmlFormatError, noResponse, operationPending and movedToHttps are set by the parsers here;
	 * any other value reaches an ErrorItem only from the code attribute of an error element.
	 */
	public enum ErrorCode {
		noerr(0),
		insideErrors(626),
		notAuthorized(1000),
		badUsernameOrPassword(1004),
		xmlFormatError(10000),
		noResponse(10001),
		operationPending(10002),
		movedToHttps(10003);

		private final int code;

		ErrorCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		// unknown codes are treated as a format error
		public static ErrorCode getErrorCode(int code) {
			for (ErrorCode errorCode : values()) {
				if (errorCode.getCode() == code) {
					return errorCode;
				}
			}
			return xmlFormatError;
		}
	}

	protected ContextPackage contextPackage;
	
	public ResponseParser(ContextPackage contextPackage){
		this.contextPackage = contextPackage;
	}

	public ErrorItem getError() {
		return error;
	}

	public boolean isError() {
		// A null ErrorItem also counts as an error; only code 0 counts as success.
		return error==null||error.code!=ErrorCode.noerr.getCode();
	}
	public abstract void parse(String responseText) throws XmlPullParserException, IOException;

	public abstract String getRequest(RequestContext context);

	protected abstract void startDocument(XmlPullParser xpp);

	protected abstract void endDocument(XmlPullParser xpp);

	protected abstract void startTag(XmlPullParser xpp)throws XmlPullParserException, IOException;

	protected abstract boolean endTag(XmlPullParser xpp);

	private enum ParserState{
		start, result, delegated, error };

		protected void parseXML(String responseText) throws XmlPullParserException, IOException {

			// Starting from a format error means a reply without an error element fails, so a
			// successful reply must carry error code 0.
			error.code = ErrorCode.xmlFormatError.getCode();
			error.severity = "fatal";
			error.message = "Missing error element.";
			// Each reply is read from the first state, also by a parser used before or restored
			// from serialization.
			state = ParserState.start;

			// An empty body skips the XML parser entirely and later maps to UNREACHABLE.
			if(responseText.length()==0){
				error.code = ErrorCode.noResponse.getCode();
				error.message = "No response received.";
				return;
			}

			// A new pull parser is made on every call, so no parser state is kept between replies
			// or serialized.
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser xpp =  xppf.newPullParser();
			xpp.setInput(new StringReader(responseText));
			int eventType= xpp.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					startDocument(xpp);
					break;
				case XmlPullParser.END_DOCUMENT:
					endDocument(xpp);
					break;
				case XmlPullParser.START_TAG:
					switch(state){
					case start:
						// Tags before result are ignored; if the root is not result, no later tag
						// is handled and the format error remains.
						if(xpp.getName().equals(RESULT)){
							state = ParserState.result;
						}
						break;
					case result:
						if(xpp.getName().equals(ERROR)){
							state = ParserState.error;
							// Default message for an error element without a message child: a
							// reply of <error code="0"/> leaves code 0 and message ok, which
							// getResponseState turns into OK.
							error.message = "ok";
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								if(xpp.getAttributeName(i).equals(ATTR_CODE))
									error.code = Integer.parseInt(xpp.getAttributeValue(i));
								if(xpp.getAttributeName(i).equals(ATTR_SEVERITY))
									error.severity = xpp.getAttributeValue(i);
							}
						} else {
							// The first tag under result other than error opens a delegated
							// section and is passed on, so subclasses see their section's own
							// opening tag.
							state = ParserState.delegated;
							startTag(xpp);
						}
						break;
					case error:
						if(xpp.getName().equals(MESSAGE)){
							error.message = getText(xpp);
						}
						break;
					case delegated:
						startTag(xpp);
						break;
					default://do nothing
						break;
					}
					break;
				case XmlPullParser.END_TAG:
					switch(state){
					case error:
						if(xpp.getName().equals(ERROR)){
							state = ParserState.result;
						}
						break;
					case delegated:
						// The subclass decides when its section ends; after that the base parser
						// again accepts an error element or a new section.
						boolean isEnd = endTag(xpp);
						if(isEnd)
							state = ParserState.result;
						break;
					default://do nothing
						break;
					}
					break;
				default://do nothing
					break;
				}
				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		}

		protected String getText(XmlPullParser xpp) throws XmlPullParserException, IOException {
			// Advances one event and returns its text if text follows directly, otherwise an empty
			// string; the caller's loop then continues after the consumed event.
			int eventType = xpp.next();
			if (eventType != XmlPullParser.TEXT){
				return "";
			} else {
				return xpp.getText();
			}
		}

		public ContextPackage getContextPackage() {
			return contextPackage;
		}
}
