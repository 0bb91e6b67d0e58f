// The program's start in its host (Robolectric as the phone): Facebook's servers (GraphServer) on a picture folder, the
// SDK's start as Android does it (FacebookPhone.start), the launcher SelectAlbumActivity launched from the manifest (its
// application class com.bravazo.gfolio.Application created first by Robolectric), then what the screen shows printed and
// drawn to a PNG. With start.login=true the user also taps the login dialog's button and "Continue" on Facebook's page,
// and the album list is printed and drawn once its tasks are done. Run by start.sh (not a *Test: `mvn test` skips it).
// System properties: start.folder (default stubs/sample), start.login (default false), start.out (default target).
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.data.SnapAlbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.facebook.FacebookPhone;
import stubs.facebook.GraphServer;
import stubs.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void start() throws Throwable
	{
		File folder = new File(System.getProperty("start.folder", "stubs/sample"));
		File out = new File(System.getProperty("start.out", "target"));
		boolean login = Boolean.parseBoolean(System.getProperty("start.login", "false"));
		android.app.Application app = RuntimeEnvironment.getApplication();
		GraphServer server = GraphServer.start(folder, app.getString(R.string.facebook_app_id));
		WeatherServer weather = WeatherServer.start();
		try
		{
			System.out.println("Facebook (GraphServer) on " + server.getUrl() + ", serving " + folder.getAbsolutePath());
			FacebookPhone.start(app);
			SelectAlbumActivity activity = Robolectric.buildActivity(SelectAlbumActivity.class).setup().get();
			idle();
			show(activity, new File(out, "start.png"));
			if (login)
			{
				View button = findShown(R.id.login);
				button.performClick();
				FacebookPhone.login(activity);
				settle(activity);
				show(activity, new File(out, "albums.png"));
			}
		}
		finally
		{
			server.stop();
			weather.stop();
		}
	}

	/** Prints the texts of the activity's visible views and of the shown dialogs, and draws them to png */
	private static void show(Activity activity, File png) throws Exception
	{
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		View decor = activity.getWindow().getDecorView();
		print(decor, "  ");
		AbsListView list = activity.findViewById(R.id.grid);
		if (list != null && list.getAdapter() != null)
		{
			System.out.println("  album list (" + list.getAdapter().getCount() + "):");
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				SnapAlbum album = (SnapAlbum) list.getAdapter().getItem(i);
				System.out.println("    " + album.get("title") + (album.get("count") != null ? " (photos: " + album.get("count") + ")" : ""));
			}
		}
		for (Dialog dialog : shownDialogs())
		{
			System.out.println("== dialog " + dialog.getClass().getSimpleName());
			print(dialog.getWindow().getDecorView(), "  ");
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		draw(decor, canvas, metrics.widthPixels, metrics.heightPixels, false);
		List<Dialog> dialogs = shownDialogs();
		if (!dialogs.isEmpty())
			canvas.drawColor(0x99000000);
		for (Dialog dialog : dialogs)
			draw(dialog.getWindow().getDecorView(), canvas, metrics.widthPixels, metrics.heightPixels, true);
		png.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screenshot: " + png.getPath());
	}

	private static void draw(View view, Canvas canvas, int width, int height, boolean window)
	{
		int mode = window ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		int save = canvas.save();
		// a dialog's window sits in the middle of the screen
		canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
		view.draw(canvas);
		canvas.restoreToCount(save);
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private static List<Dialog> shownDialogs()
	{
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (dialog.isShowing())
				shown.add(dialog);
		}
		return shown;
	}

	private static View findShown(int id)
	{
		for (Dialog dialog : shownDialogs())
		{
			View view = dialog.findViewById(id);
			if (view != null)
				return view;
		}
		throw new IllegalStateException("no shown dialog has the view " + id);
	}

	/** Runs the main looper (and its frames) until the album list is set and its visible covers are drawn (at most 60 s) */
	private static void settle(SelectAlbumActivity activity) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(activity.getListAdapter() != null && coversLoaded(activity.getListView())))
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		idle();
	}

	private static boolean coversLoaded(ViewGroup list)
	{
		if (list.getChildCount() == 0)
			return false;
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ImageView cover = list.getChildAt(i).findViewById(R.id.albumimage);
			Drawable drawable = cover.getDrawable();
			// the placeholders: no bitmap yet, or a plain shade
			if (drawable == null || drawable instanceof ColorDrawable || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null)
				return false;
		}
		return true;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
