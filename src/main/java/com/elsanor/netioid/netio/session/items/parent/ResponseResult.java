/*
 * Holds the outcome of a session request: a response state, an optional message, and the context
 * package sent with the request. Reply handlers inspect that package to chain follow-up actions.
 */
package com.elsanor.netioid.netio.session.items.parent;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;

import java.io.Serializable;

public class ResponseResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	public EResponseState state = EResponseState.OK;
	public String stateMessage = null;
	public ContextPackage contextPackage = null;

	public ResponseResult( EResponseState responseState, String message, ContextPackage contextPackage )
	{
		this.state = responseState;
		this.stateMessage = message;
		this.contextPackage = contextPackage;
	}

	/**
	 * Any state other than OK counts as an error, so a null state also reports an error.
	 */
	public boolean isError()
	{
		boolean ret = false;

		if( state != EResponseState.OK )
		{
			ret = true;
		}

		return ret;
	}
}
