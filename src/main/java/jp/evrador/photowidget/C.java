/*
 * Holds the preference file name and keys, spinner labels, request code, custom broadcast action
 * and interval lengths that MainActivity writes and PhotoWidgetProvider reads back.
 */
package jp.evrador.photowidget;

public class C {
    // SharedPreferences
    static final String PREFERENCES = "MYDATA";
    static final String FOLDER = "MYFOLDER";
    static final String INTERVAL = "MYINTERVAL";
    // Spinner Items
    static final String ONE_MINUTE = "1 minute";
    static final String TWO_MINUTE = "2 minutes";
    static final String THREE_MINUTE = "3 minutes";
    // Request Code
    static final int REQUEST_CODE_PERMISSION = 1;
    // BroadCast Action
    static final String ACTION_APPWIDGET_UPDATE = "jp.example.photowidget.action.APPWIDGET_UPDATE";
    // Time
    static final int ONE_MINUTE_LONG = 1000 * 60 ;
    /**
     * Intervals are in milliseconds: one minute is 60 000, so two minutes is 120 000 and three
     * minutes is 180 000.
     */
    static final int TWO_MINUTES_LONG = ONE_MINUTE_LONG * 2;
    static final int THREE_MINUTES_LONG = ONE_MINUTE_LONG * 3;
    // LogCat
    public static final String TAG = "hoge";
}
