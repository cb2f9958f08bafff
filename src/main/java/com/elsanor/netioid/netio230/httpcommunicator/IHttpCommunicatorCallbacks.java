/*
 * Callbacks from HttpCommunicator, each called on the UI thread from a task's onPostExecute with
 * the executed request, whether or not it succeeded, so implementations check its error.
 * onLoggedOut is skipped after cancelTasks.
 */
package com.elsanor.netioid.netio230.httpcommunicator;

import com.elsanor.netioid.netio230.httpcommunicator.http.Logout;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortElist;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetMode;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetState;
import com.elsanor.netioid.netio230.httpcommunicator.http.PortSetWatchdog;

/*
 * Callbacks invoked by the HttpCommunicator when its requests have been executed.
 */
public interface IHttpCommunicatorCallbacks {

	
	public void onPortSetExecuted(PortSetState param);
	
	
	public void onGotPortElist(PortElist param);
	
	
	public void onLoggedOut(Logout param);
	
	
	public void onPortSetModeExecuted(PortSetMode param);


	public void onPortSetWatchdogExecuted(PortSetWatchdog param);
}
