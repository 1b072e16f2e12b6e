/*
 * Hosts the cloud backup flow as a dialog-themed screen driven by a "MODE" extra and by a
 * persisted state string from CloudBackupHelper. onCreate shows a blocking progress dialog, and
 * onResume then branches on the state. "START" runs the requested mode and moves to "VIEW";
 * "BROWSER" with a VIEW intent takes the account id from the returned URI and moves to "LOCK";
 * "CLOSE" or an unknown state ends the screen. Dialog answers return through onDialogPositive and
 * onDialogNegative, keyed by the ACTION_ and ID_ constants, and closeScreen is the single exit.
 */
package jp.syronor.backup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * クラウドバックアップ画面Activity。
 */
public class CloudBackupActivity extends android.support.v7.app.ActionBarActivity implements BackupActionListener {

	/**
	 * The ACTION_ and ID_ values are dialog ids given to MessageDialogFragment and matched in the
	 * onDialog callbacks, so each must stay distinct; ID_INFO 0 and ACTION_DOWNLOAD 12, for
	 * example, route to different branches.
	 */
	public static int ACTION_NORMAL_DONE = 10;
	
	public static int ACTION_CHANGE_DONE = 11;
	
	public static int ACTION_DOWNLOAD = 12;
	
	public static int ID_INFO = 0;
	
	public static int ID_ALT = 1;
	
	public static int ACTION_SAVE_DEVICE = 13;
	
	public static int ACTION_OTHER = 14;	
	
	public static int ACTION_CLOSE = 15;
	
	/**
	 * Progress dialog created in onCreate; closeScreen dismisses and nulls it, and onDestroy
	 * dismisses it if still set.
	 */
	private ProgressDialog dialog = null;
	
    /**
     * Reads the whole file into memory in 1024-byte chunks. On a missing file or read error it
     * prints the trace and returns the bytes read so far, an empty array if none, and never null.
     */
    private static byte[] readFileBytes(String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

    	try {
    		File saveFile = new File(path);
			FileInputStream fis = new FileInputStream(saveFile);
			
			int c = 0;
	    	byte[] data = new byte[1024];
			
	    	while ((c = fis.read(data)) != -1) {
	    		baos.write(data,0,c);
	    	}
			
	    	fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		return baos.toByteArray();
	}

	@Override
	public final void onDialogPositive(int id) {
		// Both done ids close and report success; they differ only in the loggedIn flag left for
		// the next "UPLOAD_CHANGE" upload. closeScreen has already called listener.onCancel by the
		// time onLoginSuccess runs.
		if (id == ACTION_NORMAL_DONE) {
			closeScreen();
			CloudBackupHelper.loggedIn = false;
			CloudBackupHelper.listener.onLoginSuccess();
		}
		
		if (id == ACTION_CHANGE_DONE) {
			closeScreen();
			CloudBackupHelper.loggedIn = true;
			CloudBackupHelper.listener.onLoginSuccess();
		}
		
		// Download leaves the screen open and hands the next step to checkDownload.
		if (id == ACTION_DOWNLOAD) {
			CloudBackupHelper.checkDownload(this);
		}
		
		// Saving on this device resets the session before closing.
		if (id == ACTION_SAVE_DEVICE) {
			CloudBackupHelper.resetSession(this);
			closeScreen();
		}
		
		if (id == ACTION_CLOSE) {
			closeScreen();
		}
	}

	@Override
	public final void onDialogNegative(int id) {		
		// Dismissing an info dialog closes the screen. Declining ACTION_CLOSE resets the session
		// first, unlike the positive answer, and declining a download closes without fetching
		// anything.
		if (id == ID_INFO) {
			closeScreen();
		}
		
		if (id == ACTION_CLOSE) {
			CloudBackupHelper.resetSession(this);
			closeScreen();
		}
		
		if (id == ACTION_DOWNLOAD) {
			closeScreen();
		}
	}
		
	public final void closeScreen() {
    	// The progress dialog is dismissed before finishing so no window outlives the activity.
    	if (dialog != null) {
    		dialog.dismiss();
    		dialog = null;
    	}
		
    	// Persisting "CLOSE" makes any later onResume of this activity close again at once instead
    	// of rerunning a mode.
    	CloudBackupHelper.saveState(this, "CLOSE");
    	if (CloudBackupHelper.listener != null) {
    		CloudBackupHelper.listener.onCancel();
    	}
    	this.finish();
	}
		
	/* (非 Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the dialog style applies to the window being
		// created.
		this.setTheme(ThemeIds.themeBackup);
		
		super.onCreate(savedInstanceState);
	
		setContentView(LayoutIds.layoutBackup);
		
		Toolbar tb = (Toolbar)findViewById(ViewIds.toolbar);
		this.a(tb);
		
		this.e().a(true);
				
    	// The dialog is not cancelable, so it covers the screen until closeScreen or onDestroy
    	// dismisses it.
    	dialog = new ProgressDialog(CloudBackupActivity.this);
    	dialog.setMessage(getText(StringIds.progressMessage));
    	dialog.setCancelable(false);
        dialog.show();
        
    	// If the stored state is still "VIEW" when the activity is created, it closes at once,
    	// which also stores "CLOSE".
    	if (CloudBackupHelper.getState(this).equals("VIEW")) {
    		closeScreen();
    	}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {
		if (dialog!= null) {
			dialog.dismiss();
		}	
		
		super.onDestroy();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // setIntent makes the following onResume read the newest intent, such as the browser's
	    // ACTION_VIEW callback, instead of the one that created the activity.
	    setIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
	    // The toolbar's up arrow ends the flow exactly like a cancel.
	    case android.R.id.home:
	    	closeScreen();
	        break;
	    default:
	        return super.onOptionsItemSelected(item);
	    }

	    return true;
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		Log.d("CloudBackupActivity", "CloudBackup onResume");
		super.onResume();		
		
    	// The "CLOSE" check comes first and returns, so nothing below runs once the screen is
    	// closing.
    	if (CloudBackupHelper.getState(this).equals("CLOSE")) {
    		closeScreen();
    		return ;
    	}

    	Intent createIntent = getIntent();
    	
    	// Intentの実行
    	if (this.isFinishing() || CloudBackupHelper.getState(this).equals("LOCK")) {
    		/* 何もしない */
    	} else {
    		// アプリ側から渡されたメッセージ
    		String mode = createIntent.getStringExtra("MODE");
    		
    		// オフラインだった場合のチェック
    		boolean isOnline = HttpHelper.isNetworkConnected(this);
    		// When offline, a normal upload closes silently, while every other mode shows the
    		// network error with ID_INFO, whose dismissal closes the screen.
    		if (!isOnline) {
    			Log.d("CloudBackupActivity", "ネットワークに接続されていません");
    			if ("UPLOAD_NORMAL".equals(mode)) {
    				closeScreen();
    			} else {
    				MessageDialogFragment.showDialog(ID_INFO, getString(StringIds.networkErrorMessage), this);
    			}
    		} else {
    			String deviceName = createIntent.getStringExtra("DEVICE_NAME");
    			// An empty default keeps the download title from starting with the text "null"
    			// when no device name is passed.
    			if (deviceName == null) {
    				deviceName = "";
    			}
    			
    	    	if (mode != null) {
    	    		Log.d("CloudBackupActivity", "Mode=" + mode);
    	    	}
    	    	
    			// "VIEW" is stored after a mode has run, so a repeated resume with the same intent
    			// does nothing.
    			if (mode != null && CloudBackupHelper.getState(this).equals("VIEW")) {
    				
    				/* 何もしない */
    				
    			} else if (mode != null && CloudBackupHelper.getState(this).equals("START")) {
      			
    				// LOGIN shows the login dialog when no session exists; with a session it goes
    				// straight to the restore choice flow.
    				if ("LOGIN".equals(mode)) {
    					boolean canSkip = createIntent.getBooleanExtra("CAN_SKIP", false);

    					boolean hasSession = CloudBackupHelper.isLoggedIn(this);
    					if (!hasSession) {
	    					final AccountLoginDialog dialog = AccountLoginDialog.newInstance(canSkip);
	
	    					android.support.v4.app.z ft = d().a();
	        				ft.a(dialog, null);
	        				ft.b();
    					} else {
    						BackupChoiceDialog.showChoiceDialog(this);
    					}
     				} else if ("UPLOAD_NORMAL".equals(mode)) {
    					// Save data comes from the "SAVEDATA" bytes first, otherwise from the file
    					// at "SAVEDATA_PATH"; with neither extra, null is uploaded.
    					byte[] data = null;
    					if (createIntent.hasExtra("SAVEDATA")) {
    						data = createIntent.getByteArrayExtra("SAVEDATA");
    					} else if (createIntent.hasExtra("SAVEDATA_PATH")) {
    						String path = createIntent.getStringExtra("SAVEDATA_PATH");
    						data = readFileBytes(path);
    					}
    					CloudBackupHelper.upload(data, this, "normal");
    					
    				} else if ("UPLOAD_CHANGE".equals(mode)) {
    	    			byte[] data = null;
    	    			if (createIntent.hasExtra("SAVEDATA")) {
    	    				data = createIntent.getByteArrayExtra("SAVEDATA");
    	    			} else if (createIntent.hasExtra("SAVEDATA_PATH")) {
    	    				String path = createIntent.getStringExtra("SAVEDATA_PATH");
    	    				data = readFileBytes(path);
    	    			}
    	    			// The loggedIn flag set by ACTION_CHANGE_DONE is used once here and then
    	    			// cleared, so the next change upload starts from false.
    	    			CloudBackupHelper.uploadSave(data, this, CloudBackupHelper.loggedIn);
    	    			CloudBackupHelper.loggedIn = false;
    	    			
    				} else if ("DOWNLOAD".equals(mode)) {
    	    			// The title is the device name plus a suffix, and with no device name only
    	    			// the suffix shows. The answer returns as ACTION_DOWNLOAD: positive starts
    	    			// checkDownload and negative closes.
    	    			MessageDialogFragment.showFragment(
    	    					MessageDialogFragment.newInstance(ACTION_DOWNLOAD, deviceName + getString(StringIds.downloadTitleSuffix), getString(StringIds.downloadMessage), true, this, getString(StringIds.downloadPositiveText), getString(StringIds.closeText), true),
    	    					this);
    				} else if ("SHOW".equals(mode)) {
    					// Login status picks the title and message, and both info dialogs close
    					// the screen when dismissed, because they use ID_INFO.
    					if (CloudBackupHelper.isLoggedIn(this)) {
    	    				MessageDialogFragment.showFragment(
    	    						MessageDialogFragment.newInstance(ID_INFO, getString(StringIds.loggedInTitle), getString(StringIds.loggedInMessage), false, this), this);    						
    					} else {
							MessageDialogFragment.showFragment(
									MessageDialogFragment.newInstance(ID_INFO, getString(StringIds.loggedOutTitle), getString(StringIds.loggedOutMessage), false, this), this);   							
    					}
    				} else if ("ALERT".equals(mode)) {
    					// Title and body come straight from the caller; MessageDialogFragment
    					// turns missing values into empty text.
    					String title = createIntent.getStringExtra("ALERT_TITLE");
    					String body = createIntent.getStringExtra("ALERT_BODY");
    					MessageDialogFragment.showFragment(
    							MessageDialogFragment.newInstance(ID_INFO, title, body, false, this), 
    							this);
    				}
    				
    				// This is reached after any mode, even an unrecognised one, so the state
    				// always leaves "START" here.
    				CloudBackupHelper.saveState(this, "VIEW");
    			} else if (CloudBackupHelper.getState(this).equals("BROWSER")
    					&& Intent.ACTION_VIEW.equals(createIntent.getAction())) {
    					
    				// The returned URI host is split on '=', and the second piece becomes the
    				// account id; a host "id=abc" gives "abc". A host without '=' throws
    				// ArrayIndexOutOfBoundsException.
    				Uri uri = createIntent.getData();

    				String[] generatedValueWithKey = uri.getHost().split("=");
    				String accountId = generatedValueWithKey[1];
    				
    				Log.d("CloudBackupActivity", "ACCOUNT ID" + "が取得できました");
    				

    				CloudBackupHelper.saveAccountId(getApplicationContext(), accountId);
    				CloudBackupHelper.saveLoginTime(this, System.currentTimeMillis());
    				
    				// "LOCK" makes later resumes skip every branch until the state is changed
    				// elsewhere, while LoginFlowCallback carries the flow on after checkSaveData.
    				CloudBackupHelper.saveState(this, "LOCK");
    				Log.d("CloudBackupActivity", "Stateをlockにしておきます");
    				

					CloudBackupHelper.checkSaveData(this, new LoginFlowCallback(this));

    			} else if (CloudBackupHelper.getState(this).equals("VIEW")) {
    				/* View状態 */
    			} else {
    				// Any other combination closes the screen, for example a mode arriving while
    				// the state is not "START".
    				closeScreen();
        			Log.d("CloudBackupActivity", "Handle Intent" + "(No Action)");
    			}
    		}
		}
	}
}
