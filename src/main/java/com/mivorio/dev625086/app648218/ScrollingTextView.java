/*
 * A TextView that always reports itself as focused and passes only focus-gain events to its
 * superclass, so focus-dependent behaviour such as marquee scrolling keeps running after focus
 * moves elsewhere.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// Always reports focus so the text keeps scrolling.
	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
								  Rect previouslyFocusedRect)
	{
		// Focus loss is dropped here, so the superclass never handles the view losing focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Losing window focus is likewise ignored; only regaining it reaches the superclass.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
