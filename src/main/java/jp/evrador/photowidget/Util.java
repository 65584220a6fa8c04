package jp.evrador.photowidget;

public class Util  {
    /**
     * The method has no body, so every log call in the app does nothing.
     */
    public static void log(String log) {
    }
}
