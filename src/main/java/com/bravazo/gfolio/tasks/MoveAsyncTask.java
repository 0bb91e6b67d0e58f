/*
 * Copies or moves an array of images into a target album on a worker thread. While it runs, it
 * holds a partial wake lock and, on Wi-Fi, a Wi-Fi lock. Before each image's transfer it posts a
 * progress update to the UI thread, and after the loop it reloads the target album's images. The
 * locks are released in finally. onPostExecute stops progress, then shows an error dialog with the
 * cause's detail, or shows a refreshing message and finishes the activity with RESULT_OK.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class MoveAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity	= null;
	private Bravazo	m_bravazo	= null;
	private SnapAlbum	m_original	= null;
	private SnapAlbum	m_target	= null;
	private SnapImage[]	m_images	= null;
	private MaterialDialog	m_progress	= null;
	/**
	 * 1-based position of the image being processed, read by the progress runnables on the UI
	 * thread.
	 */
	private int			m_count		= 1;
	private boolean		m_copy		= false;
	private UserException	m_exception	= null;
	private WifiManager.WifiLock m_wifiLock = null;
	private PowerManager.WakeLock m_wakeLock = null;

	public MoveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum original, SnapAlbum target, SnapImage[] images, MaterialDialog progress, boolean copy)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_original = original;
		m_target = target;
		m_images = images;
		m_progress = progress;
		m_copy = copy;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			if (!isCancelled())
			{
				try
				{
					PowerManager mgr = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
					// A partial wake lock keeps the CPU running with the screen off for the whole
					// transfer.
					m_wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "WakeLock");
					if (!m_wakeLock.isHeld())
					{
						m_wakeLock.acquire();
						Bravazo.log("acquired wake lock");
					}
					if (m_wifiLock == null || !m_wifiLock.isHeld())
					{
						ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = cm.getActiveNetworkInfo();
						// A Wi-Fi lock is only taken when the active network is Wi-Fi; on mobile
						// data or with no network, m_wifiLock stays null.
						if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
						{
							try
							{
								WifiManager wmgr = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
								m_wifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName() + "WifiLock");
								if (!m_wifiLock.isHeld())
								{
									m_wifiLock.acquire();
									Bravazo.log("acquired wifi lock");
								}
							}
							catch (Throwable t1)
							{
								Bravazo.log("unable to get wifi lock");
							}
						}
					}
				}
				catch (Throwable t)
				{
					// Failing to get either lock is only logged, and the transfer goes ahead
					// without it.
					Bravazo.log("unable to get wake lock");
				}
				m_count = 1;
				for (final SnapImage image : m_images)
				{
					// The dialog can only be changed on the UI thread; for example, the third of
					// five moves shows "Moving photo 3 of 5...".
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_copy)
								m_progress.setContent("Copying photo " + m_count + " of " + m_images.length + "...");
							else
								m_progress.setContent("Moving photo " + m_count + " of " + m_images.length + "...");
						}
					});

					// A UserException from any image ends the loop, and images already processed
					// stay copied or moved.
					if (m_copy)
						SnapImageOperations.copy(m_activity, m_bravazo.getAccount(), (String) m_target.get("id"), (String) image.get("id"), image);
					else
						SnapImageOperations.move(m_activity, m_bravazo.getAccount(), (String) m_target.get("id"), (String) image.get("id"), image);
					m_count++;
				}
				m_bravazo.getImages(m_activity, m_target, 0, true, null);
			}
		}
		catch (UserException ex)
		{
			m_exception = ex;
		}
		catch (Throwable t)
		{
			Bravazo.log("Exception happend during getAlbumsAsyncTask", t);
			// Any other failure is logged and reported with the generic error_unexpected text.
			m_exception = new UserException(R.string.error_unexpected);
		}
		finally
		{
			// Runs after success, failure or cancellation; each lock is nulled after release.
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

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		// A cancelled task only stops progress and shows nothing.
		if (isCancelled())
		{
			return;
		}
		if (m_exception != null)
		{
			// Detail falls back from the cause's localized message to its message to its toString,
			// and stays null when there is no cause.
			String detail1 = null;
			if (m_exception.getCause() != null)
			{
				detail1 = m_exception.getCause().getLocalizedMessage();
				if (detail1 == null)
				{
					detail1 = m_exception.getCause().getMessage();
					if (detail1 == null)
						detail1 = m_exception.getCause().toString();
				}
			}
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), detail1);
		}
		else if (!isCancelled())
		{
			// On success a refreshing message is shown and the activity finishes with RESULT_OK.
			Constants.showError(m_activity, R.string.message_refreshing, Constants.DURATION_ERROR);
			m_activity.setResult(Activity.RESULT_OK);
			m_activity.finish();
		}
	}
}
