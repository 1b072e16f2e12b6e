/*
 * Executes the wrapped AsyncTask when run, for posting to the UI thread.
 */
package jp.syronor.billing;

import android.os.AsyncTask;

final class TaskStarter implements Runnable {

	final AsyncTask<Void, ?, ?> task;
	TaskStarter(AsyncTask<Void, ?, ?> task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.execute((Void)null);
	}
	
}
