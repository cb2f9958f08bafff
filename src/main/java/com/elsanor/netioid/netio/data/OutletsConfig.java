/*
 * Keeps one OutletConfig per port, NetioConf.PORTS slots in all, each created up front.
 */
package com.elsanor.netioid.netio.data;

import com.elsanor.netioid.common.NetioConf;

import java.io.Serializable;

public class OutletsConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	public OutletConfig[] outlets;

	public OutletsConfig() {
		this.outlets = new OutletConfig[NetioConf.PORTS];

		for (int i = 0; i < this.outlets.length; ++i) {
			// Placeholder values: empty name, UNKNOWN state, timer and watchdog off and null,
			// consumption -1.
			this.outlets[i] = new OutletConfig("", EOutletState.UNKNOWN, false, false, null, null, -1);
		}
	}

	/**
	 * id is zero-based; an index past the array length throws.
	 */
	public OutletConfig getOutletConfig(int id) {
		return this.outlets[id];
	}


}
