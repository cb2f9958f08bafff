/*
 * Runs two delayed callbacks, finish and lock, through a Handler made on the constructing thread's
 * Looper, and delivers them to the given callbacks object. Scheduling either one first removes any
 * pending post of the same runnable, so only the latest delay counts. The lock callback always
 * receives the context package given at construction.
 */
package com.elsanor.netioid.widget;

import android.os.Handler;

import com.elsanor.netioid.netio.communicator.ContextPackage;

public class WidgetDelayedScheduler {

	private IWidgetDelayedSchedulerCallbacks callback;
	private Handler handler;
	private FinishRunnable finishRunnable;
	private LockRunnable lockRunnable;

	public WidgetDelayedScheduler(IWidgetDelayedSchedulerCallbacks callback, ContextPackage context) {
		this.callback = callback;
		handler = new Handler();
		finishRunnable = new FinishRunnable();
		lockRunnable = new LockRunnable(context);
	}

	/*
	 * Schedule finish callback.
	 */
	public synchronized void scheduleFinish(long timeMilis) {
		// Removing first keeps at most one finish post pending: a call with 5000 after one with
		// 1000 leaves only the 5000 ms post.
		unscheduleFinish();
		handler.postDelayed(finishRunnable, timeMilis);
	}

	public synchronized void unscheduleFinish() {
		handler.removeCallbacks(finishRunnable);
	}

	/*
	 * Schedule lock callback.
	 */
	public synchronized void scheduleLock(long timeMilis) {
		unscheduleLock();
		handler.postDelayed(lockRunnable, timeMilis);
	}

	public synchronized void unscheduleLock() {
		handler.removeCallbacks(lockRunnable);
	}

	public synchronized void unscheduleAll() {
		unscheduleFinish();
		unscheduleLock();
	}

	// Invoked when finish delay is finished
	private class FinishRunnable implements Runnable {
		@Override
		public void run() {
			callback.onDelayedFinish();
		}
	}

	// Invoked when lock delay is finished
	private class LockRunnable implements Runnable {

		private ContextPackage contextPackage;

		public LockRunnable(ContextPackage contextPackage) {
			this.contextPackage = contextPackage;
		}

		@Override
		public void run() {
			callback.onDelayedLock(contextPackage);
		}
	}
}
