/*
 * Handles a tap on one of the links in the activity's text. It highlights the tapped range and
 * opens the matching web page, or closes the dialog and the activity when the type has no page.
 * linkType selects both the highlighted character range and the address, so the offsets must match
 * the text shown in textView.
 */
package jp.co.weltalin.android.ymarket.secretdeliver;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

final class LinkSpan extends ClickableSpan {
    final YActivateClientActivity activity;
    TextView textView;
    int linkType = 0;

    public LinkSpan(YActivateClientActivity activity, TextView tv, int type) {
        this.activity = activity;
        this.textView = tv;
        this.linkType = type;
    }

    @Override
    public final void onClick(View v) {
        String url = "";
        Spannable spn = (Spannable) textView.getText();

        // Type 1 highlights characters 68 to 75, type 2 characters 78 to 94, and type 3 characters
        // 95 to 105, since the end offset is exclusive.
        switch (linkType) {
            case 1:
                spn.setSpan(new BackgroundColorSpan(0xFF00FF00), 68, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                url = "http://srd.yahoo.jp/ymk/android/help/licence";
                break;

            case 2:
                spn.setSpan(new BackgroundColorSpan(0xFF00FF00), 78, 95, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                url = "http://srd.yahoo.jp/ymk/android/pro/app";
                break;

            case 3:
                spn.setSpan(new BackgroundColorSpan(0xFF00FF00), 95, 106, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                url = "http://srd.yahoo.jp/ymk/android/help/top";
                break;

            default:
                break;
        }

        // Setting the text again makes the view show the new highlight span.
        textView.setText(spn);

        // A type other than 1 to 3 leaves url empty and ends the activity instead of opening a
        // page.
        if (url == "") {
            activity.dialog.dismiss();
            activity.finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.context.startActivity(intent);
            // The activity is notified only after the view intent has been sent.
            activity.onLinkOpened();
        }
    }

}
