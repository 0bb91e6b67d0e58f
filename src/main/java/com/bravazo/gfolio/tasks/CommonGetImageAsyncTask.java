/*
 * Loads one album image as a Bitmap and then puts it on screen in a way that depends on the host
 * activity and the user's gallery preferences. doInBackground first resolves a placeholder slot to
 * a real image when needed, then fetches the bitmap through Bravazo.getImage. In the gallery it
 * also computes a colour palette and a face for later use. onPostExecute then shows the result in
 * one of four ways: a rounded thumbnail for list hosts, error text on failure, an animated GIF in
 * a WebView, or a ZoomImageView with a styled background. Fields set by doInBackground (m_image,
 * m_exception, m_createVideoControls, mColorPalette, mFace) are read by onPostExecute, so
 * doInBackground must run first on the same instance.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import com.bravazo.gfolio.AlbumSelector;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.ZoomImageView;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import jp.wasabeef.blurry.Blurry;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * Holds the inputs of one image load and the results that the background step passes to the
 * display step. The cancellation flag is read from m_parent and checked at several points.
 */
public class CommonGetImageAsyncTask {
    /**
     * Gives the cancellation state checked before loading and again before each view change, and
     * is also passed into getImage.
     */
    private ICancelTask m_parent = null;
    public Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private ImageView m_view = null;
    private SnapAlbum m_album = null;
    private SnapImage m_image = null;
    private String m_type = null;
    /**
     * Set only when doInBackground fails. onPostExecute shows its resource text only when the
     * bitmap result is also null.
     */
    private UserException m_exception = null;
    /**
     * Requested size, passed unchanged to getImage.
     */
    private int m_size = -1;
    /**
     * Becomes true only when a placeholder slot resolves to a video. It tells onPostExecute to
     * build and attach video controls.
     */
    private boolean m_createVideoControls = false;
    /**
     * Stays null unless the gallery background preference is one of the muted styles.
     */
    private Palette mColorPalette = null;
    /**
     * First detected face, scaled to full-bitmap coordinates. It is handed to ZoomImageView for
     * the Ken Burns slideshow animation.
     */
    public Face mFace = null;


    public CommonGetImageAsyncTask(ICancelTask parent, Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size) {
        m_parent = parent;
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_view = view;
        m_image = image;
        m_type = type;
        m_size = size;
        // With no album given, the album is read from the image's "album" attribute, so image must
        // be non-null in that case.
        if (m_album == null)
            m_album = (SnapAlbum) m_image.get("album");
    }

    protected Bitmap doInBackground(Object... arg0) {
        try {
            // Returning null here lets onPostExecute's own cancel check skip all view work.
            if (m_parent.isCancelled())
                return null;
            boolean foo = m_activity instanceof GalleryActivity;
            // An id of "0" marks a placeholder slot; the casts below require the host to be a
            // GalleryActivity. The slot is swapped for the real image at position aindex in the
            // album's image list.
            if ("0".equals(m_image.get("id"))) {
                int tindex = (Integer) m_image.get("tindex");
                int aindex = (Integer) m_image.get("aindex");
                List images = ((GalleryActivity) m_activity).getBravazo().getImages(m_activity, m_album, 0, false, null, false);
                // With 5 images and aindex 3, images[3] is used. With aindex 7 the overflow is
                // logged and a random image is picked instead. With an empty album a blank bitmap
                // is returned.
                if (aindex < images.size())
                    m_image = (SnapImage) images.get(aindex);
                else if (images.size() == 0) {
                    // A blank 10x10 bitmap gives the caller a non-null result even though the
                    // album holds no images.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                } else {
                    Bravazo.log("Brian - Error albumIndex exceeded size: " + images.size(), new Throwable());
                    m_image = (SnapImage) images.get(new Random().nextInt(images.size()));
                }
                // The adapter slot at tindex is also updated to the resolved image, so later
                // lookups for that page see the real image and not the placeholder.
                if ("video".equals(m_image.get("type")))
                    m_createVideoControls = true;
                ((SlideshowGalleryPagerAdapter) ((GalleryActivity) m_activity).getGallery().getAdapter()).setImage(tindex, m_image);
            }
            String imageId = (String) m_image.get("id");
            // URL for the requested type, passed on to getImage.
            String dno_defaultUrl = m_image.getURLForType(m_activity, m_type);
            // List mode covers the thumbnail, album selector and album picker hosts, plus any
            // request for the thumbnail type.
            boolean listMode = m_activity instanceof ThumbnailActivity || m_activity instanceof AlbumSelector || m_activity instanceof SelectAlbumActivity || SnapImage.TYPE_THUMBNAIL.equals(m_type);
            // List-style hosts fetch without a progress text view and skip palette and face
            // extraction, since their display path uses neither.
            if (m_activity instanceof AlbumSelector || (m_activity instanceof ThumbnailActivity && ((ThumbnailActivity) m_activity).isList())) {
                Bitmap ret = m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, null, (String) m_album.get("id"), imageId, m_image, dno_defaultUrl, m_size, listMode);
                return ret;
            } else {
                TextView text = null;
                // The holder's text view is passed to getImage only in this branch; the list
                // branch passes null.
                if (m_view != null && m_view.getTag() != null)
                    text = ((ViewHolder) m_view.getTag()).m_textView;
                if (m_activity instanceof GalleryActivity)
                    m_bravazo.ensureSpace(m_activity, (String) m_album.get("id"));
                Bitmap ret = m_bravazo.getImage(m_activity.getBaseContext(), m_activity, m_parent, text, (String) m_album.get("id"), imageId, m_image, dno_defaultUrl, m_size, listMode);
                // Palette and face are worked out here, off the display step, and each returns
                // null unless the gallery preferences ask for it.
                mColorPalette = extractColors(ret);
                mFace = extractFace(ret);
                return ret;
            }
        } catch (UserException uex) {
            // A UserException keeps its own message. Any other throwable is logged and replaced by
            // a generic error, so onPostExecute always has text to show.
            m_exception = uex;
        } catch (Throwable ex) {
            Bravazo.log("", ex);
            m_exception = new UserException(R.string.error_unexpected);
        } finally {
            if (m_activity instanceof GalleryActivity) {
            }
        }
        // Reached only after a caught exception, leaving m_exception set.
        return null;
    }

    /**
     * Returns a palette only for a gallery host whose background preference is "muted",
     * "muted_light" or "muted_dark". The slideshow and single-slide views read separate keys, both
     * defaulting to "black". Any other case returns null, and onPostExecute then skips palette
     * colouring.
     */
    public Palette extractColors(Bitmap image) {
        if (image != null) {
            if (m_activity instanceof GalleryActivity) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
                String background = settings.getString(((GalleryActivity) m_activity).isSlideshow() ? "slideshowBackground" : "slideBackground", "black");
                if (background.equals("muted") || background.equals("muted_light") || background.equals("muted_dark")) {
                    Palette palette = Palette.from(image).generate();
                    return palette;
                }
            }
        }
        return null;
    }

    /**
     * Runs face detection only in a gallery slideshow whose animation preference is "kenburns". It
     * returns the first face found, or null when there is none, the bitmap is null or anything
     * throws (which is logged).
     */
    public Face extractFace(Bitmap image) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
            if (image != null) {
                if (m_activity instanceof GalleryActivity) {
                    if (((GalleryActivity) m_activity).isSlideshow()) {
                        String animation = settings.getString("slideshowAnimation", "0");
                        if ("kenburns".equals(animation)) {
                            FaceDetectorOptions detectorOptions =
                                    new FaceDetectorOptions.Builder()
                                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                                            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                                            .build();
                            // detect on a quarter-size copy, then scale the results back up
                            Bitmap scaled = Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, true);
                            // Rotation 0, because the bitmap is already upright as decoded.
                            InputImage inimg = InputImage.fromBitmap(scaled, 0);
                            FaceDetector detector = FaceDetection.getClient(detectorOptions);
                            Task<List<Face>> result = detector.process(inimg);
                            // Polls the detection task every 40 ms for up to 3000 ms, blocking the
                            // calling thread while it waits.
                            long started = System.currentTimeMillis();
                            while (!result.isComplete() && (System.currentTimeMillis() - started) < 3000) {
                                try {
                                    Thread.sleep(40);
                                } catch (Throwable t) {
                                }
                            }
                            List<Face> faces;
                            // The detector is closed even if getResult throws; such a throw
                            // reaches the outer catch and yields null.
                            try {
                                faces = result.getResult();
                            } finally {
                                detector.close();
                            }
                            // Only the first face is used.
                            if (faces.size() > 0) {
                                Face face = faces.get(0);
                                for (FaceLandmark landmark : face.getAllLandmarks()) {
                                    PointF pt = landmark.getPosition();
                                    // The factor of 4 undoes the quarter-size scaling. For a
                                    // 1000x800 image detected at 250x200, a landmark at (50, 30)
                                    // becomes (200, 120). Integer division of odd sizes can leave
                                    // mapped points up to 3 pixels off.
                                    pt.x = pt.x * 4;
                                    pt.y = pt.y * 4;
                                }
                                Rect bound = face.getBoundingBox();
                                bound.left = bound.left * 4;
                                bound.right = bound.right * 4;
                                bound.top = bound.top * 4;
                                bound.bottom = bound.bottom * 4;
                                return face;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
        return null;
    }

    /**
     * Chooses how to show the result based on the host, the view type, failure state and
     * preferences. Cancellation is re-checked before any view is touched.
     */
    protected void onPostExecute(Bitmap result) {
        if (m_parent.isCancelled()) {
            return;
        }
        // With no target view the load was only a prefetch, so only the gallery's slideshow
        // download is triggered.
        if (m_view == null) {
            if (m_activity instanceof GalleryActivity)
                ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
            return;
        }
        // List hosts get a rounded-corner copy and return without the error, rotation or holder
        // handling below.
        if (m_activity instanceof AlbumSelector || (m_activity instanceof ThumbnailActivity && ((ThumbnailActivity) m_activity).isList())) {
            if (!m_parent.isCancelled() && result != null && !result.isRecycled()) {
                m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, result));
            }
            return;
        } else if (result == null && m_exception != null) {
            if (m_view != null && m_view.getTag() != null) {
                if (((ViewHolder) m_view.getTag()).m_textView != null) {
                    ((ViewHolder) m_view.getTag()).m_textView.setText(m_exception.getResourceText());
                }
                View progress = ((ViewHolder) m_view.getTag()).mProgress;
                if (progress != null)
                    progress.setVisibility(View.GONE);
            }
        } else {
            // A second cancel check; a cancelled gallery load still triggers the slideshow
            // download.
            if (m_parent.isCancelled()) {
                if (m_activity instanceof GalleryActivity)
                    ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
                return;
            }
            // A null or recycled bitmap without an exception is logged. The text view is set to
            // the thumbnail error message but then hidden, and progress is hidden.
            if (result == null || result.isRecycled()) {
                Bravazo.log("doPostExecute is setting a null or recycled bitmap!!!");
                if (((ViewHolder) m_view.getTag()) != null) {
                    if (((ViewHolder) m_view.getTag()).m_textView != null) {
                        ((ViewHolder) m_view.getTag()).m_textView.setText(R.string.thumb_error);
                        ((ViewHolder) m_view.getTag()).m_textView.setVisibility(View.GONE);
                    }
                    View progress = ((ViewHolder) m_view.getTag()).mProgress;
                    if (progress != null)
                        progress.setVisibility(View.GONE);
                }
            } else {
                // Rotation stays 0 unless the host is the gallery and the "autoRotate" preference
                // is off.
                int angle = 0;
                if (m_activity instanceof GalleryActivity) {
                    // The video controls come from the list adapter and are added hidden to the
                    // view's parent, which must be a FrameLayout. They are stored on the holder,
                    // and later made visible only if the image type is "video".
                    if (m_createVideoControls) {
                        View videoControls = ((GalleryActivity) m_activity).getGallery().getGalleryPagerAdapter().getListAdapter().addVideoControl(m_image);
                        ((FrameLayout) m_view.getParent()).addView(videoControls);
                        videoControls.setVisibility(View.GONE);
                        ((ViewHolder) m_view.getTag()).m_textView.setTag(videoControls);
                        ((ViewHolder) m_view.getTag()).m_video = videoControls;
                    }
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
                    if (!settings.getBoolean("autoRotate", true)) {
                        WindowManager mgr = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        mgr.getDefaultDisplay().getMetrics(metrics);
                        // On a portrait 1080x1920 screen, a 4000x3000 bitmap turns 90 degrees. On
                        // a landscape screen, a taller-than-wide bitmap turns 270 degrees instead.
                        if (metrics.heightPixels > metrics.widthPixels && result.getWidth() > result.getHeight()) {
                            angle = 90;
                        } else if (metrics.widthPixels > metrics.heightPixels && result.getHeight() > result.getWidth()) {
                            angle = 270;
                        }
                    }
                }
                if (!m_parent.isCancelled()) {
                    // GIFs in a ZoomImageView are shown by a WebView loading the file, so the
                    // animation plays. This path is skipped when Constants.AMAZON_NO_GIF is true.
                    if (m_view instanceof ZoomImageView && ((String) m_image.get("name")).toLowerCase().endsWith(".gif") && !Constants.AMAZON_NO_GIF) {
                        ViewHolder holder = (ViewHolder) m_view.getTag();
                        if (holder.mImageBackground != null) {
                            if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                            else
                                holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                        }
                        // A transparent, non-focusable WebView keeps the holder's background
                        // visible and stops the page from taking focus.
                        WebView webView = new WebView(m_activity);
                        webView.setBackgroundColor(0x00000000);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);
                        webView.setFocusable(false);
                        // Single taps on the GIF are forwarded to the gallery's own single-tap
                        // handler.
                        final GestureDetector gestureDetector = new GestureDetector(m_activity, new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                ((GalleryActivity) m_activity).onSingleTapUp();
                                return super.onSingleTapUp(e);
                            }
                        });
                        webView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return gestureDetector.onTouchEvent(event);
                            }
                        });
                        // D-pad left and right presses click the gallery's left and right buttons,
                        // so navigation works while the WebView is showing.
                        webView.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    m_activity.findViewById(R.id.left).performClick();
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    m_activity.findViewById(R.id.right).performClick();
                                    return true;
                                }
                                return false;
                            }
                        });
                        webView.getSettings().setSupportZoom(false);
                        webView.getSettings().setBuiltInZoomControls(false);
                        String url = m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), (String) m_image.get("id"), "image", false);
                        String data = Uri.fromFile(new File(url)).toString();
                        holder.m_webView = webView;
                        WindowManager mgr = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        mgr.getDefaultDisplay().getMetrics(metrics);
                        // The CSS background-size depends only on screen shape. "auto 100%" fits
                        // the height on a landscape or square screen; "100% auto" fits the width
                        // on a portrait screen.
                        String orientation = "";
                        if (result.getWidth() > result.getHeight()) {
                            // landscape
                            if (metrics.heightPixels <= metrics.widthPixels)
                                orientation = "auto 100%";
                            else
                                orientation = "100% auto";
                        } else {
                            // portrait
                            if (metrics.heightPixels <= metrics.widthPixels)
                                orientation = "auto 100%";
                            else
                                orientation = "100% auto";
                        }
                        webView.getSettings().setAllowFileAccess(true);
                        webView.loadDataWithBaseURL("file://", "<html width=\"100%\" height=\"100%\" style=\"background:url(" + data + ") no-repeat center center; background-size: " + orientation + ";\" />", "text/html", "utf-8", null);
                        ((FrameLayout) m_view.getParent()).addView(webView);
                    } else if (m_view instanceof ZoomImageView) {
                        // A view narrower or shorter than 100 pixels, such as one not yet laid
                        // out, uses the display size instead. The gallery layout's drawing rect is
                        // used in its place when both its sides exceed 200 pixels.
                        int width = m_view.getWidth();
                        int height = m_view.getHeight();
                        if (width < 100 || height < 100) {
                            WindowManager mgr = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics metrics = new DisplayMetrics();
                            mgr.getDefaultDisplay().getMetrics(metrics);
                            width = metrics.widthPixels;
                            height = metrics.heightPixels;
                            Rect drawingRect = new Rect();
                            m_activity.findViewById(R.id.gallerylayout).getDrawingRect(drawingRect);
                            if (drawingRect.width() > 200 && drawingRect.height() > 200) {
                                width = drawingRect.width();
                                height = drawingRect.height();
                            }
                        }

                        ((ZoomImageView) m_view).setImage(m_activity, result, width, height, angle);
                        ((ZoomImageView) m_view).mFace = mFace;

                        // Background style, read from the slideshow key during a slideshow and the
                        // single-slide key otherwise.
                        String background = "black";
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
                        background = settings.getString(((GalleryActivity) m_activity).isSlideshow() ? "slideshowBackground" : "slideBackground", "black");
                        // Overscan needs a wider-than-tall view and bitmap, a slideshow, the
                        // "slideshowOverscan" preference and the "kenburns" animation.
                        boolean overscan = false;
                        if ((width > height)
                                && ((GalleryActivity) m_activity).isSlideshow()
                                && result.getWidth() > result.getHeight()
                                && settings.getBoolean("slideshowOverscan", false)
                                && "kenburns".equals(settings.getString("slideshowAnimation", "normal"))) {
                            overscan = true;
                        }
                        try {
                            // Blurred backgrounds are used only on API 21 and above, with radius
                            // 12 and sampling 4. "blur_dark" adds a semitransparent tint. Under
                            // overscan a plain white or black fill, matching the light-gallery
                            // setting, replaces the blur.
                            if (Build.VERSION.SDK_INT >= 21 && background.equals("blur")) {
                                ViewHolder holder = (ViewHolder) m_view.getTag();
                                if (holder.mImageBackground != null) {
                                    if (overscan) {
                                        if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                        else
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                    } else
                                        Blurry.with(m_activity).radius(12).sampling(4).async().from(result).into(holder.mImageBackground);
                                }
                            } else if (Build.VERSION.SDK_INT >= 21 && background.equals("blur_dark")) {
                                ViewHolder holder = (ViewHolder) m_view.getTag();
                                if (holder.mImageBackground != null) {
                                    if (overscan) {
                                        if (SDKHelper.isLightGallery((GalleryActivity) m_activity))
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.ef_white));
                                        else
                                            holder.mImageBackground.setBackgroundColor(m_activity.getResources().getColor(R.color.black));
                                    } else
                                        Blurry.with(m_activity).radius(12).sampling(4).async().color(m_activity.getResources().getColor(R.color.semitransparent)).from(result).into(holder.mImageBackground);
                                }
                            } else if (mColorPalette != null) {
                                // The muted palette colours fall back to lightbox_background when
                                // the palette lacks that swatch.
                                if (background.equals("muted"))
                                    m_view.setBackgroundColor(mColorPalette.getMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)));
                                else if (background.equals("muted_light"))
                                    m_view.setBackgroundColor(mColorPalette.getLightMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)));
                                else if (background.equals("muted_dark"))
                                    m_view.setBackgroundColor(mColorPalette.getDarkMutedColor(m_activity.getResources().getColor(R.color.lightbox_background)));
                            }
                        } catch (Throwable t) {
                            // A failure while styling the background is only logged, because the
                            // image has already been set.
                            Bravazo.log("", t);
                        }
                    } else {
                        // Plain ImageViews just take the bitmap.
                        m_view.setImageBitmap(result);
                    }
                    // Shared finishing steps: show the view and hide the text and progress. Video
                    // controls are shown only for video items, and the rating bar only when its
                    // rating is above 0.
                    m_view.setVisibility(View.VISIBLE);
                    ViewHolder holder = (ViewHolder) m_view.getTag();
                    if (holder != null) {
                        if (holder.m_textView != null)
                            holder.m_textView.setVisibility(View.GONE);
                        View progress = holder.mProgress;
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                        if ("video".equals(m_image.get("type"))) {
                            if (holder.m_video != null)
                                holder.m_video.setVisibility(View.VISIBLE);
                        } else {
                            if (holder.m_video != null)
                                holder.m_video.setVisibility(View.GONE);
                        }
                        if (holder.m_ratingBar != null && holder.m_ratingBar.getRating() > 0)
                            holder.m_ratingBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Every gallery path except the initial cancel return reaches a slideshow download call,
        // either here or at an earlier return.
        if (m_activity instanceof GalleryActivity)
            ((GalleryActivity) m_activity).downloadForSlideShow(m_image);
    }
}
