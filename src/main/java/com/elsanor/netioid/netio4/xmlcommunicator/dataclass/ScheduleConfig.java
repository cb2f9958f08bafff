/*
 * Plain mutable holder of one schedule's id, name and active flag.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.dataclass;

public class ScheduleConfig {
	public int id;
	public String name;
	public boolean active;
}
