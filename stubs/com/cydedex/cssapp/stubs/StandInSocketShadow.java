/*
 * Stand-in hook (stubs/, not part of the app): Robolectric's Bluetooth socket shadow, which after
 * each connect hands the socket to the device stand-in paired at its address. It is registered in
 * src/test/resources/robolectric.properties.
 */
package com.cydedex.cssapp.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class StandInSocketShadow extends ShadowBluetoothSocket
{
    @RealObject
    private BluetoothSocket realSocket;

    @Implementation
    @Override
    protected void connect() throws IOException
    {
        super.connect();
        DeviceStandIn.Attach(realSocket, this);
    }
}
