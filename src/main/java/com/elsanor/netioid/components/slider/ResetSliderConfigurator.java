/*
 * Settings for the reset slider: reset images, and the same text at both indexes so the hint does
 * not change with enabled. The ids are assigned after super returns.
 */
package com.elsanor.netioid.components.slider;

import com.elsanor.netioid.R;

public class ResetSliderConfigurator extends FunctionButtonSliderConfigurator
{
    public ResetSliderConfigurator(boolean enabled, boolean active)
    {
        super(enabled, active);

        BUTTON_ID = R.drawable.reset_button;
        INVALID_BUTTON_ID = R.drawable.reset_button_disabled;

        TEXT_IDS = new int[] {R.string.netio_slide_to_reset_text, R.string.netio_slide_to_reset_text};
    }
}
