/*
 * Holds the settings shared by the function-button sliders. Subclasses fill the protected image
 * and text ids after this constructor runs, and two flags choose the levels. Until a subclass
 * assigns them, the ids are 0 and TEXT_IDS is null.
 */
package com.elsanor.netioid.components.slider;

public class FunctionButtonSliderConfigurator implements ISliderConfigurator
{
    protected int BUTTON_ID;
    protected int INVALID_BUTTON_ID;

    protected int[] TEXT_IDS;

    private boolean enabled;
    private boolean active;

    public FunctionButtonSliderConfigurator(boolean enabled, boolean active)
    {
        setState(enabled, active);
    }

    public void setState(boolean enabled, boolean active)
    {
        this.enabled = enabled;
        this.active = active;
    }

    @Override
    public int getEnabledResourceId()
    {
        return BUTTON_ID;
    }

    @Override
    public int getDisabledResourceId()
    {
        return INVALID_BUTTON_ID;
    }

    @Override
    public int[] getTextResourceIds()
    {
        return TEXT_IDS;
    }

    /**
     * When enabled is true, the blink level is 0 and the drawable and text levels are 1; when it
     * is false, each of these flips. Example: enabled false with active true gives blink 1,
     * enabled level 0 and disabled-icon level 1.
     */
    @Override
    public int getBlinkToLevel()
    {
        return enabled ? 0 : 1;
    }

    @Override
    public int getEnabledDrawableLevel()
    {
        return enabled ? 1 : 0;
    }

    @Override
    public int getDisabledDrawableLevel()
    {
        return active ? 1 : 0;
    }

    @Override
    public int getTextLevel()
    {
        return enabled ? 1 : 0;
    }
}
