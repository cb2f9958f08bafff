/*
 * Mutable per-outlet record: name, power state, timer and watchdog flags with their settings, and
 * a consumption value.
 */
package com.elsanor.netioid.netio.data;

import java.io.Serializable;

public class OutletConfig implements Serializable {
	public static final long serialVersionUID = 1L;

	public String outletName;
	public EOutletState outletState;
	public boolean timerEnabled;
	public boolean watchdogEnabled;
	public TimerConfig timerConfig;
	public WatchdogConfig watchdogConfig;
	/**
	 * Stays -1 when the no-argument constructor is used, the same value OutletsConfig puts in its
	 * placeholders.
	 */
	public int consumption = -1;

	/**
	 * Leaves references null and flags false; only consumption gets a value.
	 */
	public OutletConfig() {
	}

	public OutletConfig(String outletName, EOutletState outletState, boolean timerEnabled, boolean watchdogEnabled,
						TimerConfig timerConfig, WatchdogConfig watchdogConfig, int consumption) {
		this.outletName = outletName;
		this.outletState = outletState;
		this.timerEnabled = timerEnabled;
		this.watchdogEnabled = watchdogEnabled;

		this.timerConfig = timerConfig;
		this.watchdogConfig = watchdogConfig;

		this.consumption = consumption;
	}

}
