/*
 * Command that reports OUTLETS_GET for the widget id passed to its constructor; it holds nothing
 * else.
 */
package com.elsanor.netioid.widget.action;

public class WidgetActionOutletsGet extends WidgetAction {
	private static final long serialVersionUID = 1L;
	
	public WidgetActionOutletsGet(int widgetId) {
		this.widgetId = widgetId;
	}
	
	@Override
	public EAction getAction() {
		return EAction.OUTLETS_GET;
	}

}
