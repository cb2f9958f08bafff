/*
 * Contract for components that can cancel their pending background tasks.
 */
package com.elsanor.netioid.netio.communicator;

public interface ICommunicator {
	
	public void cancelTasks();

}
