/*
 * Shows the static connection log text in one text view.
 */
package com.cydedex.cssapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the connection log that CSDevice appends to.
 */
public class Log extends Activity
{
    /**
     * This is read only in onCreate, so text appended while the screen is open appears only the
     * next time it opens.
     */
    public static String logText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        ((TextView) findViewById(R.id.txtLog)).setText(logText);
    }
}
