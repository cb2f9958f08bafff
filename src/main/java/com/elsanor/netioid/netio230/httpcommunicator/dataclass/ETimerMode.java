/*
 * Parses the device's one-letter timer mode codes; the description text is used only for display.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import java.io.Serializable;

public enum ETimerMode implements Serializable {
	ONCE ("o", "once"),
	DAILY ("d", "daily"),
	WEEKLY ("w", "weekly"),
	ERROR ("E", "ERROR");
	
	private final String code;
	private final String description;
	
	private ETimerMode (String newCode, String newDescription) {
		code = newCode;
		description = newDescription;
	}
	
	public String getDescription () {
		return description;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "E" gives ERROR but "e" or any other string gives
	 * null, which PortElist turns into a parse error.
	 */
	public static ETimerMode getTimerMode (String modeCode) {
		ETimerMode mode;
		if (modeCode.equals(ONCE.code))
			mode = ONCE;
		else if (modeCode.equals(DAILY.code))
			mode = DAILY;
		else if (modeCode.equals(WEEKLY.code))
			mode = WEEKLY;
		else if (modeCode.equals(ERROR.code))
			mode = ERROR;
		else
			mode = null;
		
		return mode;		
	}
}
