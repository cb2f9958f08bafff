package com.elsanor.netioid.netio.communicator;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * This class holds references to AsyncTask objects in its ArrayList.
 * Used for related actor class on task completing (so the second task can be killed safely)
 * 
 */
public class TaskHolder {
	
	private ArrayList<AsyncTask> taskList;
	
	public TaskHolder() {
		taskList = new ArrayList<AsyncTask>();
	}
	
	
	public void addTask(AsyncTask task) {
		// Every operation locks the holder, so adds, removes and the cancel loop never interleave.
		synchronized(this) {
			taskList.add(task);
		}		
	}
	
	public void removeTask(AsyncTask task) {
		synchronized(this) {
			taskList.remove(task);
		}		
	}
	
	public void cancelTasks() {
		synchronized(this) {
			for (AsyncTask task : taskList) {
				// false lets running requests finish without interruption. clear() then drops
				// every reference, so a later removeTask has nothing to remove.
				task.cancel(false);
			}
			taskList.clear();
		}
	}
}
