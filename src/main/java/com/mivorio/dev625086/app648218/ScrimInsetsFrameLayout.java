/*
 * A frame layout that paints a scrim drawable over the bands covered by system window insets, on
 * top of its children. fitSystemWindows stores a copy of the insets and requests a redraw, and
 * draw then paints four bands: top, bottom, left and right. The scrim comes from the first
 * attribute of the layout's styleable and is bound to the view's drawable callback only while
 * attached.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrim;
	private Rect insets;
	/**
	 * Reused on every draw so that no Rect is allocated per frame.
	 */
	private Rect scrimBounds = new Rect();

	/**
	 * Callback for transferring window insets.
	 */
	public interface OnInsetsCallback
	{
	}

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
								  int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
								int defStyle)
	{
		final TypedArray attributeArray = context.obtainStyledAttributes(
			attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributeArray == null)
		{
			return;
		}
		// Index 0 is the first attribute declared in R.styleable.ScrimInsetsFrameLayout.
		scrim = attributeArray.getDrawable(0);
		attributeArray.recycle();

		// Drawing stays disabled until insets arrive; fitSystemWindows enables it when a scrim
		// exists.
		setWillNotDraw(true);
	}

	/**
	 * Draw the scrim around the status bar and navigation bar
	 *
	 * @param canvas The canvas
	 */
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null)
		{
			int restore = canvas.save();
			// The translation offsets the view's scroll, so the bands stay fixed to the visible
			// area.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			// Example: width 1080, height 1920, insets top 63 and bottom 126. The top band is y
			// 0–63 and the bottom band is y 1794–1920, while the side bands span only 63–1794, so
			// no corner is painted twice.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width,
				height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(restore);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is stored so that later changes to the passed Rect do not alter what draw uses.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrim != null)
		{
			// The callback lets an animated scrim invalidate this view; it is cleared on detach to
			// drop the drawable's reference to the view.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrim != null)
		{
			scrim.setCallback(null);
		}
	}

	/**
	 * Sets the insets callback on the FrameLayout
	 *
	 * @param insetsCallback Callback for transferring insets to views
	 */
	public void setOnInsetsCallback(
		OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}
}
