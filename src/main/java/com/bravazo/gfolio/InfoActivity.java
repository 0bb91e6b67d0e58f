/*
 * Builds a read-only details screen for one image handed over in intent extras. onCreate decodes
 * an optional local file into a blurred preview and parses the image's "imageMediaMetadata" JSON
 * string. It then fills each info row, hiding any row whose value is missing or unreadable.
 * Constants.fotoFolio picks which fields supply dimensions, dates and size. onAttachedToWindow
 * runs after the layout exists and, on API 23+, extends content under translucent system bars
 * using the window's stable insets. getExposureTime turns a shutter time in seconds into a
 * photographer-style fraction.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.wasabeef.blurry.Blurry;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapEXIF;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class InfoActivity extends SnapCompatLockActivity {
    /**
     * Bytes per mebibyte, used to turn the image's byte-count "size" string into megabytes.
     */
    private static final long MB = 1024 * 1024;
    private DateFormat m_formatter = null;
    /**
     * Kept as a field so the map button's click listener, which runs later, can pass the same
     * image on.
     */
    private SnapImage m_image = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getRootWindowInsets only exists from API 23, and it only has values once the view is
        // attached, which is why this runs here rather than in onCreate.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
            View layout = findViewById(R.id.mainLayout);
            layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            View actionbar =  findViewById(R.id.actionbar);
            View scroll =  findViewById(R.id.scrollLayout);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            FrameLayout.LayoutParams actionbarParams = (FrameLayout.LayoutParams) actionbar.getLayoutParams();
            FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scroll.getLayoutParams();
            // The status-bar inset becomes top padding and is added to the toolbar height, so the
            // toolbar content keeps its normal size below the status bar; e.g. a 24 px inset and a
            // 56 px toolbar give an 80 px action bar.
            actionbar.setPadding(0, insets.getStableInsetTop(),  0, 0);
            actionbarParams.height = insets.getStableInsetTop() + getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            // Bottom padding keeps the last rows scrollable above the translucent navigation bar.
            scroll.setPadding(0, 0,  0, insets.getStableInsetBottom());
            // The scroll area starts exactly under the enlarged action bar, so both must use the
            // same computed height.
            scrollParams.topMargin = actionbarParams.height;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        SDKHelper.setPrivateWindow(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        View main = findViewById(R.id.mainLayout);
        // User-set "calibrate" value in pixels, applied equally to all four sides; 0 when never
        // set.
        int calibrateMargin = prefs.getInt("calibrate", 0);
        main.setPadding(calibrateMargin, calibrateMargin, calibrateMargin, calibrateMargin);

        SDKHelper.homeUp(this);
        JSONObject imageMetadata = null;
        // Any throwable here, such as a missing "image" extra, a failed cast or malformed metadata
        // JSON, is logged, and the remaining rows are left as the layout defines them.
        try {
            Intent intent = getIntent();
            final SnapEXIF exif = (SnapEXIF) intent.getSerializableExtra("info");
            String filePath = intent.getStringExtra("filename");
            m_image = (SnapImage) intent.getSerializableExtra("image");
            String metaData = (String) m_image.get("imageMediaMetadata");
            // Starts from an empty object so that, when the image has no metadata, every later
            // has() check is false and the matching rows are hidden.
            imageMetadata = new JSONObject();
            if (metaData != null)
                imageMetadata = new JSONObject(metaData);
            final Account account = (Account) intent.getSerializableExtra("account");
            final SnapAlbum imageAlbum = (SnapAlbum) intent.getSerializableExtra("album");

            m_formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

            final ImageView image = (ImageView) findViewById(R.id.image);
            Bitmap bitmap = null;
            // With no file path the image view is left as the layout defines it.
            if (filePath != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        // Below Lollipop the bitmap is shown unblurred; otherwise Blurry
                        // downsamples it by 8 and blurs with radius 4 into the view.
                        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            Blurry.with(this).radius(4).sampling(8).from(bitmap).into(image);
                        else
                            image.setImageBitmap(bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            Button view = (Button) findViewById(R.id.viewmap);
            boolean valid;
            // The map row appears only when the maps library is available and getPhotoLatLong
            // reports true for this image; an exception counts as no location.
            if (SDKHelper.isMapsAvailable()) {
                float[] latLong = new float[2];
                try {
                    valid = SDKHelper.getPhotoLatLong(m_image, latLong);
                } catch (Throwable t) {
                    valid = false;
                    Bravazo.log("", t);
                }
            } else {
                Bravazo.log("Google map library is not available");
                valid = false;
            }
            if (valid) {
                findViewById(R.id.mapRow).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.mapRow).setVisibility(View.GONE);
            }
            // The map screen receives the image wrapped in a one-element array, together with the
            // album and account from the incoming intent.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntent = new Intent(InfoActivity.this, GoogleMapActivity.class);
                    SnapImage[] images = {m_image};
                    myIntent.putExtra("image", images);
                    myIntent.putExtra("album", imageAlbum);
                    myIntent.putExtra("account", account);
                    startActivity(myIntent);
                }
            });
            String title = (String) m_image.get("description");
            // A null or whitespace-only description hides the title row.
            if (title == null || title.trim().equals("")) {
                findViewById(R.id.titleRow).setVisibility(View.GONE);
            } else {
                TextView titleLabel = (TextView) findViewById(R.id.title);
                titleLabel.setText(title);
                // TextView.setTextSize(float) takes scaled pixels, so this is 20sp.
                titleLabel.setTextSize(20);
            }
            String owner = (String) m_image.get("username");
            if (owner == null) {
                findViewById(R.id.ownerRow).setVisibility(View.GONE);
            } else {
                TextView ownerLabel = (TextView) findViewById(R.id.owner);
                ownerLabel.setText("by "+ owner);
            }

            Button viewstream = (Button) findViewById(R.id.viewstream);
            // The stream button is always hidden on this screen.
            viewstream.setVisibility(View.GONE);
            // Default-locale formatter shared by the size and aperture rows. It starts with two
            // fraction digits; it is cut to one at the aperture step, so the size must be
            // formatted first.
            NumberFormat formatter = DecimalFormat.getInstance();
            formatter.setMaximumFractionDigits(2);

            // In this mode dimensions come from the image's "w"/"h" fields, and dates from its
            // "modifiedDate"/"createdDate" strings; otherwise the metadata JSON and the byte size
            // are used.
            if (Constants.fotoFolio) {
                TextView dimensions = (TextView) findViewById(R.id.dimensions);
                // Videos get no dimensions; their "description2" text is shown instead when it is
                // non-blank.
                if ("video".equals(m_image.get("type"))) {
                    dimensions.setVisibility(View.GONE);
                    findViewById(R.id.dimensionsLabel).setVisibility(View.GONE);
                    String descValue = (String) m_image.get("description2");
                    if (descValue != null && !descValue.trim().equals("")) {
                        findViewById(R.id.descriptionRow).setVisibility(View.VISIBLE);
                        TextView descLabel = (TextView) findViewById(R.id.description);
                        descLabel.setText(descValue);
                    }
                } else
                    dimensions.setText(m_image.get("w") + " x " + m_image.get("h"));
                DateFormat formatter2 = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);

                // "Z" expects a numeric offset such as +0000. A string that does not match throws
                // ParseException, which has no inner catch here, so the outer catch ends setup and
                // the camera rows are not filled.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String updated = (String) m_image.get("modifiedDate");
                String created = (String) m_image.get("createdDate");
                // Date rows are made visible only when their string is non-blank.
                if (updated != null && !updated.trim().equals("")) {
                    findViewById(R.id.updatedRow).setVisibility(View.VISIBLE);
                    TextView updatedLabel = (TextView) findViewById(R.id.updated);
                    updatedLabel.setText(formatter2.format(dateformat.parse(updated)));
                }
                if (created != null && !created.trim().equals("")) {
                    findViewById(R.id.createdRow).setVisibility(View.VISIBLE);
                    TextView createdLabel = (TextView) findViewById(R.id.created);
                    createdLabel.setText(formatter2.format(dateformat.parse(created)));
                }
                // Both rows stay hidden in this mode; the later description check only sets text
                // or hides, so the title-name row never reappears.
                findViewById(R.id.titleNameRow).setVisibility(View.GONE);
                findViewById(R.id.sizeRow).setVisibility(View.GONE);
            } else {
                // Its own try, so an unreadable size or metadata value here still lets the camera
                // rows below be filled.
                try {
                    TextView dimensions = (TextView) findViewById(R.id.dimensions);

                    if (imageMetadata.has("width")) {
                        String val = imageMetadata.getString("width") + " x " + imageMetadata.getString("height");
                        dimensions.setText(val);
                    } else {
                        findViewById(R.id.dimensionsLabel).setVisibility(View.GONE);
                        dimensions.setVisibility(View.GONE);
                    }
                    TextView size = (TextView) findViewById(R.id.size);

                    // The byte string is divided by 1048576; e.g. "3000000" gives 2.861… and shows
                    // "2.86 MB", and "1572864" shows "1.5 MB".
                    size.setText(formatter.format(new Long((String) m_image.get("size")) / ((float) MB)) + " MB");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Rows below read only the metadata JSON. An exception without an inner catch, such as
            // a non-boolean flashUsed, skips every row after it.
            try {
                TextView cam = (TextView) findViewById(R.id.camera);
                String camera = null;
                if (imageMetadata.has("cameraMake")) {
                    camera = imageMetadata.getString("cameraMake");
                    if (imageMetadata.has("cameraModel")) {
                        String model = imageMetadata.getString("cameraModel");
                        // Avoids repeating the make when the model already includes it: make "ABC"
                        // with model "ABC 100" shows "ABC 100", and with model "Z9" shows "ABC
                        // Z9".
                        if (model.startsWith(camera))
                            camera = model;
                        else
                            camera += " " + model;
                    }
                }
                if (camera != null)
                    cam.setText(camera);
                else
                    findViewById(R.id.cameraRow).setVisibility(View.GONE);
                TextView titleName = (TextView) findViewById(R.id.titleName);
                // Mirrors the title check with the same description value, for the separate
                // title-name row.
                if (m_image.get("description") == null || m_image.get("description").toString().trim().equals("")) {
                    findViewById(R.id.titleNameRow).setVisibility(View.GONE);
                } else {
                    titleName.setText((String) m_image.get("description"));
                }
                TextView exptime = (TextView) findViewById(R.id.exposureTime);
                if (imageMetadata.has("exposureTime")) {
                    // e.g. 0.004 s becomes "1/250 sec" and 2.5 s becomes "2 1/2 sec".
                    double num = imageMetadata.getDouble("exposureTime");
                    String str = getExposureTime(num);

                    exptime.setText(str + " sec");
                } else
                    findViewById(R.id.exposureTimeRow).setVisibility(View.GONE);
                TextView iso = (TextView) findViewById(R.id.iso);
                if (imageMetadata.has("isoSpeed")) {
                    // Concatenating with "" is needed because setText(int) would treat the number
                    // as a string resource id.
                    iso.setText("" + imageMetadata.getInt("isoSpeed"));
                } else
                    findViewById(R.id.isoRow).setVisibility(View.GONE);
                // Aperture uses one fraction digit: 2.8 shows "f/2.8" and 4.0 shows "f/4".
                formatter.setMaximumFractionDigits(1);
                TextView aperature = (TextView) findViewById(R.id.aperture);
                if (imageMetadata.has("aperture")) {
                    // getDouble throws JSONException for a non-numeric value, which hides only
                    // this row.
                    try {
                        double num = imageMetadata.getDouble("aperture");
                        String f = "f/" + formatter.format(num);
                        aperature.setText(f);
                    } catch (Throwable t) {
                        findViewById(R.id.apertureRow).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.apertureRow).setVisibility(View.GONE);
                TextView focallength = (TextView) findViewById(R.id.focalLength);
                if (imageMetadata.has("focalLength")) {
                    try {
                        // Double-to-string concatenation, so 50 shows as "50.0mm".
                        String f = imageMetadata.getDouble("focalLength") + "mm";
                        focallength.setText(f);
                    } catch (Throwable t) {
                        findViewById(R.id.focalLengthRow).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.focalLengthRow).setVisibility(View.GONE);

                TextView datetaken = (TextView) findViewById(R.id.dateTaken);
                // The date-taken row is always hidden.
                findViewById(R.id.dateTakenRow).setVisibility(View.GONE);
                TextView flash = (TextView) findViewById(R.id.flash);
                if (imageMetadata.has("flashUsed")) {
                    // getBoolean accepts true/false or the strings "true"/"false"; anything else
                    // throws to the outer catch.
                    boolean flashUsed = imageMetadata.getBoolean("flashUsed");
                    if (flashUsed)
                        flash.setText(R.string.dialog_yes);
                    else
                        flash.setText(R.string.dialog_no);
                } else
                    findViewById(R.id.flashRow).setVisibility(View.GONE);
                TextView balance = (TextView) findViewById(R.id.whiteBalance);
                if (imageMetadata.has("whiteBalance")) {
                    try {
                        balance.setText(imageMetadata.getString("whiteBalance"));
                    } catch (Throwable t) {
                        findViewById(R.id.whiteBalanceRow).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.whiteBalanceRow).setVisibility(View.GONE);
                TextView metering = (TextView) findViewById(R.id.metering);
                if (imageMetadata.has("meteringMode")) {
                    try {
                        metering.setText(imageMetadata.getString("meteringMode"));
                    } catch (Throwable t) {
                        findViewById(R.id.meteringRow).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.meteringRow).setVisibility(View.GONE);
                TextView exposureBias = (TextView) findViewById(R.id.exposureBias);
                if (imageMetadata.has("exposureBias")) {
                    try {
                        // Shown as the raw double, e.g. -0.7 stays "-0.7".
                        exposureBias.setText("" + imageMetadata.getDouble("exposureBias"));
                    } catch (Throwable t) {
                        findViewById(R.id.exposureBiasRow).setVisibility(View.GONE);
                    }
                } else
                    findViewById(R.id.exposureBiasRow).setVisibility(View.GONE);
            } catch (Throwable t) {
                Bravazo.log("", t);
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }

    /**
     * Splits the value into whole seconds and a fraction. The whole part is written only if it is
     * positive, followed by a space. The fraction goes through an ascending chain of upper bounds,
     * and the first bound at or above it picks a listed shutter fraction; e.g. 2.5 gives "2 " then
     * 0.5 ≤ 0.51 gives "1/2".
     */
    public static String getExposureTime(Double num) {
        StringBuffer str = new StringBuffer();
        double supersec = Math.floor(num);
        int isupersec = (int) supersec;
        if (isupersec > 0) {
            str.append(isupersec);
            str.append(" ");
        }
        num -= supersec;
        // Order matters: each test relies on all smaller bounds having failed, so reordering would
        // change results.
        if (num <= 0.0002) {
            str.append("1/5000");
        } else if (num <= 0.00026) {
            str.append("1/4000");
        } else if (num <= 0.00034) {
            str.append("1/3000");
        } else if (num <= 0.0005) {
            str.append("1/2500");
        } else if (num <= 0.0009) {
            str.append("1/1250");
        } else if (num <= 0.0011) {
            str.append("1/1000");
        } else if (num <= 0.00126) {
            str.append("1/800");
        } else if (num <= 0.00167) {
            str.append("1/600");
        } else if (num <= 0.0021) {
            str.append("1/500");
        } else if (num <= 0.0026) {
            str.append("1/400");
        } else if (num <= 0.0034) {
            str.append("1/300");
        } else if (num <= 0.0041) {
            str.append("1/250");
        } else if (num <= 0.0081) {
            str.append("1/125");
        } else if (num <= 0.011) {
            str.append("1/100");
        } else if (num <= 0.0126) {
            str.append("1/80");
        } else if (num <= 0.0167) {
            str.append("1/60");
        } else if (num <= 0.021) {
            str.append("1/50");
        } else if (num <= 0.026) {
            str.append("1/40");
        } else if (num <= 0.034) {
            str.append("1/30");
        } else if (num <= 0.041) {
            str.append("1/25");
        } else if (num <= 0.081) {
            str.append("1/12");
        } else if (num <= 0.11) {
            str.append("1/10");
        } else if (num <= 0.126) {
            str.append("1/8");
        } else if (num <= 0.167) {
            str.append("1/6");
        } else if (num <= 0.21) {
            str.append("1/5");
        } else if (num <= 0.26) {
            str.append("1/4");
        } else if (num <= 0.34) {
            str.append("1/3");
        } else if (num <= 0.51) {
            str.append("1/2");
        }
        return str.toString();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled here; it closes this screen, and every other
        // item goes to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
