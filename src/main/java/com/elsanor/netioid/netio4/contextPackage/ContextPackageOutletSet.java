/*
 * Carries an outlet id and a requested outlet state as a ContextPackage. Both values are set once
 * in the constructor and read back through getters.
 */
package com.elsanor.netioid.netio4.contextPackage;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;

public class ContextPackageOutletSet extends ContextPackage {

	private int outletId;
	private EOutletState state;
	
	public ContextPackageOutletSet(int outletId, EOutletState state) {
		this.outletId = outletId;
		this.state = state;
	}

	public int getOutletId() {
		return outletId;
	}

	public EOutletState getOutletState() {
		return state;
	}
}
