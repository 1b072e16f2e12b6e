package jp.syronor.billing;

import android.os.AsyncTask;

final class TaskStarter implements Runnable {

	final AsyncTask task;
	TaskStarter(AsyncTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.execute((Void)null);
	}
	
}
