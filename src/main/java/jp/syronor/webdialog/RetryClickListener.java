/*
 * Click listener for the retry button that hides the owning web dialog through the content
 * runnable.
 */
package jp.syronor.webdialog;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    final ShowContentRunnable task;

    RetryClickListener(ShowContentRunnable task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        task.owner.hide();
    }
}
