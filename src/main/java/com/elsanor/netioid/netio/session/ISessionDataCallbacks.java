/*
 * Listener contract that SessionDataManager calls for every registered listener, in registration
 * order, with one method per event. Each method receives the result item carrying the response
 * state, message and context package.
 */
package com.elsanor.netioid.netio.session;

import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;

public interface ISessionDataCallbacks {
	void onCommunicationState(boolean isActive);
	void onLoggedIn(ResponseResult loginResult);
	void onLoggedOut(ResponseResult logoutResult);
	void onOutletsGet(OutletsGet outletsResult);
	void onOutletSet(OutletSet outletSet);
	void onTimerSet(TimerSet timerSet);
	void onWatchdogSet(WatchdogSet watchdogResult);
	void onOutletsSetAll(OutletsSetAll outletsSetAll);
	/**
	 * Push results arrive as a plain ResponseResult, the same type used for login and logout.
	 */
	void onPushReceived(ResponseResult pushResult);
}
