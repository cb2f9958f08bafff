/*
 * Extends ContextPackage with a widget id, set once at construction and read back through its
 * getter.
 */
package com.elsanor.netioid.widget;

import com.elsanor.netioid.netio.communicator.ContextPackage;

public class ContextPackageWidgetId extends ContextPackage {
	private int widgetId;

	public ContextPackageWidgetId(int widgetId) {
		super();
		this.widgetId = widgetId;
	}

	public int getWidgetId() {
		return widgetId;
	}
}
