/*
 * Binds the three slider rows of the port detail layout to one outlet's configuration. The
 * constructor pairs each matching layout child with a Slider and its text view, and
 * setOutletConfig redraws timer, watchdog and reset from one OutletConfig and then stops the
 * pending action of all three sliders; updateItemError stops just one. The index constants are
 * shared with PortDetail, which uses them to pick the request to send.
 */
package com.elsanor.netioid.portdetail;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.components.slider.ISliderConfigurator;
import com.elsanor.netioid.components.slider.ResetSliderConfigurator;
import com.elsanor.netioid.components.slider.Slider;
import com.elsanor.netioid.components.slider.TimerSliderConfigurator;
import com.elsanor.netioid.components.slider.WatchdogSliderConfigurator;
import com.elsanor.netioid.netio.INetioActionListener;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletConfig;

public class PortDetailGui {
	public static final int TIMER_ID = 0;
	public static final int WATCHDOG_ID = 1;
	public static final int RESET_ID = 2;
	private static final int ITEMS = 3;
	private TimerSliderConfigurator timerConfigurator = new TimerSliderConfigurator(false, false);
	private WatchdogSliderConfigurator watchdogConfigurator = new WatchdogSliderConfigurator(false, false);
	private ResetSliderConfigurator resetConfigurator = new ResetSliderConfigurator(false, false);
	/**
	 * Must come after the three configurator fields: field initializers run in declaration order,
	 * so placing it earlier would fill the array with nulls. Its order matches the index
	 * constants.
	 */
	private ISliderConfigurator[] switchConfiguration = { timerConfigurator,
			watchdogConfigurator, resetConfigurator };
	private Resources resources;

	private Slider[] slider = new Slider[ITEMS];
	private TextView[] text = new TextView[ITEMS];

	public PortDetailGui(ViewGroup listView, INetioActionListener callback) {
		// Matching children are taken in layout order, so the first three become timer, watchdog
		// and reset; setOutletConfig touches all ITEMS entries, so the layout must supply at least
		// three, and a fourth would run past the arrays.
		int number = 0;
		// Items are found by the port_detail_item id in the layout
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (listView.getChildAt(i).findViewById(R.id.port_detail_item) != null) {
				View item = listView.getChildAt(i);
				// The index passed to each Slider equals the TIMER_ID, WATCHDOG_ID or RESET_ID
				// constant that PortDetail.onSwitchPortState switches on.
				slider[number] = new Slider(item, number, callback, switchConfiguration[number], false);
				text[number] = (TextView) item.findViewById(R.id.item_text);
				++number;
			}
		}
		resources = listView.getResources();
	}

	public void setOutletConfig(OutletConfig outletConfig) {
		setTimer(outletConfig);
		setWatchdog(outletConfig);
		setReset(outletConfig);

		// Try turn off progress wheel
		for (int i = 0; i < ITEMS; i++) {
			slider[i].stopAction();
		}
	}

	public void updateItemError(int switchId) {
		// switchId must be TIMER_ID, WATCHDOG_ID or RESET_ID; any other value falls outside the
		// arrays.
		slider[switchId].stopAction();
	}

	private void setTimer(OutletConfig outletConfig) {
		text[TIMER_ID].setText(outletConfig.timerConfig.getHtmlDescription(resources));
		// The second argument tells the configurator whether the timer setup is valid; an invalid
		// setup leaves the slider disabled whatever timerEnabled says.
		timerConfigurator.setState(outletConfig.timerEnabled, outletConfig.timerConfig.isValid());
		if (outletConfig.timerConfig.isValid()) {
			slider[TIMER_ID].setEnabled(timerConfigurator);
		}
		else {
			slider[TIMER_ID].setDisabled(timerConfigurator);
		}
	}

	private void setWatchdog(OutletConfig outletConfig) {
		text[WATCHDOG_ID].setText(outletConfig.watchdogConfig.getHtmlDescription(resources));
		watchdogConfigurator.setState(outletConfig.watchdogEnabled, outletConfig.watchdogConfig.isValid());
		if (outletConfig.watchdogConfig.isValid()) {
			slider[WATCHDOG_ID].setEnabled(watchdogConfigurator);
		}
		else {
			slider[WATCHDOG_ID].setDisabled(watchdogConfigurator);
		}
	}

	private void setReset(OutletConfig outletConfig) {
		text[RESET_ID].setText(resources.getString(R.string.port_detail_reset));
		// Reset is offered only for a running outlet. Example: OFF gives setState(false, false)
		// with the slider disabled, and RESETTING gives setState(false, true), still disabled.
		if (outletConfig.outletState == EOutletState.ON || outletConfig.outletState == EOutletState.STARTING) {
			resetConfigurator.setState(false, false);
			slider[RESET_ID].setEnabled(resetConfigurator);
		}
		else {
			resetConfigurator.setState(false, outletConfig.outletState == EOutletState.RESETTING);
			slider[RESET_ID].setDisabled(resetConfigurator);
		}

	}
}
