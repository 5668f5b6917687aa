package com.mivorio.dev638528.app990875;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and gives the result to its listener on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onResult(success);
	}
}
