/*
 * Command that reports DELETE for the widget id passed to its constructor, with no other data.
 */
package com.elsanor.netioid.widget.action;

public class WidgetActionDelete extends WidgetAction {
	private static final long serialVersionUID = 1L;

	public WidgetActionDelete(int widgetId) {
		this.widgetId = widgetId;
	}
	
	@Override
	public EAction getAction() {
		return EAction.DELETE;
	}
}
