package com.selrinex;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info is available.
 */
final class Radio97404TrackInfoFailure implements Runnable {

	final Radio97404 owner;

	Radio97404TrackInfoFailure(Radio97404 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Posted when dialog 3 is prepared without a pending item.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
