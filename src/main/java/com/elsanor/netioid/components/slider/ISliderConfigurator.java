/*
 * Gives a Slider its images, hint texts and drawable levels for the current state.
 */
package com.elsanor.netioid.components.slider;

public interface ISliderConfigurator
{
    int getEnabledResourceId();

    int getDisabledResourceId();

    int[] getTextResourceIds();

    int getBlinkToLevel();

    int getEnabledDrawableLevel();

    int getDisabledDrawableLevel();

    int getTextLevel();
}
