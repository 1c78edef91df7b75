package com.mirevan.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask's shape on an executor: onPreExecute and onPostExecute on the main thread,
 * doInBackground on a worker thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params params);

	protected void onPostExecute(Result result) {
	}

	/** Call on the main thread; doInBackground gets null params. */
	public void execute() {
		onPreExecute();
		executor.execute(() -> {
			Result result = doInBackground(null);
			handler.post(() -> onPostExecute(result));
		});
	}

	public void shutDown() {
		executor.shutdown();
	}
}
