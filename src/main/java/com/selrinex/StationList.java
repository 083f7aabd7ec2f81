/*
 * Builds the station menu from the app's own manifest. Every activity whose class name ends in
 * .Radio followed by digits is listed by its label, and a tap starts that activity by class name.
 * The two lists are filled together, so a row's position is also the index of its class.
 */
package com.selrinex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists every station screen that the manifest declares, by its title, and opens the one
 * chosen.
 */
public class StationList extends SherlockListActivity {

	private final List<String> stationClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<String>();
		try {
			PackageManager pm = getPackageManager();
			for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// matches needs the whole name to fit, so com.selrinex.Radio12 is taken and
				// com.selrinex.Radio12Settings is not.
				if (info.name.matches(".*\\.Radio\\d+")) {
					stationClasses.add(info.name);
					titles.add(info.loadLabel(pm).toString());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent().setClassName(this, stationClasses.get(position)));
	}
}
