package com.valmelia.wsfdffghhfff;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the download cache can be used now. Callers pass no context, so the checks use the
 * storage state and the device's network interfaces.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True while external storage, where downloaded files are kept, is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads may start while a network is available.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
