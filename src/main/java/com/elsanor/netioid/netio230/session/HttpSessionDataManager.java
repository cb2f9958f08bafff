package com.elsanor.netioid.netio230.session;

import android.os.Bundle;
import android.os.Handler;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio.session.SessionDataManager;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio230.httpcommunicator.HttpCommunicator;
import com.elsanor.netioid.netio230.httpcommunicator.IHttpCommunicatorCallbacks;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.EPortStatus;
import com.elsanor.netioid.netio230.httpcommunicator.http.Logout;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortElist;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetMode;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetState;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetWatchdog;

/**
 * Defines the data stored during NetIO Session.
 */
public class HttpSessionDataManager extends SessionDataManager implements IHttpCommunicatorCallbacks {
	///////////////
	// Constants //
	///////////////
	private static final String KEY_OUTLETS_GET	= "outlets_get";

	//////////
	// Data //
	//////////
	private static final String NETIO230_TYPE = "netio230";											// NetIO type identifier

	///////////
	// Fields//
	///////////
	private boolean communicationActive				= false;
	private HttpCommunicator communicator;															// Communicator
	private OutletsGet outletsGet;																	// Last received outlet configuration
	private boolean portEListInProgress;															// Port Erlist request in progress
	/**
	 * Set only by the deferred refresh and cleared by getOutlets, which turns a pending refresh
	 * into a foreground one.
	 */
	private boolean portEListInBackground;															// Port Erlist request initiated in background
	private UpdateScheduler updateScheduler;														// Used for the sheduling of the deferred portElist updates
	
	/////////////////
	// Constructor //
	/////////////////
	/**
	 * Creates the session data manager and its communicator for the given NetIO
	 * 
	 * @param dataItem
	 * {@linkplain NetioDataItem} object containing the NETIO settings
	 */
	public HttpSessionDataManager(NetioDataItem dataItem) {
		super();
		Messenger.info("SessionDataManager", "creating new SessionDataManager with given dataItem");
		// Instantiate Communicator
		communicator = new HttpCommunicator(this, dataItem);
		// Clear session stuff
		portEListInProgress = false;
		portEListInBackground = false;
		updateScheduler = new UpdateScheduler();
	}

	////////////////////////////////
	// Public ISessionData Methods //
	////////////////////////////////
	/**
	 * Returns the Http NETIO identifier
	 * 
	 * @return
	 * Save state type of the Http NETIO
	 */
	public static String getSaveStateType() {
		return NETIO230_TYPE;
	}
	/**
	 * Indicates whether communication between the application and the NetIO is in progress
	 * 
	 * @return
	 * Resolves to <b>true</b> when communication between the app and NetIO is in progress or
	 * <b>false</b> when there is no communication in progress
	 */
	@Override
	public synchronized boolean isCommunicationActive() {
		// Only a foreground portElist request counts. Background refreshes started by the update
		// scheduler never show as activity.
		return portEListInProgress  &&  !portEListInBackground;
	}
	/**
	 * Indicates whether session outlet data exists or not (in order not to have null data
	 * members of the returned session data object)
	 * 
	 * @return
	 * <b>True</b> if session data is valid or <b>false</b> if outlet data members of the session
	 * are null objects
	 */
	@Override
	public synchronized boolean isOutletsReady() {
		return outletsGet != null  &&  !outletsGet.isError();
	}
	/**
	 * Gets the session outlet configuration data. If outlet configuration hasn't yet been received, and
	 * no request for that data is already issued, it initiates appropriate (asynchronous) request for 
	 * {@linkplain OutletsGet} data
	 * 
	 * @param contextPackage
	 * {@linkplain ContextPackage} object (or null), to be delivered to the UI thread, which sent this
	 * request
	 * 
	 * @param forced
	 * Boolean value which when <b>true</b> forces the port elist request even if valid outlet data
	 * is already available
	 * 
	 * @return
	 * Last received outlets configuration object (or null if none received yet)
	 */
	@Override
	public synchronized OutletsGet getOutlets(boolean forced, ContextPackage contextPackage) {
		// At most one portElist request is outstanding, and repeat calls reuse the pending one.
		// Clearing the background flag first makes an already running background refresh count as
		// foreground, so the caller sees activity until it completes.
		if (outletsGet == null  ||  outletsGet.isError()  ||  forced) {
			// Check if "port elist" request in progress
			portEListInBackground = false;
			if (!portEListInProgress) {
				portEListInProgress = true;
				communicator.getPortElist(contextPackage);
			}
		}
		// Notifies listeners only if the active state actually changed.
		handleCommunicationState();
		return outletsGet;
	}

	////////////
	// Setter //
	////////////
	@Override
	public synchronized void runOutletSet(int outlet, EOutletState outletState, ContextPackage contextPackage) {
		communicator.runPortSetCommand(outlet, EPortStatus.getPortStatus(outletState), contextPackage);
	}
	@Override
	public void runSetAll(EOutletState outletState, ContextPackage contextPackage) {
		// Not implemented for this type of NETIO
	}
	@Override
	public synchronized void runTimerSet(int outlet, boolean state, ContextPackage contextPackage) {
		communicator.runTimerSetCommand(outlet, state, contextPackage);
	}
	@Override
	public synchronized void runWatchdogSet(int outlet, boolean state, ContextPackage contextPackage) {
		communicator.runWatchdogSetCommand(outlet, state, contextPackage);
	}
	/////
	@Override
	public void login() {
		// Nothing to do for this type of NETIO
	}
	@Override
	public synchronized void logout() {
		// Pending work is dropped before the logout request is sent, so a deferred refresh cannot
		// follow the logout.
		updateScheduler.unschedule();
		communicator.cancelTasks();
		communicator.logout();
	}
	@Override
	public void listenPush() {
		// Not implemented for this type of NETIO
	}
	@Override
	public void cancelPush() {
		// Not implemented for this type of NETIO
	}
	@Override
	public void setPushContextPackage(ContextPackage contextPackage) {
		// This context package is attached to the deferred background refreshes.
		updateScheduler.setPushContextPackage(contextPackage);
	}

	//////////////////////////////////////////
	// Implementation of IHttpCommunicator methods //
	//////////////////////////////////////////
	@Override
	public void onLoggedOut(Logout logout) {
		// no action necessary
	}
	
	@Override
	public synchronized void onGotPortElist(PortElist portElist) {
		// Cleared first so handleCommunicationState below sees the request as finished.
		portEListInProgress = false;
		// Update internal variables
		OutletsGet outlets = portElist.getOutletsGet();
		// A failed list is still passed to listeners but never replaces the last good outletsGet.
		if (!outlets.isError()) {
			outletsGet = outlets;
		}
		// Notify caller
		notifyOutletsGet(outlets);
		// Update communication state
		handleCommunicationState();
		// Only a successful response may report outlets being reset
		if (!outlets.isError()) {
			// outletsGet is non-null here because it was just assigned.
			handleResetting();
		}
	}

	@Override
	public void onPortSetExecuted(PortSetState portSet) {
		// Notify caller
		notifyOutletSet(portSet.getOutletSet());
		// Only a successful response may report outlets being reset
		if (!portSet.isError()) {
			handleResetting();
		}
	}

	@Override
	public void onPortSetModeExecuted(PortSetMode portSetMode) {
		// Notify caller
		TimerSet timerSet = portSetMode.getTimerSet();
		notifyTimerSet(timerSet);
		// Check if we have to get a port elist; getOutlets starts it as a foreground request
		if (!timerSet.isError()  &&  timerSet.enabled) {
			getOutlets(true, null);
		}
	}
	
	@Override
	public void onPortSetWatchdogExecuted(PortSetWatchdog portSetWatchdog) {
		// Notify caller
		notifyWatchdogSet(portSetWatchdog.getWatchdogSet());
	}
	///////////////////
	// Other Methods //
	///////////////////
	/**
	 * Saves the session data into the given bundle for later restoration
	 * 
	 * @param outState
	 *            Bundle to save session data
	 */
	@Override
	public void saveState(Bundle outState) {
		// Save state type
		outState.putString("save_state_type", getSaveStateType());
		// Save internal data
		outState.putSerializable(KEY_OUTLETS_GET, outletsGet);
		// Save the communicator state
		communicator.saveState(outState);
	}
	/**
	 * Restores the session data
	 * 
	 * @param inState
	 *            Bundle holding cached session data
	 */
	@Override
	public void restoreState(Bundle inState) {
		// Restore internal data
		outletsGet = (OutletsGet) inState.getSerializable(KEY_OUTLETS_GET);
		// Restore the communicator state
		communicator.restoreState(inState);
	}

	/**
	 * Notifies a change of the communication state, which is active while a foreground
	 * portElist request is in progress
	 */
	private void handleCommunicationState() {
		// Handle communication state change
		boolean currentState = portEListInProgress  &&  !portEListInBackground;
		// Keeping the last reported state makes each change reach listeners once rather than on
		// every call.
		if (communicationActive != currentState) {
			notifyCommunicationState(currentState);
			communicationActive = currentState;
		}
	}

	/**
	 * Some outlets have states which inform the application that the request shall be executed after
	 * some time period (e.g. 5 seconds), in order to finish some preparations for the specific tasks (e.g.
	 * reseting the outlet device). This method facilitates the generation of the deferred portElist 
	 * request when some outlet has such a state
	 */
	private void handleResetting() {
		// Without a received outlet list there is nothing to check.
		if (outletsGet == null) {
			return;
		}
		// Check if any outlet is in "being reseted" state 
		for (int i = 0; i < NetioConf.PORTS; i++) {
			// Only the first four outlets are checked. The first one found in RESETTING schedules
			// a single deferred refresh.
			if (outletsGet.outletsConfig.getOutletConfig(i).outletState == EOutletState.RESETTING) {
				// Schudule update
				updateScheduler.schedule();
				break;
			}
		}
	}

	//////////////////////
	// Update scheduler //
	//////////////////////
	/**
	 * This private class defines the handling of the deffered PortElist request schedule
	 */
	private class UpdateScheduler {
		/**
		 * The refresh runs 5000 ms after the first reset is seen, not after the latest one.
		 */
		private static final int DELAY_MS = 5000;

		/**
		 * The no-argument Handler binds to the Looper of the thread that creates the manager. The
		 * runnable runs on that thread, so construction needs a thread with a Looper.
		 */
		private Handler handler = new Handler();						// Used when scheduling delayed tasks
		private ScheduledRunnable runnable = new ScheduledRunnable();	// Scheduled Runnable
		private boolean scheduled = false;								// Runnable schuduled indicator
		private ContextPackage contextPackage;							// Piggy backed context package

		synchronized void schedule() {
			// Calls while a refresh is pending are ignored, so repeated reset reports never stack
			// runnables.
			if (!scheduled) {
				scheduled = true;
				handler.postDelayed(runnable, DELAY_MS);
			}
		}
		public synchronized void unschedule() {
			handler.removeCallbacks(runnable);
			scheduled = false;
		}

		public void setPushContextPackage(ContextPackage contextPackage) {
			this.contextPackage = contextPackage;
        }

		private class ScheduledRunnable implements Runnable {
			@Override
			public void run() {
				// Clear the scheduled indicator
				synchronized (this) {
					scheduled = false;
				}
				// Rechecks under the manager lock because the outlets may have changed during the
				// delay. Refreshing stops once no outlet is RESETTING.
				synchronized (HttpSessionDataManager.this) {
					if (outletsGet != null) {
						// Check if any outlet is in "being reseted" state 
						for (int i = 0; i < NetioConf.PORTS; i++) {
							if (outletsGet.outletsConfig.getOutletConfig(i).outletState == EOutletState.RESETTING) {
								// Get new portElist
								if (!portEListInProgress) {
									portEListInProgress = true;
									// Marked as background so isCommunicationActive stays false.
									// When the reply arrives, onGotPortElist schedules again if an
									// outlet is still resetting.
									portEListInBackground = true;
									communicator.getPortElist(contextPackage);
								}
								break;
							}
						}
					}
				}
			}
		}
	}
}
