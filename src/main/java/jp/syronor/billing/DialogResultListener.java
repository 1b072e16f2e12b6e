/*
 * Receives the button choice of an alert dialog, identified by its integer id.
 */
package jp.syronor.billing;

public interface DialogResultListener {
  void onPositive(int dialogId);

  void onNegative(int dialogId);
}
