/*
 * Result item for a single-port power change. The PortId constructor takes the port, response
 * state, message and context package, and this class adds the outlet state.
 */
package com.elsanor.netioid.netio.session.items;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.EResponseState;
import com.elsanor.netioid.netio.session.items.parent.PortId;

public class OutletSet extends PortId {
	private static final long serialVersionUID = 1L;

	public EOutletState outletState;

	public OutletSet(int portId, EOutletState outletState, EResponseState responseState, String msg, ContextPackage contextPackage) {
		super(portId, responseState, msg, contextPackage);

		this.outletState = outletState;
	}
}
