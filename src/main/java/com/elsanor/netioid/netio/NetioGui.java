package com.elsanor.netioid.netio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.components.DrawerHolder;
import com.elsanor.netioid.components.StateIndicator;
import com.elsanor.netioid.components.slider.PowerButtonSliderConfigurator;
import com.elsanor.netioid.components.slider.Slider;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.data.OutletsConfig;

/**
 * View holder for all NetioGui relevant components (ports, slider drawer).
 * The start functionality here is to show Netio port layout to the user. Clicking on the
 * "timer" or "watchdog" icon, or long-clicking a port, requests the detail of that outlet.
 * 
 */
public class NetioGui implements View.OnClickListener, View.OnLongClickListener {

	private final LinearLayout netioPorts;
	/**
	 * Passed to DrawerHolder as the all-off slider's id. It lies outside the per-port slider ids 0
	 * to 3.
	 */
	public static final int ALL_OFF_SLIDER_ID = 100;

	private final View[] portView;
	private final TextView[] portName;
	private final StateIndicator[] powerIndicator;
	private final StateIndicator[] timerIndicator;
	private final StateIndicator[] watchdogIndicator;
	private final TextView[] consumption;
	private final Slider[] slider;

	private final DrawerHolder drawerHolder;
	private final LinearLayout drawer;

	private final INetioOutletDetailListener outletDetailListener;

	/**
	 * Constructor of NetioGui.
	 * @param rootView View which holds references to GUI items.
	 * @param netioActionListener Listener for port switching actions.
	 * @param outletDetailListener Listener for outlet detail requests.
	 */
	public NetioGui(ViewGroup rootView, INetioActionListener netioActionListener, INetioOutletDetailListener outletDetailListener) {
		this.outletDetailListener = outletDetailListener;

		netioPorts = (LinearLayout) rootView.findViewById(R.id.netio_ports);

		// Fixed at four slots. The layout must hold no more than four netio_slot_item children,
		// and setOutlets expects all four to be filled.
		portView = new View[NetioConf.PORTS];
		portName = new TextView[NetioConf.PORTS];
		powerIndicator = new StateIndicator[NetioConf.PORTS];
		timerIndicator = new StateIndicator[NetioConf.PORTS];
		watchdogIndicator = new StateIndicator[NetioConf.PORTS];
		consumption = new TextView[NetioConf.PORTS];
		slider = new Slider[NetioConf.PORTS];

		drawer = (LinearLayout) rootView.findViewById(R.id.drawer);
		drawerHolder = new DrawerHolder(drawer, ALL_OFF_SLIDER_ID, netioActionListener);

		//Set the sliders in OFF state when displayed 
		PowerButtonSliderConfigurator sliderConfig = new PowerButtonSliderConfigurator(EOutletState.OFF); 

		//Index variable counts only children that are port slots, so the ports
		// are filled without gaps.
		int index = 0;

		for (int i=0; i<netioPorts.getChildCount(); i++) { 
			// Only children that contain a netio_slot_item count as ports. Other children are
			// skipped without advancing index.
			if ((netioPorts.getChildAt(i).findViewById(R.id.netio_slot_item)) != null) {
				portView[index] = netioPorts.getChildAt(i);
				portName[index] = (TextView) portView[index].findViewById(R.id.netio_slot_item_text);
				powerIndicator[index] = (StateIndicator) portView[index].findViewById(R.id.power_button);
				timerIndicator[index] = (StateIndicator) portView[index].findViewById(R.id.timer_indicator);
				watchdogIndicator[index] = (StateIndicator) portView[index].findViewById(R.id.watchdog_indicator);
				consumption[index] = (TextView) portView[index].findViewById(R.id.consumption_text);
				slider[index] = new Slider(portView[index], index, netioActionListener, sliderConfig, false);

				// The tag carries the slot index so the shared click handlers know which outlet
				// was hit. It must be an Integer for the casts in onClick and onLongClick.
				timerIndicator[index].setTag(index);
				watchdogIndicator[index].setTag(index);
				portView[index].setTag(index);

				//attach a click listeners to the indicators and slots
				timerIndicator[index].setOnClickListener(this);				
				watchdogIndicator[index].setOnClickListener(this);
				timerIndicator[index].setOnLongClickListener(this);				
				watchdogIndicator[index].setOnLongClickListener(this);
				portView[index].setOnLongClickListener(this);

				index++;
			}	
		}
	}

	
	@Override
	public void onClick(View v) {
		outletDetailListener.onOutletDetail((Integer)v.getTag());		
	}

	@Override
	public boolean onLongClick(View v) {
		outletDetailListener.onOutletDetail((Integer)v.getTag());
		// Returning true consumes the long click, so a normal click is not delivered for the same
		// press.
		return true;
	}


	/**
	 * Add all outlet ports using parsed AllOutlets object.
	 * @param outletsConfig Parsed response with all port configurations.
	 */
	public void setOutlets(OutletsConfig outletsConfig) {
		// Created once and reused. setState updates it for each outlet before the slider call.
		PowerButtonSliderConfigurator sliderConfig = new PowerButtonSliderConfigurator(EOutletState.OFF); 
		// Always four outlets, so outletsConfig must provide configs for indices 0 to 3.
		for (int i=0; i<NetioConf.PORTS; i++) {
			OutletConfig outletConfig = outletsConfig.getOutletConfig(i);
			portName[i].setText(outletConfig.outletName);
			sliderConfig.setState(outletConfig.outletState);
			// RESETTING disables the slider. Any other state re-enables it showing that state.
			if(outletConfig.outletState == EOutletState.RESETTING) {
				slider[i].setDisabled(sliderConfig);
			} else {
				slider[i].setEnabled(sliderConfig);
			}
			timerIndicator[i].setState(outletConfig.timerEnabled);
			watchdogIndicator[i].setState(outletConfig.watchdogEnabled);
			// A negative value leaves the view's visibility and text untouched. For example, 35
			// shows "35 W".
			if(outletConfig.consumption>=0) {
				consumption[i].setVisibility(View.VISIBLE);
				consumption[i].setText(outletConfig.consumption + " W");
			}		
		}		
	}

	/**
	 * Update port with new state.
	 * @param portId Id of port which state is updated.
	 * @param portState New port state. 
	 */
	public void updatePort(int portId, EOutletState portState) {
		// Same rule as setOutlets: RESETTING disables the slider and other states enable it.
		PowerButtonSliderConfigurator sliderConfig = new PowerButtonSliderConfigurator(portState); 
		if(portState == EOutletState.RESETTING) {
			slider[portId].setDisabled(sliderConfig);
		} else {
			slider[portId].setEnabled(sliderConfig);
		}
		// Ends the action begun by startPortAction, after the new state has been applied.
		slider[portId].stopAction();
	}

	/**
	 * Inform slider that operation has not been fulfilled.
	 * @param portId Port on which the operation failed.
	 */
	public void updatePortError(int portId) {
		slider[portId].stopAction();
	}

	/**
	 * Update port with new configuration.
	 * @param portId Id of port which configuration is updated.
	 * @param outletConfig New port configuration. 
	 */
	public void updatePortConfig(int portId, OutletConfig outletConfig) {
		portName[portId].setText(outletConfig.outletName);
		timerIndicator[portId].setState(outletConfig.timerEnabled);
		watchdogIndicator[portId].setState(outletConfig.watchdogEnabled);
		// Only the text changes here. Visibility stays as setOutlets left it.
		if(outletConfig.consumption>=0) {
			consumption[portId].setText(outletConfig.consumption + " W");
		}
	}

	/**
	 * Set visibility of NETIO ports and drawer.
	 * @param isVisible If true then ports and drawer are visible, otherwise they are invisible.
	 */
	public void setNetioPortsVisibility (boolean isVisible) {
		if (isVisible) {
			netioPorts.setVisibility(View.VISIBLE);
			drawer.setVisibility(View.VISIBLE);
		}
		else {	
			// INVISIBLE keeps the layout space, unlike GONE.
			netioPorts.setVisibility(View.INVISIBLE);
			drawer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Started here and ended by stopAction in updatePort or updatePortError.
	 */
	public void startPortAction(int portId) {
		slider[portId].startAction();	
	}

	/**
	 * Set the drawer in/out.
	 * @param isOut Whether the drawer is pulled out.
	 */
	public void setDrawerPull(boolean isOut) {
		drawerHolder.setDrawerPull(isOut);
	}

	public boolean getNetioPortsVisibility(){
		// Only VISIBLE counts, so INVISIBLE and GONE both return false.
		return netioPorts.getVisibility() == View.VISIBLE;
	}
}
