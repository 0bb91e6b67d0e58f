/*
 * Top-level slideshow settings screen. Clicking the album, display or music entry opens the
 * matching screen, and the click is reported as handled. When the screen is created,
 * "slideshowMuteVideos" is enabled only if "slideshowVideos" is stored as on. A toolbar action
 * starts a test slideshow in GalleryActivity. The layout padding comes from the "calibrate"
 * preference in onCreate and is recomputed in onResume, and onPause updates the app lock's
 * activity time.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;

public class SettingsSlideshowActivity extends AppCompatPreferenceActivity
{
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_slideshow);

        // Calibrate padding on all four sides. onResume runs after onCreate and replaces it with
        // the scaled values.
        View content = this.findViewById(R.id.mainLayout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int calibrate = (int)preferences.getInt("calibrate", 0);
        content.setPadding(calibrate, calibrate, calibrate, calibrate);
        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        enableBackButton();

        addPreferencesFromResource(R.layout.settings_slideshow);

        // The stored videos setting, defaulting to off, decides whether the mute option can be
        // changed when the screen opens.
        if (preferences.getBoolean("slideshowVideos", false))
            getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
        else
            getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference.getKey().equals("slideshowVideos"))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            preferences.getBoolean("slideshowVideos", true);
        }
        else if ("slideshowAlbums".equals(preference.getKey()))
        {
            startActivity(new Intent(this, SlideshowAlbumsActivity.class));
            return true;
        }
        else if ("slideshowDisplay".equals(preference.getKey()))
        {
            Intent	intent = new Intent();
            intent.setClass(this, SettingsSlideshowDisplayActivity.class);
            startActivity(intent);
            return true;
        }
        else if ("slideshowmusic".equals(preference.getKey()))
        {
            Intent	intent = new Intent();
            intent.setClass(this, SettingsMusicActivity.class);
            startActivity(intent);
            return true;
        }
        else if ("slideshowVideos".equals(preference.getKey()))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            if (preferences.getBoolean("slideshowVideos", false))
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(true);
            else
                getPreferenceScreen().getPreferenceManager().findPreference("slideshowMuteVideos").setEnabled(false);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case	android.R.id.home:
                finish();
                return true;
            // Starts a test slideshow through a SnapAlbum whose only field is the id "slideshow".
            // The extras ask GalleryActivity for a delayed multi-album slideshow, starting at
            // selection 0, for the current account.
            case R.id.slideshow:
            {
                SnapAlbum album = new SnapAlbum();
                album.put("id", "slideshow");
                Intent intent = new Intent();
                intent.setClass(this, GalleryActivity.class);
                intent.putExtra("account", Bravazo.INSTANCE.getAccount());
                intent.putExtra("album", album);
                intent.putExtra("selection", 0);
                intent.putExtra("multiSlideshow", true);
                intent.putExtra("multiSlideshowDelayed", true);
                intent.putExtra("testSlideshow", true);
                intent.putExtra("finish", true);

                startActivity(intent);
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.slideshowmenu, menu);
        MenuItem item = menu.findItem(R.id.slideshow);
        // Prefixes a space to the inflated title, which is shown next to the icon when there is
        // room, as SHOW_AS_ACTION_WITH_TEXT asks.
        item.setTitle(" " + item.getTitle());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * With the "lock" preference on, stamps the app lock's last-active time if both the manager
     * and its lock exist.
     */
    @Override
    protected void onPause()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean lock = preferences.getBoolean("lock", false);
        if (lock)
        {
            LockManager<CustomPinActivity> lockManager = LockManager.getInstance();
            if (lockManager != null)
            {
                if (lockManager.getAppLock() != null)
                    lockManager.getAppLock().setLastActiveMillis();
            }
        }
        super.onPause();
    }
    /**
     * Padding is the scaled 4 units plus calibrate on the sides and bottom, and calibrate alone on
     * top. For example, 8 + 3 gives 11, 3, 11, 11.
     */
    @Override
    protected void onResume()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View content = this.findViewById(R.id.mainLayout);
        if (content != null)
        {
            int px = SDKHelper.scaleToDPI(this, 4);
            int calibrate = preferences.getInt("calibrate", 0);
            px += calibrate;

            content.setPadding(px, calibrate, px, px);
        }
        super.onResume();
    }
}
