/*
 * Stand-in for Mozilla's ThreadUtils, which no registry serves: only runOnUiThread, which posts
 * the runnable to the main looper.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
