/*
 * Maps an EOutletState onto slider settings: the power image while live, a resetting image while
 * disabled, and an on or off hint text. The state can be changed with setState, so the same
 * instance can be read again by setEnabled or setDisabled after the outlet changes. Every switch
 * throws NullPointerException when state is null.
 */
package com.elsanor.netioid.components.slider;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.EOutletState;

public class PowerButtonSliderConfigurator implements ISliderConfigurator
{
    private static final int POWER_BUTTON_ID = R.drawable.power_button;
    private static final int RESETTING_BUTTON_ID = R.drawable.ic_power_button_resetting;

    private static final int[] TEXT_IDS = new int[] {R.string.netio_slide_on_text, R.string.netio_slide_off_text};

    private EOutletState state;

    public PowerButtonSliderConfigurator(EOutletState state)
    {
        this.state = state;
    }

    public void setState(EOutletState state)
    {
        this.state = state;
    }

    @Override
    public int getEnabledResourceId()
    {
        return POWER_BUTTON_ID;
    }

    @Override
    public int getDisabledResourceId()
    {
        return RESETTING_BUTTON_ID;
    }

    @Override
    public int[] getTextResourceIds()
    {
        return TEXT_IDS;
    }

    /**
     * Only OFF blinks to level 1; ON, RESETTING, STARTING and any other value give 0.
     */
    @Override
    public int getBlinkToLevel()
    {
        switch(state)
        {
        case ON:         default: return 0;
        case OFF:                 return 1;
        case RESETTING:  return 0;
        case STARTING:   return 0;
        }
    }

    /**
     * STARTING uses a third drawable level, 2; ON uses 1 and every other state uses 0.
     */
    @Override
    public int getEnabledDrawableLevel()
    {
        switch(state)
        {
        case ON:         return 1;
        case OFF:        return 0;
        case RESETTING:  return 0;
        case STARTING:   return 2;
        default:         return 0;
        }
    }

    /**
     * Only RESETTING lights the disabled icon, at level 1.
     */
    @Override
    public int getDisabledDrawableLevel()
    {
        switch(state)
        {
        case ON:         default: return 0;
        case OFF:                 return 0;
        case RESETTING:  return 1;
        case STARTING:            return 0;
        }


    }

    /**
     * This is an index into TEXT_IDS: ON and STARTING give 1, the off text, and OFF and RESETTING
     * give 0, the on text.
     */
    @Override
    public int getTextLevel()
    {
        switch(state)
        {
        case ON:         		return 1;
        case OFF:         default: return 0;
        case RESETTING:         return 0;
        case STARTING:          return 1;
        }
    }
}
