/*
 * Builds a non-cancelable alert, either yes/no or single-button, as a support-library dialog
 * fragment, and routes the pressed button to a DialogResultListener together with the dialog id.
 * newInstanceWithLabels packs the texts and id into a Bundle. It also stores a marker: 1 when the
 * listener is a Fragment, 2 when it is a FragmentActivity. a(Activity) uses this marker to
 * re-attach an activity listener, and e() uses it to re-attach a fragment listener. e() then
 * builds the dialog, whose button listeners read listener and dialogId when clicked.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

public final class AlertDialogFragment extends android.support.v4.app.h {
  /**
   * Null when no listener was given or none could be re-attached; the click listeners then do
   * nothing.
   */
  DialogResultListener listener;
  int dialogId = 0;

  public static AlertDialogFragment newInstance(int dialogId, String title, String message, boolean hasYesNo, DialogResultListener listener) {
    return newInstanceWithLabels(dialogId, title, message, hasYesNo, listener, null, null);
  }

  public static AlertDialogFragment newInstanceWithLabels(int dialogId, String title, String message, boolean hasYesNo, DialogResultListener listener, String yesLabel, String noLabel) {
    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("TITLE", title);
    bundle.putString("MESSAGE", message);
    bundle.putInt("DIALOG_ID", dialogId);
    bundle.putBoolean("HAS_YES_NO", hasYesNo);
    bundle.putString("POSITIVE_TEXT", yesLabel);
    bundle.putString("NEGATIVE_TEXT", noLabel);
    // A listener that is neither a Fragment nor a FragmentActivity gets no marker, so neither
    // re-attach branch in a(Activity) or e() matches it.
    if (listener instanceof Fragment) {
      bundle.putInt("TARGET_IS_FRAGMENT", 1);
      alertDialogFragment.a((Fragment) listener, dialogId);
    } else if (listener instanceof FragmentActivity) {
      bundle.putInt("TARGET_IS_FRAGMENT", 2);
    } 
    // Set here too so that showFragment can build its tag before e() reloads the id from the
    // Bundle.
    alertDialogFragment.dialogId = dialogId;
    alertDialogFragment.e(bundle);
    return alertDialogFragment;
  }

  /**
   * Shows a plain message with id 0, no listener and one button, added without a tag.
   */
  public static void show(String message, FragmentActivity fragmentActivity) {
    AlertDialogFragment alertDialog = newInstance(0, "", message, false, null);
    android.support.v4.app.z fragmentTransaction = fragmentActivity.d().a();
    fragmentTransaction.a(alertDialog, null);
    fragmentTransaction.b();
  }

  public static void showFragment(AlertDialogFragment alertDialog, FragmentActivity fragmentActivity) {
    android.support.v4.app.z fragmentTransaction = fragmentActivity.d().a();
    StringBuilder tag = new StringBuilder();
    tag.append("DIALOG");
    tag.append(alertDialog.dialogId);
    // For example, id 3 gives the tag "DIALOG3".
    fragmentTransaction.a(alertDialog, tag.toString());
    fragmentTransaction.b();
  }

  @Override
  public final void a(Activity activity) {
    // Only an activity registered with marker 2 is taken as the listener; a Fragment target is
    // picked up in e() instead.
    if ((activity instanceof DialogResultListener) && k().getInt("TARGET_IS_FRAGMENT") == 2)
      this.listener = (DialogResultListener) activity;
    super.a(activity);
  }

  @Override
  public final Dialog e() {
    this.dialogId = k().getInt("DIALOG_ID");
    android.support.v4.app.p fragmentManager = o();
    int targetId = this.dialogId;
    List fragmentList = fragmentManager.c();
    if (fragmentList != null) {
      // For each AlertDialogFragment whose dialog is showing and whose dialogId equals targetId,
      // b() is called before this dialog is built.
      for (Fragment fragment : (List<Fragment>) fragmentList) {
        if (fragment instanceof AlertDialogFragment) {
          Dialog dialog = ((AlertDialogFragment) fragment).c();
          if(dialog != null && dialog.isShowing()){
            if(targetId == ((AlertDialogFragment) fragment).dialogId){
              ((AlertDialogFragment)fragment).b();
            }
          }
        }
      }
    }

    // Missing strings become empty, so setTitle and setMessage always get non-null text.
    String title = k().getString("TITLE");
    if (title == null) {
      title = "";
    }
    String message = k().getString("MESSAGE");
    if (message == null) {
      message = "";
    }
    String yesLabel = k().getString("POSITIVE_TEXT");
    if (yesLabel == null) {
      yesLabel = a(StringIds.z);
    }
    String noLabel = k().getString("NEGATIVE_TEXT");
    if (noLabel == null) {
      noLabel = a(StringIds.i);
    }
    // Reads the same POSITIVE_TEXT key as yesLabel, so a custom yes label also replaces "OK" in
    // the single-button form.
    String okLabel = k().getString("POSITIVE_TEXT");
    if (okLabel == null) {
      okLabel = "OK";
    }
    boolean hasYesNo = k().getBoolean("HAS_YES_NO");
    // A Fragment target (marker 1) is taken from l() when the field does not already hold a
    // listener.
    if (!(this.listener instanceof DialogResultListener) && k().getInt("TARGET_IS_FRAGMENT") == 1 && (l() instanceof DialogResultListener)) {
      this.listener = (DialogResultListener) l();
    }

    AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(m())).setTitle(title).setMessage(message).setCancelable(false);
    // The single-button form puts okLabel on the negative button, so its click also ends in
    // onNegative.
    if (hasYesNo) {
      dialogBuilder.setNegativeButton(noLabel, new NegativeClickListener(this));
      dialogBuilder.setPositiveButton(yesLabel, new PositiveClickListener(this));
    } else {
      dialogBuilder.setNegativeButton(okLabel, new DismissClickListener(this));
    } 
    this.a( false);
    AlertDialog dialog = dialogBuilder.create();
    // Together with setCancelable(false), this keeps back presses and outside taps from closing
    // the dialog.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
}
