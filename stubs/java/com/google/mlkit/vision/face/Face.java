// Stands in for ML Kit face detection (com.google.mlkit:face-detection, not served here; no model can be had):
// a detected face: its bounds and landmarks (the stand-in detector never makes one).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face
{
	private final Rect m_boundingBox;
	private final List<FaceLandmark> m_landmarks;

	Face(Rect boundingBox, List<FaceLandmark> landmarks)
	{
		m_boundingBox = boundingBox;
		m_landmarks = landmarks;
	}

	public Rect getBoundingBox()
	{
		return m_boundingBox;
	}

	public List<FaceLandmark> getAllLandmarks()
	{
		return m_landmarks;
	}

	public FaceLandmark getLandmark(int landmarkType)
	{
		for (FaceLandmark landmark : m_landmarks)
		{
			if (landmark.getLandmarkType() == landmarkType)
				return landmark;
		}
		return null;
	}
}
