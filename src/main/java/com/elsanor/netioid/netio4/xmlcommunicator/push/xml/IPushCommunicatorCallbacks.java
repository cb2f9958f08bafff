/*
 * Callback contract through which a parsed PushPoll reply is handed to a listener.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

public interface IPushCommunicatorCallbacks {
	void onPushPoll(PushPoll push);
}
