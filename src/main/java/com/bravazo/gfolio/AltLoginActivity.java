/*
 * Handles signing in to a Google account, for a first account, an added account or a changed one.
 * onCreate decides the route: on an Amazon TV without the Silk browser it asks the user to install
 * it; otherwise it tries Google Sign-In through Play Services, or falls back to an OAuth
 * authorization page in a browser. When the activity is relaunched with a data URI, it pulls the
 * code parameter from that URI instead. Every route that yields a code ends in login, which shows
 * a progress dialog and runs AltLoginAsyncTask with the add and edit flags. displayDeviceCode
 * shows a verification URL and code, then polls on a Timer until the task succeeds or time runs
 * out.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.tasks.AltLoginAsyncTask;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class AltLoginActivity extends Activity implements IProgress {
    /**
     * Request code that onActivityResult uses to recognise the Google Sign-In result.
     */
    private static final int RC_SIGN_IN = 12;
	/**
	 * At most one dialog is held: login and setProgress replace it, and stopProgress dismisses and
	 * clears it.
	 */
	private MaterialDialog m_progressDialog = null;
	private boolean m_started = false;
	private boolean m_add = false;
	/**
	 * Set only when the saved account file is read without throwing, meaning an account already
	 * exists.
	 */
	private boolean m_edit = false;
    Timer mTimer;

	@Override
	public void onCreate(Bundle inst) {
	    super.onCreate(inst);

		SelectAlbumActivity.checkLogging(this);

		setContentView(R.layout.altlogin);

		Intent intent = getIntent();
		// The static flag keeps add mode alive across a later launch of this activity without the
		// extra, until login clears it.
		if (intent.getBooleanExtra("add", false) || AccountsActivity.ADDING) {
			m_add = true;
			AccountsActivity.ADDING = true;
		}

		try {
			AccountFile.read(PreferenceManager.getDefaultSharedPreferences(this), SDKHelper.openFileInput(this, AccountFile.FILENAME));
			m_edit = true;
		} catch (FileNotFoundException e) {
			Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
		} catch (Throwable t) {
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
		}

		if (Constants.AMAZON_TV && !isPackageInstalled("com.amazon.cloud9")) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.browser_required_title)
				.content(R.string.browser_required_desc)
				.positiveText(R.string.get_silk)
				.positiveFocus(true)
		        .onPositive(new SingleButtonCallback() {
		            
		            @Override
		            public void onClick(MaterialDialog dialog, DialogAction which) {
		                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("amzn://apps/android?p=com.amazon.cloud9&ie=UTF8&camp=1789&creative=9325&creativeASIN=B01M35MQV4&linkCode=as2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID"));
		                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                AltLoginActivity.this.startActivity(intent);
		                finish();
		            }
		        })
		        .cancelListener(new OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AltLoginActivity.this.finish();
                    }
                })
				.build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		} else {
			if (intent.getData() == null) {
				// With no add or edit, this is a first login, which always tries Google Sign-In;
				// otherwise it is tried only if an earlier sign-in stored googleAuth in
				// onActivityResult.
				boolean defaultLogin = !m_add && !m_edit;
				boolean googleAuth = defaultLogin || PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("googleAuth", false);

				boolean loggedIn = false;
				//Google SignIn
				if (!Constants.AMAZON && googleAuth && android.os.Build.VERSION.SDK_INT >= 19 && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0) {
					try {
						GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestServerAuthCode(Constants.OAUTH_GOOGLE_CLIENTID, true)
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive"), new Scope("https://www.googleapis.com/auth/userinfo.email"))
						.build();

						final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
						// For add or edit, the cached Google account is signed out first, and the
						// sign-in intent is launched only after sign-out succeeds.
						if (m_add || m_edit) {
							googleSignInClient.signOut()
							.addOnSuccessListener(this, new OnSuccessListener<Void>() {
								@Override
								public void onSuccess(Void v) {
									Intent signInIntent = googleSignInClient.getSignInIntent();
									startActivityForResult(signInIntent, RC_SIGN_IN);
								}
							});
						} else {
							Intent signInIntent = googleSignInClient.getSignInIntent();
							startActivityForResult(signInIntent, RC_SIGN_IN);
						}
						// This marks that sign-in was started, not finished; any exception above
						// leaves it false, so the browser route is used.
						loggedIn = true;
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				}

				if (!loggedIn) {
					launchBrowser();
				}
			} else {
				String uri = intent.getDataString();
				int code = uri.indexOf("code=");
				if (code != -1) {
					code += 5;
					int end = uri.indexOf('&', code);
					login(Uri.decode(end != -1 ? uri.substring(code, end) : uri.substring(code)));
				}
			}
		}
		
	}

	/**
	 * expires is an absolute time in milliseconds compared with System.currentTimeMillis. interval
	 * is both the first delay and the period: with 5000 and an expiry ten minutes ahead, it polls
	 * every 5 s, about 120 times.
	 */
	public void displayDeviceCode(final String deviceCode, final String verifyCode, final String verifyUrl, final long expires, final long interval) {
		View root = findViewById(R.id.layout);
		root.setVisibility(View.VISIBLE);

		
		TextView verifyUrlText = (TextView)findViewById(R.id.verifyurl);
		verifyUrlText.setText(verifyUrl);
		TextView verifyCodeText = (TextView)findViewById(R.id.verifycode);
		verifyCodeText.setText(verifyCode);
		
		// Cancelling any earlier timer keeps only one poll loop running.
		if (mTimer != null)
			mTimer.cancel();	
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!mTimerTaskRunning) {
					try	{
				    	// The flag is cleared in finally, so an exception in one poll does not
				    	// block later ticks.
				    	mTimerTaskRunning = true;
				    	if (System.currentTimeMillis() > expires) {
							mTimer.cancel();
							mTimer = null;
				            AltLoginActivity.this.runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				    				// finish is posted to the UI thread because the timer runs on
				    				// its own thread.
				    				finish();
				                }
							});
				    	} else {
				    		AltLoginAsyncTask task = new AltLoginAsyncTask(AltLoginActivity.this, deviceCode, m_add, m_edit, true);
				    		// This runs synchronously on the timer thread, passing true where
				    		// login passes false. A null m_exception ends polling, and the result
				    		// is handed to onPostExecute on the UI thread.
				    		task.doInBackground(null);
				    		if (task.m_exception == null) {
								mTimer.cancel();
								mTimer = null;
					            AltLoginActivity.this.runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
										task.onPostExecute(null);
					                }
								});
							}
				    	}
					} finally {
						mTimerTaskRunning = false;
					}
				}
			}
		}, interval, interval);
	}
	
    boolean mTimerTaskRunning = false;	

	private void launchBrowser() {
		try {
			// The two scopes are encoded separately and joined with '+', which a query string
			// reads as a space.
			String url = "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" +  Constants.OAUTH_CLIENTID + "&redirect_uri=" + Constants.OAUTH_REDIRECT + "&scope=" + Uri.encode("https://www.googleapis.com/auth/userinfo.email") + "+" + Uri.encode("https://www.googleapis.com/auth/drive");
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			// Identifies this app to the browser so it can reuse one window for the app's
			// requests.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			if (Constants.AMAZON_TV && isPackageInstalled("com.amazon.cloud9"))
				intent.setPackage("com.amazon.cloud9");
			startActivity(intent);
			// Finishing after the browser starts avoids leaving an empty login screen behind it.
			finish();
		} catch (Throwable t) {
			Bravazo.log("", t);
			// Reached when nothing could open the page, for example no activity handles the VIEW
			// intent. Pressing OK ends the activity.
			MaterialDialog dialog = new MaterialDialog.Builder(this)
			.title(R.string.app_name)
			.content("Unable to launch a web browser to complete the login. The device must have a browser or Google Play Services installed in order to log into Google.")
			.positiveText(R.string.dialog_ok)
			.positiveFocus(true)
	        .onPositive(new SingleButtonCallback() {
	            
	            @Override
	            public void onClick(MaterialDialog dialog, DialogAction which) {
	            	AltLoginActivity.this.finish();
	            }
	        }).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            //SignIn
            try {
                // getResult throws ApiException on failure. On success, googleAuth is stored so
                // later add or edit launches also use Google Sign-In.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("googleAuth", true);
                editor.commit();         
                // The server auth code goes through the same login path as a code from the browser
                // redirect.
                login(account.getServerAuthCode());
            } catch (ApiException e) {
            	if (e.getStatusCode() == 12501) {
            		//  sign-in cancelled, don't launch the browser
            		finish();
            	} else {
	                // Any status other than the cancel one falls back to the browser route.
	                Bravazo.log(e.getStatusMessage(), e);
	                launchBrowser();
            	}
            }
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public boolean isPackageInstalled(String pkg) {
		PackageManager pm = getPackageManager();
		try {
			// NameNotFoundException is the only signal used for "not installed".
			pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	@Override
	public void stopProgress() {
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				// Dismissal errors are only printed. The field is cleared anyway, so a repeat call
				// does nothing.
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog) {
		m_progressDialog = progressDialog;
	}

	@Override
	protected void onPause() {
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopProgress();
		m_started = false;
		// Cancelling here stops polls from running against a destroyed activity.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	public void login(String code) {
		// The static add flag is cleared once a code is in hand; m_add still carries add mode into
		// the task.
		if (AccountsActivity.ADDING)
			AccountsActivity.ADDING = false;
		String title = getResources().getString(R.string.settings_account);
		String msg = getResources().getString(R.string.loggingin);
		// Any earlier dialog is dismissed first so it is not left open behind the new one.
		stopProgress();
		m_progressDialog = MyProgressDialog.show(this, title, msg, true, false);
		AltLoginAsyncTask login = new AltLoginAsyncTask(this, code, m_add, m_edit, false);
		// Unlike the polling path, this runs through execute, so the work stays off the UI thread.
		login.execute();
	}
}
