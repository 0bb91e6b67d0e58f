// Stands in for ML Kit face detection (com.google.mlkit:face-detection, not served here; no model can be had):
// a detector without a model: every image yields an already completed task with no faces.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector
{
	private final FaceDetectorOptions m_options;

	FaceDetector(FaceDetectorOptions options)
	{
		m_options = options;
	}

	public Task<List<Face>> process(InputImage image)
	{
		return Tasks.<List<Face>>forResult(new ArrayList<Face>());
	}

	public void close()
	{
		// no model is held, so there is nothing to release
	}
}
