/*
 * Command that reports PORT_SET and carries both the target widget id and the port id to act on.
 */
package com.elsanor.netioid.widget.action;

public class WidgetActionSetPortState extends WidgetAction {
	private static final long serialVersionUID = 1L;
	
	public int portId;
	
	public WidgetActionSetPortState(int widgetId, int portId) {
		this.widgetId = widgetId;
		this.portId = portId;
	}
	
	@Override
	public EAction getAction() {
		return EAction.PORT_SET;
	}
}
