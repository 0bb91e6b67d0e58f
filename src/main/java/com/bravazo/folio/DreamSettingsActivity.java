package com.bravazo.folio;

import com.bravazo.gfolio.SlideshowLocationActivity;

/**
 * The screensaver's settings: the album it shows (pref "slideshowLocation", read by DreamService).
 */
public class DreamSettingsActivity extends SlideshowLocationActivity
{
}
