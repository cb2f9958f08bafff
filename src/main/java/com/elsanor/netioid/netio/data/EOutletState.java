/*
 * Lists outlet power states and gives the opposite state used when toggling an outlet.
 */
package com.elsanor.netioid.netio.data;

import java.io.Serializable;

public enum EOutletState implements Serializable {
	UNKNOWN,
	OFF,
	ON,
	RESETTING,
	STARTING;

	public EOutletState reversePortState() {
		if (this == OFF || this == RESETTING) {
			return ON;
		} else if(this == ON || this == STARTING){
			return OFF;
		}

		// UNKNOWN falls through both checks and maps to itself.
		return this;
	}
}
