/*
 * An ImageView whose drawable level chooses what is drawn; setState maps on to level 1 and off to
 * level 0. An image must be set first, because setLevel goes through getDrawable.
 */
package com.elsanor.netioid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateIndicator extends ImageView
{
    public StateIndicator(Context context)
    {
        super(context);
    }

    public StateIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StateIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setLevel(int level)
    {
        getDrawable().setLevel(level);
    }

    public void setState(boolean on)
    {
        if(on)
            setLevel(1);
        else
            setLevel(0);
    }
}
