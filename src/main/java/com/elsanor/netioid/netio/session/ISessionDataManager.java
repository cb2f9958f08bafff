/*
 * Declares login, logout, outlet reading, and port, timer and watchdog setters that take no
 * arguments.
 */
package com.elsanor.netioid.netio.session;

import com.elsanor.netioid.netio.data.OutletsConfig;

public interface ISessionDataManager {
	void login();
	void logout();
	void finish();
	OutletsConfig getOutlets();
	void setPortState();
	void setTimerState();
	void setWatchdogState();
}
