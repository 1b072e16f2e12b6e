/*
 * Builds and shows the spinner that GcmChecker displays while a registration post runs. Its title
 * comes from the GcmCheckNowLoading string, and it cannot be cancelled, so it stays until a task's
 * onPostExecute dismisses it.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.app.ProgressDialog;

final class ShowProgressRunnable implements Runnable
{
    final GcmChecker owner;

    ShowProgressRunnable(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        // getString throws if GcmCheckNowLoading is missing, and then no dialog is shown.
        int msgid = owner.activity.getApplication().getResources().getIdentifier("GcmCheckNowLoading", "string", owner.activity.getPackageName());
        String loading = owner.activity.getApplication().getResources().getString(msgid);
        // An earlier dialog is dismissed first, so the static progressDialog never loses track of
        // a visible spinner.
        if (owner.progressDialog != null)
        {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
        }

        // プログレスダイアログの生成と表示
        owner.progressDialog = new ProgressDialog(owner.activity);

        // プログレスダイアログのタイトル設定
        owner.progressDialog.setTitle(loading);

        // プログレスダイアログの設定：スタイルはスピナー
        owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // プログレスダイアログの設定：くるくる
        owner.progressDialog.setIndeterminate(true);

        // プログレスダイアログの設定：キャンセル不可能
        owner.progressDialog.setCancelable(false);

        // プログレスダイアログ表示
        owner.progressDialog.show();
    }
}
