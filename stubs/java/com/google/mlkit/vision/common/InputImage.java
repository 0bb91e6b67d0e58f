// Stands in for ML Kit face detection (com.google.mlkit:face-detection, not served here; no model can be had):
// an image handed to the detector.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage
{
	private final Bitmap m_bitmap;
	private final int m_rotationDegrees;

	private InputImage(Bitmap bitmap, int rotationDegrees)
	{
		m_bitmap = bitmap;
		m_rotationDegrees = rotationDegrees;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees)
	{
		return new InputImage(bitmap, rotationDegrees);
	}
}
