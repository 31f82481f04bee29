/*
 * Builds device protocol messages and turns them into framed byte arrays for the link. A
 * CSDevMessage holds a 16-byte header of eight 16-bit fields plus an optional data array. Its
 * constructors either draw a fresh message ID from a counter shared by all instances or reuse the
 * ID of the message being answered. GetBytesFromMessage lays out the frame as two start bytes, the
 * header fields in little-endian order, the data, and a two-byte CRC over header and data. The int
 * constants name the header values: ctl groups, function codes within each group, opcodes, and
 * status, event and power codes.
 */
package com.cydedex.cssapp.CSDevice;

import java.util.Arrays;

public class CSDevMessage {

    /**
     * The frame writes SOF_HI_BYTE first, so every frame starts 0xAA then 0x55.
     */
    public static final byte SOF_LO_BYTE = (byte)0x55;
    public static final byte SOF_HI_BYTE = (byte)0xAA;
    public static final int SOF_SIZE = 2;
    /**
     * Eight header fields at two bytes each.
     */
    public static final int HDR_SIZE = 16;
    public static final int MAX_MSG_DATA_LEN = 236;
    public static final int CRC_SIZE = 2;
    /**
     * Equals 2 start bytes + 16 header bytes + 236 data bytes + 2 CRC bytes.
     */
    public static final int MAX_MSG_LEN = 256;
    public static final int DEF_SUPERVISOR_ADDR=   0x0000;
    public static final int DEF_WORKER_ADDR   = 0xFFFF;
    /**
     * Counter shared by every message; NextMsgId advances it under codeLock. It differs from a
     * message's header.mid, which also gets bit 15 set.
     */
    public static int mid = 0;

    public static final int MAX_BAND_DATA_LEN 	= 122;
    public static final int MAX_DIAG_MESG_LEN 	= 80;
    public static final int SCANNER_MODULE    	 = 6;

    public static final int PSU_CHARGING		= 1;
    public static final int PSU_NOT_CHARGING	= 0;

    public static final int PSU_UNKNOWN_STATE	= 0;
    public static final int PSU_LINE	= 0;
    public static final int PSU_BACKUP	= 1;
    public static final int PSU_FULLY_CHARGED	= 2;
    public static final int PSU_ERROR	= 3;

    // Operational status bits
    public static final int OPS_STATUS_MASK   			= 0xff00;
    public static final int OPS_STATUS_NONE             = 0x0000;
    public static final int OPS_STATUS_BAT_LOW          = 0x0001;
    public static final int OPS_STATUS_BAT_CRITICAL     = 0x0002;
    public static final int OPS_STATUS_BAT_BACKUP       = 0x0003;
    public static final int OPS_ERROR_MASK        		= 0x00ff0000;
    public static final int OPS_ERROR_NONE              = 0x00000000;
    public static final int OPS_ERROR_PROTOCOL          = 0x00000001;
    public static final int OPS_ERROR_CONFIG            = 0x00000002;
    public static final int OPS_ERROR_MODEL             = 0x00000003;
    public static final int OPS_ERROR_CALIBRATE         = 0x00000004;
    public static final int OPS_ERROR_SCAN              = 0x00000005;
    public static final int OPS_ERROR_IO                = 0x00000006;
    public static final int OPS_ERROR_SE_COMM           = 0x00000007;
    public static final int OPS_SOFT_CLEAR              = 0x00000070;  // 0x07 in bits 6:4
    public static final int OPS_RECOVERY_MASK      		= 0x0000000f;
    public static final int OPS_RECOVER_NONE            = 0x00000000;
    public static final int OPS_RECOVER_SOFT_CLEAR      = 0x00000001;
    public static final int OPS_RECOVER_SOFT_RESET      = 0x00000002;
    public static final int OPS_RECOVER_HARD_RESET      = 0x00000003;
    public static final int OPS_RECOVER_POWER_CYCLE     = 0x00000004;

    public static final int OPS_ACTIVITY_IDLE              = 0x00000000;
    public static final int OPS_ACTIVITY_CALIB             = 0x00000001;
    public static final int OPS_ACTIVITY_SCAN              = 0x00000002;
    public static final int OPS_ACTIVITY_IO                = 0x00000003;
    public static final int OPS_ACTIVITY_START             = 0x00000004;
    public static final int OPS_ACTIVITY_LOAD              = 0x00000005;  //model load
    public static final int OPS_ACTIVITY_MASK     		 = 0xff000000;

    /* Flags for CTL */
    public static final int CTL_COMMON = 0;
    public static final int CTL_CONFIG = 1;
    public static final int CTL_MODEL  = 2;
    /**
     * Shares the value 2 with CTL_MODEL, so the two give the same ctl in a header.
     */
    public static final int CTL_CSS100PS = CTL_MODEL;
    public static final int CTL_CALIB  = 3;
    public static final int CTL_SCAN   = 4;
    public static final int CTL_SCANNER= 5;

    /* Function codes for CTL/CTL_COMMON */
    public static final int FCN_PROTO_VER          = 0x0;
    public static final int FCN_OP_STATUS          = 0x1;
    public static final int FCN_DIAG_MASK          = 0x2;
    public static final int FCN_POWER_STATUS       = 0x3;
    public static final int FCN_DEV_ADDR     	   = 0x4;
    public static final int FCN_FIRMWARE_UPDATE    = 0x5;
    public static final int FCN_CANCEL      	   = 0x6;
    public static final int FCN_CONFIG_UNLOCK      = 0x7;
    public static final int FCN_POWER_CONTROL      = 0x9;
    public static final int FCN_DEV_CAPABILITIES   = 0x0a;
    /**
     * Listed with the CTL_COMMON codes but equal to FCN_PROTO_VER. Function codes restart from 0
     * in each group, so a fcn value names a function only together with the header's ctl; e.g. 0
     * is FCN_PROTO_VER under CTL_COMMON but FCN_SE_CONFIG_ID under CTL_CONFIG.
     */
    public static final int FCN_SCANNER_STATUS     = 0x0;

    /* Function codes for CTL/CTL_CONFIG */
    public static final int FCN_SE_CONFIG_ID   = 0x0;
    public static final int FCN_UI_MODEL_NUM   = 0x3;
    public static final int FCN_UI_SERIAL_NUM  = 0x4;
    public static final int FCN_UI_FIRMWARE_VER = 0x5;
    public static final int FCN_SE_MODEL_NUM   = 0x6;
    public static final int FCN_SE_SERIAL_NUM  = 0x7;
    public static final int FCN_SE_FIRMWARE_VER = 0x8;
    public static final int FCN_FLASH_SOFTWARE_VER  = 0x9;
    public static final int FCN_MAC_ADDR  = 0xa;
    public static final int FCN_PID  = 0xc;
    public static final int FCN_VID  = 0xb;
    public static final int FCN_SE_BOARD_CONFIG = 16;
    public static final int FCN_SE_CACHE_UPDATE = 17;
    public static final int FCN_IP_ADDRESS = 18;
    public static final int FCN_SE_CONFIG_CRC = 20;
    public static final int FCN_UI_CONFIG_ID = 21;
    public static final int FCN_UI_CONFIG_CRC = 22;
    public static final int FCN_SCANNER_CAPABILITY_DATA = 23;

    /* Function codes for CTL/CTL_MODEL */
    public static final int FCN_SE_MODEL_ID    = 0x0;
    public static final int FCN_NUM_LEDS       = 0x1;
    public static final int FCN_NUM_SETS       = 0x2;
    public static final int FCN_NUM_ROWS       = 0x3;
    public static final int FCN_NUM_COLS       = 0x4;
    public static final int FCN_NUM_MATRICES   = 0x5;
    public static final int FCN_MATRIX_TABLE   = 0x6;
    public static final int FCN_NUM_CENTROIDS  = 0x7;
    public static final int FCN_CENTROID_TABLE = 0x8;
    public static final int FCN_SE_MODEL_CRC   = 0x9;

    public static final int FCN_CALIB_UNIT  = 0x0;
    public static final int FCN_CALIB_TABLE = 0x1;
    public static final int FCN_CALIB_DATA  = 0x2;

    public static final int FCN_START_SCAN          = 0x0;
    public static final int FCN_AUTO_TRIG_SCAN      = 0x1;
    public static final int FCN_EXT_TRIG_SCAN       = 0x2;
    public static final int FCN_EXT_TABLE_TRIG_SCAN = 0x3;
    public static final int FCN_FMS_TRIG_SCAN       = 0x0;

    /* Function codes for CTL/CTL_SCANNER */
    public static final int FCN_SCANNER_POSITION             = 0x1;
    public static final int FCN_CAPABILITY_DATA     		 = 15;

    /* op codes */
    public static final int OP_READ  = 0x01;
    public static final int OP_WRITE = 0x02;
    public static final int OP_EXEC  = 0x03;

    /* Data field sizes */
    public static final int MAX_SAMPLE_DATA_LEN  = 160;
    public static final int MAX_SCAN_RAW_LEN  = 24;
    public static final int MAX_SCAN_TABLE_LEN  = 64;
    public static final int MAX_SCAN_NORM_LEN  = 12;
    public static final int MAX_SCAN_NORM_VALUE = 0x3fff;

    //TILE DATA constants
    public static final int FCN_TILE_DATA=13;
    public static final int FCN_UNIT_SERIAL_NUM   = 0x2;
    public static final int FCN_UNIT_MODEL_NUM   = 0x1;

    //SCAN_DATA_FORMAT constants:
    public static final int FCN_SCAN_DATA_FORMAT = 14;  //value represents a bit field
    public static final int SD_DATA = 0x0001;   //1 = transmit event with data
    public static final int SD_NORMAL_MODE = 0x0000;  //normal calibrated mode
    public static final int SD_RAW_MODE    = 0x0001;  //raw data mode
    public static final int SD_STOPPED     = 0x0002;  //scan stopped
    public static final int SD_TIMEOUT     = 0x0004;  //scan stopped due to timeout
    public static final int SD_USER_CANCEL = 0x0008;  //scan stopped due to cancel( FCN_CANCEL)

    //ASYNC_EVENT constants
    public static final int FCN_ASYNC_EVENT = 8;
    public static final int EVENT_NOT_SUPPORTED = 0xffff;  //event not supported
    public static final int EVENT_ENABLE = 0x0001;   //enable event
    public static final int EVENT_DISABLE =	0x0000;   //disable event

    public static final int BUTTON_PRESS_EVENT = 1;
    public static final int BUTTON_RELEASE_EVENT = 2;
    public static final int POWER_SOURCE_EVENT = 3;
    public static final int SCAN_COMPLETE_EVENT = 4;

    public static final int POWER_BATTERY_LOW = 2;
    public static final int POWER_BATTERY_CRITICAL = 3;
    public static final int POWER_ON_LINE_SUPPLY = 4;
    public static final int POWER_ON_BACKUP_SUPPLY = 5;

    public static final int TRIGGER_BUTTON = 1;

    public static final int SM_EXTERNAL_SWITCH = 0x0000;
    public static final int SM_IMMEDIATE =  0x0001;

    public static final int FMS_CONTINUOUS_MODE = 0xffff;

    // Scanner head status bits (State machine states).
    public static final int SST_IDLE_HOME = 0x0000;     /* Idle and immobile. */
    public static final int SST_IDLE_POSIION = 0x0001;     /* Idle, mobile & active. */
    public static final int SST_RETURNING = 0x0002;     /* Scanner is returning to home. */
    public static final int SST_STARTING = 0x0003;     /* Detector/filter are changing */
    public static final int SST_SCANNING = 0x0004;     /* Actively scanning */
    public static final int SST_RESETTING = 0x0005;     /* Resetting laser PSUs */

    public static final int PWR_FCN_SOFT_RESET= 0;
    public static final int PWR_FCN_HARD_RESET= 1;
    public static final int PWR_FCN_SLEEP= 2;
    public static final int PWR_FCN_POWER_OFF= 3;

    //message header. Set to 16 bytes. message data is appended after the header
    public class CSDevMessageHeader{
        /**
         * The fields are ints, but each is written as two bytes, so only bits 0–15 reach the wire;
         * e.g. 0x12345 is sent as 0x45, 0x23.
         */
        public int     src;              // Source Node ID [2 bytes]
        public int     dst;              // Destination Node ID [2 bytes]
        public int     mid;              //Message ID/Sequence number/"Band Size"/[2 bytes total]
        public int	   len;              // Message Data length/Scanner Head Position/INVALID ARGUMENT[2 bytes total]
        public int     ctl;              // Control[2 bytes]
        public int     fcn;              // Function code[2 bytes]
        public int     op;               // Control Opcode[2 bytes]
        public int     ch;               // Channel , Error code, event code, Uart blocked indicator [2 bytes]
    }

    // default contructor
    public CSDevMessage()
    {
        // Fills the header with defaults without drawing an ID from the counter, so mid stays 0.
        // Clone builds on this constructor and then overwrites every header field.
        this.header.src = DEF_SUPERVISOR_ADDR;
        this.header.dst = 100;
        this.header.mid = 0;
        this.header.len = 0;
        this.header.ctl = CTL_COMMON;
        this.header.fcn = FCN_PROTO_VER;
        this.header.op = OP_READ;
        this.header.ch = 0;
        this.len = 0;
        this.data = null;
        this.size = HDR_SIZE;
        this.context = null;
    }


    // constructor used when this message is to be sent without data. Message ID is generated when this constructor is called
    public CSDevMessage(int src, int dst, int ctl, int fcn, int op, int ch)
    {
        this.header.src = src;
        this.header.dst = dst;
        // Each call advances the shared counter, so two messages built in a row get consecutive
        // IDs, e.g. 0x8005 then 0x8006.
        this.header.mid = NextMsgId();
        this.header.len = 0;
        this.header.ctl = ctl;
        this.header.fcn = fcn;
        this.header.op = op;
        this.header.ch = ch;
        this.len = 0;
        this.data = null;
        this.size = HDR_SIZE;
        this.context = null;
    }

    //constructor to be used when when this message is a reply to a previous messaeg. Message ID is same as that of the corresponding message
    public CSDevMessage(int src, int dst, int m_id, int ctl, int fcn, int op, int ch, byte[] data)
    {

        // data must not be null, because its length is read for header.len and size. m_id is
        // stored exactly as given; bit 15 is not forced as it is in NextMsgId.
        this.header.src = src;
        this.header.dst = dst;
        this.header.mid = m_id;
        this.header.len = data.length;
        this.header.ctl = ctl;
        this.header.fcn = fcn;
        this.header.op = op;
        this.header.ch = ch;
        this.len = data.length;
        this.data = data;
        // size counts the header and data but not the start bytes or the CRC; e.g. 10 data bytes
        // give size 26 while the frame is 30 bytes.
        this.size = HDR_SIZE + this.len;
        this.context = null;

    }

    // constructor used when this message is to be sent with data. Message ID is generated when this constructor is called
    public CSDevMessage(int src, int dst, int ctl, int fcn, int op, int ch, byte[] data)
    {
        this.header.src = src;
        this.header.dst = dst;
        this.header.mid = NextMsgId();
        // header.len comes from the array, so GetBytesFromMessage copies exactly data.length
        // bytes.
        this.header.len = data.length;
        this.header.ctl = ctl;
        this.header.fcn = fcn;
        this.header.op = op;
        this.header.ch = ch;
        this.len = data.length;
        this.data = data;
        this.size = HDR_SIZE + this.len;
        this.context = null;

    }

    /**
     * Matches header.len for messages built by the constructors; Clone tests it to decide whether
     * to copy data.
     */
    public int len;
        public byte[] data;
        public int size;
        /**
         * Held for the caller's use; it is not serialized and not copied by Clone.
         */
        public Object context;
    /**
     * Field initializers run before any constructor body, so header already exists when the
     * constructors above assign its fields.
     */
    public CSDevMessageHeader header = new CSDevMessageHeader();

    /**
     * Lock for the shared counter mid; because it is static, one lock guards ID generation across
     * all instances.
     */
    private static Integer codeLock = new Integer(1);


    /**
     * Little-endian: low byte first, e.g. 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] ShortToByte(short s) {
        byte[] temp = new byte[2];
        temp[0] = (byte)(s & 0xFF );
        temp[1] = (byte)((s >> 8) & 0xFF);
        return temp;
    }

    public byte[] ToBytes(){

        return GetBytesFromMessage(this);
    }

    /**
     * The frame size comes from header.len, e.g. 4 data bytes give 2+16+4+2 = 24 bytes. When data
     * is null, the data region is left as zero bytes.
     */
    public static byte[] GetBytesFromMessage(CSDevMessage msg){

        int msg_size = CSDevMessage.SOF_SIZE + CSDevMessage.HDR_SIZE + msg.header.len + CSDevMessage.CRC_SIZE;
        byte[] buffer = new byte[msg_size];

        int msg_ptr = 0;

        // The start bytes go through the byte overload, one byte each; the header fields below go
        // through the int overload, two bytes each.
        msg_ptr = AppendToMessage(buffer,CSDevMessage.SOF_HI_BYTE,msg_ptr);
        msg_ptr = AppendToMessage(buffer,CSDevMessage.SOF_LO_BYTE,msg_ptr);

        msg_ptr = AppendToMessage(buffer,msg.header.src,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.dst,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.mid,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.len,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.ctl,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.fcn,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.op,msg_ptr);
        msg_ptr = AppendToMessage(buffer,msg.header.ch,msg_ptr);

        if (msg.data != null) {
            // Copies header.len bytes from the start of data.
            System.arraycopy(msg.data,0,buffer,msg_ptr,msg.header.len);
            msg_ptr = msg_ptr + msg.header.len;

        }

        //calculate the CRC_16 code and append it as the last 2 bytes of the message.
        int crc = CSCRC16.crc16(buffer, 2, msg_size - 3);
        // The CRC covers bytes 2 to msg_size-3, i.e. the header and data without the start bytes
        // or the CRC slot; for a 24-byte frame that is bytes 2–21, with the CRC in 22–23. crc16
        // returns its value byte-swapped, so this low-then-high write puts the CRC's high byte
        // first.
        msg_ptr = AppendToMessage(buffer, crc, msg_ptr);

        return buffer;
    }

    //Appends a byte to the byte[] data
    private static int AppendToMessage(byte[] data,byte thebyte,int ptr){
        data[ptr] = thebyte;
        return ptr + 1;
    }

    //Appends a 16-bit value to byte[] data, in little-endian byte order
    private static int AppendToMessage(byte[] msg, int num, int ptr){
        // Writes bits 0–15 low byte first; the (byte) casts drop anything higher, e.g. 0x8005
        // becomes 0x05, 0x80.
        msg[ptr++] = (byte)(num & 0xff);
        msg[ptr++] = (byte)(num >> 8);
        return ptr;
    }

    //this function prints out the input byte in a binary format. Bit 0 is the right most bit in printed string
    public static void PrintByte(byte inpt_byte){

        // toBinaryString drops leading zeros, so padding to width 8 and replacing spaces with '0'
        // gives a fixed width. Masking with 0xFF keeps negative bytes to 8 bits, e.g. (byte)0x85
        // prints 10000101.
        String resultString = String.format("%8s", Integer.toBinaryString(inpt_byte & 0xFF)).replace(' ', '0');
        System.out.println(resultString);
    }

    /**
     * The post-increment uses the counter's value before the step. SETBIT puts every generated ID
     * in 0x8000–0xFFFF: counter 5 gives 0x8005, and once the counter passes 0xFFFF, 0x10000 gives
     * 0x8000 again.
     */
    public int NextMsgId()
    {
        synchronized (codeLock)
        {
            return SETBIT(mid++, 0x8000);
        }
    }

    /**
     * Copies the header, len and size. data goes into a new array only when len > 0; otherwise the
     * clone's data stays null. context stays null.
     */
    public CSDevMessage Clone()
    {
        CSDevMessage  clone = new CSDevMessage();
        clone.header.src = this.header.src;
        clone.header.dst = this.header.dst;
        clone.header.mid = this.header.mid;
        clone.header.len = this.header.len;
        clone.header.ctl = this.header.ctl;
        clone.header.fcn = this.header.fcn;
        clone.header.op = this.header.op;
        clone.header.ch = this.header.ch;

        if(this.len > 0)
            clone.data = Arrays.copyOf(this.data, this.data.length);

        clone.len = this.len;
        clone.size = this.size;

        return clone;
    }

    private int SETBIT(int value, int bitMask)
    {
        // ORs in the mask, then keeps the low 16 bits; e.g. 5 | 0x8000 = 0x8005, and 0x18000 &
        // 0xFFFF = 0x8000.
        return ((value | bitMask) & 0xFFFF);
    }

    /**
     * Enum form of the function codes 0–10, including FCN_ASYNC_EVENT at 8; getValue gives the int
     * that goes in the header.
     */
    public enum FCN{
        FCN_PROTO_VER(0),
        FCN_OP_STATUS(1),
        FCN_DIAG_MASK(2),
        FCN_POWER_STATUS(3),
        FCN_DEV_ADDR(4),
        FCN_FIRMWARE_UPDATE(5),
        FCN_CANCEL(6),
        FCN_CONFIG_UNLOCK(7),
        FCN_ASYNC_EVENT(8),
        FCN_POWER_CONTROL(9),
        FCN_DEV_CAPABILITIES(10);

        private final int value;

        FCN(final int newValue){
            value = newValue;
        }

        public int getValue() { return value; }

    }

    /**
     * Enum form of the ctl groups 0–5, with the same numbers as the int constants.
     */
    public enum CTL{
        CTL_COMMON(0),
        CTL_CONFIG(1),
        CTL_MODEL(2),
        CTL_CALIB(3),
        CTL_SCAN(4),
        CTL_SCANNER(5);

        private final int value;

        CTL(final int newValue){
            value = newValue;
        }

        public int getValue() { return value; }
    }

}
