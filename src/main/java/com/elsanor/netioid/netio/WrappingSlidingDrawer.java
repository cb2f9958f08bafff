package com.elsanor.netioid.netio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Sliding drawer of the device screen holding the all-off slider. Unlike SlidingDrawer it takes
 * only the room its handle and content need, so it can sit in a wrap_content layout.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pulls the drawer out (true) or pushes it back in (false).
     */
    public void setDrawerPull(boolean enabled) {
        if (enabled) {
            open();
        } else {
            close();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
        int height = handle.getMeasuredHeight() + content.getMeasuredHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
