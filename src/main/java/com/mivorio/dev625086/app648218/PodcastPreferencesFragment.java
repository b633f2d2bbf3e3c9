/*
 * Builds the podcast preference screen from XML and keeps the summary of each list preference
 * equal to its selected entry. The change listener is registered only between onResume and
 * onPause.
 */
package com.mivorio.dev625086.app648218;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_prefs);
		PreferenceFragmentSetup.setUp(this);

		// This key is the same one that PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Needs playModePreference to have been set in onCreatePreferences() before the first onResume.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

		// Registering here and unregistering in onPause limits summary updates to while the screen
		// is in the foreground.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null)
		{
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null)
		{
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key)
	{
		// For a key not on this screen findPreference(key) gives no ListPreference, and the instanceof check
		// skips it, including when it is null.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			// getEntry gives the display text of the selected value rather than the stored value,
			// so the summary shows what the user picked.
			preference.setSummary(listPreference.getEntry());
		}
	}
}
