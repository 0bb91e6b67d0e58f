/*
 * Runs as a started service that keeps an ongoing notification for the current cast session.
 * onCreate registers a Listener with CastActivity, whose callbacks either stop the service when
 * the cast application disconnects or rebuild the notification when the remote player's status
 * changes. setupNotification picks an icon, downloading a new image on a background thread or
 * reusing the cached or default bitmap, then build assembles the RemoteViews and stores
 * mNotification, which startForeground posts. The notification's buttons send
 * ACTION_TOGGLE_PLAYBACK or ACTION_STOP back to onStartCommand, and onDestroy cancels the
 * notification, unregisters the listener and clears the icon cache.
 */
package com.bravazo.gfolio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.net.URL;

/**
 * A service that handles the notification for media playback
 */
public class CastNotificationService extends Service 
{
    /**
     * Action strings used both when the button intents are built and when onStartCommand matches
     * them.
     */
    public static final String ACTION_TOGGLE_PLAYBACK = "com.bravazo.gfolio.action.toggleplayback";
    public static final String ACTION_STOP = "com.bravazo.gfolio.action.stop";

    /**
     * Shared by startForeground and cancel, so removeNotification clears the same notification
     * that was posted.
     */
    private static int NOTIFICATION_ID = 21347;
    private Notification mNotification;
    /**
     * Gates both the button wiring in build and the handling of the two actions in onStartCommand.
     */
    boolean mIsIcsOrAbove = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? true : false;
    private Listener mListener;

    /**
     * Last downloaded icon and its URL; written on the download thread and read when a later
     * update carries the same URL.
     */
    private Uri		mCacheUrl = null;
    private Bitmap  mCacheBitmap = null;
    
    /**
     * Inner class so its callbacks can reach stopSelf and the service's own update method.
     */
    public class Listener
    {
        public void onApplicationDisconnected(int errorCode)
        {
            Bravazo.log("CastNotificationService - onApplicationDisconnected");
            // Stopping leads to onDestroy, which removes the notification.
            stopSelf();
        }

        public void onRemoteMediaPlayerStatusUpdated(final GalleryActivity activity)
        {
        	CastNotificationService.this.onRemoteMediaPlayerStatusUpdated(activity);
        }
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        Bravazo.log("CastNotificationService - onCreate");
        mListener = new Listener();
        CastActivity.addCastListener(mListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Bravazo.log("CastNotificationService - onStartCommand");
        // The intent can be null when the system restarts the service; then nothing is done.
        if (intent != null) 
        {
            String action = intent.getAction();
            Bravazo.log("CastNotificationService - onStartCommand: action: " + action);
            // Any other action, or none, only keeps the service running.
            if (ACTION_TOGGLE_PLAYBACK.equals(action) && mIsIcsOrAbove) 
            {
                togglePlayback();
            }
            else if (ACTION_STOP.equals(action) && mIsIcsOrAbove)
            {
                stopApplication();
            }
        }
        // Sticky in compatibility mode: the system may restart the service after killing it.
        return Service.START_STICKY_COMPATIBILITY;
    }

    private void removeNotification() 
    {
        Bravazo.log("CastNotificationService - removeNotification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void setupNotification(final GalleryActivity activity, final MediaInfo info) 
    {
        Bravazo.log("CastNotificationService - setupNotification: " + info);
        // With no media info the current notification is left as it is.
        if (null == info) {
            return;
        }
        try {
            MediaMetadata mm = info.getMetadata();
            Uri imageUrl = null;
            // Only the first image in the metadata is used.
            if (!mm.getImages().isEmpty()) 
            {
                imageUrl = mm.getImages().get(0).getUrl();
            }

            // a new image is downloaded in the background; otherwise the cached or default icon is used
            if (imageUrl != null && imageUrl.equals(mCacheUrl) == false)
            {
            	// The network fetch runs off the calling thread; the cache is filled before build,
            	// so a later update with the same URL takes the cached path.
            	Thread thread = new Thread(new Runnable()
            	{
			        @Override
			        public void run() 
			        {
			        	URL imageUrl = null;
			            try 
			            {
			                // The URL is read from the metadata again inside the thread rather
			                // than taken from the outer local.
			                final Uri url = info.getMetadata().getImages().get(0).getUrl();
			                imageUrl = new URL(url.toString());
			                final Bitmap icon = BitmapFactory.decodeStream(imageUrl.openStream());
			                mCacheUrl = url;
			                mCacheBitmap = icon;
			                build(activity, info, icon);
			                // Posted from the worker thread once the bitmap is ready.
			                startForeground(NOTIFICATION_ID, mNotification);
			            } 
			            catch (Throwable e) 
			            {
			                // On failure this update posts nothing and the cache keeps its old
			                // URL, so the next update with this URL tries the download again.
			                Bravazo.log("CastNotificationService - setIcon(): Failed to load the image with url: " + imageUrl + " due to network issues, using the default one", e);
			            }
			        }
			    });

			    thread.start();
            }
            else
            {
            	// Reached when there is no image URL or it matches mCacheUrl: no URL gives the app
            	// icon, a matching URL reuses the cached bitmap.
            	Bitmap image = mCacheBitmap;
                if (imageUrl == null) 
                {
                    image = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                }
                build(activity, info, image);
                startForeground(NOTIFICATION_ID, mNotification);
            }

        } 
        catch (Throwable e) 
        {
        }
    }

    private void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity) 
    {
        try 
        {
            // Status updates are ignored unless a cast session is active.
            if (CastActivity.isCasting()) 
            {
            	setupNotification(activity, CastActivity.getRemoteMediaInformation());
            }
        }
        catch (Throwable e) 
        {
            Bravazo.log("CastNotificationService - Failed to update the playback status due to network issues", e);
        }
    }

    @Override
    public void onDestroy() 
    {
        Bravazo.log("CastNotificationService - onDestroy");
        removeNotification();
        if (null != mListener) 
        {
        	// Unregistering takes no argument; the field is then cleared so this runs only once.
        	CastActivity.removeCastListener();
            mListener = null;
        }
        mCacheUrl = null;
        mCacheBitmap = null;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Not bindable; the service is only started.
        return null;
    }

    private RemoteViews build(GalleryActivity activity, MediaInfo info, Bitmap icon) 
    {
        Bravazo.log("CastNotificationService - build: hasGallery: " + (activity != null));
        Intent intent = new Intent(this, GalleryActivity.class);
        // Extras are added only when a gallery activity is known; without one the notification
        // also gets no content intent further down.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
        if (activity != null)
        {
        	intent.putExtra("casting", true);
        	intent.putExtra("account", activity.getBravazo().getAccount());
	        intent.putExtra("album", activity.getAlbum());
	        intent.putExtra("selection", activity.getCastSelection());
	        intent.putExtra("filter", activity.getRatingFilter());
	        intent.putExtra("tagFilter", activity.getTagFilter());
        }

        // FLAG_CANCEL_CURRENT replaces an earlier pending intent so the newest extras are
        // delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.cast_notification);

        if (mIsIcsOrAbove) 
        {
            addPendingIntents(remoteViews);
        }
        if (icon != null) 
        {
            remoteViews.setImageViewBitmap(R.id.iconView, icon);
        }

        // Falls back to the app name when the title is null or blank.
        String title = info.getMetadata().getString(MediaMetadata.KEY_TITLE);

        if (title == null || title.trim().equals("") == true)
        	remoteViews.setTextViewText(R.id.titleView, getResources().getString(R.string.app_name));
        else
        	remoteViews.setTextViewText(R.id.titleView, title);
        remoteViews.setTextViewText(R.id.subTitleView, getResources().getString(R.string.casting_to_device, CastActivity.getDeviceName()));

        // Ongoing and not auto-cancelled, so neither tapping nor swiping dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon)
        .setContent(remoteViews)
        .setAutoCancel(false)
        .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android O and later a minimum-importance channel, its id taken from the
            // SyncService class name, is created on every build before being attached; creating an
            // existing channel again does not add a second one.
            String id = SyncService.class.getName();
            
            CharSequence name = getResources().getString(R.string.chromecast);
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(id);
        }

        if (activity != null)
        	builder.setContentIntent(pendingIntent);
        mNotification = builder.build();
        // The RemoteViews are also set directly on contentView after building.
        mNotification.contentView = remoteViews;
        return remoteViews;
    }

    private void addPendingIntents(RemoteViews rv) 
    {
        // Play and pause buttons are shown only for video/mp4 and other types hide both; with no
        // media info their visibility stays as the layout defines it.
        MediaInfo selectedMedia = CastActivity.getRemoteMediaInformation();

        if (selectedMedia != null) 
        {
            if ("video/mp4".equals(selectedMedia.getContentType())) 
            {

            	Intent playbackIntent = new Intent(getApplicationContext(), CastNotificationService.class);
            	playbackIntent.setPackage(getPackageName());
            	playbackIntent.setAction(ACTION_TOGGLE_PLAYBACK);
            	PendingIntent playbackPendingIntent = PendingIntent.getService(getApplicationContext(), 0, playbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            	rv.setOnClickPendingIntent(R.id.pauseView, playbackPendingIntent);
            	rv.setOnClickPendingIntent(R.id.playView, playbackPendingIntent);

                // Both buttons send the same toggle intent; only the one matching the current
                // state is visible, pause while playing.
                if (CastActivity.isPlaying()) 
                {
                	rv.setViewVisibility(R.id.pauseView, View.VISIBLE);
                	rv.setViewVisibility(R.id.playView, View.GONE);
                }
                else
                {
                	rv.setViewVisibility(R.id.pauseView, View.GONE);
                	rv.setViewVisibility(R.id.playView, View.VISIBLE);
                }
            }
            else 
            {
            	rv.setViewVisibility(R.id.pauseView, View.GONE);
            	rv.setViewVisibility(R.id.playView, View.GONE);
            }
        }

        // The remove button is wired whatever the media type.
        Intent removeIntent = new Intent(getApplicationContext(), CastNotificationService.class);
        removeIntent.setPackage(getPackageName());
        removeIntent.setAction(ACTION_STOP);
        PendingIntent removePendingIntent = PendingIntent.getService(getApplicationContext(), 0, removeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rv.setOnClickPendingIntent(R.id.removeView, removePendingIntent);
    }

    private void togglePlayback() 
    {
        try 
        {
            Bravazo.log("CastNotificationService - togglePlayback");
            // Chooses pause or play from the current playing state; any failure is only logged.
            if (CastActivity.isPlaying())
            	CastActivity.castPause();
            else
            	CastActivity.castPlay();
        }
        catch (Exception e) 
        {
            Bravazo.log("Failed to toggle the playback", e);
        }
    }

    private void stopApplication() 
    {
        try 
        {
            Bravazo.log("CastNotificationService - Calling stopApplication");
            CastActivity.destroyCast(this);
        }
        catch (Exception e) 
        {
            Bravazo.log("Failed to disconnect application", e);
        }
        // The service stops even when tearing down the cast fails.
        stopSelf();
    }
}
