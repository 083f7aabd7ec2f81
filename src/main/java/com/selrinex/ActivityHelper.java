/*
 * Keeps only a weak reference to the activity last passed to init, so holding it never keeps a
 * destroyed screen alive.
 */
package com.selrinex;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Knows the last station screen that finished its onCreate. */
public final class ActivityHelper {

	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	private ActivityHelper() {
	}

	public static void init(Activity created) {
		activity = new WeakReference<Activity>(created);
	}
}
