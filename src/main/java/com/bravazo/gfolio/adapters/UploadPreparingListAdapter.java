/*
 * Builds the rows of a list of media items chosen for upload, and keeps one upload record per item
 * with its target album, album title, upload location and byte size. The constructor or addUrl
 * fills each record, taking the default album from shared preferences or else from the first
 * eligible album. getView draws each row with a cached, rounded thumbnail, the album title and the
 * size in KB. Positions in the selection set index into the current item list, and the static
 * helpers decode, resize and rotate image and video thumbnails. prepareUploadData and
 * getSelectedData hand the records back in list order or in selection order.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.FileDescriptor;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UploadPreparingListAdapter extends BaseAdapter {
    
    /**
     * Supplies the content resolver, preferences, resources and system services, so it must be set
     * before any row is loaded.
     */
    private Activity          		    m_parent = null;
    private Bravazo                    m_bravazo = null;
    /**
     * Holds only albums that pass the constructor's filter; it is left as an empty array on
     * failure, so the length checks in the constructor and addUrl never meet null.
     */
    private SnapAlbum[]					m_albums = null;
    private List<Parcelable>            m_urls = null;
    private boolean                     m_select = false;
    /**
     * Used as a set of selected row positions; the values are always null and only the keys
     * matter.
     */
    private HashMap<Integer, Integer>   m_selections = new HashMap<Integer, Integer>();
    private NumberFormat                m_formatter = DecimalFormat.getInstance();
    /**
     * Thumbnail cache keyed by item Uri; soft references let the system reclaim bitmaps under
     * memory pressure, and getView then reloads them.
     */
    private HashMap<Uri, SoftReference<Bitmap>> 	m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();
    
    /**
     * Maps each item to its upload record; items are the keys, so an item that is not a key yields
     * a null record.
     */
    private HashMap<Parcelable, UploadData>			m_uploadData = null;
    
    private static final int MINI_KIND_HEIGHT = 384;
    private static final int MINI_KIND_WIDTH = 512;

    private static final long KB = 1024;

    public UploadPreparingListAdapter(Activity parent, Bravazo bravazo, List<Parcelable> urls, HashMap<Parcelable, UploadData> uploadData, boolean select) {
    	this.m_parent = parent;
    	this.m_bravazo = bravazo;
    	this.m_urls = urls;
    	this.m_select = select;
    	this.m_uploadData = uploadData;
	// Sizes shown in getView get at most two decimals, so 1536 bytes shows as 1.5 KB.
	m_formatter.setMaximumFractionDigits(2);
        try {
		m_albums = m_bravazo.getAlbums(m_parent, 0, false);
		List<SnapAlbum> list = new ArrayList<SnapAlbum>();
		for (SnapAlbum album : m_albums) {
			// Drops the "other" albums and the root photos album so they are never offered or
			// chosen as the default.
			if (!SnapAlbumOperations.isOtherAlbum(album) && !album.isRootPhotos())
				list.add(album);
		}
		// Assigns m_albums a new array of exactly the filtered size and fills it in one step.
		list.toArray(m_albums = new SnapAlbum[list.size()]);
	} catch (UserException ue) {
		Constants.showError(m_parent, ue.getResourceText(), Constants.DURATION_ERROR);
		m_albums = new SnapAlbum[0];
	} catch(Throwable e) {
		Bravazo.log("", e);
		m_albums = new SnapAlbum[0];
	}
	// Defaults and sizes are computed only when no record map is passed in; a caller-supplied map
	// is used as it is, with no records added for the given items.
	if (m_uploadData == null) {
		m_uploadData = new HashMap<Parcelable, UploadData>();
	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUser = prefs.getString("currentUser", null);
        if (currentUser == null)
            currentUser = "";
        // The preference keys carry the current user's name, so each user keeps an own default
        // album; with no user stored the suffix is empty.
        String defaultAlbum = prefs.getString("UploadGallery"+currentUser, null);
        String defaultAlbumTitle = "";
        String defaultUploadLocation = null;
        if (defaultAlbum != null)
            defaultAlbumTitle = prefs.getString("UploadGalleryTitle"+currentUser, "/");
        else
            defaultAlbum = null;
        
        // Falls back to the first filtered album only when no preference exists; with no albums at
        // all, album and title stay null or empty.
        if (defaultAlbum == null && m_albums.length > 0) {
            defaultAlbum = (String) m_albums[0].get("id");
            defaultAlbumTitle = (String) m_albums[0].get("title");
		    defaultUploadLocation = (String) m_albums[0].get("upload_location");
        }
		for (Parcelable url : m_urls) {
			UploadData data = new UploadData();
            m_uploadData.put(url, data);
			data.m_url = url.toString();
			data.m_album = defaultAlbum;
			data.m_albumTitle = defaultAlbumTitle;
			data.m_uploadLocation = defaultUploadLocation;
		    try {
			    // Takes the byte size from the content provider's descriptor; if opening fails the
			    // error is logged and m_size is not set, so getView shows no size text.
			    AssetFileDescriptor fd = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(data.m_url), "r");

	        	if (fd != null) {
	        		data.m_size = fd.getLength();
	        		fd.close();
	        	}
			} catch(Throwable e) {
				Bravazo.log("Exception", e);
			}
		}
		}
    }
    
    public UploadPreparingListAdapter(Activity parent, Bravazo bravazo, List<Parcelable> urls) {
    	this(parent, bravazo, urls, null, false);
    }

    public HashMap<Parcelable, UploadData> getUploadData() {
    	return m_uploadData;
    }

    /**
     * Returns the records in the current list order, one per item, with null for any item that has
     * no record.
     */
    public ArrayList<UploadData> prepareUploadData() {
    	ArrayList<UploadData> ret = new ArrayList<UploadData>(m_urls.size());
    	for (Object url : m_urls) {
    		UploadData data = m_uploadData.get(url);
    		ret.add(data);
		    try {
                // Grants read access on content URIs to the app's own package, so later upload
                // code can still open them; failures are logged and the item stays in the result.
                if (m_parent != null && url.toString().startsWith("content:/"))
        			m_parent.grantUriPermission(m_parent.getPackageName(), Uri.parse(url.toString()), Intent.FLAG_GRANT_READ_URI_PERMISSION);    		        
            } catch(Throwable e) {
                Bravazo.log("", e);
            }
    	}
    	return ret;
    }
    
    /**
     * Mirrors the constructor's default-album logic for a single added item, but here the title is
     * the decoded stored album value instead of the separate title preference.
     */
    public void addUrl(Parcelable url) {
        m_urls.add(url);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        String currentUser = prefs.getString("currentUser", null);
        if (currentUser == null)
            currentUser = "";
        String defaultAlbum = prefs.getString("UploadGallery" + currentUser, null);
        String defaultAlbumTitle = "";
		String defaultUploadLocation = null;
           
        if (defaultAlbum != null)
            defaultAlbumTitle = Uri.decode(defaultAlbum);
        else
            defaultAlbum = null;
        
        if (defaultAlbum == null && m_albums.length > 0) {
            defaultAlbum = (String) m_albums[0].get("id");
            defaultAlbumTitle = (String) m_albums[0].get("title");
		    defaultUploadLocation = (String) m_albums[0].get("upload_location");
        }
        
        UploadData data = new UploadData();
        m_uploadData.put(url, data);
        data.m_url = url.toString();
        data.m_album = defaultAlbum;
        data.m_albumTitle = defaultAlbumTitle;
    	data.m_uploadLocation = defaultUploadLocation;
        try {
            AssetFileDescriptor fd = m_parent.getContentResolver().openAssetFileDescriptor(Uri.parse(data.m_url), "r");
            if (fd != null) {
                data.m_size = fd.getLength();
                fd.close();
            }
        } catch(Throwable e) {
            Bravazo.log("Exception", e);
        }
    }


    public void addUrl(List<Parcelable> urls) {
	    for (Parcelable url : urls)
	        addUrl(url);
    }
    
    public List<Parcelable> getUrls() {
        return m_urls;
    }

    public int getCount() {
        return m_urls.size();
    }

    public Object getItem(int index) {
        return m_urls.get(index);
    }

    public long getItemId(int index) {
        // The row id is the item's hashCode, so equal items get the same id.
        return m_urls.get(index).hashCode();
    }

    public boolean isMultiple() {
        return m_select;
    }
    
    /**
     * Marks every current position, from 0 to size minus 1, as selected.
     */
    public void selectAll() {
        for (int index = 0; index < m_urls.size(); index++) {
            m_selections.put(index, null);
        }
    }

    public void deselectAll() {
        m_selections.clear();
    }

    public void toggleSelection(int pos) {
        if (m_selections.containsKey(pos))
            m_selections.remove(pos);
        else
            m_selections.put(pos, null);
    }

    /**
     * Rebuilds the list without the selected positions and then clears the selection, because the
     * remaining items shift to new positions; the records of removed items stay in the map.
     */
    public void removeSelected() {
    	List<Parcelable> items = new ArrayList<Parcelable>();
    	int pos = 0;
    	for (Object obj : m_urls) {
            if (!m_selections.containsKey(pos))
                items.add((Parcelable)obj);
    		pos++;
    	}
    	m_urls = items;
    	m_selections.clear();
    }

    /**
     * Selection keys come from a HashMap, so the records come back in no guaranteed position
     * order.
     */
    public ArrayList<UploadData> getSelectedData() {
        Iterator<Integer> itr = m_selections.keySet().iterator();
        ArrayList<UploadData> files = new ArrayList<UploadData>(m_selections.size());
        while (itr.hasNext()) {
            int index = itr.next().intValue();
    		UploadData data = m_uploadData.get(m_urls.get(index));
    		files.add(data);
        }
        return files;
    }

    public int getSelectedCount() {
    	return m_selections.size();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Every item must be a Uri here, or the cast throws.
    	Uri url = (Uri)m_urls.get(position);
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.uploaditem, null);
        }
        
        v.setId(position);
        CheckBox check = (CheckBox)v.findViewById(R.id.check);
        // In single mode the checkbox is hidden; in multiple mode it only shows state and is made
        // unclickable and unfocusable, so the row itself receives the click.
        if (m_select == false) {
            check.setVisibility(View.GONE);
        }
        else {
            check.setChecked(m_selections.containsKey(position));
            check.setClickable(false);
            check.setFocusable(false);
        }
		ImageView thumbnail = (ImageView)v.findViewById(R.id.image);
        Bitmap bitmap = null;
        SoftReference<Bitmap> ref = m_bitmaps.get(url);
        if (ref != null) {
        	bitmap = ref.get();
        }
		
		try {
			// Loads only on a cache miss or when the soft reference has been cleared.
			if (bitmap == null) {
				try {
					String type = m_parent.getContentResolver().getType(url);
					if (type != null && type.contains("video")) {
						// Only videos in the external media store have a numeric id to fetch a
						// frame for; other videos fall through to the built-in play icon.
						if (url.toString().startsWith(Video.Media.EXTERNAL_CONTENT_URI.toString())) {
							bitmap = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()));
						}
						if (bitmap != null) {
							// draw the play icon over the video frame
							Bitmap orig = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
							Canvas canvas = new Canvas(orig);
							Bitmap playBitmap = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
							// The icon is a 36 px square whose left and top edges both sit at half
							// the frame width minus 18; for a 96 px wide frame that is the square
							// from 30 to 66.
							int width = 36;
							int left = (bitmap.getWidth()/2 - (width/2));
							int right = left + width;
							canvas.drawBitmap(bitmap, 0, 0, null);
							canvas.drawBitmap(playBitmap, null, new Rect(left, left, right, right), new Paint());
							bitmap = orig;
						} else {
			                bitmap = BitmapFactory.decodeResource(m_parent.getResources(), android.R.drawable.ic_media_play);
						}
					} else {
						WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
				        DisplayMetrics metrics = new DisplayMetrics();
				        wm.getDefaultDisplay().getMetrics(metrics);
						// Both bounds are 100 scaled to the screen density, so thumbnails keep the
						// same physical size across screens.
						int displayHeight    = SDKHelper.scaleToDPI(m_parent, 100);
				    	int displayWidth     = SDKHelper.scaleToDPI(m_parent, 100);
						// Media store image URIs end in the row id, which gives the stored
						// thumbnail directly; any other URI is decoded from its file descriptor,
						// with the real path used for the EXIF orientation.
						if (url.toString().startsWith("content:/") && url.toString().contains("images/media")) {
		    				bitmap = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(url.getLastPathSegment()), displayHeight, displayWidth, false);
						} else {
							String path = SDKHelper.getRealPathFromURI(m_parent, url);
							ParcelFileDescriptor fd = m_parent.getContentResolver().openFileDescriptor(url, "r");
							try {
		    					bitmap = UploadPreparingListAdapter.loadResizedBitmap(fd.getFileDescriptor(), displayWidth, displayHeight, false, path);
							} finally {
								// The descriptor is closed even when decoding throws.
								fd.close();
							}
						}
				    }
				} catch(Throwable t) {
					t.printStackTrace();
				}
			    if (bitmap != null) {
			    	Bitmap orig = bitmap;
					// Rounded corners are applied before caching, so a cache hit needs no further
					// processing.
					bitmap = Bravazo.getRoundedCornerBitmap(m_parent, orig);
			    	m_bitmaps.put(url, new SoftReference<Bitmap>(bitmap));
			    	thumbnail.setImageBitmap(bitmap);
			    } else {
			    	thumbnail.setImageBitmap(null);
			    }
			} else {
            	thumbnail.setImageBitmap(bitmap);
			}
        } catch(java.lang.OutOfMemoryError e) {
        	e.printStackTrace();
        } catch(Throwable t) {
        	t.printStackTrace();
        }
        
        TextView gallery = (TextView)v.findViewById(R.id.gallery);
        gallery.setTextSize(12.5f);
        
        TextView size = (TextView)v.findViewById(R.id.size);
        size.setTextSize(11.0f);
        
        UploadData data = m_uploadData.get(url);
        if (data != null) {
	        if (data.m_albumTitle != null)
	        	gallery.setText(m_parent.getString(R.string.set)+": "+data.m_albumTitle);
	        else
	        	gallery.setText(R.string.noalbum);
	        // Sizes of zero or less, such as an unknown length, show as empty text instead of "0
	        // KB".
	        if (data.m_size > 0)
	        	size.setText(m_formatter.format(data.m_size/(float)KB) + " KB");
	        else
	        	size.setText("");
        }

        return v;
    }

    /**
     * Tries the image thumbnail for the id and rotates it by the stored orientation; if there is
     * none, it tries a video thumbnail with the same id, which is returned unrotated.
     */
    public static Bitmap loadResizedBitmap(ContentResolver resolver, long id, int targetHeight, int targetWidth, boolean crop) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	Bitmap bitmap = Thumbnails.getThumbnail(resolver, id, Thumbnails.MINI_KIND, options);
    	if (bitmap == null) {
    		// Try Video
    		bitmap = Video.Thumbnails.getThumbnail(resolver, id, Thumbnails.MINI_KIND, options);
    	} else {
	        bitmap = rotateBitmap(bitmap, getOrientation(resolver, id));
		}
    	
    	return bitmap;
    }
    
    /**
     * Decodes an image from a descriptor into a box of targetWidth by targetHeight, keeping the
     * aspect ratio, then applies the EXIF rotation read from orientPath.
     */
    public static Bitmap loadResizedBitmap(FileDescriptor fd, int targetWidth, int targetHeight, boolean crop, String orientPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixels are allocated; if they are
		// missing the decode result is returned as it is.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
		if (options.outHeight <= 0 || options.outWidth <= 0) {
			return bmp;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Raises the sample size until both sampled sides fit, using integer division; for 4000 by
		// 3000 into 100 by 100 it stops at 40, giving 100 by 75.
		while (options.outWidth/options.inSampleSize > targetWidth || options.outHeight/options.inSampleSize > targetHeight) {
			options.inSampleSize++;
		}
		
		bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
		if (bmp != null) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// Landscape images are scaled to the exact target width and portrait or square ones to
			// the exact target height, with the other side following the ratio; 100 by 75 stays
			// 100 by 75.
			if (w > h) {
				float ratio = (float)targetWidth / (float)w;
				int scaledHeight = (int)(h * ratio);
				bmp = Bitmap.createScaledBitmap(bmp, targetWidth, scaledHeight, false);
			}
			else {
				float ratio = (float)targetHeight / (float)h;
				int scaledWidth = (int)(w * ratio);
				bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, targetHeight, false);
			}
			
			String orientation = SDKHelper.getPhotoOrientation(orientPath);
			if (orientation != null)
			{
				try {
					int angle = 0;
					// The orientation string must parse as an integer; a bad value is caught and
					// logged and leaves the bitmap unrotated.
					int rotation = Integer.valueOf(orientation);
					if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
						angle = 180;
					else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
						angle = 270;
					else if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
						angle = 90;
					// Orientations other than the three rotation codes, flips included, leave the
					// bitmap as decoded.
					if (angle != 0) {
				        Matrix matrix = new Matrix();
				        matrix.postRotate(angle);
				        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);					    
					}		
				} catch(Throwable e) {
					Bravazo.log("", e);
				}
			}
		}
		return bmp;
	}
    
    /**
     * Looks up the video thumbnail class, its MICRO_KIND constant and its getThumbnail method
     * through reflection; any failure is logged and null is returned.
     */
    public static Bitmap loadVideoBitmap(ContentResolver resolver, long id) {
    	Bitmap bitmap = null;
    	try {
    	    Class videoClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
    	    Field kindField = videoClass.getField("MICRO_KIND");
    	    Integer kind = (Integer)kindField.get(null);
    	    Method thumbnailMethod = videoClass.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
    	    // getThumbnail is static, so the receiver argument passed to invoke has no effect.
    	    bitmap = (Bitmap)thumbnailMethod.invoke(videoClass, resolver, id, kind, new BitmapFactory.Options());
    	} catch (Throwable e) {
			Bravazo.log("", e);
    	}
    	
    	return bitmap;
    }
    
    /**
     * Reads the rotation in degrees stored in the media store image row for the id.
     */
    public static int getOrientation(ContentResolver resolver, long id) {
      Cursor cursor = resolver.query(
          Uri.parse("content://media/external/images/media/" + id),
          new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
          null, null, null);
      
      // A missing cursor or any row count other than one gives 0, which rotateBitmap treats as no
      // rotation.
      if (cursor == null) {
         return 0;
      }

      try {
    	if (cursor.getCount() != 1) {
          return 0;
    	}

    	cursor.moveToFirst();
       
    	return cursor.getInt(0);
      } finally {
    	// The cursor is closed on every path after the query returns one, the early return
    	// included.
    	cursor.close();
      }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {

      if (bitmap == null) {
         return null;
      }

      // The angle is applied as given in degrees; the last argument filters pixels while rotating,
      // and a zero angle returns the same bitmap object.
      if (orientation != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }
      return bitmap;
    }

    /**
     * Returns the _ID of the first row in the external video store, or -1 when the store is empty
     * or the query fails.
     */
    public static int getVideoId(Activity activity) {
    	int ret = -1;
    	try {
        	String[] projection = new String[] { Video.VideoColumns._ID };
        	Cursor cursor = activity.managedQuery(Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        
        	// The cursor is closed only when it has rows; an empty cursor is left open.
        	if (cursor.getCount() > 0) {
        		int column_index = cursor.getColumnIndex(Video.VideoColumns._ID);
        		cursor.moveToFirst();
        		ret = cursor.getInt(column_index);
        		cursor.close();
        		cursor = null;
        	}
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	return ret;
    }
}
