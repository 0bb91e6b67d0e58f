package com.bravazo.gfolio;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaiselrahman.filepicker.model.MediaFile;
import com.bravazo.gfolio.adapters.FontListAdapter;
import com.bravazo.gfolio.adapters.GalleryPagerAdapter;
import com.bravazo.gfolio.adapters.RatingListAdapter;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.SnapWeatherOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.storage.RatingFile;
import com.bravazo.gfolio.tasks.BuildSlideshowAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetMusicAsyncTask;
import com.bravazo.gfolio.tasks.PlayMusicAsyncTask;
import com.bravazo.gfolio.tasks.StartGalleryAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.gfolio.tasks.ThumbBaseAsyncTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GalleryActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback
{
	private Bravazo m_bravazo = null;
	private SnapAlbum m_snapAlbum = null;
	private GalleryWidget m_gallery = null;
	private LinearLayout m_small = null;
	private ImageButton m_leftButton = null;
	private ImageButton m_rightButton = null;
	private ImageButton m_zoomButton = null;
	private ImageButton m_menuButton = null;
	private RatingBar m_ratingsBar = null;
	/**
	 * True while the arrows, rating bar, caption and count are shown; onSingleTapUp flips it and
	 * HideOverlayTimerTask clears it.
	 */
	private boolean m_overlayDisplayed = false;
	/**
	 * The pending auto-hide task, or null. Every place that reschedules it cancels and clears the
	 * old one first, so only the most recent task can hide the overlay.
	 */
	private HideOverlayTimerTask m_timer = null;
	/**
	 * The scheduled slideshow step; non-null exactly while a slideshow is advancing, which
	 * isSlideshow reports. A new instance is created for each reschedule because java.util.Timer
	 * rejects a TimerTask that was already scheduled or cancelled.
	 */
	private ProgressSlideShow m_slideshow = null;
	private int m_zoomLevel = 0;
	private MaterialDialog m_progressDialog = null;
	/**
	 * Maps an image id to its star count (1 to 4); an absent id means no rating. Loaded from
	 * "ALBUM_R_" plus the album id and written back whole by saveRatings.
	 */
	private HashMap<String, Integer> m_ratings = null;
	private TextView m_caption = null;
	private TextView m_header = null;
	private TextView m_count = null;
	/**
	 * Default for the "slideshowTextSize" preference; at 48 the ratio in getClockSize is 1, so the
	 * clock size equals the baseline size.
	 */
	private final static String DEFAULT_CLOCK_SIZE = "48";

	/**
	 * Values of the int "overlay" preference: auto-hide after DELAY, stay until tapped again, or
	 * never show.
	 */
	public final static int AUTO_HIDE = 0;
	public final static int TOGGLE = 1;
	public final static int ALWAYS_OFF = 2;

	/**
	 * Minimum star rating kept by the gallery; 0 means no rating filter.
	 */
	private int m_ratingFilter = 0;
	private String m_tagFilter = "";
	private boolean m_isHidden = true;
	private boolean m_isRotate = true;
	private int m_lastSelected = 0;

	/**
	 * Milliseconds before the overlay hides itself, also used as the display time of a local
	 * video's controller.
	 */
	private final static int DELAY = 3750;

	private MediaScannerConnection m_scanner = null;

	public final static String STATE_SLIDESHOW = "state.slideshow";
	public final static String STATE_SAVED_SLIDESHOW_POSITIONS = "state.saved.slideshow.positions";
	public final static String STATE_RATINGFILTER = "state.ratingfilter";
	public final static String STATE_TAGFILTER = "state.tagfilter";
	public final static String INTENT_RECEIVER_STOP_SLIDESHOW = "com.bravazo.gfolio.GalleryActivity.STOP_SLIDESHOW";
	public final static String INTENT_RECEIVER_MUSIC = "com.bravazo.gfolio.GalleryActivity.PAUSE_MUSIC";
	/**
	 * Static so the current image list survives activity recreation without going through the
	 * Bundle; onRestoreInstanceState takes it and clears it, so each saved list is used at most
	 * once.
	 */
	private static List<SnapImage> SAVED_IMAGES = null;
	private BroadcastReceiver mStopSlideshowReceiver;
	private BroadcastReceiver mMusicReceiver;
	/**
	 * Slideshow playlist. Entries are MediaFile objects when Constants.fotoFolio is set and String
	 * track ids otherwise; the music methods below cast according to that flag.
	 */
	private List mSlideshowMusic = new ArrayList();
	SimpleExoPlayer mExoPlayer;
	/**
	 * Uri string or id of the track last handed to the player; null means no track has been
	 * started, which setSlideshowMusic uses to decide whether to start one.
	 */
	String mPlayingMusic;
	MediaSource mExoMediaSource;
	Handler mSlideshowHandler;
	/**
	 * Set when a slideshow is halted with the intent to resume it (onPause, play/pause key);
	 * resumeSlideshow restarts only while this is true.
	 */
	private boolean m_pausedSlideshow = false;
	/**
	 * Static so a single server instance outlives the activity; getVideoWebServer stops and
	 * replaces it on every call.
	 */
	private static VideoWebServer sVideoWebServer = null;
	/**
	 * Uptime in milliseconds of the previous centre-key press, used to detect a quick double
	 * press.
	 */
	long lastdpad = 0;
	/**
	 * When true, the next ProgressSlideShow step skips its wait for the current page to finish
	 * loading; the step clears it again.
	 */
	private boolean m_progressVideoImmediately = false;
	private SnapAlbum[] m_slideshowAlbums = null;
	/**
	 * onResume sets it true; onVideoActivity clears it so that pausing the slideshow for a video
	 * activity leaves the music playing.
	 */
	boolean mPauseMusic = true;

	/**
	 * Reads the overlay mode, defaulting to AUTO_HIDE when the preference was never set.
	 */
	private int getOverlayPreference()
	{
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("overlay", AUTO_HIDE);
	}

	/**
	 * onPause stops a running slideshow before state is saved and marks it paused, so both flags
	 * are checked to record that a slideshow was active. A multi-album slideshow saves its random
	 * page order to a file and flags that in the Bundle; a single album parks its image list in
	 * SAVED_IMAGES instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if (isSlideshow() || m_pausedSlideshow)
			outState.putBoolean(STATE_SLIDESHOW, true);
		if (isMultiSlideshow()) {
			if (m_gallery != null && m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
				SlideshowGalleryPagerAdapter adapter = (SlideshowGalleryPagerAdapter) m_gallery.getAdapter();
				storeSlideshowPositions(this, adapter.mRandomPositions);
				outState.putBoolean(STATE_SAVED_SLIDESHOW_POSITIONS, true);
			}
		}
		else if (m_gallery != null && m_gallery.getAdapter() != null) {
			SAVED_IMAGES = ((GalleryPagerAdapter) m_gallery.getAdapter()).getListAdapter().getImages();
		}
		// A negative position means nothing is selected, in which case no selection is stored and
		// restore falls back to 0.
		int selection = m_gallery.getSelectedItemPosition();
		if (selection >= 0)
			outState.putInt("selection", selection);
		outState.putInt(STATE_RATINGFILTER, m_ratingFilter);
		outState.putString(STATE_TAGFILTER, m_tagFilter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Rebuilds the view from what onSaveInstanceState stored. The paused flag is cleared first
	 * because whether to restart is decided from the saved slideshow flag instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		m_pausedSlideshow = false;
		Bravazo.log("Brian - on restore saved instance state");
		boolean slideshow = savedState.getBoolean(STATE_SLIDESHOW);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		List<Integer> savedSlideshowPositions = null;
		List<SnapImage> savedImages = null;
		// The flag chooses the source: the positions file for a multi-album slideshow, otherwise
		// the static image list, which is cleared so a later restore does not pick up a stale
		// list.
		if (savedState.getBoolean(STATE_SAVED_SLIDESHOW_POSITIONS)) {
			savedSlideshowPositions = readSlideshowPositions(this);
			Bravazo.log("Brian - restored last positions: " + savedSlideshowPositions.size());
		} else {
			savedImages = SAVED_IMAGES;
			SAVED_IMAGES = null;
			Bravazo.log("Brian - restored saved images");
		}
		m_ratingFilter = savedState.getInt(STATE_RATINGFILTER, 0);
		m_tagFilter = savedState.getString(STATE_TAGFILTER, m_tagFilter);
		// A multi-album slideshow is rebuilt from the albums file with the saved page order;
		// m_snapAlbum follows the album of the restored page. If the albums file cannot be read
		// there is nothing to show, so the activity finishes.
		if (isMultiSlideshow()) {
			m_slideshowAlbums = readSlideshowAlbums(this);
			if (m_slideshowAlbums != null) {
				SlideshowGalleryPagerAdapter adapter = new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, savedSlideshowPositions);
				m_gallery.setAdapter(adapter);
				int selection = savedState.getInt("selection", 0);
				m_gallery.setCurrentItem(selection);
				m_snapAlbum = adapter.getAlbumForPosition(selection);
				if (slideshow)
					startSlideshow(true, savedSlideshowPositions);
			}
			else
				finish();
		} else {
			// A single album is reloaded asynchronously at the saved position, reusing the saved
			// image list when there is one.
			m_isHidden = prefs.getBoolean("honorHidden", true);
			m_isRotate = prefs.getBoolean("autoRotate", true);
			int selection = savedState.getInt("selection", 0);
			new StartGalleryAsyncTask(this, selection, false, false, slideshow, false, savedImages).execute();
		}
	}

	public VideoWebServer getVideoWebServer(boolean publish)
	{
		try {
			if (sVideoWebServer != null)
				sVideoWebServer.stop();
			String ipAddress = (publish ? getIPAddress(true) : "127.0.0.1");
			sVideoWebServer = new VideoWebServer(getBaseContext(), ipAddress, 25423);
			sVideoWebServer.start();
		} catch (Throwable e) {
			Bravazo.log("", e);
		}
		return sVideoWebServer;
	}

	/**
	 * Applies the theme chosen by the "theme_photos" preference and returns true when the result
	 * is a light setup. "20" selects the dark theme with night mode forced on and returns false.
	 * "0" follows the system and returns true only if the current configuration is not in night
	 * mode. "10" forces night mode off, and any other value keeps the light theme without touching
	 * night mode; both return true.
	 */
	public static boolean assignTheme(AppCompatActivity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		String themePhotos = prefs.getString("theme_photos", "20");
		if (themePhotos.equals("20")) {
			activity.setTheme(R.style.Theme_DarkTheme);
			activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			return false;
		}
		else {
			activity.setTheme(R.style.Theme_MyTheme);
			if (themePhotos.equals("0")) {
				activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				int nightModeFlags =
						activity.getResources().getConfiguration().uiMode &
								Configuration.UI_MODE_NIGHT_MASK;
				return nightModeFlags == Configuration.UI_MODE_NIGHT_NO;
			}
			else if (themePhotos.equals("10"))
				activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_pausedSlideshow = false;
		// Window flags and feature requests come before super.onCreate and setContentView because
		// the platform rejects requestWindowFeature once content has been added. Phones drop the
		// title bar; tablets keep an action bar that overlays the content.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (!SDKHelper.isTablet())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Each task class's thread limit is queried before any task is created; a failure is
		// ignored so that creation can continue.
		try {
			ThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
		} catch (Throwable e) {
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setNavigationBarColor(getResources().getColor(R.color.primary_dark));

		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		setContentView(R.layout.gallery);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		SDKHelper.homeUp(this);
		SDKHelper.enableOverflowMenu(this);

		SDKHelper.lightsOut(this, findViewById(R.id.gallerylayout));

		Intent intent = getIntent();


		// The account comes from the intent when present, otherwise from the account file. A
		// missing file is only logged, leaving account null.
		Account account = (Account) intent.getSerializableExtra("account");
		try {
			if (account == null)
				account = (Account) AccountFile.read(prefs, SDKHelper.openFileInput(this, AccountFile.FILENAME));
		} catch (FileNotFoundException fnf) {
			Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
		} catch (Throwable e) {
			Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", e);
		}

		m_snapAlbum = (SnapAlbum) intent.getSerializableExtra("album");
		// Reuses the existing Bravazo instance when one is already set and creates one from the
		// account otherwise.
		m_bravazo = Bravazo.INSTANCE;
		if (m_bravazo == null)
			m_bravazo = Bravazo.getInstance(this, account);

		m_ratingFilter = intent.getIntExtra("filter", 0);
		m_tagFilter = intent.getStringExtra("tagFilter");
		if (m_tagFilter == null)
			m_tagFilter = "";

		// Loads the album's ratings. A missing file is silently skipped, leaving m_ratings null,
		// in which case getRating returns 0 for every image.
		try {
			m_ratings = RatingFile.read(SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")));
		} catch (FileNotFoundException fnf) {
		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", e);
		}

		checkAmazonMargins();

		getSupportActionBar().setTitle("");

		LinearLayout top = (LinearLayout) findViewById(R.id.gallerylayout);

		m_gallery = new GalleryWidget(this);
		m_gallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		boolean slideshow = intent.getBooleanExtra("slideshow", false);
		// Keeping two pages on each side alive is limited to plain browsing on API levels above 21
		// with at least 128 units of SDKHelper.getMaxMemory; slideshows keep the default limit.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !slideshow && !isMultiSlideshow() && SDKHelper.getMaxMemory(this) >= 128)
			m_gallery.setOffscreenPageLimit(2);
		m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));
		m_gallery.setHorizontalFadingEdgeEnabled(false);
		m_gallery.setVerticalFadingEdgeEnabled(false);
		m_gallery.setFadingEdgeLength(0);
		// On each page change, any playing video is stopped, more images are prefetched near the
		// end of the fetched range, a cast receiver is updated, and the rating and caption are
		// refreshed when the overlay is shown. When the overlay is hidden and no slideshow runs,
		// the caption appears only if "alwaysShowCaptions" is on and its text is not blank.
		m_gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			public void onPageSelected(final int position)
			{
				stopCurrentVideo();
				m_lastSelected = position;
				// Prefetching starts once the page passes Prefetcher.INDEX + 10; with INDEX at 0,
				// selecting page 11 queues more images. Multi-album slideshows never prefetch
				// here.
				if (position > (Prefetcher.INDEX + 12) - 2 && !isMultiSlideshow()) {
					Bravazo.log("prefetching more images from " + position);
					List<SnapImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
					Prefetcher.enqueue(GalleryActivity.this, m_bravazo, m_snapAlbum, images, "image", position, -1);
				}
				if (isCasting()) {
					castVideoStopped(position);
				}
				if (m_overlayDisplayed) {
					SnapImage image = (SnapImage) m_gallery.getSelectedItem();
					m_ratingsBar.setRating((float) getRating((String) image.get("id")));
					loadCaption(image);
				} else if (m_caption != null && m_slideshow == null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if (prefs.getBoolean("alwaysShowCaptions", false)) {
						SnapImage image = (SnapImage) m_gallery.getSelectedItem();
						m_caption.setVisibility(View.VISIBLE);
						loadCaption(image);
						String text = m_caption.getText().toString().trim();
						if (text.equals(""))
							m_caption.setVisibility(View.GONE);
					} else
						m_caption.setVisibility(View.GONE);
				}
			}
		});

		top.addView(m_gallery);
		registerForContextMenu(m_gallery);
		// Lets other components pause or resume slideshow music through a local broadcast: "play"
		// true starts the player if it is idle and false pauses it if it is playing. Nothing
		// happens when no player exists yet.
		mMusicReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action.equals(INTENT_RECEIVER_MUSIC)) {
					if (mExoPlayer != null) {
						boolean play = intent.getBooleanExtra("play", false);
						if (play) {
							if (!mExoPlayer.isPlaying()) {
								mExoPlayer.play();
							}
						} else {
							if (mExoPlayer.isPlaying()) {
								mExoPlayer.pause();
							}
						}
					}
				}
			}
		};
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		IntentFilter musicFilter = new IntentFilter();
		musicFilter.addAction(INTENT_RECEIVER_MUSIC);
		broadcaster.registerReceiver(mMusicReceiver, musicFilter);

		m_small = (LinearLayout) findViewById(R.id.smallgallery);
		m_small.setVisibility(View.GONE);

		m_isHidden = prefs.getBoolean("honorHidden", true);
		m_isRotate = prefs.getBoolean("autoRotate", true);

		m_header = (TextView) findViewById(R.id.header);
		m_header.setVisibility(View.GONE);

		m_caption = (TextView) findViewById(R.id.caption);
		m_caption.setVisibility(View.GONE);

		m_count = (TextView) findViewById(R.id.count);
		m_count.setTextSize(13);
		m_count.setVisibility(View.GONE);

		m_leftButton = (ImageButton) findViewById(R.id.left);
		m_leftButton.setImageResource(R.drawable.left);
		// Steps back one page, wrapping to the last page, then refreshes the rating and caption
		// and restarts the auto-hide countdown so the overlay stays up for a full DELAY after the
		// press.
		m_leftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopCurrentVideo();
				// Example: at page 0 of 5 the index becomes -1 and wraps to 4.
				int index = m_gallery.getSelectedItemPosition() - 1;
				if (index < 0) {
					index = m_gallery.getCount() - 1;
				}
				if (m_timer != null) {
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(index);
				SnapImage image = (SnapImage) m_gallery.getSelectedItem();
				m_ratingsBar.setRating((float) getRating((String) image.get("id")));
				loadCaption(image);
				if ("video".equals((String) image.get("type"))) {
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
				} else
					m_menuButton.setVisibility(View.GONE);
				if (getOverlayPreference() == AUTO_HIDE) {
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		});
		m_rightButton = (ImageButton) findViewById(R.id.right);
		m_rightButton.setImageResource(R.drawable.right);
		m_rightButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopCurrentVideo();
				// Example: at page 4 of 5 the index becomes 5, equal to the count, and wraps to 0.
				int index = m_gallery.getSelectedItemPosition() + 1;
				if (index == m_gallery.getCount()) {
					index = 0;
				}
				if (m_timer != null) {
					m_timer.cancel();
					m_timer = null;
				}
				m_gallery.setSelection(index);
				SnapImage image = (SnapImage) m_gallery.getSelectedItem();
				m_ratingsBar.setRating((float) getRating((String) image.get("id")));
				loadCaption(image);
				if ("video".equals((String) image.get("type"))) {
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
				} else
					m_menuButton.setVisibility(View.GONE);
				if (getOverlayPreference() == AUTO_HIDE) {
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
			}
		});

		m_zoomButton = (ImageButton) findViewById(R.id.zoombutton);
		m_zoomButton.setImageResource(R.drawable.ic_menu_zoom);
		m_zoomButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onZoom();
			}
		});

		m_menuButton = (ImageButton) findViewById(R.id.menubutton);
		m_menuButton.setVisibility(View.GONE);
		m_menuButton.setImageResource(R.drawable.ic_menu_actions);
		// On Ice Cream Sandwich and later, shows the image context menu as a popup anchored to the
		// button, prepared by prepareContextMenu and routed to onContextItemSelected. Older
		// releases toggle the overlay and open a classic context menu on the button, registering
		// it only for that call.
		m_menuButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), m_menuButton);
					popup.inflate(R.menu.imagecontextmenu);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							return GalleryActivity.this.onContextItemSelected(item);
						}
					});
					prepareContextMenu(popup.getMenu());
					popup.show();
				} else {
					GalleryActivity.this.onSingleTapUp();
					registerForContextMenu(v);
					GalleryActivity.this.openContextMenu(v);
					unregisterForContextMenu(v);
				}
			}
		});

		m_ratingsBar = (RatingBar) findViewById(R.id.ratingbar);
		m_ratingsBar.setNumStars(4);
		m_ratingsBar.setStepSize(1.0f);
		// Only user changes are stored: a rating of 0 removes the image from the map, and the
		// whole map is written to the rating file at once. Programmatic updates from setRating
		// calls elsewhere only change the bar's opacity, which is 25% while the image is unrated.
		m_ratingsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				if (fromUser) {
					if (getOverlayPreference() == AUTO_HIDE) {
						if (m_timer != null) {
							m_timer.cancel();
							m_timer = null;
						}
					}
					SnapImage image = (SnapImage) m_gallery.getSelectedItem();
					setRating((String) image.get("id"), (int) rating);
					saveRatings();
					if (getOverlayPreference() == AUTO_HIDE) {
						m_timer = new HideOverlayTimerTask();
						new Timer().schedule(m_timer, DELAY);
					}
				}
				if (Build.VERSION.SDK_INT >= 11) {
					if (rating > 0)
						ratingBar.setAlpha(1.0f);
					else
						ratingBar.setAlpha(0.25f);
				}
			}
		});
		// Any touch on the rating bar restarts the auto-hide countdown. Returning false leaves the
		// touch unconsumed so the bar still handles it.
		m_ratingsBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (getOverlayPreference() == AUTO_HIDE) {
					if (m_timer != null) {
						m_timer.cancel();
						m_timer = null;
					}
					m_timer = new HideOverlayTimerTask();
					new Timer().schedule(m_timer, DELAY);
				}
				return false;
			}
		});
		// ImageView.setAlpha(int) takes 0 to 255, so 66 draws the arrows at roughly a quarter
		// opacity.
		m_leftButton.setAlpha(66);
		m_rightButton.setAlpha(66);
		if (Build.VERSION.SDK_INT >= 11)
			m_ratingsBar.setAlpha(0.25f);

		m_leftButton.setVisibility(View.GONE);
		m_rightButton.setVisibility(View.GONE);
		m_zoomButton.setVisibility(View.GONE);
		m_ratingsBar.setVisibility(View.GONE);
		m_menuButton.setVisibility(View.GONE);

		// On TV the screen is kept on for the whole activity, not only during slideshows, and
		// stopSlideshow leaves this in place there.
		if (SDKHelper.isTV(this)) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			m_gallery.setKeepScreenOn(true);
		}

		// The stop receiver is registered only when the activity starts as a slideshow; onDestroy
		// unregisters it if it was created.
		if (slideshow) {
			mStopSlideshowReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (action.equals(INTENT_RECEIVER_STOP_SLIDESHOW)) {
						stopSlideshow(false);
					}
				}
			};
			LocalBroadcastManager stopBroadcaster = LocalBroadcastManager.getInstance(this);
			IntentFilter stopFilter = new IntentFilter();
			stopFilter.addAction(INTENT_RECEIVER_STOP_SLIDESHOW);
			stopBroadcaster.registerReceiver(mStopSlideshowReceiver, stopFilter);
			// Removing the extra means the intent no longer requests a slideshow after this start
			// has been handled.
			intent.removeExtra("slideshow");
		}
		// Slideshows drop cached images and request garbage collection up front to leave memory
		// for full-size images; failures are only logged.
		if (isMultiSlideshow() || slideshow) {
			try {
				m_bravazo.clearImageCaches();
				Runtime.getRuntime().gc();
			} catch (Throwable e) {
				Bravazo.log("", e);
			}
		}
		// Only a fresh start loads content here; a recreated activity is filled by
		// onRestoreInstanceState. A delayed multi-album slideshow shows a progress dialog and
		// builds its album list asynchronously, and its extra is removed so it is built once.
		if (savedInstanceState == null) {
			if (isMultiSlideshowDelayed()) {
				setProgress(MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false));
				new BuildSlideshowAsyncTask(this).execute();
				intent.removeExtra("multiSlideshowDelayed");
			} else {
				if (isMultiSlideshow()) {
					m_slideshowAlbums = readSlideshowAlbums(this);
					if (m_slideshowAlbums != null) {
						// savedInstanceState is null in this branch, so this always starts a fresh
						// slideshow with a new page order.
						startSlideshow((savedInstanceState != null), null);
					} else
						finish();
				} else {
					m_isHidden = prefs.getBoolean("honorHidden", true);
					m_isRotate = prefs.getBoolean("autoRotate", true);
					int selection = intent.getIntExtra("selection", 0);
					new StartGalleryAsyncTask(this, selection, false, false, slideshow, false, null).execute();
				}
			}
		}
	}

	/**
	 * Starts a fresh slideshow from the albums file, finishing the activity when the file cannot
	 * be read.
	 */
	public void onLoadSlideshowAlbums()
	{
		m_slideshowAlbums = readSlideshowAlbums(this);
		if (m_slideshowAlbums != null) {
			startSlideshow(false, null);
		} else
			finish();
	}

	/**
	 * Applies the always-show-captions preference to the current page, hiding the caption when it
	 * is off or when the loaded text is blank after trimming.
	 */
	public void doLastConfig()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (!prefs.getBoolean("alwaysShowCaptions", false) || m_caption == null || m_gallery == null) {
			m_caption.setVisibility(View.GONE);
		} else {
			SnapImage image = (SnapImage) m_gallery.getSelectedItem();
			m_caption.setVisibility(View.VISIBLE);
			loadCaption(image);
			String text = m_caption.getText().toString().trim();
			if (text.equals(""))
				m_caption.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the overlay first, then lays a zoomable WebView over the selected page that loads the
	 * image's local file, together with an exit panel whose button removes both again. Nothing
	 * happens if there is no selected image or page view.
	 */
	public void onZoom()
	{
		if (m_overlayDisplayed)
			onSingleTapUp();

		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		FrameLayout view = (FrameLayout) m_gallery.getSelectedView();
		if (image != null && view != null) {
			final WebView webView = new WebView(getApplicationContext());
			webView.setId(R.id.webview);
			webView.setBackgroundColor(Color.BLACK);
			webView.setWebChromeClient(new WebChromeClient()
			{
				// A loading dialog is opened only while progress is below 80% and none is shown,
				// and it is dismissed at 100%, so a load first reported at 80% or more never shows
				// a dialog.
				@Override
				public synchronized void onProgressChanged(WebView view, int progress)
				{
					if (m_progressDialog != null) {
						m_progressDialog.setContent("Loading " + progress + "%");
						if (progress == 100) {
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
					} else if (progress < 80)
						m_progressDialog = MyProgressDialog.show(GalleryActivity.this, "", "Loading " + progress + "%", true, false);
				}
			});
			webView.setWebViewClient(new WebViewClient()
			{
				// Returning false keeps any navigation inside the WebView instead of handing it to
				// another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					return false;
				}
			});
			SDKHelper.setScrollbarFadingEnabled(webView, true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setInitialScale(160);
			// The URL returned here is treated as a local file path and turned into a file: Uri
			// for the WebView.
			String url = m_bravazo.getImageFileURL(this, (String) m_snapAlbum.get("id"), (String) image.get("id"), "image", false);
			webView.loadUrl(Uri.fromFile(new File(url)).toString());
			view.addView(webView);
			m_zoomLevel = 1;
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setId(R.id.exitzoompanel);
			ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
			view.addView(ll);
			Button button = new Button(this);
			button.setText(R.string.menu_exitzoom);
			ll.addView(button);
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Restores the page view whose id equals the selected position, then removes
					// and destroys the WebView and removes the exit panel. If the WebView is
					// already detached or the gallery is gone, the activity finishes instead.
					ViewGroup parent = (ViewGroup) webView.getParent();
					if (parent != null && m_gallery != null) {
						View view = parent.findViewById(m_gallery.getSelectedItemPosition());
						view.setVisibility(View.VISIBLE);

						parent.removeView(webView);
						webView.destroy();
						parent.removeView(parent.findViewById(R.id.exitzoompanel));
					} else
						GalleryActivity.this.finish();
				}
			});
		}
	}

	public Bravazo getBravazo()
	{
		return m_bravazo;
	}

	public SnapAlbum getAlbum()
	{
		return m_snapAlbum;
	}

	public GalleryWidget getGallery()
	{
		return m_gallery;
	}

	/**
	 * Hides the inline progress layout and dismisses any dialog. A failing dismiss is printed, and
	 * the field is cleared either way so a stale dialog is not dismissed again.
	 */
	public void stopProgress()
	{
		findViewById(R.id.progresslayout).setVisibility(View.GONE);
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
				m_progressDialog = null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	/**
	 * On devices selected by the Constants device flags, reserves room beside or below the content
	 * depending on orientation and width.
	 */
	private void checkAmazonMargins()
	{
		if (Constants.AMAZON_DEVICE && !Constants.AMAZON_TV && !Constants.AMAZON_FIRE_PHONE && !Constants.AMAZON_DEVICE_FIREOS5) {
			FrameLayout fl = (FrameLayout) findViewById(R.id.framelayout);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fl.getLayoutParams();

			WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(outMetrics);

			// Example: a landscape 1280x800 screen gets a right margin of 38 and no bottom margin;
			// a portrait screen 800 pixels wide gets a bottom margin of 29, or 5 on API level 10.
			if (outMetrics.widthPixels > outMetrics.heightPixels) {
				if (outMetrics.widthPixels <= 1024)
					params.rightMargin = 0;
				else if (outMetrics.widthPixels <= 1280)
					params.rightMargin = 38;
				else
					params.rightMargin = 48;
				params.bottomMargin = 0;
			} else {
				if (Build.VERSION.SDK_INT == 10)
					params.bottomMargin = 5;
				else if (outMetrics.widthPixels <= 1024)
					params.bottomMargin = 29;
				else if (outMetrics.widthPixels <= 1280)
					params.bottomMargin = 38;
				else
					params.bottomMargin = 48;
				params.rightMargin = 0;
			}
			fl.setLayoutParams(params);
		}
	}

	/**
	 * Re-setting the same adapter rebuilds the pages for the new screen size while keeping the
	 * selection. This is skipped while a local video plays so playback is not interrupted.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		checkAmazonMargins();

		boolean videoPlaying = false;
		View selectedView = m_gallery.getSelectedView();
		if (selectedView != null) {
			View player = selectedView.findViewById(R.id.video);
			if (player != null && player instanceof VideoView && ((VideoView) player).isPlaying())
				videoPlaying = true;
		}
		if (!videoPlaying) {
			int selectedItem = m_gallery.getSelectedItemPosition();
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setSelection(selectedItem);
		}
	}

	/**
	 * A running slideshow is paused rather than stopped, so music is paused and resumeSlideshow
	 * can restart it later. The selection is written back into the intent, loading work and the
	 * media scanner are released, and a playing local video is paused.
	 */
	@Override
	protected void onPause()
	{
		if (isSlideshow()) {
			m_pausedSlideshow = true;
			stopSlideshow(true);
		}

		int selection = m_gallery.getSelectedItemPosition();
		if (selection >= 0)
			getIntent().putExtra("selection", selection);

		Prefetcher.restart(this, "image");

		if (m_gallery.getAdapter() != null)
			m_gallery.getGalleryPagerAdapter().getListAdapter().cancel();
		View selectedView = m_gallery.getSelectedView();
		if (selectedView != null) {
			View view = selectedView.findViewById(R.id.video);
			if (view != null && view instanceof VideoView) {
				VideoView videoView = (VideoView) view;
				if (videoView.isPlaying()) {
					videoView.pause();
				}
			}
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		unregisterForContextMenu(m_gallery);
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * Restarts a slideshow that was paused, with respectMusic true so the current adapter, order
	 * and music are kept. A multi-album slideshow reuses the current random positions and rereads
	 * the albums file; a single album passes an empty list.
	 */
	public void resumeSlideshow()
	{
		if (m_pausedSlideshow && m_gallery != null) {
			if (isMultiSlideshow()) {
				List<Integer> randoms = null;
				if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
					randoms = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions;
				}
				m_slideshowAlbums = readSlideshowAlbums(this);
				startSlideshow(true, randoms);
			} else {
				int selection = m_gallery.getSelectedItemPosition();
				startSlideshow(true, new ArrayList<Integer>());
			}
		}
	}

	/**
	 * Re-enables music pausing, resumes a paused slideshow and applies display preferences each
	 * time the activity comes to the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mPauseMusic = true;
		if (m_gallery != null)
			registerForContextMenu(m_gallery);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		resumeSlideshow();
		if (prefs.getBoolean("maxBrightness", false))
			SDKHelper.maxBrightness(this);

		View view = findViewById(R.id.framelayout);
		if (view != null) {
			// The "calibrate" preference pads the content by the same number of pixels on all four
			// sides.
			int calibrate = prefs.getInt("calibrate", 0);
			view.setPadding(calibrate, calibrate, calibrate, calibrate);
		}
	}

	/**
	 * Releases what the activity created: a zoom WebView on the selected page, the scanner
	 * connection, both local broadcast receivers and the music player.
	 */
	@Override
	protected void onDestroy()
	{
		FrameLayout view = (FrameLayout) m_gallery.getSelectedView();
		if (view != null) {
			WebView webView = (WebView) view.findViewById(R.id.webview);
			if (webView != null) {
				view.removeAllViews();
				webView.destroy();
			}
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		if (mMusicReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceiver);
		if (mStopSlideshowReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopSlideshowReceiver);
		if (mExoPlayer != null) {
			mExoPlayer.stop();
			mExoPlayer = null;
		}

		unregisterForContextMenu(m_gallery);
		super.onDestroy();
	}

	/**
	 * Routes the menu key straight to onKeyDown and onKeyUp, so it opens the bottom sheet instead
	 * of going through default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (keyDown)
				return onKeyDown(keyCode, event);
			else
				return onKeyUp(keyCode, event);
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Key handling in priority order: menu, centre or play keys, volume zoom and d-pad panning on
	 * a zoomable image, media keys for a local video, then the gamepad A and B buttons.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			handleOptionSelected(R.id.overflow);
			return true;
		}
		// Centre and play keys first press a visible play button on the page; otherwise they
		// toggle the slideshow between paused and playing and always consume the key.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			View selectedView = m_gallery.getSelectedView();
			if (selectedView != null) {
				View button = selectedView.findViewById(R.id.button);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					button.performClick();
					return true;
				}
			}
			if (m_slideshow != null) {
				Toast.makeText(this, R.string.slideshow_pause, Toast.LENGTH_SHORT).show();
				stopSlideshow(true);
				m_pausedSlideshow = true;
			} else {
				// resumeSlideshow acts only while the paused flag is set, so it is raised just
				// before the call and cleared after it.
				m_pausedSlideshow = true;
				Toast.makeText(this, R.string.slideshow_play, Toast.LENGTH_SHORT).show();
				resumeSlideshow();
				m_pausedSlideshow = false;
			}
			return true;
		}
		View view = m_gallery.getSelectedView();
		if (view != null) {
			View holderView = (View) view.getTag();
			if (holderView != null && holderView instanceof ZoomImageView) {
				// a quick double press of the center key toggles zoom
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					long now = SystemClock.uptimeMillis();
					if (now - lastdpad < 1200 && lastdpad < event.getDownTime()) {
						if (((ZoomImageView) holderView).isZooming())
							keyCode = KeyEvent.KEYCODE_VOLUME_DOWN;
						else
							keyCode = KeyEvent.KEYCODE_VOLUME_UP;
						lastdpad = 0;
					} else {
						lastdpad = SystemClock.uptimeMillis();
					}
				}
				// Volume up zooms the image 2.4 times around the centre of the gallery; volume
				// down resets the zoom.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					Toast.makeText(this, R.string.zoom_start, Toast.LENGTH_SHORT).show();
					((ZoomImageView) holderView).zoom(2.4f, m_gallery.getWidth() / 2, m_gallery.getHeight() / 2);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					((ZoomImageView) holderView).resetZoom();
					return true;
				} else if (((ZoomImageView) holderView).isZooming() && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
					// pan the zoomed image by simulating a drag from the center
					float incrementX = (float) (m_gallery.getWidth() / 2);
					float incrementY = (float) (m_gallery.getHeight() / 2);
					float centerX = incrementX;
					float centerY = incrementY;
					((ZoomImageView) holderView).onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, incrementX, incrementY, 0));
					// Example: on a 1000 by 600 gallery, DPAD_LEFT sends a down event at (500,
					// 300) and a move to (700, 300), then lifts at the centre. The offset is a
					// fifth of the gallery's width or height.
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
							incrementY += (float) (m_gallery.getHeight() / 5);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							incrementY -= (float) (m_gallery.getHeight() / 5);
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							incrementX += (float) (m_gallery.getWidth() / 5);
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							incrementX -= (float) (m_gallery.getWidth() / 5);
							break;
					}
					((ZoomImageView) holderView).onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, incrementX, incrementY, 0));
					((ZoomImageView) holderView).onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centerX, centerY, 0));
					return true;
				}
			}
		}
		// Media keys are forwarded to a local video on the page. Without one they are consumed
		// anyway, except the gamepad A button, which falls through so it can stop a slideshow.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
			view = m_gallery.getSelectedView();
			if (view != null) {
				View player = view.findViewById(R.id.video);
				if (player != null && player instanceof VideoView) {
					player.onKeyDown(keyCode, event);
					return true;
				}
			}
			if (keyCode != KeyEvent.KEYCODE_BUTTON_A)
				return true;
		}
		// Gamepad A or the centre key stops a running slideshow; gamepad B closes the activity.
		if (m_slideshow != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A)) {
			stopSlideshow(false);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adjusts the image context menu to the selected image and album before it is shown.
	 */
	public void prepareContextMenu(Menu menu)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		MenuItem wallpaper = menu.findItem(R.id.wallpaper);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem sendurl = menu.findItem(R.id.sendurl);
		MenuItem send = menu.findItem(R.id.send);
		MenuItem save = menu.findItem(R.id.save);
		MenuItem move = menu.findItem(R.id.move);
		MenuItem copy = menu.findItem(R.id.copy);
		MenuItem showmap = menu.findItem(R.id.showmap);
		MenuItem hide = menu.findItem(R.id.hide);
		MenuItem unhide = menu.findItem(R.id.unhide);
		// Hide and unhide entries are never offered here.
		hide.setVisible(false);
		unhide.setVisible(false);

		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		// An image counts as editable only when its "editable" value is present and true; a
		// missing value counts as not editable.
		boolean editable = image != null && image.get("editable") != null && (Boolean) image.get("editable");

		// Editable images in a writable setup may offer wallpaper when the device supports it and
		// is not Android TV. Otherwise delete, move and copy are hidden.
		if (editable && !prefs.getBoolean("readonly", false))
			wallpaper.setVisible(SDKHelper.supportsWallpaper() && !SDKHelper.isAndroidTV(this));
		else {
			delete.setVisible(false);
			move.setVisible(false);
			copy.setVisible(false);
		}
		if (SDKHelper.isTV(this)) {
			save.setVisible(false);
			send.setVisible(false);
			sendurl.setVisible(false);
			wallpaper.setVisible(false);
		}

		// Albums of other users, contacts, groups, searches and shared albums never offer delete,
		// move or copy.
		if (SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isGroup() || m_snapAlbum.isSearch() || m_snapAlbum.get("shared") != null) {
			delete.setVisible(false);
			move.setVisible(false);
			copy.setVisible(false);
		}

		if (image == null || image.get("owner") == null)
			sendurl.setVisible(false);

		// The map entry appears only when maps are available and the image yields a latitude and
		// longitude.
		if (SDKHelper.isMapsAvailable()) {
			float[] latlong = new float[2];
			if (SDKHelper.getPhotoLatLong(image, latlong))
				showmap.setVisible(true);
			else
				showmap.setVisible(false);
		} else
			showmap.setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		return handleContextSelection(item.getItemId());
	}

	/**
	 * Runs one context action on the selected image; null images are skipped. Copy and move
	 * receive a one-item list. Actions that return a progress dialog store it in m_progressDialog
	 * so stopProgress can dismiss it. Returns true for the handled ids and false for any other.
	 */
	public boolean handleContextSelection(int itemId)
	{
		SnapImage image;
		switch (itemId) {
			case R.id.copy:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null) {
					List<SnapImage> images = new ArrayList<SnapImage>();
					images.add(image);

					ImageContextMenu.copy(this, m_bravazo, m_snapAlbum, images);
				}
				return true;
			case R.id.delete:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null)
					ImageContextMenu.delete(this, m_bravazo, false, (String) image.get("id"));
				return true;
			case R.id.details:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null)
					m_progressDialog = ImageContextMenu.showImageInfo(this, m_bravazo, m_snapAlbum, image);
				return true;
			case R.id.move:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null) {
					List<SnapImage> images = new ArrayList<SnapImage>();
					images.add(image);

					ImageContextMenu.move(this, m_bravazo, m_snapAlbum, images);
				}
				return true;
			case R.id.save:
				onSave();
				return true;
			case R.id.send:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null)
					m_progressDialog = ImageContextMenu.sendImage(this, m_bravazo, m_snapAlbum, image);
				return true;
			case R.id.sendurl:
				image = (SnapImage) m_gallery.getSelectedItem();
				if (image != null) {
					m_progressDialog = ImageContextMenu.sendImageURL(this, m_bravazo, m_snapAlbum, image);
				}
				return true;
			case R.id.showmap:
				SnapImage pic = (SnapImage) m_gallery.getSelectedItem();
				SnapImage[] image0 = {pic};
				Intent intent = new Intent(this, GoogleMapActivity.class);
				intent.putExtra("image", image0);
				intent.putExtra("album", m_snapAlbum);
				intent.putExtra("account", m_bravazo.getAccount());
				startActivity(intent);
				return true;
			case R.id.wallpaper:
				onSetWallpaper();
				return true;
		}
		return false;
	}

	/**
	 * Request code 1 belongs to saving and 2 to setting a wallpaper. Each proceeds only when the
	 * first result is granted; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			onSavePermission();
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			onSetWallpaperPermission();
	}

	/**
	 * Sets the selected image as wallpaper right away when permission is held, otherwise asks for
	 * it first and continues in onRequestPermissionsResult.
	 */
	public void onSetWallpaper()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
			onSetWallpaperPermission();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
		}
	}

	public void onSetWallpaperPermission()
	{
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		m_progressDialog = WallpaperManager.setWallpaper(this, m_bravazo, m_snapAlbum, image);
	}

	/**
	 * From API level 29 the write-storage permission is not checked and saving goes ahead
	 * directly.
	 */
	public void onSave()
	{
		if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			onSavePermission();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	public void onSavePermission()
	{
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		m_progressDialog = ImageContextMenu.saveImage(this, m_bravazo, m_snapAlbum, image);
	}

	/**
	 * The cast-enabled menu is used only on Honeycomb or later, when the device flag is off,
	 * Google Play services report SUCCESS and the device is not a TV. Any failure while building
	 * it falls back to the plain menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Constants.AMAZON_DEVICE || GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS || SDKHelper.isTV(this)) {
				inflater.inflate(R.menu.gallerymenu_noncast, menu);
			} else {
				inflater.inflate(R.menu.gallerymenu, menu);
				createCastButton(menu);
			}
		} catch (Throwable t) {
			Bravazo.log("error creating cast containing menu", t);
			inflater.inflate(R.menu.gallerymenu_noncast, menu);
		}
		// On TV every item is moved into the overflow.
		if (SDKHelper.isTV(this)) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		prepareCastButton(menu);
		// Refresh is hidden during a multi-album slideshow. Filter and settings are always hidden
		// from the menu; settings stays reachable through the bottom sheet.
		boolean slideshow = (getGallery() != null) ? getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter : false;
		menu.findItem(R.id.refresh).setVisible(!slideshow);
		menu.findItem(R.id.filter).setVisible(false);
		menu.findItem(R.id.settings).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return handleOptionSelected(item.getItemId());
	}

	/**
	 * Shared by the options menu and the menu key, which opens the overflow sheet. Returns false
	 * for ids it does not handle.
	 */
	public boolean handleOptionSelected(int itemId)
	{
		switch (itemId) {
			case android.R.id.home: {
				finish();
			}
			return true;
			case R.id.filter: {
				showRatingFilter();
			}
			return true;
			// Builds a bottom sheet of actions for the selected image. Each action reuses
			// handleContextSelection and then closes the sheet, and actions are hidden per device,
			// build flag and album type.
			case R.id.overflow: {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
				View view = getLayoutInflater().inflate(R.layout.gallery_bottomsheet, null);
				SnapImage snapImage = (SnapImage) m_gallery.getSelectedItem();
				String title = (String) snapImage.get("name");
				// The header appears only when the image has a name; its thumbnail is loaded
				// asynchronously, and a failure to start that load is only logged.
				if (title != null) {
					view.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.bottom_sheet_header_title)).setText(title);
					ImageView imageView = (ImageView) view.findViewById(R.id.bottom_sheet_header_icon);
					imageView.setImageBitmap(null);
					try {
						new ThumbGetImageAsyncTask(this, m_bravazo, imageView, m_snapAlbum, snapImage, "album", 120, true).execute();
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				} else
					view.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);
				view.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.send);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					view.findViewById(R.id.action_share).setVisibility(View.GONE);

				view.findViewById(R.id.action_share_link).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.sendurl);
						dialog.dismiss();
					}
				});
				if (Constants.fotoFolio || SDKHelper.isTV(this))
					view.findViewById(R.id.action_share_link).setVisibility(View.GONE);

				view.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.save);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					view.findViewById(R.id.action_export).setVisibility(View.GONE);

				view.findViewById(R.id.action_move).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.move);
						dialog.dismiss();
					}
				});
				// Move is also hidden for the album whose id is "ROOTPHOTOS".
				if (Constants.fotoFolio || preferences.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
					view.findViewById(R.id.action_move).setVisibility(View.GONE);

				view.findViewById(R.id.action_info).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.details);
						dialog.dismiss();
					}
				});

				view.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.delete);
						dialog.dismiss();
					}
				});
				if (Constants.fotoFolio || preferences.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
					view.findViewById(R.id.action_delete).setVisibility(View.GONE);

				view.findViewById(R.id.action_wallpaper).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleContextSelection(R.id.wallpaper);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this))
					view.findViewById(R.id.action_wallpaper).setVisibility(View.GONE);

				view.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});
				dialog.setContentView(view);
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.show();
			}
			return true;
			// Deletes the cached local file of the selected image and drops its bitmap from the
			// cache, so the reload fetches it again. Failures are printed and the gallery reload
			// still runs.
			case R.id.refresh: {
				try {
					SnapImage image = (SnapImage) m_gallery.getSelectedItem();
					String key = image.getURLForType((Context) this, "image");
					String url = m_bravazo.getImageFileURL((Context) this, (String) m_snapAlbum.get("id"), (String) image.get("id"), key, false);
					if (url != null) {
						File file = new File(url);
						file.delete();
					}
					m_bravazo.m_bitmaps.remove(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				refresh();
				return true;
			}
			case R.id.settings: {
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				// Request code 202 is handled in onActivityResult.
				startActivityForResult(intent, 202);
			}
			return true;
			// Starts a fresh slideshow and starts the animation of the current page's zoom view at
			// once, instead of waiting for the first advance.
			case R.id.slideshow: {
				Toast.makeText(this, R.string.startingslideshow, Constants.DURATION_ERROR).show();
				startSlideshow(false, null);
				if (m_gallery != null && m_gallery.getSelectedView() != null && m_gallery.getSelectedView().getTag() != null) {
					((ZoomImageView) m_gallery.getSelectedView().getTag()).startAnimation();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Toggles the overlay on a tap. An intent with "finish" makes a tap close the activity
	 * instead.
	 */
	public void onSingleTapUp()
	{
		if (getIntent().getBooleanExtra("finish", false)) {
			finish();
			return;
		}

		// A tap always ends a running slideshow first.
		stopSlideshow(false);
		m_overlayDisplayed = !m_overlayDisplayed;
		boolean pause = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("pauseVideos", true);
		if (pause)
			stopCurrentVideo();

		int overlay = getOverlayPreference();
		// In ALWAYS_OFF mode the toggle is forced off, so taps only hide things.
		if (overlay == ALWAYS_OFF)
			m_overlayDisplayed = false;
		if (m_overlayDisplayed) {
			if (m_timer != null) {
				m_timer.cancel();
				m_timer = null;
			}
			SDKHelper.lightsOn(this, findViewById(R.id.gallerylayout));
			SnapImage image = (SnapImage) m_gallery.getSelectedItem();
			if (image == null) {
				m_overlayDisplayed = false;
				return;
			}
			// A video page also leaves the menu button hidden here, so it stays hidden for both
			// media types.
			if (!"video".equals((String) image.get("type")))
				m_menuButton.setVisibility(View.GONE);
			m_leftButton.setVisibility(View.VISIBLE);
			m_rightButton.setVisibility(View.VISIBLE);
			m_ratingsBar.setRating((float) getRating((String) image.get("id")));
			m_ratingsBar.setVisibility(View.VISIBLE);

			m_caption.setVisibility(View.VISIBLE);

			m_count.setVisibility(View.VISIBLE);
			// On tablets, the count and rating bar are pushed below the overlaid action bar and an
			// empty header of action-bar height is shown behind it. densityDpi is read through
			// reflection, and any failure is only logged.
			if (SDKHelper.isTablet()) {
				WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(outMetrics);
				try {
					Field f = outMetrics.getClass().getField("densityDpi");
					int dpi = (Integer) f.get(outMetrics);
					int actionbar = SDKHelper.getActionBarHeight(this);
					// Example: at 320 dpi the density is 2, so with a 112-pixel action bar the top
					// margin is 24 + 112 = 136. Without an action bar height the margin is 132 and
					// the header 116.
					float density = dpi / 160f;
					int countMargin = (int) (12 * density) + actionbar;
					int headerHeight = actionbar;
					if (actionbar <= 0) {
						countMargin = (int) (66 * density);
						headerHeight = (int) (58 * density);
					}
					((ViewGroup.MarginLayoutParams) m_count.getLayoutParams()).topMargin = countMargin;
					((ViewGroup.MarginLayoutParams) m_ratingsBar.getLayoutParams()).topMargin = countMargin;

					m_header.setVisibility(View.VISIBLE);
					m_header.setText(" ");
					m_header.setMinHeight(headerHeight);
					m_header.setMaxHeight(headerHeight);
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
			loadCaption(image);
			showVideoController();
			if (overlay == AUTO_HIDE) {
				m_timer = new HideOverlayTimerTask();
				new Timer().schedule(m_timer, DELAY);
			}
		} else {
			// Hiding cancels a pending auto-hide task so it cannot fire after the overlay is
			// already gone.
			if (overlay == AUTO_HIDE && m_timer != null) {
				m_timer.cancel();
				m_timer = null;
			}
			SDKHelper.lightsOut(this, findViewById(R.id.gallerylayout));
			m_leftButton.setVisibility(View.GONE);
			m_rightButton.setVisibility(View.GONE);
			m_zoomButton.setVisibility(View.GONE);
			m_menuButton.setVisibility(View.GONE);
			m_ratingsBar.setVisibility(View.GONE);

			m_caption.setVisibility(View.GONE);
			m_count.setVisibility(View.GONE);
			m_header.setVisibility(View.GONE);
		}
	}

	/**
	 * Gallery variant whose flings restart the auto-hide countdown when AUTO_HIDE is in effect.
	 */
	public class ThumbGallery extends Gallery
	{
		public ThumbGallery(Context context)
		{
			super(context);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (getOverlayPreference() == AUTO_HIDE) {
				if (m_timer != null) {
					m_timer.cancel();
					m_timer = null;
				}
				m_timer = new HideOverlayTimerTask();
				new Timer().schedule(m_timer, DELAY);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Hides the whole overlay. run is called on the Timer's thread, so all view changes are posted
	 * to the UI thread; startSlideshow also calls run directly to hide the overlay at once.
	 */
	public class HideOverlayTimerTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					m_overlayDisplayed = false;
					View layout = findViewById(R.id.gallerylayout);
					SDKHelper.lightsOut(GalleryActivity.this, layout);
					m_leftButton.setVisibility(View.GONE);
					m_rightButton.setVisibility(View.GONE);
					m_zoomButton.setVisibility(View.GONE);
					m_menuButton.setVisibility(View.GONE);
					m_ratingsBar.setVisibility(View.GONE);

					m_caption.setVisibility(View.GONE);
					m_count.setVisibility(View.GONE);
					m_header.setVisibility(View.GONE);
				}
			});
			// Runs on the calling thread right after posting, so the field can be cleared before
			// the posted hide has run.
			m_timer = null;
		}
	}

	public TextView getCaptionView()
	{
		return m_caption;
	}

	/**
	 * Starts, or with respectMusic true resumes, a slideshow. A fresh start builds a new
	 * multi-album adapter or, with "slideshowRandom", shuffles the album; a resume keeps the
	 * current order and playing music. Then the slideshow transition is applied, overlays and
	 * music start, and the first advance is scheduled.
	 */
	public void startSlideshow(final boolean respectMusic, List<Integer> savedSlideshowPositions)
	{
		// Hides the overlay immediately instead of waiting for an auto-hide.
		new HideOverlayTimerTask().run();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_gallery.setKeepScreenOn(true);
		if (isMultiSlideshow()) {
			// A resume keeps an existing multi-album adapter and its order; a new one is built
			// when there is none or for a fresh start.
			if (m_gallery.getAdapter() == null || !respectMusic) {
				SlideshowGalleryPagerAdapter adapter = new SlideshowGalleryPagerAdapter(this, m_slideshowAlbums, savedSlideshowPositions);
				m_gallery.setAdapter(adapter);
				if (m_gallery.getAdapter().getCount() > 0)
					m_snapAlbum = adapter.getAlbumForPosition(0);
			}
		} else {
			// Shuffles a copy of the image list, so the original list is not reordered in place.
			if (prefs.getBoolean("slideshowRandom", false) && m_gallery.getAdapter() != null && !respectMusic) {
				List<SnapImage> images = m_gallery.getGalleryPagerAdapter().getListAdapter().getImages();
				List<SnapImage> nimages = new ArrayList<SnapImage>(images.size());
				nimages.addAll(images);
				Collections.shuffle(nimages);
				m_gallery.getGalleryPagerAdapter().getListAdapter().setImages(nimages);
				m_gallery.setAdapter(m_gallery.getAdapter());
			}
		}
		m_slideshow = new ProgressSlideShow();
		AnimatedViewPager.TransitionEffect slideEffect = AnimatedViewPager.getSlideshowTransition(this);
		m_gallery.setTransitionEffect(slideEffect);
		// Setting the same adapter again makes the new transition take effect, and the selected
		// page is restored afterwards.
		int selectedItem = m_gallery.getSelectedItemPosition();
		m_gallery.setAdapter(m_gallery.getAdapter());
		m_gallery.setCurrentItem(selectedItem);
		m_gallery.setScrollDurationFactor(this, AnimatedViewPager.getDuration(slideEffect));
		startSlideshowOverlays(respectMusic);
		// With music on, a resume continues the current track; otherwise the playlist is loaded
		// from local settings when Constants.fotoFolio is set or fetched asynchronously. With
		// music off the playlist is emptied.
		if (prefs.getBoolean("slideshowMusic", false)) {
			if (respectMusic && mExoPlayer != null && mPlayingMusic != null)
				mExoPlayer.play();
			else {
				if (Constants.fotoFolio)
					setSlideshowMusic(SettingsMusicActivity.loadMusicFiles(this));
				else
					new GetMusicAsyncTask(this, m_bravazo).execute();
			}
		} else
			mSlideshowMusic.clear();
		// For a fresh start with video playback, the first step waits one second for the page to
		// lay out: a video page has its play button pressed, and any other page advances after the
		// interval.
		if (prefs.getBoolean("slideshowVideos", false) && !respectMusic && !isTestSlideshow()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					try {
						View button = null;
						if (m_slideshow != null) {
							View selectedView = m_gallery.getSelectedView();
							if (selectedView != null)
								button = selectedView.findViewById(R.id.button);
							if (button != null && prefs.getBoolean("slideshowVideos", false)) {
								if (respectMusic)
									new Timer().schedule(m_slideshow, 0);
								else
									button.performClick();
							} else {
								// The interval preference is in seconds; "3" gives 3000
								// milliseconds. A non-numeric value throws here and is caught and
								// logged below.
								int timeout = Integer.valueOf(prefs.getString("slideshowInterval", "3")) * 1000;
								new Timer().schedule(m_slideshow, timeout);
							}
						}
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
			}, 1000);
		} else if (prefs.getBoolean("slideshowVideos", false) && respectMusic && !isTestSlideshow()) {
			// Resuming with videos advances right away, skipping the load check once, or after
			// 2000 milliseconds when VideoActivity.mBackPressed is set.
			m_progressVideoImmediately = true;
			new Timer().schedule(m_slideshow, VideoActivity.mBackPressed ? 2000 : 0);
		} else {
			int timeout = Integer.valueOf(prefs.getString("slideshowInterval", "3")) * 1000;
			new Timer().schedule(m_slideshow, timeout);
		}
	}

	/**
	 * Places the clock, forecast and information views in the corner layouts named by preferences
	 * and starts the enabled ones. Callbacks from a previous run are cancelled and a new handler
	 * is created, so only one set of clock and weather refresh loops is ever pending.
	 */
	public void startSlideshowOverlays(boolean respectMusic)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (mSlideshowHandler != null)
			mSlideshowHandler.removeCallbacksAndMessages(null);
		mSlideshowHandler = new Handler();
		View v = View.inflate(this, R.layout.clock, null);
		String clockGravity = prefs.getString("slideshowClockLocation", "top-left");
		addToLayout(v, clockGravity);
		String weatherGravity = prefs.getString("slideshowForecastLocation", "bottom-right");
		LinearLayout weatherForecast = (LinearLayout) View.inflate(this, R.layout.forecast, null);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		addToLayout(weatherForecast, weatherGravity);
		// The forecast is stacked vertically in portrait, and in landscape when it sits in the
		// left or right column.
		if (outMetrics.heightPixels > outMetrics.widthPixels) {
			weatherForecast.setOrientation(LinearLayout.VERTICAL);
		} else {
			if (weatherGravity.equals("left") || weatherGravity.equals("right"))
				weatherForecast.setOrientation(LinearLayout.VERTICAL);
		}

		String informationGravity = prefs.getString("slideshowInformationLocation", "bottom-left");
		View information = View.inflate(this, R.layout.information, null);
		addToLayout(information, informationGravity);

		// Views that share the top or bottom row are given equal heights after layout; views
		// placed at the same spot share one background.
		matchHeight(v, weatherForecast, clockGravity, weatherGravity);
		matchHeight(v, information, clockGravity, informationGravity);
		matchHeight(information, weatherForecast, informationGravity, weatherGravity);

		if (prefs.getBoolean("slideshowClock", false)) {
			startClock(respectMusic);
		}
		if (prefs.getBoolean("weatherForecast", false)) {
			startForecasts(respectMusic);
		}
		if (hasInformation()) {
			startInformation();
		}

		combineBackgrounds(v, weatherForecast, clockGravity, weatherGravity);
		combineBackgrounds(v, information, clockGravity, informationGravity);
		combineBackgrounds(weatherForecast, information, weatherGravity, informationGravity);
	}

	/**
	 * Removing the handler callbacks ends the clock and weather refresh loops, since each loop
	 * continues only by posting itself again.
	 */
	public void stopSlideshowOverlays()
	{
		if (mSlideshowHandler != null)
			mSlideshowHandler.removeCallbacksAndMessages(null);
		(findViewById(R.id.clockLayout)).setVisibility(View.GONE);
		(findViewById(R.id.forecastLayout)).setVisibility(View.GONE);
		(findViewById(R.id.informationLayout)).setVisibility(View.GONE);
	}

	public boolean hasInformation()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		return (prefs.getBoolean("slideshowCaptions", false) || prefs.getBoolean("slideshowDateTaken", false) || prefs.getBoolean("slideshowAlbumTitle", false));
	}

	/**
	 * Maps a position preference to its container; any unknown value falls back to the
	 * bottom-right layout.
	 */
	public LinearLayout getLayout(String position)
	{
		if (position.equals("top-left"))
			return (LinearLayout) findViewById(R.id.topLeftLayout);
		else if (position.equals("top-right"))
			return (LinearLayout) findViewById(R.id.topRightLayout);
		else if (position.equals("left"))
			return (LinearLayout) findViewById(R.id.leftLayout);
		else if (position.equals("right"))
			return (LinearLayout) findViewById(R.id.rightLayout);
		else if (position.equals("bottom-left"))
			return (LinearLayout) findViewById(R.id.bottomLeftLayout);
		return (LinearLayout) findViewById(R.id.bottomRightLayout);
	}

	/**
	 * Adds the view only when a view with the same id is not already in that layout, so restarting
	 * the overlays does not stack duplicates.
	 */
	public void addToLayout(View v, String position)
	{
		if (getLayout(position).findViewById(v.getId()) == null)
			getLayout(position).addView(v);
	}

	/**
	 * For two views in the same row, waits for the first layout pass of v1 and then raises v2's
	 * height to v1's if v2 is shorter; v2 is never shrunk. The listener removes itself so this
	 * runs once.
	 */
	public void matchHeight(final View v1, final View v2, final String pos1, final String pos2)
	{
		if ((pos1.contains("top") && pos2.contains("top")) || (pos1.contains("bottom") && pos2.contains("bottom"))) {
			ViewTreeObserver vto = v1.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						ViewTreeObserver obs = v1.getViewTreeObserver();
						obs.removeOnGlobalLayoutListener(this);
						if (v2.getHeight() < v1.getHeight())
							v2.getLayoutParams().height = v1.getHeight();
					}
				});
			}
		}
	}

	/**
	 * When both views sit at the same position, a single box is drawn on the shared parent and the
	 * views' own backgrounds are cleared.
	 */
	public void combineBackgrounds(final View v1, final View v2, final String pos1, final String pos2)
	{
		if (pos1.equals(pos2)) {
			View parent = (View) v1.getParent();
			assignBackground(parent);
			v1.setBackground(null);
			v2.setBackground(null);
		}
	}

	/**
	 * Shows the caption, date and album title block. Each line is capped at 60% of the screen
	 * width, so a 1920-pixel display allows 1152 pixels. From API level 17 the block sits at the
	 * top or bottom and its text aligns left, right or centre according to its position
	 * preference.
	 */
	public void startInformation()
	{
		View temp = findViewById(R.id.informationLayout);
		temp.setVisibility(View.VISIBLE);
		assignBackground(temp);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		int font = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		TextView captionView = (TextView) findViewById(R.id.slideshowCaption);
		TextView dateTaken = (TextView) findViewById(R.id.slideshowDateTaken);
		TextView albumTitle = (TextView) findViewById(R.id.slideshowAlbumTitle);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		captionView.setMaxWidth((int) (outMetrics.widthPixels * 0.6f));
		dateTaken.setMaxWidth((int) (outMetrics.widthPixels * 0.6f));
		albumTitle.setMaxWidth((int) (outMetrics.widthPixels * 0.6f));
		assignTemperatureStyles(captionView, font);
		assignTemperatureStyles(dateTaken, font);
		assignTemperatureStyles(albumTitle, font);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			String gravity = prefs.getString("slideshowInformationLocation", "bottom-left");

			if (gravity.contains("top"))
				((LinearLayout) temp).setGravity(Gravity.TOP);
			else
				((LinearLayout) temp).setGravity(Gravity.BOTTOM);
			if (gravity.contains("left")) {
				captionView.setGravity(Gravity.LEFT);
				dateTaken.setGravity(Gravity.LEFT);
				albumTitle.setGravity(Gravity.LEFT);
			} else if (gravity.contains("right")) {
				captionView.setGravity(Gravity.END);
				dateTaken.setGravity(Gravity.END);
				albumTitle.setGravity(Gravity.END);
				captionView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
				dateTaken.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
				albumTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			} else {
				captionView.setGravity(Gravity.CENTER_HORIZONTAL);
				dateTaken.setGravity(Gravity.CENTER_HORIZONTAL);
				albumTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
		loadSlideshowCaption();
	}

	/**
	 * Fills the slideshow information lines for the selected image. Each line is shown only when
	 * its preference is on and its text is not blank. m_caption is cleared so the browsing caption
	 * does not show through.
	 */
	public void loadSlideshowCaption()
	{
		m_caption.setText("");
		TextView captionView = (TextView) findViewById(R.id.slideshowCaption);
		TextView dateTaken = (TextView) findViewById(R.id.slideshowDateTaken);
		TextView albumTitle = (TextView) findViewById(R.id.slideshowAlbumTitle);
		if (captionView == null)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();

		if (image != null) {
			String caption = (String) image.get("description");
			boolean showAlbumTitle = prefs.getBoolean("slideshowAlbumTitle", false);
			if (prefs.getBoolean("slideshowCaptions", false) && caption != null && !caption.trim().equals("")) {
				captionView.setText(caption);
				captionView.setVisibility(View.VISIBLE);
			} else {
				captionView.setText("");
				captionView.setVisibility(View.GONE);
			}

			String albumTitleText = (String) m_snapAlbum.get("title");
			if (showAlbumTitle && albumTitleText != null && !albumTitleText.trim().equals("")) {
				albumTitle.setText(albumTitleText);
				albumTitle.setVisibility(View.VISIBLE);
			} else {
				albumTitle.setText("");
				albumTitle.setVisibility(View.GONE);
			}

			dateTaken.setText("");
			dateTaken.setVisibility(View.GONE);
			if (prefs.getBoolean("slideshowDateTaken", false)) {
				String dateF = (String) image.get(SnapImage.PROP_DATE_CREATED);
				try {
					// A date containing a dot is parsed with a pattern that includes milliseconds
					// and a literal Z, in GMT. Other dates use a pattern with a numeric zone
					// offset when Constants.fotoFolio is set and a literal Z otherwise. A parse
					// failure is only logged and leaves the date line hidden.
					if (dateF != null && dateF.contains(".")) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
						dateTaken.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(simpleDateFormat.parse(dateF)));
						dateTaken.setVisibility(View.VISIBLE);
					} else {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.fotoFolio ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
						simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
						dateTaken.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(simpleDateFormat.parse(dateF)));
						dateTaken.setVisibility(View.VISIBLE);
					}
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}
		}
	}

	/**
	 * Styles the four day slots, each made of day name, weather icon and temperature text views,
	 * then fetches the forecast and starts its refresh loop.
	 */
	public void startForecasts(final boolean respectMusic)
	{
		View temp = findViewById(R.id.forecastLayout);
		temp.setVisibility(View.VISIBLE);
		assignBackground(temp);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int font = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));

		View day1Layout = findViewById(R.id.day1);
		View day2Layout = findViewById(R.id.day2);
		View day3Layout = findViewById(R.id.day3);
		View day4Layout = findViewById(R.id.day4);

		TextView day1 = (TextView) day1Layout.findViewById(R.id.day);
		TextView day2 = (TextView) day2Layout.findViewById(R.id.day);
		TextView day3 = (TextView) day3Layout.findViewById(R.id.day);
		TextView day4 = (TextView) day4Layout.findViewById(R.id.day);
		final TextView[] days = {day1, day2, day3, day4};

		assignTemperatureStyles(day1, font);
		assignTemperatureStyles(day2, font);
		assignTemperatureStyles(day3, font);
		assignTemperatureStyles(day4, font);

		TextView icon1 = (TextView) day1Layout.findViewById(R.id.weather);
		TextView icon2 = (TextView) day2Layout.findViewById(R.id.weather);
		TextView icon3 = (TextView) day3Layout.findViewById(R.id.weather);
		TextView icon4 = (TextView) day4Layout.findViewById(R.id.weather);
		final TextView[] icons = {icon1, icon2, icon3, icon4};

		assignWeatherStyles(icon1);
		assignWeatherStyles(icon2);
		assignWeatherStyles(icon3);
		assignWeatherStyles(icon4);

		TextView temp1 = (TextView) day1Layout.findViewById(R.id.temp);
		TextView temp2 = (TextView) day2Layout.findViewById(R.id.temp);
		TextView temp3 = (TextView) day3Layout.findViewById(R.id.temp);
		TextView temp4 = (TextView) day4Layout.findViewById(R.id.temp);
		final TextView[] temps = {temp1, temp2, temp3, temp4};

		assignTemperatureStyles(temp1, font);
		assignTemperatureStyles(temp2, font);
		assignTemperatureStyles(temp3, font);
		assignTemperatureStyles(temp4, font);
		updateForecasts(respectMusic, days, icons, temps);
	}

	/**
	 * Fetches current weather and reschedules itself every 900000 ms (15 minutes). On a resume it
	 * fetches only if the last fetch recorded in preferences is more than 895000 ms old, so
	 * pausing and resuming does not trigger a request each time; the scheduled repeats always
	 * fetch.
	 */
	public void updateWeather(boolean respectMusic)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String units = prefs.getString("units", "metric");
		long lastDownloaded = prefs.getLong("lastCurrent", 0);
		if (!respectMusic || System.currentTimeMillis() - lastDownloaded > 895000) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastCurrent", System.currentTimeMillis());
			editor.apply();

			TextView current = (TextView) findViewById(R.id.currentIcon);
			TextView temp = (TextView) findViewById(R.id.currentTemp);
			SnapWeatherOperations.updateCurrentWeather(units, current, temp);
		}

		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateWeather(false);
			}
		}, 900000);
	}

	/**
	 * Same pattern for the forecast: a resume fetches only after 1795000 ms, and the loop repeats
	 * every 1800000 ms (30 minutes).
	 */
	public void updateForecasts(boolean respectMusic, final TextView[] days, final TextView[] icons, final TextView[] temps)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String units = prefs.getString("units", "metric");
		long lastDownloaded = prefs.getLong("lastWeather", 0);
		if (!respectMusic || System.currentTimeMillis() - lastDownloaded > 1795000) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastWeather", System.currentTimeMillis());
			editor.apply();
			SnapWeatherOperations.updateWeatherForecasts(units, days, icons, temps);
		}

		mSlideshowHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				updateForecasts(false, days, icons, temps);
			}
		}, 1800000);
	}

	/**
	 * Returns the screen's longer side divided by a density factor. TVs and tablets use dpi / 20
	 * and other devices 6 * dpi / 320. Example: a 1920x1080 TV at 320 dpi gives 1920 / 16 = 120; a
	 * 2400-pixel phone at 320 dpi gives 2400 / 6 = 400.
	 */
	public float getBaselineSize()
	{
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		float density = 16f / (320f / (float) outMetrics.densityDpi);
		float tvDensity = density;
		if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))
			tvDensity = 6f / (320f / (float) outMetrics.densityDpi);
		int max = (outMetrics.heightPixels > outMetrics.widthPixels) ? outMetrics.heightPixels : outMetrics.widthPixels;
		return ((float) max / tvDensity);
	}

	/**
	 * Scales the baseline by the text size preference over 48. Example: baseline 120 with "72"
	 * gives 120 / (48 / 72) = 180. A failure leaves the default of 48.
	 */
	public float getClockSize()
	{
		float size = 48;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			float numerator = getBaselineSize();
			float denominator = 48f / Integer.parseInt(prefs.getString("slideshowTextSize", DEFAULT_CLOCK_SIZE));
			size = numerator / denominator;
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return size;
	}

	/**
	 * Temperatures use a quarter of the clock size, but never less than SDKHelper.scaleToDPI(this,
	 * 10); a 180-pixel clock gives 45 pixels. A font of -1 keeps the current text appearance.
	 */
	public void assignTemperatureStyles(TextView text, int font)
	{
		if (font != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			text.setTextAppearance(font);
		}
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SDKHelper.scaleToDPI(this, 10), getClockSize() / 4));
		if (text instanceof FontTextView)
			((FontTextView) text).adjustPadding(font);
	}

	/**
	 * Date and current-weather text use a third of the clock size, with SDKHelper.scaleToDPI(this,
	 * 14) as the floor.
	 */
	public void assignClockSubtextStyles(TextView text, int font)
	{
		if (font != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			text.setTextAppearance(font);
		}
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SDKHelper.scaleToDPI(this, 14), getClockSize() / 3));
		if (text instanceof FontTextView)
			((FontTextView) text).adjustPadding(font);
	}

	/**
	 * The clock uses the full clock size.
	 */
	public void assignClockStyles(TextView text, int font)
	{
		if (font != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			text.setTextAppearance(font);
		}
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getClockSize());
		if (text instanceof FontTextView)
			((FontTextView) text).adjustPadding(font);
	}

	/**
	 * Weather icons use half the clock size, with SDKHelper.scaleToDPI(this, 14) as the floor.
	 */
	public void assignWeatherStyles(TextView text)
	{
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(SDKHelper.scaleToDPI(this, 14), getClockSize() / 2));
	}

	public void assignBackground(View temp)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String background = prefs.getString("slideshowTextBackground", "none");
		boolean oldBox = prefs.getBoolean("slideshowTextBox", false);
		// The "box" value or the boolean "slideshowTextBox" preference applies the box drawable;
		// otherwise the current background is left as it is.
		if (background.equals("box") || oldBox)
			temp.setBackgroundResource(R.drawable.slideshow_box);
	}

	public void startClock(final boolean respectMusic)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int font = FontListAdapter.getStyle(prefs.getString("slideshowFont", "Default"));
		TextView clock = (TextView) findViewById(R.id.clock);
		TextView day = (TextView) findViewById(R.id.day);

		assignClockStyles(clock, font);

		if (prefs.getBoolean("slideshowDate", true)) {
			day.setVisibility(View.VISIBLE);
			assignClockSubtextStyles(day, font);
		} else
			day.setVisibility(View.GONE);

		String location = prefs.getString("weatherLocation", null);
		// Current weather beside the clock needs both a stored weather location and the
		// "weatherCurrent" preference, which defaults to on.
		if (location != null && prefs.getBoolean("weatherCurrent", true)) {
			findViewById(R.id.currentIcon).setVisibility(View.VISIBLE);
			findViewById(R.id.currentTemp).setVisibility(View.VISIBLE);
			assignClockSubtextStyles((TextView) findViewById(R.id.currentIcon), -1);
			assignClockSubtextStyles((TextView) findViewById(R.id.currentTemp), font);
			updateWeather(respectMusic);
		} else {
			findViewById(R.id.currentIcon).setVisibility(View.GONE);
			findViewById(R.id.currentTemp).setVisibility(View.GONE);
		}
		View temp = findViewById(R.id.clockLayout);
		temp.setVisibility(View.VISIBLE);
		assignBackground(temp);
		updateClock();
	}

	/**
	 * Shows the short time and day, then posts itself again every 10 seconds for as long as the
	 * clock layout stays visible; once it is hidden the loop stops.
	 */
	public void updateClock()
	{
		if (findViewById(R.id.clockLayout).getVisibility() == View.VISIBLE) {
			DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
			Date inDate = new Date();
			String timeText = timeFormat.format(inDate);
			// A trailing AM or PM marker is cut at the last space, so "10:05 PM" becomes "10:05".
			// Formats without such a marker are left whole.
			int i = timeText.lastIndexOf(" ");
			if (i > 0 && (timeText.endsWith("AM") || timeText.endsWith("PM")))
				timeText = timeText.substring(0, i);
			TextView clock = (TextView) findViewById(R.id.clock);
			clock.setText(timeText);

			DateFormat dayFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
			TextView day = (TextView) findViewById(R.id.day);
			day.setText(dayFormat.format(inDate));

			mSlideshowHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					updateClock();
				}
			}, 10000);
		}
	}

	/**
	 * Called with an image that has finished loading, and acts only when it is still the selected
	 * page. It casts the image, then during a local slideshow replaces the pending step with a new
	 * one.
	 */
	public void downloadForSlideShow(SnapImage image)
	{
		if (m_gallery != null && image == m_gallery.getSelectedItem()) {
			castImage();
			if (m_slideshow != null && !isCasting()) {
				m_slideshow.cancel();
				View selectedView = m_gallery.getSelectedView();
				if (selectedView != null) {
					if (selectedView.getTag() != null)
						((ZoomImageView) selectedView.getTag()).startAnimation();
					View player = selectedView.findViewById(R.id.video);
					if (player != null && player instanceof VideoView) {
						// A visible video player means a video is under way, so the next step is
						// left to videoCompleted; a video page that is not yet playing has its
						// play button pressed instead.
						if (player.getVisibility() == View.VISIBLE) {
							return;
						}
						View button = selectedView.findViewById(R.id.button);
						if (button != null) {
							button.performClick();
							return;
						}
					}
				}
				// A cancelled TimerTask cannot be rescheduled, so a new step is created and runs
				// after the interval.
				m_slideshow = new ProgressSlideShow();
				int timeout = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")) * 1000;
				new Timer().schedule(m_slideshow, timeout);
			}
		}
	}

	/**
	 * Ends the slideshow and returns the pager to swiping. With pause true there is no message and
	 * music is only paused, unless mPauseMusic is false; with pause false music stops and the
	 * track is forgotten, so a later start begins a new playlist.
	 */
	public void stopSlideshow(boolean pause)
	{
		if (m_slideshow != null) {
			if (!pause)
				Constants.showError((Context) this, (int) R.string.stoppingslideshow, (int) Constants.DURATION_ERROR);
			m_slideshow.cancel();
			m_slideshow = null;
			stopSlideshowOverlays();
			if (mExoPlayer != null) {
				if (pause) {
					if (mPauseMusic)
						mExoPlayer.pause();
				} else {
					mExoPlayer.stop();
					mPlayingMusic = null;
				}
			}
			// Screen-on is released only off TV, where onCreate keeps it on for the whole
			// activity.
			if (!SDKHelper.isTV(this)) {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				m_gallery.setKeepScreenOn(false);
			}
			AnimatedViewPager.TransitionEffect slideEffect = AnimatedViewPager.getSwipeTransition(this);
			m_gallery.setTransitionEffect(slideEffect);
			int selectedItem = m_gallery.getSelectedItemPosition();
			m_gallery.setAdapter(m_gallery.getAdapter());
			m_gallery.setCurrentItem(selectedItem);
			m_gallery.setScrollDurationFactor(this, 1.0);
		}
	}

	/**
	 * Pauses the remote player and hides the shared controller while casting; otherwise pauses the
	 * selected page's local video and hides the MediaController kept in the player's tag.
	 */
	public void stopCurrentVideo()
	{
		if (isCasting()) {
			castPause();
			if (mMediaController != null)
				mMediaController.hide();
		} else {
			View selectedView = m_gallery.getSelectedView();
			if (selectedView != null) {
				View player = selectedView.findViewById(R.id.video);
				if (player != null && player instanceof VideoView) {
					((VideoView) player).pause();
					((MediaController) player.getTag()).hide();
				}
			}
		}
	}

	/**
	 * While an image is zoomed and no slideshow runs, the first back press only resets the zoom.
	 */
	public void onBackPressed()
	{
		if (!isSlideshow() && m_gallery != null) {
			View view = m_gallery.getSelectedView();
			if (view != null) {
				View zoomer = (View) view.getTag();
				if (zoomer instanceof ZoomImageView) {
					ZoomImageView v = (ZoomImageView) zoomer;
					if (v.isZooming()) {
						v.resetZoom();
						return;
					}
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * Advances at once after a video ends when a slideshow is running or paused and videos are
	 * part of it. run posts the step to the UI thread.
	 */
	public void videoCompleted()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if ((m_slideshow != null || m_pausedSlideshow) && prefs.getBoolean("slideshowVideos", false)) {
			if (m_slideshow != null)
				m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}

	/**
	 * While casting, the controller stays visible indefinitely; a local video's controller shows
	 * for DELAY milliseconds.
	 */
	public void showVideoController()
	{
		if (isCasting()) {
			if (mMediaController != null)
				mMediaController.show(Integer.MAX_VALUE);
		} else {
			View view = m_gallery.getSelectedView();
			if (view != null) {
				View player = view.findViewById(R.id.video);
				if (player != null && player instanceof VideoView)
					((MediaController) player.getTag()).show(DELAY);
			}
		}
	}

	/**
	 * Returns 0 for an unrated image and whenever no ratings were loaded.
	 */
	public int getRating(String id)
	{
		if (m_ratings != null) {
			Integer p = m_ratings.get(id);
			if (p != null)
				return p;
		}
		return 0;
	}

	public void setRating(String id, int rating)
	{
		if (m_ratings == null)
			m_ratings = new HashMap<String, Integer>();
		// A rating of 0 or less removes the entry instead of storing zero.
		if (rating <= 0)
			m_ratings.remove(id);
		else
			m_ratings.put(id, rating);
	}

	/**
	 * Writes the whole ratings map to the album's private file. A missing file is ignored and
	 * other errors are logged.
	 */
	public void saveRatings()
	{
		try {
			RatingFile.write(SDKHelper.openFileOutput(this, "ALBUM_R_" + m_snapAlbum.get("id"), MODE_PRIVATE), m_ratings);
		} catch (FileNotFoundException fnf) {
		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Error writing rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", e);
		}
	}

	/**
	 * Uses the activity's managed dialogs: the first call builds the dialog in onCreateDialog and
	 * later calls reuse it.
	 */
	public void showRatingFilter()
	{
		showDialog(R.id.filter);
	}

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case R.id.filter: {
				final MaterialDialog dlg = new MaterialDialog.Builder(this).title(R.string.menu_filter).customView(R.layout.ratingfilter, false).build();

				dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				((ListView) dlg.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
				((ListView) dlg.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Row 0 clears the filter and later rows count down from 4 stars, so row 1
						// gives 4 and row 4 gives 1.
						if (position == 0)
							filterRating(0);
						else
							filterRating(5 - position);
						dlg.dismiss();
					}
				});
				dialog = dlg;
			}
			break;
		}
		return dialog;
	}

	/**
	 * Stores the new tag filter and reloads the gallery at the current page.
	 */
	public void setTagFilter(String tagFilter)
	{
		m_tagFilter = tagFilter;
		int selectedItem = m_gallery.getSelectedItemPosition();
		new StartGalleryAsyncTask(this, selectedItem, false, true, false).execute();
	}

	public String getTagFilter()
	{
		return m_tagFilter;
	}

	/**
	 * Stores the minimum rating and reloads the gallery at the current page.
	 */
	public void filterRating(int rating)
	{
		m_ratingFilter = rating;
		int selectedItem = m_gallery.getSelectedItemPosition();
		new StartGalleryAsyncTask(this, selectedItem, false, true, false).execute();
	}

	public int getRatingFilter()
	{
		return m_ratingFilter;
	}

	/**
	 * Fills the overlay caption for the given image and returns true when text was set from it.
	 */
	public boolean loadCaption(SnapImage image)
	{
		boolean loaded = false;
		if (image != null && m_gallery != null && m_gallery.getAdapter() != null) {
			// Test slideshows show the page's position instead, and mark it as a duplicate of
			// every earlier page with the same id.
			if (Constants.TEST_SLIDESHOW) {
				String imageID = (String) image.get("id");
				GalleryPagerAdapter adapter = (GalleryPagerAdapter) m_gallery.getAdapter();
				int pos = adapter.getListAdapter().getImages().indexOf(image);
				m_caption.setText("" + pos);
				Bravazo.log("Brian - display photo: " + pos);
				for (int i = 0; i < pos; ++i) {
					GalleryPagerAdapter adapter1 = (GalleryPagerAdapter) m_gallery.getAdapter();
					String imageID1 = (String) adapter1.getListAdapter().getImages().get(i).get("id");
					if (imageID1.equals(imageID)) {
						m_caption.setText(pos + " is DUPLICATE of " + i);
						Bravazo.log("Brian - duplicate image at " + i + " and " + pos);
					}
				}
				return true;
			} else if (isSlideshow()) {
				loadSlideshowCaption();
				return true;
			} else {
				String caption = (String) image.get("description");
				String owner = (String) image.get("ownername");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (isSlideshow() && prefs.getBoolean("slideshowAlbumTitle", false)) {
					caption = (String) m_snapAlbum.get("title");
				}
				// HTML markup in the description is dropped by converting it to plain text, which
				// is then shrunk from 20 toward 14 to fit 80% of the screen width.
				if (caption != null && !caption.trim().equals("")) {
					Spanned spanned = Html.fromHtml(caption);
					m_caption.setText(spanned.toString());
					loaded = true;
					WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
					DisplayMetrics outMetrics = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(outMetrics);
					SDKHelper.shrinkTextToFit(outMetrics.widthPixels * 0.8f, m_caption, 20f, 14f);
				} else {
					if (owner != null) {
						Spanned spanned = Html.fromHtml("");
						m_caption.setText(spanned.toString());
						loaded = true;
					} else
						m_caption.setText("");
				}
				m_count.setVisibility(View.GONE);
				getSupportActionBar().setTitle("");
				// Example: the first of 25 pages shows "1 of 25" in the action bar.
				getSupportActionBar().setTitle("" + (m_gallery.getSelectedItemPosition() + 1) + " of " + m_gallery.getAdapter().getCount());
			}
		}
		return loaded;
	}

	/**
	 * Code 202 returns from settings: logging is rechecked, the swipe transition is reapplied and
	 * the pages are redrawn. A new account is passed back to the caller and closes this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 202) {
			SelectAlbumActivity.checkLogging(this);
			if (m_gallery != null && m_gallery.getAdapter() != null) {
				m_gallery.setTransitionEffect(AnimatedViewPager.getSwipeTransition(this));
				m_gallery.getAdapter().notifyDataSetChanged();
			}
			if (resultCode == Constants.RESULT_NEWACCOUNT) {
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
		} else if (requestCode == 204 && resultCode == RESULT_OK) {
			// Code 204 with RESULT_OK reloads the gallery and skips the superclass handler.
			refresh();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a refresh dialog, kept in m_progressDialog so stopProgress can dismiss it, and reloads
	 * the gallery at the current page.
	 */
	public void refresh()
	{
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);
		int selectedItem = m_gallery.getSelectedItemPosition();
		new StartGalleryAsyncTask(this, selectedItem, true, false, false).execute();
	}

	/**
	 * Registers a saved file with the media scanner as image/jpeg. Any previous connection is
	 * dropped first, and the connection closes itself once the scan completes.
	 */
	public void scan(final String filename)
	{
		if (m_scanner != null)
			m_scanner.disconnect();
		m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
		{
			public void onMediaScannerConnected()
			{
				// The field can be cleared by onPause, onDestroy or a newer scan before this
				// callback arrives, so it is checked before use.
				if (m_scanner != null) {
					m_scanner.scanFile(filename, "image/jpeg");
				}
			}

			public void onScanCompleted(String path, Uri uri)
			{
				if (m_scanner != null) {
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
		});
		m_scanner.connect();
	}

	/**
	 * Intent flags are read on every call; they default to false when absent or when there is no
	 * intent.
	 */
	public boolean isMultiSlideshowDelayed()
	{
		boolean multiSlideshow = false;
		Intent intent = getIntent();
		if (intent != null)
			multiSlideshow = intent.getBooleanExtra("multiSlideshowDelayed", false);
		return multiSlideshow;
	}

	public boolean isMultiSlideshow()
	{
		boolean multiSlideshow = false;
		Intent intent = getIntent();
		if (intent != null)
			multiSlideshow = intent.getBooleanExtra("multiSlideshow", false);
		return multiSlideshow;
	}

	public boolean isTestSlideshow()
	{
		boolean testSlideshow = false;
		Intent intent = getIntent();
		if (intent != null)
			testSlideshow = intent.getBooleanExtra("testSlideshow", false);
		return testSlideshow;
	}

	/**
	 * Writes the album arrays as gzip-compressed Java serialization into the app's private files
	 * "SlideshowAlbums" and "SlideshowParentAlbums". A null album array writes nothing, and the
	 * parent file is skipped when its array is null. Failures are only logged.
	 */
	public static void storeSlideshowAlbums(Context context, SnapAlbum[] albums, SnapAlbum[] parentAlbums)
	{
		if (albums == null)
			return;
		try {
			// Store serialized albums
			FileOutputStream fileOut = SDKHelper.openFileOutput(context, "SlideshowAlbums", MODE_PRIVATE);
			ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(fileOut));
			objOut.writeObject(albums);
			objOut.close();
			Bravazo.log("Stored " + albums.length + " albums");
		} catch (Throwable e) {
			Bravazo.log("Exception saving albums", e);
		}
		if (parentAlbums == null)
			return;
		try {
			// Store serialized parent albums
			FileOutputStream fileOut = SDKHelper.openFileOutput(context, "SlideshowParentAlbums", MODE_PRIVATE);
			ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(fileOut));
			objOut.writeObject(parentAlbums);
			objOut.close();
			Bravazo.log("Stored " + parentAlbums.length + " albums");
		} catch (Throwable e) {
			Bravazo.log("Exception saving albums", e);
		}
	}

	/**
	 * Reads "SlideshowAlbums" back and copies the elements into a SnapAlbum array. A missing file
	 * returns null silently and other failures are logged and return null; callers treat null as
	 * meaning no slideshow can start.
	 */
	public SnapAlbum[] readSlideshowAlbums(Context context)
	{
		SnapAlbum[] albums = null;
		try {
			// Read serialized albums
			FileInputStream fileIn = SDKHelper.openFileInput(context, "SlideshowAlbums");

			BufferedInputStream bufferedIn = new BufferedInputStream(new GZIPInputStream(fileIn), 8192);

			ObjectInputStream objIn = new ObjectInputStream(bufferedIn);
			Object[] rawalbums = (Object[]) objIn.readObject();
			objIn.close();
			bufferedIn.close();
			fileIn.close();
			if (rawalbums != null)
				Bravazo.log("Read " + rawalbums.length + " albums");
			else
				Bravazo.log("Read albums deserialize is null");
			SnapAlbum[] readAlbums = new SnapAlbum[rawalbums.length];
			for (int i = 0; i < rawalbums.length; ++i) {
				readAlbums[i] = (SnapAlbum) rawalbums[i];
			}
			albums = readAlbums;
		} catch (FileNotFoundException fnf) {
		} catch (Throwable e) {
			Bravazo.log("Exception reading albums", e);
		}
		return albums;

	}

	/**
	 * Reads "SlideshowParentAlbums" the same way. The slideshow refresh uses the first parent's id
	 * to decide when to rebuild.
	 */
	public SnapAlbum[] readSlideshowParentAlbums(Context context)
	{
		SnapAlbum[] albums = null;
		try {
			// Read serialized parent albums
			FileInputStream fileIn = SDKHelper.openFileInput(context, "SlideshowParentAlbums");

			BufferedInputStream bufferedIn = new BufferedInputStream(new GZIPInputStream(fileIn), 8192);

			ObjectInputStream objIn = new ObjectInputStream(bufferedIn);
			Object[] rawalbums = (Object[]) objIn.readObject();
			objIn.close();
			bufferedIn.close();
			fileIn.close();
			if (rawalbums != null)
				Bravazo.log("Read " + rawalbums.length + " parent albums");
			else
				Bravazo.log("Read albums deserialize is null");
			SnapAlbum[] readAlbums = new SnapAlbum[rawalbums.length];
			for (int i = 0; i < rawalbums.length; ++i) {
				readAlbums[i] = (SnapAlbum) rawalbums[i];
			}
			albums = readAlbums;
		} catch (FileNotFoundException fnf) {
		} catch (Throwable e) {
			Bravazo.log("Exception reading parent albums", e);
		}
		return albums;

	}

	public boolean isSlideshow()
	{
		return m_slideshow != null;
	}

	/**
	 * Saves the multi-album page order as a gzip-compressed serialized Integer array in
	 * "SlideshowPositions"; readSlideshowPositions turns it back into a list.
	 */
	public static void storeSlideshowPositions(Context context, List<Integer> positions)
	{
		try {
			// Store serialized positions
			FileOutputStream fileOut = SDKHelper.openFileOutput(context, "SlideshowPositions", MODE_PRIVATE);
			ObjectOutputStream objOut = new ObjectOutputStream(new GZIPOutputStream(fileOut));
			Integer[] rawpositions = new Integer[positions.size()];
			positions.toArray(rawpositions);
			objOut.writeObject(rawpositions);
			objOut.close();
			Bravazo.log("Stored " + rawpositions.length + " positions");
		} catch (Throwable e) {
			Bravazo.log("Exception saving positions", e);
		}
	}

	public static List<Integer> readSlideshowPositions(Context context)
	{
		List<Integer> positions = null;
		try {
			// Read serialized positions
			FileInputStream fileIn = SDKHelper.openFileInput(context, "SlideshowPositions");

			BufferedInputStream bufferedIn = new BufferedInputStream(new GZIPInputStream(fileIn), 8192);

			ObjectInputStream objIn = new ObjectInputStream(bufferedIn);
			Object[] rawpositions = (Object[]) objIn.readObject();
			objIn.close();
			bufferedIn.close();
			fileIn.close();
			if (rawpositions != null)
				Bravazo.log("Read " + rawpositions.length + " positions");
			else
				Bravazo.log("Read positions deserialize is null");
			List<Integer> readPositions = new ArrayList<Integer>(rawpositions.length);
			for (int i = 0; i < rawpositions.length; ++i) {
				readPositions.add((Integer) rawpositions[i]);
			}
			positions = readPositions;
		} catch (FileNotFoundException fnf) {
		} catch (Throwable e) {
			Bravazo.log("Exception reading albums", e);
		}
		return positions;

	}

	/**
	 * When casting begins and the selected item is not already being cast, a video page replays
	 * through the adapter using the video reference kept in its play button's tag, and any other
	 * page casts its image. A video page with no such tag does nothing.
	 */
	public void castStarted()
	{
		SnapImage image = (SnapImage) m_gallery.getSelectedItem();
		if (mActiveCastImage == null || (mActiveCastImage != null && !mActiveCastImage.equals(image))) {
			boolean playing = false;
			View selectedView = m_gallery.getSelectedView();
			if (selectedView != null) {
				View player = selectedView.findViewById(R.id.video);
				if (player != null && player instanceof VideoView) {
					playing = true;
					View button = selectedView.findViewById(R.id.button);
					if (button == null || button.getTag() == null)
						return;
					getGallery().getGalleryPagerAdapter().getListAdapter().playVideo(button, (String) button.getTag());
				}
			}
			if (!playing)
				castImage();
		}
	}

	/**
	 * Sends the selected image to the cast receiver; does nothing when not casting or when nothing
	 * is selected.
	 */
	public void castImage()
	{
		if (isCasting()) {
			SnapImage image = (SnapImage) m_gallery.getSelectedItem();
			if (image != null) {
				castImage(m_snapAlbum, image);
			}
		}
	}

	/**
	 * Restores the current page after a remote video stops: the status text and progress are
	 * hidden, a visible local player is removed, and the play button and image are shown again.
	 */
	public void castVideoStopped(int id)
	{
		if (getGallery() != null) {
			FrameLayout view = (FrameLayout) getGallery().getSelectedView();
			if (view != null) {
				if (view.getTag() instanceof View) {
					TextView textview = ((ViewHolder) ((View) view.getTag()).getTag()).m_textView;
					if (textview != null)
						textview.setVisibility(View.GONE);
					View bar = ((ViewHolder) ((View) view.getTag()).getTag()).mProgress;
					if (bar != null)
						bar.setVisibility(View.GONE);
					View player = view.findViewById(R.id.player);
					boolean playing = false;
					if (player != null && player.getVisibility() == View.VISIBLE) {
						playing = true;
						player.setVisibility(View.GONE);
						view.removeView(player);
						if (player.getTag() instanceof MediaController)
							((MediaController) player.getTag()).hide();
					}
					View button = view.findViewById(R.id.button);
					if (button != null)
						button.setVisibility(View.VISIBLE);
					ImageView image = (ImageView) view.getTag();
					image.setVisibility(View.VISIBLE);
					ViewHolder holder = (ViewHolder) image.getTag();
					if (holder.m_webView != null) {
						holder.m_webView.setVisibility(View.VISIBLE);
					}
					// The image is recast outside slideshows or when a player had been showing. A
					// non-negative id must name an ImageView that is visible and already holds a
					// bitmap; otherwise nothing is cast.
					if (!isSlideshow() || playing) {
						if (id != -1) {
							ImageView v = (ImageView) getGallery().findViewById(id);
							if (v == null || v.getVisibility() != View.VISIBLE || !(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap() == null)
								return;
						}
						castImage();
					}
				}
			}
		}
	}

	/**
	 * Replaces the pending slideshow step once a cast image has loaded. The step fires immediately
	 * on a video page, identified by its play button, and after the interval otherwise.
	 */
	public void castImageLoaded()
	{
		if (m_slideshow != null) {
			m_slideshow.cancel();
			m_slideshow = new ProgressSlideShow();
			int timeout = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("slideshowInterval", "3")) * 1000;
			if (m_gallery.getSelectedView().findViewById(R.id.button) != null)
				timeout = 0;
			new Timer().schedule(m_slideshow, timeout);
		}
	}

	public void slideshowNext()
	{
		if (m_slideshow != null) {
			m_slideshow.cancel();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
			// Zeroing the album's refresh time makes the refresh check in the next step treat the
			// album as stale, and the step is then run at once.
			editor.putLong("lastRefreshed" + m_snapAlbum.get("id").toString(), 0);
			editor.commit();
			m_slideshow = new ProgressSlideShow();
			m_slideshow.run();
		}
	}

	int getCastSelection()
	{
		return getGallery().getSelectedItemPosition();
	}

	/**
	 * Creates the music player once. Media usage attributes are passed with audio-focus handling
	 * enabled, and playWhenReady makes each prepared track start by itself. A finished track and a
	 * playback error both move on to the next track.
	 */
	public void initExoPlayer()
	{
		if (mExoPlayer == null) {
			mExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector());
			AudioAttributes attr = new AudioAttributes.Builder()
					.setUsage(C.USAGE_MEDIA)
					.setContentType(C.CONTENT_TYPE_MUSIC)
					.build();
			mExoPlayer.setAudioAttributes(attr, true);
			mExoPlayer.setPlayWhenReady(true);
			mExoPlayer.addListener(new Player.EventListener()
			{
				@Override
				public void onPlaybackStateChanged(int playbackState)
				{
					if (playbackState == Player.STATE_ENDED) {
						nextSlideshowMusic();
					}
				}

				@Override
				public void onPlayerError(ExoPlaybackException error)
				{
					Bravazo.log("onPlayerError: " + error.getMessage());
					nextSlideshowMusic();
				}
			});
		}
	}

	/**
	 * Finds the playlist index of a MediaFile by Uri string, or -1 when absent. Entries of other
	 * types still advance the index.
	 */
	public int indexOfMusic(String find)
	{
		int index = 0;
		try {
			for (Object o : mSlideshowMusic) {
				if (o instanceof MediaFile) {
					MediaFile file = (MediaFile) o;
					if (find.equals(file.getUri().toString()))
						return index;
				}
				++index;
			}
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return -1;
	}

	/**
	 * Plays the track after the current one. An index past the end wraps to the first track,
	 * reshuffling first when "musicRandom" is on. Example: with 3 tracks and index 2 playing, 3
	 * reaches the size and wraps to 0; a current track not found gives -1 + 1 = 0.
	 */
	public synchronized void nextSlideshowMusic()
	{
		if (mExoPlayer != null && mPlayingMusic != null && isSlideshow()) {
			int index;
			if (Constants.fotoFolio)
				index = indexOfMusic(mPlayingMusic);
			else
				index = mSlideshowMusic.indexOf(mPlayingMusic);
			++index;
			if (index >= mSlideshowMusic.size()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				if (prefs.getBoolean("musicRandom", true))
					Collections.shuffle(mSlideshowMusic);
				if (Constants.fotoFolio) {
					MediaFile file = (MediaFile) mSlideshowMusic.get(0);
					playMusic(file.getUri());
				} else
					new PlayMusicAsyncTask(this, (String) mSlideshowMusic.get(0)).execute();
			} else {
				if (Constants.fotoFolio) {
					MediaFile file = (MediaFile) mSlideshowMusic.get(index);
					playMusic(file.getUri());
				} else
					new PlayMusicAsyncTask(this, (String) mSlideshowMusic.get(index)).execute();
			}
		}
	}

	/**
	 * Replaces the playlist and makes sure a player exists. Only the fotoFolio build shuffles
	 * here; the other build shuffles on wrap-around. The first track starts only when nothing has
	 * started yet, so a refreshed list does not interrupt the current song.
	 */
	public synchronized void setSlideshowMusic(List slideshowMusic)
	{
		mSlideshowMusic = slideshowMusic;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (Constants.fotoFolio && prefs.getBoolean("musicRandom", true))
			Collections.shuffle(mSlideshowMusic);
		initExoPlayer();
		if (mExoPlayer != null && mPlayingMusic == null) {
			if (mSlideshowMusic.size() > 0) {
				if (Constants.fotoFolio) {
					MediaFile file = (MediaFile) mSlideshowMusic.get(0);
					playMusic(file.getUri());
				} else
					new PlayMusicAsyncTask(this, (String) mSlideshowMusic.get(0)).execute();
			}
		}
	}

	/**
	 * Streams a track over HTTP through MyHttpDataSource, which receives the Bravazo instance.
	 * Nothing happens unless a player exists and a slideshow is running. prepare resets the
	 * playback position but keeps the player state.
	 */
	public synchronized void playMusic(final String id, final String url)
	{
		if (mExoPlayer != null && isSlideshow()) {
			mPlayingMusic = id;
			HttpDataSource.BaseFactory dataSourceFactory = new HttpDataSource.BaseFactory()
			{
				@Override
				protected DefaultHttpDataSource createDataSourceInternal(
						HttpDataSource.RequestProperties defaultRequestProperties)
				{
					return new MyHttpDataSource(getBaseContext(), m_bravazo, defaultRequestProperties);
				}
			};

			mExoMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
			mExoPlayer.prepare(mExoMediaSource, true, false);
		}
	}

	/**
	 * Plays a local or content Uri through the default data source, under the same player and
	 * slideshow conditions.
	 */
	public synchronized void playMusic(Uri uri)
	{
		if (mExoPlayer != null && isSlideshow()) {
			mPlayingMusic = uri.toString();
			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "com.bravazo.fotofolio2/1.0 (gzip)");

			mExoMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(uri);
			mExoPlayer.prepare(mExoMediaSource, true, false);
		}
	}

	/**
	 * Reflects only the "slideshowMusic" preference, not whether the player is actually playing.
	 */
	public boolean isPlayingMusic()
	{

		boolean playing = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("slideshowMusic", false)) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Keeps music playing when the slideshow pauses for a video activity; onResume turns pausing
	 * back on.
	 */
	public void onVideoActivity()
	{
		mPauseMusic = false;
	}

	/**
	 * One slideshow step, run on the Timer's thread or directly, with all work posted to the UI
	 * thread. It drops the image cache, waits for the current page to finish loading, selects the
	 * next page, then either presses a video's play button or, when the new page already has
	 * content, calls downloadForSlideShow, which schedules the following step. When the new page
	 * has no content yet, no further step is scheduled here.
	 */
	public class ProgressSlideShow extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try {
						m_bravazo.getImageCache().clear();
						Runtime.getRuntime().gc();
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
					if (m_gallery == null)
						return;
					final FrameLayout view = (FrameLayout) m_gallery.getSelectedView();
					if (view == null)
						return;
					try {
						View holderView = (View) view.getTag();
						if (holderView == null)
							return;
						ViewHolder viewHolder = (ViewHolder) holderView.getTag();
						// wait until the current image or text has loaded
						if (!m_progressVideoImmediately && viewHolder.m_webView == null && ((ViewHolder) ((ZoomImageView) m_gallery.getSelectedView().getTag()).getTag()).m_textView.getVisibility() == View.GONE && (holderView == null || holderView.getVisibility() != View.VISIBLE || ((ImageView) holderView).getDrawable() == null))
							return;
						// The skip is one-shot, so only the first step after a resume ignores the
						// loading check.
						m_progressVideoImmediately = false;
						final View player = view.findViewById(R.id.video);
						// A playing video, or one whose progress indicator is still showing, holds
						// the slideshow on this page.
						if (player != null && player instanceof VideoView && (((VideoView) player).isPlaying() || (viewHolder.mProgress != null && viewHolder.mProgress.getVisibility() == View.VISIBLE)))
							return;

						boolean animate = true;
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

						final int selection;
						if (m_gallery.getSelectedItemPosition() < m_gallery.getCount() - 1) {
							selection = m_gallery.getSelectedItemPosition() + 1;
						} else {
							// Past the last page, a multi-album slideshow gets a newly built
							// adapter and restarts at page 0.
							if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
								SlideshowGalleryPagerAdapter adapter = new SlideshowGalleryPagerAdapter(GalleryActivity.this, m_slideshowAlbums);
								m_gallery.setAdapter(adapter);
							}
							selection = 0;
							animate = true;

						}
						if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
							SlideshowGalleryPagerAdapter adapter = (SlideshowGalleryPagerAdapter) m_gallery.getAdapter();
							m_snapAlbum = adapter.getAlbumForPosition(selection);
						}
						if (holderView instanceof ZoomImageView)
							((ZoomImageView) holderView).stopAnimating();
						// A wrap to page 0 with more than two pages jumps without animation; with
						// 10 pages the jump is instant, with 2 it animates.
						m_gallery.setSelection(selection, (selection == 0 && m_gallery.getCount() > 2) ? false : animate);
						if (m_gallery.getSelectedView() == null)
							return;
						loadSlideshowCaption();
						View button = m_gallery.getSelectedView().findViewById(R.id.button);
						if (button != null && prefs.getBoolean("slideshowVideos", false) && !isTestSlideshow()) {
							button.performClick();
						} else {
							holderView = m_gallery.getSelectedView();
							ViewHolder holder = viewHolder;
							if (holderView != null && holderView.getTag() != null)
								holder = (ViewHolder) ((View) holderView.getTag()).getTag();
							// The next step is scheduled only if the new page already shows an
							// image, a text view or a web view.
							if (((ZoomImageView) m_gallery.getSelectedView().getTag()).getDrawable() != null || ((ViewHolder) ((ZoomImageView) m_gallery.getSelectedView().getTag()).getTag()).m_textView.getVisibility() == View.VISIBLE || holder.m_webView != null)
								downloadForSlideShow((SnapImage) m_gallery.getSelectedItem());
						}
						// Periodic reloading happens only on Wi-Fi. "slideshowRefresh" is in
						// milliseconds, and 90000000 or more turns it off.
						if (SDKHelper.isWIFI(GalleryActivity.this)) {
							long refresh = Long.valueOf(prefs.getString("slideshowRefresh", "90000000"));
							// A multi-album interval of 300000 or less is raised to 900000, so
							// "120000" becomes 900000 while "600000" stays. Test slideshows divide
							// the interval by 10.
							if (refresh >= 90000000)
								return;
							else if (refresh <= 300000 && isMultiSlideshow())
								refresh = 900000;
							if (Constants.TEST_SLIDESHOW)
								refresh = refresh / 10;
							// The album's stamp is stored in preferences, so it survives restarts,
							// and slideshowNext can zero it to force a reload.
							long lastRefreshed = prefs.getLong("lastRefreshed" + m_snapAlbum.get("id"), 0);
							if (System.currentTimeMillis() - lastRefreshed > refresh) {
								try {
									boolean slideshowMusic = prefs.getBoolean("slideshowMusic", false);
									if (!Constants.fotoFolio && slideshowMusic)
										new GetMusicAsyncTask(GalleryActivity.this, m_bravazo).execute();
									if (isMultiSlideshow()) {
										final SnapAlbum album = m_snapAlbum;
										final long newRefresh = refresh;
										// Multi-album reloads run on a background thread because
										// the parent albums file is read from storage; the first
										// parent's stamp decides whether a rebuild is due.
										Thread t = new Thread(new Runnable()
										{
											public void run()
											{
												SnapAlbum[] albums = readSlideshowParentAlbums(GalleryActivity.this);
												if (albums != null && albums.length > 0) {
													long lastRefreshed = prefs.getLong("lastRefreshed" + albums[0].get("id").toString(), 0);
													if (System.currentTimeMillis() - lastRefreshed > newRefresh) {
														List<SnapAlbum> chosen = new ArrayList<SnapAlbum>();
														for (SnapAlbum a : albums) {
															a.get("id").equals(album.get("id"));
															chosen.add(a);
														}
														// The shared lock and the m_active flag let only one
														// StartSlideshowTask start at a time. The stamp is
														// written before launch, and the current random
														// order is passed on.
														synchronized (StartSlideshowTask.mActiveLock) {
															if (!StartSlideshowTask.m_active) {
																StartSlideshowTask.m_active = true;
																SharedPreferences.Editor editor = prefs.edit();
																editor.putLong("lastRefreshed" + albums[0].get("id").toString(), System.currentTimeMillis());
																SDKHelper.commit(editor);
																List<Integer> randoms = null;
																if (m_gallery.getAdapter() instanceof SlideshowGalleryPagerAdapter) {
																	randoms = ((SlideshowGalleryPagerAdapter) m_gallery.getAdapter()).mRandomPositions;
																}
																new StartSlideshowTask(GalleryActivity.this, m_bravazo, chosen, true, randoms).execute();
															}
														}
													}
												}
											}
										});
										t.start();
									} else {
										int temp = m_gallery.getSelectedItemPosition();
										new StartGalleryAsyncTask(GalleryActivity.this, temp, true, false, true, true, null).execute();
									}
								} catch (Throwable t) {
									Bravazo.log("", t);
								}
							}
						}
					} catch (Throwable t) {
						Bravazo.log("", t);
					}
				}
			});
		}
	}
}
