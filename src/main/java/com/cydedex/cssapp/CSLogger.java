/*
 * Passes each log line to Android's debug log under the caller's tag.
 */
package com.cydedex.cssapp;

public class CSLogger
{
    public static void Log(String tag, String text)
    {
        android.util.Log.d(tag, text);
    }
}
