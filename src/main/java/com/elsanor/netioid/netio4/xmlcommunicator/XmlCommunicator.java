/*
 * Sends XML requests to a NETIO4 device through ConnectionFactory and returns each parsed request
 * object to IXmlCommunicatorCallbacks. Each public method builds a request object and runs it in
 * its own AsyncTask, registered with the TaskHolder except for logout. The task calls
 * executeRequest, which logs in first when the shared RequestContext is not ready and logs in
 * again after a not-authorized reply. Every login goes through LoginSyncTask, which uses
 * loginInProgress to let only one run at a time and stores the new session ID in RequestContext.
 * cancelTasks blocks new registered requests and all callbacks; saveState and restoreState carry
 * the settings and session ID through a Bundle.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ConnectionFactory;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.communicator.TaskHolder;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.EOutSetState;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.DigitalOutputs;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Login;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Logout;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.OutSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.RequestContext;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.ResponseParser;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.ScheduleSet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SchedulesGet;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SetAll;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.WdSet;

import java.io.IOException;
import java.net.MalformedURLException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlCommunicator implements ISaveState {

	/**
	 * Device path that every XML request is posted to; CertificateCommunicator uses it too.
	 */
	public static final String REQUEST_FILE_PATH = "/xml";
	private final IXmlCommunicatorCallbacks callback;
	private final TaskHolder taskHolder;
	/**
	 * Shared by all tasks: executeRequest checks readiness on it and builds requests from it, and
	 * LoginSyncTask writes its sessionId after a successful login.
	 */
	private volatile RequestContext requestContext;
	private volatile boolean canceled;
	/**
	 * Read and written only while holding this instance's lock; true while LoginSyncTask.run is
	 * executing a login request.
	 */
	private volatile Boolean loginInProgress;
	private NetioDataItem dataItem;

	private static final String SESSION_ID = "session_id";

	public XmlCommunicator(IXmlCommunicatorCallbacks callback, NetioDataItem dataItem) {
		this.callback = callback;
		this.dataItem = dataItem;
		taskHolder = new TaskHolder();
		requestContext = new RequestContext();
		canceled = false;
		loginInProgress = false;
		// This is a JVM-wide system property, so it affects every HTTP connection in the process,
		// not just this instance's.
		System.setProperty("http.keepAlive", "true");
	}

	@Override
	public void saveState(Bundle bundle) {
		// The keys here must match those read in restoreState.
		bundle.putSerializable("netio_data_item", dataItem);
		bundle.putSerializable(SESSION_ID, requestContext.sessionId);
	}

	@Override
	public void restoreState(Bundle bundle) {
		dataItem = (NetioDataItem) bundle.getSerializable("netio_data_item");
		// Only the session ID is restored into the existing RequestContext; the replaced dataItem
		// is used by all later requests and logins.
		requestContext.sessionId = bundle.getString(SESSION_ID);
	}

	public synchronized void cancelTasks() {
		canceled = true;
		taskHolder.cancelTasks();
	}

	//NOTE not added to the task holder, so it is not cancellable.
	public synchronized void logout() {
		// Has no canceled check, so it runs even after cancelTasks, but LogoutTask still
		// suppresses its callback once canceled.
		LogoutTask logoutTask = new LogoutTask();
		Logout logout = new Logout();
		logoutTask.execute(logout);
	}

	public synchronized void login() {		
		// Every registered request follows this order: skip when canceled, add the task to the
		// holder, then execute it, so that cancelTasks can reach it.
		if (!canceled) {
			LoginTask loginTask = new LoginTask();
			Login login = new Login(dataItem.username, dataItem.password, dataItem.host);
			taskHolder.addTask(loginTask);
			loginTask.execute(login);
		}
	}

	public synchronized void getDigitalOutputs(ContextPackage contextPackage) {
		if (!canceled) {
			DigitalOutputsTask getDigitalOutputsTask = new DigitalOutputsTask();
			DigitalOutputs digitalOutputs = new DigitalOutputs(contextPackage);
			taskHolder.addTask(getDigitalOutputsTask);
			getDigitalOutputsTask.execute(digitalOutputs);
		}
	}

	public synchronized void runOutletSet(int outletId, EOutSetState outSetState, ContextPackage contextPackage) {
		if (!canceled) {
			OutSetTask outSetTask = new OutSetTask();
			OutSet outSet = new OutSet(outletId, outSetState, contextPackage);
			taskHolder.addTask(outSetTask);
			outSetTask.execute(outSet);
		}
	}

	public synchronized void runSetAll(EOutSetState setAllState, ContextPackage contextPackage) {
		if (!canceled) {
			SetAllTask setAllTask = new SetAllTask();
			SetAll setAll = new SetAll(setAllState, contextPackage);
			taskHolder.addTask(setAllTask);
			setAllTask.execute(setAll);
		}
	}

	public synchronized void runScheduleSet(int outletId, boolean enable, ContextPackage contextPackage) {
		if (!canceled) {
			ScheduleSetTask scheduleSetTask = new ScheduleSetTask();
			ScheduleSet scheduleSet = new ScheduleSet(outletId, enable, contextPackage);
			taskHolder.addTask(scheduleSetTask);
			scheduleSetTask.execute(scheduleSet);
		}
	}

	public synchronized void runWatchdogSet(int outletId, boolean enable, ContextPackage contextPackage) {
		if (!canceled) {
			WdSetTask wdSetTask = new WdSetTask();
			WdSet wdSet = new WdSet(outletId, enable, contextPackage);
			taskHolder.addTask(wdSetTask);
			wdSetTask.execute(wdSet);
		}
	}

	public synchronized void getSchedules(ContextPackage contextPackage) {
		if (!canceled) {
			SchedulesGetTask schedulesGetTask = new SchedulesGetTask();
			SchedulesGet schedulesGet = new SchedulesGet(contextPackage);
			taskHolder.addTask(schedulesGetTask);
			schedulesGetTask.execute(schedulesGet);
		}
	}

	/**
	 * Runs one request synchronously on the calling background thread and leaves the reply or
	 * error in the parser. True means the loop ended by a break, so the caller still has to judge
	 * the parser's error. False means the request failed or was refused.
	 */
	private Boolean executeRequest(ResponseParser parser) {
		String xmlPage;
		try {
			// A Login or Logout gets a single attempt. Any other request gets two attempts, so one
			// expired session can be renewed by a login and the request sent again.
			int tries = ((parser instanceof Login) || (parser instanceof Logout)) ? 1 : 2;
			for (int i = 0; i < tries; i++) {
				//Before executing make sure a session ID is available.
				if ((!(parser instanceof Login)) && (!(parser instanceof Logout))) {
					//It is neither a Login nor a Logout request.
					if (!requestContext.isReady()) {
						//Not ready, do Login first. Only if login was successful execute initial request.
						if (!executeRequestLogin(parser)) {
							return false;
						}
					}
				}
				//Execute the main request.
				xmlPage = ConnectionFactory.getResponseForRequest(dataItem, XmlCommunicator.REQUEST_FILE_PATH, parser.getRequest(requestContext));
				//Analyze the response.
				parser.parse(xmlPage);
				// Every reply is expected to carry an error element whose code decides what
				// follows, and a missing element counts as failure.
				if (parser.getError() == null) {
					Messenger.warning("XmlCommunicator:executeRequest", "Failed to parse an error element in the xml response.");
					return false;
				}
				if (parser.getError().code == ResponseParser.ErrorCode.notAuthorized.getCode()) {
					if ((parser instanceof Login) || (parser instanceof Logout)) {
						Messenger.warning("XmlCommunicator:executeRequest", "Not authorized error during Login or Logout request.");
						break;
					} else {
						Messenger.warning("XmlCommunicator:executeRequest", "Not authorized error, executing Login request.");
						// Trace for an OutSet: the first reply is notAuthorized at i=0, the login
						// succeeds, and 1 != 2, so it is retried; if the second reply is
						// notAuthorized too, it logs in again, then returns false since i+1 == 2.
						if (!executeRequestLogin(parser)) {
							return false;
						}
						// After the last attempt the request stays refused, whatever the login did.
						if (i + 1 == tries) {
							return false;
						}
					}
				} else if (parser.getError().code == ResponseParser.ErrorCode.badUsernameOrPassword.getCode()) {
					// Bad credentials end the request at once, without a login attempt.
					return false;
				} else {
					// Any other code, including success, ends the loop and leads to true.
					break;
				}
			}
		} catch (XmlSslConnection.WrongCertificateException e) {
			Messenger.error("XmlCommunicator:executeRequest", "Wrong certificate: " + e.getMessage());
			// The certificate failure is written into the parser as notAuthorized only when the
			// parser holds no error yet, so the callback can see it there.
			if (!parser.isError()) {
				parser.getError().code = ResponseParser.ErrorCode.notAuthorized.getCode();
				parser.getError().message = e.getMessage();
			}
			return false;
		} catch (MalformedURLException e) {
			Messenger.error("XmlCommunicator:executeRequest", "Malformed URL: " + e.getMessage());
			return false;
		} catch (XmlPullParserException e) {
			Messenger.error("XmlCommunicator:executeRequest", "Xml pull parser: " + e.getMessage());
			return false;
		} catch (IOException e) {
			Messenger.error("XmlCommunicator:executeRequest", "I/O: " + e.getMessage());
			return false;
		} catch (Exception e) {
			Messenger.error("XmlCommunicator:executeRequest", "Error:" + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Logs in synchronously on the current thread. On failure it copies the login's error code and
	 * a prefixed message into the given parser's error and returns false. On success it reports
	 * the login to the callback and returns true.
	 */
	private boolean executeRequestLogin(ResponseParser parser) {
		LoginSyncTask loginSynctask = new LoginSyncTask();
		// Declared final so the posted Runnable can capture it.
		final Login login = new Login(dataItem.username, dataItem.password, dataItem.host);
		loginSynctask.run(login);
		if (login.isError()) {
			//If login failed set the error.
			parser.getError().code = login.getError().code;
			parser.getError().message = "Login failed: " + login.getError().message;
			return false;
		}
		// Reported on the main thread, as the tasks report theirs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Cancellation is checked when the Runnable runs, not when it is posted.
				if (!canceled) {
					callback.onLoggedIn(login);
				}
			}
		});
		return true;
	}

	/**
	 * Each request task below has the same shape. doInBackground runs executeRequest and returns
	 * the same request object whether it succeeded or not, so the callback receives either the
	 * parsed data or the error stored in it. onPostExecute runs on the main thread and, unless
	 * canceled, deregisters the task and calls back.
	 */
	protected class SchedulesGetTask extends AsyncTask<SchedulesGet, Void, SchedulesGet> {
		@Override
		protected SchedulesGet doInBackground(SchedulesGet... data) {
			Messenger.info("XmlCommunicator", "SchedulesGet");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:SchedulesGetTask", "SchedulesGet request failed.");
			} else {
				Messenger.info("XmlCommunicator:SchedulesGetTask", "SchedulesGet request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(SchedulesGet result) {
			// Once canceled, the task stays in the holder and no callback fires.
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onSchedulesGet(result);
			}
		}
	}

	/**
	 * Watchdog enable/disable request; its result goes to onWdSet.
	 */
	protected class WdSetTask extends AsyncTask<WdSet, Void, WdSet> {
		@Override
		protected WdSet doInBackground(WdSet... data) {
			Messenger.info("XmlCommunicator", "WdSet");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:WdSetTask", "WdSet request failed.");
			} else {
				Messenger.info("XmlCommunicator:WdSetTask", "WdSet request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(WdSet result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onWdSet(result);
			}
		}
	}

	/**
	 * Schedule enable/disable request; its result goes to onScheduleSet.
	 */
	protected class ScheduleSetTask extends AsyncTask<ScheduleSet, Void, ScheduleSet> {
		@Override
		protected ScheduleSet doInBackground(ScheduleSet... data) {
			Messenger.info("XmlCommunicator", "ScheduleSet");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:ScheduleSetTask", "ScheduleSet request failed.");
			} else {
				Messenger.info("XmlCommunicator:ScheduleSetTask", "ScheduleSet request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(ScheduleSet result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onScheduleSet(result);
			}
		}
	}

	/**
	 * Request that sets all outputs to one state; its result goes to onSetAll.
	 */
	protected class SetAllTask extends AsyncTask<SetAll, Void, SetAll> {
		@Override
		protected SetAll doInBackground(SetAll... data) {
			Messenger.info("XmlCommunicator", "SetAll");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:SetAllTask", "SetAll request failed.");
			} else {
				Messenger.info("XmlCommunicator:SetAllTask", "SetAll request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(SetAll result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onSetAll(result);
			}
		}
	}

	/**
	 * Request that sets the state of one output; its result goes to onOutSet.
	 */
	protected class OutSetTask extends AsyncTask<OutSet, Void, OutSet> {
		@Override
		protected OutSet doInBackground(OutSet... data) {
			Messenger.info("XmlCommunicator", "OutSet");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:OutSetTask", "OutSet request failed.");
			} else {
				Messenger.info("XmlCommunicator:OutSetTask", "OutSet request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(OutSet result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onOutSet(result);
			}
		}
	}

	/**
	 * Reads the digital outputs; the filled request object goes to onGotDigitalOutputs.
	 */
	protected class DigitalOutputsTask extends AsyncTask<DigitalOutputs, Void, DigitalOutputs> {
		@Override
		protected DigitalOutputs doInBackground(DigitalOutputs... data) {
			Messenger.info("XmlCommunicator", "DigitalOutputs");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:DigitalOutputsTask", "DigitalOutputs request failed.");
			} else {
				Messenger.info("XmlCommunicator:DigitalOutputsTask", "DigitalOutputs request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(DigitalOutputs result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onGotDigitalOutputs(result);
			}
		}
	}

	/**
	 * Runs with a single attempt and no readiness check, using whatever session ID RequestContext
	 * holds at that moment.
	 */
	protected class LogoutTask extends AsyncTask<Logout, Void, Logout> {
		@Override
		protected Logout doInBackground(Logout... data) {
			Messenger.info("XmlCommunicator", "LogoutTask");
			if (!executeRequest(data[0])) {
				Messenger.info("XmlCommunicator:LogoutTask", "Logout request failed.");
			} else {
				Messenger.info("XmlCommunicator:LogoutTask", "Logout request succeeded.");
			}
			return data[0];
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Logout result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onLoggedOut(result);
			}
		}
	}

	protected class LoginTask extends AsyncTask<Login, Void, Login> {
		@Override
		protected Login doInBackground(Login... data) {
			// Goes through the same guarded path as the logins that executeRequest starts, so a
			// login() call and an automatic login cannot both run at once.
			LoginSyncTask loginSyncTask = new LoginSyncTask();
			return loginSyncTask.run(data[0]);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(Login result) {
			// A run skipped as pending leaves the flag to the login that is running.
			if (result.getError().code != ResponseParser.ErrorCode.operationPending.getCode()) {
				// Takes the same lock that guards loginInProgress in LoginSyncTask and in the
				// synchronized public methods.
				synchronized (XmlCommunicator.this) {
					loginInProgress = false;
				}
			}
			if (!canceled) {
				taskHolder.removeTask(this);
				// The callback also receives a result marked as pending, whose error code tells
				// the caller that another login is still running.
				callback.onLoggedIn(result);
			}
		}
	}

	/**
	 * Runs on whichever background thread calls it: LoginTask, or a request task inside
	 * executeRequestLogin.
	 */
	protected class LoginSyncTask {
		private Login run(Login input) {
			Messenger.info("Communicator", "LoginSyncTask");
			// The check and the set happen under one lock, so two threads cannot both start a
			// login. For example, if OutSet and DigitalOutputs tasks both find no session, the
			// first sends the login and the second gets its Login back marked pending without any
			// network call.
			synchronized (XmlCommunicator.this) {
				if (loginInProgress) {
					Messenger.info("XmlCommunicator:LoginSyncTask", "Login already in progress, skipping request.");
					//Inform the caller that the operation is pending.
					input.setOperationPending();
					return input;
				} else {
					loginInProgress = true;
				}
			}

			// A Login gets one attempt and skips the session check in executeRequest, so this
			// cannot recurse into another login.
			if (!executeRequest(input)) {
				Messenger.info("XmlCommunicator:LoginSyncTask", "Login request failed.");
			} else {
				// Only a hash of the session ID is written to the log.
				Messenger.info("XmlCommunicator:LoginSyncTask", "Login request succeeded. SessionId hash: "
						+ input.getSessionId().hashCode());
			}

			synchronized (XmlCommunicator.this) {
				loginInProgress = false;
			}

			// The session ID is replaced only on success, so a failed login keeps the previous
			// one. The callback is left to the caller, which reports on the main thread.
			if (!input.isError()) {
				requestContext.sessionId = input.getSessionId();
			}

			// The same object that was passed in is returned, carrying either the session ID or
			// the error.
			return input;
		}
	}

}
