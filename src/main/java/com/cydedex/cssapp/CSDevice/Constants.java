/*
 * Shared size limits for device messages, scan payloads and boards, plus the integer codes naming
 * where a status message is shown and a connection-status code.
 */
package com.cydedex.cssapp.CSDevice;

public class Constants{

    public final static int CS_FLOAT_SIZE           =           4;
    public final static int CS_MAX_NUM_BOARDS       =           8;
    public final static int MAX_MSG_LEN             =         256;
    public final static int MAX_MSG_DATA_LEN        =         236;
    public final static int MAX_BAND_DATA_LEN       =         122;
    public final static int MAX_SCAN_TABLE_LEN      =          64;
    /**
     * ScanData reads two bytes per raw reading, so these 24 bytes give 12 readings, the same count
     * as MAX_SCAN_NORM_LEN.
     */
    public final static int MAX_SCAN_RAW_LEN        =        24;
    public final static int MAX_SCAN_NORM_LEN       =        12;
    public final static int MAX_SAMPLE_DATA_LEN     =         160;

    public final static int MAX_DIAG_MESG_LEN       =        80;

    /**
     * 0x3FFF is 16383, the largest 14-bit value.
     */
    public final static int MAX_SCAN_NORM_VALUE     = 0x3FFF;

    // Message Channels. Destination for displaying messages
    public final static int MSG_DST_TOAST      =  1;
    public final static int MSG_DST_OUTPUT     =  2;
    public final static int MSG_DST_EVENT      =  3;

    // Connection status
    public final static int CONNECTING_STATUS       = 3;

}
