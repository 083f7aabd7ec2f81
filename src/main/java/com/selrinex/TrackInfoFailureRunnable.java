/*
 * Posted when DIALOG_PROGRESS is prepared with no pending item. It dismisses that dialog and shows
 * a toast saying the track info is unavailable.
 */
package com.selrinex;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio94843 activity;

	TrackInfoFailureRunnable(Radio94843 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Radio94843.DIALOG_PROGRESS);
		Toast.makeText(this.activity,
		        R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
	}
}
