package com.cydedex.cssapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;

import com.cydedex.cssapp.Color.ColorEngine;

/**
 * Main screen: the Device and Dots tabs. Each tab switch detaches the old fragment and attaches
 * the new one, so the shown tab's view is rebuilt and records itself in CSGuiLink.activeTab.
 */
public class MainActivity extends FragmentActivity
{
    public static final String TAB_DEVICE = "Device";
    public static final String TAB_DOTS = "Dots";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CSGuiLink.mainActivity = this;
        ColorEngine.context = getApplicationContext();
        setContentView(R.layout.activity_main);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec(TAB_DEVICE).setIndicator(getString(R.string.Tab_Device)), TabDevice.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAB_DOTS).setIndicator(getString(R.string.Tab_Dots)), TabDots.class, null);
    }

    /**
     * Applies the saved settings at start and each time the screen comes back from Settings.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        ColorEngine.SyncPreference();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_settings)
        {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
