/*
 * Runs a Task in three phases on an AsyncTask: doPreExecute on the UI thread, run on a background
 * thread, then doPostExecute on the UI thread; with a null task, every phase does nothing.
 */
package com.solberen.oauth.android;

import android.os.AsyncTask;

import com.solberen.oauth.Task;

public class OAuthTask extends AsyncTask<Void, Void, Void> {

	private Task task;

	public OAuthTask(final Task task) {
		this.task = task;
	}

	@Override
	protected void onPreExecute() {

		if (this.task != null) {
			this.task.doPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (this.task != null) {
			this.task.run();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void args) {

		if (this.task != null) {
			this.task.doPostExecute();
		}

	}

}
