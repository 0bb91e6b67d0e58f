/*
 * Renders the text into an offscreen ARGB bitmap whose canvas ignores float clipRect calls, then
 * copies that bitmap onto the real canvas. The bitmap is rebuilt on each size change; when no
 * bitmap exists, drawing takes the normal path.
 */
package com.bravazo.gfolio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class FontTextView: AppCompatTextView {
	constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
	}

	/**
	 * Adds 8 dp of right padding for the five listed styles; any other style leaves the padding
	 * unchanged.
	 */
	fun adjustPadding(style: Int) {
		when(style) {
			R.style.kaushanStyle ,
			R.style.greatvibesStyle,
			R.style.dancingscriptStyle,
			R.style.courgetteStyle,
			R.style.architectsdaughterStyle -> {
				setPadding(0, 0, SDKHelper.scaleToDPI(context,8), 0)
				return
			}
			else -> return
		}
	}

	// Canvas that ignores clipRect calls, so the text is drawn unclipped into the bitmap
	private class NonClippableCanvas(val bitmap: Bitmap): Canvas(bitmap) {
		override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
			return true
		}
	}

	private var rttCanvas : NonClippableCanvas? = null
	override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
		// Only real, nonzero size changes rebuild the bitmap.
		if ((width != oldwidth || height != oldheight) && width > 0 && height > 0) {
			rttCanvas?.bitmap?.recycle()
			try {
				val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
				if (bitmap != null)
					rttCanvas = NonClippableCanvas(bitmap)
			} catch (e: Throwable) {
				rttCanvas?.bitmap?.recycle()
				rttCanvas = null
			}
		}
		super.onSizeChanged(width, height, oldwidth, oldheight)
	}

	override fun onDraw(canvas: Canvas) {
		rttCanvas?.apply {
			// Clears the reused bitmap's previous frame before super draws into it.
			drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
			super.onDraw(this)
			canvas.drawBitmap(bitmap, 0f, 0f, null)
		} ?: super.onDraw(canvas)
	}
}
