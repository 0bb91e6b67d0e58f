// Stands in for ML Kit face detection (com.google.mlkit:face-detection, not served here; no model can be had):
// one landmark of a face, by ML Kit's type numbers.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark
{
	public static final int LEFT_EYE = 4;
	public static final int RIGHT_EYE = 10;

	private final int m_type;
	private final PointF m_position;

	FaceLandmark(int type, PointF position)
	{
		m_type = type;
		m_position = position;
	}

	public int getLandmarkType()
	{
		return m_type;
	}

	public PointF getPosition()
	{
		return m_position;
	}
}
