/*
 * Casts photos and videos from an activity to a Cast receiver. A shared MediaRouter finds routes
 * that match the receiver app. Selecting one builds a GoogleApiClient, and its connection launches
 * the receiver app, creates a RemoteMediaPlayer and starts a local HTTP server that serves image
 * files to the receiver. Nearly all cast state is static, so every instance shares one connection,
 * player, server and play state, and callbacks reach whichever activity is stored in
 * mActiveActivity. The chosen route id and a reconnect flag live in default SharedPreferences so a
 * later activity can select the route again, and destroyCast clears them and tears everything
 * down.
 */
package com.bravazo.gfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract base activity: subclasses must implement castStarted and may override castImageLoaded,
 * castLogo and castVideoStopped, which are invoked on whichever instance is currently
 * mActiveActivity.
 */
public abstract class CastActivity extends SnapCompatLockActivity {
	/**
	 * Local mirror of the receiver's player state; a receiver state of UNKNOWN has no counterpart
	 * here and leaves the current value unchanged.
	 */
	public enum PlaybackState {
		PLAYING, PAUSED, BUFFERING, IDLE
	}

	/**
	 * Router, selector and callback are built once by the first qualifying onCreate and reused by
	 * later activities. The callback is created inside that first activity, so its getBaseContext
	 * calls refer to that activity.
	 */
	private static MediaRouter mMediaRouter;
	private static MediaRouteSelector mMediaRouteSelector;
	private static MediaRouter.Callback mMediaRouterCallback;
	/**
	 * Per-instance handler, used only to post the delayed castImageLoaded notification.
	 */
	private Handler mHandler;
	/**
	 * Receiver application id picked by a build flag; it is also turned into the control category
	 * that every route check in this class filters on.
	 */
	private static final String CAST_APP_ID = Constants.fotoFolio ? "ADD0DEB4" : "E5049425";

	/**
	 * One server shared by all activities; it is null when no session is up, which castImage and
	 * getURL both check.
	 */
	private static SimpleWebServer mSimpleWebServer;
	// the server answers only URLs that carry this session's token (see getURL)
	private static String mServerToken;

	// Returns the URL unchanged
	private static final String fixCastUrl(String _url, boolean tv) {
		// The tv flag has no effect; castVideo passes its video URL through here.
		return _url;
	}

	/**
	 * Set when the API connection is suspended. While it is true, destroyCast keeps the saved
	 * route and reconnect flag, and the next onConnected rebuilds the session instead of launching
	 * the receiver app.
	 */
	private static boolean mWaitingForReconnect = false;

	private static final String PREF_SHOULD_RECONNECT = "SmugShouldReconnect";
	private static final String PREF_ROUTE_ID = "SmugRouteId";

	/**
	 * Inner class so it can call restoreConnection on the activity that created the client.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {
			// Reset first so that an IDLE status arriving before any playback does not pass the
			// playing-or-paused test in the status listener and fire castVideoStopped.
			mPlayState = PlaybackState.IDLE;
			startNotificationService(getBaseContext());

			// Reconnect path: destroyCast runs while the flag is still true, so the saved route
			// survives. The flag is then cleared and restoreConnection reads the route back and
			// reselects it, which builds a fresh client through launchOnCastDevice.
			if (mWaitingForReconnect) {
				Bravazo.log("CastActivity - mWaitingForReconnect was true");
				destroyCast(mActiveActivity);
				mActiveActivity.castVideoStopped(-1);
				mWaitingForReconnect = false;
				CastActivity.this.restoreConnection();
			} else {
				try {
					Bravazo.log("CastActivity - onConnected, launching " + CAST_APP_ID);
					// The false argument asks the Cast API not to relaunch the receiver app if it
					// is already running; the result arrives asynchronously in the callback below.
					Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(Cast.ApplicationConnectionResult result) {
							Status status = result.getStatus();
							Bravazo.log("CastActivity - ResultCallback.onResult: " + status);
							// Only a successful launch creates the player and starts the server.
							// Any other status tears the whole session down.
							if (status.isSuccess()) {
								mRemoteMediaPlayer = new RemoteMediaPlayer();
								Bravazo.log("CastActivity - creating new remote media player: " + mRemoteMediaPlayer.hashCode());
								mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
									// Fires for every receiver status message. It logs a readable
									// state name, updates mPlayState and mDuration, keeps the
									// controller visible and forwards the update to the
									// notification listener.
									@Override
									public void onStatusUpdated() {
										MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
										if (mediaStatus != null) {
											int playerState = mediaStatus.getPlayerState();
											// Used only for the log line; a state outside the
											// listed cases leaves it empty.
											String name = "";
											switch (playerState) {
												case MediaStatus.PLAYER_STATE_BUFFERING:
													name = "Buffering";
													break;
												case MediaStatus.PLAYER_STATE_IDLE:
													name = "Idle";
													break;
												case MediaStatus.PLAYER_STATE_PAUSED:
													name = "Paused";
													break;
												case MediaStatus.PLAYER_STATE_PLAYING:
													name = "Playing";
													break;
												case MediaStatus.PLAYER_STATE_UNKNOWN:
													name = "Unknown";
													break;
											}
											Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdated: " + name);
										} else {
											Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdate has null status!");
										}
										// PLAYING, PAUSED and BUFFERING are copied over directly.
										// IDLE counts only when we were playing or paused and the
										// reason is FINISHED; other idle reasons leave the state
										// unchanged. For example, a video that plays to its end
										// goes from PLAYING to IDLE with reason FINISHED, so the
										// state becomes IDLE, the active image is cleared and the
										// activity gets castVideoStopped(-1).
										if (mediaStatus != null) {
											if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
												mPlayState = PlaybackState.PLAYING;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
												mPlayState = PlaybackState.PAUSED;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
												mPlayState = PlaybackState.BUFFERING;
											} else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && (isPlaying() || isPaused()) && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
												mPlayState = PlaybackState.IDLE;
												mActiveCastImage = null;
												mActiveActivity.castVideoStopped(-1);
											}
										}
										// Duration is refreshed on each update that carries media
										// info; castVideo resets it to 0 until the first such
										// update arrives.
										MediaInfo info = mRemoteMediaPlayer.getMediaInfo();
										if (info != null) {
											mDuration = info.getStreamDuration();
										}
										// Integer.MAX_VALUE as the timeout keeps the controller on
										// screen for as long as media is active.
										if (mMediaController != null && mPlayState != PlaybackState.IDLE) {
											mMediaController.show(Integer.MAX_VALUE);
										}

										// The listener receives the activity only when it is a
										// GalleryActivity, and null otherwise.
										if (mListener != null) {
											if (mActiveActivity instanceof GalleryActivity) {
												mListener.onRemoteMediaPlayerStatusUpdated((GalleryActivity) mActiveActivity);
											} else {
												mListener.onRemoteMediaPlayerStatusUpdated(null);
											}
										}
									}
								});

								// The server has to be running before castStarted, because
								// castImage bails out while mSimpleWebServer is null and getURL
								// needs its port. The message callbacks route the player's
								// namespace to the player so status updates reach the listener
								// above. If that call throws IOException, castStarted is not
								// called.
								try {
									startWebServer();
									Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
									mActiveActivity.castStarted();
								} catch (IOException e) {
									Bravazo.log("CastActivity - media channel", e);
								}
							} else {
								destroyCast(getBaseContext());
							}
						}
					});
				} catch (Exception e) {
					Bravazo.log("CastActivity - Failed to launch application", e);
				}
			}
		}

		/**
		 * Keeps the rest of the session so that onConnected can rebuild it; only the controller is
		 * hidden and dropped.
		 */
		@Override
		public void onConnectionSuspended(int cause) {
			Bravazo.log("CastActivity - onConnectionSuspended: " + cause);
			mWaitingForReconnect = true;
			if (mMediaController != null) {
				mMediaController.hide();
				mMediaController = null;
			}
		}
	}

	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		/**
		 * A failed connect notifies the active activity with -1 and then tears the session down.
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Bravazo.log("CastActivity - onConnectionFailed: " + result.getErrorCode());
			mActiveActivity.castVideoStopped(-1);
			destroyCast(getBaseContext());
		}
	}

	/**
	 * Created per instance, so each client built by launchOnCastDevice reports to the activity
	 * that built it.
	 */
	ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
	ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

	Cast.Listener mCastClientListener = new Cast.Listener() {
		@Override
		public void onApplicationStatusChanged() {
			try {
				if (null != mApiClient) {
					Bravazo.log("CastActivity - onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
				}
			} catch (Throwable t) {
				Bravazo.log("", t);
			}
		}

		@Override
		public void onVolumeChanged() {
		}

		// The listener is told before the activity and before teardown, while the session state is
		// still intact.
		@Override
		public void onApplicationDisconnected(int errorCode) {
			Bravazo.log("CastActivity - onApplicationDisconnected: " + errorCode);
			if (mListener != null) {
				mListener.onApplicationDisconnected(errorCode);
			}
			mActiveActivity.castVideoStopped(-1);
			destroyCast(getBaseContext());
		}
	};

	/**
	 * Casting counts as active only while a device is selected and this client exists and is
	 * connected (see isCasting).
	 */
	private static GoogleApiClient mApiClient;
	private static RemoteMediaPlayer mRemoteMediaPlayer;
	private static CastDevice mSelectedDevice;
	/**
	 * Controller of the video being cast; it is shown indefinitely while media plays, and dropped
	 * on suspend, on castImage and by destroyCast.
	 */
	protected static MediaController mMediaController;
	/**
	 * The image or video last sent to the receiver; cleared when a video finishes and on teardown.
	 */
	protected static SnapImage mActiveCastImage;
	/**
	 * Reassigned by each qualifying onCreate and by every onResume; all cast callbacks report to
	 * it.
	 */
	private static CastActivity mActiveActivity;
	private static CastNotificationService.Listener mListener;
	private static PlaybackState mPlayState = PlaybackState.IDLE;
	private static long mDuration = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKHelper.setPrivateWindow(this);
		mHandler = new Handler();
		// Casting is set up only on Honeycomb or later, off Amazon devices, with Play services
		// available and a touchscreen. Otherwise this activity creates no router, so onResume
		// skips discovery and createCastButton hides the button unless an earlier activity created
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Constants.AMAZON_DEVICE && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && SDKHelper.hasTouchScreen(this)) {
			mActiveActivity = this;
			if (mMediaRouter == null) {
				// Configure Cast device discovery
				mMediaRouter = MediaRouter.getInstance(getApplicationContext());
				mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
				mMediaRouterCallback = new MediaRouter.Callback() {
					// The route id is saved before connecting so that restoreConnection can find
					// the same route later.
					@Override
					public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
						mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
						String routeId = route.getId();
						Bravazo.log("CastActivity - onRouteSelected: " + routeId);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
						editor.putString(PREF_ROUTE_ID, routeId);
						editor.apply();

						launchOnCastDevice();
					}

					// Tears down only when a session is up and the unselected route is a matching
					// Cast route. The default-route select inside destroyCast happens after
					// disconnect, so isCasting is already false when it lands here and no second
					// teardown runs.
					@Override
					public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
						Bravazo.log("CastActivity - onRouteUnselected: " + route.getId());
						if (isCasting() && route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							mActiveActivity.castVideoStopped(-1);
							destroyCast(getBaseContext());
						}
					}

					@Override
					public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
						Bravazo.log("CastActivity - onRouteAdded: " + route.getId());
						// Rebuilding the options menu lets the cast button's visibility be
						// recomputed now that a matching route exists.
						if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mActiveActivity.invalidateOptionsMenu();
							}
						}
					}

					@Override
					public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
						super.onRouteChanged(router, route);
						if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								mActiveActivity.invalidateOptionsMenu();
							}
						}
					}
				};

			}
			// Runs on every qualifying onCreate, so a new activity picks up a session that was
			// interrupted earlier.
			restoreConnection();
		}
	}

	/**
	 * Does nothing while casting. Otherwise it needs both a saved route id and the reconnect flag,
	 * then scans the router's known routes for that id with the matching category. If the route
	 * has not been discovered yet, nothing happens. It relies on mMediaRouter having been created
	 * in onCreate.
	 */
	public void restoreConnection() {
		if (isCasting()) {
			return;
		}
		String routeId = null;
		boolean shouldReconnect = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		routeId = prefs.getString(PREF_ROUTE_ID, null);
		shouldReconnect = prefs.getBoolean(PREF_SHOULD_RECONNECT, false);

		if (routeId != null && shouldReconnect) {
			Bravazo.log("CastActivity - try to reconnect route: " + routeId);
			List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {
				for (MediaRouter.RouteInfo route : routes) {
					if (routeId.equals(route.getId()) && route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
						// Calling the callback directly, rather than asking the router to select
						// the route, runs launchOnCastDevice at once.
						mMediaRouterCallback.onRouteSelected(mMediaRouter, route);
						mWaitingForReconnect = false;
					}
				}
			}
		}
	}

	/**
	 * Only a finishing activity hides the controller, notifies the listener with null and
	 * unregisters the router callback; an ordinary pause keeps discovery running.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
			// End media controller
			if (mMediaController != null) {
				mMediaController.hide();
				mMediaController = null;
				if (isCasting()) {
					if (mListener != null) {
						mListener.onRemoteMediaPlayerStatusUpdated(null);
					}
				}
			}
			if (mMediaRouter != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		}
		super.onPause();
		// With the lock preference on, the window content is hidden while paused and shown again
		// in onResume.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false)) {
			getWindow().getDecorView().setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mActiveActivity = this;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false)) {
			getWindow().getDecorView().setVisibility(View.VISIBLE);
		}

		// Start media router discovery
		if (mMediaRouter != null && SDKHelper.isWIFI(this)) {
			Bravazo.log("resume " + this.getClass().getName());
			// Discovery is requested only on Wi-Fi, and only when a router was created.
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		}
	}

	/**
	 * Requires mSelectedDevice to have been set by onRouteSelected. Each call builds a new client
	 * that replaces the static one, and the connect result arrives later through
	 * ConnectionCallbacks or ConnectionFailedListener.
	 */
	public void launchOnCastDevice() {
		// Launch the media player app on the cast device
		Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

		mApiClient = new GoogleApiClient.Builder(this).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).build();

		mApiClient.connect();

		// The reconnect flag is stored as soon as the connect starts, before it is known to
		// succeed.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		editor.putBoolean(PREF_SHOULD_RECONNECT, true);
		editor.apply();
	}

	/**
	 * Called once the receiver app is launched and the web server has been started.
	 */
	public abstract void castStarted();

	public void castImageLoaded() {
	}

	public void castLogo() {
	}

	/**
	 * Static teardown that works from any context. The saved route is cleared unless a reconnect
	 * is pending. Only a connected client gets stopApplication, disconnect and a switch back to
	 * the default route. The server, player, device, controller, image and play state are reset
	 * every time, and the notification service is stopped.
	 */
	public static void destroyCast(Context context) {
		Bravazo.log("CastActivity - destroyCast()");
		if (!mWaitingForReconnect) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean(PREF_SHOULD_RECONNECT, false);
			editor.putString(PREF_ROUTE_ID, null);
			editor.apply();
		}
		if (mApiClient != null) {
			if (mApiClient.isConnected()) {
				Cast.CastApi.stopApplication(mApiClient);
				mApiClient.disconnect();

				if (mMediaRouter != null) {
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
				}
			}
			mApiClient = null;
		}

		stopWebServer();
		mRemoteMediaPlayer = null;
		mSelectedDevice = null;
		mMediaController = null;
		mActiveCastImage = null;
		mPlayState = PlaybackState.IDLE;
		stopNotificationService(context);
	}

	/**
	 * Only one listener is held; adding another replaces it.
	 */
	public static void addCastListener(CastNotificationService.Listener _listener) {
		mListener = _listener;
	}

	public static void removeCastListener() {
		mListener = null;
	}

	/**
	 * The intent is pinned to this app's package. It returns true when a service component was
	 * found, and logs any exception and returns false.
	 */
	private static boolean startNotificationService(Context context) {
		Bravazo.log("CastActivity - start notification service");
		Intent service = new Intent(context, CastNotificationService.class);
		service.setPackage(context.getPackageName());
		try {
			ComponentName cn = context.startService(service);
			return cn != null;
		} catch (Throwable t) {
			Bravazo.log("", t);
			return false;
		}
	}

	private static void stopNotificationService(Context context) {
		Bravazo.log("CastActivity - stop notification service");
		Intent service = new Intent(context, CastNotificationService.class);
		context.stopService(service);
	}

	/**
	 * Returns null when no player exists.
	 */
	public static MediaInfo getRemoteMediaInformation() {
		if (mRemoteMediaPlayer != null)
			return mRemoteMediaPlayer.getMediaInfo();
		return null;
	}

	/**
	 * Drops any video controller first, then needs a running server, a selected device and a
	 * connected client. The title defaults to the image description; during a slideshow the
	 * album-title preference wins over the filename preference. For example, with both preferences
	 * on, the album title is used. A null or blank result sets no title.
	 */
	public void castImage(SnapAlbum _album, SnapImage _image) {
		if (mMediaController != null) {
			mMediaController.hide();
			mMediaController = null;
		}

		// Bail out unless the web server is running and a connected API client exists.
		if (mSimpleWebServer == null || mSelectedDevice == null || mApiClient == null || !mApiClient.isConnected()) {
			Bravazo.log("CastActivity - did not cast image since not connected: " + mSelectedDevice + " " + mApiClient);
			return;
		}

		// Prepare metadata about the photo
		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);

		String castText = (String) _image.get("description");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if ((this instanceof GalleryActivity) && ((GalleryActivity) this).isSlideshow()) {
			if (prefs.getBoolean("slideshowAlbumTitle", false)) {
				castText = (String) _album.get("title");
			} else if (prefs.getBoolean("slideshowFilename", false)) {
				castText = (String) _image.get("name");
			}
		}
		if (castText != null && !castText.trim().equals("")) {
			// Newlines become <br/> so that Html.fromHtml keeps them as line breaks, and U+FFFC
			// object-replacement characters left by the HTML conversion become spaces.
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(castText.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' '));
		}

		String url = getURL(_album, _image);
		MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType("image/jpeg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
		try {
			Bravazo.log("CastActivity - casting photo: " + url);
			// Autoplay is on. castImageLoaded is posted one second later regardless of the load
			// outcome, and mActiveCastImage is set as soon as the request is issued.
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true);
			// Notify the active activity shortly after the load request.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mActiveActivity.castImageLoaded();
				}
			}, 1000);
			mActiveCastImage = _image;
		} catch (Throwable ex) {
			Bravazo.log("CastActivity - Problem casting image", ex);
		}
	}

	/**
	 * The new controller is stored even when the method bails out because no session is up. The
	 * still image is loaded first, and the video load that follows replaces it and starts at
	 * _streamPosition milliseconds.
	 */
	public void castVideo(MediaController _controller, String _url, SnapAlbum _album, SnapImage _image, long _streamPosition) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = _controller;

		// Bail out unless a device is selected and a connected API client exists.
		if (mSelectedDevice == null || mApiClient == null || !mApiClient.isConnected()) {
			Bravazo.log("CastActivity - did not cast video since not connected: " + mSelectedDevice + " " + mApiClient);
			return;
		}

		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		String description = (String) _image.get("description");
		if (description != null && !description.trim().equals("")) {
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, Html.fromHtml(description.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' '));
		} else {
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, " ");
		}
		// Cleared so that getDuration reports 0 until the receiver sends media info for the new
		// video.
		mDuration = 0;

		MediaInfo mediaInfo = new MediaInfo.Builder(fixCastUrl(_url, true)).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();

		try {
			String url = getURL(_album, _image);
			MediaInfo mediaInfoImg = new MediaInfo.Builder(url).setContentType("image/jpeg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
			mRemoteMediaPlayer.load(mApiClient, mediaInfoImg, true);

			Bravazo.log("CastActivity - casting video: " + _url);
			// The result is only logged on failure; mActiveCastImage is set whether or not the
			// load succeeds.
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, _streamPosition).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					if (!result.getStatus().isSuccess()) {
						Bravazo.log("CastActivity - Unable to load video " + result.getStatus().toString());
					}
				}
			});
			mActiveCastImage = _image;
		} catch (Throwable ex) {
			Bravazo.log("CastActivity - Problem casting video", ex);
		}
	}

	/**
	 * Every caller in this class passes -1.
	 */
	public void castVideoStopped(int _streamPosition) {
	}

	public static String getDeviceName() {
		if (mSelectedDevice != null) {
			return mSelectedDevice.getFriendlyName();
		}
		return "";
	}

	/**
	 * Buffering counts as playing, so controllers treat a stalled stream as still active.
	 */
	public static boolean isPlaying() {
		return mPlayState == PlaybackState.BUFFERING || mPlayState == PlaybackState.PLAYING;
	}

	public static boolean isPaused() {
		return mPlayState == PlaybackState.PAUSED;
	}

	/**
	 * With no player this sends nothing, but the controller is still shown; errors are logged and
	 * not thrown. castPause and seek follow the same pattern.
	 */
	public static void castPlay() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.play(mApiClient);
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Play error", t);
		}
		if (mMediaController != null) {
			mMediaController.show(Integer.MAX_VALUE);
		}
	}

	public static void castPause() {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.pause(mApiClient);
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Pause error", t);
		}
		if (mMediaController != null) {
			mMediaController.show(Integer.MAX_VALUE);
		}
	}

	/**
	 * The position is in milliseconds.
	 */
	public static void seek(long _posMs) {
		try {
			if (mRemoteMediaPlayer != null)
				mRemoteMediaPlayer.seek(mApiClient, _posMs);
		} catch (Throwable t) {
			Bravazo.log("CastActivity - seek error", t);
		}
		if (mMediaController != null) {
			mMediaController.show(Integer.MAX_VALUE);
		}
	}

	public static long getDuration() {
		return mDuration;
	}

	/**
	 * Returns 0 when there is no player or the query throws.
	 */
	public static long getStreamPosition() {
		try {
			if (mRemoteMediaPlayer != null)
				return mRemoteMediaPlayer.getApproximateStreamPosition();
		} catch (Throwable t) {
			Bravazo.log("CastActivity - getStreamPosition Error", t);
		}
		return 0;
	}

	/**
	 * The cast menu item is hidden when no selector exists or when the item has no action view;
	 * otherwise the button is bound to this class's selector.
	 */
	public void createCastButton(Menu _items) {
		// Associate a cast button with the MenuItem
		MenuItem mediaRouteMenuItem = _items.findItem(R.id.menu_chromecast);
		if (mediaRouteMenuItem != null) {
			if (mMediaRouteSelector != null) {
				MediaRouteButton mediaRouteButton = (MediaRouteButton) mediaRouteMenuItem.getActionView();
				if (mediaRouteButton != null) {
					mediaRouteButton.setRouteSelector(mMediaRouteSelector);
				} else {
					mediaRouteMenuItem.setVisible(false);
				}
			} else {
				mediaRouteMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * The item is visible only when at least one known route supports the receiver's category; for
	 * example, with no routes discovered it stays hidden.
	 */
	void prepareCastButton(Menu _items) {
		// Show the cast button only when a matching route is available
		boolean available = false;
		if (mMediaRouter != null) {
			List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {
				for (MediaRouter.RouteInfo route : routes) {
					if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
						available = true;
						break;
					}
				}
			}
		}
		MenuItem mediaRouteMenuItem = _items.findItem(R.id.menu_chromecast);
		if (mediaRouteMenuItem != null) {
			mediaRouteMenuItem.setVisible(available);
		}
	}

	public static boolean isCasting() {
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected())
			return true;
		return false;
	}

	/**
	 * While casting, each volume key press moves the receiver volume by 0.05, clamped to the range
	 * 0 to 1. For example, 0.98 plus 0.05 gives 1.03, which is clamped to 1.0. Up and down are
	 * consumed; mute sets 0 and still falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int _keycode, KeyEvent _event) {
		if (isCasting()) {
			try {
				if (_keycode == KeyEvent.KEYCODE_VOLUME_UP) {
					double newVolume = Cast.CastApi.getVolume(mApiClient) + .05;
					if (newVolume > 1.0)
						newVolume = 1.0;
					Cast.CastApi.setVolume(mApiClient, newVolume);
					return true;
				} else if (_keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					double newVolume = Cast.CastApi.getVolume(mApiClient) - .05;
					if (newVolume < 0.0)
						newVolume = 0.0;
					Cast.CastApi.setVolume(mApiClient, newVolume);
					return true;
				} else if (_keycode == KeyEvent.KEYCODE_VOLUME_MUTE) {
					Cast.CastApi.setVolume(mApiClient, 0.0);
				}
			} catch (Throwable t) {
				Bravazo.log("CastActivity - Problem setting volume", t);
			}
		}

		return super.onKeyDown(_keycode, _event);
	}

	/**
	 * Percent-encodes only the seven listed characters and leaves everything else, including % and
	 * spaces, as it is; null comes back unchanged. For example, "a,b|c" becomes "a%2Cb%7Cc".
	 */
	public static String cleanURL(String _url) {
		if (_url == null) {
			return _url;
		}
		String result = _url;
		result = result.replace("^", "%5E");
		result = result.replace("\\", "%5C");
		result = result.replace(",", "%2C");
		result = result.replace("|", "%7C");
		result = result.replace("`", "%60");
		result = result.replace("<", "%3C");
		result = result.replace(">", "%3E");
		return result;
	}

	/**
	 * Serves files from the data directory plus the storage location, on the current Wi-Fi address
	 * and a fixed port. A running server is stopped first, and a fresh token is made for every
	 * start, so URLs from an earlier server are refused.
	 */
	public void startWebServer() {
		boolean quiet = Constants.DEBUG;
		String hostname = getIPAddress(true);
		int port = 25453;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActiveActivity);
		final String pathToSync = SDKHelper.getDataDirectoryProperty(mActiveActivity);
		File rootdir = new File(pathToSync + SDKHelper.getStorageLocation(mActiveActivity));

		Map<String, String> cmdline = new HashMap<String, String>();
		cmdline.put("host", hostname);
		cmdline.put("port", "" + port);
		cmdline.put("quiet", String.valueOf(quiet));
		cmdline.put("home", rootdir.getAbsolutePath());

		List<File> rootDirs = new ArrayList<File>();
		rootDirs.add(rootdir);

		if (mSimpleWebServer != null) {
			stopWebServer();
		}
		mServerToken = UUID.randomUUID().toString();
		mSimpleWebServer = new SimpleWebServer(hostname, port, rootDirs, quiet) {
			@Override
			public Response serve(IHTTPSession session) {
				// The token query parameter must match exactly; otherwise the server answers with
				// a forbidden response and serves no file.
				if (!mServerToken.equals(session.getParms().get("token"))) {
					return getForbiddenResponse("No token.");
				}
				return super.serve(session);
			}
		};
		try {
			// A failed start is only logged.
			mSimpleWebServer.start();
			Bravazo.log("CastActivity - server started on " + hostname);
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Couldn't start server", t);
		}
	}

	/**
	 * Does nothing when no server is running, so destroyCast can call it unconditionally.
	 */
	public static void stopWebServer() {
		if (mSimpleWebServer != null) {
			Bravazo.log("CastActivity - stopping server...");
			mSimpleWebServer.stop();
			mSimpleWebServer = null;
		}
	}

	/**
	 * Returns null when no server is running. The file name is the image id with one trailing
	 * ".jpg" removed and then added back, so "B.jpg" and "B" both give "B.jpg". The default layout
	 * is host:port/.A/.B/B.jpg for album A and image B; NEW_DIRECTORIES shortens it to
	 * host:port/B.jpg. Every URL ends with ?token= and the current session token.
	 */
	public String getURL(SnapAlbum _album, SnapImage _image) {
		if (mSimpleWebServer != null) {
			int port = mSimpleWebServer.getListeningPort();
			String hostname = getIPAddress(true);
			String id = (String) _image.get("id");
			if (id.endsWith(".jpg")) {
				id = id.substring(0, id.lastIndexOf('.'));
			}
			id += ".jpg";
			// The directory segment uses the raw image id, including any ".jpg" suffix; only the
			// final segment uses the normalised name.
			String url = "http://" + hostname + ":" + port + "/." + Uri.encode((String) _album.get("id")) + "/." + Uri.encode((String) _image.get("id")) + "/" + Uri.encode(id);
			if (Constants.NEW_DIRECTORIES) {
				url = "http://" + hostname + ":" + port + "/" + Uri.encode(id);
			}
			return url + "?token=" + mServerToken;
		}
		return null;
	}

	/**
	 * Get the IP address of the Wi-Fi connection
	 *
	 * @param useIPv4 unused
	 * @return address or null if it can't be determined
	 */
	public String getIPAddress(boolean useIPv4) {
		try {
			// WifiInfo reports the IPv4 address as an int. On little-endian platforms its bytes
			// are reversed so that BigInteger produces the first octet first, the order
			// InetAddress.getByAddress expects. Any failure is logged and yields null.
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();

			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				ipAddress = Integer.reverseBytes(ipAddress);
			}

			byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

			String ipAddressString;
			ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
			return ipAddressString;
		} catch (Throwable ex) {
			Bravazo.log("Unable to get host address", ex);
		}
		return null;
	}

}
