/*
 * Opens an RFCOMM Bluetooth link to a device and runs the traffic on it through three threads.
 * OpenConnection connects a socket, starts a CSMessageManager, and starts a SenderThread and a
 * ReceiverThread that share that socket. It then points the manager's outgoing queue at the
 * sender's queue and returns the manager to the caller. CloseConnection stops the receiver, then
 * the sender, then closes the socket. The fields hold one connection's socket and threads.
 */
package com.cydedex.cssapp.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cydedex.cssapp.CSDevice.CSMessageManager;
import com.cydedex.cssapp.CSDevice.ReceiverThread;
import com.cydedex.cssapp.CSGuiLink;
import com.cydedex.cssapp.R;
import com.cydedex.cssapp.SenderThread;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class CSBluetooth {
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket mBTSocket = null;
    private Set<BluetoothDevice> devicesPaired;
    /**
     * Service UUID passed to both socket-creation calls below, so either path targets the same
     * service record on the remote device.
     */
    private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private CSMessageManager   mMessageManager;

    private SenderThread     mSenderThread;
    private ReceiverThread      mReceiverThread;

    public CSBluetooth(){
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Re-reads the bonded set from the adapter on every call and also caches it in devicesPaired.
     */
    public Set<BluetoothDevice> FindAllPairedDevices(){
        devicesPaired = btAdapter.getBondedDevices();
        return devicesPaired;
    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        try {
            // Looked up by reflection. Any failure here, whether in the lookup or in the call,
            // falls through to the catch, which creates a secure RFCOMM socket instead.
            final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            return (BluetoothSocket) m.invoke(device, BTMODULEUUID);
        } catch (Exception e) {
            Log.e("Constraints", "Could not create Insecure RFComm Connection",e);
            return  device.createRfcommSocketToServiceRecord(BTMODULEUUID);
        }
    }

    public CSMessageManager OpenConnection(String address, String deviceName){
        BluetoothDevice device = btAdapter.getRemoteDevice(address);

        try {

            mBTSocket = createBluetoothSocket(device);
            // Blocks until the socket connects or throws an IOException; a failure lands in the
            // catch below.
            mBTSocket.connect();
        } catch (IOException e) {
            CSGuiLink.PostMessage(CSGuiLink.mainActivity.getResources().getString(R.string.INFO_BluetoothConnectionFailed));
            if (mBTSocket != null) {
                try {
                    mBTSocket.close();
                } catch (IOException e2) {
                    // the connection has already failed, nothing left to clean up
                }
            }
            // Null tells the caller that no connection was made; no threads have been started at
            // this point.
            return null;
        }

        mMessageManager = new CSMessageManager(deviceName);
        mMessageManager.start();

        mSenderThread = new SenderThread(mBTSocket, mMessageManager);
        mSenderThread.start();

        mReceiverThread = new ReceiverThread(mBTSocket, mMessageManager);
        mReceiverThread.start();

        // Wires the manager's output to the sender thread, so messages the manager queues go out
        // on the socket.
        mMessageManager.outQueue = mSenderThread.queue;

        return mMessageManager;
    }

    public void CloseConnection(){

        try {
            // The receiver is stopped and joined before the sender, and both before the socket
            // closes. If a join is interrupted, the outer catch ends the method and the later
            // steps are skipped.
            if (null != mReceiverThread) {
                mReceiverThread.interrupt();
                mReceiverThread.join();
            }

            if (null != mSenderThread) {
                mSenderThread.interrupt();
                mSenderThread.join();
            }

            if(null != mBTSocket && mBTSocket.isConnected())
            {
                try {
                    mBTSocket.close();
                } catch (IOException e) {
                }
            }

        } catch (InterruptedException e) {
        }

    }

}
