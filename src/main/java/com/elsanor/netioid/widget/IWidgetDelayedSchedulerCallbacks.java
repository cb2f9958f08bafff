/*
 * Callbacks run when a scheduled lock or finish delay expires; lock receives a context package.
 */
package com.elsanor.netioid.widget;

import com.elsanor.netioid.netio.communicator.ContextPackage;

public interface IWidgetDelayedSchedulerCallbacks {
	void onDelayedLock(ContextPackage contextPackage);

	void onDelayedFinish();
}
