/*
 * Supplies the cells for a list of SnapImage maps, which are shown as a zoomable gallery page or
 * as a thumbnail grid or list cell, including folder entries. Each cell is a FrameLayout whose tag
 * is its image view, and that image view's tag is a ViewHolder with the cell's text, spinner,
 * scrim, folder label, rating bar, checkbox and video overlay. getView builds a cell or resets a
 * recycled one, then fills it from a memory cache or local file, or starts a cancellable async
 * load. On thumbnail screens each cell's load is tracked in m_viewTaskMap, so recycling a cell or
 * calling cancel() stops earlier loads. filter narrows the shown list against the full list kept
 * by the constructor or setImages.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.ZoomImageView;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.GetImageAsyncTask;
import com.bravazo.gfolio.tasks.ICancelTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;

import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public abstract class SharedImageAdapter extends BaseAdapter {
	protected Activity				m_parent	= null;
	private List<SnapImage>			m_images	= null;
	/**
	 * Maps a cell view's hashCode to the load task last started for that cell. It is filled only
	 * when the parent is a ThumbnailActivity. Because the references are soft, get() may return
	 * null, and every reader checks for that.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> 	m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	private String					m_type = null;
	private Bravazo				m_bravazo = null;
	private SnapAlbum				m_album		= null;
	/**
	 * Full list as given. m_images is either this same list or the result of filtering it.
	 */
	private List<SnapImage>			m_originalImages	= null;
	/**
	 * Current filter text, already lowercased. It lets filter() skip work and change notification
	 * when the text has not changed.
	 */
	private String					m_filter	= "";
	
	/**
	 * The fields are assigned before filter() runs, because filtering reads m_originalImages. Text
	 * already in the search field is applied so that a newly built adapter shows the same subset;
	 * this is skipped while the thumbnail screen is in multiselect mode.
	 */
	public SharedImageAdapter(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
	{
		m_parent = activity;
		m_images = images;
		m_originalImages = m_images;
		m_album = album;
		m_type = type;
		m_bravazo = bravazo;
		
		if ((activity instanceof ThumbnailActivity) && !((ThumbnailActivity)activity).isMultiselect())
		{
			EditText searchField = (EditText)activity.findViewById(R.id.searchField);
			if (searchField != null)
			{
				filter(searchField.getText().toString());
			}
		}
	}

	/**
	 * Replaces the full list and drops any filtered subset. It does not call notifyDataSetChanged,
	 * so the caller must refresh the view.
	 */
	public void setImages(List<SnapImage> images)
	{
		m_images = images;
		m_originalImages = m_images;
	}
	
	public List<SnapImage> getImages()
	{
		return m_images;
	}
	
	public void setAlbum(SnapAlbum album)
	{
		m_album = album;
	}

	/**
	 * Compares lowercased text: typing "Beach" after "beach" changes nothing and sends no
	 * notification. Whitespace-only text restores the full list, and other text delegates matching
	 * to ListItemAdapter.filter. A null argument throws on toLowerCase.
	 */
	public void filter(String filter)
	{
		filter = filter.toLowerCase();

		if (filter.equals(m_filter) == false)
		{
			if (filter.trim().equals(""))
			{
				m_filter = "";
				m_images = m_originalImages;
			}
			else
			{
				m_filter = filter;
				m_images = ListItemAdapter.filter(m_originalImages, filter);
			}

			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return m_images.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the item map's hashCode widened to long.
		return m_images.get(position).hashCode();
	}

	/**
	 * Subclass hooks. A positive getRating adds a four-star bar, getLayoutParams sizes the cell,
	 * addVideoControl returns an overlay that is added hidden, and buildImageView customises each
	 * image view once, when its cell is first built.
	 */
	public abstract int getRating(String id);
	public abstract ViewGroup.LayoutParams getLayoutParams();
	public abstract View addVideoControl(SnapImage snapImage);
	public abstract void buildImageView(View v);
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if ((convertView != null) && (m_parent instanceof ThumbnailActivity))
		{
			//
            // we are a view that has been bound before and we are recycled.
            // if we are still bound to this position, just leave - nothing
            // has changed in terms of layout
            //
			if (convertView.getId() == position)
				return convertView;
			// Stops the load started for this cell's previous position, so a late result cannot
			// land in a cell that now shows another item.
			SoftReference<ICancelTask> ref = m_viewTaskMap.remove(convertView.hashCode());
			if (ref != null)
			{
				ICancelTask task = ref.get();
				if (task != null)
					task.cancel(false);
			}
		}
		
		final SnapImage snapImage = m_images.get(position);
		final String type = (String)snapImage.get("type");
		View view = convertView;
		ImageView imageView = null;
		TextView textView = null;
		ProgressBar progressBar = null;
		ImageView checkBox = null;
			
		if (view == null)
		{
			// Gallery pages get a zooming image view and a centred 50dp circular spinner.
			// Thumbnails get a bottom scrim, a folder label, a rating bar and a checkbox overlay
			// instead, and have no spinner.
			boolean gallery = this instanceof GalleryListAdapter;
			if (gallery)
				imageView = new ZoomImageView(m_parent);
			else
				imageView = new ImageView(m_parent);
			// The holder rides on the image view's tag, and the image view rides on the cell's
			// tag. The recycled path and the load code find every part through this chain.
			ViewHolder holder = new ViewHolder();
			imageView.setTag(holder);
			textView = new TextView(m_parent);
			textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			textView.setGravity(Gravity.CENTER);
			if (gallery)
				textView.setText("");
			else
				textView.setText("");
			textView.setTextSize(9);
			textView.setTypeface(Typeface.MONOSPACE);
			holder.m_textView = textView;
			
			if (gallery)
			{
				FrameLayout linearLayout = new FrameLayout(m_parent);
				linearLayout.setLayoutParams(getLayoutParams());
				linearLayout.addView(imageView);

				textView.setTextSize(14);
				linearLayout.addView(textView);
	
				progressBar = new ProgressBar(m_parent);
				progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(m_parent)
						.color(m_parent.getResources().getColor(R.color.accent))
						.sweepSpeed(1.0f)
						.strokeWidth(SDKHelper.scaleToDPI(m_parent, 4))
						.style(CircularProgressDrawable.STYLE_ROUNDED)
						.build());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SDKHelper.scaleToDPI(m_parent, 50), SDKHelper.scaleToDPI(m_parent, 50));
				params.gravity = Gravity.CENTER;
				progressBar.setLayoutParams(params);
				holder.mProgress = progressBar;
				linearLayout.addView(progressBar);
				
				view = linearLayout;
			}
			else
			{
				FrameLayout frameLayout = new FrameLayout(m_parent);
				frameLayout.setPadding(0, 0, 0, 0);
				frameLayout.setLayoutParams(getLayoutParams());
				frameLayout.addView(imageView);
	
				View v = new View(m_parent);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, SDKHelper.scaleToDPI(m_parent, 32));
				params.gravity = Gravity.BOTTOM;
				v.setBackgroundResource(R.drawable.album_scrim);
				v.setLayoutParams(params);
				frameLayout.addView(v);
				holder.mScrim = v;
				
				frameLayout.addView(textView);
				
				// The image view copies the cell's width and height, so the thumbnail fills the
				// cell.
				imageView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height));
					
				// The folder label is created only for folder items. A recycled cell that lacks
				// one gets it later in the folder branch below.
				if ("folder".equals(snapImage.get("type")))
				{
					FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
					TextView folderView = new TextView(m_parent);
					folderView.setLayoutParams(params1);
	                folderView.setTextColor(Color.WHITE);
					frameLayout.addView(folderView);
					holder.m_folderView = folderView;
				}
				
				String id = (String)snapImage.get("id");
				int rating = getRating(id);
				// The bar exists only for rated items and starts hidden. It is shown only once a
				// cached thumbnail is displayed.
				if (rating > 0)
				{
					RatingBar bar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
					bar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
					bar.setNumStars(4);
					bar.setStepSize(1);
					bar.setRating(rating);
					frameLayout.addView(bar);
					bar.setVisibility(View.GONE);
					holder.m_ratingBar = bar;
				}
				
				// The overlay covers the whole cell with translucent accent colour. In multiselect
				// mode a selected item shows the checkmark, and an unselected item hides the
				// overlay entirely. The cast assumes any non-gallery parent is a
				// ThumbnailActivity.
				checkBox = new ImageView(m_parent);
				SDKHelper.scaleToDPI(m_parent, 36);
				checkBox.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				checkBox.setScaleType(ImageView.ScaleType.CENTER);
				checkBox.setBackgroundColor(m_parent.getResources().getColor(R.color.accent_transparent));
				holder.m_checkBox = checkBox;
				frameLayout.addView(checkBox);
				if (((ThumbnailActivity)m_parent).isMultiselect())
				{
					checkBox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position))
					{
						checkBox.setImageResource(R.drawable.ic_checkmark);
						checkBox.setVisibility(View.VISIBLE);
					}
					else
					{
						checkBox.setImageDrawable(null);
						checkBox.setVisibility(View.GONE);
					}
				}
				else
					checkBox.setVisibility(View.GONE);

				view = frameLayout;
			}
						
			// The video overlay starts hidden and is shown only when a cached thumbnail is
			// displayed.
			if ("video".equals(type))
			{
				View video = addVideoControl(snapImage);
				((FrameLayout)view).addView(video);
				video.setVisibility(View.GONE);
				textView.setTag(video);
				holder.m_video = video;
			}

			buildImageView(imageView);
		
			//
	        // always set as invisible to avoid flash when recycled
	        //
			imageView.setVisibility(View.GONE);
	        
			// Everything else in the cell is reached from this tag.
			view.setTag(imageView);
		}
		else
		{
            //
            // we are recycled
            //
			imageView = (ImageView)convertView.getTag();
			// Every part is reset to hidden or blank before rebinding, so nothing from the
			// previous item shows. The spinner, which exists only in gallery cells, is turned back
			// on.
			ViewHolder holder = (ViewHolder)imageView.getTag();
			textView = holder.m_textView;
			textView.setVisibility(View.GONE);
			textView.setText("");
			progressBar = holder.mProgress;
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(null);
			imageView.setVisibility(View.GONE);
			if (holder.m_video != null)
			{
				View video = holder.m_video;
				video.setVisibility(View.GONE);
			}
			else if ((holder.m_video == null) && "video".equals(type))
			{
				View video = addVideoControl(snapImage);
				((ViewGroup)imageView.getParent()).addView(video);
				textView.setTag(video);
				holder.m_video = video;
				video.setVisibility(View.GONE);
			}
			String id = (String)snapImage.get("id");
			int rating = getRating(id);
			RatingBar bar = holder.m_ratingBar;
			// A rating bar is added to a recycled cell only when the new item has a rating. A
			// rating of 0 resets any existing bar, and either way the bar stays hidden until the
			// image shows.
			if ((bar == null) && (rating > 0))
			{
				bar = new RatingBar(m_parent, null, android.R.attr.ratingBarStyleSmall);
				bar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
				bar.setNumStars(4);
				bar.setStepSize(1);
				bar.setRating(rating);
				((ViewGroup)imageView.getParent()).addView(bar);
				holder.m_ratingBar = bar;
			}
			if ((bar != null)&& (rating == 0))
			{
				bar.setRating(0);
				bar.setVisibility(View.GONE);
			}
			if ((bar != null)&& (rating > 0))
			{
				bar.setRating(rating);
				bar.setVisibility(View.GONE);
			}
			checkBox = holder.m_checkBox;
			if (checkBox != null)
			{
				if (((ThumbnailActivity)m_parent).isMultiselect())
				{
					checkBox.setVisibility(View.VISIBLE);
					if (((ThumbnailActivity)m_parent).isSelected(position))
					{
						checkBox.setImageResource(R.drawable.ic_checkmark);
						checkBox.setVisibility(View.VISIBLE);
					}
					else
					{
						checkBox.setImageDrawable(null);
						checkBox.setVisibility(View.GONE);
					}
				}
				else
					checkBox.setVisibility(View.GONE);
			}
		}
		
		// Records the position on the image view.
		imageView.setId(position);
		// The image stays hidden until a bitmap is set, so a recycled cell does not flash its old
		// picture.
		imageView.setVisibility(View.GONE);
		
		// In slideshow mode the page is shown at once, without the text or spinner.
		if ((m_parent instanceof GalleryActivity) && ((GalleryActivity)m_parent).isSlideshow())
		{
			imageView.setVisibility(View.VISIBLE);
			ViewHolder holder = (ViewHolder)imageView.getTag();
			holder.m_textView.setVisibility(View.GONE);
			progressBar = holder.mProgress;
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
			
		// Folder names over 22 characters are cut to 20 plus "...": a 25-character name becomes 23
		// characters. A folder item must have a "name" value, because length() is called on it.
		if ("folder".equals(snapImage.get("type")))
		{
			imageView.setVisibility(View.VISIBLE);
			if ((m_parent instanceof ThumbnailActivity) && ((ThumbnailActivity)m_parent).isList())
				imageView.setImageResource(R.drawable.folder);
			ViewHolder holder = (ViewHolder)imageView.getTag();
			textView = holder.m_textView;
			textView.setVisibility(View.GONE);
			progressBar = holder.mProgress;
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			TextView folderTextView = holder.m_folderView;
			if (folderTextView != null)
				folderTextView.setVisibility(View.VISIBLE);
			else
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
				TextView folderView = new TextView(m_parent);
				folderView.setLayoutParams(params);
		        folderView.setTextColor(Color.WHITE);
				((ViewGroup)imageView.getParent()).addView(folderView);
				holder.m_folderView = folderView;
			}
				
			String name = (String)snapImage.get("name");
			if (name.length() > 22)
				name = name.substring(0, 20) + "...";
			holder.m_folderView.setText(name);
			holder.m_folderView.setTextSize(12);
			holder.m_folderView.setPadding(2, 2, 2, 2);
	        holder.m_folderView.setMaxLines(1);
			holder.m_folderView.setEllipsize(TextUtils.TruncateAt.END);
			if (holder.mScrim != null)
				holder.mScrim.setVisibility(View.VISIBLE);
		}
		else
		{
			ViewHolder holder = (ViewHolder)imageView.getTag();
			TextView folderTextView = holder.m_folderView;
			if (folderTextView != null)
				folderTextView.setVisibility(View.GONE);
			if (holder.mScrim != null)
				holder.mScrim.setVisibility(View.GONE);
		}
				
		boolean loaded = false;
		ICancelTask task = null;
		// In a slideshow pager each position may belong to a different album, so the album is
		// looked up per position rather than taken from m_album.
		if (this instanceof GalleryListAdapter)
		{
			SnapAlbum album = m_album;
			if (((GalleryActivity)m_parent).getGallery().getAdapter() instanceof SlideshowGalleryPagerAdapter)
			{
				SlideshowGalleryPagerAdapter adapter = (SlideshowGalleryPagerAdapter)((GalleryActivity)m_parent).getGallery().getAdapter();
				album = adapter.getAlbumForPosition(position);
			}
			task = new GetImageAsyncTask(m_parent, m_bravazo, imageView, album, snapImage, m_type);
		}
		else
		{
			// The thumbnail name comes from the id: "IMG_1.jpg" becomes "IMG_1-Ti.jpg", and
			// "IMG_1.png" becomes "IMG_1.png-Ti.jpg". The ".jpg" check is case-sensitive.
			String filename = (String)snapImage.get("id");
			if (filename.endsWith(".jpg"))
				filename = filename.substring(0, filename.lastIndexOf('.'));
			filename = filename + "-Ti.jpg";		
			PreferenceManager.getDefaultSharedPreferences(m_parent);
			String baseURL = SDKHelper.getDataDirectoryProperty(m_parent);
			// Thumbnails live under the data directory in a per-album, per-image hidden folder,
			// unless Constants.NEW_DIRECTORIES puts them directly in the storage location. mkdirs
			// creates the folder if it is missing.
			File dir = new File(baseURL + SDKHelper.getStorageLocation(m_parent) + "." + m_album.get("id") + "/." + snapImage.get("id") + "/");
			if (Constants.NEW_DIRECTORIES)
				dir = new File(baseURL + SDKHelper.getStorageLocation(m_parent));
			dir.mkdirs();
			File file = new File(dir, filename);
			// Only the memory cache is checked here; the disk read is left to the async task.
			Bitmap bitmap = m_bravazo.checkCache(file.getAbsolutePath());
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				loaded = true;
				
				ViewHolder holder = (ViewHolder)imageView.getTag();
				holder.m_textView.setVisibility(View.GONE);
				progressBar = holder.mProgress;
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				
				imageView.setVisibility(View.VISIBLE);
				
				// A video item always has an overlay by this point, because both the build path
				// and the recycle path create one.
				if ("video".equals(snapImage.get("type")))
					holder.m_video.setVisibility(View.VISIBLE);
				else if (holder.m_video != null)
					holder.m_video.setVisibility(View.GONE);
				if ((holder.m_ratingBar != null) && (holder.m_ratingBar.getRating() > 0))
					holder.m_ratingBar.setVisibility(View.VISIBLE);
			}
			// The text and spinner are hidden whether or not the cache hit.
			ViewHolder holder = (ViewHolder)imageView.getTag();
			holder.m_textView.setVisibility(View.GONE);
			progressBar = holder.mProgress;
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			if (loaded == false)
			{
				// The cast requires every non-gallery subclass to be a ThumbnailListAdapter.
				int size = ((ThumbnailListAdapter)this).getSize();
				task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, snapImage, m_type, size, false);
			}
		}
		if (m_parent instanceof ThumbnailActivity)
		{
			if ("folder".equals(snapImage.get("type")))
			{
				// For folders the cover is resolved here, so the thumbnail task built above is
				// either dropped on success or replaced by an album task. The primary image's file
				// is tried first, and a random cached thumbnail is used if the folder has no
				// primary or the primary has no file. Each candidate is taken from the cache or
				// decoded from disk and then put back into the cache.
				loaded = false;
				try
				{
					String id = (String)snapImage.get("id");
					String primary = (String)snapImage.get("primary");
					
					if (primary != null)
					{
						String filename = m_bravazo.getImageFilename(m_parent, id, primary);
						if (filename != null)
						{
							Bitmap bitmap = m_bravazo.checkCache(filename);
							if (bitmap == null)
								bitmap = BitmapFactory.decodeFile(filename);
							
							if (bitmap != null)
							{
								m_bravazo.putCache(filename, bitmap);
								
								loaded = true;
								imageView.setImageBitmap(bitmap);
								
								ViewHolder holder = (ViewHolder)imageView.getTag();
								holder.m_textView.setVisibility(View.GONE);
								progressBar = holder.mProgress;
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);
								
								imageView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							//
							// no file for the primary, see if we got a random one cached
							//
							String randomFilename = m_bravazo.getRandomThumbnailFilename(m_parent, id);
							if (randomFilename != null)
							{
								Bitmap bitmap = m_bravazo.checkCache(randomFilename);
								if (bitmap == null)
									bitmap = BitmapFactory.decodeFile(randomFilename);
								
								if (bitmap != null)
								{
									m_bravazo.putCache(randomFilename, bitmap);
									
									loaded = true;
									imageView.setImageBitmap(bitmap);
									
									ViewHolder holder = (ViewHolder)imageView.getTag();
									holder.m_textView.setVisibility(View.GONE);
									progressBar = holder.mProgress;
									if (progressBar != null)
										progressBar.setVisibility(View.GONE);
									
									imageView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					else
					{
						//
						// no primary, see if we got a random one cached
						//
						String filename = m_bravazo.getRandomThumbnailFilename(m_parent,  id);
						if (filename != null)
						{
							Bitmap bitmap = m_bravazo.checkCache(filename);
							if (bitmap == null)
								bitmap = BitmapFactory.decodeFile(filename);
							
							if (bitmap != null)
							{
								m_bravazo.putCache(filename, bitmap);
								
								loaded = true;
								imageView.setImageBitmap(bitmap);
								
								ViewHolder holder = (ViewHolder)imageView.getTag();
								holder.m_textView.setVisibility(View.GONE);
								progressBar = holder.mProgress;
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);
								
								imageView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				catch (Throwable t)
				{
					// Any error, including a decode failure, only leaves loaded false, so the
					// async album load below still runs.
					t.printStackTrace();
				}
				if (loaded == false)
				{
					// A minimal album carrying only the id, RANDOM and name values is passed to
					// the task. The generic folder icon shows until the task delivers a cover.
					SnapAlbum album = new SnapAlbum();
					album.put("id", snapImage.get("id"));
					album.put("RANDOM", snapImage.get("RANDOM"));
					album.put("name", snapImage.get("name"));
					task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, album);
					// put returns the task previously registered for this cell, which is cancelled
					// so that only the newest load can write to it.
					SoftReference<ICancelTask> ref = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
					if (ref != null)
					{
						ICancelTask oldTask = ref.get();
						if (oldTask != null)
							oldTask.cancel(false);
					}
					imageView.setImageResource(R.drawable.folder);
					
					ViewHolder holder = (ViewHolder)imageView.getTag();
					holder.m_textView.setVisibility(View.GONE);
					progressBar = holder.mProgress;
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					
					imageView.setVisibility(View.VISIBLE);
				}
				else
					task = null;
			}
			else
			{
				// After a cache hit, task is null, so a null reference is stored. That still
				// replaces and cancels the cell's older load.
				SoftReference<ICancelTask> ref = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
				if (ref != null)
				{
					ICancelTask oldTask = ref.get();
					if (oldTask != null)
						oldTask.cancel(false);
				}
			}
		}

		// A task that fails to start is logged, and the cell is returned showing whatever state it
		// already has.
		if (task != null)
		{
			try
			{
				task.execute();
			}
			catch (Throwable t)
			{
				Bravazo.log("exception on task.execute", t);
			}
		}
		return view;
	}
	
	/**
	 * Cancels every tracked load and empties the map. Entries whose task has been collected are
	 * skipped.
	 */
	public void cancel()
	{
		for (SoftReference<ICancelTask> reference: m_viewTaskMap.values())
		{
			if (reference != null)
			{
				ICancelTask task = reference.get();
				if (task != null)
					task.cancel(false);	
			}
		}
		m_viewTaskMap.clear();
	}
}
