package com.elsanor.netioid.netio230.contextpackage;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.session.items.OutletSet;

/**
 * Context package carrying the set of ports related to a command.
 **/
public class ContextPackagePortSet extends ContextPackage {
	
	/**
	 * Stored as passed to the constructor, with no copy made, and may be null.
	 */
	private OutletSet portSet;
	
	public ContextPackagePortSet(OutletSet portSet) {
		this.portSet = portSet;
	}
	
	public OutletSet getPortSet() {
		return portSet;
	}
}
