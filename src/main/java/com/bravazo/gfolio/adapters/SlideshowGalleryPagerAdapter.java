/*
 * Builds a slideshow pager over several albums by making one placeholder image record for each
 * photo counted in an album's "sphotos" value, leaving out albums that
 * SnapAlbumOperations.isOtherAlbum flags. Each placeholder is placed at a slot taken from a
 * permutation of slot indices. That permutation is reused from an earlier adapter when its length
 * matches the new total, or else built fresh and shuffled if the preferences ask for it. Each
 * placeholder records its slot ("tindex") and its index inside its album ("aindex"), and mAlbumMap
 * maps each slot back to its album for getAlbumForPosition.
 */
package com.bravazo.gfolio.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter
{
    /**
     * Element k is the slot given to the k-th counted photo. Passing this list back as
     * previousRandomPositions keeps the same order.
     */
    public List<Integer> mRandomPositions;

    Map<Integer, SnapAlbum> mAlbumMap = new HashMap<Integer, SnapAlbum>();

    public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums)
    {
        this(parent, albums, null);
    }

    public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums, List<Integer> previousRandomPositions)
    {
        super(parent, new ArrayList<SnapImage>());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent);
        // The first pass counts every photo in eligible albums, so the permutation and the images
        // array can be sized before anything is placed.
        int tpsphotos = 0;
        for (SnapAlbum album : albums)
        {
            Integer spacepecialsize = null;
            Integer specialsize = null;
            if (album.get("sphotos") != null)
                spacepecialsize = (Integer) album.get("sphotos");
            specialsize = spacepecialsize;
            if (specialsize != null && specialsize > 0)
            {
                if (!SnapAlbumOperations.isOtherAlbum(album))
                    tpsphotos += specialsize;
                else
                    Bravazo.log("skipping album in slideshow: " + album.get("title"));
            }
        }
        List<Integer> randomPositions;

        // The old order is reused only when its length equals the new total. For example, albums
        // with 3 and 5 photos give 8, so an earlier list of 8 is kept; any other size gets a new
        // list 0..7.
        if (previousRandomPositions != null && previousRandomPositions.size() == tpsphotos)
        {
            Bravazo.log("Morgan - reusing positions: " + tpsphotos);
            randomPositions = previousRandomPositions;
        }
        else
        {
            Bravazo.log("Morgan - new positions: " + tpsphotos);
            randomPositions = new ArrayList<Integer>(tpsphotos);
            for (int i = 0; i < tpsphotos; ++i)
            {
                randomPositions.add(i);
            }
            // A single album uses "slideshowRandom", which defaults to off. Several albums use
            // "randomizeMultiSlideshow", which defaults to on.
            boolean random = (albums.length <= 1 ? preferences.getBoolean("slideshowRandom", false) : preferences.getBoolean("randomizeMultiSlideshow", true));
            if (random)
            {
                Bravazo.log("Morgan - shuffling slideshow in SlideshowGalleryPagerAdapter", new Throwable());
                Collections.shuffle(randomPositions);
                Collections.shuffle(randomPositions, new SecureRandom());
            }
        }

        mRandomPositions = randomPositions;

        SnapImage[] images = new SnapImage[tpsphotos];
        int next = 0;

        // This pass must use the same filter as the counting pass, so that next never passes
        // tpsphotos and every slot in images is filled. For example, if the positions start [5,
        // 2], the first album's photo 0 goes to slot 5 and photo 1 goes to slot 2.
        for (SnapAlbum album : albums)
        {
            Integer spacepecialsize = null;
            Integer specialsize = null;
            if (album.get("sphotos") != null)
                spacepecialsize = (Integer) album.get("sphotos");
            specialsize = spacepecialsize;
            if (specialsize != null && specialsize > 0 && !SnapAlbumOperations.isOtherAlbum(album))
            {
                for (int i = 0; i < specialsize; ++i)
                {
                    int index = randomPositions.get(next);
                    mAlbumMap.put(index, album);
                    SnapImage snappyImage = new SnapImage();
                    snappyImage.put("id", "0");
                    snappyImage.put("tindex", index);
                    snappyImage.put("aindex", i);
                    images[index] = snappyImage;
                    ++next;
                }
            }
        }

        // With no photos, the dialog's OK button finishes the parent activity, and an empty list
        // is still handed to the list adapter below.
        if (tpsphotos == 0)
        {
            MaterialDialog dialog = new MaterialDialog.Builder(mParent)
                    .title(R.string.menu_slideshow)
                    .content("No albums containing photos were found. Please visit desired albums first to ensure photos have been loaded.")
                    .positiveText(R.string.dialog_ok)
                    .positiveFocus(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                        {
                            mParent.finish();
                        }
                    })
                    .build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
        }

        // The list adapter owns the placeholders from here on; getCount and setImage read and
        // write through it.
        mListAdapter.setImages(Arrays.asList(images));
    }

    public int getCount()
    {
        return mListAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        return super.instantiateItem(container, position);
    }

    /**
     * Returns null for any position that received no placeholder.
     */
    public SnapAlbum getAlbumForPosition(int position)
    {
        return mAlbumMap.get(position);
    }

    public void setImage(int position, SnapImage imageInfo)
    {
        (mListAdapter.getImages()).set(position, imageInfo);
    }
}
