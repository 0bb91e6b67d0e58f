/*
 * Login form that also asks for a captcha code. onCreate fills the user and password from the
 * "account" extra, locks or clears them depending on "fromlogin", and shows the captcha image from
 * the "captcha" extra in a WebView. The login button validates the three fields, saves the
 * alternate-login choice, shows a progress dialog and starts LoginAsyncTask with a new Account and
 * the captcha info now carrying the typed code. stopProgress and setProgress give IProgress access
 * to that dialog.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.bravazo.gfolio.exceptions.CaptchaRequiredException;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.LoginAsyncTask;

public class CaptchaActivity extends PinActivity implements View.OnClickListener, IProgress
{
    private Button                          m_loginButton = null;
    private EditText                        m_userIdField = null;
    private EditText                        m_passwordField = null;
    private EditText                        m_captchaField = null;
    private MaterialDialog                      m_progressDialog = null;
    /**
     * Read from the "captcha" extra; supplies the image URL and later receives the typed code.
     */
    private CaptchaRequiredException        m_captchaInfo = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
        setContentView(R.layout.captcha);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		m_loginButton = (Button)findViewById(R.id.login);
		m_loginButton.setOnClickListener(this);
        
        m_userIdField = (EditText)findViewById(R.id.userid);
        m_passwordField = (EditText)findViewById(R.id.password);
        m_captchaField = (EditText)findViewById(R.id.code);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        CheckBox altLogin = (CheckBox)findViewById(R.id.altLogin);
        altLogin.setChecked(prefs.getBoolean("altLogin", false));

        Intent intent = getIntent();

        Account account = (Account)intent.getSerializableExtra("account");
        // Without an account extra both fields start empty.
        if (account != null)
        {
	        m_userIdField.setText(account.getUser());
	        m_passwordField.setText(account.getPassword());
        }
        
        // Coming from the login screen the fields stay editable; otherwise the user id is locked
        // and the password blanked so it must be typed again.
        if (intent.getBooleanExtra("fromlogin", false) == true)
        	((TextView)findViewById(R.id.header)).setText("Google requires a captcha to complete this login.");
        else
        {	
        	m_userIdField.setEnabled(false);
	        m_passwordField.setText("");
        }	
        // Must be present: the next line calls getUrl on it, so a missing extra throws
        // NullPointerException.
        m_captchaInfo = (CaptchaRequiredException)intent.getSerializableExtra("captcha");
        
        // The trimmed URL from the captcha info is appended to a fixed accounts prefix and shown
        // as a single borderless image.
        String bodyHtml = "<html><img border=0 src=\"https://www.google.com/accounts/" + m_captchaInfo.getUrl().trim() + "\"/></html>";
        ((WebView)findViewById(R.id.webview)).loadData(bodyHtml, "text/html", "utf8");
	}
    @Override
    public void stopProgress()
    {
        if (m_progressDialog != null)
        {
            try
            {
                m_progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }
	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}
    @Override
    protected void onPause()
    {
        stopProgress();
        super.onPause();
    }

	@Override
	public void onClick(View view) 
	{
        String userid = m_userIdField.getText().toString();
        String password = m_passwordField.getText().toString();
		String code = m_captchaField.getText().toString();
        // Checks run user, password, code in that order; the first blank one, empty or whitespace
        // only, shows its error and stops. For example user "a" with password "  " shows
        // error_nopassword and starts nothing.
        if (userid != null && userid.trim().equals("") == false)
        {
            if (password != null && password.trim().equals("") == false)
            {
            	if (code != null && code.trim().equals("") == false)
            	{
            		// Stored before the task is built so the task receives the typed code.
            		m_captchaInfo.setCaptcha(code);
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	                SharedPreferences.Editor editor = prefs.edit();
	                CheckBox altLogin = (CheckBox)findViewById(R.id.altLogin);
	                // Saved only once all three fields have passed.
	                editor.putBoolean("altLogin", altLogin.isChecked());
	                SDKHelper.commit(editor);
                    m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.settings_account), getResources().getString(R.string.loggingin), true, false);
            		// Built from the fields as typed, not from the account extra.
            		Account account = new Account(userid, password);
                    LoginAsyncTask task = new LoginAsyncTask(this, account, true, m_captchaInfo);
                    task.execute();
            	}	
            	else
                    Constants.showError(this, R.string.error_nocode, Constants.DURATION_ERROR);
            }
            else
                Constants.showError(this, R.string.error_nopassword, Constants.DURATION_ERROR);
        }
        else
            Constants.showError(this, R.string.error_nouser, Constants.DURATION_ERROR);
	}
}
