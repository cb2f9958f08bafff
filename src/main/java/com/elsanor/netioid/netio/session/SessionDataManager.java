/*
 * Base class for session back ends. Subclasses do the device work in the abstract run, login and
 * get methods and report each result through the protected notify methods. Those methods pass the
 * result to every registered listener in registration order. Registering, unregistering and
 * notifying all synchronize on this instance, so they never interleave. Subclasses also save and
 * restore their own state through an Android Bundle.
 */
package com.elsanor.netioid.netio.session;

import android.os.Bundle;

import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;

import java.util.ArrayList;

public abstract class SessionDataManager implements ISaveState {
	public static final String SAVE_STATE_TYPE = "save_state_type";

	/**
	 * Holds the registered listeners in registration order; registerCallbacks keeps duplicates
	 * out, and every access holds this instance's lock.
	 */
	private ArrayList<ISessionDataCallbacks> callbacks;

	/**
	 * Starts with no listeners, so isListener returns false until the first registration.
	 */
	public SessionDataManager() {
		this.callbacks = new ArrayList<>();
	}

	@Override
	public abstract void saveState(Bundle outState);

	@Override
	public abstract void restoreState(Bundle savedInstanceState);

	public abstract boolean isCommunicationActive();
	public abstract void runOutletSet(int portId, EOutletState outletState, ContextPackage contextPackage);
	public abstract void runTimerSet(int portId, boolean enabled, ContextPackage contextPackage);
	public abstract void runWatchdogSet(int portId, boolean enabled, ContextPackage contextPackage);
	public abstract void runSetAll(EOutletState outletState, ContextPackage contextPackage);
	public abstract boolean isOutletsReady();
	public abstract void login();
	public abstract void logout();
	public abstract OutletsGet getOutlets(boolean forceRefresh, ContextPackage contextPackage);
	public abstract void listenPush();
	public abstract void cancelPush();
	public abstract void setPushContextPackage(ContextPackage pushContextPackage);

	// region Callbacks

	public synchronized void registerCallbacks(ISessionDataCallbacks callbacks) {
		// contains compares with equals, so registering the same listener twice leaves one entry
		// and writes no log line.
		if (!this.callbacks.contains(callbacks)) {
			this.callbacks.add(callbacks);
			Messenger.info("SessionDataManager", "registerCallbacks, registered: " + this.callbacks.size());
		}
	}

	public synchronized void unregisterCallbacks(ISessionDataCallbacks callbacks) {
		// Removing a listener that is not registered changes nothing but still logs the count.
		this.callbacks.remove(callbacks);
		Messenger.info("SessionDataManager", "unregisterCallbacks, registered: " + this.callbacks.size());
	}

	/**
	 * Lets subclasses check whether any result would be delivered at all.
	 */
	protected synchronized boolean isListener() {
		return this.callbacks.size() != 0;
	}

	/**
	 * Each notify method calls the listeners on the caller's thread while holding this instance's
	 * lock, so a slow listener delays every other registration and notification. A listener must
	 * not register or unregister from inside a callback. The lock is reentrant, so the list would
	 * change during the for-each loop, which would throw ConcurrentModificationException.
	 */
	protected synchronized void notifyCommunicationState(boolean isActive) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onCommunicationState(isActive);
		}
	}

	protected synchronized void notifyLoggedIn(ResponseResult loginResult) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onLoggedIn(loginResult);
		}
	}

	protected synchronized void notifyLoggedOut(ResponseResult logoutResult) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onLoggedOut(logoutResult);
		}
	}

	/**
	 * The same OutletsGet object goes to every listener, so a listener that changes its
	 * outletsConfig also changes what later listeners see.
	 */
	protected synchronized void notifyOutletsGet(OutletsGet outletsGet) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onOutletsGet(outletsGet);
		}
	}

	protected synchronized void notifyOutletSet(OutletSet outletSet) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onOutletSet(outletSet);
		}
	}

	protected synchronized void notifyTimerSet(TimerSet timerSet) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onTimerSet(timerSet);
		}
	}

	protected synchronized void notifyWatchdogSet(WatchdogSet watchdogResult) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onWatchdogSet(watchdogResult);
		}
	}

	protected synchronized void notifySetAll(OutletsSetAll outletsSetAll) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onOutletsSetAll(outletsSetAll);
		}
	}

	/**
	 * Push results use the same lock and listener list as request results.
	 */
	protected synchronized void notifyPushReceived(ResponseResult pushReceived) {
		for(ISessionDataCallbacks callback: this.callbacks) {
			callback.onPushReceived(pushReceived);
		}
	}

	// endregion
}
