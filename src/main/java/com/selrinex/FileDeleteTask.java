/*
 * Runs File.delete on the first given path off the main thread and hands the result to the
 * callback on the main thread, when a callback was given.
 */
package com.selrinex;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean status);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the result is false when the file is missing or can't be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean status) {
		if (callback != null) {
			callback.onComplete(status);
		}
	}
}
