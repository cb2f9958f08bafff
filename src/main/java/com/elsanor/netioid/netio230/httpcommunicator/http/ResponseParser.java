package com.elsanor.netioid.netio230.httpcommunicator.http;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;

import java.io.IOException;
import java.io.Serializable;

/**
 * Describes the class for the http response strings' parsing and processing
 */
public abstract class ResponseParser {
	////////////
	// Fields //
	////////////
	protected ErrorItem error = new ErrorItem();				// Error object
	/**
	 * May be null (see hasContextPackage), as with the no-argument SessionInit constructor.
	 */
	protected ContextPackage contextPackage;

	private static final String HTMLSTART		= "<html>";
	private static final String HTMLEND		= "</html>";
	/////////////////
	// Subclasses //
	////////////////
	public class ErrorItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public int code;
		public String message;

		public EResponseState getResponseState() {
			EResponseState state;
			// Codes missing from ErrorCode fall back to DATA_FORMAT_ERROR and so report
			// INCOMPATIBLE. Listed codes without a case here, such as BYE or NOT_AUTHORIZED,
			// report ERROR.
			switch (ErrorCode.getErrorCode(code)) {
			case NOERR:
				state = EResponseState.OK;
				break;
			case INVALID_LOGIN:
				state = EResponseState.UNAUTHORIZED;
				break;
			case NO_RESPONSE_ERROR:
				state = EResponseState.UNREACHABLE;
				break;
			case DATA_FORMAT_ERROR:
			case HTML_FORMAT_ERROR:
				state = EResponseState.INCOMPATIBLE;
				break;
			case NOT_IN_MANUAL_MODE:
				state = EResponseState.INVALID_OPERATION;
				break;
			default:
				state = EResponseState.ERROR;
				break;
			}
			return state;
		}
	}
	public enum ErrorCode {
		//NetIO defined
		NOERR(250),
		BYE(110),
		CONNECTION_TIMEOUT(130),
		INVALID_LOGIN(503),
		ALREADY_LOGGED_IN(504),
		NOT_AUTHORIZED(505),
		TOO_MANY_CONNECTIONS(507),
		INVALID_SESSION_ID(509),
		NOT_IN_MANUAL_MODE(510),
		//custom defined
		NO_RESPONSE_ERROR(1000),
		HTML_FORMAT_ERROR(1001),
		DATA_FORMAT_ERROR(1002);
		private final int code;

		private ErrorCode(int code) {
			this.code = code;
		}

		/**
		 * Gets the error code number used by NetIO, associated with this error
		 * 
		 * @return
		 * Associated error code number
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Linear search that never returns null. An unknown code, including the initial 0 of a
		 * fresh ErrorItem, yields DATA_FORMAT_ERROR.
		 */
		public static ErrorCode getErrorCode(int code) {
			for (final ErrorCode err:ErrorCode.values())
				if (err.getCode() == code)
					return err;
			return ErrorCode.DATA_FORMAT_ERROR;
		}
	}
	/////////////////
	// Constructor //
	/////////////////
	/**
	 * Default constructor (with {@linkplain ContextPackage} parameter)
	 * 
	 * @param contextPackage
	 * {@linkplain ContextPackage} object to be delivered to the UI thread
	 */
	public ResponseParser(ContextPackage contextPackage) {
		this.contextPackage = contextPackage;
	}

	//////////////////
	// Public Methods //
	/////////////////
	/**
	 * Parses and processes the given Http Response string for last issued request
	 * 
	 * @param html
	 * Http Response implementation string
	 * 
	 * @throws IOException
	 * Thrown when the response cannot be read
	 */
	public abstract void parse(String html) throws IOException;

	/**
	 * Generates first part of the request for the last performed action (based on request
	 * parameter values packed in {@linkplain RequestContext})
	 * 
	 * @param context
	 * {@linkplain RequestContext} object holding the necessary request parameters
	 * 
	 * @return
	 * Constructed first part of the string request
	 */
	public abstract String getRequest(RequestContext context);

	/**
	 * Gets a reference to the {@linkplain ContextPackage} object associated with this response
	 * 
	 * @return
	 * {@linkplain ContextPackage} object
	 */
	public ContextPackage getContextPackage() {
		return contextPackage;
	}

	/**
	 * Gets a reference to the {@linkplain ErrorItem} object generated while parsing the received Http
	 * Response string implementation
	 * 
	 * @return
	 * {@linkplain ErrorItem} object
	 */
	public ErrorItem getError() {
		return error;
	}
	/**
	 * Determines whether {@linkplain ContextPackage} object associated to this instance of the {@linkplain ResponseParser}
	 * exists or not
	 * 
	 * @return
	 * <b>true</b> if there is a valid {@linkplain ContextPackage} object for this response and
	 * <b>false</b> otherwise
	 */
	public boolean hasContextPackage() {
		return contextPackage != null;
	}

	/**
	 * Indicates the presence of an error during the parsing of the Http Implementation string
	 * 
	 * @return
	 * Logical <b>true</b> if error ocurred or <b>false</b> if no error
	 */
	public boolean isError() {
		// A fresh ErrorItem has code 0, so a parser counts as failed until a response sets NOERR
		// (250).
		return error == null  ||  error.code != ErrorCode.NOERR.getCode();
	}

	///////////////////
	// Other Methods //
	///////////////////

	protected abstract void startData(String data);
	
	/**
	 * Expects "<html>CODE REST</html>" with exact, case-sensitive tags. For "<html>250 abc</html>"
	 * the code is 250 and startData gets "abc". For any other code, REST becomes the error message
	 * and startData is not called.
	 */
	protected void parseHtml(String html) throws IOException {
		// A null html throws NullPointerException here, outside the try below.
		if (html.length() == 0) {
			// Empty response
			error.code = ErrorCode.NO_RESPONSE_ERROR.getCode();
			error.message = "No response received.";
		} else if (!html.startsWith(HTMLSTART) || !html.endsWith(HTMLEND)) {
			// Response without the start or end html tag
			error.code = ErrorCode.HTML_FORMAT_ERROR.getCode();
			error.message = "Html format error.";
		} else {
			String response = html.substring(HTMLSTART.length(), html.length() - HTMLEND.length());
			try {
				// With no space, index is -1 and substring throws. A non-numeric code makes
				// parseInt throw. Both, and any exception escaping startData, end in
				// dataFormatError.
				int index = response.indexOf(" ");
				String errString = response.substring(0, index);
				error.code = Integer.parseInt(errString);
				if (error.code != ErrorCode.NOERR.getCode()) {
					error.message = response.substring(index + 1);
				} else {
					startData(response.substring(index + 1));
				}
			} catch (Exception e) {
				dataFormatError("Error code error", "Failed to parse the error code response: " + e.getMessage());
			}
		}
	}

	/**
	 * Null parts are left out: title "A" with msg "B" gives "Data format error. A. B", and null
	 * for both gives "Data format error.". Sets the code to DATA_FORMAT_ERROR, so isError becomes
	 * true.
	 */
	protected void dataFormatError(String title, String msg) {
		String errorMessage = "Data format error.";
		errorMessage += (title == null) ? "" : " " + title + ".";
		errorMessage += (msg == null) ? "" : " " + msg;
		Messenger.error(title, errorMessage);
		error.code = ErrorCode.DATA_FORMAT_ERROR.getCode();
		error.message = errorMessage;
	}
}
