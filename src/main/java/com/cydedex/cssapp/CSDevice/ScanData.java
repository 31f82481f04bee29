/*
 * Decodes a scan payload: four little-endian 16-bit fields at offsets 0 to 7, then 12 two-byte raw
 * readings at offsets 8 to 31, so buffer needs at least 32 bytes.
 */
package com.cydedex.cssapp.CSDevice;

public class ScanData {
    public int format;
    public int status;
    public int index;
    public int len;
    public float[] rawData;
    public float[] spectralData;

    public ScanData(byte[] buffer) {
        format = ReceiverThread.GetIntFrom2Bytes(buffer[0],buffer[1]);
        status = ReceiverThread.GetIntFrom2Bytes(buffer[2],buffer[3]);
        // Stored one lower than sent, so a sent index of 1 becomes 0.
        index = ReceiverThread.GetIntFrom2Bytes(buffer[4],buffer[5]) -1;
        len = ReceiverThread.GetIntFrom2Bytes(buffer[6],buffer[7]);
        rawData = new float[Constants.MAX_SCAN_RAW_LEN/2];
        spectralData = new float[31];
        for(int i = 0 ; i < rawData.length; i++){
            rawData[i] = ReceiverThread.GetIntFrom2Bytes(buffer[8 + (i * 2)], buffer[9 + (i * 2 )]);
        }
    }

    public ScanData(){
        // Same value that parsing a sent index of 0 would give.
        index = -1;
        rawData = new float[Constants.MAX_SCAN_RAW_LEN/2];
        spectralData =  new float[31];
    }
}
