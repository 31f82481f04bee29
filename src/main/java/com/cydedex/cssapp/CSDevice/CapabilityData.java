/*
 * Parses a capability reply at fixed offsets: eight two-byte fields in bytes 0 to 15, one channel
 * count per byte in bytes 16 to 23 (paired with a zero byte), then the button count in bytes 24
 * and 25.
 */
package com.cydedex.cssapp.CSDevice;

public class CapabilityData {

	private int maxCount, minPeriod, maxPeriod, modes, illuminants, triggers,
			formats, length, numBoards, speed;

	private int[] numChannels = new int[8];

	private int numButtons;
	
    /**
     * Needs at least 26 bytes, or it throws ArrayIndexOutOfBoundsException; length and speed are
     * not set here and stay 0.
     */
    public CapabilityData(byte[] data){
    	maxCount = ReceiverThread.GetIntFrom2Bytes(data[0], data[1]);
    	minPeriod = ReceiverThread.GetIntFrom2Bytes(data[2], data[3]);
    	maxPeriod = ReceiverThread.GetIntFrom2Bytes(data[4], data[5]);
        modes = ReceiverThread.GetIntFrom2Bytes(data[6], data[7]);
        illuminants = ReceiverThread.GetIntFrom2Bytes(data[8], data[9]);
        triggers = ReceiverThread.GetIntFrom2Bytes(data[10], data[11]);
        formats = ReceiverThread.GetIntFrom2Bytes(data[12], data[13]);
        numBoards = ReceiverThread.GetIntFrom2Bytes(data[14], data[15]);
        for(int i =0; i < 8; i++){
            numChannels[i] = ReceiverThread.GetIntFrom2Bytes(data[16 + i], (byte)0);
        }
        numButtons = ReceiverThread.GetIntFrom2Bytes(data[24], data[25]);
    }
}
