/*
 * Gates every Android log call through isLogAllowed, offering the usual i, d, w and e levels with
 * and without a Throwable. Control depends only on compile-time constants, so no state changes at
 * run time.
 */
package ir.prisatra.core;

final class Logger {
    static final boolean SIP_CORE_LOGGING = true;
    private static final boolean FORCE_STOP_LOGGING = false;
    /**
     * Follows SIP_CORE_LOGGING, so it is true with the current values.
     */
    private static final boolean HAS_TO_LOG_IN_ALL_STATUS = SIP_CORE_LOGGING;

    static void i(String tag, String msg) {
        if (isLogAllowed()) {
            android.util.Log.i(tag, msg);
        }
    }

    static void i(String tag, String msg, Throwable tr) {
        if (isLogAllowed()) {
            android.util.Log.i(tag, msg, tr);
        }
    }

    static void d(String tag, String msg) {
        if (isLogAllowed()) {
            android.util.Log.d(tag, msg);
        }
    }

    static void d(String tag, String msg, Throwable tr) {
        if (isLogAllowed()) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    static void w(String tag, String msg) {
        if (isLogAllowed()) {
            android.util.Log.w(tag, msg);
        }
    }

    static void w(String tag, String msg, Throwable tr) {
        if (isLogAllowed()) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    static void e(String tag, String msg) {
        if (isLogAllowed()) {
            android.util.Log.e(tag, msg);
        }
    }

    static void e(String tag, String msg, Throwable tr) {
        if (isLogAllowed()) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    /**
     * Returns false only when FORCE_STOP_LOGGING is set. Both inner branches return true, so
     * HAS_TO_LOG_IN_ALL_STATUS does not change the result. With FORCE_STOP_LOGGING false, every
     * level logs.
     */
    static boolean isLogAllowed() {
        if (!FORCE_STOP_LOGGING) {
            if (HAS_TO_LOG_IN_ALL_STATUS) {
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
