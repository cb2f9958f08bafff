/*
 * Keeps a push channel to the device as a chain of background requests. Given a successful login,
 * listenPush takes its session id and starts a connect request, or a poll once a connect has
 * succeeded. Each task's onPostExecute updates the shared request context, the connected flag and
 * the error backoff, then passes the result to the callback. pushInProgress allows one request at
 * a time, and cancelTasks suppresses the results of tasks still running.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push;

import android.os.AsyncTask;
import android.os.Bundle;

import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.communicator.ConnectionFactory;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.communicator.TaskHolder;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushConnect;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushPoll;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushRequestContext;
import com.elsanor.netioid.netio4.xmlcommunicator.push.xml.PushResponseParser;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.Login;

import java.io.IOException;
import java.net.MalformedURLException;

import org.xmlpull.v1.XmlPullParserException;

public class PushCommunicator implements ISaveState {
	/**
	 * Bundle key for the session id; the data item uses its own literal key.
	 */
	private static final String SESSION_ID = "push_session_id";	
	private static final String PUSH_FILE_PATH = "/push";
	
	private IPushCommunicatorCallbacks callback;
	private NetioDataItem dataItem;
	/**
	 * Holds the session id, subscription and ackId from which every request body is built.
	 */
	private volatile PushRequestContext requestContext;
	private volatile boolean canceled;
	/**
	 * Set while a connect or poll is outstanding, so listenPush cannot start a second one;
	 * onPostExecute and cancelTasks clear it.
	 */
	private volatile Boolean pushInProgress;
	/**
	 * True after a connect without error; a failed poll clears it, so the next listenPush connects
	 * again.
	 */
	private volatile boolean pushConnected;
	private TaskHolder taskHolder;
	private PushDelayer pushDelay;
	/**
	 * Given to every PushConnect and PushPoll that listenPush creates; it is null until
	 * setPushContextPackage is called.
	 */
	private ContextPackage pushContextPackage;
	
	public PushCommunicator( IPushCommunicatorCallbacks callback, NetioDataItem dataItem) {
		this.callback = callback;
		this.dataItem = dataItem;
		this.taskHolder = new TaskHolder();
		this.pushDelay = new PushDelayer();
		this.requestContext = new PushRequestContext();
		this.canceled = false;
		this.pushInProgress = false;
		this.pushConnected = false;
	}
	

	@Override
	public void saveState(final Bundle saveState) {
		// Subscription, ackId and the flags are not saved.
		saveState.putSerializable("netio_data_item", this.dataItem);
		saveState.putSerializable(SESSION_ID, this.requestContext.sessionId);
	}
	
	@Override
	public void restoreState(final Bundle restoreState) {
    	this.dataItem = (NetioDataItem) restoreState.getSerializable("netio_data_item");
    	// listenPush overwrites this with the new login's session id, so the restored value lasts
    	// only until the next push start.
    	this.requestContext.sessionId = restoreState.getString(SESSION_ID);
	}
	
	/**
	 * canceled is set first, so tasks still finishing skip their result handling and callback.
	 * pushInProgress is cleared so a later listenPush can start again.
	 */
	public synchronized void cancelTasks() {
		this.canceled = true;
		this.taskHolder.cancelTasks();
		this.pushInProgress = false;
	}
	
	public synchronized void setPushContextPackage(ContextPackage pcp) {
		this.pushContextPackage = pcp;
	}
	
	public synchronized void listenPush( Login loginResponse) {
		PushConnectTask pushConnectTask;
		PushPollTask pushPollTask;
		PushConnect pushConnectRequest;
		PushPoll pushPollRequest;
		
		// A new listenPush call lifts an earlier cancel, so tasks finishing from now on report
		// back again.
		if( this.canceled) {
			this.canceled = false;
		}//if
		
		// Does nothing while a request is outstanding or when the login is missing or failed.
		if( this.pushInProgress == false && loginResponse != null && !loginResponse.isError() ) {
			Messenger.info( "PushCommunicator", "Starting push connection.");
			
			this.pushInProgress = true;
			this.requestContext.sessionId = loginResponse.getSessionId();
			
			// The first call connects. After a successful connect, each further call polls with
			// the subscription and ackId held in requestContext.
			if( this.pushConnected == false ) {
				pushConnectTask = new PushConnectTask();
				pushConnectRequest = new PushConnect( this.pushContextPackage);
				this.taskHolder.addTask( pushConnectTask);
				pushConnectTask.execute( pushConnectRequest);
			} else {
				pushPollTask = new PushPollTask();
				pushPollRequest = new PushPoll( this.pushContextPackage);
				this.taskHolder.addTask( pushPollTask);
				pushPollTask.execute( pushPollRequest);
			}//ifEls
		}//if
	}//listenPush
	
	/** Sends the request of any <code>PushResponseParser</code> and parses the response into it. */
	private boolean executeRequest( final PushResponseParser requestToExecute) {
		String xmlResponse;
		// Stays false on any exception, so the tasks log the request's own error and still return
		// the request.
		boolean processed = false;
		
		try {
			Messenger.info("PushCommunicator", "Sending request with ackId = " + requestContext.ackId);
			// The body is built from requestContext at send time, so it carries the session id,
			// subscription and ackId current at that moment.
			xmlResponse = ConnectionFactory.getResponseForRequest( this.dataItem, PUSH_FILE_PATH, requestToExecute.getRequest( requestContext));
			requestToExecute.parse( xmlResponse);
			// Reached only when both sending and parsing return without exception.
			processed = true;
		} catch (final MalformedURLException e) {
			Messenger.error( "PushCommunicator", "Malformed URL: " + e.getMessage());
		} catch (final XmlPullParserException e) {
			Messenger.error( "PushCommunicator", "Xml pull parser: " + e.getMessage());
		} catch (final IOException e) {
			Messenger.error( "PushCommunicator", "I/O: " + e.getMessage());
		} catch (final Exception e) {
			Messenger.error( "PushCommunicator", "Error:" + e.getMessage());
		}
		
		return processed;
	}
	
	private class PushConnectTask extends AsyncTask<PushConnect, Void, PushConnect> {
		@Override
		protected PushConnect doInBackground(final PushConnect... connectRequest) {
			Messenger.info("PushCommunicator", "PushConnectTask");
			// Sleeps on the background thread according to consecutive errors. For example, three
			// failed requests raise the index to 3, giving a 3 second wait from {0,0,1,3,5,10,30}.
			pushDelay.delayPush(); //Delay push communication if errors occurred!
			if( !executeRequest( connectRequest[0])  ) {
				Messenger.info("PushCommunicator", "PushConnect request failed: " + connectRequest[0].getError().message);
			} else {
				Messenger.info("PushCommunicator", "PushConnect request succeeded.");
			}
			
			// The request is returned even on failure, so onPostExecute always has a result to
			// inspect.
			return connectRequest[0];
		}
		
		@Override
		protected void onProgressUpdate(final Void... progress) {
			//Nothing to do
		}
		
		@Override
		protected void onPostExecute(final PushConnect result) {
			// Cleared before the cancel check, so a canceled run never leaves pushInProgress set.
			pushInProgress = false;
			if( !canceled ) {
				taskHolder.removeTask( PushConnectTask.this);
				// A new subscription restarts acknowledgment at ackId 0; this runs even when the
				// connect failed.
				requestContext.subscription = result.getSubscription();
				requestContext.ackId = 0;
				Messenger.info("PushCommunicator", "PushConnectTask: Setting ackId to " + requestContext.ackId);
				// Uses the communicator's monitor, the same lock that listenPush and cancelTasks
				// hold.
				synchronized(PushCommunicator.this) {
					if( !result.isError() ) { 
						pushConnected = true;
					}
				}
				// Success resets the backoff to no delay; failure moves it one step up, to at most
				// 30 seconds.
				pushDelay.setIsOk( !result.isError() );
				// The listener gets the result whether or not it failed.
				PushCommunicator.this.callback.onPushConnect( result);
			}//if - the listener didn't call cancelTasks()
		}//onPostExecute
	}//Class ConnectTask
	
	private class PushPollTask extends AsyncTask<PushPoll, Void, PushPoll> {
		@Override
		protected PushPoll doInBackground(final PushPoll... pollRequest) {
			Messenger.info("PushCommunicator", "PushPollTask");
			pushDelay.delayPush(); //Delay push communication if errors occurred!
			if( !executeRequest( pollRequest[0])  ) {
				Messenger.info("PushCommunicator", "PushPoll request failed: " + pollRequest[0].getError().message);
			} else {
				Messenger.info("PushCommunicator", "PushPoll request succeeded.");
			}
			
			return pollRequest[0];
		}
		
		@Override
		protected void onProgressUpdate(final Void... progress) {
			//Nothing to do
		}
		
		@Override
		protected void onPostExecute(final PushPoll result) {
			pushInProgress = false;
			if( !canceled ) {
				taskHolder.removeTask( PushPollTask.this);
				
				if( result.isError()) {
					// A failed poll drops the connection state, so the next listenPush sends a
					// fresh connect, which resets ackId to 0.
					pushConnected = false;
				} else if( result.getAckId() != null ) {
					requestContext.ackId = result.getAckId();
					Messenger.info("PushCommunicator", "PushPollTask: Setting ackId to " + requestContext.ackId);
				}
				
				// Same backoff rule as after a connect.
				pushDelay.setIsOk( !result.isError());
				PushCommunicator.this.callback.onPushPoll( result);
			}//if - the listener didn't call cancelTasks()
		}//onPostExecute
	}//class PushPollTask
}//class PushCommunicator
