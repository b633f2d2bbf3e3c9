/*
 * Removes the icon space that each preference on a fragment's loaded screen would keep at its
 * start.
 */
package com.mivorio.dev625086.app648218;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Common set-up of the app's preference screens, called once their preferences are loaded.
 */
public final class PreferenceFragmentSetup
{
	private PreferenceFragmentSetup()
	{
	}

	/**
	 * The preferences carry no icons, so none of them keeps the space of one at its start.
	 */
	public static void setUp(PreferenceFragmentCompat fragment)
	{
		PreferenceScreen screen = fragment.getPreferenceScreen();
		// Only the screen's direct children are changed; preferences nested in a category keep
		// their own setting.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
		{
			screen.getPreference(i).setIconSpaceReserved(false);
		}
	}
}
