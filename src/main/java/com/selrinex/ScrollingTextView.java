/*
 * A TextView that always reports itself as focused and ignores focus loss, so TextView behaviour
 * that runs only while focused, such as a marquee, keeps going.
 */
package com.selrinex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context,attrs,defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction,
	    					      final Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView; a loss is dropped, so its focused state is never torn
        // down.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus)
    {
        // Losing window focus is likewise not passed on.
        if(hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean isFocused()
    {
	    // Always true, whatever the real focus.
	    return true;
    }
} // ... public class ScrollingTextView extends TextView
