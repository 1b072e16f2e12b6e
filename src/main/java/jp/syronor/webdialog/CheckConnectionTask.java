/*
 * Background task that probes the content page with a GET request before the web dialog shows it.
 * onPreExecute shows a progress dialog, doInBackground makes the request off the UI thread, and
 * onPostExecute dismisses the progress dialog. A response of 400 or above, or any exception,
 * clears the owner's loading flag and reports a connection error. Otherwise the content views are
 * built on the UI thread.
 */
package jp.syronor.webdialog;

import android.os.AsyncTask;
import android.view.ViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.syronor.billing.StringIds;

final class CheckConnectionTask extends AsyncTask {
    final WebDialog owner;
    final ViewGroup container;

    CheckConnectionTask(WebDialog owner, ViewGroup viewGroup) {
        this.owner = owner;
        this.container = viewGroup;
    }

    private Void checkConnection() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://www.game-publisher.example/asct/asct.html").openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Codes of 400 and up count as failure, so a 404 or 500 ends loading while a 200 moves
            // on to the content step.
            if (connection.getResponseCode() >= 400) {
                owner.onHidden();
                // Clearing loading lets a later show call start a new check.
                owner.loading = false;
                owner.showError(owner.getActivity().getString(StringIds.CONNECTION_ERROR));
            } else {
                // Views must be built on the UI thread, so the content step is posted there and
                // does not run on this background thread.
                owner.getActivity().runOnUiThread(new ShowContentRunnable(owner, container));
            }
        } catch (Exception e) {
            e.printStackTrace();
            owner.onHidden();
            owner.loading = false;
            // The activity is held weakly and may be gone by now, so the error is shown only while
            // it still exists.
            if (owner.getActivity() != null) {
                owner.showError(owner.getActivity().getString(StringIds.CONNECTION_ERROR));
            }
        }

        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return checkConnection();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Void retVal = (Void) result;

        // Runs after the check whether it passed or failed, so the progress dialog is closed in
        // both outcomes.
        owner.dismissProgress();
        super.onPostExecute(retVal);
    }

    @Override
    protected final void onPreExecute() {
        owner.showProgress(owner.getActivity().getString(StringIds.LOADING));
        super.onPreExecute();
    }
}
