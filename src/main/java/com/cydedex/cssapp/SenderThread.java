/*
 * Runs a thread that writes queued device messages to a Bluetooth socket's output stream.
 * Producers put CSDevMessage objects on queue, and run takes them in arrival order, writes each
 * one's ToBytes frame and flushes. The loop ends on an interrupt or at the first failed write.
 */
package com.cydedex.cssapp;

import android.bluetooth.BluetoothSocket;

import com.cydedex.cssapp.CSDevice.CSDevMessage;
import com.cydedex.cssapp.CSDevice.CSMessageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the frames queued by the message manager to the socket, in order, until interrupted.
 */
public class SenderThread extends Thread
{
    /**
     * The queue is unbounded and thread-safe, so producers never wait; take in run blocks until a
     * message arrives.
     */
    public final LinkedBlockingQueue<CSDevMessage> queue = new LinkedBlockingQueue<>();
    private OutputStream mmOutStream;

    public SenderThread(BluetoothSocket socket, CSMessageManager messageManager)
    {
        try {
            mmOutStream = socket.getOutputStream();
        } catch (IOException e) {
            CSLogger.Log("SenderThread", "No output stream: " + e.getMessage());
        }
    }

    public void run()
    {
        try {
            // The interrupt flag is checked only between messages; an interrupt during take ends
            // the loop through InterruptedException instead.
            while (!isInterrupted()) {
                CSDevMessage msg = queue.take();
                mmOutStream.write(msg.ToBytes());
                // Flushing after every frame sends it at once instead of leaving it buffered.
                mmOutStream.flush();
            }
        } catch (InterruptedException e) {
            // CloseConnection ends the thread
        } catch (IOException e) {
            CSLogger.Log("SenderThread", "Write failed: " + e.getMessage());
        }
    }
}
