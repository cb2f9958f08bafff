/*
 * Shared string keys: the intent extra name that carries a widget action, and the intent action
 * names for the four port buttons and the widget body.
 */
package com.elsanor.netioid.widget;

public class WidgetConstants {
	public final static String KEY_WIDGET_ACTION = "WIDGET_ACTION";
	public final static String ACTION_WIDGET_PORT_1 = "ACTION_WIDGET_PORT_1";
	public final static String ACTION_WIDGET_PORT_2 = "ACTION_WIDGET_PORT_2";
	public final static String ACTION_WIDGET_PORT_3 = "ACTION_WIDGET_PORT_3";
	public final static String ACTION_WIDGET_PORT_4 = "ACTION_WIDGET_PORT_4";
	public final static String ACTION_WIDGET_BODY = "ACTION_WIDGET_BODY";
}
