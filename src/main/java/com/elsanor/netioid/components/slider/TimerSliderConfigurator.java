/*
 * Settings for the timer slider: timer images and on/off texts, assigned after super returns so
 * that the inherited getters return them instead of the unset defaults.
 */
package com.elsanor.netioid.components.slider;

import com.elsanor.netioid.R;

public class TimerSliderConfigurator extends FunctionButtonSliderConfigurator
{
    public TimerSliderConfigurator(boolean enabled, boolean active)
    {
        super(enabled, active);

        BUTTON_ID = R.drawable.timer_button;
        INVALID_BUTTON_ID = R.drawable.ic_timer_button_disabled;

        TEXT_IDS = new int[] {R.string.netio_slide_on_text, R.string.netio_slide_off_text};
    }
}
