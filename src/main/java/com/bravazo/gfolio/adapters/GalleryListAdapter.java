/*
 * Supplies full-screen gallery pages for a GalleryActivity on top of SharedImageAdapter and starts
 * video playback when a page's play button is tapped. addVideoControl builds a play button whose
 * tag holds the item's video link. onClick reads that tag together with the gallery's selected
 * item. It then either plays a local file that already exists or hands the button and item to
 * PlayVideoTask. playVideo picks one of three routes: casting through a MediaController bound to a
 * CastMediaPlayer, the app's VideoActivity for some file types, or an external player intent with
 * a store prompt as the fallback. The nested listeners restore the page views and notify the
 * activity when a MediaPlayer is prepared, fails or finishes, and m_parent is cast to
 * GalleryActivity throughout.
 */
package com.bravazo.gfolio.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.CastMediaPlayer;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SnapFileProvider;
import com.bravazo.gfolio.VideoActivity;
import com.bravazo.gfolio.VideoWebServer;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.ZoomImageView;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.PlayVideoTask;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GalleryListAdapter extends SharedImageAdapter implements View.OnTouchListener, View.OnClickListener {

	/**
	 * Screen size in pixels, measured lazily by getLayoutParams; zero means not yet measured.
	 */
	private int m_width = 0;
	private int m_height = 0;
	/**
	 * View id given to the cast icon that playVideo adds over the page while casting.
	 */
	public final static int CAST_ICON = 0x00006CBD;
	/**
	 * Resource id read from the first attribute of the mygallery styleable; getResourceId yields 0
	 * when that attribute is not set.
	 */
	int m_galleryItemBackground = 0;

	public GalleryListAdapter(GalleryActivity context, List<SnapImage> images) {
		super(context, context.getBravazo(), context.getAlbum(), images, "image");
		m_parent = context;
		TypedArray attrs = context.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = attrs.getResourceId(0, 0);
		// The TypedArray must be recycled once the value has been read out of it.
		attrs.recycle();
	}

	/**
	 * Same as the two-argument constructor, except that the superclass receives a null album
	 * instead of the activity's album.
	 */
	public GalleryListAdapter(GalleryActivity context, List<SnapImage> images, boolean long_list) {
		super(context, context.getBravazo(), null, images, "image");
		m_parent = context;
		TypedArray attrs = context.obtainStyledAttributes(R.styleable.mygallery);
		m_galleryItemBackground = attrs.getResourceId(0, 0);
		attrs.recycle();
	}

	public GalleryActivity getParent() {
		return (GalleryActivity) m_parent;
	}

	public void setParent(GalleryActivity parent) {
		m_parent = parent;
	}

	@Override
	public int getRating(String id) {
		// Ratings are held by the activity, so the adapter only delegates.
		return getParent().getRating(id);
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		// Cache the screen size the first time it is needed.
		if (m_width == 0 || m_height == 0) {
			WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			m_width = metrics.widthPixels;
			m_height = metrics.heightPixels;
		}
		// The pages always fill the Gallery, whatever size was cached above.
		return new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	@Override
	public View addVideoControl(SnapImage image) {
		ImageButton imageButton = new ImageButton(m_parent);
		// This tag will be used in the onclick event handler.
		imageButton.setId(R.id.button);
		WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		int dps = metrics.densityDpi;
		// Converts the 92 dp button size to pixels: scale is densityDpi divided by 160, so at 320
		// dpi the scale is 2.0 and the button is 184 px square.
		float scale = (float) dps / (float) DisplayMetrics.DENSITY_DEFAULT;
		int pixels = (int) (scale * 92.0f);
		GalleryActivity parent = (GalleryActivity) m_parent;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pixels, pixels, Gravity.CENTER);
		imageButton.setLayoutParams(params);
		// In a slideshow the button gets no background and no image, which leaves a transparent
		// tap area centred on the page.
		if (parent.isSlideshow()) {
			imageButton.setBackgroundDrawable(null);
		} else {
			imageButton.setPadding(1, 1, 1, 1);
			imageButton.setBackgroundResource(R.drawable.rounded_video_play);
			imageButton.setImageResource(R.drawable.ic_play_circle_120);
		}
		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageButton.setOnClickListener(this);
		// The tag is the item id unless Constants.fotoFolio is set, in which case it is the item's
		// "source" field; onClick returns early if the tag is null.
		String id = (String) image.get("id");
		// Remember where the video link is. It's buried under the media info.
		String videoURL = id;
		if (Constants.fotoFolio) {
			videoURL = (String) image.get("source");
		}
		imageButton.setTag(videoURL);
		return imageButton;
	}

	@SuppressLint("NewApi")
	@Override
	public void buildImageView(View imageView) {
		// onTouch returns false, so touches still reach the page's normal handling.
		imageView.setOnTouchListener(this);

		// Any failure while applying the styled background is swallowed so that page setup can
		// continue.
		try {
			imageView.setBackgroundResource(m_galleryItemBackground);
		} catch (Throwable e) {
		}

		// A solid white or black base colour, depending on the light-gallery setting.
		if (SDKHelper.isLightGallery((GalleryActivity) m_parent)) {
			imageView.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
		} else {
			imageView.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
		}
		imageView.setFadingEdgeLength(0);
		imageView.setPadding(0, 0, 0, 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		// Slideshow and normal viewing read separate preference keys, and both default to "black".
		String background = prefs.getString(((GalleryActivity) m_parent).isSlideshow() ? "slideshowBackground" : "slideBackground", "black");
		// For blur backgrounds on API 21 and later, the page is made transparent. An extra
		// centre-cropped ImageView is inserted at index 0 of the parent FrameLayout so that it
		// draws behind the image. It is created once per ViewHolder, which requires the view's tag
		// to be a ViewHolder and its parent to be a FrameLayout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (background.equals("blur") || background.equals("blur_dark"))) {
			imageView.setBackgroundColor(m_parent.getResources().getColor(R.color.transparent));
			ViewHolder holder = (ViewHolder) imageView.getTag();
			if (holder.mImageBackground == null) {
				ImageView getMoreView = new ImageView(m_parent);
				getMoreView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.mImageBackground = getMoreView;
				((FrameLayout) (imageView.getParent())).addView(getMoreView, 0);
			}
		}
	}

	public static String getExternalVideoURL(GalleryActivity activity, String url, boolean nat) {
		VideoWebServer videoServer = activity.getVideoWebServer(nat);
		// The URL is encoded with Uri.encode so its own query characters stay inside the url
		// parameter; for example "a b?x=1" becomes "a%20b%3Fx%3D1". The nat flag picks which
		// VideoWebServer the activity returns.
		String externalURL = "http://" + videoServer.mHostname + ":" + videoServer.mPort + "/?url=" + Uri.encode(url) + "&token=" + videoServer.mToken;
		return externalURL;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		String videoURL = (String) v.getTag();
		if (videoURL == null)
			return;
		GalleryActivity parent = (GalleryActivity) m_parent;
		// The clicked item is taken from the gallery's current selection, not from the view
		// itself.
		SnapImage image = (SnapImage) parent.getGallery().getSelectedItem();
		String type = (String) image.get("type");
		// For a non-video item on a TV device, the tap is replayed as a DPAD center key-down; on
		// other devices nothing happens.
		if (!"video".equals(type)) {
			if (SDKHelper.isTV(parent)) {
				// On TV devices a tap on a non-video item is forwarded as a DPAD center press.
				parent.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
			}
			return;
		}
		// The progress layout shown here is hidden again at the start of playVideo.
		View progressLayout = m_parent.findViewById(R.id.progresslayout);
		progressLayout.setVisibility(View.VISIBLE);
		Bravazo bravazo = parent.getBravazo();
		String videoFile = bravazo.getImageFileURL(parent, (String) parent.getAlbum().get("id"), (String) image.get("id"), videoURL, false);
		// Builds the local video path by cutting the cached file path at its last dot and
		// appending the item's name, so "/cache/abc.jpg" with the name "clip.mp4" becomes
		// "/cache/abcclip.mp4".
		videoFile = videoFile.substring(0, videoFile.lastIndexOf('.')) + image.get("name");
		// While casting, PlayVideoTask is used even if the local file exists.
		if (CastActivity.isCasting() || !(new File(videoFile).exists())) {
			new PlayVideoTask(parent, this, v, videoURL, image).execute();
		} else {
			playVideo(v, videoFile);
		}
	}

	public void playVideo(final View v, final String videoURL) {
		m_parent.findViewById(R.id.progresslayout).setVisibility(View.GONE);

		// The selected page is a FrameLayout, and its image view carries the selected position as
		// its view id.
		FrameLayout layout = (FrameLayout) getParent().getGallery().getSelectedView();
		if (SDKHelper.isLightGallery((GalleryActivity) m_parent)) {
			layout.setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
		} else {
			layout.setBackgroundColor(m_parent.getResources().getColor(R.color.black));
		}
		View imageView = layout.findViewById(getParent().getGallery().getSelectedItemPosition());
		// Without the image view there is nothing to hide or anchor to, so playback is abandoned.
		if (imageView == null) {
			Bravazo.log("playVideo exiting because imageview is null");
			return;
		}
		ViewHolder holder = (ViewHolder) imageView.getTag();

		MediaController mediaController = new MediaController(m_parent);
		mediaController.setClickable(false);
		SnapImage image = (SnapImage) ((GalleryActivity) m_parent).getGallery().getSelectedItem();
		// Cast route. The play button and the image are hidden. If a VideoView with id 844 is in
		// the page, its playback position is saved, playback stops and the view is removed, so the
		// cast resumes from that position (0 otherwise).
		if (CastActivity.isCasting()) {
			int position = 0;
			v.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			View video = layout.findViewById(844);
			if (video != null && video instanceof VideoView) {
				VideoView videoView = (VideoView) video;
				position = videoView.getCurrentPosition();
				videoView.stopPlayback();
				videoView.setMediaController(null);
				layout.removeView(video);
			}
			// The controller's play, pause and seek actions drive the cast session rather than a
			// local player.
			mediaController.setMediaPlayer(new CastMediaPlayer((GalleryActivity) m_parent));
			mediaController.setAnchorView(layout);

			mediaController.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Only the volume keys are passed to the activity; every other key is reported
					// as unhandled.
					switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_VOLUME_MUTE:
						return m_parent.onKeyDown(keyCode, event);
					}
					return handled;
				}
			});

			// The cast icon is added next to the image in its parent and carries the
			// MediaController as its tag.
			ImageView castImage = new ImageView(m_parent);
			castImage.setId(CAST_ICON);
			castImage.setImageResource(R.drawable.casticon);
			ViewGroup vg = (ViewGroup) imageView.getParent();
			vg.addView(castImage);
			if (SDKHelper.isLightGallery((GalleryActivity) m_parent)) {
				((ViewGroup) (imageView.getParent())).setBackgroundColor(m_parent.getResources().getColor(R.color.ef_white));
			} else {
				((ViewGroup) (imageView.getParent())).setBackgroundColor(m_parent.getResources().getColor(R.color.black));
			}
			castImage.setTag(mediaController);
			// show(Integer.MAX_VALUE) keeps the controller on screen; the cast gets an external
			// URL with nat set to true, built from the cleaned URL, plus the saved start position.
			mediaController.show(Integer.MAX_VALUE);
			((GalleryActivity) m_parent).castVideo(mediaController, getExternalVideoURL((GalleryActivity) m_parent, CastActivity.cleanURL(videoURL), true), ((GalleryActivity) m_parent).getAlbum(), image, position);
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		boolean vlc = prefs.getBoolean("usevlc", false);
		String imageName = (String) image.get("name");
		// The in-app player is used only when the usevlc preference is off, the device is not
		// flagged AMAZON_DEVICE or runs API 21 or later, and the name ends in .mp4, .mov or .webm
		// in any case, so "Clip.MOV" qualifies.
		if (!vlc && ((Constants.AMAZON_DEVICE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) || !Constants.AMAZON_DEVICE) && imageName != null && (imageName.toLowerCase().endsWith(".mp4") || imageName.toLowerCase().endsWith(".mov") || imageName.toLowerCase().endsWith(".webm"))) {
			// Remote http links pass through unchanged; local paths become content URIs from the
			// file provider authority.
			String uri = videoURL.startsWith("http") ? videoURL : SnapFileProvider.getUriForFile(m_parent, "com.bravazo.fotofolio2.fileprovider", new File(videoURL)).toString();
			// badSurfaceView starts true when the videoRotation preference is false. It is then
			// set to whether the image's orientation matches the video's. For example, an image
			// 1920 wide and 1080 high with metadata giving width 1080 and height 1920 yields
			// false. Missing metadata counts as landscape, and any exception keeps the value true.
			boolean badSurfaceView = prefs.getBoolean("videoRotation", false) == false;
			if (badSurfaceView) {
				try {
					boolean rotatedImage = (((ZoomImageView) imageView).m_width > ((ZoomImageView) imageView).m_height);
					String mediaData = (String) image.get("videoMediaMetadata");
					JSONObject json = new JSONObject();
					// If we don't have the metadata go ahead and assume that it is rotated.
					boolean rotated = mediaData != null ? (json = new JSONObject(mediaData)).getInt("width") > json.getInt("height") : true;
					badSurfaceView = rotatedImage == rotated;
					Bravazo.log("Morgan - using surface view for video: " + badSurfaceView);
				} catch (Throwable t) {
					Bravazo.log("", t);
				}
			}

			((GalleryActivity) m_parent).onVideoActivity();
			// Video is muted when music is playing, or in a slideshow when slideshowMuteVideos is
			// on.
			boolean muteVideo = ((GalleryActivity) m_parent).isPlayingMusic() || (prefs.getBoolean("slideshowMuteVideos", false) && ((GalleryActivity) m_parent).isSlideshow());
			VideoActivity.startActivity(m_parent, ((GalleryActivity) m_parent).getBravazo().getAccount(), uri, ((GalleryActivity) m_parent).isSlideshow(), badSurfaceView, muteVideo);

			return;
		}

		// Fallback route: an explicit intent to the external player's StartActivity. If that app
		// is missing, ActivityNotFoundException drops through to the store prompt below.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (!videoURL.startsWith("http")) {
				intent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.fotofolio2.fileprovider", new File(videoURL)), "video/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// Remote videos go through the web server with nat set to false, and a random rdm1
				// parameter is added so each call produces a different URL.
				intent.setDataAndType(Uri.parse(getExternalVideoURL((GalleryActivity) m_parent, videoURL, false) + "&rdm1=" + new Random().nextInt()), "video/*");
			}
			intent.setClassName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
			m_parent.startActivity(intent);
			return;
		} catch (ActivityNotFoundException x) {
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (!videoURL.startsWith("http")) {
			intent.setDataAndType(SnapFileProvider.getUriForFile(m_parent, "com.bravazo.fotofolio2.fileprovider", new File(videoURL)), "video/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.parse(getExternalVideoURL((GalleryActivity) m_parent, videoURL, false) + "&rdm1=" + new Random().nextInt()), "video/*");
		}
		// The store link is chosen by the AMAZON_STORE and AMAZON_DEVICE flags.
		final String link = !Constants.AMAZON_STORE && !Constants.AMAZON_DEVICE ? "market://details?id=org.videolan.vlc" : "amzn://apps/android?p=org.videolan.vlc&ie=UTF8&camp=1789&creative=9325&creativeASIN=B00U65KQMQ&linkCode=as2&tag=ASSOCIATE_TAG&linkId=LINK_ID";
		// Records that the user was prompted; commit writes synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("promptedVLC", true);
		editor.commit();
		// The positive button opens the store link as a new task, and the negative button only
		// dismisses the dialog.
		MaterialDialog dialog = new MaterialDialog.Builder(getParent()).title(R.string.app_name).content(R.string.vlc_required).positiveText(R.string.vlc_get).onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_parent.startActivity(intent);
			}
		}).negativeText(R.string.dialog_no).onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
			}
		}).build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	/**
	 * Once the video is ready, it hides the loading text and progress and the controller. In a
	 * slideshow it also mutes the player when muteVideos is on, which defaults to true.
	 */
	static class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
		final GalleryListAdapter adapter;
		final TextView text;
		final View progress;
		final SharedPreferences prefs;
		final MediaController mediaController;
	
		VideoPreparedListener(GalleryListAdapter adapter, TextView text, View progress, SharedPreferences prefs, MediaController mediaController) {
			this.adapter = adapter;
			this.text = text;
			this.progress = progress;
			this.prefs = prefs;
			this.mediaController = mediaController;
		}
	
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			text.setVisibility(View.GONE);
			if (progress != null)
				progress.setVisibility(View.GONE);
			if (adapter.getParent() != null && adapter.getParent().isSlideshow() && prefs.getBoolean("muteVideos", true)) {
				mediaPlayer.setVolume(0, 0);
			}
			mediaController.hide();
		}
	}

	/**
	 * On a playback error, the button and image are shown again. In a slideshow it reports the
	 * video as completed and returns true. Otherwise it returns false, and MediaPlayer then goes
	 * on to call its completion listener.
	 */
	static class VideoErrorListener implements MediaPlayer.OnErrorListener {
		final GalleryListAdapter adapter;
		final TextView text;
		final View progress;
		final View view;
		final View imageView;
	
		VideoErrorListener(GalleryListAdapter adapter, TextView text, View progress, View view, View imageView) {
			this.adapter = adapter;
			this.text = text;
			this.progress = progress;
			this.view = view;
			this.imageView = imageView;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			text.setVisibility(View.GONE);
			if (progress != null)
				progress.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			if (adapter.getParent() != null && adapter.getParent().isSlideshow()) {
				adapter.getParent().videoCompleted();
				return true;
			}
			return false;
		}

	}

	/**
	 * On completion, it removes the VideoView from the page and restores the button, the image and
	 * the holder's web view if there is one. It then tells the activity that the video completed
	 * whenever the adapter's parent is set.
	 */
	static class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
		final GalleryListAdapter adapter;
		final FrameLayout layout;
		final VideoView video; 
		final TextView text;
		final View progress;
		final View view;
		final View imageView;
		final ViewHolder tag;

		VideoCompletionListener(GalleryListAdapter adapter, FrameLayout layout, VideoView video, TextView text, View progress, View view, View imageView, ViewHolder tag) {
			this.adapter = adapter;  
			this.layout = layout;
			this.video = video;
			this.text = text;
			this.progress = progress;
			this.view = view;
			this.imageView = imageView;
			this.tag = tag;
		}
	
		@Override
		public void onCompletion(MediaPlayer mp) {
			layout.removeView(video);
			text.setVisibility(View.GONE);
			if (progress != null)
				progress.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			if (tag.m_webView != null)
				tag.m_webView.setVisibility(View.VISIBLE);
			if (adapter.getParent() != null)
				adapter.getParent().videoCompleted();
		}
	}
}
