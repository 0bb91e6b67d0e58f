/*
 * Downloads every image of an album, or of a single image wrapped as an album, to local storage
 * while a progress dialog shows the count. The background step holds a partial wake lock, plus a
 * Wi-Fi lock when on Wi-Fi, logs in and runs postLogin. postLogin lists the album's images and
 * runs a GetImageSaveAsyncTask for each one inline on the same thread. Locks are released in a
 * finally block, and the result step stops progress and shows any error.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class SaveAlbumAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity				m_activity	= null;
	private Bravazo				m_bravazo	= null;
	private SnapAlbum				m_album		= null;
	private MaterialDialog			m_progress	= null;
	private File					m_directory	= null;
	private int						m_count		= 1;
	private UserException			m_exception	= null;
	private WifiManager.WifiLock	m_wifiLock	= null;
	private PowerManager.WakeLock	m_wakeLock	= null;

	public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, File directory, MaterialDialog progress)
	{
		m_album = album;
		m_activity = activity;
		m_bravazo = bravazo;
		m_directory = directory;
		m_progress = progress;
	}

	public SaveAlbumAsyncTask(Activity activity, Bravazo bravazo, SnapImage image, File directory, MaterialDialog progress)
	{
		// Wraps one image as an album so postLogin can treat it the same way, using the image id
		// as the album id and its description as the title.
		m_album = new SnapAlbum();
		m_album.put("id", image.get("id"));
		m_album.put("title", image.get("description"));
		m_activity = activity;
		m_bravazo = bravazo;
		m_directory = directory;
		m_progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (isCancelled())
				return null;

			try
			{
				PowerManager powerManager = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
				m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
				if (!m_wakeLock.isHeld())
				{
					m_wakeLock.acquire();
					Bravazo.log("acquired wake lock");
				}
				
				// The Wi-Fi lock is only taken when the active network is Wi-Fi; on other
				// networks, or with no active network, the download runs with the wake lock alone.
				if (m_wifiLock == null || !m_wifiLock.isHeld())
				{
					NetworkInfo activeNetwork = ((ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (activeNetwork != null)
					{
						try
						{
							if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) 
							{
								m_wifiLock = ((WifiManager)m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
								if (!m_wifiLock.isHeld())
								{
									m_wifiLock.acquire();
									Bravazo.log("acquired wifi lock");
								}
							}
						}
						catch (Throwable t)
						{
							Bravazo.log("unable to get wifi lock");
						}
					}
				}
			}
			catch (Throwable t)
			{
				// Failing to get either lock is only logged, so the download still runs without
				// it.
				Bravazo.log("unable to get wake lock");
			}

			try
			{
				SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
				postLogin();
			}
			catch (UserException e)
			{
				// Only an invalid-session error is retried, and only once; any other
				// UserException, or a failure of the second login, reaches the outer catch and
				// becomes m_exception.
				if (e.getResourceText() != R.string.error_invalidsession)
					throw e;
				// invalid session: clear the stored session time and log in again
				SDKHelper.deleteSessionTime(m_activity);
				SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
				postLogin();
			}

		}
		catch (UserException e)
		{
			m_exception = e;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		finally
		{
			try
			{
				if (m_wakeLock != null)
				{
					m_wakeLock.release();
					m_wakeLock = null;
				}
				
				if (m_wifiLock != null)
				{
					m_wifiLock.release();
					m_wifiLock = null;
				}
			}
			catch (Throwable t)
			{
				Bravazo.log("unable to release wifi lock");
			}
		}
		return null;
	}

	private void postLogin() throws UserException
	{
		m_count = 1;
		// The directory is created here only below Android 10 (API 29); on newer versions mkdirs
		// is not called.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			m_directory.mkdirs();

		// Slashes in the title become spaces before it is passed to each save task, so "A/B"
		// becomes "A B".
		String title = ((String) m_album.get("title")).replace("/", " ");
		JSONArray array = SnapImageOperations.getImages(m_activity, m_bravazo, m_album, 0);
		try
		{
			final List<SnapImage> refs = SnapImageOperations.fromJSON(m_activity, array);
			for (int i = 0; i < refs.size(); i++)
			{
				// Progress text is set on the UI thread. The runnable reads m_count when it runs,
				// and the count rises after each download, so three images give "1 of 3", "2 of
				// 3", "3 of 3".
				m_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_progress.setContent("Downloading " + m_count + " of " + refs.size() + "...");
					}
				});
				SnapImage ref = refs.get(i);
				GetImageSaveAsyncTask task = new GetImageSaveAsyncTask(m_activity, m_bravazo, m_album, refs.get(i), "image", title);
				// doInBackground is called directly, so each image is fetched and saved
				// synchronously on this background thread, one after another.
				task.doInBackground();
				m_count++;
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			// Any failure while parsing or saving, including one thrown by an image download, is
			// reported as error_json.
			throw new UserException(R.string.error_json);
		}
	}

	protected void onPostExecute(Object image)
	{
		// Must always do this - don't use isCancelled here
		((IProgress) m_activity).stopProgress();

		if (isCancelled())
			return;

		if (m_exception != null)
		{
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
		}
		else if (!isCancelled())
		{

		}
	}
}
