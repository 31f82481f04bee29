package com.cydedex.cssapp;

import com.cydedex.cssapp.CSDevice.CSDevice;
import com.cydedex.cssapp.Color.Spectral;

/**
 * Holds the connected device for the screens.
 */
public class CSMeasurementControl
{
    /**
     * The held device, or null when none connected.
     */
    public static CSDevice device = null;

    /**
     * Disconnects the held device first. The new one is held only when its connect returns 0.
     */
    public static int Connect(CSDevice d)
    {
        Disconnect();
        int ret = d.Connect();
        device = (ret == 0) ? d : null;
        return ret;
    }

    public static void Calibrate()
    {
        device.WhiteBalance();
    }

    public static void Disconnect()
    {
        if (device != null)
            device.Disconnect();
    }

    /**
     * One spot scan on the held device; null with no connected device or when the scan brought
     * no data.
     */
    public static Spectral TriggerSpot()
    {
        if (device == null || !device.connected)
            return null;
        if (device.TriggerScan(20, 0) != 0)
            return null;
        return device.GetSpotSpectral();
    }
}
