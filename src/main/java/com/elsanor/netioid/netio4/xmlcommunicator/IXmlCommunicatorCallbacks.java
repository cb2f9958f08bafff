/*
 * Callbacks through which XmlCommunicator hands back each finished request object, one method per
 * request kind, with any reply data or error stored in that object. They are invoked on the main
 * thread, and none is invoked once the communicator is canceled.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

import com.elsanor.netioid.netio4.xmlcommunicator.xml.DigitalOutputs;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Login;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Logout;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.OutSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.ScheduleSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SchedulesGet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SetAll;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.WdSet;

public interface IXmlCommunicatorCallbacks {
	
	/**
	 * Also called after a login that executeRequest started on its own, and with an
	 * operation-pending error when another login was already running.
	 */
	void onLoggedIn(Login loginResponse);
	
	void onLoggedOut(Logout logoutResponse);

	void onGotDigitalOutputs(DigitalOutputs getDigitalOutputsResponse);
	
	void onOutSet(OutSet outSetResponse);
	
	void onSetAll(SetAll setAllResponse);
	
	void onScheduleSet(ScheduleSet scheduleSetResponse);
	
	void onWdSet(WdSet wdSetResponse);
	
	void onSchedulesGet(SchedulesGet schedulesGetResponse);
	
}
