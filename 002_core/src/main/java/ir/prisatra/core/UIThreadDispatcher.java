/*
 * Runs Runnables on the main thread, whichever thread calls dispatch.
 */
package ir.prisatra.core;

import android.os.Handler;
import android.os.Looper;

final class UIThreadDispatcher {
    /**
     * Created when the class loads, and bound to the main Looper.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    static void dispatch(Runnable r) {
        mHandler.post(r);
    }
}
