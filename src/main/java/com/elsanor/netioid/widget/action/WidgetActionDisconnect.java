/*
 * Command that reports DISCONNECT; its constructor takes no widget argument and sets widgetId to
 * zero.
 */
package com.elsanor.netioid.widget.action;

public class WidgetActionDisconnect extends WidgetAction {
	private static final long serialVersionUID = 1L;

	public WidgetActionDisconnect() {
		widgetId = 0;
	}
	
	@Override
	public EAction getAction() {
		return EAction.DISCONNECT;
	}
}
