/*
 * An activity that shows the podcast preference fragment under a support toolbar with an up arrow.
 * Its static getDefaultPlayMode reads the "DEFAULT_PLAY_MODE" value that the fragment edits. The
 * activity logs a screen view on start and notifies AdLoader on stop.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

	protected Toolbar toolbar;

	/**
	 * Reads the default play mode from the default shared preferences. If preferences are null,
	 * it returns the default, PlayerType.STREAM.
	 */
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType playerType = PlayerType.STREAM;
		SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
		if (preferences != null)
		{
			// STREAM is returned when the key is unset. A stored value must be the name of a
			// PlayerType constant, or valueOf throws IllegalArgumentException.
			String type = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			playerType = PlayerType.valueOf(type);
		}
		return playerType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Display the fragment as the main content.
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment replaces whatever the container holds, and this also happens each time the
		// activity is recreated.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();

		// The layout may lack a toolbar, in which case the activity's own action bar, if any, is
		// configured below.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			bar.getDisplayOptions();
			bar.setHomeButtonEnabled(false);
			bar.show();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			// The up arrow closes this screen; the event is still passed on to the superclass
			// afterwards.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs every time the screen becomes visible, so returning to it logs another view.
		Analytics.logScreen(this, "Podcast Settings");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AdLoader.onActivityStop(this);
	}
}
