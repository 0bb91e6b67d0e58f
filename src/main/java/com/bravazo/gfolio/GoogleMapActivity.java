/*
 * An Activity that adds no behaviour of its own to the platform Activity.
 */
package com.bravazo.gfolio;

import android.app.Activity;

public class GoogleMapActivity extends Activity
{
}
