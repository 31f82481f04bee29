/*
 * Checks the device frame format both ways. It tests the checksum against a known check value,
 * compares CSDevMessage.ToBytes with a fixed 22-byte frame, and feeds bytes through a Robolectric
 * socket to ReceiverThread. The receiver must drop a frame with a bad checksum and the stray
 * bytes, and post only the good frame to CSMessageManager.
 */
package com.cydedex.cssapp.CSDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The frame format both ways: CSDevMessage writes it, ReceiverThread reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest
{
    /** An address read-back reply with mid 0x8085: its low byte has the top bit set. */
    static final byte[] FRAME = {(byte) 0xAA, 0x55, 0x00, 0x00, 0x64, 0x00, (byte) 0x85, (byte) 0x80, 0x02, 0x00,
            0x00, 0x00, 0x04, 0x00, 0x01, 0x00, 0x01, 0x00, 0x64, 0x00, 0x1C, (byte) 0xD3};

    /**
     * The expected value is the standard check value with its two bytes swapped.
     */
    @Test
    public void ChecksumIsCcittX25ByteSwapped()
    {
        // the standard check value of "123456789" is 0x906E
        assertEquals(0x6E90, CSCRC16.crc16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 8));
    }

    @Test
    public void MessageWritesFrameBytes()
    {
        CSDevMessage msg = new CSDevMessage(0, 100, 0x8085, 0, 4, 1, 1, new byte[]{100, 0});
        assertArrayEquals(FRAME, msg.ToBytes());

        CSDevMessage request = new CSDevMessage(0, 100, 2, 1, 1, 1);
        assertEquals(0x8000, request.header.mid & 0x8000);
        assertEquals(20, request.ToBytes().length);
    }

    @Test
    public void ReceiverPostsGoodFramesAndDropsBadChecksums() throws Exception
    {
        CSMessageManager manager = new CSMessageManager("test");
        manager.start();
        // The test polls until the manager's handler exists, so the receiver always has somewhere
        // to post.
        manager.getLooper();
        while (manager.mHandler == null)
            Thread.sleep(5);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReceiverThread receiver = new ReceiverThread(socket, manager);
        receiver.start();

        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        byte[] corrupt = FRAME.clone();
        // Changing one byte inside the frame keeps its markers but breaks its checksum.
        corrupt[18] = 99;
        feeder.write(corrupt);
        // a stray byte, then a start byte without its second marker
        feeder.write(new byte[]{0x12, (byte) 0xAA, 0x34});
        feeder.write(FRAME);
        feeder.flush();

        CSDevMessage received = null;
        // Polls up to 200 times 5 ms, about 1 s, for the receiver thread to post.
        for (int i = 0; i < 200 && received == null; i++)
        {
            Thread.sleep(5);
            received = manager.GetNextMessage();
        }
        // The reader thread is stopped and joined before the asserts so it does not outlive the
        // test.
        receiver.interrupt();
        receiver.join();
        assertEquals(0x8085, received.header.mid);
        assertEquals(4, received.header.fcn);
        assertEquals(100, ReceiverThread.getIntFromLittleEndianBytes(received.data));
        // A second message would mean the corrupt frame or the stray bytes had produced one.
        assertNull(manager.GetNextMessage());
        manager.quit();
    }
}
