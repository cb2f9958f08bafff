/*
 * Identifies a power strip's type by running two background probes against the same host. One
 * probe sends the NETIO4 XML ping and the other the NETIO230 cgi request, each through a copy of
 * the data item with the type forced. Both probes share a TaskHolder, a fail counter and a
 * volatile canceled flag. The first probe to succeed cancels the other and reports its type
 * through the callback. If both probes fail, UNKNOWN is reported.
 */
package com.elsanor.netioid.netio.communicator;

import android.os.AsyncTask;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.data.NetioDataItem;

import java.net.MalformedURLException;

/**
 * This is a special type of Communicator that is asynchronously sending
 * two different types of requests to given NETIO target and is then trying
 * to identify target's power strip type based on response.
 * 
 */
public class ArbiterCommunicator {

	/**
	 * Holds both probes so a winner, or cancelTasks, can cancel the other.
	 */
	private TaskHolder taskHolder;
	/**
	 * Counts failed probes and is changed only inside synchronized reportFail.
	 */
	private int fails;	
	/**
	 * Set by cancelTasks; once true, getNetioType starts nothing and finished probes report
	 * nothing.
	 */
	private volatile boolean canceled;

	private NetioDataItem dataItem;

	private IArbiterCommunicatorCallbacks callback;


	public ArbiterCommunicator(NetioDataItem dataItem, IArbiterCommunicatorCallbacks callback) {
		taskHolder = new TaskHolder();
		fails = 0;
		this.dataItem = dataItem;
		this.callback = callback;
	}


	public void getNetioType() {
		if (!canceled) {
			
			AsyncTask<Void, Void, Boolean> task4 = new IdentifyNetio4Task();
			taskHolder.addTask(task4);
			
			AsyncTask<Void, Void, Boolean> task230 = new IdentifyNetio230Task();
			taskHolder.addTask(task230);
			
			// Both tasks are registered before either is executed, so either one's success can
			// cancel the other.
			task4.execute();
			task230.execute();
		}
	}
	
	
	public synchronized void cancelTasks() {
		canceled = true;
		taskHolder.cancelTasks();
	}
	
	
	private synchronized void reportFail() {
		fails++;
		// Two probes run per getNetioType, so UNKNOWN is reported only once both have failed.
		if (fails == 2) {
			//NetioId was not able to talk to the target
			callback.onGotNetioType(ENetioType.UNKNOWN);
		}
	}
	
	
	protected class IdentifyNetio4Task extends AsyncTask<Void, Void, Boolean> {
				
		@Override
		protected Boolean doInBackground(Void... params) {
			Messenger.info("ArbiterCommunicator", "IdentifyNetio4");
			
			try {
				//Create a clone of dataItem which used NETIO4 for poking
				NetioDataItem pokeDataItem = new NetioDataItem(dataItem.title, dataItem.host, dataItem.port, dataItem.username,
						dataItem.password, ENetioType.NETIO4, dataItem.useSsl, dataItem.certificate);
				String response = ConnectionFactory.getResponseForRequest(pokeDataItem, "/xml", RequestConst.NETIO4_POKE);				
				// Counts as NETIO4 when the reply holds the expected error element or the notice
				// that the web interface moved to HTTPS.
				return (response.contains(RequestConst.NETIO4_POKE_RESPONSE)) || response.contains(RequestConst.SUBSTR_MOVED_TO_HTTPS);

			} catch (MalformedURLException e) {
				Messenger.error("ArbiterCommunicator:IdentifyNetio4", "Malformed URL: " + e.getMessage());
				return false;

			} catch (Exception e) {
				// Any exception, a certificate mismatch included, counts as a failed probe.
				Messenger.error("ArbiterCommunicator:IdentifyNetio4", "Error: " + e.getMessage());
				return false;
			}
		}
		
		
		protected void onProgressUpdate(Void... progress) {
		}


		protected void onPostExecute(Boolean result) {
			// Results are dropped once cancelTasks has run.
			if (!canceled) {
				taskHolder.removeTask(this);
				// A success cancels the remaining probe so only one type is reported.
				if (result) {
					//success_callback
					taskHolder.cancelTasks();
					callback.onGotNetioType(ENetioType.NETIO4);
				} else {
					//fail callback
					reportFail();
				}
			}
		}
	}
	

	protected class IdentifyNetio230Task extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Messenger.info("ArbiterCommunicator", "IdentifyNetio230");

			try {
				//Create a clone of dataItem which used NETIO230 for poking
				NetioDataItem pokeDataItem = new NetioDataItem(dataItem.title, dataItem.host, dataItem.port, dataItem.username,
						dataItem.password, ENetioType.NETIO230, dataItem.useSsl, dataItem.certificate);				
				// NETIO230 is probed with a plain request to the cgi path and no request body.
				String response = ConnectionFactory.getResponseForRequest(pokeDataItem, RequestConst.NETIO230_POKE, null);				
				return response.contains(RequestConst.NETIO230_POKE_RESPONSE);

			} catch (MalformedURLException e) {
				Messenger.error("ArbiterCommunicator:IdentifyNetio230", "Malformed URL: " + e.getMessage());
				return false;

			} catch (Exception e) {					
				Messenger.error("ArbiterCommunicator:IdentifyNetio230", "Error: " + e.getMessage());
				return false;
			}
		}
		
		
		protected void onProgressUpdate(Void... progress) {			
		}


		protected void onPostExecute(Boolean result) {
			if (!canceled) {
				taskHolder.removeTask(this);
				if (result) {
					//success callback
					taskHolder.cancelTasks();
					callback.onGotNetioType(ENetioType.NETIO230);
				} else {
					//fail callback
					reportFail();
				}
			}
		}
	}
	
}
