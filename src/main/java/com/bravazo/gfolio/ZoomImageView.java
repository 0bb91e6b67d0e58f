/*
 * An ImageView that fits a bitmap into a display area, lets the user drag and pinch-zoom it
 * through one Matrix, and can run a slow Ken Burns zoom during slideshows. setImage computes the
 * fitting scale and centering offsets and records them as the original state. isZooming, resetZoom
 * and the animation all measure against that state, so setImage must run before touch or animation
 * behave sensibly. onTouchEvent switches between NONE, DRAG and ZOOM modes and uses savedMatrix as
 * each gesture's starting transform. startAnimation picks a focal point, target scale and
 * duration; onDraw then advances the scale frame by frame and restarts the cycle in the opposite
 * direction.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ZoomImageView extends ImageView 
{
    private static final String TAG = "Touch";
    /**
     * Gesture modes held in mode: NONE means no active gesture, DRAG pans a zoomed image, ZOOM is
     * a two-finger pinch.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * matrix is the live transform pushed with setImageMatrix. Moves and pinches start again from
     * savedMatrix, so each event is measured from the gesture start rather than added to the last
     * event.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Captured in setImage before the fit scale is applied; resetZoom rebuilds the fitted
     * transform from it.
     */
    Matrix m_originalMatrix = new Matrix();
    /**
     * Horizontal and vertical offsets that centre the fitted image, taken as half of the leftover
     * margin in setImage.
     */
    float m_originalX = 0;
    float m_originalY = 0;
    float m_originalMidX = 0;
    float m_originalMidY = 0;
    /**
     * Scale right after fitting; any larger value from getScale counts as zoomed in.
     */
    float m_originalScale = 0;
	float m_oldX = 0;

    float m_lastScale = 0;
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Display size in pixels; m_width and m_height are the bitmap size, swapped when a rotation is
     * applied.
     */
    int m_displayWidth = 0;
    int m_displayHeight = 0;
    public int m_width = 0;
    public int m_height = 0;
    public Face mFace = null;
    /**
     * Set for 80 ms after zoom or resetZoom and cleared from a timer thread.
     */
    boolean m_waiting = false;
    int m_rotate = 0;
    boolean m_rotateVertical = false;
    Context m_context = null;
    
    public  float    KEN_BURNS_MULTIPLE     = 1.2f;
    /**
     * Target scale for the Ken Burns cycle; startAnimation recomputes it from the fitted scale and
     * the duration.
     */
    public  float    mKenBurnsScale = 1.2f;
    public  long     mKenBurnsDuration = 7500;
    public  RectF    mKenBurnsDestination;
    public  boolean  mKenBurnsReverse;
    public  boolean  mKenBurnsStartedReversed = false;

    /**
     * Starts true, so the animation only runs after startAnimation clears it; hiding the view sets
     * it again.
     */
    private boolean mKenBurnsPaused;
    private long    mElapsedTime;
    private long    mLastFrameTime;
    private static final long    FRAME_DELAY = 16;
    
    Context context;
    
    /**
     * The scale type switches to MATRIX up front when the "overscan" preference is on, or in a
     * GalleryActivity slideshow with "slideshowOverscan" on. Otherwise it is left alone until a
     * pinch, zoom or animation switches it.
     */
    public ZoomImageView(Context ncontext) 
    {
        super(ncontext);

        this.context = ncontext;

        mKenBurnsPaused = true;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	if (prefs.getBoolean("overscan", false))
    	{
        	setScaleType(ScaleType.MATRIX);
    	}
    	else if (ncontext instanceof GalleryActivity)
    	{
    		if (((GalleryActivity)ncontext).isSlideshow() && prefs.getBoolean("slideshowOverscan", false))
    		{
            	setScaleType(ScaleType.MATRIX);
    		}
    	}
    }
    
    public boolean isZooming()
    {
    	// True whenever the current scale is above the fitted scale.
    	return getScale() > m_originalScale;
    }
    
    /**
     * mapRadius(0) is 0, so this is mapRadius(1), a scale that stays the same under rotation; a
     * matrix scaled by 2 and rotated 90 degrees still gives 2. The other path reads the first
     * matrix entry, which is cosine times scale and so is only right when there is no rotation.
     */
    public float getScale()
    {
    	if (m_rotate != 0 || SDKHelper.VERSION >= 18)
    	{
    		return matrix.mapRadius(1) - matrix.mapRadius(0);
    	}
    	else
    	{
	    	float values[] = new float[9];
	    	getImageMatrix().getValues(values);
	    	return values[0];
    	}
    }
    
    /**
     * Entry 2 of the 3x3 matrix is the horizontal translation, that is, where the image's left
     * edge sits.
     */
    public float getZoomX()
    {
    	float values[] = new float[9];
    	matrix.getValues(values);
    	return values[2];
    }
    
    
    public boolean onTouchEvent(MotionEvent motionevent)
    {
    	// Touch handling is off below SDK 5.
    	if (SDKHelper.VERSION < 5)
    		return false;
    	
        WrapMotionEvent event = WrapMotionEvent.wrap(motionevent);
        // The mask strips the pointer-index bits, so secondary-pointer events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {

            // A drag starts only when the image is already zoomed. At the fitted scale the method
            // returns false, so this view does not consume the gesture and it stays with the
            // parent.
            case MotionEvent.ACTION_DOWN:
            	m_oldX = 0;
                
            	if (isZooming())
            	{
	                savedMatrix.set(matrix);
	                mode = DRAG;
	                start.set(event.getX(), event.getY());
	                setImageMatrix(matrix);
            	}
            	
            	if (isZooming())
            	{
	                return super.onTouchEvent(motionevent);
            	}
            	else
            	{
            		return false;
            	}
            
            case MotionEvent.ACTION_POINTER_DOWN:
            	m_oldX = 0;
            	// Two fingers closer than 10 px do not start a pinch. True is returned either way,
            	// so this view keeps the gesture.
            	oldDist = spacing(event);
                if (oldDist > 10f) 
                {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                    Log.d(TAG, "mode=ZOOM");
                }
                setImageMatrix(matrix);
            	return true;

            case MotionEvent.ACTION_UP:
            	m_oldX = 0;

                // Finger movement under 8 px on both axes since the drag start counts as a tap.
                int xDiffAbsolute = (int)Math.abs(event.getX() - start.x);
                int yDiffAbsolute = (int)Math.abs(event.getY() - start.y);
                if (xDiffAbsolute < 8 && yDiffAbsolute < 8)
            	{
                	performClick();
            	}
                // falls through to end the gesture
            
            case MotionEvent.ACTION_POINTER_UP:
            	// Ends any gesture; touch events are only consumed while the image stays zoomed.
            	m_oldX = 0;
        		
                mode = NONE;
                setImageMatrix(matrix);
                if (isZooming())
                {
                	return super.onTouchEvent(motionevent);
                }
                else
                {
                	return false;
                }
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG)
                {
                    // Pan offset relative to the drag start. xmax is how far the scaled image is
                    // wider than the display: a width of 1000 at scale 2 on a 1080 px display
                    // gives 920.
                    matrix.set(savedMatrix);
                    float x = event.getX() - start.x;
                    float y = event.getY() - start.y;
                    float xmax = (getScale() * m_width) - m_displayWidth;
                    matrix.postTranslate(x, y);
                	if (m_oldX == 0)
                		m_oldX = x;
                	// Except on TV, a move is undone and rejected when the left edge would leave
                	// its allowed band. Unrotated, the band runs from -xmax-120 to 120, which is
                	// -1040 to 120 in the example above.
                	if (SDKHelper.isTV(getContext()) == false)
                	{
	                	// With a vertical rotation the translation origin sits on the rotated
	                	// side, so the band runs from displayWidth-120 up to the scaled width
	                	// instead.
	                	if (m_rotateVertical)
	                	{
		                	if (getZoomX() > m_width * getScale())
		                	{
		                		matrix.postTranslate(-x, -y);
		                		return false;
		                	}
		                	if (getZoomX() < m_displayWidth - 120)
		                	{
			                	matrix.postTranslate(-x, -y);
		                		return false;
		                	}
	                	}
	                	else
	                	{
		                	if (getZoomX() > 120)
		                	{
		                		matrix.postTranslate(-x, -y);
		                		return false;
		                	}
		                	if (getZoomX() < 0 - xmax - 120)
		                	{
		                		matrix.postTranslate(-x, -y);
		                    	return false;
		                	}
	                	}
                	}
                	m_oldX = x;
                    setImageMatrix(matrix);
                    return isZooming();
                }
                else if (mode == ZOOM) 
                {
                    setScaleType(ScaleType.MATRIX);
                	m_oldX = 0;
                    float newDist = spacing(event);
                    if (newDist > 10f)
                    {
                        matrix.set(savedMatrix);
                        // Scale is relative to the pinch start: fingers moving from 200 to 300 px
                        // apart give 1.5 around the first midpoint. If that falls below the fitted
                        // scale, the image snaps back to its fitted state.
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        setImageMatrix(matrix);
                        m_lastScale = scale;
	                    if (getScale() < m_originalScale)
	                    {
	                        resetZoom();
	                        return true;
	                    }
                    }
                    return isZooming();
                }
                else
                {
                	m_oldX = 0;
                	return false;
                }
            default:
                return super.onTouchEvent(motionevent);
        }
    }
    
    /**
     * Distance between the first two pointers. It returns 0 when there is no second pointer (the
     * single-pointer wrapper throws for index 1), which stays under the 10 px threshold.
     */
    private float spacing(WrapMotionEvent event) 
    {
    	try
    	{
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        return (float)Math.sqrt(x * x + y * y);
    	}
    	catch (Throwable t)
    	{
    		return 0;
    	}
    }

    /**
     * If the second pointer is missing, point keeps its previous value.
     */
    private void midPoint(PointF point, WrapMotionEvent event) 
    {
    	try
    	{
	        float x = event.getX(0) + event.getX(1);
	        float y = event.getY(0) + event.getY(1);
	        point.set(x / 2, y / 2);
    	}
    	catch (Throwable t)
    	{}
    }
    
    /**
     * Repeats the scale and translate steps from setImage on m_originalMatrix, using the recorded
     * pivot, so the fitted view comes back exactly.
     */
    public void resetZoom()
    {
    	matrix.set(m_originalMatrix);
        matrix.postScale(m_originalScale, m_originalScale, m_originalMidX, m_originalMidY);
        matrix.postTranslate(m_originalX, m_originalY);
        m_lastScale = m_originalScale;
        mode = NONE;
        setImageMatrix(matrix);
        
        
        m_waiting = true;
        new Timer().schedule(new TimerTask() 
        {
		    @Override
		    public void run()
		    {
		    	m_waiting = false;
		    }
		}, 80);
    }
    
    /**
     * Multiplies the current transform, so the factor is relative: calling zoom(2, x, y) twice
     * gives four times the current scale.
     */
    public void zoom(float scale, float x, float y)
    {
    	setScaleType(ScaleType.MATRIX);
        matrix.postScale(scale, scale, x, y);
        m_lastScale = scale;
        mode = ZOOM;
        setImageMatrix(matrix);
        
        
        m_waiting = true;
        new Timer().schedule(new TimerTask() 
        {
		    @Override
		    public void run()
		    {
		    	m_waiting = false;
		    }
		}, 80);
    }
    
    public boolean isWaiting()
    {
    	return m_waiting;
    }
    
    public void setImage(Context context, Bitmap bitmap, int displayWidth, int displayHeight)
    {
    	setImage(context, bitmap, displayWidth, displayHeight, 0);
    }
    
    public void setImage(Context context, Bitmap bitmap, int displayWidth, int displayHeight, int rotate)
    {
    	// A null bitmap clears the image but leaves all the fitted state unchanged.
    	if (bitmap == null)
    	{
    		super.setImageBitmap(bitmap);
    		return;
    	}
    	// A density of 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without density scaling.
    	bitmap.setDensity(0);
    	m_context = context;
    	m_oldX = 0;
        m_displayWidth = displayWidth;
        m_displayHeight = displayHeight;
        m_width = bitmap.getWidth();
        m_height = bitmap.getHeight();
    	m_rotateVertical = false;
        m_rotate = rotate;
        // Any positive rotation swaps width and height, as for a quarter turn. A portrait display
        // then selects the vertical pan limits.
        if (rotate > 0)
        {
            m_width = bitmap.getHeight();
            m_height = bitmap.getWidth();
        	if (displayWidth < displayHeight)
        		m_rotateVertical = true;
        }
        // Picks the smaller of the two fit factors so the whole image fits. Example: a 4000x3000
        // bitmap on 1080x1920 gives ratios 0.64 and 0.27, so the scale is 0.27, with a vertical
        // margin of 1110 and a horizontal margin of 0.
        float origRatio = displayHeight / (float)m_height;
        float screenRatio = displayWidth / (float)m_width;
        float scale = 0;
        if (origRatio >= screenRatio)
        	scale = displayWidth / (float)(m_width);
        else
        	scale = displayHeight / (float)(m_height);
    	
        float ht = displayHeight - m_height * scale;
        float wd = displayWidth - m_width * scale;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    	boolean overscan = prefs.getBoolean("overscan", false);
    	
    	if (overscan == false && context instanceof GalleryActivity)
    	{
    		if (((GalleryActivity)context).isSlideshow() && prefs.getBoolean("slideshowOverscan", false))
    		{
            	overscan = true;
    		}
    	}
    	// With overscan, when the larger margin is under a third of that dimension the image is
    	// scaled to fill it and the other axis overflows. Example: 4000x3000 on 1920x1080 fits at
    	// 0.36, leaving a 480 px (0.25) width margin, so the scale becomes 0.48 and the height
    	// overflows by 360 px, giving ht = -360 and an offset of -180.
    	if (overscan)
    	{
    		float wdRatio = wd / displayWidth;
    		float htRatio = ht / displayHeight;
    		
    		if (wdRatio > htRatio)
    		{
    			if (wdRatio < .33f)
    				scale = displayWidth / (float)(m_width);
    		}
    		else if (htRatio > wdRatio)
    		{
    			if (htRatio < .33f)
    				scale = displayHeight / (float)(m_height);
    		}
            ht = displayHeight - m_height * scale;
            wd = displayWidth - m_width * scale;
    		
    	}
    	
        if (rotate > 0)
	    {
	        // Moves the bitmap centre to the origin, rotates, then moves it to the centre of the
	        // swapped size, so the rotated image starts at the view's top-left.
	        matrix.postTranslate(-(bitmap.getWidth()/2), -(bitmap.getHeight()/2));
	        matrix.postRotate(rotate);
	        matrix.postTranslate(bitmap.getHeight()/2, bitmap.getWidth()/2);
            setImageMatrix(matrix);
	    }

        m_originalMatrix.set(matrix);
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        // Scales about mid, which is the last pinch midpoint (0,0 before any pinch); recording it
        // as m_originalMidX/Y lets resetZoom use the same pivot.
        matrix.postScale(scale, scale, mid.x, mid.y);
        setImageMatrix(matrix);
        m_originalX = wd / 2;
        m_originalY = ht / 2;
        m_originalMidX = mid.x;
        m_originalMidY = mid.y;
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postTranslate(m_originalX, m_originalY);
        setImageMatrix(matrix);
        // Read back through getScale so isZooming compares values measured the same way.
        m_originalScale = getScale();
        
        super.setImageBitmap(bitmap);
    }
    
    public static class WrapMotionEvent
    {
        protected MotionEvent event;

        protected WrapMotionEvent(MotionEvent event) 
        {
            this.event = event;
        }

        /**
         * Tries the multi-touch wrapper first. A VerifyError on platforms lacking the
         * pointer-index methods falls back to the base class, which reports one pointer and throws
         * for any index above 0.
         */
        static public WrapMotionEvent wrap(MotionEvent event) 
        {
            try 
            {
                return new EclairMotionEvent(event);
            } 
            catch (VerifyError e) 
            {
                return new WrapMotionEvent(event);
            }
        }

        public int getAction() 
        {
            return event.getAction();
        }

        public float getX() 
        {
            return event.getX();
        }

        public float getX(int pointerIndex) 
        {
            verifyPointerIndex(pointerIndex);
            return getX();
        }

        public float getY() 
        {
            return event.getY();
        }

        public float getY(int pointerIndex) 
        {
            verifyPointerIndex(pointerIndex);
            return getY();
        }

        public int getPointerCount() 
        {
            return 1;
        }

        public int getPointerId(int pointerIndex) 
        {
            verifyPointerIndex(pointerIndex);
            return 0;
        }

        private void verifyPointerIndex(int pointerIndex) 
        {
            if (pointerIndex > 0) 
            {
                throw new IllegalArgumentException(
                        "Invalid pointer index");
            }
        }
    }

    public static class EclairMotionEvent extends WrapMotionEvent
    {
        protected EclairMotionEvent(MotionEvent event) 
        {
            super(event);
        }
        
        public float getX(int pointerIndex) 
        {
            return event.getX(pointerIndex);
        }

        public float getY(int pointerIndex) 
        {
            return event.getY(pointerIndex);
        }

        public int getPointerCount() 
        {
            return event.getPointerCount();
        }

        public int getPointerId(int pointerIndex) 
        {
            return event.getPointerId(pointerIndex);
        }
    }

	public void startAnimation()
	{
		startAnimation(false);
	}
	
	public void startAnimation(boolean reverse)
	{
		// Does nothing while already running, before setImage has set m_context, or when
		// "slideshowAnimation" is not "kenburns".
		if (!mKenBurnsPaused)
			return;
		
		if (m_context == null)
			return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		String value = prefs.getString("slideshowAnimation", "0");
		
		if (value.equals("kenburns") == false)
			return;
			
		setScaleType(ScaleType.MATRIX);
		
		// A reverse run zooms from the target back to the fitted scale with the same destination.
		// A forward run after a reversed start keeps that destination; otherwise a new one is
		// picked.
		if (reverse)
		{
			mKenBurnsReverse = true;
		}
		else
		{
			if (mKenBurnsStartedReversed)
			{
				mKenBurnsReverse = false;
			}
			else
			{
				// 3 x 3 grid
				// 1 2 3
				// 4 5 6
				// 7 8 9
				
				Random random = new Random();
				mKenBurnsReverse = false;
				mKenBurnsScale = m_originalScale * KEN_BURNS_MULTIPLE;
				
				// Focuses on the left eye, else the right eye, else the centre of the face box.
				// The point becomes a fraction of the bitmap size, moved up 10 px and clamped at
				// 0, then is scaled by the fitted scale. Example: an eye at (2000,1500) on
				// 4000x3000 at scale 0.27 gives about (540, 402).
				if (mFace != null)
				{
					PointF facepos = new PointF();
					FaceLandmark l = mFace.getLandmark(FaceLandmark.LEFT_EYE);
					if (l != null)
					{
						facepos = l.getPosition();
					}
					else if ((l = mFace.getLandmark(FaceLandmark.RIGHT_EYE)) != null)
					{
						facepos = l.getPosition();
					}
					else
					{
						facepos = new PointF((mFace.getBoundingBox().right - mFace.getBoundingBox().left) / 2 + mFace.getBoundingBox().left,
									(mFace.getBoundingBox().bottom - mFace.getBoundingBox().top) / 2 + mFace.getBoundingBox().top);
					}
					float destx = (facepos.x / (float)m_width);
					float desty = Math.max(0, facepos.y - 10) / (float)m_height;

					mKenBurnsDestination = mapBitmapPointOntoScreen(m_width * m_originalScale * destx, m_height * m_originalScale * desty);
				}
				else
				{
					// Splits the fitted image area into a 3x3 grid. nextInt(5) returns 0 to 4:
					// values 0 and 1 pick the top-left cell, values 2 to 4 the bottom-right. The
					// focus is the cell centre, so a 1080 px wide area with col 2 gives 2*360+180
					// = 900.
					float xparts = (m_displayWidth - m_originalX * 2) / 3;
					float yparts = (m_displayHeight - m_originalY * 2) / 3;
					int rand = random.nextInt(5);
					int row = (rand > 1) ? 2 : 0;
					int col = (rand > 1) ? 2 : 0;
					if (rand == 5)
					{
						row = 1;
						col = 1;
					}
					mKenBurnsDestination = mapBitmapPointOntoScreen(col * xparts + (xparts / 2), row * yparts + (yparts / 2));  // center of the chosen cell
				}
			}
		}
		
		// Duration is the slideshow interval in seconds times 660 ms, capped at 12000. For example
		// "3" gives 3000, then 1980 ms; the compound multiply truncates back to a long.
		mKenBurnsDuration = Integer.valueOf(prefs.getString("slideshowInterval", "3")).intValue() * 1000;

    	mKenBurnsDuration *= .66f;
    	mKenBurnsDuration = Math.min(12000, mKenBurnsDuration);

    	mElapsedTime = 0;

    	
    	// The long division makes the divisor step: 0 below 6000 ms, 1 up to 11999, 2 at 12000.
    	// The target is therefore 1.1, 1.2 or 1.3 times the fitted scale, replacing the value set
    	// earlier.
    	mKenBurnsScale = m_originalScale * (0.1f * (mKenBurnsDuration / 6000) + 1.1f);
		
		mLastFrameTime = System.currentTimeMillis();
		mKenBurnsPaused = false;
		invalidate();
	}
	
	/**
	 * Returns the point unchanged in left and top; right and bottom are 0, and onDraw reads only
	 * left and top.
	 */
	public RectF mapBitmapPointOntoScreen(float x, float y)
	{
		return new RectF(x, y, 0, 0);
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// Hiding the view pauses the animation, so onDraw stops rescheduling frames.
		if (visibility != VISIBLE)
			mKenBurnsPaused = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (!mKenBurnsPaused)
		{
			if (getDrawable() != null)
			{
				long now = System.currentTimeMillis();
				mElapsedTime += now - mLastFrameTime;
	
				// t is the elapsed fraction of the duration, clamped to 1. The scale moves
				// linearly from fitted to target, or back again when reversed.
				float t = Math.min((float)mElapsedTime / mKenBurnsDuration, 1);
				float scale = m_originalScale + (mKenBurnsScale - m_originalScale) * t;
					
				float cx = m_originalX + mKenBurnsDestination.left;
				float cy = m_originalY + mKenBurnsDestination.top;
				float value = scale;
				if (mKenBurnsReverse)
					value = mKenBurnsScale - ((mKenBurnsScale - m_originalScale) * t);
				// Dividing by the current scale makes the net scale equal value after this frame,
				// whatever earlier frames did. The pivot is the destination shifted by the
				// centering offsets.
				float sc = value / getScale();
	            matrix.postScale(sc, sc, cx, cy);
	            setImageMatrix(matrix);
	            mLastFrameTime = System.currentTimeMillis();
	
	            long delay = FRAME_DELAY;
	            long remaining = mKenBurnsDuration - mElapsedTime;
	            // Frame delays stretch as the run nears its end (forward, last 6000 ms) or while
	            // it is far from the end (reverse). Example: 1000 ms remaining gives elapsed 5000,
	            // and 50^2.3/10+16 is 824, which doubles to 1648 ms.
	            if (!mKenBurnsReverse && remaining < 3000 * 2)
	            {
	            	long elapsed = 3000 * 2 - remaining;
	            	delay = (int)(Math.pow(elapsed / 100, 2.3) / 10 + 16);
	            	delay = 2 * Math.max(FRAME_DELAY, delay);
	            }
	            else if (mKenBurnsReverse && remaining > 3000 * 2)
	            {
	            	long elapsed = remaining - 3000 * 2;
	            	delay = (int)(Math.pow(elapsed / 100, 2.3) / 10 + 16);
	            	delay = 2 * Math.max(FRAME_DELAY, delay);
	            }
	
	             
	            // t stays at 1 for 7500 ms after the duration, so the image holds still before the
	            // cycle restarts in the other direction. The paused flag is set first because
	            // startAnimation returns early unless it is paused.
	            if (mElapsedTime >= mKenBurnsDuration + 1500 * 5)
	            {
	                mKenBurnsPaused = true;
	                startAnimation(!mKenBurnsReverse);
	            }
	            else
	            {
	                postInvalidateDelayed(delay);
	            }
			}
    	}
		// Always draws the image, whether or not a frame was advanced.
		super.onDraw(canvas);
	}
	
	/**
	 * Only stops scheduling frames; the matrix keeps whatever scale the animation had reached.
	 */
	public void stopAnimating()
	{
		mKenBurnsPaused = true;
	}
	
	public boolean isAnimating()
	{
		return !mKenBurnsPaused;
	}
}
