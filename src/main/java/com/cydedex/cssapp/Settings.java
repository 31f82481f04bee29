package com.cydedex.cssapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The measurement settings that ColorEngine.SyncPreference reads; MainActivity applies them when
 * it comes back to the front.
 */
public class Settings extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
