/*
 * Checks that the play mode picked in the settings screen becomes the default that
 * PodcastPreferences reports. The test opens the preference list, taps its first row, picks the
 * second choice in the dialog, and then checks both the stored default and the row's summary.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void playModeChosenInSettingsIsTheDefaultPlayMode()
	{
		PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity
			.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		RecyclerView list = fragment.getListView();
		// The RecyclerView must be measured and laid out before it creates view holders; without
		// this, findViewHolderForAdapterPosition(0) would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		// Open the play-mode list and pick "Download and play", as a user would.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Runs the tasks queued on the paused main looper so the dialog is showing before
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// Position 1 is the second choice, which is "Download and play".
		choices.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download and play",
			fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
	}
}
