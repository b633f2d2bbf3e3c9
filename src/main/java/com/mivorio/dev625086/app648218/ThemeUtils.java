/*
 * Three static helpers that work in a chain: resolveThemeAttr finds a theme's resource id,
 * resolveThemeColor reads that theme's primary text colour, and toContrastColor gives the colour
 * the fixed tint alpha.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the colours of the screen's theme, for the tint of the playback controls.
 */
public final class ThemeUtils {
	/** The alpha of the controls' tint (the screens' default tint is 0xDFFFFFFF). */
	private static final int TINT_ALPHA = 0xDF000000;

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points at (a theme or style), 0 when the
	 * theme does not set it.
	 */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute that refers to another attribute is followed to the
		// final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text colour of the given theme; 0 when it has none.
	 */
	public static int resolveThemeColor(Context context, int themeResId) {
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
		try {
			return values.getColor(0, 0);
		} finally {
			// The TypedArray is recycled in finally, so it is released even when getColor throws.
			values.recycle();
		}
	}

	/**
	 * The colour with the controls' alpha, so icons and labels stand out the same way on every
	 * toolbar.
	 */
	public static int toContrastColor(int color) {
		// Keeps the RGB bits and replaces the alpha, so 0xFF212121 becomes 0xDF212121.
		return (color & 0x00FFFFFF) | TINT_ALPHA;
	}
}
