/*
 * Plays one video URL full screen with ExoPlayer. Remote URLs go through a custom HTTP data source
 * tied to the app's Bravazo session, while content: and file: URIs use the library's default
 * source. mSavedInstanceState is the handoff between teardown and rebuild: releaseExoPlayer writes
 * position, window index and URL into it, and resumeExoPlayer rebuilds the player from it through
 * initVideo. On API 24+ the player lives from onStart to onStop; below that it lives from onResume
 * to onPause. Background music is paused and resumed with local PAUSE_MUSIC broadcasts until
 * mPauseMusic is cleared by back or end of video.
 */
package com.bravazo.gfolio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.RepeatModeUtil;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

public class VideoActivity extends SnapCompatLockActivity 
{
    /**
     * Static, so it outlives the instance: startActivity clears it and onBackPressed sets it.
     */
    public static boolean mBackPressed;
    private static final String PROPERTY_SLIDESHOW = "slideshow";
    private static final String PROPERTY_SURFACEVIEW = "surfaceView";
    private static final String PROPERTY_VIDEO_POSITION = "position";
    private static final String PROPERTY_VIDEO_WINDOW = "window.index";
    private static final String PROPERTY_URL = "url";
    private SimpleExoPlayer mExoPlayer;
    private PlayerView mExoPlayerView;
    private FrameLayout mLayout;
    private String mUrl;
    private Account mAccount;
    /**
     * Holds the position, window index and URL. onCreate seeds it from the system bundle,
     * onSaveInstanceState replaces it with outState, and releaseExoPlayer writes into it.
     */
    private Bundle mSavedInstanceState;
    private ProgressBar mProgress;
    /**
     * Cleared when leaving by back or end of video, after which onPause and onResume stop sending
     * music broadcasts.
     */
    private boolean mPauseMusic = true;
    private MediaSource mExoMediaSource;

    /**
     * A null context is ignored. The mute extra is later read with a default of false, and
     * surfaceView with a default of true.
     */
    public static void startActivity(Activity context, Account account, String url, boolean slideshow, boolean surfaceView, boolean mute)
    {
        if (context != null)
        {
            mBackPressed = false;
            Intent intent = new Intent();
            intent.setClass(context, VideoActivity.class);
            intent.putExtra(PROPERTY_URL, url);
            intent.putExtra("account", account);
            intent.putExtra(PROPERTY_SLIDESHOW, slideshow);
            intent.putExtra(PROPERTY_SURFACEVIEW, surfaceView);
            intent.putExtra("mute", mute);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Below API 24 the player is torn down on every pause; onResume then rebuilds it from the
        // saved bundle.
        if (mExoPlayer != null && Build.VERSION.SDK_INT < 24)
            releaseExoPlayer();

        if (mPauseMusic)
            pauseBackgroundMusic();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On API 24+ onStart has already rebuilt the player, so this only acts when no player
        // exists.
        if (mExoPlayer == null || Build.VERSION.SDK_INT < 24)
            resumeExoPlayer();

        if (mPauseMusic)
            playBackgroundMusic();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A live player supplies its current state; otherwise the values from an earlier release
        // are carried forward, so a paused, released player keeps its place. Position is in
        // milliseconds, cast to int.
        if (mExoPlayer != null)
        {
            outState.putInt(PROPERTY_VIDEO_POSITION, (int) mExoPlayer.getCurrentPosition());
            outState.putInt(PROPERTY_VIDEO_WINDOW, mExoPlayer.getCurrentWindowIndex());
        }
        else if (mSavedInstanceState != null)
        {
            outState.putInt(PROPERTY_VIDEO_POSITION, mSavedInstanceState.getInt(PROPERTY_VIDEO_POSITION, 0));
            outState.putInt(PROPERTY_VIDEO_WINDOW, mSavedInstanceState.getInt(PROPERTY_VIDEO_WINDOW, 0));
        }

        outState.putSerializable("account", mAccount);
        outState.putString(PROPERTY_URL, mUrl);


        // Kept so later releases write into the same bundle the system restores and
        // resumeExoPlayer reads.
        mSavedInstanceState = outState;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= 24)
            resumeExoPlayer();
    }

    @Override
    protected void onStop() {
        // The player is released before super.onStop on API 24+, mirroring the build in onStart.
        if (Build.VERSION.SDK_INT >= 24)
            releaseExoPlayer();
        super.onStop();
    }

    /**
     * Records state before release; nulling mExoPlayer lets the next initVideo build a fresh
     * player.
     */
    private void releaseExoPlayer()
    {
        if (mExoPlayer != null)
        {
            if (mSavedInstanceState == null)
                mSavedInstanceState = new Bundle();
            mSavedInstanceState.putInt(PROPERTY_VIDEO_POSITION, (int) mExoPlayer.getCurrentPosition());
            mSavedInstanceState.putInt(PROPERTY_VIDEO_WINDOW, mExoPlayer.getCurrentWindowIndex());
            mSavedInstanceState.putString(PROPERTY_URL, mUrl);
            mExoPlayerView.onPause();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * Needs a saved URL, so on a first launch this does nothing; there, onCreate has already
     * called initVideo.
     */
    private void resumeExoPlayer()
    {
        if (mSavedInstanceState != null)
        {
            String url = mSavedInstanceState.getString(PROPERTY_URL);
            if (url != null)
            {
                initVideo(url);
                mExoPlayerView.onResume();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Stored before super.onCreate so that the initVideo call at the end of onCreate can seek
        // to a restored position.
        mSavedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	// The texture-view layout is used only when the caller passes surfaceView false and
    	// Constants.fotoFolio is false; all other cases use the surface layout.
    	if (!getIntent().getBooleanExtra(PROPERTY_SURFACEVIEW, true) && !Constants.fotoFolio)
            setContentView(R.layout.video_textureview);
        else
            setContentView(R.layout.video);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        View root = findViewById(R.id.content);
        // The stored calibrate value pads all four sides equally, with 0 when it is unset.
        int padding = prefs.getInt("calibrate", 0);
        root.setPadding(padding, padding, padding, padding);

        mUrl = getIntent().getStringExtra(PROPERTY_URL);

        mAccount = (Account)getIntent().getSerializableExtra("account");

        FrameLayout toolbar = (FrameLayout)findViewById(R.id.actionbarLayout);
        FrameLayout.LayoutParams toolbarParams = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
        toolbarParams.topMargin = 0;

        mLayout = (FrameLayout)findViewById(R.id.content);

        mExoPlayerView = (PlayerView) findViewById(R.id.playerView);
        // Controller visibility drives the system UI: when shown, the player gets bottom-inset
        // padding and lights on; when hidden, the padding is cleared and lights go out.
        mExoPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.VISIBLE) {
                    adjustExoPlayerPadding();
                    lightsOn();
                }
                else
                {
                    mExoPlayerView.setPadding(0, 0, 0, 0);
                    lightsOut();
                }
            }
        });
        mExoPlayerView.setErrorMessageProvider(new ExoErrorMessageProvider());
        mExoPlayerView.requestFocus();
        mExoPlayerView.setKeepScreenOn(true);
        mExoPlayerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL);

        // A 50 dp centred spinner laid over the content; initVideo shows it, and the first READY
        // state or an error hides it.
        mProgress = new ProgressBar(this);
        mProgress.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this)
                .color(getResources().getColor(R.color.accent))
                .sweepSpeed(1f)
                .strokeWidth(SDKHelper.scaleToDPI(this, 4))
                .style(1)
                .build());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(this, 50), SDKHelper.scaleToDPI(this, 50));
        progressParams.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(progressParams);
        mLayout.addView(mProgress);
        mProgress.bringToFront();
        lightsOut();
        initVideo(mUrl);
    }

    /**
     * Builds a player only when none exists, but always seeks from the saved bundle and prepares.
     * Example: a saved position of 12000 with window 0 gives seekTo(0, 12000) and a prepare that
     * keeps that position.
     */
    private void initVideo(final String url)
    {
        mUrl = url;
        Bravazo.log("init exo player: " + url);
        if (mExoPlayer == null)
        {
            // The scheme is checked by prefix; any other URL, such as http or https, goes through
            // MyHttpDataSource.
            if (!url.startsWith("content:") && !url.startsWith("file:"))
            {
                HttpDataSource.BaseFactory baseFactory = new HttpDataSource.BaseFactory() {
                    @Override
                    protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
                        // Each data source looks up the Bravazo singleton; if none exists yet, it
                        // restores the stored account and creates one.
                        Bravazo bravazo = Bravazo.INSTANCE;
                        if (bravazo == null)
                        {
                            Account account = Account.restore(VideoActivity.this);
                            bravazo = Bravazo.getInstance(VideoActivity.this, account);
                        }
                        return new MyHttpDataSource(getBaseContext(), bravazo, defaultRequestProperties);
                    }
                };
                mExoMediaSource = new ExtractorMediaSource.Factory(baseFactory).createMediaSource(Uri.parse(url));
            }
            else
            {
                // Local URIs use the default factory with a fixed user-agent string.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "com.bravazo.fotofolio2/1.0 (gzip)");
                mExoMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
            }
            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            // On Wi-Fi the buffer durations are 90 s minimum and maximum, 1.2 s before playback
            // starts, and 4 s after a rebuffer; on other networks the library defaults apply.
            if (SDKHelper.isWIFI(this))
                loadControlBuilder.setBufferDurationsMs(90000, 90000, 1200, 4000);
            DefaultLoadControl loadControl = loadControlBuilder.build();
            mExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), new DefaultTrackSelector(), loadControl);
            mExoPlayer.addListener(new Player.EventListener() {
                // Scoped to this listener and so to one player instance: only that player's first
                // READY state reveals the view and hides the spinner.
                boolean mFirstPlay = true;

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        if (mFirstPlay) {
                            mProgress.setVisibility(View.GONE);
                            mExoPlayerView.setVisibility(View.VISIBLE);
                            mExoPlayerView.requestFocus();
                            hideMediaController();
                            mFirstPlay = false;
                        }
                    }
                    else if (playbackState == Player.STATE_ENDED)
                    {
                        // When playback ends the controls are disabled and the activity finishes
                        // without toggling music.
                        mExoPlayerView.setUseController(false);
                        onVideoComplete();
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Bravazo.log("SmugExoPlayer onError", error);
                    mProgress.setVisibility(View.GONE);
                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    // Only user-requested play or pause changes the music, so automatic changes
                    // leave it alone.
                    if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                        if (playWhenReady)
                            playBackgroundMusic();
                        else
                            pauseBackgroundMusic();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {

                }
            });
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build();
            // Muting sets volume 0 and passes false for audio focus handling, so the player does
            // not take focus from other audio.
            if (getIntent().getBooleanExtra("mute", false)) {
                mExoPlayer.setVolume(0);
                mExoPlayer.setAudioAttributes(attributes, false);
            }
            else
            {
                mExoPlayer.setAudioAttributes(attributes, true);
            }

        mExoPlayer.setPlayWhenReady(true);
            mExoPlayerView.setPlayer(mExoPlayer);
            // PlayerView calls this preparer, for example on retry after an error; since the
            // player still exists, initVideo only seeks and re-prepares.
            mExoPlayerView.setPlaybackPreparer(new PlaybackPreparer() {
                @Override
                public void preparePlayback() {
                    initVideo(url);
                }
            });
        }
        int position = 0;
        if (mSavedInstanceState != null) {
            position = mSavedInstanceState.getInt(PROPERTY_VIDEO_POSITION, 0);
            if (position > 0) {
                int currentWindow = mSavedInstanceState.getInt(PROPERTY_VIDEO_WINDOW, 0);
                mExoPlayer.seekTo(currentWindow, position);
            }
        }
        mProgress.setVisibility(View.VISIBLE);
        // The position is reset only when nothing was saved, so the seek just above survives the
        // prepare.
        mExoPlayer.prepare(mExoMediaSource, position == 0, false);
        hideMediaController();
    }

    /**
     * In slideshow mode any playback error finishes the activity. The message is the error
     * resource, a blank line, then the exception text, taken from the source exception for source
     * errors.
     */
    private class ExoErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException>
    {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            Bravazo.log("Error on exoplayer playback", e);
            if (getIntent().getBooleanExtra(PROPERTY_SLIDESHOW, false)) {
                finish();
            }
            String errorString = e.getMessage();
            if (e.type == ExoPlaybackException.TYPE_SOURCE)
                errorString = e.getSourceException().getMessage();

            errorString = getString(R.string.video_playback_error) + "\n\n" + errorString;

            return Pair.create(0, errorString);
        }
    }

    public void onVideoComplete() {
        // Clearing mPauseMusic first keeps the onPause that follows finish from sending a pause
        // broadcast.
        mPauseMusic = false;
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The music flag is cleared for the same reason as on completion; mBackPressed records how
        // the activity was left.
        mPauseMusic = false;
        mBackPressed = true;
        super.onBackPressed();
    }

    public void playBackgroundMusic()
    {
        Intent mIntent = new Intent();
        mIntent.setAction("com.bravazo.gfolio.GalleryActivity.PAUSE_MUSIC");
        mIntent.putExtra("play", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
    }

    public void pauseBackgroundMusic()
    {
        Intent mIntent = new Intent();
        mIntent.setAction("com.bravazo.gfolio.GalleryActivity.PAUSE_MUSIC");
        mIntent.putExtra("play", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
    }

    @Override
    public void onDestroy()
    {
        if (mExoPlayer != null)
            releaseExoPlayer();

        super.onDestroy();
    }

    public void showMediaController()
    {
        if (mExoPlayerView != null)
            mExoPlayerView.showController();
    }

    private void hideMediaController()
    {
        if (mExoPlayerView != null)
            mExoPlayerView.hideController();
    }

    private void adjustExoPlayerPadding()
    {
        adjustControllerPadding(mExoPlayerView, false);
    }

    /**
     * Only acts on API 28+ and only when the root insets are available. The stable bottom inset
     * becomes bottom padding, applied to the single child when includeTop is set; this file only
     * passes false.
     */
    @SuppressLint("NewApi")
    private void adjustControllerPadding(FrameLayout mediaController, boolean includeTop)
    {
        if (mediaController != null && Build.VERSION.SDK_INT >= 28)
        {
            WindowInsets insets = mLayout.getRootWindowInsets();
            if (insets != null)
            {
                if (includeTop && mediaController.getChildCount() == 1)
                    mediaController.getChildAt(0).setPadding(0, 0, 0, insets.getStableInsetBottom());
                else
                    mediaController.setPadding(0, 0, 0, insets.getStableInsetBottom());
            }
        }
    }

    @SuppressLint("NewApi")
    private void lightsOut()
    {
        // Hides the controls together with the system UI.
        if (mExoPlayerView != null && mExoPlayerView.isControllerVisible())
            mExoPlayerView.hideController();

        SDKHelper.lightsOut(this, mLayout);
    }

    @SuppressLint("NewApi")
    private void lightsOn()
    {
        SDKHelper.lightsOn(this, mLayout);
        showMediaController();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are forwarded to the player view and reveal the controls, but super still receives
        // the event so back and other system keys keep working.
        if (mExoPlayer != null)
        {
            mExoPlayerView.dispatchKeyEvent(event);
            showMediaController();
        }
        return super.onKeyDown(keyCode, event);
    }

}
