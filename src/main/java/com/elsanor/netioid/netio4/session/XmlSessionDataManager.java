/*
 * Routes session requests to an XML communicator and change notifications through a push
 * communicator, and caches the last good login, outlets and schedules responses. Request methods
 * start asynchronous calls. The on... callbacks store the results, bind each outlet's timer config
 * to the schedules, and notify listeners. In-progress flags stop a second outlets or schedules
 * request from starting, and push updates that arrive during a running request set pending flags
 * so a follow-up runs after it finishes. Login and outlets are kept in a Bundle through saveState
 * and restoreState. Most methods synchronize on the instance because callbacks and callers share
 * the cached fields.
 */
package com.elsanor.netioid.netio4.session;

import android.os.Bundle;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.session.SessionDataManager;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio4.xmlcommunicator.IXmlCommunicatorCallbacks;
import com.elsanor.netioid.netio4.xmlcommunicator.XmlCommunicator;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.EOutSetState;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.TimerConfigNetio4;
import com.elsanor.netioid.netio4.xmlcommunicator.push.IPushCommunicatorCallbacks;
import com.elsanor.netioid.netio4.xmlcommunicator.push.PushCommunicator;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushConnect;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushPoll;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushResponseParser;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.DigitalOutputs;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Login;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Logout;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.OutSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.ScheduleSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SchedulesGet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SetAll;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.WdSet;

public class XmlSessionDataManager extends SessionDataManager implements IXmlCommunicatorCallbacks,
																		IPushCommunicatorCallbacks {
	
	/**
	 * Bundle key for the cached OutletsGet, used by both saveState and restoreState.
	 */
	private static final String KEY_OUTLETS_GET = "outlets_get";
	
	private static final String LOGIN = "login";

	private static final String NETIO4_TYPE = "netio4";
	
	private final XmlCommunicator communicator;
	private final PushCommunicator pushCommunicator;
	
	/**
	 * True while an outlets request is running; onGotDigitalOutputs clears it, and while it is set
	 * getOutlets sends nothing new.
	 */
	private boolean digitalOutputsInProgress;
	
	/**
	 * True while a schedules request is running; onSchedulesGet clears it whether or not the
	 * response has an error.
	 */
	private boolean schedulesInProgress;
	
	/**
	 * Set by restoreState so that the next public getOutlets sends a refresh whatever force is,
	 * after which it is cleared.
	 */
	private boolean stateRestored;
	
	private Login login;
	private OutletsGet outletsGet;
	private SchedulesGet schedulesGet;
	
	/**
	 * Set by the login, outputs and push connect callbacks even on error, and by restoreState;
	 * saveState writes nothing while it is false, and restoreState does nothing while it is true.
	 */
	private boolean alive = false;
	
	/**
	 * Last value passed to notifyCommunicationState, so listeners are told only about changes.
	 */
	private boolean communicationActive = false;
	
	/**
	 * True when the running outlets request was started silently; while it is set, that request
	 * does not count as active communication.
	 */
	private boolean silenceActive = false;
	
	// set when an update arrives while the corresponding request is still running
	private boolean updateDO = false;
	private boolean updateSchedules = false;
	
	public XmlSessionDataManager(NetioDataItem device) {
		
		Messenger.info ("SessionDataManager", "creating new SessionDataManager");
		
		communicator = new XmlCommunicator(this, device);
		pushCommunicator = new PushCommunicator(this, device);

		digitalOutputsInProgress = false;
		
		schedulesInProgress = false;
		
		stateRestored = false;
	}
	
	/**
	 * When encountering this type state is restored 
	 */
	public static String getSaveStateType() {
		return NETIO4_TYPE;
	}
	
	@Override
	public synchronized boolean isCommunicationActive() {
	
		return digitalOutputsInProgress && !silenceActive;
	}
	
	@Override
	public synchronized boolean isOutletsReady() {
		
		return outletsGet != null && !outletsGet.isError();
	}
	
	public synchronized boolean isSchedulesReady() {
		
		return schedulesGet != null && !schedulesGet.isError();
	}
	
	/**
	 * Returns false until usable schedules and outlets responses have been received.
	 */
	public synchronized boolean isScheduleEnabled(int outletId) {
		
		// Both outlets and schedules are needed because the outlet's timer config holds the
		// schedule id that selects the schedule's active flag.
		if (!isSchedulesReady() || !isOutletsReady()) {
			
			return false;
		}
		
		TimerConfigNetio4 config = (TimerConfigNetio4) outletsGet.outletsConfig.getOutletConfig(outletId).timerConfig;
		
		return schedulesGet.getSchedule(config.getScheduleId()).active;
	}
	
	@Override
	public synchronized OutletsGet getOutlets(boolean force, ContextPackage contextPackage) {
		
		boolean silent = true;
		
		// After a restore force is passed as true and silent becomes !force, so force=false sends
		// a silent refresh and force=true sends a visible one.
		if (stateRestored) {
			
			getOutlets(true, contextPackage, force ? false : silent); // force silent.
			
			stateRestored = false;
		}
		else {
			
			// Here stateRestored is false, so the request is never silent.
			getOutlets(force, contextPackage, stateRestored);
		}
		
		// may not be up-to-date:
		return this.outletsGet;
	}
	
	/**
	 * A call made while a schedules request is running is dropped; callers set updateSchedules to
	 * get a follow-up.
	 */
	public synchronized void getSchedules(ContextPackage contextPackage) {
		
		if (!schedulesInProgress) {
			
			schedulesInProgress = true;
			communicator.getSchedules(contextPackage);
		}
	}
	
	/**
	 * A request starts only when none is running and the cache is empty, has an error, or force is
	 * set; with a valid cache and force=false nothing is sent and only the communication state is
	 * rechecked.
	 */
	private void getOutlets(boolean force, ContextPackage contextPackage, boolean silent) {
		
		// turn off silent mode when getOutlets request is forced.
		if (digitalOutputsInProgress && silenceActive && !silent && (outletsGet == null || outletsGet.isError() || force)) {
			
			Messenger.info("XmlSessionDataManager", "Silent mode for getOutlets request canceled.");
			silenceActive = false;
		}
		
		if (!digitalOutputsInProgress && (outletsGet == null || outletsGet.isError() || force)) {
			
			digitalOutputsInProgress = true;
			silenceActive = silent;
			communicator.getDigitalOutputs(contextPackage);
		}
		
		// Runs after both branches because either one can change isCommunicationActive.
		handleCommunicationState();
	}
	
	@Override
	public void runOutletSet(int outletId, EOutletState state, ContextPackage contextPackage) {

		// The app-level EOutletState is mapped to the protocol's EOutSetState before it is sent.
		communicator.runOutletSet(outletId, EOutSetState.getOutSetState(state), contextPackage);
	}

	@Override
	public void runSetAll(EOutletState state, ContextPackage contextPackage) {
		communicator.runSetAll(EOutSetState.getOutSetState(state), contextPackage);
	}

	@Override
	public void runTimerSet(int scheduleId, boolean active, ContextPackage contextPackage) {
		communicator.runScheduleSet(scheduleId, active, contextPackage);
	}

	@Override
	public void runWatchdogSet(int outletId, boolean enable, ContextPackage contextPackage) {
		communicator.runWatchdogSet(outletId, enable, contextPackage);
	}

	@Override
	public void login() {
		// The result arrives in onLoggedIn.
		communicator.login();
	}

	@Override
	public void logout() {
		// Pending tasks of both communicators are cancelled before the logout request is sent.
		pushCommunicator.cancelTasks();
		communicator.cancelTasks();
		
		communicator.logout();
	}
	
	@Override
	public synchronized void listenPush() {
	
		if (login != null && !login.isError()) {
			
			pushCommunicator.listenPush(login);
		}
	}
	
	@Override
	public synchronized void cancelPush() {
	
		// Push listening stops only when isListener returns false.
		if (!isListener()) {
			
			pushCommunicator.cancelTasks();
		}
	}
	
	@Override
	public void setPushContextPackage(ContextPackage ctxPkg) {
		
		pushCommunicator.setPushContextPackage(ctxPkg);
	}

	@Override
	public synchronized void onLoggedIn(Login login) {
		
		alive = true;
		if (!login.isError()) {
			
			this.login = login;
			
			if (!digitalOutputsInProgress) {
				
				Messenger.info ("XmlSessionDataManager", "Forcing silent getOutlets request after logged in.");
				// Every successful login forces a silent outlets refresh unless an outlets request
				// is already running.
				getOutlets(true, login.getContextPackage(), true);
			}
			
			if (!schedulesInProgress && (schedulesGet == null || schedulesGet.isError())) {
				
				schedulesInProgress = true;
				communicator.getSchedules(null);
			}
			
			// Relies on this.login having been set just above; otherwise listenPush does nothing.
			listenPush();
		}
	}
	
	@Override
	public synchronized void onLoggedOut(Logout logout) {
		// nothing to do here
	}

	@Override
	public synchronized void onGotDigitalOutputs(DigitalOutputs digitalOutputs) {
		
		alive = true;
		// Both flags are cleared before handleCommunicationState runs, so a visible request that
		// has ended is reported as inactive.
		digitalOutputsInProgress = false;
		silenceActive = false;
		
		OutletsGet outletsResponse = digitalOutputs.getOutletsGet();
		// An error response still goes to listeners, but the cache keeps the last good outlets.
		if (!outletsResponse.isError()) {
			
			this.outletsGet = outletsResponse;
		}
		
		// Binds each cached outlet's timer config to the cached schedules; nothing happens until
		// both are present and without error.
		configureSchedules();
		
		notifyOutletsGet(outletsResponse);
		
		handleCommunicationState();
		
		// Schedules are fetched after outlets whenever they are missing or failed.
		if (!schedulesInProgress && (schedulesGet == null || schedulesGet.isError())) {
			
			schedulesInProgress = true;
			communicator.getSchedules(null);
		}
		
		// A push asked for new outlets while this request ran, so a silent forced follow-up starts
		// now.
		if (updateDO) {
			
			updateDO = false;
			getOutlets(true, digitalOutputs.getContextPackage(), true);
		}
	}
	
	@Override
	public synchronized void onOutSet(OutSet outSet) {
		
		notifyOutletSet(outSet.getOutletSet());
	}

	@Override
	public synchronized void onSetAll(SetAll setAll) {
		
		notifySetAll(setAll.getOutletSetAll());
	}
	
	@Override
	public synchronized void onScheduleSet(ScheduleSet scheduleSet) {
		
		TimerSet timerSet = scheduleSet.getTimerSet();
		notifyTimerSet(timerSet);
	}

	@Override
	public void onWdSet(WdSet wdSet) {
		
		notifyWatchdogSet(wdSet.getWatchdogSet());
	}

	@Override
	public synchronized void onSchedulesGet(SchedulesGet schedulesGet) {
		
		// Cleared first, even on error, so that a later getSchedules can retry.
		schedulesInProgress = false;
		
		if (!schedulesGet.isError()) {
			
			this.schedulesGet = schedulesGet;
			// Outlets are sent to listeners again only when both caches were valid and the timer
			// configs were rebound.
			if (configureSchedules()) {
			
				notifyOutletsGet(this.outletsGet);
			}
			
			// The follow-up runs only after a successful response; after an error updateSchedules
			// stays set until a later success.
			if (updateSchedules) {
				
				updateSchedules = false;
				getSchedules(schedulesGet.getContextPackage());
			}
		}
	}
	
	@Override
	public synchronized void onPushConnect(PushConnect pushConnect) {
		
		alive = true;
		
		if (pushConnect.isError()) {
			
			Messenger.warning("XmlSessionDataManager", "PushConnect failed: " + pushConnect.getError().message);
			
			// Not-authorized means the session is gone: the login is dropped and a fresh one is
			// started, and onLoggedIn then calls listenPush again.
			if (pushConnect.getError().code == PushResponseParser.ErrorCode.notAuthorized.getCode()) {
				
				Messenger.info("XmlSessionDataManager", "Login nulled, executing login task, push connect notification supressed.");
				
				login = null; // nulls this.login
				login(); // result will be notified via the login callback.
				
				return; // don't notify this failed login.
			}
		}
		
		// Other errors, like successes, are passed to listeners.
		notifyPushReceived(pushConnect.getResponseResult());		
	}
	
	@Override
	public synchronized void onPushPoll(PushPoll pushPoll) {
		
		if (pushPoll.isError()) {
			
			Messenger.warning ("XmlSessionDataManager", "PushPoll failed: " + pushPoll.getError().message);
		}
		
		notifyPushReceived(pushPoll.getResponseResult());

		if (!pushPoll.isError()) {
			// Listeners get the outlets again only when apply returns true for the cached outlets
			// config.
			if (outletsGet != null && !outletsGet.isError() && pushPoll.apply(outletsGet.outletsConfig)) {
				
				notifyOutletsGet(outletsGet);
			}
			if (schedulesGet != null && !schedulesGet.isError()) {
				
				pushPoll.apply(schedulesGet);
			}
		}
		if (!pushPoll.isError() && pushPoll.isUpdateDo()) {
			
			Messenger.info ("XmlSessionDataManager", "Starting silent getOutlets request.");
			
			// While a request runs, getOutlets below sends nothing, so updateDO makes
			// onGotDigitalOutputs start the follow-up.
			if (digitalOutputsInProgress) {
				// after the current request finished, a new request will be started:
				updateDO = true;
			}
			getOutlets(true, pushPoll.getContextPackage(), true); 
		}
		if (!pushPoll.isError() && pushPoll.isUpdateSchedules()) {
			
			Messenger.info("XmlSessionDataManager", "Starting getSchedules request.");
			
			// As with outlets, getSchedules below does nothing while a request runs, so this flag
			// carries the request until onSchedulesGet.
			if (schedulesInProgress) {
				
				updateSchedules = true;
			}
			getSchedules(pushPoll.getContextPackage());
		}
	}
	
	/**
	 * Returns true only when both caches are present and free of errors, that is, only when the
	 * timer configs were actually bound.
	 */
	private boolean configureSchedules() {
		
		boolean configured = false;
		
		if (outletsGet != null
			&& schedulesGet != null
			&& !outletsGet.isError()
			&& !schedulesGet.isError()) {
			
			for (OutletConfig oc : outletsGet.outletsConfig.outlets) {
				
				TimerConfigNetio4 timerConfig = (TimerConfigNetio4) oc.timerConfig;
				timerConfig.configure(schedulesGet);
			}
			
			configured = true;
		}
		
		return configured;
	}
	
	@Override
	public synchronized void saveState(Bundle outState) {
		
		Messenger.info ("SessionDataManager", "saveState");
		
		if (outState != null && alive) {
			
			outState.putString("save_state_type", getSaveStateType());
			
			// schedulesGet is not saved, so after a restore isSchedulesReady stays false until a
			// new schedules response arrives.
			outState.putSerializable(LOGIN, login);
			outState.putSerializable(KEY_OUTLETS_GET, outletsGet);
			
			communicator.saveState(outState);
			pushCommunicator.saveState(outState);
		}
	}
	
	@Override
	public synchronized void restoreState(Bundle inState) {
	
		Messenger.info ("SessionDataManager", "restoreState");
		
		if (inState != null && !alive) {
			
			// if we were still alive, we wouldn't want to restore anything.
			
			inState.containsKey(null);
			login = (Login) inState.getSerializable(LOGIN);
			outletsGet = (OutletsGet) inState.getSerializable(KEY_OUTLETS_GET);
			
			communicator.restoreState(inState);
			pushCommunicator.restoreState(inState);
			
			// Makes the next public getOutlets send a refresh, since the restored outlets may be
			// old.
			stateRestored = true;
			alive = true;
		}
	}

	// note: can be improved by reference counting communication requests?
	private void handleCommunicationState() {
		// Listeners hear one call per change; for example, repeated false-to-false checks notify
		// nothing.
		boolean active = isCommunicationActive();
		if (communicationActive != active) {
				
			notifyCommunicationState(active);
			communicationActive = active;
		}
	}
}
