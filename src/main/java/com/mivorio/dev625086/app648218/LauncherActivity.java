/*
 * Builds the start screen at runtime from the app's own manifest: every labelled activity except
 * this one becomes a list row, and a tap starts that activity by its class name.
 */
package com.mivorio.dev625086.app648218;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists the screens the manifest declares with a label (a screen's label is its
 * title, R.string.<Screen>_activity_title; detail screens carry none) and opens the chosen one.
 */
public class LauncherActivity extends AppCompatActivity {
	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager packageManager = getPackageManager();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// labelRes is 0 when the manifest gives the activity no label; this class is
				// excluded so the launcher does not list itself.
				if (info.labelRes != 0 && !info.name.equals(getClass().getName())) {
					screens.add(info);
					// screens and titles grow in the same step, so row i in the list is always
					// screens.get(i) in the click handler.
					titles.add(info.loadLabel(packageManager));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An explicit intent by class name inside this package, so the screen opens
				// without an intent filter.
				startActivity(new Intent().setClassName(LauncherActivity.this, screens.get(position).name));
			}
		});
		setContentView(list);
	}
}
