/*
 * Holds a widget's display state: outlet configuration, lock state, spinner visibility and title,
 * plus a dirty flag the constructor sets false.
 */
package com.elsanor.netioid.widget.data;

import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.widget.WidgetGui;

public class WidgetConfig {
	
	public OutletsConfig outletsConfig;
	public WidgetGui.ELockState lockState;
	/**
	 * Boxed Boolean, so it can hold null as well as true or false.
	 */
	public Boolean spinnerVisibility;
	public String title;
	public boolean dirty;
	
	public WidgetConfig(OutletsConfig outletsConfig, WidgetGui.ELockState lockState, Boolean spinnerVisibility, String title) {
		this.outletsConfig = outletsConfig;
		this.lockState = lockState;
		this.spinnerVisibility = spinnerVisibility;
		this.title = title;
		
		this.dirty = false;
	}

}
