/*
 * Empties the download storage directory, recreates it, and then recounts what it holds so that
 * per-user sync statistics in the shared preferences match the disk. The counts are taken after
 * the delete, so they reflect whatever the delete could not remove. onPostExecute refreshes the
 * screen only when the activity is a SyncStatsActivity. Errors are printed and otherwise ignored,
 * and the statistics are then left as they were.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SyncStatsActivity;

import java.io.File;

public class DeleteDownloadsAsyncTask extends CustomAsyncTask<Object, Void, Object> {
    private Activity m_activity = null;

    public DeleteDownloadsAsyncTask(Activity activity) {
        m_activity = activity;
    }

    protected Object doInBackground(Object... argument) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
            String sdcard = SDKHelper.getDataDirectoryProperty(m_activity);
            File dir = new File(sdcard + SDKHelper.getStorageLocation(m_activity));
            delete(dir);
            // delete also removes the directory itself, so it is recreated here before the
            // directory is listed and counted.
            dir.mkdir();
            int albums = 0;
            // The album count is the number of top-level entries in the directory, whether files
            // or folders; list returns null if the directory is missing, and that counts as 0.
            String files[] = dir.list();
            if (files == null || files.length == 0)
                albums = 0;
            else
                albums = files.length;
            Counter counter = new Counter();
            count(dir, counter);
            // Each statistic key ends with the current user's name. With no current user the keys
            // have no suffix, for example "SyncAlbums".
            String currentUser = sharedPreferences.getString("currentUser", null);
            if (currentUser == null)
                currentUser = "";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("SyncAlbums" + currentUser, albums);
            editor.putInt("SyncThumbnails" + currentUser, counter.thumbnails);
            editor.putInt("SyncPrints" + currentUser, counter.photos);
            editor.putLong("SyncThumbSize" + currentUser, counter.thumbnailSizes);
            editor.putLong("SyncPrintSize" + currentUser, counter.photoSizes);
            // Five values go in one editor, so they are committed together.
            SDKHelper.commit(editor);
        } catch (Throwable e) {
            e.printStackTrace();

        }
        return null;
    }

    protected void onPostExecute(Object result) {
        if (m_activity instanceof SyncStatsActivity) {
            ((SyncStatsActivity) m_activity).stopProgress();
            ((SyncStatsActivity) m_activity).populate();
        }
    }

    /**
     * Removes files depth-first before removing each directory, because File.delete fails on a
     * directory that is not empty. Cancelling stops the walk part-way.
     */
    private void delete(File dir) {
        if (dir != null) {
            File files[] = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isCancelled())
                        return;
                    if (file.isDirectory())
                        delete(file);
                    else {
                        Log.i(Constants.LOG_TAG, "SyncService - Deleting file: " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * Walks the tree recursively and adds to the shared Counter. A file counts as a thumbnail when
     * "-Ti" appears after its first character: "img-Ti.jpg" has it at index 3, so it is a
     * thumbnail, while "-Ti.jpg" has it at index 0 and counts as a photo.
     */
    private void count(File dir, Counter cntr) {
        if (dir != null) {
            File files[] = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (isCancelled())
                        return;
                    if (file.isDirectory())
                        count(file, cntr);
                    else {
                        String name = file.getName();
                        // thumbnails carry "-Ti" in their file name
                        if (name.indexOf("-Ti") > 0) {
                            cntr.thumbnails++;
                            cntr.thumbnailSizes += file.length();
                        } else {
                            cntr.photos++;
                            cntr.photoSizes += file.length();
                        }
                    }
                }
            }
        }
    }

    /**
     * A mutable holder, so the recursive count calls can add to one set of totals; the sizes are
     * longs because they sum file lengths in bytes.
     */
    class Counter {
        public int thumbnails = 0;
        public int photos = 0;
        public long thumbnailSizes = 0L;
        public long photoSizes = 0L;
    }

}
