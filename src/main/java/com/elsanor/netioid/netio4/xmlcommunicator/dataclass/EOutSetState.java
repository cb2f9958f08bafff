/*
 * Pairs each outlet state with a code string (for example OFF with "0", ON with "1") that
 * getAction returns, and converts to and from the shared EOutletState enum.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.dataclass;

import com.elsanor.netioid.netio.data.EOutletState;

public enum EOutSetState {
    UNKNOWN	    ("unknown"),
    OFF			("0"),
    ON			("1"),
    RESETTING	("resetting"),
    STARTING    ("starting");
	
	//============================================================
	//===============     Member variables     ===================
	//============================================================
	private String action;
	
	//============================================================
	//===============     GET & SET Methods    ===================
	//============================================================
	public String getAction() {
		return action;
	}

	/**
	 * Maps one to one by name; UNKNOWN and anything unmatched give EOutletState.UNKNOWN.
	 */
	public EOutletState getOutletState() {
		switch(this) {
		    case OFF:		return EOutletState.OFF;
		    case ON:		return EOutletState.ON;
		    case RESETTING:	return EOutletState.RESETTING;
		    case STARTING:	return EOutletState.STARTING;
		    case UNKNOWN:
		    default:		return EOutletState.UNKNOWN;
		}
	}
	
	/**
	 * Only OFF, ON and RESETTING map back by name; every other input, STARTING included, gives
	 * UNKNOWN. A null state makes the switch throw NullPointerException.
	 */
	public static EOutSetState getOutSetState( EOutletState state) {
		switch( state) {
		    case OFF:		return OFF;
		    case ON:		return ON;
		    case RESETTING:	return RESETTING;
		    default:		return UNKNOWN;
		}
	}
	
	//============================================================
	//==============     Constructor methods    ==================	
	//============================================================
	//Hide constructor
	private EOutSetState( String action) {
		this.action = action;
	}
}
