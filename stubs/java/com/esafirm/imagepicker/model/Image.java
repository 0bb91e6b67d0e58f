// Stands in for esafirm ImagePicker's Image (com.github.esafirm.android-image-picker, not served here):
// one picked image or video, by its file path.
package com.esafirm.imagepicker.model;

/**
 * Only the path is kept here, unlike the library's Image, which also has an id and a name.
 */
public class Image
{
	private final String m_path;

	public Image(String path)
	{
		m_path = path;
	}

	public String getPath()
	{
		return m_path;
	}
}
