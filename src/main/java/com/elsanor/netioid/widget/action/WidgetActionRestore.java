/*
 * Command that reports RESTORE for the widget id passed to its constructor, with no further data.
 */
package com.elsanor.netioid.widget.action;

public class WidgetActionRestore extends WidgetAction {
	private static final long serialVersionUID = 1L;

	public WidgetActionRestore(int widgetId) {
		this.widgetId = widgetId;
	}
	
	@Override
	public EAction getAction() {
		return EAction.RESTORE;
	}
}
