/*
 * Shows the progress of a LocationMoveAsyncTask started with the "oldLocation" and "newLocation"
 * intent extras. Each location is displayed as given, or as the external storage root when it ends
 * with ".". The task reports back through the IProgress callbacks, which hop to the UI thread
 * before touching views. The cancel button forwards to the task. A progress dialog handed in
 * through setProgress is dismissed on pause.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.omadahealth.lollipin.lib.PinActivity;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.LocationMoveAsyncTask;

import java.io.File;

public class LocationMoveActivity extends PinActivity implements IProgress {
    public static final long MB = 1024 * 1024;
    public static final long GB = 1024 * MB;
    /**
     * Set from outside through setProgress and cleared by stopProgress.
     */
    private MaterialDialog m_progressDialog = null;
    private TextView m_progressAlbums = null;
    private TextView m_progressImages = null;
    private ProgressBar m_progressBar = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationprogress);
        Intent intent = getIntent();

        final File root = Environment.getExternalStorageDirectory();
        String path = root.getAbsolutePath();
        // Ensures the displayed root ends with a slash, e.g. "/storage/emulated/0/".
        if (!path.endsWith("/"))
            path += "/";

        String oldLocation = intent.getStringExtra("oldLocation");
        String newLocation = intent.getStringExtra("newLocation");
        TextView oldLocationView = (TextView) findViewById(R.id.oldLocation);
        // A location ending in "." is shown as the storage root; the task still receives the raw
        // extras.
        if (oldLocation.endsWith("."))
            oldLocationView.setText(path);
        else
            oldLocationView.setText(oldLocation);
        TextView newLocationView = (TextView) findViewById(R.id.newLocation);
        if (newLocation.endsWith("."))
            newLocationView.setText(path);
        else
            newLocationView.setText(newLocation);
        m_progressBar = (ProgressBar) findViewById(R.id.progress);
        m_progressAlbums = (TextView) findViewById(R.id.progressAlbums);
        m_progressImages = (TextView) findViewById(R.id.progressImages);

        final LocationMoveAsyncTask task = new LocationMoveAsyncTask(this, intent.getStringExtra("oldLocation"), intent.getStringExtra("newLocation"));
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.cancel();
            }
        });
        // Started after the cancel listener is attached, so cancelling is possible as soon as work
        // begins.
        task.execute();
    }

    /**
     * May be called from the task's worker thread; runOnUiThread posts the update when off the
     * main thread and runs it at once otherwise.
     */
    public void updateAlbumProgress(final int number, final int total) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A zero total would divide by zero, so no update is made. The bar shows folders
                // finished before the current one: number 3 of 10 gives (2*100)/10 = 20.
                if (total != 0) {
                    m_progressAlbums.setText("Folder " + number + " of " + total + ", ");
                    m_progressBar.setProgress(((number - 1) * 100) / total);
                }
            }
        });
    }

    public void updateImageProgress(final int number, final int total) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (total != 0)
                    m_progressImages.setText("photo " + number + " of " + total);
            }
        });
    }

    /**
     * The field is cleared even if dismiss throws, so repeated calls do nothing.
     */
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                Bravazo.log("", e);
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

    @Override
    protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        View main = findViewById(R.id.mainLayout);
        // Guarded because the layout may have no view with this id; the user's calibration padding
        // is reapplied on every resume.
        if (main != null) {
            int calibrateMargin = prefs.getInt("calibrate", 0);
            main.setPadding(calibrateMargin, calibrateMargin, calibrateMargin, calibrateMargin);
        }
        super.onResume();
    }
}
