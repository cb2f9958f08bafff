/*
 * Runs device HTTP commands (port list, port state, timer mode, watchdog, logout) on Android
 * AsyncTasks, and hands each finished request object to IHttpCommunicatorCallbacks on the UI
 * thread, whether or not it succeeded. Every request goes through executeRequest. That method
 * opens a session and logs in first when the request context is not ready, and retries once after
 * session or authorization errors. All tasks share the session id in requestContext and the hash
 * in sessionInit, and any session init replaces both. After cancelTasks, the port commands are
 * ignored and the logout callback is suppressed.
 */
package com.elsanor.netioid.netio230.httpcommunicator;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ConnectionFactory;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.communicator.TaskHolder;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.EPortStatus;
import com.elsanor.netioid.netio230.httpcommunicator.http.Login;
import com.elsanor.netioid.netio230.httpcommunicator.http.Logout;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortElist;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetMode;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetState;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetWatchdog;
import com.elsanor.netioid.netio230.httpcommunicator.http.RequestContext;
import com.elsanor.netioid.netio230.httpcommunicator.http.ResponseParser;
import com.elsanor.netioid.netio230.httpcommunicator.http.SessionInit;

import java.io.IOException;
import java.net.MalformedURLException;

public class HttpCommunicator implements ISaveState {
	
	/**
	 * Bundle key under which saveState stores the session id; the data item uses a literal key
	 * instead.
	 */
	private static final String SESSION_ID = "session_id";
	/**
	 * Last successful session init, whose hash login needs. It is null after construction and
	 * stays null after restoreState.
	 */
	private SessionInit sessionInit;
	
	private NetioDataItem dataItem;
	/**
	 * Port command tasks are registered here so cancelTasks can stop them; logout tasks are never
	 * added.
	 */
	final private TaskHolder taskHolder;
	private final IHttpCommunicatorCallbacks callback;
	/**
	 * Written by session init on background threads and read by every request builder, hence
	 * volatile.
	 */
	private volatile RequestContext requestContext;
	/**
	 * Set only by cancelTasks and never cleared, so an instance stays cancelled for good.
	 */
	private volatile boolean canceled;
	
	public HttpCommunicator(IHttpCommunicatorCallbacks callback, NetioDataItem dataItem) {
		this.dataItem = dataItem;
		this.callback = callback;
		taskHolder = new TaskHolder();
		requestContext = new RequestContext();
		canceled = false;
		disableConnectionReuseIfNecessary();					
	}

	/**
	 * Saves the data item and session id only; sessionInit is not part of the saved state.
	 */
	@Override
	public void saveState(Bundle outState) {
		outState.putSerializable("netio_data_item", dataItem);
		outState.putSerializable(SESSION_ID, requestContext.sessionId);
	}

	/**
	 * The session id comes back but sessionInit stays null, so the next login first opens a fresh
	 * session.
	 */
	@Override
	public void restoreState(Bundle inState){
		dataItem = (NetioDataItem) inState.getSerializable("netio_data_item");
		requestContext.sessionId = inState.getString(SESSION_ID);
	}
	
	/**
	 * After this returns, the four command methods do nothing and LogoutTask skips its callback.
	 */
	public synchronized void cancelTasks() {
		canceled = true;
		taskHolder.cancelTasks();
	}
	
	/*
	 * Executes only logout asynchronously.
	 */
	public synchronized void logout() {
		Logout logout;
		LogoutTask getLogoutTask;
		
		// Runs even after cancelTasks and is not registered in taskHolder, so cancelling does not
		// stop a logout in progress.
		getLogoutTask = new LogoutTask();
		logout = new Logout();
		getLogoutTask.execute(logout);
	}
	
	/**
	 * Each command method hands its request to a new AsyncTask. The result, failed or not, comes
	 * back through the matching callback, with the request object carrying any error.
	 */
	public synchronized void getPortElist(ContextPackage contextPackage) {

		if (!canceled) {
			PortElist getPortElist;
			PortElistTask getPortElistTask;
			
			getPortElistTask = new PortElistTask();
			getPortElist = new PortElist(contextPackage);
			taskHolder.addTask(getPortElistTask);
			getPortElistTask.execute(getPortElist);			
		}
	}
	
	/**
	 * Same flow as getPortElist, reporting through onPortSetExecuted.
	 */
	public synchronized void runPortSetCommand(int portId, EPortStatus reqStatus, ContextPackage contextPackage) {
		
		if (!canceled) {
			PortSetState portSet;
			PortSetTask portSetTask;
			
			portSetTask = new PortSetTask();
			portSet = new PortSetState(portId, reqStatus, contextPackage);
			taskHolder.addTask(portSetTask);
			portSetTask.execute(portSet);					
		}
	}
	
	/**
	 * Same flow, reporting through onPortSetModeExecuted.
	 */
	public synchronized void runTimerSetCommand(int portId, boolean timerMode, ContextPackage contextPackage) {
		
		if (!canceled) {
			PortSetMode portSetMode;
			PortSetModeTask portSetModeTask;
			
			portSetModeTask = new PortSetModeTask();
			portSetMode = new PortSetMode(portId, timerMode, contextPackage);
			taskHolder.addTask(portSetModeTask);
			portSetModeTask.execute(portSetMode);					
		}
	}
	
	/**
	 * Same flow, reporting through onPortSetWatchdogExecuted.
	 */
	public synchronized void runWatchdogSetCommand(int portId, boolean setWatchdog, ContextPackage contextPackage) {
		
		if (!canceled) {
			PortSetWatchdog portSetWatchdog;
			PortSetWatchdogTask portSetWatchdogTask;
			
			portSetWatchdogTask = new PortSetWatchdogTask();
			portSetWatchdog = new PortSetWatchdog(portId, setWatchdog, contextPackage);
			taskHolder.addTask(portSetWatchdogTask);
			portSetWatchdogTask.execute(portSetWatchdog);	
		}
	}

	private void disableConnectionReuseIfNecessary() {
		// Disables HTTP keep-alive on Froyo and older platforms
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// The property is process-wide, so it affects every HttpURLConnection in the app, not
			// only this communicator's.
			System.setProperty("http.keepAlive", "false");
		}	
	}
	
	/*
	 * Handles the execution of requests (parsers). For all parsers except those related to logging in/out,
	 * before executing a request, it checks if a valid session exists and if not, executes session
	 * fetching and login requests and then executes the parser's request. It also handles other
	 * parser error codes.
	 */
	private Boolean executeRequest(ResponseParser parser) {
		String response;
		int iterations;
		boolean success;
		
		success = true;
		try {
			// Session init, login and logout get a single attempt; other requests get a second
			// attempt after recovery.
			iterations = (parser instanceof SessionInit) || (parser instanceof Login) ||
					(parser instanceof Logout) ? 1 : 2;
			for (int i = 0;i < iterations; i++) {
				// The same three types are excluded here because the session and login helpers run
				// them through this very method. Without the check, they would try to open a
				// session for themselves.
				if (!(parser instanceof SessionInit) && !(parser instanceof Login) && !(parser instanceof Logout) && !requestContext.isReady()) {
					if (!executeRequestSessionInit(parser))
						return false;
					if (!executeRequestLogin(parser))
						return false;
				}
				// The request is rebuilt from requestContext on every pass, so a retry picks up a
				// session id set during recovery.
				response = ConnectionFactory.getResponseForRequest(dataItem, parser.getRequest(requestContext), null);
				parser.parse(response);
				// A missing error or an HTML format error means the page could not be parsed. That
				// ends the request as a failure, with no retry.
				if ((parser.getError() == null) || (parser.getError().code == ResponseParser.ErrorCode.HTML_FORMAT_ERROR.getCode())) {
					Messenger.warning("Communicator:executeRequest", "Failed to parse the html response.");
					success = false;
					break;
				}
				// Example: a port set answered with INVALID_SESSION_ID on pass 0 gets a new
				// session and login, then is resent on pass 1. If that answer is also an error,
				// the i + 1 == iterations branch ends the loop with success still true. So true
				// only means a response was parsed, and callers must still compare the error code
				// with NOERR.
				if ((parser.getError() != null) && (parser.getError().code == ResponseParser.ErrorCode.NOERR.getCode()))
					break;
				// The session is recovered only for a further attempt, so a logout that finds its
				// session gone does not open a new one.
				else if (i + 1 == iterations)
					break;
				else if ((parser.getError().code == ResponseParser.ErrorCode.INVALID_SESSION_ID.getCode()) || (parser.getError().code == ResponseParser.ErrorCode.CONNECTION_TIMEOUT.getCode())) {
					Messenger.warning("Communicator:executeRequest", "Invalid session id, executing session init request.");
					if (!executeRequestSessionInit(parser)) {
						success = false;
						break;
					}
				}
				// Any other error code gets no recovery, and the unchanged request is simply sent
				// again on the next pass.
				if ((parser.getError().code == ResponseParser.ErrorCode.INVALID_SESSION_ID.getCode()) || (parser.getError().code == ResponseParser.ErrorCode.CONNECTION_TIMEOUT.getCode()) || (parser.getError().code == ResponseParser.ErrorCode.NOT_AUTHORIZED.getCode()))
					if (!executeRequestLogin(parser)) {
						success = false;
						break;
					}
			}
		} catch (MalformedURLException e) {
			Messenger.error("Communicator:executeRequest", "Malformed URL: "+e.getMessage());
			success = false;
		} catch (IOException e) {
			Messenger.error("Communicator:executeRequest", "I/O: "+e.getMessage());
			success = false;
		} catch(Exception e) {
			Messenger.error("Communicator:executeRequest", "Internal error: "+e.getMessage());
			success = false;
		}
		return success;
	}
	
	/**
	 * Runs SessionInit synchronously on the calling thread through executeRequest. On failure, its
	 * code and message are copied into the caller's parser so the callback can see why the command
	 * failed. On success, its session id and hash become current for all later requests.
	 */
	private boolean executeRequestSessionInit(ResponseParser parser) {
		
		SessionInitSyncTask getSsidTask;
		SessionInit ssid;
		boolean success;
		
		success = true;
		getSsidTask = new SessionInitSyncTask();
		ssid = getSsidTask.run();
		
		if (ssid.isError()) {
			parser.getError().code = ssid.getError().code;
			parser.getError().message = "Session error: "+ssid.getError().message;
			success = false;
		} else {
			this.sessionInit = ssid;
			this.requestContext.sessionId = ssid.getSsid();
		}
		return success;
	}
	
	/**
	 * Logs in with the data item's credentials and the current session hash, opening a session
	 * first when none is known. A login failure is copied into the caller's parser error, as a
	 * session failure is.
	 */
	private boolean executeRequestLogin(ResponseParser parser) {
	
		LoginSyncTask loginTask;
		Login login;

		// A session id restored from saved state comes without its hash, so a new session is
		// opened for the login.
		if (this.sessionInit == null && !executeRequestSessionInit(parser))
			return false;
		loginTask = new LoginSyncTask();
		login = loginTask.run(this.sessionInit.getHash());
		if (login.isError()) {
			parser.getError().code = login.getError().code;
			parser.getError().message = "Login failed: "+login.getError().message;
			return false;
		}
		return true;
	}
	
	/**
	 * Not an AsyncTask: run executes on the caller's thread, which is already a background task.
	 */
	protected class LoginSyncTask {

		/**
		 * The Login is returned even on failure; the caller decides by its isError.
		 */
		private Login run(String ssidHash) {
			Login login;
			
			Messenger.info("Communicator", "LoginSyncTask");
			login = new Login(dataItem.username, dataItem.password, ssidHash);
			if (!executeRequest(login)) {
				Messenger.info("Communicator:LoginSyncTask", "Login request failed.");
			} else {
				Messenger.info("Communicator:LoginSyncTask", "Login request succeeded: "+!login.isError());
			}
			return login;
		}
	}
	
	/**
	 * Synchronous like LoginSyncTask, and used only from executeRequestSessionInit.
	 */
	protected class SessionInitSyncTask {
		private SessionInit run() {
			SessionInit ssidRequest;
			
			Messenger.info("Communicator", "SsidTask");
			ssidRequest = new SessionInit();
			// The NOERR check here only selects the log message; the caller inspects the returned
			// SessionInit itself.
			if (!executeRequest(ssidRequest) || (ssidRequest.getError().code != ResponseParser.ErrorCode.NOERR.getCode())) {
				Messenger.info("Communicator:SsidTask", "Get ssid request failed.");
			} else {
				Messenger.info("Communicator:SsidTask", "Get ssid request succeeded: "+!ssidRequest.isError());
			}
			return ssidRequest;
		}
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the callback
	 * runs on the UI thread. The request object goes both in and out, carrying its parsed data and
	 * error.
	 */
	protected class PortElistTask extends AsyncTask<PortElist, Void, PortElist> {
		@Override
		protected PortElist doInBackground(PortElist... portElistReq) {
			
			Messenger.info("Communicator", "GetPortElistTask");
			// Both a false result and a parsed non-NOERR code count as failure here, but that only
			// changes the log; the request is returned either way.
			if (!executeRequest(portElistReq[0]) || (portElistReq[0].getError().code != ResponseParser.ErrorCode.NOERR.getCode())) {
				Messenger.info("Communicator:GetPortElistTask", "Get port elist request failed.");
			} else {
				Messenger.info("Communicator:GetPortElistTask", "Get port elist request succeeded: "+!portElistReq[0].isError());
			}
			return portElistReq[0];
		}
		/**
		 * No progress is ever published, so this stays empty, as in the other tasks.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(PortElist param) {
			callback.onGotPortElist(param);
		}
	}
	
	/**
	 * Same pattern as PortElistTask, for a port state change.
	 */
	protected class PortSetTask extends AsyncTask<PortSetState, Void, PortSetState> {
		@Override
		protected PortSetState doInBackground(PortSetState... portSetReq) {

			Messenger.info("Communicator", "PortSetTask");
			if (!executeRequest(portSetReq[0]) || (portSetReq[0].getError().code != ResponseParser.ErrorCode.NOERR.getCode())) {
				Messenger.info("Communicator:PortSetTask", "Port set request failed.");
			} else {
				Messenger.info("CommunicatorPortSetTask", "Port set request succeeded: "+!portSetReq[0].isError());
			}
			return portSetReq[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(PortSetState param) {
			callback.onPortSetExecuted(param);
		}
	}
	
	/**
	 * Same pattern, for switching a port's timer mode.
	 */
	protected class PortSetModeTask extends AsyncTask<PortSetMode, Void, PortSetMode> {
		@Override
		protected PortSetMode doInBackground(PortSetMode... portModeReq) {

			Messenger.info("Communicator", "PortSetModeTask");
			if (!executeRequest(portModeReq[0]) || (portModeReq[0].getError().code != ResponseParser.ErrorCode.NOERR.getCode())) {
				Messenger.info("Communicator:PortSetModeTask", "Port set mode request failed.");
			} else {
				Messenger.info("Communicator:PortSetModeTask", "Port set mode request succeeded: "+!portModeReq[0].isError());
			}
			return portModeReq[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(PortSetMode param) {
			callback.onPortSetModeExecuted(param);
		}
	}
	
	/**
	 * Same pattern, for setting a port's watchdog.
	 */
	protected class PortSetWatchdogTask extends AsyncTask<PortSetWatchdog, Void, PortSetWatchdog> {
		@Override
		protected PortSetWatchdog doInBackground(PortSetWatchdog... portWatchdogReq) {

			Messenger.info("Communicator", "PortSetWatchdogTask");
			if (!executeRequest(portWatchdogReq[0]) || (portWatchdogReq[0].getError().code != ResponseParser.ErrorCode.NOERR.getCode())) {
				Messenger.info("Communicator:PortSetWatchdogTask", "Port set watchdog request failed.");
			} else {
				Messenger.info("Communicator:PortSetWatchdogTask", "Port set watchdog request succeeded: "+!portWatchdogReq[0].isError());
			}
			return portWatchdogReq[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(PortSetWatchdog param) {
			callback.onPortSetWatchdogExecuted(param);
		}
	}
	
	protected class LogoutTask extends AsyncTask<Logout, Void, Logout> {
		@Override
		protected Logout doInBackground(Logout... params) {

			Messenger.info("Communicator", "LogoutTask");
			// Only the executeRequest result is checked, so a parsed logout error is still logged
			// as succeeded, with the message ending in false.
			if (!executeRequest(params[0])) {
				Messenger.info("Communicator:Logout", "Logout failed.");
			} else {
				Messenger.info("Communicator:Logout", "Logout succeeded: "+!params[0].isError());
			}
			return params[0];
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Logout param) {
			// When cancelled, the task neither leaves taskHolder nor reports onLoggedOut.
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onLoggedOut(param);
			}
		}
	}
}
