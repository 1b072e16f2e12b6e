// Stand-in for the market activation SDK (jp.co.weltalin.android.ymarket): the activation dialog. The stand-in tells the user that
// activation is not available and marks the running activation failed.
package jp.co.weltalin.android.ymarket.secretdeliver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.weltalin.android.ymarket.secretdeliver.common.ActivateStatus;
import jp.co.weltalin.android.ymarket.secretdeliver.common.ResultHandlerHolder;

public class YActivateClientActivity extends Activity {
    Context context;
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (ResultHandlerHolder.hasHandler()) {
            ResultHandlerHolder.getHandler().setStatus(ActivateStatus.ACTIVATE_FAILED);
        }
        dialog = new AlertDialog.Builder(this)
                .setMessage("This app could not be activated.")
                .setPositiveButton("Details", new OpenDetailListener(this))
                .setNegativeButton("Close", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }

    /** a link of the dialog text was opened in the browser: the dialog closes */
    void onLinkOpened() {
        dialog.dismiss();
    }
}
