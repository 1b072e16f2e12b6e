/*
 * Fetches the age-check JSON from a server and shows it as a dialog of age-range buttons.
 * requestAgeCheck checks connectivity, sends app and device details as GET parameters, and hands
 * the reply to AgeCheckResponseHandler. That handler either calls the caller's AgeCheckCallback
 * with AgeCheckData or calls showLoadError. The caller then builds the dialog with newInstance,
 * copying the buttons, text and onAgreed action into fields that ButtonListAdapter and
 * DialogItemClickListener read back. Picking a button may open a confirmation whose answer returns
 * through onPositive or onNegative.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class AgeCheckFragment extends android.support.v4.app.h implements DialogResultListener {
	
	/**
	 * Shared with ButtonListAdapter and DialogItemClickListener, which index it by list position,
	 * so its order is the display order.
	 */
	List buttons = new ArrayList();
	String message = "";
	String title = "";
	
	Runnable onDeclined = null;
	Runnable onAgreed = null;

	/**
	 * The buttons list is shared, not copied, so later changes to it in the AgeCheckData show up
	 * in the dialog.
	 */
	public static AgeCheckFragment newInstance(AgeCheckData ageCheckData, Runnable onAgreed) {
		AgeCheckFragment frag = new AgeCheckFragment();
		frag.buttons = ageCheckData.buttons;
		frag.message = ageCheckData.text;
		frag.title = ageCheckData.ageTitle;

		Bundle args = new Bundle();
		
		frag.onDeclined = null;
		frag.onAgreed = onAgreed;
		
		return frag;
	}

    /**
     * JSONをロードする
     */
    public static void requestAgeCheck(final Activity activity, final AgeCheckCallback callback) {
        Log.d("", "JSONを取得しに行きます");
        // When offline, the user is told and the callback is never invoked, so callers must not
        // wait on it.
        if (!HttpUtil.isOnline(activity)) {
            if (activity instanceof FragmentActivity) {
                String message = activity.getString(StringIds.networkUnavailable);
                AlertDialogFragment.show(message, (FragmentActivity) activity);
            } else {
                Toast.makeText(activity, activity.getString(StringIds.networkUnavailable), Toast.LENGTH_LONG).show();
            }
            return;
        }

        String lang = Locale.getDefault().getLanguage();
        // Any other language falls back to English, e.g. a default of fr is sent as en.
        if (!lang.equals("ja") && !lang.equals("en")) lang = "en";

        HashMap query = new HashMap();

        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        query.put("app_ver", packageInfo.versionName);
        query.put("os", Build.VERSION.RELEASE);
        query.put("lang", lang);
        query.put("device", Build.MODEL);
        query.put("p_name", activity.getPackageName());

        // Debug builds query the test endpoint instead of the production one.
        String avsUrl = SyronorBilling.isDebug(activity) ? "https://api.example/age_vertificate_sys_test/avs.php" : "https://api.example/age_vertificate_sys/avs.php";
        HttpCallback responseHandler = new AgeCheckResponseHandler(activity, callback);
        HttpUtil.requestAsync(activity, responseHandler, avsUrl, query);
    }
    
	/**
	 * Returns null when the text does not match yyyy-MM-dd HH:mm:ss; parsing uses the device's
	 * default time zone.
	 */
	static Date parseDate(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
		}
		return date;
	}
	
	static void showLoadError(Activity activity) {
		// Only activities of this type get the error dialog; for any other activity the failure is
		// silent. The dialog reports back to the activity itself as its DialogResultListener.
		if (activity instanceof SyronorBillingBaseActivity) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(5, "", activity.getString(StringIds.ageCheckLoadError), false, (DialogResultListener)activity);
			android.support.v4.app.z trans = ((FragmentActivity)activity).d().a();
			trans.a(dialog, null);
			trans.b();
			Log.d("AgeCheckFragment", "サーバーからガチャ年齢制限のJSONを取得できませんでした。サーバーのJSONファイルの設定を見直してください。");
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		m().finish();
		super.onCancel(dialog);
	}
	
	@Override
	public final Dialog e() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m());
		LayoutInflater inflater = LayoutInflater.from(m());
		View dialogView = inflater.inflate(LayoutIds.ageCheckDialog, null);
		builder.setView(dialogView);
		
		TextView messageView = (TextView) dialogView.findViewById(ViewIds.ageCheckMessage);
		if (messageView != null) messageView.setText(message);

        ListView listView = (ListView) dialogView.findViewById(ViewIds.ageCheckButtonList);
        ButtonListAdapter adapter = new ButtonListAdapter(this);
        listView.setAdapter(adapter);

        // アダプタが処理するアイテムのサイズをlistViewに設定
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0, size = adapter.getCount(); i < size; ++i) {
            View listItem = adapter.getView(i, null, listView);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        
        listView.setOnItemClickListener(new DialogItemClickListener(this));

        return builder.create();
	}

    /**
    * アラートダイアログでOKボタンが押された時の処理
    */
    @Override
    public void onPositive(int requestId) {
        // Reached when the confirmation dialog opened by DialogItemClickListener is accepted.
        if (onAgreed != null) onAgreed.run();
        a();
    }

    @Override
    public void onNegative(int requestId) {
        if (onDeclined != null) onDeclined.run();
        m().finish();
        a();
    }
}
