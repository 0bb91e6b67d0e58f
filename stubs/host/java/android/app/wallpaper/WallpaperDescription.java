// Stands in for Android 16's android.app.wallpaper.WallpaperDescription on the test classpath: Robolectric 4.18.1's
// ShadowWallpaperManager refers to it, and android-all of SDK 35 lacks it, so android.app.WallpaperManager could not
// even be loaded (NoClassDefFoundError in its static initializer). Only the member the shadow calls.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription
{
	public SparseArray<Rect> getCropHints()
	{
		return new SparseArray<>();
	}
}
