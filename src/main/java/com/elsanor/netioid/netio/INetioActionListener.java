package com.elsanor.netioid.netio;

/**
 * Callback listener from NetioFragment used by NetioGui which is not 
 * android-component class and therefore cannot use inter-fragment callbacks.
 * 
 *
 */
public interface INetioActionListener {

	/**
	 * Callback triggered directly from a slider in NetioGui, as user is not required
	 * to approve any settings.
	 * @param portId Id of port where action should be performed.
	 */
	void onSwitchPortState(int portId);

}
