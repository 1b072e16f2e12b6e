/*
 * Activity that shows one alert with a title and message taken from the TITLE and MESSAGE extras.
 * The alert offers to launch the app's main activity or to close. onCreate resolves the main
 * activity class from the PlayMainActivity manifest meta-data and stores it in mainActivity for
 * PositiveClickListener. Each of the three dialog listeners finishes this activity.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DialogActivity extends Activity
{
    Intent              intent;
    String              title;
    String              message;
    Class               mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any exception here is swallowed, for example missing meta-data or an unknown class name.
        // The activity then stays running with no dialog shown.
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String name = ai.metaData.getString("PlayMainActivity");
            ClassLoader cl = getClassLoader();
            // Passing false loads the class without running its static initializers. The class is
            // only needed as an Intent target.
            mainActivity = Class.forName(name, false, cl);

            intent = getIntent();

            title = intent.getStringExtra("TITLE");
            message = intent.getStringExtra("MESSAGE");

            // アイコンを決定する
            String icon = "ic_launcher";
            String pn = getPackageName();
            // A package name containing this literal uses the other drawable. getIdentifier
            // returns 0 when no drawable of that name exists.
            if (pn.indexOf("sugotoku") != -1)
                icon = "icd_app_sugo_s";
            int icon_id = getResources().getIdentifier(icon, "drawable", getPackageName());

            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
            alert_dialog.setTitle(title);
            alert_dialog.setMessage(message);
            alert_dialog.setIcon(icon_id);
            alert_dialog.setPositiveButton("起動", new PositiveClickListener(this));
            alert_dialog.setNegativeButton("閉じる", new NegativeClickListener(this));
            alert_dialog.setOnCancelListener(new CancelListener(this));
            alert_dialog.create().show();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true with no items added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

}
