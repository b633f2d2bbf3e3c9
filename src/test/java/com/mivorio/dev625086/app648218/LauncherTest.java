/*
 * Checks the launcher and up navigation under Robolectric. The launcher's list entries are read as
 * plain strings and compared with the label the package manager resolves for the preferences
 * activity. A click on that entry must start PodcastPreferences. A second screen's home item must
 * bring the launcher back with the stack above it cleared, and the screen must finish itself.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheScreensByTitleAndOpensTheChosenOne() throws Exception {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// The list is taken as the first child of the content frame, so this only works while the
		// launcher's content view is the ListView itself.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(list.getItemAtPosition(i).toString());
		}
		PackageManager packageManager = launcher.getPackageManager();
		// The expected title comes from the manifest label, so the test follows a renamed label
		// instead of holding a copy of the string.
		String settings = packageManager.getActivityInfo(new ComponentName(launcher, PodcastPreferences.class), 0)
				.loadLabel(packageManager).toString();
		assertTrue(titles + " lacks " + settings, titles.contains(settings));
		// The app's own name must not be one of the entries.
		assertFalse(titles.contains(launcher.getString(R.string.app_name)));

		// The position comes from the titles read above, so the click lands on the settings row
		// wherever the list places it.
		shadowOf(list).performItemClick(titles.indexOf(settings));

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenGoesBackToTheLauncher() {
		Website405739 screen = Robolectric.setupActivity(Website405739.class);

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes the start reuse the launcher already on the stack;
		// isFinishing confirms the screen also closes itself.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
