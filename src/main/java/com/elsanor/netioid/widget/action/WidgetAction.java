/*
 * Abstract base for serializable widget commands; each subclass names its kind through getAction
 * and targets widgetId.
 */
package com.elsanor.netioid.widget.action;

import java.io.Serializable;

public abstract class WidgetAction implements Serializable {
	private static final long serialVersionUID = 1L;
	public enum EAction { OUTLETS_GET, PORT_SET, DELETE, RESTORE, DISCONNECT }
	
	public int widgetId;
	
	public abstract EAction getAction();
}
