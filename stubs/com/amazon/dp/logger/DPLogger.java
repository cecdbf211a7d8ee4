// Stand-in for outside code: the device logging library, writing to android.util.Log.
package com.amazon.dp.logger;

import android.util.Log;

import java.util.Arrays;

public class DPLogger
{
    private final String mTag;

    public DPLogger(String tag) {
        mTag = tag;
    }

    public void debug(String method, String message, Object... keysAndValues) {
        Log.d(mTag, format(method, message, keysAndValues));
    }

    public void info(String method, String message, Object... keysAndValues) {
        Log.i(mTag, format(method, message, keysAndValues));
    }

    /**
     * A trailing Throwable is logged as the exception, not as a key.
     */
    public void error(String method, String message, Object... keysAndValues) {
        int last = keysAndValues.length - 1;
        if (last >= 0 && keysAndValues[last] instanceof Throwable) {
            Log.e(mTag, format(method, message, Arrays.copyOf(keysAndValues, last)), (Throwable) keysAndValues[last]);
        } else {
            Log.e(mTag, format(method, message, keysAndValues));
        }
    }

    private static String format(String method, String message, Object[] keysAndValues) {
        StringBuilder text = new StringBuilder(method).append(": ").append(message);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            text.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        return text.toString();
    }
}
