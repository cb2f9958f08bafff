/*
 * Wraps the drawer in root: it builds an allOff Slider on the view with id drawer, using a new
 * PowerButtonAllOffSliderConfigurator, enables it at once, and passes pull toggling on to the
 * WrappingSlidingDrawer. root must contain both views for the casts and calls to work.
 */
package com.elsanor.netioid.components;

import android.view.View;

import com.elsanor.netioid.R;
import com.elsanor.netioid.components.slider.PowerButtonAllOffSliderConfigurator;
import com.elsanor.netioid.components.slider.Slider;
import com.elsanor.netioid.netio.INetioActionListener;
import com.elsanor.netioid.netio.WrappingSlidingDrawer;

public class DrawerHolder
{
	private Slider slider;
    private WrappingSlidingDrawer sliding_drawer;

	public DrawerHolder(View root, final int id, INetioActionListener actionListener)
	{
        PowerButtonAllOffSliderConfigurator configurator = new PowerButtonAllOffSliderConfigurator();
        slider = new Slider(root.findViewById(R.id.drawer), id, actionListener, configurator, true);
        sliding_drawer = (WrappingSlidingDrawer) root.findViewById(R.id.wrapping_sliding_drawer);

        // setEnabled applies the configurator's blink and drawable levels, which the Slider
        // constructor does not set.
        slider.setEnabled(configurator);
	}

    public void setDrawerPull(boolean enabled)
    {
        sliding_drawer.setDrawerPull(enabled);
    }
}
