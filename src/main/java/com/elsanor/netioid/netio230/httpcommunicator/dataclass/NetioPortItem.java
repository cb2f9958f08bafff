/*
 * Holds one port's parsed settings and live state, and packages them as a generic OutletConfig
 * whose timer and watchdog parts both read the same setup object.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import com.elsanor.netioid.netio.data.OutletConfig;

import java.io.Serializable;

public class NetioPortItem implements Serializable {	
	public final static long serialVersionUID = 1L;
	/**
	 * Port indexes are zero-based but names are one-based, so index 0 starts as "port 1" with
	 * UNKNOWN state.
	 */
	public NetioPortItem (int portNum) {
		setup = new PortSetupItem ();
		setup.portName = "port " + (portNum + 1);
		portState = EPortStatus.UNKNOWN;
	}
	public PortSetupItem setup;
	public EPortStatus portState;
	
	public OutletConfig getOutletConfig () {
		OutletConfig outlet = new OutletConfig (setup.portName, portState.getOutletState(),
				setup.isTimer, setup.isWatchdog,
				new TimerConfigNetio230 (setup),
				new WatchdogConfigNetio230 (setup), -1);
		return outlet;
	}
}
