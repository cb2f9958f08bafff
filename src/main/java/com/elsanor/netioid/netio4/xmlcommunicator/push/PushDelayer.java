package com.elsanor.netioid.netio4.xmlcommunicator.push;

import com.elsanor.netioid.common.Messenger;

/**
 * Back-off for push requests. Each reported error moves one step along delay; the first success
 * returns to 0.
 */
class PushDelayer {
	//Growing delays applied before push requests after repeated push errors
	private static final int[] delay = {0, 0, 1, 3, 5, 10, 30}; //in seconds
	
	private int index;
	
	PushDelayer() {
		this.index = 0;
	}
	
	void setIsOk( final boolean pushSucessful) {
		if( pushSucessful) {
			this.index = 0;
		} else {
			Messenger.info("PushDelayer", "Push error reported");
			//Stop growing at the last (longest) delay
			if( this.index < delay.length -1) this.index++;
		}//ifEls
	}//setIsOk
	
	/**
	 * It sleeps on the caller's thread, which here is always an AsyncTask background thread. An
	 * interrupt only ends the wait early.
	 */
	void delayPush() {
		if( delay[index] != 0) try {
			Messenger.info("PushDelayer", "Delaying push for " + delay[index] + " seconds due to push errors.");
			Thread.sleep( delay[index]*1000);
		} catch (final InterruptedException e) {
			//Do nothing, if interrupted.
		}
	}//delayPush 
}//class PushDelayer
