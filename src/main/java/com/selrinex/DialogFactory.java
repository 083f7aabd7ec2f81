/*
 * Builds the About dialog from string resources, filling in the app name and the package's version
 * name; the OK button only dismisses it.
 */
package com.selrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/** Dialog 0 of every station screen: the About dialog with the app's name and version. */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog create(Activity activity) {
		String appName = activity.getString(R.string.app_name);
		// Stays empty if the package lookup fails, so the message still builds.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		// Created but not shown; the caller shows it.
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.about_title, appName))
				.setMessage(activity.getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
