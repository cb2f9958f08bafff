/*
 * Translates between the device's one-character port state codes and the app-wide EOutletState
 * values. getPortState parses a code, getPortStatus maps an EOutletState back, and
 * reversePortStatus picks the state a toggle should request.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import com.elsanor.netioid.netio.data.EOutletState;

import java.io.Serializable;

public enum EPortStatus implements Serializable {
	
	UNKNOWN (EOutletState.UNKNOWN, ""),
	OFF (EOutletState.OFF, "0"),
	ON (EOutletState.ON, "1"),
	INTERRUPT (EOutletState.RESETTING, "i");
	
	private EOutletState outletState;
	private String stateCode;

	private EPortStatus (EOutletState newOutletState, String newPortStateCode) {
		outletState = newOutletState;
		stateCode = newPortStateCode;
	}
	
	public EOutletState getOutletState () { return outletState; }
	public String getPortStateCode () { return stateCode; }
	
	/**
	 * Only "0", "1" and "i" are matched; any other code, including UNKNOWN's empty code, yields
	 * null, so callers must check the result.
	 */
	public static EPortStatus getPortState (String stateCode) {
		EPortStatus state;
		if (stateCode.equals(OFF.getPortStateCode())) {
			state = OFF;
		} else if (stateCode.equals(ON.getPortStateCode())) {
			state = ON;
		} else if (stateCode.equals(INTERRUPT.getPortStateCode())) {
			state = INTERRUPT;
		} else {
			state = null;
		}
		return state;
	}
	
	public static EPortStatus getPortStatus (EOutletState portState) {
		EPortStatus status;
		switch (portState) {
		case OFF:
			status = OFF;
			break;
		case ON:
			status = ON;
			break;
		case RESETTING:
			status = INTERRUPT;
			break;
		default:
			status = UNKNOWN;
			break;
		}
		return status;		
	}
	
	/**
	 * OFF and INTERRUPT both toggle to ON, ON toggles to OFF, and UNKNOWN is returned unchanged.
	 */
	public EPortStatus reversePortStatus () {
		EPortStatus status = this;
		if ((this == OFF) || (this == INTERRUPT))
			status = ON;
		else if (this == ON)
			status = OFF;
		return status; 
	}

}
