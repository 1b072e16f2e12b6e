/*
 * Turns the age-check server reply into AgeCheckData and passes it to the callback, or shows the
 * load error dialog when the request failed or the JSON lacks a required field.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AgeCheckResponseHandler extends HttpCallback {

	final Activity activity;
	final AgeCheckCallback callback;

	AgeCheckResponseHandler(Activity activity, AgeCheckCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	@Override
	public void onResponse(HttpResponse2 response) {
		if (response == null || !response.success) {
			AgeCheckFragment.showLoadError(activity);
			return;
		}

		Log.d("", response.body);
		try {
			JSONTokener tokener = new JSONTokener(response.body);
			
			// An empty body makes more() false, so neither the callback nor the error dialog
			// fires.
			if (tokener.more()) {
				AgeCheckData data = new AgeCheckData();
				
				JSONObject jsonObj = (JSONObject)tokener.nextValue();
				data.ageTitle = jsonObj.getString("age_title");
				data.text = jsonObj.getString("text");
				data.date = AgeCheckFragment.parseDate(jsonObj.getString("date"));
				
				// In debug builds the server date is replaced by the device's current time before
				// being passed to updateServerTime.
				if (SyronorBilling.isDebug(activity)) {
					data.date = new Date();
				}
				
				if (data.date != null) SyronorBilling.updateServerTime(data.date, activity);
				
				JSONArray buttonJsonArray = (JSONArray) jsonObj.get("button");
				int buttonCount = buttonJsonArray.length(); 
				for (int i = 0; i < buttonCount; i++) {
					JSONObject buttonJson = (JSONObject) buttonJsonArray.get(i);
					ButtonInfo button = new ButtonInfo();
					button.flag = buttonJson.getInt("flag");
					button.ageText = buttonJson.getString("age_text");
					button.ageMin = buttonJson.getInt("age_min");
					button.ageMax = buttonJson.getInt("age_max");
					button.pLimit = buttonJson.getInt("p_limit");
					button.pLimitText = buttonJson.getString("p_limit_text");
					// Only flag 1 buttons carry confirmation dialog texts; for other flags those
					// fields stay unset.
					if (button.flag == 1) {
						button.dialogTitle = buttonJson.getString("d_title");
						button.dialogText = buttonJson.getString("d_text");
						button.dialogYes = buttonJson.getString("d_button_y");
						button.dialogNo = buttonJson.getString("d_button_n");
					}
					data.buttons.add(button);
				}
                // Called only after every button parsed; any missing key throws JSONException and
                // no partial data is delivered.
                callback.onResult(data);
			}
            } catch (JSONException e) {
                AgeCheckFragment.showLoadError(activity);
                e.printStackTrace();
            }
	}
}
