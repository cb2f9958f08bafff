/*
 * Result item for switching one port's watchdog. PortId holds the port and the response fields,
 * and enabled records the flag passed to the constructor.
 */
package com.elsanor.netioid.netio.session.items;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;
import com.elsanor.netioid.netio.session.items.parent.PortId;

public class WatchdogSet extends PortId {
	public boolean enabled;

	public WatchdogSet(int portId, boolean enabled, EResponseState responseState, String msg, ContextPackage contextPackage) {
		super(portId, responseState, msg, contextPackage);

		this.enabled = enabled;
	}
}
