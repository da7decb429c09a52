/*
 * Lazily created singleton that forwards to android.util.Log and drops messages below a set
 * threshold. The level constants match Log's priority numbers. Each method writes only when the
 * threshold is at or below its own level. When it writes, it returns Log's result, and otherwise
 * it returns 0.
 */
package com.cashfree.pg.base.logger;

import android.util.Log;

public final class CFLoggerService {

    private static CFLoggerService instance;

    public static final int VERBOSE = 2;

    public static final int DEBUG = 3;

    public static final int INFO = 4;

    public static final int WARN = 5;

    public static final int ERROR = 6;

    public static final int ASSERT = 7;

    /**
     * With the default INFO, calls to e, w and i are written while d and v return 0. Setting
     * ASSERT silences every method.
     */
    private int loggingLevel = INFO;

    private CFLoggerService() {}

    public static synchronized CFLoggerService getInstance() {
        if (instance == null) {
            instance = new CFLoggerService();
        }
        return instance;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    /**
     * Writes when the threshold is ERROR or lower, so only ASSERT suppresses it.
     */
    public int e(String tag, String msg) {
        if (loggingLevel < ASSERT) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public int w(String tag, String msg) {
        if (loggingLevel < ERROR) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    public int i(String tag, String msg) {
        if (loggingLevel < WARN) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public int d(String tag, String msg) {
        if (loggingLevel < INFO) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public int v(String tag, String msg) {
        if (loggingLevel < DEBUG) {
            return Log.v(tag, msg);
        }
        return 0;
    }
}
