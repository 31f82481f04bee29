package com.cydedex.cssapp.CSDevice;

public class CSCRC16 {

    private boolean bitOrder= false;
    private int poly=ccittPoly;
    public static final int ccittPoly = 0x8408;

    private short[] crcTable;

    /**
     * calculate CRC16 value for the segregated bytes of a message
     * @param msg complete byte array of the message
     * @param startIdx start position of the segregated bytes for which crc is wanted
     * @param endIdx end position of the segregated bytes for which crc is wanted
     * @return CRC16 value
     */
    static int crc16(byte[] msg, int startIdx, int endIdx) {
        final int lsb = 1;
        long crc = 65535;			//start value
        long msb_crc;
        int  i, a = 0;
        byte a1 = 0;

        // endIdx is inclusive. An empty range (end before start) returns 0xffff0000 instead of a
        // CRC.
        if(endIdx - startIdx < 0)
            return 0xffff0000;

        for (i = startIdx; i <= endIdx; i++)
        {
            a1 = msg[i];
            a = a1 & 0xFF;
            for (int j = 0; j < 8; j++) 	//Count is set to 8
            {
                msb_crc = crc & lsb;				//get Lsb 1st then save shifted value in crc
                crc = crc >> 1;
                if ((msb_crc ^ (a & lsb)) != 0)		//if LSbC ^ LSBi
                    crc = crc ^ 0x8408;				//invert CRC
                a = a >> 1;							//shift in to next comparison bit
            }
        }
        crc = ~crc & 0xFFFF;						//THIS IS THE INVERTION FOR CCITT
        // Swaps the two bytes, so 0x1234 becomes 0x3412. The little-endian writer in CSDevMessage
        // then puts 0x12 on the wire first.
        crc = ((crc >> 8) & 0xFF) | ((crc << 8) & 0xFFFF);
        return (int)crc;
    }
}
