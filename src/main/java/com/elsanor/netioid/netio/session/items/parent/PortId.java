/*
 * Base for session replies about one outlet. It adds the outlet index to the state, message and
 * context fields it inherits.
 */
package com.elsanor.netioid.netio.session.items.parent;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;

abstract public class PortId extends ResponseResult
{
	public int outletId;

	protected PortId( int outletId, EResponseState responseState, String message, ContextPackage contextPackage )
	{
		super( responseState, message, contextPackage );
		this.outletId = outletId;
	}

}
