/*
 * Callback that receives the port index whose outlet detail was requested.
 */
package com.elsanor.netioid.netio;

public interface INetioOutletDetailListener {

	void onOutletDetail(int portId);
	
}
