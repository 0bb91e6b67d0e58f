/*
 * Shows the images of one album, folder, contact, group or search result as a thumbnail grid or a
 * single-column list. Users can sort, filter by rating, tag or text, select several items, save,
 * share and start slideshows. populate builds the grid from an image list and picks the adapter
 * from the "alwaysList" preference. Sort order, list mode, hidden flags ("a" + id) and sync flags
 * live in default SharedPreferences, keyed by album id where they apply. A 500 ms timer shows a
 * loading dialog unless populate or stopProgress cancels it first under mProgressLock.
 * Multi-select positions, the context-menu position and the active rating and tag filters are kept
 * in fields across callbacks.
 */
package com.bravazo.gfolio;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.adapters.RatingListAdapter;
import com.bravazo.gfolio.adapters.SharedImageAdapter;
import com.bravazo.gfolio.adapters.ThumbnailListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.RatingFile;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImagesAsyncTask;
import com.bravazo.gfolio.tasks.SaveAlbumAsyncTask;
import com.bravazo.gfolio.tasks.SendLogsAsyncTask;
import com.bravazo.gfolio.tasks.StartSlideshowTask;
import com.bravazo.gfolio.tasks.ThumbBaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Implements the progress, refresh, tag-filter and media-scanner callbacks through
 * stopProgress/setProgress, refresh, setTagFilter and scan. Child screens return through request
 * codes 202 and 204, and permission results through codes 1 to 3.
 */
public class ThumbnailActivity extends CastActivity implements IProgress, IRefresh, ITagFilterActivity, IMediaScanner, ActivityCompat.OnRequestPermissionsResultCallback {
	private Bravazo			m_bravazo = null;
	/**
	 * Non-null only while the delayed loading dialog is still pending. The timer task, populate
	 * and stopProgress each set it to null under mProgressLock, so the dialog is shown at most
	 * once and never after the data has arrived.
	 */
	private Timer mProgressTimer ;
	private SwipeRefreshLayout	mSwipeLayout;
	/**
	 * Original spinner offsets, captured in onCreate before any header adjustment, so
	 * recalculateHeaderSizes can add the measured header height to fixed bases instead of piling
	 * offsets on top of each other.
	 */
	private int					mSwipeStartOffset = 0;
	private int					mSwipeEndOffset = 0;
	private SnapAlbum			m_snapAlbum = null;
	private GridView            m_gridView = null;
	private MaterialDialog		m_progressDialog = null;
	/**
	 * Adapter position of the item whose context menu was last opened. The save and wallpaper
	 * permission callbacks read it later, after an asynchronous permission grant, so it must still
	 * point at that item.
	 */
	private int					m_position = -1;
	/**
	 * Ratings keyed by image path, read from the album's rating file. It stays null when no file
	 * has been read, and getRating then returns 0.
	 */
	private HashMap<String, Integer> m_ratings = null;
	/**
	 * 0 means no rating filter. Other values come from the rating dialog as 5 minus the tapped row
	 * position.
	 */
	private int					m_ratingFilter = 0;
	private String				m_tagFilter = "";
	private int					m_oldRatingsSize = 0;
	/**
	 * Read from the "honorHidden" preference in onCreate, defaulting to true.
	 */
	private boolean				m_isHidden = true;
	/**
	 * At most one live scanner connection. scan replaces it, and onPause and onDestroy disconnect
	 * it.
	 */
	private MediaScannerConnection	m_scanner = null;
	private boolean 			m_multipleSelect = false;
	/**
	 * Selection state by adapter position. A TreeMap makes getSelection return items in ascending
	 * position order. enableMultiselect and disableMultiselect swap in a fresh map, which drops
	 * any earlier choices.
	 */
	private Map<Integer, Boolean> m_selectMap = new TreeMap<Integer, Boolean>();
	/**
	 * Holds whatever SDKHelper.startActionMode returned. The upload button casts it to the
	 * androidx ActionMode to finish it.
	 */
	private Object 				m_actionMode = null;
	private EditText			m_searchField = null;
	/**
	 * True means the next "select all" action selects every item. onPrepareOptionsMenu titles the
	 * menu item from it.
	 */
	private boolean				m_selectAll = true;
	/**
	 * Guards mProgressTimer between the timer's posted runnable and populate/stopProgress.
	 */
	private Object				mProgressLock = new Object();
	/**
	 * Set by the delete action of the empty-album dialog, so the next empty result finishes the
	 * activity instead of showing the dialog again.
	 */
	private boolean				m_exit = false;
	boolean                     m_isList = false;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * On M and later, lays the content out under the system bars and pads the header, grid and
	 * upload button by the stable window insets. A one-shot layout listener then re-measures the
	 * header. It is also re-run 100 ms after configuration changes and in multi-window mode,
	 * because the insets and window size change then.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Translucent navigation is added only for the dark theme before Q, which is also the
			// only case where the grid keeps a bottom inset below.
			if (!SDKHelper.isLightTheme(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));

			final View layout = findViewById(R.id.mainLayout);
			// LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content extend under the status bar, which
			// is why the header is padded by the top inset.
			layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// Insets can be null if the decor view has none yet. top, bottom and the upload-button
			// inset then stay 0, and only the header-height padding applies.
			WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
			final View header = findViewById(R.id.headerLayout);
			header.setBackgroundColor(getResources().getColor(R.color.header));
			final View actionBar = findViewById(R.id.actionbar);
			final GridView grid = (GridView)findViewById(R.id.grid);
			final View fab = findViewById(R.id.uploadbutton);
			final View navbar = findViewById(R.id.navbar);
			final FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
			final FrameLayout.LayoutParams fabParams = (FrameLayout.LayoutParams)fab.getLayoutParams();
			final FrameLayout.LayoutParams navParams = (FrameLayout.LayoutParams)navbar.getLayoutParams();
			final FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams)header.getLayoutParams();

			int top = 0;
			int bottom = 0;
			int fabbottom = 0;
			if (insets != null) {
				bottom = insets.getStableInsetBottom();
				top = insets.getStableInsetTop();
				fabbottom = insets.getStableInsetBottom();
			}

			// if light theme, then we will draw behind nav
			// otherwise, ensure we're above nav
			if (SDKHelper.isLightTheme(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				bottom = 0;
			header.setPadding(0, top, 0, 0);
			// The grid's top padding equals the header's layout height, so the first row starts
			// below the overlaid header. The bottom padding keeps the last row clear of the
			// navigation bar in the dark pre-Q case.
			grid.setPadding(0, headerParams.height, 0, bottom);
			// The navbar spacer view is collapsed, because the insets are handled by padding and
			// margins instead.
			navParams.height = 0;
			// The upload button sits 40 scaled units above the bottom stable inset, so it clears
			// the navigation bar even when the grid draws behind it.
			fabParams.bottomMargin = fabbottom + SDKHelper.scaleToDPI(this, 40);
			// A first adjustment from the header's layout-param height. recalculateHeaderSizes
			// later replaces it using the stored original offsets and the measured height.
			mSwipeLayout.setProgressViewOffset(true, mSwipeLayout.getProgressViewStartOffset() + headerParams.height, mSwipeLayout.getProgressViewEndOffset() + headerParams.height);

			final ViewTreeObserver headerObserver = header.getViewTreeObserver();
			if (headerObserver.isAlive()) {
				headerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Removing the listener first makes it fire once per registration. Left in
						// place, it would re-run the padding on every layout pass.
						header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
	}

	/**
	 * Pads the swipe layout by the header's measured height and moves the refresh spinner down by
	 * the same amount. The header's height changes when the search bar replaces the sort bar or
	 * multi-select hides it. Offsets are rebuilt from mSwipeStartOffset/mSwipeEndOffset, so
	 * repeated calls do not add up. For example, with stored offsets 0 and 64 and a 120 px header,
	 * the spinner range becomes 120 to 184.
	 */
	public void recalculateHeaderSizes() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final GridView grid = (GridView)findViewById(R.id.grid);
			final View header = findViewById(R.id.headerLayout);
			final FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams)header.getLayoutParams();
			WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
			int bottom = 0;
			if (insets != null)
				bottom = insets.getStableInsetBottom();
			// if light theme, then we will draw behind nav
			// otherwise, ensure we're above nav
			if (SDKHelper.isLightTheme(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				bottom = 0;
			// Pads the swipe layout rather than the grid, so the pull gesture and spinner begin
			// under the header.
			mSwipeLayout.setPadding(0, header.getHeight(), 0, bottom);
			mSwipeLayout.setProgressViewOffset(true, mSwipeStartOffset + header.getHeight(), mSwipeEndOffset + header.getHeight());
		}
	}

	/**
	 * size is a sort type code: 1 date taken, 2 date created or updated, 3 size, 4 filename, 5
	 * type. Without apply, only this album's keys change. Picking the current type flips its
	 * direction, and picking another type starts it unreversed. For example, if the album sorts by
	 * 4 ascending, tapping filename gives 4 reversed, and then tapping size gives 3 unreversed.
	 * With apply, the album's choice becomes the global default. The image list cache is cleared
	 * and the images are reloaded.
	 */
	public void sortSelected(int size, boolean apply) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		if (apply) {
			// apply to all
			boolean reverse = prefs.getBoolean("reverseSortThumbnails" + m_snapAlbum.get("id"), false);
			List<String> deleteList = new ArrayList<String>();
			Map<String, ?> all = prefs.getAll();
			// Every key starting with "sortThumbnails" goes, including the per-album type keys of
			// all albums. Each album then falls back to the global value written next. Per-album
			// "reverseSortThumbnails..." keys do not match this prefix and stay, but they are read
			// only when a per-album type key exists.
			for (String key : all.keySet()) {
				if (key.startsWith("sortThumbnails"))
					deleteList.add(key);
			}
			for (String delme : deleteList)
				editor.remove(delme);
			editor.putInt("sortThumbnails", size);
			editor.putBoolean("reverseSortThumbnails", reverse);
		}
		else {
			// choosing the current sort again toggles its direction
			boolean reverse = false;
			// Compared against this album's own stored type, with type 2 assumed when none is
			// stored.
			if (prefs.getInt("sortThumbnails" + m_snapAlbum.get("id"), 2) == size) {
				reverse = !prefs.getBoolean("reverseSortThumbnails" + m_snapAlbum.get("id"), false);
			}
			editor.putInt("sortThumbnails" + m_snapAlbum.get("id"), size);
			editor.putBoolean("reverseSortThumbnails" + m_snapAlbum.get("id"), reverse);
		}
		editor.apply();
		fillSortHeader();

		m_bravazo.clearImageListCache();
		new GetImagesAsyncTask(this, false, true).execute();
	}

	/**
	 * Shows an arrow only on the sheet row whose type is the effective sort. The per-album value
	 * wins, with -1 as the "unset" sentinel, then the global value, defaulting to type 2. Types 4
	 * and 5 invert the arrow through reverseIndicator. Type 2 unreversed shows a down arrow, and
	 * type 4 unreversed shows an up arrow. Other rows get resource 0, which clears the image.
	 */
	public void applySortIndicator(BottomSheetItem item, int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = prefs.getInt("sortThumbnails" + m_snapAlbum.get("id"), -1);
		boolean reverse = prefs.getBoolean("reverseSortThumbnails" + m_snapAlbum.get("id"), false);
		if (sort == -1) {
			sort = prefs.getInt("sortThumbnails", 2);
			reverse = prefs.getBoolean("reverseSortThumbnails", false);
		}

		if (sort == id) {
			int up = R.drawable.ic_arrowup;
			if (reverse)
				item.setImageResource(reverseIndicator(id) ? R.drawable.ic_arrowdown : up);
			else
				item.setImageResource(!reverseIndicator(id) ? R.drawable.ic_arrowdown : up);
		}
		else
			item.setImageResource(0);
	}

	/**
	 * Writes the effective sort's name and arrow into the header bar, resolving type and direction
	 * the same way as applySortIndicator. Type 2 is labelled "date created" in the fotoFolio build
	 * and "date updated" otherwise. Type 4 and any unlisted code fall to the filename label.
	 */
	public void fillSortHeader() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int SORT_TYPE = prefs.getInt("sortThumbnails" + m_snapAlbum.get("id"), -1);
		boolean SORT_REVERSE = prefs.getBoolean("reverseSortThumbnails" + m_snapAlbum.get("id"), false);
		if (SORT_TYPE == -1) {
			SORT_TYPE = prefs.getInt("sortThumbnails", 2);
			SORT_REVERSE = prefs.getBoolean("reverseSortThumbnails", false);
		}

		ImageView arrow = (ImageView)findViewById(R.id.sort_direction);
		TextView title = (TextView)findViewById(R.id.sort_title);

		switch (SORT_TYPE) {
		case 1:
			title.setText(R.string.date_taken);
			break;
		case 2:
			if (Constants.fotoFolio)
				title.setText(R.string.date_created);
			else
				title.setText(R.string.date_updated);
			break;
		case 3:
			title.setText(R.string.size);
			break;
		case 5:
			title.setText(R.string.type);
			break;
		default:
			title.setText(R.string.filename);
			break;
		}

		int up = R.drawable.ic_arrowup;
		if (SORT_REVERSE)
			arrow.setImageResource(reverseIndicator(SORT_TYPE) ? R.drawable.ic_arrowdown : up);
		else
			arrow.setImageResource(!reverseIndicator(SORT_TYPE) ? R.drawable.ic_arrowdown : up);

	}

	/**
	 * Wires the header's sort button to a bottom sheet and the layout button to a grid/list
	 * toggle, then fills the sort label and arrow. The layout button's icon shows the mode a tap
	 * switches to.
	 */
	public void initHeader() {
		findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

				final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
				final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnail_sort_bottomsheet, null);
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.menu_sort);
				((ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_sort);

				// The date-taken row is always hidden in this sheet, so it offers types 2, 4, 3
				// and 5. The fotoFolio build also hides filename and size.
				bottomLayout.findViewById(R.id.sort_datetaken).setVisibility(View.GONE);

				bottomLayout.findViewById(R.id.sort_datemodified).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(2, false);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified), 2);
				if (Constants.fotoFolio)
					((BottomSheetItem)bottomLayout.findViewById(R.id.sort_datemodified)).setText(getResources().getString(R.string.date_created));

				bottomLayout.findViewById(R.id.sort_filename).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(4, false);
						dialog.dismiss();
					}
				});
				if (Constants.fotoFolio)
					bottomLayout.findViewById(R.id.sort_filename).setVisibility(View.GONE);
				else
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filename), 4);

				bottomLayout.findViewById(R.id.sort_filesize).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(3, false);
						dialog.dismiss();
					}
				});
				if (Constants.fotoFolio)
					bottomLayout.findViewById(R.id.sort_filesize).setVisibility(View.GONE);
				else
					applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filesize), 3);

				bottomLayout.findViewById(R.id.sort_filetype).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sortSelected(5, false);
						dialog.dismiss();
					}
				});
				applySortIndicator((BottomSheetItem)bottomLayout.findViewById(R.id.sort_filetype), 5);

				// Resolves the effective type, with the per-album value first and then the global
				// default, and calls sortSelected with apply set. This promotes it to every album
				// without changing its direction.
				bottomLayout.findViewById(R.id.apply_sort).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int SORT_TYPE = prefs.getInt("sortThumbnails" + m_snapAlbum.get("id"), -1);
						if (SORT_TYPE == -1) {
							SORT_TYPE = prefs.getInt("sortThumbnails", 2);
						}
						sortSelected(SORT_TYPE, true);
						dialog.dismiss();
					}
				});

				dialog.setContentView(bottomLayout);
				// The sheet opens fully expanded, so every row is visible without dragging.
				dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
				dialog.setOnShowListener(new DialogInterface.OnShowListener(){

					@Override
					public void onShow(DialogInterface dialogInterface) {
						// Initial focus on the first row lets d-pad navigation start inside the
						// sheet.
						bottomLayout.findViewById(R.id.sort_datemodified).requestFocus();
					}
				});
				dialog.show();
			}
		});

		final ImageButton layout = (ImageButton)findViewById(R.id.layout_button);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// The preference is flipped and the images reloaded. The icon set afterwards
				// follows the old value, so after switching to list mode it shows the thumbnails
				// icon, matching the initial state set below.
				boolean alwaysList = prefs.getBoolean("alwaysList", false);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("alwaysList", !alwaysList);
				editor.apply();
				new GetImagesAsyncTask(ThumbnailActivity.this, false, false).execute();
				if (alwaysList)
					layout.setImageResource(R.drawable.ic_lists);
				else
					layout.setImageResource(R.drawable.ic_thumbnails);
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean alwaysList = prefs.getBoolean("alwaysList", false);
		if (alwaysList)
			layout.setImageResource(R.drawable.ic_thumbnails);
		else
			layout.setImageResource(R.drawable.ic_lists);

		fillSortHeader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both the "account" and "album" extras are needed. m_snapAlbum is dereferenced right
		// away, and Bravazo.getInstance is bound to the account.
		Intent intent = getIntent();
		Account account = (Account)intent.getSerializableExtra("account");
		m_snapAlbum = (SnapAlbum)intent.getSerializableExtra("album");
		m_bravazo = Bravazo.getInstance(this, account);
		// requestWindowFeature must run before super.onCreate and setContentView. The title bar is
		// dropped only on phones browsing a regular album or folder.
		if (!SDKHelper.isTablet() && !m_snapAlbum.isContact() && !m_snapAlbum.isGroup() && !m_snapAlbum.isSearch())
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The three getMaxThreads calls run before the activity is set up. Any Throwable from them
		// is swallowed, so creation continues regardless.
		try {
			ThumbBaseAsyncTask.getMaxThreads();
			GetAlbumImageAsyncTask.getMaxThreads();
			GetImageAsyncTask.getMaxThreads();
		}
		catch (Throwable e) {
		}

		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		// The title is chosen by album kind: a contact's username (left unchanged when null), a
		// group's name, the literal "Search", or the album's title.
		if (m_snapAlbum.isContact()) {
			String username = (String)m_snapAlbum.get("username");
			if (username != null)
				setTitle(username);
		}
		else if (m_snapAlbum.isGroup()) {
			setTitle((String)m_snapAlbum.get("name"));
		}
		else if (m_snapAlbum.isSearch()) {
			setTitle("Search");
		}
		else
			setTitle((String)m_snapAlbum.get("title"));

		// The transparent layout on M and later works with the inset handling in
		// onAttachedToWindow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			setContentView(R.layout.thumbnails_transparent);
		else
			setContentView(R.layout.thumbnails);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SDKHelper.homeUp(this);
		SDKHelper.enableOverflowMenu(this);

		// initHeader must run after setContentView and after m_snapAlbum is set, because it looks
		// up header views and per-album sort preferences.
		initHeader();

		Toolbar actionBar = (Toolbar)findViewById(R.id.actionbar);
		if (SDKHelper.isTV(this) || SDKHelper.isTablet(this)) {
			if (SDKHelper.isEnglish())
				actionBar.setTitleTextAppearance(this, R.style.TitleTextAppearance);
		}
		else {
			actionBar.setTitleMarginStart(0);
			actionBar.setContentInsetStartWithNavigation(4);
			actionBar.setContentInsetsAbsolute(4, 4);
			actionBar.setTitleTextAppearance(this, R.style.SmallTitleTextAppearance);
		}

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		// Captured before onAttachedToWindow or recalculateHeaderSizes move the spinner, so later
		// adjustments add to these originals.
		mSwipeStartOffset = mSwipeLayout.getProgressViewStartOffset();
		mSwipeEndOffset = mSwipeLayout.getProgressViewEndOffset();
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// Pull-to-refresh clears the image cache first, then refresh shows its own dialog
				// and starts a reload.
				m_bravazo.getImageCache().clear();
		  	  	refresh();
			}
			});

		final ImageButton button = (ImageButton)findViewById(R.id.uploadbutton);
		button.setImageResource(R.drawable.ic_add_black_24dp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An active multi-select session is ended before uploading, so the action mode
				// does not outlive the selection it was built for.
				if (isMultiselect()) {
					((ActionMode)m_actionMode).finish();
					disableMultiselect();
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				// The upload target is stored under keys suffixed with the current user, or with
				// no suffix when no user is set. Each account then remembers its own destination.
				// commit writes the values before the uploader starts.
				String currentUser = prefs.getString("currentUser", null);
				if (currentUser == null)
					currentUser = "";
				editor.putString("UploadGallery" + currentUser, (String)m_snapAlbum.get("id"));
				editor.putString("UploadGalleryTitle" + currentUser, (String)m_snapAlbum.get("title"));
				editor.commit();
				Intent intent = new Intent(ThumbnailActivity.this, UploaderActivity.class);
				intent.putExtra("pickPhotos", true);
				// Request 204 makes onActivityResult refresh whatever the result code.
				startActivityForResult(intent, 204);
			}
		});
		// Uploading is hidden when disabled by the flag, on TV, for other users' albums, for
		// shared albums and for the root photo collection. disableMultiselect repeats this test
		// when it brings the button back.
		if (!Constants.ALLOW_UPLOADS || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.get("shared") != null || m_snapAlbum.isRootPhotos())
			button.setVisibility(View.GONE);

		String loading = getResources().getString(R.string.app_name);
		String loadphotos = getResources().getString(R.string.loading);
		if (mProgressTimer != null)
			mProgressTimer.cancel();
		// The Timer runs its task on a background thread, so showing the dialog is posted to the
		// UI thread.
		mProgressTimer = new Timer("progresstimer");
		// only show the progress dialog if loading takes longer than half a second
		mProgressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						synchronized(mProgressLock) {
							// Still non-null means neither populate nor stopProgress has run yet.
							// The dialog is shown and the field cleared in one locked step, so a
							// later cancel cannot race with it.
							if (mProgressTimer != null) {
								m_progressDialog = MyProgressDialog.show(ThumbnailActivity.this, loading, loadphotos, true, false);
								mProgressTimer = null;
							}
						}
					}
				});
			}
		}, 500);

		m_isHidden = prefs.getBoolean("honorHidden", true);

		readRatings();
		// Filters are restored only across a configuration change, and only when one was active,
		// because onRetainCustomNonConfigurationInstance returns LastConfiguration only then. The
		// star icon is not updated here.
		LastConfiguration lastConfiguration = (LastConfiguration)getLastCustomNonConfigurationInstance();
		if (lastConfiguration != null) {
			m_ratingFilter = lastConfiguration.m_ratingFilter;
			m_tagFilter = lastConfiguration.m_tagFilter;
		}

		final Button searchButton = (Button)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens a new instance of this activity over a synthetic album whose id and path
				// are "SEARCH" plus the URL-encoded query. For example, "red car" becomes
				// "SEARCHred%20car".
				String search = m_searchField.getText().toString();
				SnapAlbum album = new SnapAlbum();
				album.put("search", true);
				album.put("id", "SEARCH" + Uri.encode(search));
				album.put("path", "SEARCH" + Uri.encode(search));
				Intent intent = new Intent();
				intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
				intent.putExtra("account", m_bravazo.getAccount());
				intent.putExtra("album", album);
				startActivityForResult(intent, 202);
			}
		});
		m_searchField = (EditText)findViewById(R.id.searchField);
		m_searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Filters as the user types, but only when the current adapter is a
				// ListItemAdapter or SharedImageAdapter. Other adapters are left as they are.
				if (m_gridView != null) {
					String search = editable.toString();
					if (m_gridView.getAdapter() instanceof ListItemAdapter)
						((ListItemAdapter)m_gridView.getAdapter()).filter(search);
					else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
						((SharedImageAdapter) m_gridView.getAdapter()).filter(search);
				}
			}
		});
		m_searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int action, KeyEvent arg2) {
				// Acts only on the keyboard's search action with non-blank text. Returning false
				// otherwise lets the field handle the key normally.
				if (m_searchField.getText().toString().trim().equals("") || action != EditorInfo.IME_ACTION_SEARCH) {
					return false;
				}
				searchButton.callOnClick();
				// With the search bar visible, onSearch closes it. It resets the rating filter,
				// clears the field and restores the sort header before the result screen appears.
				onSearch();
				if (m_gridView != null) {
					m_searchField.setText("");
					if (m_gridView.getAdapter() instanceof ListItemAdapter)
						((ListItemAdapter)m_gridView.getAdapter()).filter("");
					else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
						((SharedImageAdapter) m_gridView.getAdapter()).filter("");
				}
				return true;
			}
		});

		final ImageButton clearsearchButton = (ImageButton)findViewById(R.id.clearsearch);
		clearsearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (m_gridView != null) {
					m_searchField.setText("");
					if (m_gridView.getAdapter() instanceof ListItemAdapter)
						((ListItemAdapter) m_gridView.getAdapter()).filter("");
					else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
						((SharedImageAdapter) m_gridView.getAdapter()).filter("");
				}
			}
		});
		// Any focus change on the clear button hides the soft keyboard, so d-pad navigation away
		// from the field does not leave it open.
		clearsearchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				InputMethodManager inputManager =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null)
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		final ImageButton ratingFilterButton = (ImageButton)findViewById(R.id.ratingFilter);
		ratingFilterButton.setVisibility(View.VISIBLE);
		ratingFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The star button goes through the same handler as the menu, so both open the
				// rating dialog in the same way.
				handleOptionSelected(R.id.filter);
			}
		});
		if (!SDKHelper.isTV(this))
			clearsearchButton.setBackgroundDrawable(null);

		// The keyboard stays hidden at start even though the search field is in the layout.
		// onSearch shows it explicitly.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Starts the first image load. onResume reloads only once the grid already has an adapter,
		// so this call covers the first display.
		new GetImagesAsyncTask(this, false, false).execute();

	}

	/**
	 * Sets the grid's column width and count from the full display width minus the calibration
	 * padding on both sides, and returns the cell size. Each layout divides the width, less 2 px
	 * gaps, by a column count. Examples: a portrait phone 1080 px wide gives (1080-4)/3 = 358 and
	 * 3 columns. A TV 1920 px wide gives (1920-12)/7 = 272 and 7 columns. Integer division rounds
	 * down, so the columns never overflow the width.
	 */
	private int applyThumbnailSize() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// In multi-window mode the window can resize without a configuration pass through
			// onAttachedToWindow, so the inset layout is redone 100 ms later.
			if (isInMultiWindowMode()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						onAttachedToWindow();
					}
				}, 100);
			}
		}
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// calibrate is the padding onResume applies to each side of the main layout, so it is
		// subtracted twice.
		int width = metrics.widthPixels - (2 *prefs.getInt("calibrate", 0));
		int space = 2;
		int size = 180;
		// cell size is the width minus the gaps between columns, divided by the column count
		if (SDKHelper.isTV(this)) {
			size = (width - (6 * space)) / 7;
		}
		else if (SDKHelper.isTablet(this)) {
			if (metrics.widthPixels > metrics.heightPixels) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					size = (width - (3 * space)) / 4;
				}
				else {
					// On a landscape tablet, 7 columns are used only when more than 7 default 180
					// px cells fit, otherwise 6. For 2560 px, 2548/180 = 14, so the size is 2548/7
					// = 364. For 1280 px, 1268/180 = 7, which is not more than 7, so the size is
					// (1280-10)/6 = 211.
					int available = width - (6 * space);
					if (available / size > 7) {
						size = available / 7;
					} else {
						size = (width - (5 * space)) / 6;
					}
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
					size = (width - (2 * space)) / 3;
				}
				else {
					// Portrait tablets choose between 5 and 4 columns the same way. 1600 px gives
					// 1592/180 = 8, so the size is 318. 800 px gives 792/180 = 4, so the size is
					// (800-6)/4 = 198.
					int available = width - (4 * space);
					if (available / size > 5) {
						size = available / 5;
					} else {
						size = (width - (3 * space)) / 4;
					}
				}
			}
		}
		else if (metrics.widthPixels > metrics.heightPixels) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
				size = (width - (2 * space)) / 3;
			}
			else {
				size = (width - (4 * space)) / 5;
			}
		}
		else {
			size = (width - (2 * space)) / 3;
		}

		// The column count is recomputed from the cell size rather than reused. With NO_STRETCH, a
		// landscape phone at 2340 px gets size 466 and 2340/466 = 5 columns.
		int columns = width / size;
		m_gridView.setHorizontalSpacing(space);
		m_gridView.setVerticalSpacing(space);
		m_gridView.setColumnWidth(size);
		m_gridView.setNumColumns(columns);
		m_gridView.setStretchMode(GridView.NO_STRETCH);
		m_gridView.setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(m_gridView, getResources().getColor(R.color.accent));
		return size;
	}

	/**
	 * Builds the grid from an image list. It cancels a still-pending loading dialog and picks a
	 * one-column list adapter or a thumbnail adapter from "alwaysList". It registers the context
	 * menu and item taps, restores the scroll position and shows the empty-album dialog when there
	 * is nothing to show. It reruns on configuration changes and list-mode switches with the
	 * images already held by the adapter.
	 */
	public void populate(List<SnapImage> images) {
		int size = 320;
		synchronized(mProgressLock) {
			try {
				// Cancelling here keeps the delayed dialog from ever appearing when data arrives
				// within 500 ms. A dialog already on screen is left for stopProgress to dismiss.
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			}
			catch (Throwable e) { }
		}
		m_gridView = (GridView)findViewById(R.id.grid);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean alwaysList = prefs.getBoolean("alwaysList", false);
		if (alwaysList) {
			m_gridView.setVerticalSpacing(2);
			m_gridView.setNumColumns(1);
            m_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		}
		else
			size = applyThumbnailSize();

		if (alwaysList) {
			SnapImage[] result = new SnapImage[images.size()];
			images.toArray(result);
			// List mode marks the activity as a list. Slideshow then always goes through
			// StartSlideshowTask, and onActivityResult compares this flag with the preference.
			setIsList(true);
			m_gridView.setAdapter(new ListItemAdapter(this, m_bravazo, m_snapAlbum, result));
		}
		else
			m_gridView.setAdapter(new ThumbnailListAdapter(this, m_bravazo, m_snapAlbum, images, size));
		registerForContextMenu(m_gridView);
		// The options menu depends on multi-select and adapter state, so it is rebuilt after each
		// population.
		SDKHelper.invalidateOptionsMenu(this);
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multi-select, a tap toggles that position. Only the tapped cell's check mark
				// is refreshed, and the action mode is invalidated so its title and actions follow
				// the new selection count.
				if (isMultiselect()) {
					setSelected(position, !isSelected(position));
					updateView(position);
					SDKHelper.invalidateActionMode(m_actionMode);
				}
				else {
					SnapImage image = (SnapImage) m_gridView.getAdapter().getItem(position);
					// Folder items open a nested instance of this activity on an album built from
					// the item's fields. Other items open GalleryActivity at the tapped position
					// with the current rating and tag filters. Both use request 202 and, where the
					// platform allows, an animation from the tapped cell.
					if (image != null && "folder".equals(image.get("type"))) {
						SnapAlbum album = new SnapAlbum();
						album.put("id", image.get("id"));
						album.put("title", image.get("name"));
						album.put("modifiedDate", image.get("modifiedDate"));
						album.put("shared", image.get("shared"));
						album.put("folder", true);

						Intent intent = new Intent();
						intent.setClass(ThumbnailActivity.this, ThumbnailActivity.class);
						intent.putExtra("album", album);
						intent.putExtra("account", m_bravazo.getAccount());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							ActivityOptions activityOptions = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getWidth(), view.getHeight());
							startActivityFromChild(ThumbnailActivity.this, intent, 202, activityOptions.toBundle());
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
							startActivityFromChild(ThumbnailActivity.this, intent, 202, activityOptions.toBundle());
						}
						else {
							startActivityForResult(intent, 202);
						}
					}
					else {
						Intent intent = new Intent();
						intent.setClass(ThumbnailActivity.this, GalleryActivity.class);
						intent.putExtra("account", getBravazo().getAccount());
						intent.putExtra("album", getSmugAlbum());
						intent.putExtra("selection", position);
						intent.putExtra("filter", getRatingFilter());
						intent.putExtra("tagFilter", getTagFilter());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
							startActivityFromChild(ThumbnailActivity.this, intent, 202, activityOptions.toBundle());
						} else {
							startActivityForResult(intent, 202);
						}
					}

				}
			}
		});
		// onPause writes the first visible position into this activity's own intent, so a rebuilt
		// grid returns to it. Position 0 is skipped because it is already the default.
		int selection = getIntent().getIntExtra("selection", 0);
		if (selection > 0)
			m_gridView.setSelection(selection);
		checkDialog();
	}

	/**
	 * Updates one cell's check mark without a full adapter refresh. The child index is the
	 * position minus the first visible position, so position 25 with 20 first visible uses child
	 * 5. Off-screen cells give null and are skipped, and their state is drawn from m_selectMap
	 * when they are rebound. The chain is the cell's tag, an ImageView, whose tag holds the
	 * ViewHolder.
	 */
	private void updateView(int position) {
		GridView grid = (GridView)findViewById(R.id.grid);
		int wanted = position - grid.getFirstVisiblePosition();
		View view = grid.getChildAt(wanted);
		if (view != null && view.getTag() != null) {
			if (isSelected(position)) {
				((ViewHolder) (((ImageView) view.getTag()).getTag())).m_checkBox.setImageResource(R.drawable.ic_checkmark);
				((ViewHolder) (((ImageView) view.getTag()).getTag())).m_checkBox.setVisibility(View.VISIBLE);
			}
			else {
				((ViewHolder) (((ImageView) view.getTag()).getTag())).m_checkBox.setImageDrawable(null);
				((ViewHolder) (((ImageView) view.getTag()).getTag())).m_checkBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs only when the grid exists and has zero items. The message depends on the album kind,
	 * checked in this order: contact, search, "CONTACTS", "INTERESTINGNESS", then any other album.
	 * OK finishes the activity, and most variants also offer Refresh.
	 */
	public void checkDialog() {
		if (m_gridView != null && m_gridView.getCount() == 0) {
			if (m_snapAlbum.isContact()) {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
						.content("This contact does not have any public photos.")
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						})
						.negativeText(R.string.menu_refresh)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								refresh();
							}
						})
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			} else if (m_snapAlbum.isSearch()) {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
						.content(R.string.search_empty)
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						})
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else if ("CONTACTS".equals(m_snapAlbum.get("id"))) {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
						.content("There are no recent photos from contacts.")
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						})
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else if ("INTERESTINGNESS".equals(m_snapAlbum.get("id"))) {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
						.content("You have no files shared with you.")
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						})
						.negativeText(R.string.menu_refresh)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								refresh();
							}
						})
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else {
				String text = getString(R.string.photosempty);


				MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
						.title(R.string.app_name)
						.content(text)
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						})
						.negativeText(R.string.menu_refresh)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								refresh();
							}
						});
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Deleting the empty album is offered only when the "readonly" preference is off.
				// The delete call covers the whole album by its id and then sets m_exit.
				if (!prefs.getBoolean("readonly", false))
					builder = builder
							.neutralText(R.string.menu_delete)
							.onNeutral(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String)m_snapAlbum.get("id"));
									m_exit = true;
								}
							});

				// m_exit is read while the dialog is being built, so the delete callback does not
				// affect the dialog already shown. It takes effect on the next empty result, which
				// then finishes with RESULT_CREATED.
				if (m_exit) {
					setResult(Constants.RESULT_CREATED);
					finish();
				}
				else {
					MaterialDialog dialog = builder.build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
				}
			}
		}
	}

	public GridView getGridView() {
		return m_gridView;
	}

	public Bravazo getBravazo() {
		return m_bravazo;
	}

	public SnapAlbum getSmugAlbum() {
		return m_snapAlbum;
	}

	/**
	 * Back first closes an open search bar. The backonly flag keeps onSearch from opening the bar
	 * when it is already closed.
	 */
	@Override
	public void onBackPressed() {
		View layout = findViewById(R.id.search_layout);
		if (layout.getVisibility() == View.VISIBLE)
			onSearch(true);
		else
			super.onBackPressed();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	private void onSearch() {
		onSearch(false);
	}

	/**
	 * Toggles between the search bar and the sort header. Closing resets the rating filter to 0,
	 * clears the text filter and hides the keyboard. Opening hides the sort header and focuses the
	 * field. Either way, the header padding is recalculated after the next layout, once the new
	 * bar's height is measured. With backonly set, a closed bar stays closed.
	 */
	private void onSearch(boolean backonly) {
		final View layout = findViewById(R.id.search_layout);
		final View header = findViewById(R.id.sort_layout);
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);

			if (m_gridView != null) {
				// Only the rating value and the star icon are reset here. No reload is started.
				resetRatingFilter();
				m_searchField.setText("");
				if (m_gridView.getAdapter() instanceof ListItemAdapter)
					((ListItemAdapter) m_gridView.getAdapter()).filter("");
				else if (m_gridView.getAdapter() instanceof SharedImageAdapter)
					((SharedImageAdapter) m_gridView.getAdapter()).filter("");
			}

			hideKeyboard();
			header.setVisibility(View.VISIBLE);
			final ViewTreeObserver headerObserver = header.getViewTreeObserver();
			if (headerObserver.isAlive()) {
				headerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		} else if (!backonly) {
			header.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			findViewById(R.id.searchField).requestFocus();
			showKeyboard(m_searchField);
			final ViewTreeObserver layoutObserver = layout.getViewTreeObserver();
			if (layoutObserver.isAlive()) {
				layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						recalculateHeaderSizes();
					}
				});
			}
		}
	}

	/**
	 * Cancels the pending timer under the lock, so the delayed dialog cannot appear afterwards. It
	 * then dismisses any registered progress dialog. The swipe spinner is stopped only in that
	 * branch, when a dialog was registered.
	 */
	@Override
	public void stopProgress() {
		synchronized(mProgressLock) {
			try {
				if (mProgressTimer != null) {
					mProgressTimer.cancel();
					mProgressTimer = null;
				}
			}
			catch (Throwable e) { }
		}
		if (m_progressDialog != null) {
			try {
				mSwipeLayout.setRefreshing(false);
				m_progressDialog.dismiss();
			}
			catch (Exception e) {
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog dialog) {
		// Lets tasks and helpers register the dialog they showed, so stopProgress or onPause can
		// dismiss it.
		m_progressDialog = dialog;
	}

	/**
	 * Saves the first visible position into the intent for populate to restore, cancels the
	 * adapter's pending work and releases the media scanner. It calls Prefetcher.restart with
	 * "album" before the framework pause.
	 */
	@Override
	protected void onPause() {
		stopProgress();
		GridView grid = (GridView)findViewById(R.id.grid);
		if (grid != null) {
			int sel = grid.getFirstVisiblePosition();
			getIntent().putExtra("selection", sel);
			if (grid.getAdapter() != null) {
				if (grid.getAdapter() instanceof ListItemAdapter)
					((ListItemAdapter)grid.getAdapter()).cancel();
				else
					((ThumbnailListAdapter) grid.getAdapter()).cancel();
			}
		}
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		Prefetcher.restart(this, "album");
		super.onPause();
	}

	/**
	 * Rebuilds the grid with the images the current adapter already holds, so the column
	 * arithmetic reruns for the new width. The inset layout is redone 100 ms later, once the
	 * window has its new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (m_gridView != null) {
			List<SnapImage> images = null;
			if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
				images = ((ThumbnailListAdapter)m_gridView.getAdapter()).getImages();
			else if (m_gridView.getAdapter() instanceof ListItemAdapter)
				images = Arrays.asList(((ListItemAdapter)m_gridView.getAdapter()).getImages());
			if (images != null)
				populate(images);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onAttachedToWindow();
				}
			}, 100);
		}
	}

	/**
	 * Ratings are re-read because a child screen may have changed them. The reload runs only once
	 * a grid adapter exists, so the first load stays with onCreate. The swipe gesture and
	 * calibration padding follow the current preferences, and the padding matches what
	 * applyThumbnailSize subtracts.
	 */
	@Override
	protected void onResume() {
		readRatings();
		if (m_gridView != null && m_gridView.getAdapter() != null) {
			new GetImagesAsyncTask(this, false, true).execute();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));
		View layout = findViewById(R.id.mainLayout);
		if (layout != null) {
			int caliberate = prefs.getInt("calibrate", 0);
			layout.setPadding(caliberate, caliberate, caliberate, caliberate);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (m_scanner != null) {
			m_scanner.disconnect();
			m_scanner = null;
		}
		super.onDestroy();
	}

	/**
	 * A LastConfiguration is retained only when a rating or tag filter is active. Otherwise the
	 * superclass value is returned and onCreate keeps the defaults.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (m_ratingFilter > 0 || m_tagFilter.length() > 0) {
			LastConfiguration lastConfiguration = new LastConfiguration();
			lastConfiguration.m_ratingFilter = m_ratingFilter;
			lastConfiguration.m_tagFilter = m_tagFilter;
			return lastConfiguration;
		}
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// m_position is updated only when the menu came from an adapter item. Otherwise the last
		// stored position is reused, and every case below reads the item at m_position.
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
			m_position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case R.id.copy:
			SnapImage image1 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			List<SnapImage> images1 = new ArrayList<SnapImage>();
			images1.add(image1);
			ImageContextMenu.copy(this, this.m_bravazo, m_snapAlbum, images1);
			return (true);
		case R.id.delete:
			SnapImage image2 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			ImageContextMenu.delete(this, this.m_bravazo, false, (String)image2.get("id"), "folder".equals(image2.get("type")));
			return (true);
		case R.id.details:
			SnapImage image3 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			m_progressDialog = ImageContextMenu.showImageInfo(this, this.m_bravazo, m_snapAlbum, image3);
			return (true);
		// Hiding sets "a" + item id and the global "hideAlbums" flag, then reloads so the hidden
		// folder drops out.
		case R.id.hide:
			SnapImage image4 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			SharedPreferences prefs4 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumID4 = (String)image4.get("id");
			SharedPreferences.Editor editor4 = prefs4.edit();
			editor4.putBoolean("a"+albumID4, true);
			editor4.putBoolean("hideAlbums", true);
			SDKHelper.commit(editor4);
			new GetImagesAsyncTask(this, false, true).execute();
			return (true);
		case R.id.move:
			SnapImage image5 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			List<SnapImage> images5 = new ArrayList<SnapImage>();
			images5.add(image5);
			ImageContextMenu.move(this, this.m_bravazo, m_snapAlbum, images5);
			return (true);
		case R.id.save:
			SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			// Folders need a confirmation before a bulk download. The description has "/" replaced
			// by spaces, so it forms a single directory name, and "Trips/Beach" becomes "Trips
			// Beach".
			if ("folder".equals(image.get("type"))) {
				String title = (String)image.get("description");
				title = title.replace("/", " ");
				File directory = new File(SDKHelper.getDownloadDirectory(this), title);
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.menu_savelocally)
						.content("This folder's original photos will be downloaded to " + directory.getAbsolutePath() + "/.\n\nThis could take some time and use some battery. Are you sure you want to do this?")
						.positiveText(R.string.dialog_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								onSave();
							}
						})
						.negativeText(R.string.dialog_no)
						.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else
				onSave();
			return (true);
		case R.id.sendurl:
			SnapImage image6 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			m_progressDialog = ImageContextMenu.sendImageURL(this, this.m_bravazo, m_snapAlbum, image6);
			return (true);
		case R.id.send:
			SnapImage image7 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			m_progressDialog = ImageContextMenu.sendImage(this, this.m_bravazo, m_snapAlbum, image7);
			return (true);
		case R.id.showmap:
			SnapImage[] images8 = new SnapImage[1];
			images8[0] = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			Intent intent8 = new Intent(this, GoogleMapActivity.class);
			intent8.putExtra("image", images8);
			intent8.putExtra("album", m_snapAlbum);
			intent8.putExtra("account", m_bravazo.getAccount());
			startActivity(intent8);
			return (true);
		case R.id.wallpaper:
			onSetWallpaper();
			return (true);
		case R.id.unhide:
			SnapImage image9 = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
					m_position);
			SharedPreferences prefs9 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumID9 = (String)image9.get("id");
			SharedPreferences.Editor editor9 = prefs9.edit();
			editor9.putBoolean("a"+albumID9, false);
			SDKHelper.commit(editor9);
			new GetImagesAsyncTask(this, false, true).execute();
			return (true);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 map to single save, wallpaper and album save. A denial or an empty
		// result array does nothing.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onSavePermission();
			}
		}

		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onSetWallpaperPermission();
			}
		}

		if (requestCode == 3) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onSaveAlbumPermission();
			}
		}
	}

	/**
	 * With the permission already granted the wallpaper is set at once. Otherwise it waits for
	 * onRequestPermissionsResult with code 2, which reuses m_position.
	 */
	public void onSetWallpaper() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SET_WALLPAPER)
				== PackageManager.PERMISSION_GRANTED) {
			// Some permissions have been granted
			onSetWallpaperPermission();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_WALLPAPER}, 2);
		}
	}

	public void onSetWallpaperPermission() {
		SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(
				m_position);
		m_progressDialog = WallpaperManager.setWallpaper(this, this.m_bravazo, m_snapAlbum, image);
	}

	/**
	 * On Q and later the storage permission check is skipped and the save proceeds directly.
	 * Before Q, the save waits for the result with code 1.
	 */
	public void onSave() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Some permissions have been granted
			onSavePermission();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	/**
	 * Folders are downloaded by SaveAlbumAsyncTask into a directory named after the app inside the
	 * download directory. Cancelling its dialog cancels the task with interruption. Single images
	 * go through ImageContextMenu.saveImage.
	 */
	public void onSavePermission() {
		SnapImage image = (SnapImage) ((GridView) findViewById(R.id.grid)).getAdapter().getItem(m_position);
		if ("folder".equals(image.get("type"))) {
			String space = this.getResources().getString(R.string.app_name);
			String text = this.getResources().getString(R.string.savingtext);
			m_progressDialog = MyProgressDialog.show(this, space, text, true, true);
			File filedir = new File(SDKHelper.getDownloadDirectory(this), space);
			final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), image, filedir, m_progressDialog);
			task.execute();
			m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
		} else
			m_progressDialog = ImageContextMenu.saveImage(this, this.m_bravazo, m_snapAlbum, image);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		try {
			// The cast-enabled menu is used only when Play Services report success, the
			// AMAZON_DEVICE flag is off and the device is not a TV. Any Throwable while inflating
			// or creating the cast button falls back to the plain menu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && !SDKHelper.isTV(this)) {
				inflater.inflate(R.menu.thumbnailsmenu, menu);
				createCastButton(menu);
			}
			else {
				inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
			}
		}
		catch (Throwable e) {
			Bravazo.log("error creating cast containing menu", e);
			inflater.inflate(R.menu.thumbnailsmenu_noncast, menu);
		}


		// On these devices search, slideshow and refresh are always shown in the toolbar with
		// text. Each title gets a leading space to separate it from the icon.
		if (Constants.AMAZON_DEVICE || SDKHelper.isTV(this) || SDKHelper.isTablet(this)) {
			MenuItem search = menu.findItem(R.id.search);
			search.setTitle(" " + search.getTitle());
			search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			MenuItem slideshow = menu.findItem(R.id.slideshow);
			slideshow.setTitle(" " + slideshow.getTitle());
			slideshow.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			MenuItem refresh = menu.findItem(R.id.refresh);
			refresh.setTitle(" " + refresh.getTitle());
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// visible and enabled carry from one item to the next in menu order. Each item takes the
		// values set by the most recent selectAll or moveMultiple item at or before it. Items
		// before the first of those are hidden and enabled. moveMultiple is disabled while nothing
		// is selected.
		int size = menu.size();
		boolean visible = false;
		boolean enabled = true;
		for (int i = 0; i < size; i++) {
			MenuItem mitem = menu.getItem(i);
			if (mitem.getItemId() == R.id.selectAll) {
				visible = isMultiselect();
				if (m_selectAll)
					mitem.setTitle(R.string.menu_selectall);
				else
					mitem.setTitle(R.string.menu_deselectall);
				enabled = true;
			}
			else if			(mitem.getItemId() == R.id.moveMultiple) {
				visible = isMultiselect();
				if (getSelection().size() <= 0)
					enabled = false;
				else
					enabled = true;
			}
			mitem.setVisible(visible);
			// The cancel item's enabled state is never changed here, so it stays usable whenever
			// it is visible.
			if (mitem.getItemId() != R.id.cancel)
				mitem.setEnabled(enabled);
		}

		// Outside multi-select, the four main actions are forced visible whatever the loop decided
		// for them.
		if (!isMultiselect()) {
			menu.findItem(R.id.overflow).setVisible(true);
			menu.findItem(R.id.search).setVisible(true);
			menu.findItem(R.id.slideshow).setVisible(true);
			menu.findItem(R.id.refresh).setVisible(true);
		}

		prepareCastButton(menu);

		if (Constants.fotoFolio) {
			if (Constants.AMAZON) {
				if (SDKHelper.isTV(this)) {
					menu.findItem(R.id.search).setVisible(false);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (m_gridView == null)
			return true;

		return handleOptionSelected(item.getItemId());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // The menu key is routed straight to onKeyDown and onKeyUp, so it opens this screen's
	    // bottom sheet instead of the default overflow menu.
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    boolean down = action == KeyEvent.ACTION_DOWN;
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        if (down) {
	            return onKeyDown(keyCode, event);
	        } else {
	            return onKeyUp(keyCode, event);
	        }
	    }
	    return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
	        handleOptionSelected(R.id.overflow);
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared handler for toolbar items, bottom-sheet rows, the menu key and the star button. It
	 * returns false for unknown ids, so onOptionsItemSelected reports them as unhandled.
	 */
	public boolean handleOptionSelected(int id) {
		switch (id) {
		case R.id.selectAll:
			if (m_selectAll) {
				m_selectAll = false;
				selectAll(true);
			}
			else {
				m_selectAll = true;
				selectAll(false);
			}
			return (true);
		case R.id.shareMultiple:
			// The multi-item actions read the selection first. disableMultiselect then clears the
			// map and ends the session.
			shareMultiple();
			disableMultiselect();
			return (true);
		case R.id.moveMultiple:
			moveMultiple();
			disableMultiselect();
			return (true);
		case R.id.copyMultiple:
			copyMultiple();
			disableMultiselect();
			return (true);
		case R.id.deleteMultiple:
			deleteMultiple();
			disableMultiselect();
			return (true);
		case R.id.newalbum:
			Intent intent = new Intent(this, CreateAlbumActivity.class);
			intent.putExtra("account", m_bravazo.getAccount());
			intent.putExtra("basePath", (String)m_snapAlbum.get("id"));
			intent.putExtra("baseTitle", (String)m_snapAlbum.get("title"));
			intent.putExtra("album", m_snapAlbum);
			startActivityForResult(intent, 204);
			return (true);
		case R.id.refresh:
			refresh();
			return (true);
		case R.id.sort:
			showSort();
			return (true);
		case R.id.settings:
			Intent intent2 = new Intent(this, SettingsActivity.class);
			intent2.putExtra("account", this.m_bravazo.getAccount());
			startActivityForResult(intent2, 202);
			return (true);
		// Unhiding or hiding the current album only writes its flag and sets RESULT_LIGHT_REFRESH
		// for the caller. This screen does not reload.
		case R.id.unhide:
			SharedPreferences prefs21 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumID21 = (String)m_snapAlbum.get("id");
			SharedPreferences.Editor editor21 = prefs21.edit();
			editor21.putBoolean("a"+albumID21, false);
			SDKHelper.commit(editor21);
			setResult(Constants.RESULT_LIGHT_REFRESH);
			return (true);
		case R.id.hide:
			SharedPreferences prefs22 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String albumID22 = (String)m_snapAlbum.get("id");
			SharedPreferences.Editor editor22 = prefs22.edit();
			editor22.putBoolean("a"+albumID22, true);
			editor22.putBoolean("hideAlbums", true);
			SDKHelper.commit(editor22);
			setResult(Constants.RESULT_LIGHT_REFRESH);
			return (true);
		case R.id.slideshow:
			// In grid mode, the adapter is scanned for any folder item. With folders present, or
			// in list mode, StartSlideshowTask builds the slideshow for this album behind a
			// cancelable dialog. Otherwise GalleryActivity starts in slideshow mode with the
			// current filters.
			if (!isList()) {
				BaseAdapter adapter = (BaseAdapter) ((GridView) findViewById(R.id.grid)).getAdapter();
				int size = adapter.getCount();
				boolean hasFolders = false;
				for (int i = 0; i < size; ++i) {
					SnapImage image = (SnapImage) adapter.getItem(i);
					if ("folder".equals(image.get("type"))) {
						hasFolders = true;
						break;
					}
				}

				if (hasFolders) {
					m_progressDialog = MyProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.buildingslideshow), true, true);
					List<SnapAlbum> destinations = new ArrayList<SnapAlbum>();
					destinations.add(getSmugAlbum());
					StartSlideshowTask task = new StartSlideshowTask(this, getBravazo(), destinations);
					task.execute();
				} else {
					Intent intent3 = new Intent();
					intent3.setClass(ThumbnailActivity.this, GalleryActivity.class);
					intent3.putExtra("account", getBravazo().getAccount());
					intent3.putExtra("album", getSmugAlbum());
					intent3.putExtra("slideshow", true);
					intent3.putExtra("filter", getRatingFilter());
					intent3.putExtra("tagFilter", getTagFilter());
					startActivityForResult(intent3, 202);
				}
			}
			else {
				m_progressDialog = MyProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.buildingslideshow), true, true);
				List<SnapAlbum> destinations = new ArrayList<SnapAlbum>();
				destinations.add(getSmugAlbum());
				StartSlideshowTask task = new StartSlideshowTask(this, getBravazo(), destinations);
				task.execute();
			}
			return (true);
		case R.id.selectMultiple:
			// Selection state is reset before the action mode starts, so the action mode's first
			// menu sees an empty selection.
			enableMultiselect();
			m_actionMode = SDKHelper.startActionMode(this);
			return (true);
		case R.id.filter:
			showRatingFilter();
			return (true);
		case R.id.search:
			onSearch();
			return (true);
		case R.id.overflow:
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			final BottomSheetDialog dialog = new BottomSheetDialog(ThumbnailActivity.this, R.style.BottomSheetDialog);
			final View bottomLayout = getLayoutInflater().inflate(R.layout.thumbnails_bottomsheet, null);
			// The header and its icon appear only when the album has a title. The icon is cleared
			// before GetAlbumImageAsyncTask loads it into the view, and failures are logged.
			String title = (String)m_snapAlbum.get("title");
			if (title != null) {
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
				((TextView)bottomLayout.findViewById(R.id.bottom_sheet_header_title)).setText(title);
				ImageView headerIcon = (ImageView)bottomLayout.findViewById(R.id.bottom_sheet_header_icon);
				headerIcon.setImageBitmap(null);
				try {
					new GetAlbumImageAsyncTask(this, m_bravazo, headerIcon, m_snapAlbum).execute();
				}
				catch (Throwable e){
					Bravazo.log("", e);
				}
			}
			else
				bottomLayout.findViewById(R.id.bottom_sheet_header).setVisibility(View.GONE);

			bottomLayout.findViewById(R.id.action_sendlogs).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleOptionSelected(R.id.sendLogs);
					dialog.dismiss();
				}
			});
			if (!Constants.DEBUG_EMAIL)
				bottomLayout.findViewById(R.id.action_sendlogs).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_multiselect).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleOptionSelected(R.id.selectMultiple);
					dialog.dismiss();
				}
			});
			// Multi-select is not offered on TV, for other users' albums, contacts or search
			// results.
			if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.isContact() || m_snapAlbum.isSearch())
				bottomLayout.findViewById(R.id.action_multiselect).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_new_folder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleOptionSelected(R.id.newalbum);
					dialog.dismiss();
				}
			});
			// New-folder and delete share these conditions: not in the fotoFolio build, not
			// read-only, not on TV, not another user's album and not the root photo collection.
			if (Constants.fotoFolio || prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
				bottomLayout.findViewById(R.id.action_new_folder).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_export).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					String title = (String)m_snapAlbum.get("title");
					if (title == null)
						title = getTitle() != null ? getTitle().toString() : "";
					title = title.replace("/", " ");
					File directory = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), title);
					// On Q and later the message names the DCIM directory, and before Q it names
					// the full download path built from the title.
					String message = getString(R.string.albumdownload, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_DCIM : directory.getAbsolutePath()) ;
					MaterialDialog dialog = new MaterialDialog.Builder(ThumbnailActivity.this)
							.title(R.string.menu_savelocally)
							.content(message)
							.positiveText(R.string.dialog_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									onSaveAlbum();
								}
							})
							.negativeText(R.string.dialog_no)
							.build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
				}
			});
			if (SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum))
				bottomLayout.findViewById(R.id.action_export).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_hideshow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					String id = (String)m_snapAlbum.get("id");
					// The current hidden flag is read when clicked, not when the sheet was built,
					// so the action always flips the stored state.
					boolean hiddenNow = prefs.getBoolean("a"+id, false);
					if (hiddenNow)
						handleOptionSelected(R.id.unhide);
					else
						handleOptionSelected(R.id.hide);
					dialog.dismiss();
				}
			});
			String albumId = (String)m_snapAlbum.get("id");
			boolean hidden = prefs.getBoolean("a"+albumId, false);
			((BottomSheetItem)bottomLayout.findViewById(R.id.action_hideshow)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					bottomLayout.findViewById(R.id.action_hideshow).callOnClick();
				}
			}, hidden);
			bottomLayout.findViewById(R.id.action_offline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					String albumID = (String)m_snapAlbum.get("id");
					// Albums count as synced unless "sync" + id was set to false, so the first
					// toggle turns sync off.
					boolean offline = prefs.getBoolean("sync" + albumID, true);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("sync"+albumID, !offline);
					editor.apply();
					dialog.dismiss();
				}
			});
			boolean offline = prefs.getBoolean("sync" + albumId, true);
			((BottomSheetItem)bottomLayout.findViewById(R.id.action_offline)).setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					bottomLayout.findViewById(R.id.action_offline).callOnClick();
				}
			}, offline);
			// The offline row is hidden on TV, for hidden albums and when synchronization is
			// switched off globally.
			if (SDKHelper.isTV(this) || hidden || !prefs.getBoolean("synchronize", true))
				bottomLayout.findViewById(R.id.action_offline).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageContextMenu.delete(ThumbnailActivity.this, m_bravazo, true, (String)m_snapAlbum.get("id"));
					dialog.dismiss();
				}
			});
			if (Constants.fotoFolio || prefs.getBoolean("readonly", false) || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || "ROOTPHOTOS".equals(m_snapAlbum.get("id")))
				bottomLayout.findViewById(R.id.action_delete).setVisibility(View.GONE);
			bottomLayout.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleOptionSelected(R.id.settings);
					dialog.dismiss();
				}
			});

			dialog.setContentView(bottomLayout);
			dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
			dialog.setOnShowListener(new DialogInterface.OnShowListener(){

				@Override
				public void onShow(DialogInterface dialogInterface) {
					bottomLayout.findViewById(R.id.action_hideshow).requestFocus();
				}
			});
			dialog.show();
			return (true);
		case R.id.sendLogs:
			// The log dialog is not cancelable. SendLogsAsyncTask gets this activity, and the
			// dialog is registered in m_progressDialog.
			m_progressDialog = MyProgressDialog.show(this, this.getString(R.string.app_name), "Sending Logs", true, false);
			SendLogsAsyncTask task40 = new SendLogsAsyncTask(this);
			task40.execute();
			return (true);
		case R.id.cancel:
			disableMultiselect();
			return (true);
		case android.R.id.home:
			finish();
			return (true);
		default:
			return (false);
		}
	}

	public void onSaveAlbum() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Some permissions have been granted
			onSaveAlbumPermission();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		}
	}

	/**
	 * Saves the whole album into a download subdirectory named after its title, or the activity
	 * title when none, with "/" replaced by spaces. Cancelling the progress dialog cancels the
	 * task.
	 */
	public void onSaveAlbumPermission() {
		String title = (String)m_snapAlbum.get("title");
		if (title == null)
			title = getTitle() != null ? getTitle().toString() : "";
		title = title.replace("/", " ");
		File directory = new File(SDKHelper.getDownloadDirectory(ThumbnailActivity.this), title);
		String space = this.getResources().getString(R.string.app_name);
		String text = this.getResources().getString(R.string.savingtext);
		m_progressDialog = MyProgressDialog.show(this, space, text, true, true);

		final SaveAlbumAsyncTask task = new SaveAlbumAsyncTask(this, getBravazo(), m_snapAlbum, directory, m_progressDialog);
		task.execute();
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	/**
	 * Returns 0 when no ratings were read or the path has no entry.
	 */
	public int getRating(String path) {
		if (m_ratings != null) {
			Integer rating = m_ratings.get(path);
			if (rating != null)
				return (rating.intValue());
		}
		return (0);
	}

	/**
	 * Ratings come from the private file "ALBUM_R_" plus the album id. A missing file leaves
	 * m_ratings as it was, and other errors are logged without clearing it.
	 */
	public void readRatings() {
		try {
			m_ratings = RatingFile.read(SDKHelper.openFileInput(this, "ALBUM_R_" + m_snapAlbum.get("id")));
		} catch (FileNotFoundException e1) {
			// no file
		} catch (Throwable e1) {
			Log.e(Constants.LOG_TAG, "Error opening rating file 'ALBUM_R_" + m_snapAlbum.get("id") + "'", e1);
		}
	}

	public void showRatingFilter() {
		// Uses the activity's managed dialog, so onCreateDialog builds it on the first request.
		showDialog(R.id.filter);
	}

	/**
	 * Counts each tag across the adapter's items, splitting on spaces and commas, and offers them
	 * as sorted "tag (count)" choices. OK joins the checked tags with single spaces and passes
	 * them to setTagFilter. For example, items tagged "beach, sun" and "sun" give "beach (1)" and
	 * "sun (2)", and checking sun yields "sun". The negative button clears the filter. With no
	 * tags, an OK dialog is shown instead.
	 */
	public static void showTagFilter(final ITagFilterActivity context, SharedImageAdapter adapter) {
		int size = adapter.getCount();
		Map<String, Integer> tags = new HashMap<String, Integer>();
		for (int i = 0; i < size; ++i) {
			SnapImage image = (SnapImage)adapter.getItem(i);
			String tagstring = (String)image.get("tags");
			if (tagstring != null) {
				StringTokenizer st = new StringTokenizer(tagstring, " ,");
				while (st.hasMoreTokens()) {
					String t = st.nextToken();
					Integer count = tags.get(t);
					if (count == null)
						tags.put(t, 1);
					else
						tags.put(t, count.intValue() + 1);
				}
			}
		}
		if (tags.size() == 0) {
			Constants.showOKDialog((Context) context, R.string.menu_tagfilter, R.string.error_notags);
			return;
		}
		final List<String> tagvalues = new ArrayList<String>();
		for (String tag : tags.keySet())
			tagvalues.add(tag + " (" + String.valueOf(tags.get(tag)) + ")");
		Collections.sort(tagvalues, new Comparator<String>() {

			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareToIgnoreCase(arg1);
			}
		});

		// tags2 follows the sorted order, and the selections array is indexed the same way. The
		// dialog sets selections[i] as items are checked, and the click listener only logs.
		final CharSequence tags2[] = new CharSequence[tags.size()];
		for (int i = 0; i < tagvalues.size(); ++i) {
			tags2[i] = tagvalues.get(i);
		}

		final boolean[] selections = new boolean[tags.size()];
		AlertDialog dialog = new AlertDialog.Builder((Context) context)
			   .setTitle(R.string.menu_tagfilter)
		       .setMultiChoiceItems(tags2, selections,
		                      new DialogInterface.OnMultiChoiceClickListener() {
		           public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		               Log.i("ME", tags2[which] + " selected: " + isChecked);
		           }
		       })
		   .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		        	   if (whichButton == Dialog.BUTTON_POSITIVE)	{
		        		   String tagsFilter = "";
		        		   for (int i = 0; i < selections.length; ++i) {
		        			   if (selections[i]) {
		        				   if (tagsFilter.length() > 0)
		        					   tagsFilter = tagsFilter + " ";
		        				   String tag = tags2[i].toString();
		        				   // Tags come from space-separated tokens and contain no spaces,
		        				   // so the first " (" is always the appended count.
		        				   tag = tag.substring(0, tag.indexOf(" ("));
		        				   tagsFilter = tagsFilter + tag;
		        			   }
		        		   }
		        		   context.setTagFilter(tagsFilter);
		        	   }
		           }
		       })
		   .setNegativeButton(R.string.menu_clearfilter, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   context.setTagFilter("");
	           }
	       })
		   .show();

		// let the d-pad move focus between the two buttons
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Returning true consumes left and right so focus only alternates between the two
			// buttons. Any other key falls through.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
					AlertDialog aDialog = (AlertDialog)dialog;
					if (aDialog.getButton(Dialog.BUTTON_POSITIVE).hasFocus())
						aDialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
					else
						aDialog.getButton(Dialog.BUTTON_POSITIVE).requestFocus();
					return (true);
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
					AlertDialog aDialog = (AlertDialog)dialog;
					if (aDialog.getButton(Dialog.BUTTON_NEGATIVE).hasFocus())
						aDialog.getButton(Dialog.BUTTON_POSITIVE).requestFocus();
					else
						aDialog.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
					return (true);
				}
				return false;
			}
		});
	}

	@Override
	public void setTagFilter(String value) {
		// The new tag filter takes effect through a fresh image load.
		m_tagFilter = value;
		new GetImagesAsyncTask(this, false, true).execute();
	}

	public String getTagFilter() {
		return m_tagFilter;
	}

	@Override
	 protected Dialog onCreateDialog(int id) {
	     switch (id) {
	     case R.id.filter:
				MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.menu_filter)
				.customView(R.layout.ratingfilter, false)
				.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				((ListView)dialog.findViewById(R.id.filter)).setAdapter(new RatingListAdapter(this));
				((ListView)dialog.findViewById(R.id.filter)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position == 0) {
							filterRating(0);
						} else {
							filterRating(5 - position);
						}
						dialog.dismiss();
					}
				});
			return dialog;
	     }
	     return null;
	 }

	public void updateRating() {
		// The star is filled whenever any rating filter is active.
		if (m_ratingFilter == 0)
			((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star);
		else
			((ImageButton)findViewById(R.id.ratingFilter)).setImageResource(R.drawable.ic_star_filled);
	}

	public void filterRating(int value) {
		// Setting a rating updates the star and reloads, so the filter applies to the next image
		// list.
		m_ratingFilter = value;
		updateRating();
		new GetImagesAsyncTask(this, false, true).execute();
	}

	public int getRatingFilter() {
		return m_ratingFilter ;
	}

	/**
	 * Returns the new value, which is always 0. Unlike filterRating, it does not reload.
	 */
	public int resetRatingFilter() {
		m_ratingFilter = 0;
		updateRating();
		return m_ratingFilter;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a child screen (request 202), the grid is rebuilt when "alwaysList" no longer
		// matches isList. The result code then decides between refreshing, passing
		// RESULT_NEWACCOUNT up and finishing, or refreshing after a creation. Request 204 (upload
		// or new folder) always refreshes. Both refresh branches return before calling the
		// superclass.
		if (requestCode == 202) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean alwaysList = prefs.getBoolean("alwaysList", false);
			if (isList() != alwaysList) {
				if (m_gridView != null) {
					if (m_gridView.getAdapter() instanceof ThumbnailListAdapter)
						populate(((ThumbnailListAdapter) m_gridView.getAdapter()).getImages());
					else if (m_gridView.getAdapter() instanceof ListItemAdapter)
						populate(Arrays.asList(((ListItemAdapter) m_gridView.getAdapter()).getImages()));
				}
			}
			SelectAlbumActivity.checkLogging(this);
			if (resultCode == Constants.RESULT_REFRESH)
				refresh();
			else if (resultCode == Constants.RESULT_NEWACCOUNT) {
				setResult(Constants.RESULT_NEWACCOUNT);
				finish();
			}
			else if (resultCode == Constants.RESULT_CREATED) {
				refresh();
				return;
			}
		}
		else if (requestCode == 204) {
			refresh();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void refresh() {
		// Shows a non-cancelable dialog first, so it is registered for stopProgress. The task is
		// then created with its first flag set, unlike the plain reloads elsewhere.
		m_progressDialog = MyProgressDialog.show(this, this.getResources().getString(R.string.menu_refresh), this.getResources().getString(R.string.message_refreshing), true, false);
		GetImagesAsyncTask task = new GetImagesAsyncTask(this, true, false);
		task.execute();
	}

	@Override
	public void scan(final String filename) {
		if (m_scanner != null) {
			m_scanner.disconnect();
		}
		m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				if (m_scanner != null) {
					try {
						m_scanner.scanFile(filename, "image/jpeg");
					} catch (Throwable e) {
						Bravazo.log("", e);
					}
				}
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				if (m_scanner != null) {
					m_scanner.disconnect();
					m_scanner = null;
				}
			}
		});
		m_scanner.connect();
	}

	public boolean isSelectAll() {
		return m_selectAll;
	}

	/**
	 * Marks every adapter position from 0 to count minus 1, then redraws all cells and the action
	 * mode. It does nothing when the grid or its adapter is missing.
	 */
	public void selectAll(boolean select)	{
		GridView grid = (GridView)findViewById(R.id.grid);
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter)grid.getAdapter();
			if (adapter != null) {
				int size = adapter.getCount();
				for (int i = 0; i < size; ++i) {
					m_selectMap.put(i, select);
				}
				((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
				SDKHelper.invalidateActionMode(m_actionMode);
			}
		}
	}

	public boolean isMultiselect() {
		return m_multipleSelect;
	}

	public boolean isSelected(int position) {
		// Positions absent from the map count as unselected.
		Boolean b = m_selectMap.get(position);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	public void setSelected(int position, boolean select) {
		m_selectMap.put(position, select);
	}

	/**
	 * The header's visibility has just changed, so the padding is recalculated once after the next
	 * layout pass, when the new height is known.
	 */
	public void delayHeaderUpdate() {
		final View header = findViewById(R.id.header);
		final ViewTreeObserver headerObserver = header.getViewTreeObserver();
		if (headerObserver.isAlive()) {
			headerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					findViewById(R.id.header).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					recalculateHeaderSizes();
				}
			});
		}
	}

	/**
	 * Starts selection with an empty map. Hiding the upload button and header and disabling
	 * pull-to-refresh keep gestures and overlays from competing with item taps.
	 */
	public void enableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = true;
		GridView grid = (GridView)findViewById(R.id.grid);
		((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.GONE);
		findViewById(R.id.header).setVisibility(View.GONE);
		mSwipeLayout.setEnabled(false);
		delayHeaderUpdate();
	}

	/**
	 * Clears the selection and restores the header, swipe and upload button. The button is then
	 * hidden again under the same conditions as in onCreate.
	 */
	public void disableMultiselect() {
		m_selectMap = new TreeMap<Integer, Boolean>();
		m_multipleSelect = false;
		GridView grid = (GridView)findViewById(R.id.grid);
		((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
		findViewById(R.id.uploadbutton).setVisibility(View.VISIBLE);
		findViewById(R.id.header).setVisibility(View.VISIBLE);
		mSwipeLayout.setEnabled(true);
		delayHeaderUpdate();
		if (!Constants.ALLOW_UPLOADS || SDKHelper.isTV(this) || SnapAlbumOperations.isOtherAlbum(m_snapAlbum) || m_snapAlbum.get("shared") != null || m_snapAlbum.isRootPhotos())
			findViewById(R.id.uploadbutton).setVisibility(View.GONE);
	}

	/**
	 * Returns the items at the selected positions in ascending order. Positions are looked up in
	 * the current adapter, so they must still match the list the user selected from.
	 */
	public List<SnapImage> getSelection() {
		BaseAdapter mca = null;
		GridView grid = (GridView)findViewById(R.id.grid);
		mca = (BaseAdapter)grid.getAdapter();
		List<SnapImage> images = new ArrayList<SnapImage>();
		Set<Integer> keys = m_selectMap.keySet();
		for (int key : keys) {
			if (isSelected(key)) {
				images.add((SnapImage) mca.getItem(key));
			}
		}
		return images;
	}

	public void moveMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.move(this, this.m_bravazo, m_snapAlbum, images);
	}

	public void copyMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.copy(this, this.m_bravazo, m_snapAlbum, images);
	}

	public void deleteMultiple() {
		List<SnapImage> images = getSelection();
		ImageContextMenu.deleteMultiple(this, this.m_bravazo, images);
	}

	public void shareMultiple() {
		List<SnapImage> images = getSelection();
		m_progressDialog = ImageContextMenu.sendImages(this, this.m_bravazo, m_snapAlbum, images);
	}

	public boolean isList() {
		return m_isList;
	}

	public void setIsList(boolean isList) {
		this.m_isList = isList;
	}

	/**
	 * True as soon as any image has a "longitude" value. A null or empty list gives false.
	 */
	public static boolean hasGeo(List<SnapImage> images) {
		if (images != null) {
			for (SnapImage image : images) {
				Double number = (Double) image.get("longitude");
				if (number != null)
					return true;
			}
		}

		return false;
	}

	private static boolean calculateIsList(List<SnapImage> thumbnails) {
		return false;
	}

	/**
	 * One spinner entry in the custom sort dialog. ArrayAdapter shows toString, the label.
	 * mDefaultAscending decides which radio button is checked when the entry is chosen.
	 */
	class SortValue {
		int mType = 0;
		String mLabel = null;
		boolean mDefaultAscending = true;

		public SortValue(int type, String label, boolean defaultAscending) {
			mType = type;
			mLabel = label;
			mDefaultAscending = defaultAscending;
		}
		@Override
		public String toString() {
			return mLabel;
		}

	}
	/**
	 * Filename (4) and type (5) show the arrow inverted relative to the other types. Unreversed,
	 * they show an up arrow where the others show a down arrow.
	 */
	public static boolean reverseIndicator(int which) {
		switch (which) {
			case 4:
			case 5:
				return true;
		}
		return false;
	}
	/**
	 * Edits a separate pair of preferences, id + ".sort" and id + ".sort.reverse", apart from the
	 * "sortThumbnails" keys of the header sheet. OK stores the spinner type and the direction.
	 * Reset stores type 0, unreversed. Both clear the image list cache and reload.
	 */
	public void showSort() {
		if (m_snapAlbum == null)
			return;
		final String id = (String)m_snapAlbum.get("id");
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.customsort)
				.customView(R.layout.sort, true)
				.positiveText(R.string.dialog_ok)
				.positiveFocus(true)
				.neutralText(R.string.menu_reset)
				.negativeText(R.string.dialog_cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						View view = dialog.getCustomView();
						Spinner sort = (Spinner)view.findViewById(R.id.sort_types);
						SortValue value = (SortValue)sort.getSelectedItem();
						RadioButton ascending = (RadioButton)view.findViewById(R.id.ascending);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor edit = preferences.edit();
						edit.putInt(id+".sort", value.mType);
						edit.putBoolean(id+".sort.reverse", !ascending.isChecked());
						edit.apply();
						dialog.dismiss();

						m_bravazo.clearImageListCache();
						new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						m_bravazo.clearImageListCache();
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						SharedPreferences.Editor edit = preferences.edit();
						edit.putInt(id+".sort", 0);
						edit.putBoolean(id+".sort.reverse", false);
						edit.apply();
						dialog.dismiss();

						new GetImagesAsyncTask(ThumbnailActivity.this, false, true).execute();
					}
				})
				.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		View view = dialog.getCustomView();
		final RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_layout);

		Spinner sort = (Spinner)view.findViewById(R.id.sort_types);

		final List<SortValue> sortValues = new ArrayList<SortValue>();
		// Spinner order is types 0, 2, 4, 3, 5. Position 0 is the default sort, which has no
		// direction choice.
		sortValues.add(new SortValue(0, getString(R.string.default_sort), true));
		sortValues.add(new SortValue(2, getString(R.string.date_updated), false));

		sortValues.add(new SortValue(4, getString(R.string.filename), true));
		sortValues.add(new SortValue(3, getString(R.string.size), false));
		sortValues.add(new SortValue(5, getString(R.string.type), true));

		ArrayAdapter arrayAdapter = new ArrayAdapter<SortValue>(this, R.layout.textview, sortValues);
		sort.setAdapter(arrayAdapter);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int type = preferences.getInt(id+".sort", 0);
		boolean reverse = preferences.getBoolean(id+".sort.reverse", false);

		SortValue selectedValue = null;
		int position = 0;
		// Finds the stored type's index. For type 3, the index is 3. An unknown type runs position
		// up to the list size, so the spinner keeps its first entry.
		for (SortValue value : sortValues) {
			if (value.mType == type) {
				selectedValue = value;
				break;
			}
			position++;
		}
		if (position < sortValues.size())
			sort.setSelection(position);

		final RadioButton ascending = (RadioButton)view.findViewById(R.id.ascending);
		final RadioButton descending = (RadioButton)view.findViewById(R.id.descending);
		if (reverse) {
			descending.setChecked(true);
			// The saved direction is written into the matching entry's default. When the spinner
			// reports the initial selection, onItemSelected then re-checks the saved direction
			// rather than the entry's built-in default.
			if (selectedValue != null)
				selectedValue.mDefaultAscending = false;
		}
		else {
			ascending.setChecked(true);
			if (selectedValue != null)
				selectedValue.mDefaultAscending = true;
		}
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The default sort hides the direction choice. Other entries show it, set to their
				// default direction.
				if (i == 0) {
					radioGroup.setVisibility(View.GONE);
				}
				else {
					radioGroup.setVisibility(View.VISIBLE);
					SortValue value = sortValues.get(i);
					if (value.mDefaultAscending)
						ascending.setChecked(true);
					else
						descending.setChecked(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				radioGroup.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}


	@Override
	public void castStarted() {
		// When casting starts, this screen calls castLogo.
		castLogo();
	}

	/**
	 * Carries the active rating and tag filters across a configuration change through
	 * onRetainCustomNonConfigurationInstance.
	 */
	public class LastConfiguration {
		public int				m_ratingFilter = 0;
		public String			m_tagFilter = "";
	}
}
