/*
 * Fixed, stateless settings: the power image at enabled level 1, a single hint text at index 0,
 * blink level 0 and 0 as the disabled image id.
 */
package com.elsanor.netioid.components.slider;

import com.elsanor.netioid.R;

public class PowerButtonAllOffSliderConfigurator implements ISliderConfigurator
{
    private static final int POWER_BUTTON_ID = R.drawable.power_button;

    private static final int[] TEXT_IDS = new int[] {R.string.netio_slide_all_off_text};

    public PowerButtonAllOffSliderConfigurator()
    {
    }

    @Override
    public int getEnabledResourceId()
    {
        return POWER_BUTTON_ID;
    }

    @Override
    public int getDisabledResourceId()
    {
        return 0;
    }

    @Override
    public int[] getTextResourceIds()
    {
        return TEXT_IDS;
    }

    @Override
    public int getBlinkToLevel()
    {
        return 0;
    }

    @Override
    public int getEnabledDrawableLevel()
    {
        return 1;
    }

    @Override
    public int getDisabledDrawableLevel()
    {
        return 0;
    }

    /**
     * This must stay 0, the only valid index into the one-element TEXT_IDS array.
     */
    @Override
    public int getTextLevel()
    {
        return 0;
    }
}
