/*
 * Mutable holder for one port's configuration, filled field by field by PortElist and read by the
 * timer and watchdog config wrappers.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import java.io.Serializable;
import java.util.Date;

public class PortSetupItem implements Serializable {
	public final static long serialVersionUID = 1L;
	public String portName;
	public boolean isTimer;
	public boolean isWatchdog;
	public Date onTime;
	public Date offTime;
	public ETimerMode timerMode;
	public Boolean[] weeklySchedule;
	public String watchdogIp;
	public int watchdogInterval;
	public int watchdogTimeout;
}
