package jp.evrador.photowidget;

import android.util.Log;

public class Util  {
    /**
     * Writes the message to logcat at debug level under C.TAG.
     */
    public static void log(String log) {
        Log.d(C.TAG, log);
    }
}
