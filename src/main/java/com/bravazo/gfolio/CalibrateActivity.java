/*
 * Full-screen screen for adjusting a padding inset: the D-pad up and down keys change the
 * "calibrate" preference, applyPadding reapplies it to the content view after each change, and the
 * OK button closes the screen.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CalibrateActivity extends AppCompatActivity
{
    /**
     * Step size before DPI scaling; the stored inset holds the scaled value and is used directly
     * as padding.
     */
    private static int INCREMENT = 10;

    /**
     * Does nothing when given a null activity.
     */
    public static void startActivity(Activity context)
    {
        if (context != null)
        {
            Intent intent = new Intent();
            intent.setClass(context, CalibrateActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.calibrate);
        Button btn = (Button)findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        btn.requestFocus();
        ((TextView)findViewById(R.id.welcome)).setText(R.string.calibrate_welcome);
        applyPadding();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Current inset, 0 when never set; both arrow keys start from it.
        int inset = prefs.getInt("calibrate", 0);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                // Capped at the scaled 50: if scaleToDPI maps 10 to 20 and 50 to 100, an inset of
                // 90 becomes min(110, 100) = 100.
                editor.putInt("calibrate", Math.min(inset + SDKHelper.scaleToDPI(this, INCREMENT), SDKHelper.scaleToDPI(this, 50)));
                SDKHelper.commit(editor);
                applyPadding();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                // Floored at zero: from 10 with the same scaling, max(10 - 20, 0) = 0.
                editor.putInt("calibrate", Math.max(inset - SDKHelper.scaleToDPI(this, INCREMENT), 0));
                SDKHelper.commit(editor);
                applyPadding();
                return true;
            }
            default:
                // Other keys keep their normal handling.
                return super.onKeyDown(keyCode, event);
        }
    }


    public void applyPadding()
    {
        View top = findViewById(R.id.content);
        // Keeps the display awake while calibrating.
        top.setKeepScreenOn(true);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int inset = prefs.getInt("calibrate", 0);
        // The same inset is applied to all four sides.
        top.setPadding(inset, inset, inset,inset);
    }
}
