/*
 * Stand-in for the ad network, which is not rebuilt here. It keeps the screens' ad calls
 * working: the ad container stays empty and hidden, and refresh does nothing.
 */
package com.valmelia.wsfdffghhfff;

import android.content.Context;
import android.view.View;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into container (may be null); the stand-in hides the container.
     */
    public static void loadContentAd(Context context, View container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would reload the ads when a screen restarts.
     */
    public static void refresh() {
    }
}
