/*
 * Parses a received band: three 16-bit values (mid, offset, size) from bytes 0–5, then size
 * payload bytes copied from byte 6 onward.
 */
package com.cydedex.cssapp.CSDevice;

public class CSDataBand {

    public int   mid;
    public int   offset;
    public int   size;
    public byte[] data;

    public CSDataBand(byte[] buffer) {
        mid = ReceiverThread.GetIntFrom2Bytes(buffer[0], buffer[1]);
        offset  = ReceiverThread.GetIntFrom2Bytes(buffer[2], buffer[3]);
        size =  ReceiverThread.GetIntFrom2Bytes(buffer[4], buffer[5]);

        // Clamps the size field to the bytes actually present; e.g. a 10-byte buffer that claims
        // 20 gives size 4 (bytes 6–9).
        int available = Math.max(0, buffer.length - 6);
        if (size < 0) {
            size = 0;
        } else if (size > available) {
            size = available;
        }

        data = new byte[size];
        for(int i = 0; i < size; i++){
            data[i] = buffer[i + 6];
        }

    }

}
