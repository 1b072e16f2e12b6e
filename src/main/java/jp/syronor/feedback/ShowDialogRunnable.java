/*
 * Wraps a prepared AlertDialog.Builder so the dialog can be created and shown later, as
 * SupportHelper does through runOnUiThread; each run creates a fresh dialog.
 */
package jp.syronor.feedback;

import android.app.AlertDialog;

/**
 * ダイアログを表示するRunnableクラス。
 */
final class ShowDialogRunnable implements Runnable {
	final AlertDialog.Builder dialogBuilder;

	/**
	 * 
	 * コンストラクタ。
	 * 
	 * @param dialogBuilder ビルダー
	 */
	ShowDialogRunnable(final AlertDialog.Builder dialogBuilder) {
		this.dialogBuilder = dialogBuilder;
	}

	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		dialogBuilder.create().show();
	}
	
}
