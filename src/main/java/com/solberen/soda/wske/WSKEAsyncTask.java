package com.solberen.soda.wske;

import android.os.AsyncTask;
import android.util.Log;

import com.solberen.soda.Settings;
import com.solberen.wske.client.ApiException;

/**
 * Runs one WSKE call off the UI thread (after an optional delay) and hands the result or the
 * recorded error to its callback on the UI thread.
 */
public abstract class WSKEAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private static final String TAG = "WSKEAsyncTask";

	protected final Settings settings;
	private final WSKECallback<Result> callback;
	/**
	 * 0 means no wait.
	 */
	private long delayMillis = 0;

	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground finishes.
	 */
	private boolean failed = false;
	private String errorMessage;
	private Throwable error;
	private int errorCode;

	public WSKEAsyncTask(final Settings settings, final WSKECallback<Result> callback) {
		this.settings = settings;
		this.callback = callback;
	}

	protected abstract Result doWork(Params... params) throws ApiException;

	/**
	 * Waits this long before the call is made.
	 */
	void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	/**
	 * Runs on the thread pool, so a delayed call does not hold up the others.
	 */
	@SuppressWarnings("unchecked")
	void start(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			if (delayMillis > 0) {
				// An interrupted sleep is reported as an error with code 0.
				Thread.sleep(delayMillis);
			}
			return doWork(params);
		} catch (ApiException e) {
			// Only ApiException and interruption are turned into an onError call.
			setError(e.getMessage(), e);
		} catch (InterruptedException e) {
			setError("Interrupted", e);
		}
		// On error the result is null. onPostExecute checks failed, because a successful call may
		// also return null.
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		// With no callback the result is dropped.
		if (callback == null) {
			return;
		}
		if (failed) {
			Log.d(TAG, "error " + errorCode + ": " + errorMessage);
			callback.onError(errorMessage, error, errorCode);
		} else {
			callback.onSuccess(result);
		}
	}

	protected String getBasePath() {
		return settings.getServerUrl();
	}

	/**
	 * Records the error with the server's code carried by an ApiException, else 0.
	 */
	protected void setError(String message, Throwable error) {
		// An ApiException carries the server's code, e.g. 404. Any other error gets code 0.
		setError(message, error, error instanceof ApiException ? ((ApiException) error).getCode() : 0);
	}

	protected void setError(String message, Throwable error, int code) {
		this.failed = true;
		this.errorMessage = message;
		this.error = error;
		this.errorCode = code;
	}
}
