/*
 * Shows the timer, watchdog and reset controls of one outlet, chosen by an index from the
 * launching Intent or the saved Bundle. Session data comes from NetioList's static managers: the
 * screen reads outlet configuration through getOutlets(false, null), sends timer, watchdog or
 * outlet-set requests from onSwitchPortState, and receives their results through the
 * ISessionDataCallbacks methods. Callbacks are registered in onResume and dropped in onPause, and
 * push listening starts in onResume and is cancelled in onStop. Successful results are written
 * into the outlet entry returned by getOutlets and redrawn through PortDetailGui; failed ones show
 * a dialog and stop the matching slider's action.
 */
package com.elsanor.netioid.portdetail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.INetioActionListener;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.session.ISessionDataCallbacks;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;
import com.elsanor.netioid.netiolist.NetioList;

public class PortDetail extends Activity implements INetioActionListener, ISessionDataCallbacks {
	/**
	 * Intent extra and Bundle key for the outlet index; that index selects both outlets[portId]
	 * and getOutletConfig(portId).
	 */
	public final static String KEY_PORT_DETAIL_ITEM = "port_detail_item";
	private int portId;
	private PortDetailGui portDetailGui;
	private LogoBarHandler logoBarHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Messenger.register(this);
		Messenger.info("PortDetail", "onCreate");

		// NetioList's shared state is restored first, because the logo bar and outlet lookups
		// below read its session managers.
		NetioList.restoreState(savedInstanceState);
		restoreState(savedInstanceState);

		setContentView(R.layout.port_detail);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Get the Port Id
		if (savedInstanceState != null) {
			// After recreation the index is the value saveState stored with putInt; the Bundle
			// hands it back boxed, hence the Integer cast.
			portId = (Integer) savedInstanceState.getSerializable(KEY_PORT_DETAIL_ITEM);
			restoreState(savedInstanceState);
		}
		else {
			Bundle extras = getIntent().getExtras();
			// getInt falls back to -1 when the key is missing, so -1 marks an absent index.
			// Example: an Intent with no extras shows the fatal dialog and returns, leaving
			// portDetailGui null.
			if (extras == null || extras.getInt(KEY_PORT_DETAIL_ITEM, -1) == -1) {
				Dialog dialog = DialogFactory.getErrorMessageDialog(this,
						getResources().getString(R.string.netio_internal_error_title),
						getResources().getString(R.string.netio_internal_error_message), false, new FatalErrorClickOk());
				dialog.show();
				return;
			}
			portId = extras.getInt(KEY_PORT_DETAIL_ITEM);
		}

		// Create logo bar
		logoBarHandler = new LogoBarHandler(this);
		// portId indexes the outlets array directly, so it must lie within the device's outlet
		// count.
		logoBarHandler.setTitle(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
				.outlets[portId].outletName);
		logoBarHandler.setMessage(NetioList.getSessionManager().getActualNetioDataItem().title);
		logoBarHandler.setSslLogoVisibility(NetioList.getSessionManager().getActualNetioDataItem().useSsl);

		ViewGroup portDetailItemLayout = (ViewGroup) findViewById(R.id.port_detail_items);
		try {
			// Any exception while binding the sliders ends in the same fatal dialog, whose OK
			// handler finishes the activity.
			portDetailGui = new PortDetailGui(portDetailItemLayout, this);
		}
		catch (Exception e) {
			Dialog dialog = DialogFactory.getErrorMessageDialog(this,
					getResources().getString(R.string.netio_internal_error_title),
					getResources().getString(R.string.netio_internal_error_message), false, new FatalErrorClickOk());
			dialog.show();
			return;
		}

		Messenger.info("PortDetail", "created");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Messenger.info("PortDetail", "onPause");
		// Stops receiving session results while the screen is in the background; onResume
		// registers again.
		NetioList.getSessionDataManager().unregisterCallbacks(this);
		Messenger.unregister(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the push listening started by onResume and renewed by onPushReceived.
		NetioList.getSessionDataManager().cancelPush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Messenger.register(this);
		Messenger.info("PortDetail", "onResume");
		// portDetailGui is null when onCreate returned early; its error dialog ends the activity.
		if (portDetailGui == null) {
			return;
		}
		NetioList.getSessionDataManager().registerCallbacks(this);
		// Redraws the controls from current data on each resume, since this activity was
		// unregistered from callbacks while paused.
		portDetailGui.setOutletConfig(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
				.getOutletConfig(portId));
		NetioList.getSessionDataManager().listenPush();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// NetioList's state is saved next to the index so onCreate can restore both in the same
		// order.
		NetioList.saveState(savedInstanceState);
		saveState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	public synchronized void saveState(Bundle savedState) {
		Messenger.info("PortDetail", "saveState");
		// Stored as an int; onCreate reads it back through getSerializable.
		savedState.putInt(KEY_PORT_DETAIL_ITEM, portId);
	}

	/**
	 * Only logs; the index itself is read directly in onCreate.
	 */
	public synchronized void restoreState(Bundle savedState) {
		Messenger.info("PortDetail", "restoreState");
	}

	// INetioActionListener implementations...
	@Override
	public void onCommunicationState(boolean connected) {
	}

	@Override
	public void onSwitchPortState(int switchId) {
		// switchId is the index of the reporting Slider, matching the PortDetailGui constants.
		switch (switchId) {
		case PortDetailGui.TIMER_ID:
			// turnedOn first holds the timer's current enabled flag, and every branch below sends
			// its opposite.
			boolean turnedOn = NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
					.getOutletConfig(portId).timerEnabled;
			if (NetioList.getSessionDataManager() instanceof XmlSessionDataManager) {
				EOutletState outletState = NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
						.getOutletConfig(portId).outletState;
				// Covers enabling the timer while the outlet is ON or STARTING on an
				// XmlSessionDataManager: with no schedule the user must confirm first, and with a
				// schedule the request is sent at once.
				if (!turnedOn && (outletState == EOutletState.ON || outletState == EOutletState.STARTING)) {
					// Check if user has not enabled a schedule
					boolean scheduleEnabled = ((XmlSessionDataManager) NetioList.getSessionDataManager())
							.isScheduleEnabled(portId);
					if (!scheduleEnabled) {
						// Ask user
						DialogFactory.showYesNoQuestionDialog(this,
								String.format(getResources().getString(R.string.netio_turn_off_outlet_title),
										NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
												.outlets[portId].outletName),
								getResources().getString(R.string.netio_turn_off_outlet_message),
								new DialogClickListener() {
									@Override
									public void onClick(View v) {
										super.onClick(v);
										// RUN!
										NetioList.getSessionDataManager().runTimerSet(portId, true, null);
									}
								}, new DialogClickListener() {
									@Override
									public void onClick(View v) {
										super.onClick(v);
										// Declining stops the timer slider's pending action, since
										// no request is sent.
										portDetailGui.updateItemError(switchId);
									}
								});
						// Returns without sending; only the Yes handler issues the request.
						return;
					}
					NetioList.getSessionDataManager().runTimerSet(portId, !turnedOn, null);
					// Sent once: the default path below would send the same request again.
					break;
				}
			}
			// Example: timerEnabled true gives turnedOn false, so runTimerSet asks to disable the
			// timer.
			turnedOn = !turnedOn;
			// RUN!
			NetioList.getSessionDataManager().runTimerSet(portId, turnedOn, null);
			break;
		case PortDetailGui.WATCHDOG_ID:
			turnedOn = NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
					.getOutletConfig(portId).watchdogEnabled;
			// Same toggle as the timer: watchdogEnabled false becomes a request to enable it.
			turnedOn = !turnedOn;
			// RUN!
			NetioList.getSessionDataManager().runWatchdogSet(portId, turnedOn, null);
			break;
		// Reset has no on/off flag; it always requests the RESETTING state, whose result arrives
		// in onOutletSet.
		case PortDetailGui.RESET_ID:
			// RUN!
			NetioList.getSessionDataManager().runOutletSet(portId, EOutletState.RESETTING, null);
			break;
		}
	}

	// ISessionDataCallbacks implementations...
	@Override
	public void onOutletsGet(OutletsGet response) {
		// A failed outlet read only shows a dialog, and the controls keep their previous values.
		if (response.isError()) {
			DialogFactory.showErrorMessageDialog(this,
					getResources().getString(R.string.netio_outlets_get_error_title), String.format(
							getResources().getString(R.string.netio_outlets_get_error_message), response.stateMessage),
					false);
		}
		else {
			portDetailGui.setOutletConfig(response.outletsConfig.getOutletConfig(portId));
		}
	}

	@Override
	public void onOutletsSetAll(OutletsSetAll response) {
	}

	@Override
	public void onOutletSet(OutletSet response) {
		// Results for other outlets are ignored; each callback here filters by portId.
		if (response.outletId == portId) {
			// An error is checked only for reset requests; for those it shows a dialog and stops
			// the reset slider without touching the stored state.
			if (response.outletState == EOutletState.RESETTING) {
				if (response.isError()) {
					// Show error message dialog
					DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.reset_error_title),
							String.format(getResources().getString(R.string.reset_error_message),
									NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[portId].outletName,
									response.stateMessage), true);
					// Stop action
					portDetailGui.updateItemError(PortDetailGui.RESET_ID);
					return;
				}
			}
			// Update state
			NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
					.outlets[portId].outletState = response.outletState;
			// Update GUI
			portDetailGui.setOutletConfig(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
					.outlets[portId]);
		}
	}

	@Override
	public void onTimerSet(TimerSet response) {
		if (response.outletId == portId) {
			// response.enabled picks the enable or disable wording of the error dialog.
			if (response.isError()) {
				// Show error message dialog
				if (response.enabled) {
					DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.timer_error_title),
							String.format(getResources().getString(R.string.timer_enable_error_message),
									NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[portId].outletName,
									response.stateMessage), true);
				}
				else {
					DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.timer_error_title),
							String.format(getResources().getString(R.string.timer_disable_error_message),
									NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[portId].outletName,
									response.stateMessage), true);
				}
				// Stop action
				portDetailGui.updateItemError(PortDetailGui.TIMER_ID);
			}
			else {
				// On success the new flag is written into the outlet entry from getOutlets before
				// the GUI reads that same entry back.
				NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
						.outlets[portId].timerEnabled = response.enabled;
				// Update GUI
				portDetailGui.setOutletConfig(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
						.outlets[portId]);
			}
		}
	}

	@Override
	public void onWatchdogSet(WatchdogSet response) {
		if (response.outletId == portId) {
			// Mirrors onTimerSet for the watchdog flag, dialog texts and slider.
			if (response.isError()) {
				// Show error message dialog
				if (response.enabled) {
					DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.watchdog_error_title),
							String.format(getResources().getString(R.string.watchdog_enable_error_message),
									NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[portId].outletName,
									response.stateMessage), true);
				}
				else {
					DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.watchdog_error_title),
							String.format(getResources().getString(R.string.watchdog_disable_error_message),
									NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[portId].outletName,
									response.stateMessage), true);
				}
				// Stop action
				portDetailGui.updateItemError(PortDetailGui.WATCHDOG_ID);
			}
			else {
				NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
						.outlets[portId].watchdogEnabled = response.enabled;
				// Update GUI
				portDetailGui.setOutletConfig(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig
						.outlets[portId]);
			}
		}
	}

	@Override
	public void onLoggedIn(ResponseResult response) {
	}

	@Override
	public void onLoggedOut(ResponseResult response) {
	}

	@Override
	public void onPushReceived(ResponseResult response) {
		// Each push result starts listening again, the same call onResume makes, until onStop
		// cancels it.
		NetioList.getSessionDataManager().listenPush();
	}

	/**
	 * OK handler of the fatal error dialogs; it finishes the activity so the screen does not stay
	 * open without a valid outlet index or GUI.
	 */
	private class FatalErrorClickOk extends DialogClickListener {
		@Override
		public void onClick(View v) {
			super.onClick(v);
			PortDetail.this.finish();
		}
	}
}
