/*
 * Drives the album browser screen: it restores the saved account, loads the album list into one
 * GridView (shown either as a thumbnail grid or as a one-column list) and opens a chosen album,
 * search or settings screen with request code 202 for results. Loading goes through populateList,
 * which either uses albums passed in the launching intent or starts GetAlbumsAsyncTask behind a
 * delayed progress dialog. stopProgress is the shared teardown for that timer, the swipe spinner
 * and any dialog held in m_progressDialog. Header, sort and search rows sit over the grid, so
 * insets and header height are re-applied by onAttachedToWindow and recalculateHeaderSizes
 * whenever their size changes. Sort, layout, hidden albums, current account and starting folder
 * live in default SharedPreferences and are read back on each use. First-run defaults, migrations,
 * the what's-new notice and the review prompt run through displayIntroDialog when populateList is
 * called without arguments.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.SnapWeatherOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.AccountFile;
import com.bravazo.gfolio.tasks.DeleteAccountAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.gfolio.tasks.SendLogsAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.gfolio.tasks.ThumbBaseAsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own item-click listener for the grid and as its own permission-result callback for
 * the storage request that onSave makes.
 */
public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Account restored at start or created by a login; null means no login yet, which makes
	 * onCreate show a login prompt and populateList log and return.
	 */
	private Account m_account = null;
	/**
	 * Service object rebuilt from m_account on each populateList, account switch and login; menu
	 * handlers read the account back from it.
	 */
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	/**
	 * Adapter position of the item whose context menu was last opened; onSavePermission reads it
	 * again after the permission round trip.
	 */
	private int m_position = 0;
	/**
	 * Read from the categories preference in onCreate; in this class it appears only in log lines.
	 */
	private boolean m_categories = false;
	/**
	 * Set when the launching intent carried a preset album array; getAlbums exposes m_albums only
	 * while it is true.
	 */
	private boolean m_albumLaunch = false;
	private SnapAlbum[] m_albums = null;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Spinner offsets recorded before any header adjustment, so recalculateHeaderSizes can add the
	 * header height to a fixed base instead of stacking it on earlier shifts.
	 */
	private int mSwipeStartOffset = 0;
	private int mSwipeEndOffset = 0;
	private boolean m_nagged = false;
	private EditText m_searchField = null;
	/**
	 * Created only when the first-run login dialog is built; onActivityResult forwards results to
	 * it when it is non-null.
	 */
	private CallbackManager mCallbackManager;
	/**
	 * Contact album passed by the launching intent; its username, when present, becomes the title.
	 */
	private SnapAlbum m_contactAlbum = null;
	/**
	 * Starting folder used for the current list; compared with the stored preference when a child
	 * screen returns, to decide on a full reload.
	 */
	private String m_startingFolder = null;

	/**
	 * Digit alphabet for base62: a character's index is its digit value, so '0' to '9' are 0 to 9,
	 * 'A' to 'Z' are 10 to 35 and 'a' to 'z' are 36 to 61.
	 */
	String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Column width in pixels from the last grid-mode configView; stays -1 until then.
	 */
	int m_columnWidth = -1;

	public SelectAlbumActivity()
	{
	}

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

	/**
	 * Maps the stored theme code to AppCompat's night mode: "0" follows the system, "10" forces
	 * light and any other value forces dark. A user past the intro who has not yet been migrated
	 * is treated as "20", so dark, whatever is stored, which matches what the migration in
	 * displayIntroDialog later writes.
	 */
	public static void assignTheme(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		// Default "0" means a missing theme preference follows the system setting.
		String theme = prefs.getString("theme", "0");
		if (prefs.getBoolean("introDialog", true) == false && prefs.getBoolean("migrated2021", false) == false)
			theme = "20";
		if (theme.equals("0"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		else if (theme.equals("10"))
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}

	/**
	 * On API 23 and later lays the content out under the status bar and pads the header and grid
	 * by the stable window insets. It relies on mSwipeLayout already being set in onCreate, and
	 * configView calls it again after a delay in multi-window mode. The final sizes come from
	 * recalculateHeaderSizes once the header has been measured.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= 23)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (!SDKHelper.isLightTheme(this))
			{
				// Below API 29, dark themes get a translucent navigation bar, which is the case
				// where the grid keeps its bottom padding below.
				if (Build.VERSION.SDK_INT < 29)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
			final View mainLayout = findViewById(R.id.mainLayout);
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			// May be null before the window is laid out; both paddings then stay 0.
			WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();
			int paddingBottom = 0;
			int paddingTop = 0;
			GridView grid = (GridView)findViewById(R.id.grid);
			View navbar = findViewById(R.id.navbar);
			final View header = findViewById(R.id.headerLayout);
			header.setBackgroundColor(getResources().getColor(R.color.header));

			FrameLayout.LayoutParams mainLayoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
			FrameLayout.LayoutParams navbarLayoutParams = (FrameLayout.LayoutParams) navbar.getLayoutParams();
			FrameLayout.LayoutParams headerLayoutParams = (FrameLayout.LayoutParams) header.getLayoutParams();

			if (rootWindowInsets != null)
			{
				paddingBottom = rootWindowInsets.getStableInsetBottom();
				paddingTop = rootWindowInsets.getStableInsetTop();

			}
			// bottom nav is translucent, pad to allow space... except on light themes or API 29+
			if (SDKHelper.isLightTheme(this) || Build.VERSION.SDK_INT >= 29)
			{
				paddingBottom = 0;
			}
			header.setPadding(0, paddingTop, 0, 0);

			// The header's layout-params height is used because the header has not been measured
			// yet; the measured height is applied in the global layout callback.
			grid.setPadding(0, headerLayoutParams.height, 0, paddingBottom);

			// Collapses the navbar view to zero height; the bottom space comes from the grid
			// padding instead.
			navbarLayoutParams.height = 0;

			// Moves the pull-to-refresh spinner down by the header height so it appears below the
			// header; this adds to the current offsets, and recalculateHeaderSizes later resets
			// them against the stored baseline.
			mSwipeLayout.setProgressViewOffset(true, mSwipeLayout.getProgressViewStartOffset() + headerLayoutParams.height, mSwipeLayout.getProgressViewEndOffset() + headerLayoutParams.height);

			ViewTreeObserver vto = header.getViewTreeObserver();
			if (vto.isAlive())
			{
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// Removed first so the callback runs once, not on every later layout pass.
						header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}

		}
	}

	/**
	 * Applies the measured header height as top padding of the swipe layout and as the spinner
	 * offset, using the baseline offsets from onCreate so repeated calls give the same result.
	 * Runs after the header or the search and sort rows change size. Example: a baseline start of
	 * 0 and a header of 150 px put the spinner start at 150 however often this runs.
	 */
	public void recalculateHeaderSizes()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			GridView grid = (GridView)findViewById(R.id.grid);
			final View header = findViewById(R.id.headerLayout);
			int paddingBottom = 0;
			WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();
			if (rootWindowInsets != null)
			{
				paddingBottom = rootWindowInsets.getStableInsetBottom();
			}
			// Only light themes drop the bottom padding here.
			if (SDKHelper.isLightTheme(this))
			{
				paddingBottom = 0;
			}
			mSwipeLayout.setPadding(0, header.getHeight(), 0, paddingBottom);
			mSwipeLayout.setProgressViewOffset(true, mSwipeStartOffset + header.getHeight(), mSwipeEndOffset + header.getHeight());
		}

	}

	/**
	 * Choosing the sort that is already active flips the reverse flag; choosing another stores it
	 * with reverse off. Example: with sortAlbums 2 and reverse false, tapping date updated (2)
	 * sets reverse to true, while tapping name (0) stores 0 with reverse false. The header is
	 * redrawn and the albums reloaded so the new order shows at once.
	 */
	public void sortSelected(BottomSheetDialog dialog, BottomSheetItem item, int SORTTYPE)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		boolean reverse = false;
		if (prefs.getInt("sortAlbums", 2) == SORTTYPE)
		{
			reverse = !prefs.getBoolean("reverseSortAlbums", false);
		}
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("sortAlbums", SORTTYPE);
		edit.putBoolean("reverseSortAlbums", reverse);
		edit.apply();
		fillSortHeader();
		new GetAlbumsAsyncTask(this, false).execute();
	}

	/**
	 * Only the active sort gets an arrow; the others get resource 0, which clears the image.
	 * reverseIndicator swaps the arrow for the name sort, so name without reverse shows an up
	 * arrow while a date sort without reverse shows a down arrow.
	 */
	public void applySortIndicator(BottomSheetItem item, int SORTTYPE)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getInt("sortAlbums", 2) == SORTTYPE)
		{
			if (prefs.getBoolean("reverseSortAlbums", false))
			{
				item.setImageResource(reverseIndicator(SORTTYPE) ? R.drawable.ic_arrowdown: R.drawable.ic_arrowup);
			}
			else
			{
				item.setImageResource(reverseIndicator(SORTTYPE) ? R.drawable.ic_arrowup: R.drawable.ic_arrowdown);
			}
		}
		else
			item.setImageResource(0);

	}

	/**
	 * Code 0 is name and 6 is date created; every other code, including the default 2, is labeled
	 * date updated.
	 */
	public void fillSortHeader()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = prefs.getInt("sortAlbums", 2);
		ImageView sort_direction = (ImageView)findViewById(R.id.sort_direction);
		TextView textView = (TextView)findViewById(R.id.sort_title);
		if (sort == 0)
			textView.setText(R.string.name);
		else if (sort == 6)
			textView.setText(R.string.date_created);
		else
			textView.setText(R.string.date_updated);
		if (prefs.getBoolean("reverseSortAlbums", false))
		{
			sort_direction.setImageResource(reverseIndicator(sort) ? R.drawable.ic_arrowdown: R.drawable.ic_arrowup);
		}
		else
		{
			sort_direction.setImageResource(reverseIndicator(sort) ? R.drawable.ic_arrowup: R.drawable.ic_arrowdown);
		}

	}

	/**
	 * Wires the sort and layout buttons in the header and sets their starting state from
	 * preferences; it must run after setContentView because it looks the header views up by id.
	 */
	public void initHeader()
	{
		View sort_button = findViewById(R.id.sort_button);
		sort_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_sort_bottomsheet, null);
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

				// Sort codes written by the three items are 0 for name, 6 for date created and 2
				// for date updated, the same codes fillSortHeader labels.
				bottomLayout.findViewById(R.id.sort_name).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						sortSelected(dialog, (BottomSheetItem)v, 0);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_name), 0);

				bottomLayout.findViewById(R.id.sort_datecreated).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						sortSelected(dialog, (BottomSheetItem)v, 6);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datecreated), 6);

				bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						sortSelected(dialog, (BottomSheetItem)v, 2);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 2);

				dialog.setContentView(bottomLayout);
				// The sheet opens fully expanded, and the show listener focuses the first item so
				// key or remote navigation starts there.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						bottomLayout.findViewById(R.id.sort_name).requestFocus();
					}
				});
				dialog.show();
			}

		});

		final ImageButton layout_button = (ImageButton) findViewById(R.id.layout_button);
		layout_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips alwaysList and rebuilds the layout through configView; the icon is chosen
				// from the value read before the flip.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				boolean list = prefs.getBoolean("alwaysList", false);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("alwaysList", !list);
				edit.apply();
				configView();
				if (list)
				{
					layout_button.setImageResource(R.drawable.ic_thumbnails);
				}
				else
				{
					layout_button.setImageResource(R.drawable.ic_lists);
				}
			}

		});
		// Initial icon for the layout toggle, taken from the stored layout mode.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (prefs.getBoolean("alwaysList", false))
			layout_button.setImageResource(R.drawable.ic_thumbnails);
		else
			layout_button.setImageResource(R.drawable.ic_lists);
		fillSortHeader();
	}

	/**
	 * Reads s as a base-62 number, most significant digit first, using the BASE62 alphabet.
	 * Example: "1A" gives 1 * 62 + 10 = 72. A character outside the alphabet adds -1 because
	 * indexOf returns -1, and strings longer than five digits can exceed the int range and wrap.
	 */
	public int base62(String s)
	{
		int value = 0;
		for (int i = 0; i < s.length(); i++)
		{
			value *= 62;
			value += BASE62.indexOf(s.charAt(i));
		}
		return value;
	}

	/**
	 * Builds the toolbar, account sheet, header, grid and search row, then either asks for a login
	 * when no account is stored or loads the albums. An invalid_grant flag leads to a re-login
	 * prompt and returns before any list load or autostart slideshow.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies when the views are inflated.
		setTheme(R.style.Theme_MyTheme);
		super.onCreate(savedInstanceState);

		checkLogging(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Thread limits are read up front; any failure here is ignored so the screen still opens.
		try
		{
			ThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
		}
		catch (Throwable e)
		{
		}

		Intent intent = getIntent();
		m_contactAlbum = (SnapAlbum)intent.getSerializableExtra("contactAlbum");
		if (m_contactAlbum != null)
		{
			String title = (String)m_contactAlbum.get("username");
			if (title != null)
				setTitle(title);
		}

		// The transparent layout pairs with the inset handling in onAttachedToWindow, which also
		// acts only on API 23 and later.
		if (Build.VERSION.SDK_INT >= 23)
		{
			setContentView(R.layout.main_transparent);
		}
		else
		{
			setContentView(R.layout.main);
		}

		Toolbar actionBar = (Toolbar)findViewById(R.id.actionbar);
		setSupportActionBar(actionBar);
		if (Constants.fotoFolio)
		{
			setTitle("fotofolio");
			actionBar.setTitle("fotofolio");
		}
		else
		{
			setTitle("gfolio");
			actionBar.setTitle("gfolio");
		}
		actionBar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
		// Outside TV and tablet devices the toolbar's start insets are removed so the title sits
		// flush at the start edge.
		if (!SDKHelper.isTV(this) && !SDKHelper.isTablet(this))
		{
			actionBar.setTitleMarginStart(0);
			actionBar.setContentInsetStartWithNavigation(0);
			actionBar.setContentInsetsAbsolute(0, 0);
		}

		if (!Constants.fotoFolio)
		{
			actionBar.setNavigationIcon(R.drawable.ic_person_settings);
			actionBar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// ADDING is cleared when the sheet opens and set just before AltLoginActivity
					// is started to add an account with request code 201.
					AccountsActivity.ADDING = false;
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
					final View bottomLayout = getLayoutInflater().inflate(R.layout.account_settings_bottomsheet, null);
					bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
					((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.settings_account);
					((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_person_settings);

					bottomLayout.findViewById(R.id.action_addaccount).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							final String currentuser = prefs.getString("currentUser", null);
							final boolean autoupload = prefs.getBoolean("autoupload", false);
							// When the Default account is active with auto upload on, the user is
							// warned first and the login opens only after OK; otherwise it opens
							// at once.
							if (currentuser == null && autoupload)
							{
								MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).content("Auto uploads will only occur while the account is set to the \"Default\" account.").positiveText(R.string.dialog_ok).positiveFocus(true)
										.onPositive(new MaterialDialog.SingleButtonCallback()
										{
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
											{
												AccountsActivity.ADDING = true;
												Intent intent = new Intent();
												intent.setClass(SelectAlbumActivity.this, AltLoginActivity.class);
												intent.putExtra("add", true);
												startActivityForResult(intent, 201);
											}
										}).build();
								dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
								dialog.show();
							}
							else
							{
								AccountsActivity.ADDING = true;
								Intent intent = new Intent();
								intent.setClass(SelectAlbumActivity.this, AltLoginActivity.class);
								intent.putExtra("add", true);
								startActivityForResult(intent, 201);
							}
							dialog.dismiss();
						}
					});

					// The list always starts with "Default", followed by the stored accounts.
					List<String> accounts = new ArrayList<String>();
					accounts.add("Default");
					String selectAccounts = prefs.getString("userAccounts", null);
					if (selectAccounts != null)
					{
						// StringTokenizer treats each of '<', '&' and '>' as a separate delimiter
						// and skips empty tokens, so "a<&&>b" yields "a" and "b".
						StringTokenizer st = new StringTokenizer(selectAccounts, "<&&>");
						while (st.hasMoreElements())
						{
							accounts.add(st.nextToken());
						}

					}
					String currentuser = prefs.getString("currentUser", null);
					final LinearLayout accountLayout = (LinearLayout) bottomLayout.findViewById(R.id.accounts);
					// The account section is shown only when at least one account besides Default
					// is stored.
					if (accounts.size() > 1)
					{
						for (final String account : accounts)
						{
							String name = account;
							if (name == null)
								name = "Default";
							BottomSheetItem item = new BottomSheetItem(SelectAlbumActivity.this);
							item.setText(name);
							// A null currentUser stands for Default, so Default gets the check
							// mark in that case.
							if (account.equals(currentuser) || (currentuser == null && account.equals("Default")))
								item.setImageResource(R.drawable.ic_check);
							else
								item.setImageResource(0);
							item.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									final String title = getResources().getString(R.string.app_name);
									final String message = getResources().getString(R.string.loading);
									setProgress(MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false));
									// The switch runs on a later pass of the main looper, after
									// the progress dialog has been put up.
									Handler handler = new Handler();
									handler.post(new Runnable()
									{
										public void run()
										{
											Intent intent = new Intent();
											intent.setClass(SelectAlbumActivity.this, SyncService.class);
											// Sync is forced off before currentUser changes;
											// caches are then cleared and the service object
											// rebuilt for the newly restored account.
											intent.putExtra("forceoff", true);
											startService(intent);

											SharedPreferences.Editor edit = prefs.edit();
											if (!account.equals("Default"))
												edit.putString("currentUser", account);
											else
												edit.remove("currentUser");
											SDKHelper.commit(edit);
											SDKHelper.deleteSessionTime(SelectAlbumActivity.this);
											Bravazo.clearMemoryCaches();
											m_bravazo = Bravazo.getInstance(SelectAlbumActivity.this, Account.restore(SelectAlbumActivity.this));
											Account.reloadDrive(SelectAlbumActivity.this);

											// Relaunches this screen with CLEAR_TOP, dropping
											// activities above it, so the list is loaded for the
											// new account.
											Intent intent2 = new Intent(SelectAlbumActivity.this, SelectAlbumActivity.class);
											intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent2);
										}
									});

								}
							});
							accountLayout.addView(item);
						}

					}
					else
					{
						bottomLayout.findViewById(R.id.account_section).setVisibility(View.GONE);
					}

					bottomLayout.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							MaterialDialog confirmDialog = new MaterialDialog.Builder(SelectAlbumActivity.this).content(R.string.areyousure).positiveText(R.string.dialog_yes).positiveFocus(true)
									.onPositive(new MaterialDialog.SingleButtonCallback()
									{
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
										{
											final String title = getResources().getString(R.string.app_name);
											final String message = getResources().getString(R.string.deleting);
											MaterialDialog progress = MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false);
											setProgress(progress);
											// currentuser was read when the sheet was built; null
											// means the Default account.
											DeleteAccountAsyncTask task = new DeleteAccountAsyncTask(SelectAlbumActivity.this, currentuser);
											task.execute();
										}
									}).negativeText(R.string.dialog_no).build();
							confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							confirmDialog.show();
							dialog.dismiss();
						}
					});

					bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleOptionSelected(R.id.settings);
							dialog.dismiss();
						}
					});

					dialog.setContentView(bottomLayout);
					dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
					dialog.setOnShowListener(new DialogInterface.OnShowListener()
					{
						@Override
						public void onShow(DialogInterface dialog)
						{
							bottomLayout.findViewById(R.id.action_addaccount).requestFocus();
						}
					});
					dialog.show();
				}
			});

		}

		mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
		// Baseline spinner offsets, captured before any header shift; recalculateHeaderSizes adds
		// the header height to these.
		mSwipeStartOffset = mSwipeLayout.getProgressViewStartOffset();
		mSwipeEndOffset = mSwipeLayout.getProgressViewEndOffset();
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		});
		initHeader();
		configView();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SharedPreferences.Editor edit = prefs.edit();
		// Every start stamps lastUsed and resets hideAlbums to true, so hidden albums are hidden
		// again on each launch.
		edit.putLong("lastUsed", System.currentTimeMillis());
		edit.putBoolean("hideAlbums", true);
		SDKHelper.commit(edit);
		// Remembered so a changed starting folder can be detected when a child screen returns.
		m_startingFolder = prefs.getString("startingLocation", "/");
		m_account = Account.restore(this);
		m_categories = prefs.getBoolean("categories", false);
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));

		registerForContextMenu(getListView());

		final Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Search opens the thumbnail screen with a pseudo album whose id and path are
				// "SEARCH" plus the URL-encoded query, so "red car" becomes "SEARCHred%20car".
				String s = m_searchField.getText().toString();
				SnapAlbum album = new SnapAlbum();
				album.put("search", true);
				album.put("id", "SEARCH" + Uri.encode(s));
				album.put("path", "SEARCH" + Uri.encode(s));
				Intent data = new Intent();
				data.setClass(SelectAlbumActivity.this, ThumbnailActivity.class);
				data.putExtra("account", m_bravazo.getAccount());
				data.putExtra("album", album);
				startActivityForResult(data, 202);
			}
		});

		// The button listener reads m_searchField at click time, so the field only needs to be set
		// before the first click.
		m_searchField = (EditText) findViewById(R.id.searchField);
		m_searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Filters the loaded albums live as the user types; nothing happens before an
				// adapter is set.
				String search = s.toString();

				if (getListView() != null)
					if (getListAdapter() != null)
					{
						((AlbumListAdapter) getListAdapter()).filter(search);
					}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

		});
		if (!Constants.fotoFolio)
		{
			m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only a non-blank query with the IME search action starts a search; the
					// search row is then closed and the filter cleared.
					if (m_searchField.getText().toString().trim().equals("") == false)
						if (actionId == EditorInfo.IME_ACTION_SEARCH)
						{
							searchButton.callOnClick();
							onSearch();
							if (getListAdapter() != null)
							{
								m_searchField.setText("");
								((AlbumListAdapter) getListAdapter()).filter("");
							}
							return (true);
						}
					return (false);
				}
			});
		}
		ImageButton clearsearch = (ImageButton) findViewById(R.id.clearsearch);
		clearsearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (getListAdapter() != null)
				{
					m_searchField.setText("");
					((AlbumListAdapter) getListAdapter()).filter("");
				}
			}
		});
		// Focusing the clear button hides the soft keyboard.
		clearsearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		if (!SDKHelper.isTV(this))
			clearsearch.setBackgroundDrawable(null);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// With no stored account a login flow is shown instead of loading albums.
		if (m_account == null)
		{
			if (Constants.fotoFolio)
			{
				final View loginView = getLayoutInflater().inflate(R.layout.facebook_login, null);

				// Cancelling the login dialog closes the activity.
				final MaterialDialog dialog = new MaterialDialog.Builder(this).customView(loginView, false).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				}).backgroundColor(getResources().getColor(R.color.ef_white)).build();
				mCallbackManager = CallbackManager.Factory.create();

				LoginButton loginButton;
				// The layout holds two login buttons; one is used and the other hidden, depending
				// on SDKHelper.isTV.
				if (SDKHelper.isTV(this))
				{
					loginButton = (LoginButton) loginView.findViewById(R.id.tvlogin);
					loginView.findViewById(R.id.login).setVisibility(View.GONE);
				}
				else
				{
					loginButton = (LoginButton) loginView.findViewById(R.id.login);
					loginView.findViewById(R.id.tvlogin).setVisibility(View.GONE);
				}
				loginButton.setPermissions("user_photos", "user_videos");

				loginButton.requestFocus();

				loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
				{
					@Override
					public void onSuccess(LoginResult loginResult)
					{
						dialog.dismiss();
						AccessToken token = loginResult.getAccessToken();
						token.getPermissions();
						String permissions = "";
						// Builds a string such as ",user_photos,user_videos" from the newly
						// granted permissions and stores it; the contains checks below look for
						// each name in it.
						for (String s : loginResult.getRecentlyGrantedPermissions())
						{
							Bravazo.log("Alex - granted permission: " + s);
							permissions += "," + s;
						}
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("permissions", permissions);
						edit.commit();
						// A missing photos permission is reported before a missing videos one; at
						// most one prompt is shown, and the account is saved either way.
						if (!permissions.contains("user_photos"))
						{
							MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name).content("You must grant the photos (user_photos) permission to the app for it to show photos. Do you want to grant this now?")
									.positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
									{
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
										{
											startNewAccount();
										}
									}).positiveFocus(true).canceledOnTouchOutside(false).build();
							dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
						}
						else if (!permissions.contains("user_videos"))
						{
							MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name).content("You must grant the videos (user_videos) permission to the app for it to show videos. Do you want to grant this now?")
									.positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
									{
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
										{
											startNewAccount();
										}
									}).positiveFocus(true).canceledOnTouchOutside(false).build();
							dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
							dialog.show();
						}
						Account account = new Account();
						// The access token is kept as the refresh token and the user id as the
						// session.
						account.setRefreshToken(token.getToken());
						account.setSession(token.getUserId());
						List<Account> accounts = new ArrayList<>();
						accounts.add(account);

						m_account = account;
						try
						{
							// Writes a one-account file; a failure is logged and the list load
							// still runs with m_account already set.
							AccountFile.write(prefs, SDKHelper.openFileOutput(SelectAlbumActivity.this, AccountFile.FILENAME, MODE_PRIVATE), accounts);
							m_bravazo = Bravazo.getInstance(SelectAlbumActivity.this, account);
						}
						catch (Throwable t)
						{
							Bravazo.log("Error saving account info to '" + AccountFile.FILENAME + "'", t);
						}
						populateList();
					}

					@Override
					public void onCancel()
					{
						dialog.dismiss();
						MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name).content(R.string.must_allow).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								startNewAccount();
							}
						}).positiveFocus(true).canceledOnTouchOutside(false).build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}

					@Override
					public void onError(FacebookException exception)
					{
						dialog.dismiss();
						Bravazo.log("", exception);

						MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.app_name).content("Error connecting to Facebook:\n" + exception.getMessage()).positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								startNewAccount();
							}
						}).positiveFocus(true).canceledOnTouchOutside(false).build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
				});

				dialog.show();
			}
			else
			{
				// Counts login prompts; with Constants.AMAZON set, the second and later prompts
				// use another message, and SDKHelper.isAndroidTV overrides both.
				int attempts = prefs.getInt("loginAttempts", 0) + 1;
				SharedPreferences.Editor edit2 = prefs.edit();
				edit2.putInt("loginAttempts", attempts);
				SDKHelper.commit(edit2);
				int resid = R.string.login_welcome;
				if (Constants.AMAZON)
				{
					if (attempts > 1)
						resid = R.string.login_welcome_amazon;
				}
				if (SDKHelper.isAndroidTV(this))
					resid = R.string.login_welcome_googleplaytv;

				MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.connect).content(resid).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						startNewAccount();
					}
				}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				}).positiveFocus(true).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}

		}
		else
		{

			// A stored invalid_grant asks for a new login and stops here, so there is no list load
			// and no autostart slideshow.
			if (prefs.getBoolean("invalid_grant", false) == true)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.connect).content(R.string.relogin).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						startNewAccount();
					}
				}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				}).positiveFocus(true).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
				return;
			}

			// A forceRefresh extra skips displayIntroDialog and forces a reload.
			if (intent != null && intent.getBooleanExtra("forceRefresh", false))
				populateList(true);
			else
				populateList();
		}
		// Autostart slideshow when slideshowStart is on; reached both after the login prompt and
		// after a list load.
		if (prefs.getBoolean("slideshowStart", false))
			startSlideshow();
	}

	public SnapAlbum getContactAlbum()
	{
		return m_contactAlbum;
	}

	/**
	 * Chooses grid or list layout for the shared GridView. In grid mode the column count depends
	 * on device class, orientation and multi-window mode, and the column width is the usable width
	 * less the gaps, split evenly. Example: a phone in portrait, 1080 px wide with calibrate 0,
	 * gets 2 columns, colw = (1080 - 2) / 2 = 539, and 1080 / 539 = 2 columns are set.
	 */
	public void configView()
	{
		SDKHelper.enableOverflowMenu(this);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		GridView grid = (GridView)findViewById(R.id.grid);
		grid.setVisibility(View.VISIBLE);
		if (prefs.getBoolean("alwaysList", false) == false)
		{
			// Calibrate pixels are removed from both sides, matching the padding onResume puts on
			// all sides of mainLayout.
			int width = metrics.widthPixels - (prefs.getInt("calibrate", 0) * 2);
			int colw;
			int cols;

			int space = 2;
			if (SDKHelper.isTV(this))
			{
				cols = 5;
			}
			else if (SDKHelper.isTablet(this))
			{
				if (metrics.widthPixels > metrics.heightPixels)
				{
					// Tablet in landscape: 6 columns only when more than seven 320 px cells fit,
					// so 2560 px gives (2560 - 12) / 320 = 7 and 5 columns, while 2880 px gives 8
					// and 6 columns.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
						cols = 3;
					else if ((width - 12) / 320 > 7)
						cols = 6;
					else
						cols = 5;
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
						cols = 2;
					else if ((width - 6) / 320 > 4)
						cols = 4;
					else
						cols = 3;
				}
			}
			else
			{
				if (metrics.widthPixels > metrics.heightPixels)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
						cols = 2;
					else
						cols = 4;
				}
				else
					cols = 2;
			}
			colw = (width - ((cols - 1) * space)) / cols;
			grid.setHorizontalSpacing(space);
			grid.setVerticalSpacing(space);
			grid.setColumnWidth(colw);
			m_columnWidth = colw;
			// the column count follows from the computed column width
			grid.setNumColumns(width / colw);
			grid.setStretchMode(GridView.NO_STRETCH);
			grid.setFastScrollEnabled(false);
			SDKHelper.setFastScrollThumbColor(grid, getResources().getColor(R.color.accent));
		}
		else
		{
			// List mode: one column stretched to full width; m_columnWidth keeps its last grid
			// value.
			grid.setNumColumns(1);
			grid.setVerticalSpacing(2);
			grid.setFastScrollEnabled(false);
			grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			SDKHelper.setFastScrollThumbColor(grid, getResources().getColor(R.color.accent));
		}
		// In multi-window mode the insets are re-applied 100 ms later through onAttachedToWindow,
		// which also re-registers the header layout callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())
		{
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onAttachedToWindow();
				}

			}, 100);

		}
	}

	/**
	 * The same GridView serves both list and grid mode; it is returned by id.
	 */
	public AbsListView getListView()
	{
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		return (AbsListView) findViewById(R.id.grid);
	}

	/**
	 * Returns -1 until configView has run in grid mode.
	 */
	public int getColumnWidth()
	{
		return (m_columnWidth);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		configView();
	}

	public ListAdapter getListAdapter()
	{
		return (getListView().getAdapter());
	}

	/**
	 * On TV the grid takes focus once filled so remote navigation starts in the album list.
	 */
	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
		if (SDKHelper.isTV(this))
			getListView().requestFocus();
	}

	/**
	 * Without Constants.fotoFolio, opens AltLoginActivity and finishes this screen. With it, asks
	 * the login manager for photo and video read permissions; the result comes back through
	 * onActivityResult, which forwards it to mCallbackManager when that exists.
	 */
	public void startNewAccount()
	{

		if (!Constants.fotoFolio)
		{
			Intent intent = new Intent();
			intent.setClass(this, AltLoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_photos", "user_videos"));
	}

	/**
	 * A first run writes the full set of default preferences; later runs apply any pending
	 * one-time migrations and may show the what's-new notice. Unless it returns early for
	 * calibration or for the what's-new dialog, it then counts uses and may ask for a review.
	 */
	public void displayIntroDialog()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final SharedPreferences.Editor edit2 = prefs.edit();
		edit2.putBoolean("allowHidden", true);
		edit2.commit();

		// introDialog still true means first run; it is cleared in the same commit so the defaults
		// are written only once.
		if (prefs.getBoolean("introDialog", true) == true)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("introDialog", false);
			edit.putBoolean("swipe", true);
			edit.putBoolean("honorHidden", false);
			edit.putBoolean("honorHiddenPhotos", false);
			edit.putBoolean("honorHiddenPhotos", false);
			edit.putBoolean("2.2", false);
			edit.putBoolean("wifi", true);

			edit.putBoolean("showThumbnailHint", true);
			edit.putBoolean("showImageHint", true);
			edit.putBoolean("showOverlayHint", true);
			edit.putBoolean("nookStart", true);
			edit.putBoolean("nookStart2", true);
			edit.putBoolean("usegfolio", true);

			edit.putBoolean("allFolders", true);
			edit.putBoolean("allowScrollMultiple", false);
			edit.putBoolean("newMounts", true);
			edit.putBoolean("newTransitions", true);

			// Swipe animation default depends on SDKHelper.isTV.
			if (SDKHelper.isTV(this))
				edit.putString("swipeAnimation", "normalfade");
			else
				edit.putString("swipeAnimation", "normal");
			edit.putBoolean("instantuploadWIFI", true);
			edit.putString("slideshowInterval", "10");
			// Videos join slideshows by default only above API 21.
			edit.putBoolean("slideshowVideos", Build.VERSION.SDK_INT > 21);
			edit.putBoolean("pauseVideos", false);
			edit.putBoolean("muteVideos", false);
			edit.putInt("overlay", 0);
			edit.putBoolean("exploreShared", true);
			edit.putBoolean("targetSDK23", true);
			edit.putBoolean("allowHidden", true);
			edit.putBoolean("newlongpress", true);
			edit.putBoolean("showedKenBurns", true);
			edit.putBoolean("initAutoUpload", true);
			// whatsnew is set to the current version so a fresh install does not see the
			// what's-new notice; 315 is the lowest value stored.
			edit.putInt("whatsnew", Math.max(315, Constants.WHATS_NEW_VERSION));
			edit.putBoolean("migrated2021", true);
			edit.putBoolean("migrated2021July", true);
			edit.putString("theme_photos", "20");
			edit.putString("theme", "0");

			if (SDKHelper.isTV(this))
			{
				edit.putString("theme", "20");
				edit.putBoolean("synchronize", false);
			}

			edit.putBoolean("slideshowOverscan", true);

			if (SDKHelper.isTablet(this))
			{
				edit.putBoolean("slideshowClock", true);
				edit.putString("slideshowAnimation", "kenburns");
			}
			else if (SDKHelper.isTV(this))
			{
				edit.putBoolean("slideshowClock", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					edit.putString("slideshowAnimation", "kenburns");
				else
					edit.putString("slideshowAnimation", "normalfade");
			}
			else
			{
				edit.putString("slideshowAnimation", "normalfade");
			}
			edit.putString("slideshowBackground", "black");
			// Units default to imperial when SDKHelper.isEnglish is true, metric otherwise.
			if (SDKHelper.isEnglish())
				edit.putString("units", "imperial");
			else
				edit.putString("units", "metric");
			SDKHelper.commit(edit);
			SnapWeatherOperations.loadDefaultLocation(this);
			// When SDKHelper.isTV is true and SDKHelper.isChromebook is false, the calibration
			// screen opens and use counting is skipped for this run.
			if (SDKHelper.isTV(this) && !SDKHelper.isChromebook(this))
			{
				CalibrateActivity.startActivity(this);
				return;
			}
		}
		else
		{
			// One-time migration, marked done by migrated2021 on the same editor that is applied
			// at the end.
			if (prefs.getBoolean("migrated2021", false) == false)
			{
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("migrated2021", true);
				edit.putString("theme_photos", "20");
				edit.putString("theme", "20");
				try
				{
					Map<String, ?> all = prefs.getAll();
					Set<String> allKeys = all.keySet();
					for (String key : allKeys)
					{
						// Per-album keys "<id>.sort" and "<id>.sort.reverse" move to
						// "sortThumbnails<id>". Example: "abc.sort" = 4 becomes sortThumbnailsabc
						// = 4, with the negated reverse flag under reverseSortThumbnails; codes of
						// 0 or below are only removed. A missing reverse entry unboxes null and
						// throws, and the catch ends the loop; entries moved before that still
						// apply.
						if (key.endsWith(".sort"))
						{
							String albumid = key.substring(0, key.lastIndexOf(".sort"));
							final int sort = (Integer) all.get(key);
							boolean reverse = (Boolean) all.get(albumid + ".sort.reverse");
							if (sort > 0)
							{
								edit.putInt("sortThumbnails" + albumid, sort);
								if (sort == 4 || sort == 5)
									edit.putBoolean("reverseSortThumbnails", !reverse);
								else if (sort == 1 || sort == 2)
									edit.putBoolean("reverseSortThumbnails", !reverse);
							}
							Bravazo.log("Alex - migrating sort in " + key + " for " + albumid);

							edit.remove(key);
							edit.remove(albumid + ".sort.reverse");
						}
					}
				}
				catch (Throwable e)
				{
					Bravazo.log("", e);
				}

				try
				{
					// Each id in the comma list syncAlbums gets sync<id> = false and the list is
					// then removed, so "x,y" gives syncx and syncy.
					String albums = prefs.getString("syncAlbums", "");
					if (albums.length() > 0)
					{
						StringTokenizer st = new StringTokenizer(albums, ",");
						while (st.hasMoreTokens())
						{
							String id = st.nextToken();
							edit.putBoolean("sync" + id, false);
							Bravazo.log("Alex - migrating sync to false for " + id);
						}

					}
					edit.remove("syncAlbums");

				}
				catch (Throwable e)
				{
					Bravazo.log("", e);
				}
				edit.apply();
			}
			// Second one-time migration: units chosen by SDKHelper.isEnglish, captions turned off
			// when the album title is on, and a default weather location loaded if none is stored.
			if (prefs.getBoolean("migrated2021July", false) == false)
			{
				final SharedPreferences.Editor edit = prefs.edit();
				if (SDKHelper.isEnglish())
					edit.putString("units", "imperial");
				else
					edit.putString("units", "metric");
				edit.putBoolean("migrated2021July", true);
				if (prefs.getBoolean("slideshowAlbumTitle", false))
					edit.putBoolean("slideshowCaptions", false);
				edit.apply();
				String whereText = prefs.getString("weatherLocation", null);
				if (whereText == null)
					SnapWeatherOperations.loadDefaultLocation(this);

			}

			// What's-new shows only on API 23 and later, for English, when the stored version is
			// older. The version is saved before the dialog, so a failure to read or show it is
			// not retried; after showing, the method returns without counting the use.
			if (Build.VERSION.SDK_INT >= 23 && SDKHelper.isEnglish() && prefs.getInt("whatsnew", 0) < Constants.WHATS_NEW_VERSION)
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("whatsnew", Math.max(315, Constants.WHATS_NEW_VERSION));
				edit.commit();

				try
				{

					InputStream inputStream = getResources().openRawResource(R.raw.whatsnew);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Reads the raw resource one byte at a time into a buffer, then decodes the
					// whole buffer as UTF-8 so multi-byte characters stay intact.
					int result = bufferedInputStream.read();
					while (result != -1)
					{
						byteArrayOutputStream.write((byte) result);
						result = bufferedInputStream.read();
					}
					String html = byteArrayOutputStream.toString("UTF-8");

					MaterialDialog dialog = new MaterialDialog.Builder(this).title("What's New").content(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)).positiveText(R.string.dialog_ok).positiveFocus(true).autoDismiss(true).build();
					dialog.getTitleView().setTextAppearance(R.style.TitleTextAppearance);
					dialog.getContentView().setAlpha(.8f);
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					if (SDKHelper.isTV(this))
					{
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						int width = metrics.widthPixels;
						// On TV the dialog takes 70% of the screen width, so 1920 px gives 1344
						// px.
						width = (int) (width * 0.7);
						dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					dialog.show();
					return;
				}
				catch (Throwable t)
				{
					Bravazo.log("", t);
				}
			}
		}

		// The use count starts at 1 on the first counted run.
		int c = prefs.getInt("usecount", 0) + 1;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("usecount", c);
		SDKHelper.commit(edit);
		boolean reviewed = prefs.getBoolean("askedReview", false) || prefs.getBoolean("reviewed", false);
		boolean ask400 = prefs.getBoolean("ask400", true);

		// && binds tighter than ||, so this reads: the 20th use when not yet reviewed, or the
		// 400th use while ask400 is on and SDKHelper.isTV is false.
		if ((c == 20) && (reviewed == false) || (c == 400 && ask400 && !SDKHelper.isTV(this)))
		{
			// The flags are saved before any dialog, so leaving the prompt unanswered does not
			// bring it back at the next count.
			edit.putBoolean("askedReview", true);
			edit.putBoolean("reviewed", true);
			edit.putBoolean("askAgain", false);

			// ask400 is cleared on the 400th-use prompt so that prompt comes only once.
			if (c >= 400)
				edit.putBoolean("ask400", false);
			SDKHelper.commit(edit);

			final String appname = getResources().getString(R.string.app_name);
			// On TV only a message is shown, with no follow-up actions.
			if (SDKHelper.isTV(this))
			{
				edit.putBoolean("reviewed", true);
				SDKHelper.commit(edit);
				MaterialDialog dialog = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.pleasereview).content(R.string.reviewamazontvprompt).positiveText(R.string.dialog_ok).positiveFocus(true)
						.autoDismiss(true).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else if (SDKHelper.isTV(this) == false)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(this).content(R.string.reviewprompt).positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						MaterialDialog dialog2 = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.pleasereview).content(R.string.happygoogleplay).positiveText(R.string.reviewnow)
								.onPositive(new MaterialDialog.SingleButtonCallback()
								{
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
									{
										try
										{
											// Constants.AMAZON_STORE selects another store's app
											// link; the package name is "com.bravazo." plus
											// Constants.LOG_TAG.
											if (Constants.AMAZON_STORE)
											{
												Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.bravazo." + Constants.LOG_TAG));
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}
											else
											{
												// Above API 23 the in-app review flow is tried
												// first; if the request fails, the store's details
												// page is opened instead.
												if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
												{
													ReviewManager manager = ReviewManagerFactory.create(SelectAlbumActivity.this);
													Task<ReviewInfo> request = manager.requestReviewFlow();
													request.addOnCompleteListener(task -> {
														if (task.isSuccessful())
														{
															// We can get the ReviewInfo object
															ReviewInfo reviewInfo = task.getResult();
															Task<Void> flow = manager.launchReviewFlow(SelectAlbumActivity.this, reviewInfo);
															flow.addOnCompleteListener(task1 -> {
																// nothing to do once the review flow finishes
															});
														}
														else
														{
															final String appPackageName = "com.bravazo." + Constants.LOG_TAG;
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setData(Uri.parse("market://details?id=" + appPackageName));
															startActivity(intent);
														}
													});
												}
												else
												{
													final String appPackageName = "com.bravazo." + Constants.LOG_TAG;
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=" + appPackageName));
													startActivity(intent);
												}
											}
										}
										catch (Throwable t)
										{
											Bravazo.log("", t);
											// If opening a store link throws, a web link is tried
											// as a fallback only under Constants.AMAZON_STORE.
											if (Constants.AMAZON_STORE)
											{
												try
												{
													Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.bravazo." + Constants.LOG_TAG));
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(intent);
												}
												catch (Throwable ta)
												{
													Bravazo.log("", ta);
												}
											}
										}

									}
								}).negativeText(R.string.dialog_cancel).build();
						dialog2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog2.show();
					}
				}).negativeText(R.string.dialog_no).onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						MaterialDialog dialog2 = new MaterialDialog.Builder(SelectAlbumActivity.this).title(R.string.reviewsorry).content(R.string.reviewsorrylong).positiveText(R.string.reviewemail)
								.onPositive(new MaterialDialog.SingleButtonCallback()
								{
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
									{
										// The No path offers a feedback email through a chooser,
										// with the app name in the subject.
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("plain/text");
										intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@app.example"});
										intent.putExtra(Intent.EXTRA_SUBJECT, appname + " could be improved");
										startActivity(Intent.createChooser(intent, getString(R.string.reviewemail)));
									}
								}).negativeText(R.string.dialog_cancel).build();
						dialog2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog2.show();
					}
				}).cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing without an answer sets askAgain, replacing the false written
						// above.
						edit.putBoolean("askAgain", true);
						SDKHelper.commit(edit);
					}
				}).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		}
	}

	/**
	 * Full load path: first-run and migration work, then a normal, unforced list load.
	 */
	public void populateList()
	{
		displayIntroDialog();
		populateList(false);
	}

	/**
	 * Albums passed in the intent's "album" extra are sorted with the stored album sort and shown
	 * directly, with no fetch. Otherwise a timer puts up a progress dialog after 1000 ms, or at
	 * once when forced, and GetAlbumsAsyncTask fetches the list; if stopProgress runs before the
	 * delay ends, no dialog appears.
	 */
	public void populateList(boolean forceRefresh)
	{
		// Clears any dialog or pending timer left from an earlier load first.
		stopProgress();
		if (m_account == null)
		{
			Bravazo.log("ERROR: m_accounts is null");
			return;
		}
		m_bravazo = Bravazo.getInstance(this, m_account);

		Intent intent = getIntent();
		Object[] albums = (Object[]) intent.getSerializableExtra("album");
		if (albums != null)
		{
			m_albumLaunch = true;

			m_albums = new SnapAlbum[albums.length];
			for (int i = 0; i < albums.length; i++)
			{
				m_albums[i] = (SnapAlbum) albums[i];
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int sort = prefs.getInt("sortAlbums", 2);
			boolean reverse = prefs.getBoolean("reverseSortAlbums", false);
			m_albums = Bravazo.applySort(m_albums, sort, reverse);
			Bravazo.log("SelectAlbumActivity::Before loading preset albums " + m_progressDialog);

			setListAdapter(new AlbumListAdapter(this, m_bravazo, m_albums));
			SDKHelper.invalidateOptionsMenu(this);
			return;
		}
		else
		{
			// The previous timer is cancelled so only one delayed dialog can be pending.
			if (mProgressTimer != null)
				mProgressTimer.cancel();
			mProgressTimer = new Timer();
			mProgressTimer.schedule(new TimerTask()
			{

				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Rechecked under mProgressLock: stopProgress nulls mProgressTimer
							// under the same lock, so no dialog is shown after loading has been
							// stopped.
							synchronized (mProgressLock)
							{
								if (mProgressTimer != null)
								{
									String title = getResources().getString(R.string.app_name);
									String message = getResources().getString(R.string.loading);
									m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, title, message, true, false);

								}

							}
						}

					});
				}
			}, forceRefresh ? 0 : 1000);
			new GetAlbumsAsyncTask(this, forceRefresh).execute();
		}

	}

	/**
	 * Returns the preset albums only when the screen was launched with them, null otherwise,
	 * including after a normal fetch.
	 */
	public SnapAlbum[] getAlbums()
	{
		if (m_albumLaunch)
			return (m_albums);
		else
			return (null);
	}

	/**
	 * Guards mProgressTimer between the UI runnable and stopProgress.
	 */
	private Object mProgressLock = new Object();
	/**
	 * Starts as an idle Timer; populateList replaces it and stopProgress cancels and nulls it.
	 */
	Timer mProgressTimer = new Timer();

	/**
	 * Shared teardown for loads and actions: cancels the delayed-dialog timer, stops the
	 * pull-to-refresh spinner and dismisses m_progressDialog. Dismiss errors are printed and
	 * swallowed and the field is cleared either way, so a second call does nothing more.
	 */
	public void stopProgress()
	{
		Bravazo.log("SelectAlbumActivity::stopProgress " + m_categories + " " + m_progressDialog);
		synchronized (mProgressLock)
		{
			try
			{
				if (mProgressTimer != null)
				{
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			}
			catch (Throwable e)
			{
			}
		}
		mSwipeLayout.setRefreshing(false);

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

	/**
	 * Stores a dialog so a later stopProgress dismisses it; any previous dialog is not dismissed
	 * here.
	 */
	public void setProgress(MaterialDialog progress)
	{
		Bravazo.log("SelectAlbumActivity::set progressDialog " + m_categories + " " + m_progressDialog);
		m_progressDialog = progress;
	}

	/**
	 * Acts only when the grid holds no items: explains why and offers to reset the starting folder
	 * to "/". OK stores "/" with label "/" and reloads; cancelling closes the screen. For "/" or
	 * "root" the message instead points at the account's content.
	 */
	public void checkDialog()
	{
		if (getListView().getCount() == 0)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String message;

			message = "Your starting folder " + prefs.getString("startingLocationLabel", m_startingFolder) + " does not have any subfolders.  Your starting folder will be reset to /.";
			if ("root".equals(m_startingFolder) || "/".equals(m_startingFolder))
			{

				if (Constants.fotoFolio)
				{
					message = "No albums found on Facebook. Ensure user_photos and user_videos permissions are not denied under Apps and Websites inside Facebook's Settings & Privacy settings.";
				}
				else
					message = "Your starting folder, /, does not appear to have any subfolders.  Ensure you have subfolders containing photos on Google Drive.";
			}

			MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.app_name).content(message).positiveFocus(true).positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
				{
					SharedPreferences.Editor edit = prefs.edit();

					m_startingFolder = "/";

					edit.putString("startingLocation", m_startingFolder);
					edit.putString("startingLocationLabel", "/");
					SDKHelper.commit(edit);

					refresh();
				}
			}).cancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			}).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
	}

	/**
	 * Hands the current search text to the next instance across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (m_searchField != null)
			return (m_searchField.getText().toString());
		else
			return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Pausing tears down the progress dialog and pending timer so neither stays up behind other
	 * screens.
	 */
	@Override
	protected void onPause()
	{
		Bravazo.log("SelectAlbumActivity::onPause " + m_categories + " " + m_progressDialog);
		stopProgress();
		super.onPause();
	}

	/**
	 * Re-applies settings that other screens may have changed: locale, swipe-to-refresh, and the
	 * calibrate padding on all four sides of mainLayout. An invalid_grant flag prompts for a new
	 * login.
	 */
	@Override
	protected void onResume()
	{
		if (getApplication() instanceof Application)
			((Application) getApplication()).refreshLocale();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null)
		{
			int padding = prefs.getInt("calibrate", 0);
			mainLayout.setPadding(padding, padding, padding, padding);
		}
		super.onResume();
		if (prefs.getBoolean("invalid_grant", false) == true)
		{
			MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.connect).content(R.string.relogin).positiveText(R.string.login).onPositive(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
				{
					startNewAccount();
				}
			}).canceledOnTouchOutside(false).cancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			}).positiveFocus(true).build();
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
			dialog.show();
		}
	}

	/**
	 * Request codes: 201 is an account added from the account sheet, 202 is any child opened from
	 * the list, search, contact list or settings, and 204 is new-album creation. Facebook login
	 * results go to mCallbackManager first when it exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (Constants.fotoFolio)
		{
			if (mCallbackManager != null)
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == 201)
		{
			if (resultCode == RESULT_OK)
			{
				try
				{
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Reads the account file written by the login screen and rebuilds the service
					// object; a missing file only logs a warning.
					java.io.FileInputStream is = SDKHelper.openFileInput(this, AccountFile.FILENAME);
					m_account = AccountFile.read(prefs, is);
					m_bravazo = Bravazo.getInstance(this, m_account);
					refresh();
				}
				catch (FileNotFoundException e)
				{
					Log.w(Constants.LOG_TAG, "Account file " + AccountFile.FILENAME + " was not found.");
				}
				catch (Throwable t)
				{
					Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
				}
			}
			else if (m_account == null)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.app_name).content(R.string.must_allow).positiveText(R.string.dialog_ok).onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						startNewAccount();
					}
				}).positiveFocus(true).canceledOnTouchOutside(false).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}

		}

		else if (requestCode == 202)
		{
			checkLogging(this);

			configView();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String startingFolder = prefs.getString("startingLocation", "/");
			// A changed starting folder takes priority over the result code and forces a full
			// reload.
			if (!startingFolder.equals(m_startingFolder))
			{
				Bravazo.log("starting folder: " + startingFolder + " does not match " + m_startingFolder + ", refreshing");
				m_startingFolder = startingFolder;
				populateList(true);
				return;
			}
			else
			{
				if (resultCode == Constants.RESULT_REFRESH)
				{
					refresh();
				}
				else if (resultCode == Constants.RESULT_NEWACCOUNT)
				{
					try
					{
						m_account = Account.restore(this);
					}
					catch (Throwable t)
					{
						Bravazo.log("Error opening account file '", t);
					}
					populateList();
				}
				else if (getListView() != null)
					if (getListView().getAdapter() != null)
					{
						// Any other return reloads quietly through GetAlbumsAsyncTask's
						// three-argument form, and only when an adapter is already set.
						new GetAlbumsAsyncTask(this, false, true).execute();
					}
			}
		}
		else if (requestCode == 204)
		{
			if (resultCode == Constants.RESULT_CREATED)
			{
				refresh();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Syncs the debug flags with the enableDebug preference unless Constants.FORCE_DEBUG forces
	 * them on. Turning debug off replaces Bravazo.m_logBuilder with an empty buffer; when debug is
	 * already on and the preference is on, nothing changes.
	 */
	public static void checkLogging(Context context)
	{
		if (Constants.FORCE_DEBUG == true)
		{
			Constants.DEBUG = true;
			Constants.DEBUG_EMAIL = true;
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean b = prefs.getBoolean("enableDebug", false);
		if (Constants.DEBUG && b)
			return;
		if (!b)
		{
			Bravazo.m_logBuilder = new StringBuilder();
		}
		Constants.DEBUG_EMAIL = b;
		Constants.DEBUG = b;
	}

	/**
	 * The pseudo album id "CONTACTLIST" opens the contact list; every other album opens the
	 * thumbnail screen with request code 202. On API 23 and later the thumbnail screen grows out
	 * of the tapped view with a clip-reveal animation, on API 16 and later with a scale-up, and
	 * below that without animation.
	 */
	public void launchAlbum(View v, SnapAlbum album)
	{
		if ("CONTACTLIST".equals(album.get("id")))
		{
			Intent intent = new Intent();
			intent.setClass(this, ContactListActivity.class);
			intent.putExtra("account", m_bravazo.getAccount());
			startActivityForResult(intent, 202);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(this, ThumbnailActivity.class);
			intent.putExtra("account", m_bravazo.getAccount());
			intent.putExtra("album", album);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				startActivityFromChild(this, intent, 202, ActivityOptions.makeClipRevealAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				startActivityFromChild(this, intent, 202, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
			else
				startActivityForResult(intent, 202);
		}
	}

	/**
	 * The cast menu is used only when Play services report success, Constants.AMAZON_DEVICE is off
	 * and SDKHelper.isTV is false; any error while checking falls back to the non-cast menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		try
		{
			if (Build.VERSION.SDK_INT >= 11 && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this))
			{
				inflater.inflate(R.menu.selectaccountmenu, menu);
				createCastButton(menu);
			}
			else
			{
				inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("error creating cast containing menu", e);
			inflater.inflate(R.menu.selectaccountmenu_noncast, menu);
		}
		// On these devices the four main items are forced into the toolbar with text, and a space
		// is put before each title.
		if (Constants.AMAZON_DEVICE || SDKHelper.isTV(this) || SDKHelper.isTablet(this))
		{
			MenuItem item;
			item = menu.findItem(R.id.search);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.slideshow);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.refresh);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item = menu.findItem(R.id.settings);
			item.setTitle(" " + item.getTitle());
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if (Constants.fotoFolio && Constants.AMAZON && SDKHelper.isTV(this))
		{
			menu.findItem(R.id.search).setVisible(false);
		}

		return true;
	}

	/**
	 * Items reached through the overflow sheet are hidden from the toolbar menu; settings shows
	 * only on TV or on a tablet in landscape.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		prepareCastButton(menu);
		menu.findItem(R.id.sendLogs).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);
		menu.findItem(R.id.uploads).setVisible(false);
		menu.findItem(R.id.hide).setVisible(false);
		menu.findItem(R.id.newalbum).setVisible(false);
		menu.findItem(R.id.accounts).setVisible(false);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		menu.findItem(R.id.settings).setVisible(SDKHelper.isTV(this) || (SDKHelper.isTablet(this) && metrics.widthPixels > metrics.heightPixels));

		return super.onPrepareOptionsMenu(menu);
	}

	public Bravazo getBravazo()
	{
		return m_bravazo;
	}

	/**
	 * Back closes an open search row first and leaves the screen only when no search row is
	 * showing.
	 */
	@Override
	public void onBackPressed()
	{
		View search_layout = findViewById(R.id.search_layout);
		if (search_layout.getVisibility() == View.VISIBLE)
		{
			onSearch(true);
		}
		else
			super.onBackPressed();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	private void onSearch()
	{
		onSearch(false);
	}

	/**
	 * Toggles between the sort row and the search row in the header. Closing clears the filter and
	 * hides the keyboard; opening focuses the field and shows the keyboard. With isBack true it
	 * only closes. Each change re-runs recalculateHeaderSizes after the next layout, since the
	 * rows can differ in height.
	 */
	private void onSearch(boolean isBack)
	{
		final View search_layout = findViewById(R.id.search_layout);
		final View sort_layout = findViewById(R.id.sort_layout);
		if (search_layout.getVisibility() == View.VISIBLE)
		{
			search_layout.setVisibility(View.GONE);
			if (getListAdapter() != null)
			{
				m_searchField.setText("");
				((AlbumListAdapter) getListAdapter()).filter("");
			}
			hideKeyboard();
			sort_layout.setVisibility(View.VISIBLE);
			ViewTreeObserver vto = sort_layout.getViewTreeObserver();
			if (vto.isAlive())
			{
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						sort_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}

		}
		else if (!isBack)
		{
			sort_layout.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
			findViewById(R.id.searchField).requestFocus();
			showKeyboard(m_searchField);
			ViewTreeObserver vto = search_layout.getViewTreeObserver();
			if (vto.isAlive())
			{
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						search_layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
	}

	/**
	 * Without an account every menu choice leads to login instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (m_bravazo == null || m_bravazo.getAccount() == null)
		{
			startNewAccount();
			return true;
		}
		return handleOptionSelected(item.getItemId());
	}

	/**
	 * MENU key events go straight to onKeyDown or onKeyUp, so the key opens the overflow sheet
	 * rather than the system options menu.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int key = event.getKeyCode();
		boolean keydown = event.getAction() == KeyEvent.ACTION_DOWN;
		if (key == KeyEvent.KEYCODE_MENU)
		{
			return keydown ? onKeyDown(key, event) : onKeyUp(key, event);
		}
		else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_MENU))
		{
			return (handleOptionSelected(R.id.overflow));
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs a menu action by id, shared by the toolbar menu, the MENU key and the bottom sheets;
	 * unknown ids return false so the caller can fall through.
	 */
	public boolean handleOptionSelected(int itemId)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		switch (itemId)
		{
			case R.id.slideshow:
				startSlideshow();
				return true;
			case R.id.sendLogs:
				// The dialog is stored in m_progressDialog so stopProgress can dismiss it.
				m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getString(R.string.app_name), "Sending Logs", true, false);
				new SendLogsAsyncTask(this).execute();
				return true;
			case R.id.accounts:
				startActivity(new Intent(this, AccountsActivity.class));
				return true;
			case R.id.refresh:
				refresh();
				return true;
			case R.id.newalbum:
				Intent intent = new Intent(this, CreateAlbumActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				startActivityForResult(intent, 204);
				return true;
			case R.id.settings:
				Intent settings = new Intent(this, SettingsActivity.class);
				settings.putExtra("account", m_bravazo.getAccount());
				startActivityForResult(settings, 202);
				return true;
			case R.id.uploads:
				startActivity(new Intent(this, UploaderActivity.class));
				return true;
			case R.id.overflow:
				// Overflow sheet: each entry routes back through handleOptionSelected. Send logs
				// is hidden without DEBUG_EMAIL, new folder under fotoFolio, readonly or TV,
				// uploads under TV or fotoFolio, and offline sync when synchronize is off or under
				// fotoFolio.
				final BottomSheetDialog dialog = new BottomSheetDialog(SelectAlbumActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.account_bottomsheet, null);
				((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.app_name);
				if (Build.VERSION.SDK_INT >= 23)
					((TextView) bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setTextAppearance(R.style.TitleTextAppearance);
				((ImageView) bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.icon);

				bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.sendLogs);
						dialog.dismiss();
					}
				});
				if (!Constants.DEBUG_EMAIL)
				{
					bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.newalbum);
						dialog.dismiss();
					}
				});
				if (Constants.fotoFolio || prefs.getBoolean("readonly", false) || SDKHelper.isTV(this))
				{
					bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
				}

				bottomLayout.findViewById(R.id.action_uploads).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.uploads);
						dialog.dismiss();
					}
				});
				if (SDKHelper.isTV(this) || Constants.fotoFolio)
				{
					bottomLayout.findViewById(R.id.action_uploads).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_showhidden).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.hide);
						dialog.dismiss();
					}
				});
				// The switch shows checked when hidden albums are visible, that is when hideAlbums
				// is false; toggling it clicks the item, which flips hideAlbums through R.id.hide.
				boolean hidden = prefs.getBoolean("hideAlbums", true);
				((BottomSheetItem)bottomLayout.findViewById(R.id.action_showhidden)).setSwitchListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						bottomLayout.findViewById(R.id.action_showhidden).callOnClick();
					}
				}, !hidden);

				bottomLayout.findViewById(R.id.action_forceoffline).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.setClass(SelectAlbumActivity.this, SyncStatsActivity.class);
						intent.putExtra("startSync", true);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				if (!prefs.getBoolean("synchronize", true) || Constants.fotoFolio)
				{
					bottomLayout.findViewById(R.id.action_forceoffline).setVisibility(View.GONE);
				}
				bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleOptionSelected(R.id.settings);
						dialog.dismiss();
					}
				});

				dialog.setContentView(bottomLayout);
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						bottomLayout.findViewById(R.id.action_settings).requestFocus();
					}
				});
				dialog.show();
				return true;
			// Flips the global hideAlbums flag and reloads without forcing a refresh or running
			// displayIntroDialog.
			case R.id.hide:
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("hideAlbums", !prefs.getBoolean("hideAlbums", true));
				SDKHelper.commit(edit);
				populateList(false);
				return true;
			case R.id.search:
				onSearch();
				return true;
		}
		return false;
	}

	/**
	 * With ssAlbums nonzero, the slideshow uses the albums picked through
	 * AlbumListAdapter.slideshowLoad, taken from the current adapter, the preset albums or a
	 * fetch; otherwise it fetches all albums behind a cancellable progress dialog. Any failure is
	 * logged and nothing starts.
	 */
	private void startSlideshow()
	{
		try
		{
			stopProgress();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			if (prefs.getInt("ssAlbums", 0) != 0)
			{
				ListAdapter listadapter = getListAdapter();
				SnapAlbum[] albums;
				if (listadapter instanceof AlbumListAdapter)
					albums = ((AlbumListAdapter) listadapter).getAlbums();
				else if (m_albums == null)
				{
					albums = m_bravazo.getAlbums(this, 0, false);
				}
				else
					albums = m_albums;

				// slideshowLoad fills which with selected indices, and an empty map means all
				// albums. Example: five albums and keys {1, 3} give the second and fourth.
				HashMap<Integer, Integer> which = new HashMap<>();
				AlbumListAdapter.slideshowLoad(this, which, albums);

				List<SnapAlbum> ssalbums = new ArrayList<>();
				int index = 0;
				for (SnapAlbum album : albums)
				{
					if (which.isEmpty() || which.containsKey(index))
						ssalbums.add(album);

					index++;
				}

				StartSlideshowTask sst = new StartSlideshowTask(this, getBravazo(), ssalbums);
				sst.execute();
				return;
			}

			m_progressDialog = MyProgressDialog.show(SelectAlbumActivity.this, getString(R.string.menu_slideshow), getString(R.string.buildingslideshow), true, true);
			SnapAlbum[] albums = m_bravazo.getAlbums(this, 0, false);

			if (albums != null)
			{
				List<SnapAlbum> albumlist = new ArrayList<SnapAlbum>(albums.length);
				for (SnapAlbum album : albums)
				{
					albumlist.add(album);
				}

				StartSlideshowTask sst = new StartSlideshowTask(this, getBravazo(), albumlist);
				sst.execute();
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}

	/**
	 * Context-menu actions for one album, found by the position in the menu info; when the info is
	 * not an adapter info, the last m_position is used.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
			m_position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId())
		{
			case R.id.delete:
				SnapAlbum Album = (SnapAlbum) getListAdapter().getItem(m_position);
				ImageContextMenu.delete(this, m_bravazo, true, (String) Album.get("id"));
				return true;
			case R.id.hide:
				SnapAlbum hideAlbum = (SnapAlbum) getListAdapter().getItem(m_position);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String albumid2 = (String) hideAlbum.get("id");
				SharedPreferences.Editor edit = prefs.edit();
				// The per-album hidden flag is stored as "a" plus the album id; unhide writes
				// false under the same key.
				edit.putBoolean("a" + albumid2, true);
				SDKHelper.commit(edit);
				if (getListView() != null)
					if (getListView().getAdapter() != null)
					{
						new GetAlbumsAsyncTask(this, false, true).execute();
					}
				return true;
			case R.id.unhide:
				SnapAlbum unhideAlbum = (SnapAlbum) getListAdapter().getItem(m_position);
				final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String albumid = (String) unhideAlbum.get("id");
				SharedPreferences.Editor edit2 = prefs2.edit();
				edit2.putBoolean("a" + albumid, false);
				SDKHelper.commit(edit2);
				if (getListView() != null)
					if (getListView().getAdapter() != null)
					{
						new GetAlbumsAsyncTask(this, false, true).execute();
					}
				return true;
			case R.id.save:
				SnapAlbum saveAlbum = (SnapAlbum) getListAdapter().getItem(m_position);
				String title = (String) saveAlbum.get("title");
				// Slashes become spaces so the title is a single file name, so "Trips/Beach"
				// becomes "Trips Beach".
				title = title.replace("/", " ");
				final File file = new File(SDKHelper.getDownloadDirectory(this), title);
				// On API 29 and later the message names the DCIM directory rather than the full
				// path.
				String message = getString(R.string.albumdownload, Build.VERSION.SDK_INT >= 29 ? Environment.DIRECTORY_DCIM : file.getAbsolutePath());
				MaterialDialog dialog2 = new MaterialDialog.Builder(this).title(R.string.menu_savelocally).content(message).positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						onSave();
					}
				}).negativeText(R.string.dialog_no).build();
				dialog2.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog2.show();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Request code 1 comes from onSave; only a grant continues the save, and a denial does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				onSavePermission();
			}
		}
	}

	/**
	 * Storage permission is requested only below API 29; otherwise, or once it is granted, saving
	 * starts at once.
	 */
	public void onSave()
	{
		if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		else
		{
			onSavePermission();
		}
	}

	/**
	 * Saves the album at m_position into the download directory under its slash-free title using
	 * SaveAlbumAsyncTask. The task receives the progress dialog, and cancelling that dialog
	 * cancels the task with interruption.
	 */
	public void onSavePermission()
	{
		SnapAlbum saveAlbum = (SnapAlbum) getListAdapter().getItem(m_position);
		String title = (String) saveAlbum.get("title");
		title = title.replace("/", " ");
		final File file = new File(SDKHelper.getDownloadDirectory(this), title);

		String message = getResources().getString(R.string.savingtext);
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), message, true, true);
		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), (SnapAlbum) getListAdapter().getItem(m_position), file, m_progressDialog);
		task.execute();
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				task.cancel(true);
			}

		});

	}

	/**
	 * m_bravazo must already exist here; its cleanup runs before each album launch.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		m_bravazo.cleanup();
		launchAlbum(v, (SnapAlbum) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}

	/**
	 * Forced reload used by pull-to-refresh, the refresh menu item and results that ask for one;
	 * it skips displayIntroDialog.
	 */
	@Override
	public void refresh()
	{
		populateList(true);
	}

	@Override
	public void castStarted()
	{
		castLogo();
	}

	/**
	 * True only for the name sort (0), for which applySortIndicator and fillSortHeader swap the
	 * arrow direction.
	 */
	public boolean reverseIndicator(int sort)
	{
		return sort == 0;
	}
}
