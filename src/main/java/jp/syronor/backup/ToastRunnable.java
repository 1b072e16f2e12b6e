/*
 * Shows a long toast with the message; showMessage posts it through runOnUiThread when the
 * activity is not a CloudBackupActivity.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Activity activity;
    final String message;

    ToastRunnable(Activity _activity, String _message) {
        activity = _activity;
        message = _message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
