// Stands in for ML Kit face detection (com.google.mlkit:face-detection, not served here; no model can be had):
// the detector's settings, kept as given (the stand-in detector finds no faces whatever they are).
package com.google.mlkit.vision.face;

public class FaceDetectorOptions
{
	public static final int LANDMARK_MODE_ALL = 2;
	public static final int CONTOUR_MODE_NONE = 1;
	public static final int CLASSIFICATION_MODE_NONE = 1;
	public static final int PERFORMANCE_MODE_FAST = 1;

	private final int m_performanceMode;
	private final int m_landmarkMode;
	private final int m_classificationMode;
	private final int m_contourMode;

	private FaceDetectorOptions(int performanceMode, int landmarkMode, int classificationMode, int contourMode)
	{
		m_performanceMode = performanceMode;
		m_landmarkMode = landmarkMode;
		m_classificationMode = classificationMode;
		m_contourMode = contourMode;
	}

	public static class Builder
	{
		private int m_performanceMode = PERFORMANCE_MODE_FAST;
		private int m_landmarkMode = 1;
		private int m_classificationMode = CLASSIFICATION_MODE_NONE;
		private int m_contourMode = CONTOUR_MODE_NONE;

		public Builder setPerformanceMode(int performanceMode)
		{
			m_performanceMode = performanceMode;
			return this;
		}

		public Builder setLandmarkMode(int landmarkMode)
		{
			m_landmarkMode = landmarkMode;
			return this;
		}

		public Builder setClassificationMode(int classificationMode)
		{
			m_classificationMode = classificationMode;
			return this;
		}

		public Builder setContourMode(int contourMode)
		{
			m_contourMode = contourMode;
			return this;
		}

		public FaceDetectorOptions build()
		{
			return new FaceDetectorOptions(m_performanceMode, m_landmarkMode, m_classificationMode, m_contourMode);
		}
	}
}
