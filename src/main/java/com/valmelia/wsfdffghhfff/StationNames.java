package com.valmelia.wsfdffghhfff;

import android.content.Context;

/**
 * The name the screens share a track under when the track gives no text of its own.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The string resource of the default station name: the application label.
     */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
