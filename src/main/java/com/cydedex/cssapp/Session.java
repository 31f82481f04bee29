package com.cydedex.cssapp;

import com.cydedex.cssapp.Color.MeasurementConfig;

/**
 * The measurement settings shared by the screens and the device; ColorEngine.SyncPreference
 * fills _config from the saved preferences.
 */
public class Session
{
    public static MeasurementConfig _config = new MeasurementConfig();

    public static MeasurementConfig config()
    {
        return _config;
    }
}
