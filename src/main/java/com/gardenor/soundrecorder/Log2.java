/*
 * Thin pass-through helpers that send a tag and message to android.util.Log at debug or info
 * level.
 */
package com.gardenor.soundrecorder;

import android.util.Log;

/**
 * Debug logs, written through android.util.Log.
 */
class Log2 {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
