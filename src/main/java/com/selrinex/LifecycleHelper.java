/*
 * Keeps, in static fields, which activity is in front, the layout handed over when it was created
 * and its last lifecycle step. Created, started and resumed take over the front. The other steps
 * change the state only when they come from the activity already in front, so a late pause or stop
 * from a screen being left can't overwrite a newer screen's state.
 */
package com.selrinex;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Follows the lifecycle of the screen in front: which activity it is, its content layout and the
 * last lifecycle step it reported. An activity comes to the front when it is created, started or
 * resumed; the other steps count only for the activity in front.
 */
public final class LifecycleHelper {

	enum State { CREATED, RESTARTED, STARTED, RESUMED, BACK_PRESSED, PAUSED, STOPPED, DESTROYED }

	/**
	 * Weak references keep a finished activity and its views from being held in memory; get()
	 * returns null once they are collected.
	 */
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);
	private static WeakReference<LinearLayout> contentLayout = new WeakReference<LinearLayout>(null);
	/**
	 * Null until the first lifecycle call.
	 */
	private static State state;

	private LifecycleHelper() {
	}

	public static void onCreate(Activity created, LinearLayout layout) {
		activity = new WeakReference<Activity>(created);
		contentLayout = new WeakReference<LinearLayout>(layout);
		state = State.CREATED;
	}

	public static void onStart(Activity started) {
		bringToFront(started);
		state = State.STARTED;
	}

	/** Called without the activity: it is the one in front, stopped before. */
	public static void onRestart() {
		// With nothing in front, for example after onDestroy, the call is ignored.
		if(activity.get() != null) state = State.RESTARTED;
	}

	public static void onResume(Activity resumed) {
		bringToFront(resumed);
		state = State.RESUMED;
	}

	public static void onBackPressed(Activity leaving) {
		if(activity.get() == leaving) state = State.BACK_PRESSED;
	}

	public static void onPause(Activity paused) {
		if(activity.get() == paused) state = State.PAUSED;
	}

	public static void onStop(Activity stopped) {
		if(activity.get() == stopped) state = State.STOPPED;
	}

	public static void onDestroy(Activity destroyed) {
		if(activity.get() == destroyed) {
			// Clearing both references leaves nothing in front, so a later onRestart changes
			// nothing.
			activity = new WeakReference<Activity>(null);
			contentLayout = new WeakReference<LinearLayout>(null);
			state = State.DESTROYED;
		}
	}

	private static void bringToFront(Activity front) {
		// The same activity coming back keeps its layout; only a different one loses it.
		if(activity.get() != front) {
			// A screen that was not created here since has no content layout of ours.
			activity = new WeakReference<Activity>(front);
			contentLayout = new WeakReference<LinearLayout>(null);
		}
	}
}
