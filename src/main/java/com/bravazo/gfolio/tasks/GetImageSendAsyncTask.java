/*
 * Prepares one image for sharing and opens the system share chooser. In the background it fetches
 * the image at the size chosen for m_type into the app's file cache, then copies that cached file
 * into a shared_files folder in the external cache and returns the copy's path. onPostExecute
 * offers the copy through a content URI from Android N on, or a file URI before that, and shows an
 * error dialog when the task failed.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SnapFileProvider;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GetImageSendAsyncTask extends CustomAsyncTask<Object, Void, String> {
    private Activity m_activity = null;
    private Bravazo m_bravazo = null;
    private SnapAlbum m_album = null;
    private SnapImage m_image = null;
    private String m_type = null;
    /**
     * Set in the background on failure and read in onPostExecute.
     */
    private UserException m_exception = null;

    public GetImageSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, final String type) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_album = album;
        m_image = image;
        m_type = type;
    }

    @Override
    protected String doInBackground(Object... objs) {
        String file = null;
        try {
            String id = (String) m_image.get("id");
            // The size string selects which cached variant is fetched here and then located by
            // getImageFileURL.
            String size = m_image.getURLForType(m_activity, m_type);

            // Fetching the image puts it into the file cache, which is copied from below.
            if (!isCancelled() && m_bravazo.getImage(m_activity.getBaseContext(), m_activity, this, null, (String) m_album.get("id"), id, m_image, size, -1, false) != null) {
                // The result is treated as a local file path, since it is wrapped in a File below.
                String url = m_bravazo.getImageFileURL(m_activity, (String) m_album.get("id"), id, size, false);

                File path = m_activity.getExternalCacheDir();
                File dir = new File(path, "shared_files");
                dir.mkdirs();

                File urlFile = new File(url);
                // Keeps the cached file's name, so sharing the same image again overwrites the
                // earlier copy.
                File newFile = new File(dir, urlFile.getName());

                FileInputStream in = new FileInputStream(urlFile);
                FileOutputStream out = new FileOutputStream(newFile);
                byte[] buffer = new byte[8192];
                while (true) {
                    int len = in.read(buffer);
                    // read returns -1 at end of stream, and zero also ends the loop.
                    if (len <= 0)
                        break;
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                return newFile.getAbsolutePath();
            }
        } catch (UserException t) {
            m_exception = t;
        } catch (Throwable t) {
            Log.e(Constants.LOG_TAG, "Exception happend:", t);
            m_exception = new UserException(R.string.error_unexpected);
        }
        return file;
    }

    @Override
    protected void onPostExecute(String path) {
        ((IProgress) m_activity).stopProgress();

        // A cancelled task shows neither the chooser nor an error.
        if (isCancelled())
            return;

        // Create the share intent
        if (path != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // Authority string for the content URI, built from LOG_TAG.
            String FILEPROVIDER = "com.bravazo." + Constants.LOG_TAG + ".fileprovider";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                shareIntent.putExtra(Intent.EXTRA_STREAM, SnapFileProvider.getUriForFile(m_activity, FILEPROVIDER, new File(path)));
            else
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(path)).toString()));

            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String title = m_activity.getResources().getString(R.string.menu_send);
            Intent chooser = Intent.createChooser(shareIntent, title);
            m_activity.startActivity(chooser);
        } else if (m_exception != null) {
            Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
        }
    }
}
