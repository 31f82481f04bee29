package com.cydedex.cssapp;

import android.widget.Toast;

/**
 * Links the device code, which runs on other threads, to the screens.
 */
public class CSGuiLink
{
    /**
     * The tab shown last: 0 Device, 3 Dots. Each tab records itself when its view is populated.
     */
    public static int activeTab = 0;
    public static MainActivity mainActivity;

    public static void PostMessage(final String text)
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called on the message manager's thread when the device's button is pressed. The Dots tab
     * takes its next sample when it is the one shown.
     */
    public static void ReportIncoming()
    {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabDots tabDots = (TabDots) mainActivity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_DOTS);
                if (activeTab == 3 && tabDots != null)
                {
                    tabDots.Sample();
                }
            }
        });
    }

    public static void QuitApp()
    {
        mainActivity.finish();
    }
}
