/*
 * Result item for a change applied to all outlets at once. It carries a single outlet state
 * alongside the response state, message and context package from ResponseResult.
 */
package com.elsanor.netioid.netio.session.items;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.EResponseState;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;

public class OutletsSetAll extends ResponseResult {
	public EOutletState outletState;

	public OutletsSetAll(EOutletState outletState, EResponseState responseState, String msg, ContextPackage contextPackage) {
		super(responseState, msg, contextPackage);

		this.outletState = outletState;
	}
}
