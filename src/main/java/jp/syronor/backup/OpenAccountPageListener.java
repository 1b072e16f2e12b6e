/*
 * Builds the account check page address as a view intent when m() of the dialog is a
 * CloudBackupActivity; for anything else the tap does nothing.
 */
package jp.syronor.backup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Locale;

// タップでアカウント確認ページをブラウザで開く
final class OpenAccountPageListener implements View.OnClickListener {
    final BackupChoiceDialog fragment;

    OpenAccountPageListener(BackupChoiceDialog choiceDialog) {
        fragment = choiceDialog;
    }

    @Override
    public final void onClick(View view) {
        boolean isCloudBackupActivity = fragment.m() instanceof CloudBackupActivity;
        try {
            if (isCloudBackupActivity) {
                Locale locale = Locale.getDefault();
                String _url = "https://www.publisher.example/account/account_check.php?p_name=" + fragment.m().getPackageName();

                String url;
                // Only Japanese keeps its own code; any other language gets lang=en, so a French
                // locale produces lang=en and a Japanese one lang=ja.
                if (!locale.getLanguage().equals("ja")) {
                    url = _url + "&lang=en";
                } else {
                    url = _url + "&lang=" + locale.getLanguage();
                }
                url = url + "&kemcoid=" + CloudBackupHelper.getAccountId(fragment.m());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // CLEAR_TOP is set first and NEW_TASK added after it, so the intent carries both
                // flags when passed to a().
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.a(intent);
            }
        } catch (Exception e) {
            // Any exception while building or passing the intent shows the browser-open error text
            // in an info dialog on m().
            MessageDialogFragment.showDialog(CloudBackupActivity.ID_INFO,
                    fragment.a(StringIds.browserOpenError),
                    fragment.m()
            );
        }
    }
}
