/*
 * Dialog button listener that opens the detail web page through a view intent and then dismisses
 * the activity's dialog.
 */
package jp.co.weltalin.android.ymarket.secretdeliver;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenDetailListener implements DialogInterface.OnClickListener {
    final YActivateClientActivity activity;

    OpenDetailListener(YActivateClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // The pressed button index i is not read, so any button wired to this listener opens the
        // same page.
        Uri uri = Uri.parse("http://srd.yahoo.jp/ymk/android/detail/ymarket");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.context.startActivity(intent);
        activity.dialog.dismiss();
    }
}
