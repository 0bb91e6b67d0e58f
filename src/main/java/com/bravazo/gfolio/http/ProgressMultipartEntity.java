/*
 * A multipart request body that counts bytes as the HTTP client writes them. It reports percent
 * progress for an UploadData to its on-screen list and aborts the write once the upload's status
 * marks it stopped. writeTo wraps the outgoing stream in CountingOutputStream. For each chunk, the
 * stream checks the status under the UploadData lock, passes the bytes on, then posts an update to
 * the UI thread.
 */
package com.bravazo.gfolio.http;

import com.bravazo.gfolio.UploadingActivity;
import com.bravazo.gfolio.adapters.UploadingListAdapter;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity
{

	public static interface ProgressListener
	{
		void transferred(long num);
	}

	UploadData	data	= null;

	public ProgressMultipartEntity(UploadData data)
	{
		this.data = data;
	}

	public ProgressMultipartEntity(final HttpMultipartMode mode, UploadData data)
	{
		super(mode);
		this.data = data;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, UploadData data)
	{
		super(mode, boundary, charset);
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		super.writeTo(new CountingOutputStream(outstream));
	}

	public class CountingOutputStream extends FilterOutputStream
	{
		private long	transferred	= 0;

		public CountingOutputStream(final OutputStream out)
		{
			super(out);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			// The status is read under the UploadData lock. Throwing IOException aborts the
			// request in the middle of the body, before this chunk is sent.
			synchronized (data)
			{
				// a status of -3 or -2 means the upload was stopped
				if (data.m_status == -3L || data.m_status == -2L)
				{
					throw new IOException("status == STOP");
				}
			}
			out.write(b, off, len);
			transferred += len;
			setTransferred(transferred);
		}

		public void write(int b) throws IOException
		{
			out.write(b);
			transferred++;
			setTransferred(transferred);
		}

		public void setTransferred(long transferredBytes)
		{
			try
			{
				// No update is posted without data, a non-zero size (which avoids dividing by
				// zero) or an attached activity.
				if (data != null && data.m_size != 0 && data.m_fragment != null && data.m_fragment.getActivity() != null)
				{
					data.m_fragment.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Multiplies before dividing in long arithmetic. For example, 524288
							// bytes sent of 2097152 gives 25.
							int progress = (int) ((transferredBytes * 100) / data.m_size);
							if (data != null && data.m_fragment != null)
							{
								// Refreshing the list adapter redraws the rows so the new
								// percentage shows.
								data.m_progress = progress;
								((UploadingListAdapter) ((UploadingActivity) (data.m_fragment)).getListView().getAdapter()).notifyDataSetChanged();
							}
						} });
				}
			}
			catch (Throwable e)
			{
				// Failures while posting progress are logged and swallowed, so the upload itself
				// continues.
				Bravazo.log("", e);
			}
		}
	}
}
