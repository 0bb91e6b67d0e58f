/*
 * Collects a user id and password, refusing blank values with an error message. It then stores the
 * alternate-login checkbox state in shared preferences, shows a progress dialog and starts a
 * LoginAsyncTask with a new Account. Fields are prefilled from an "account" extra when one is
 * passed. The dialog is kept in a field so stopProgress, also called from onPause, can dismiss it.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.LoginAsyncTask;

public class LoginActivity extends Activity implements OnClickListener, IProgress {
    private Button m_loginButton = null;
    private EditText m_userIdField = null;
    private EditText m_passwordField = null;
    private MaterialDialog m_progressDialog = null;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        m_loginButton = (Button) findViewById(R.id.login);
        m_loginButton.setOnClickListener(this);
        m_userIdField = (EditText) findViewById(R.id.userid);
        m_passwordField = (EditText) findViewById(R.id.password);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        CheckBox alt = (CheckBox) findViewById(R.id.altLogin);
        // The checkbox starts from the saved "altLogin" preference (default false) and is written
        // back only when a login is attempted.
        boolean altLogin = prefs.getBoolean("altLogin", false);
        alt.setChecked(altLogin);

        Intent intent = getIntent();
        Account account = (Account) intent.getSerializableExtra("account");
        if (account != null) {
            m_userIdField.setText(account.getUser());
            m_passwordField.setText(account.getPassword());
        }
        Button altlaunch = (Button) findViewById(R.id.altlaunch);
        altlaunch.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, AltLoginActivity.class));
            }
        });
        // The button is wired to the alternate login screen but hidden straight away, so it cannot
        // be tapped.
        altlaunch.setVisibility(View.GONE);
    }

    /**
     * The field is cleared even when dismiss throws, so a later call is a no-op.
     */
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    protected void onPause() {
        stopProgress();
        super.onPause();
    }

    /**
     * Registered only on the login button, so every click here is a login attempt.
     */
    public void onClick(View view) {

        String userid = m_userIdField.getText().toString();
        String password = m_passwordField.getText().toString();


        // Whitespace-only input is rejected, but accepted values are passed on untrimmed.
        if (userid == null || userid.trim().equals("")) {
            Constants.showError(this, R.string.error_nouser, Constants.DURATION_ERROR);
            return;
        }
        if (password == null || password.trim().equals("")) {
            Constants.showError(this, R.string.error_nopassword, Constants.DURATION_ERROR);
            return;
        }
        // Reached only after both fields pass, so the checkbox state is saved just for real login
        // attempts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        CheckBox alt = (CheckBox) findViewById(R.id.altLogin);
        editor.putBoolean("altLogin",alt.isChecked());
        SDKHelper.commit(editor);

        // Stored in the field so that stopProgress, or onPause, can dismiss it while the task
        // runs.
        m_progressDialog = MyProgressDialog.show(this, this.getResources().getString(R.string.settings_account), getResources().getString(R.string.loggingin), true, false);
        Account account = new Account(userid, password);
        LoginAsyncTask loginTask = new LoginAsyncTask(this, account, true, null);
        loginTask.execute();
    }
}
