/*
 * Reads two grid settings: a user preference from the default shared preferences, and a fixed
 * pixel width from an integer resource. The column grid's test sets the preference to turn fitting
 * on or off.
 */
package com.bririvia.sherine;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Screen settings for the track grid.
 */
final class ScreenUtils {
    /**
     * Name of the setting that turns fitting the grid's columns to its width on or off.
     */
    static final String FIT_COLUMNS_TO_WIDTH = "fit_columns_to_width";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ScreenUtils() {
    }

    /**
     * Whether the grid picks its column count from its width. On unless the setting turns it off.
     */
    static boolean fitsColumnsToWidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(FIT_COLUMNS_TO_WIDTH, true);
    }

    /**
     * The width, in pixels, that the grid's default span count fills.
     */
    static int getBaseWidth(Context context) {
        return context.getResources().getInteger(R.integer.grid_base_width);
    }
}
