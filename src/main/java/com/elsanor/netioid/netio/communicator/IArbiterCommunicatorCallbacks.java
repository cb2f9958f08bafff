package com.elsanor.netioid.netio.communicator;

import com.elsanor.netioid.netio.ENetioType;

/**
 * ArbiterCommunicator task listener handled by NetioFragment
 * 
 */
public interface IArbiterCommunicatorCallbacks {

	/**
	 * Identify the communication type of connected NETIO.
	 * @param type see ENetioTypes for type specific values.
	 */
	public void onGotNetioType(ENetioType type);
	
}
