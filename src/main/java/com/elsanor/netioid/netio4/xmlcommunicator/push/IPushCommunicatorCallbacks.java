/*
 * Receives each finished push connect or poll request, failed ones included, unless the
 * communicator was canceled first.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push;

import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushConnect;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushPoll;

public interface IPushCommunicatorCallbacks {
	public void onPushConnect( PushConnect pcc) ;
	public void onPushPoll( PushPoll pcc) ;
}
