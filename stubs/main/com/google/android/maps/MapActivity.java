package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps v1 add-on's MapActivity, which no registry serves: a plain
 * Activity, so that AbstractMapActivity compiles. It shows no map.
 */
public abstract class MapActivity extends Activity {
}
