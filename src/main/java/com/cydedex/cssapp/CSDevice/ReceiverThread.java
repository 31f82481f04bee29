/*
 * Reads framed device messages from a Bluetooth socket one byte at a time and rebuilds them with a
 * state machine. run appends each byte to buffer and calls HandleIncommingBytes, which dispatches
 * on m_state; each Wait method either waits for more bytes or decodes a field at a fixed offset
 * and advances the state. A frame is a two-byte start marker, eight 16-bit little-endian header
 * fields at offsets 2 to 17, len payload bytes and a 16-bit checksum. Frames whose checksum
 * matches go to the message manager's handler; a bad start byte, oversized length or checksum
 * mismatch resets buffer and state to hunt for the next frame.
 */
package com.cydedex.cssapp.CSDevice;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ReceiverThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private RecvState m_state = RecvState.ST_RECV_SOFHI;
    private  int bufferLength = 0;
    /**
     * bufferLength is both the fill level and the next write index; WaitLen caps len so that
     * header, payload and checksum (20 + len bytes) stay inside this array.
     */
    private byte[] buffer = new byte[CSDevMessage.MAX_MSG_LEN];
    private byte[] crcBuffer = new byte[16];
    private CSMessageManager messageManager;
    private int sleepTime = 100;
    /**
     * Collects the decoded header fields of the frame in progress; replaced by a fresh object
     * after each delivered frame.
     */
    private  CSDevMessage tempMessage = new CSDevMessage();

    public ReceiverThread(BluetoothSocket socket, CSMessageManager messageManager ){
        mmSocket = socket;
        InputStream tmpIn = null;
        this.messageManager = messageManager;
        // Get the input stream, using a temp object because
        // the member stream is final
        try {
            tmpIn = socket.getInputStream();
        } catch (IOException e) { }

        mmInStream = tmpIn;
    }

    public void run() {
        // Keep listening to the InputStream while connected
        m_state = RecvState.ST_RECV_SOFHI;
        while (!interrupted()) {
            try {
                // Read from the InputStream
                if(mmInStream.available() != 0){
                    int length = 1;
                    // Reads one byte per pass so the state machine sees every byte count; the
                    // field-decoding Wait methods act only when bufferLength equals their field's
                    // end offset.
                    int bytesRead = mmInStream.read(buffer, bufferLength, length);
                    bufferLength += bytesRead;
                    HandleIncommingBytes();
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }


        }
    }

    private void HandleIncommingBytes(){
        switch(m_state){
            case ST_RECV_SOFHI:		WaitSOFHI();	break;
            case ST_RECV_SOFLO:		WaitSOFLO();	break;
            case ST_RECV_SRC:		WaitSrc();		break;
            case ST_RECV_DST:		WaitDst();		break;
            case ST_RECV_MID:		WaitMid();		break;
            case ST_RECV_LEN:		WaitLen();		break;
            case ST_RECV_CTL:		WaitCtl();		break;
            case ST_RECV_FCN:		WaitFcn();		break;
            case ST_RECV_OP:		WaitOp();		break;
            case ST_RECV_CH:		WaitCh();		break;
            case ST_RECV_DATA:		WaitData();		break;
            case ST_RECV_CRC:		WaitCrc();		break;
            default:										break;
        }
    }

    private void WaitSOFHI() {
        // While hunting, bufferLength goes back to 0 on every miss, so each new byte lands at
        // index 0 and is tested here.
        if ( buffer[0] == CSDevMessage.SOF_HI_BYTE)
        {
            m_state = RecvState.ST_RECV_SOFLO;
        }
        else
        {	// not found, reset and try again
            this.bufferLength = 0;
        }
    }

    private void WaitSOFLO() {
        if ( buffer[1] == CSDevMessage.SOF_LO_BYTE)
        {
            m_state = RecvState.ST_RECV_SRC;
        }
        else
        {	// not found, reset and 'look for' mode
            bufferLength = 0;
            m_state = RecvState.ST_RECV_SOFHI;
        }
    }

    public void WaitSrc(){
        // Called at bufferLength 3 with no effect, then at 4, when both source bytes are present.
        if(bufferLength == 4){
            int temp = buffer[2];
            temp |= (buffer[3] << 8);
            tempMessage.header.src = temp;
            m_state = RecvState.ST_RECV_DST;
        }
    }

    public void WaitDst(){
        if(bufferLength == 6) {
            int temp = buffer[4];
            temp |= (buffer[5] << 8);
            tempMessage.header.dst = temp;
            m_state = RecvState.ST_RECV_MID;
        }
    }

    public void WaitMid(){
        if(bufferLength == 8){
            int temp = buffer[6] & 0xFF;
            temp |= (buffer[7] << 8);
            // The low byte is read unsigned so it cannot spill into the high byte; the result is
            // masked to 16 bits because the high byte sign-extends.
            tempMessage.header.mid = getUnsignedInt(temp);
            m_state = RecvState.ST_RECV_LEN;
        }
    }

    public void WaitLen(){
        if(bufferLength == 10){
            // Little-endian and zero-padded, so len is 0 to 65535; for example bytes 0x10, 0x00
            // give 16.
            int len = GetIntFrom2Bytes(buffer[8],buffer[9]);
            // The 20 reserved bytes are the 18-byte header plus the 2-byte checksum, so offset 18
            // + len + 2 never passes the end of buffer.
            if (len < 0 || len > buffer.length - 20) {
                // frame cannot fit in the receive buffer, reset and 'look for' mode
                bufferLength = 0;
                m_state = RecvState.ST_RECV_SOFHI;
                return;
            }
            tempMessage.header.len = len;
            m_state = RecvState.ST_RECV_CTL;
        }
    }

    public void WaitCtl(){
        if(bufferLength == 12) {
            int temp = buffer[10];
            temp |= (buffer[11] << 8);
            tempMessage.header.ctl = temp;
            m_state = RecvState.ST_RECV_FCN;
        }
    }

    public void WaitFcn(){
        if(bufferLength == 14) {
            int temp = buffer[12];
            temp |= (buffer[13] << 8);
            tempMessage.header.fcn = temp;
            m_state = RecvState.ST_RECV_OP;
        }
    }

    public void WaitOp(){
        if(bufferLength == 16) {
            int temp = buffer[14];
            temp |= (buffer[15] << 8);
            tempMessage.header.op = temp;
            m_state = RecvState.ST_RECV_CH;
        }
    }

    public void WaitCh(){
        if(bufferLength == 18) {
            int temp = buffer[16];
            temp |= (buffer[17] << 8);
            tempMessage.header.ch = temp;
            // A frame with no payload goes straight to the checksum, which then ends at offset 20.
            if(tempMessage.header.len > 0){
                m_state = RecvState.ST_RECV_DATA;
            }
            else{
                m_state = RecvState.ST_RECV_CRC;
            }
        }
    }

    public void WaitData(){
        if(bufferLength == 18 + tempMessage.header.len){
            // Payload sits at offsets 18 to 18 + len - 1; for len 4 this copies bytes 18 to 21
            // once bufferLength reaches 22.
            tempMessage.data = Arrays.copyOfRange(buffer, 18, 18 + tempMessage.header.len);
            m_state = RecvState.ST_RECV_CRC;
        }
    }

    public void WaitCrc(){
        if(bufferLength == 18 + tempMessage.header.len + 2){
            // The checksum is the last two bytes, low byte first, each masked so sign extension
            // cannot spill into the other.
            int receivedCheckSum = (buffer[bufferLength - 2] & 0xFF) | ((buffer[bufferLength - 1] & 0xFF) << 8) ;
            receivedCheckSum = getUnsignedInt(receivedCheckSum);

            int calculatedCheckSum = CSCRC16.crc16(buffer, 2,bufferLength - 3 );
            if (receivedCheckSum == calculatedCheckSum) {
                tempMessage.len = tempMessage.header.len;
                tempMessage.size = CSDevMessage.HDR_SIZE + tempMessage.len;
                // The message object now belongs to the handler's thread, so a new one is created
                // next instead of overwriting the one just posted.
                messageManager.mHandler.obtainMessage(0, tempMessage).sendToTarget();

                tempMessage = new CSDevMessage();
            }

            // Reached whether or not the checksum matched; a bad frame is dropped and hunting
            // restarts.
            bufferLength = 0;
            m_state = RecvState.ST_RECV_SOFHI;
        }
    }


    /**
     * first is the low byte and second the high; 0xFF, 0xFF gives 65535, never a negative number.
     */
    public static int GetIntFrom2Bytes(byte first, byte second){
        byte[] data = new byte[2];
        data[0] = first;
        data[1] = second;
        return getIntFromLittleEndianBytes(data);
    }

    /**
     * Uses at most the first four bytes of data and fills missing high bytes with zeros, so inputs
     * shorter than four bytes come out non-negative.
     */
    public static int getIntFromLittleEndianBytes(byte[] data) {
        byte[] copy = new byte[4];    // zero-padded to four bytes
        for (int i = 0; i < copy.length; i++) {
            if (i < data.length) {
                copy[i] = data[i];
            } else {
                copy[i] = 0;
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(copy);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Keeps the low 16 bits, turning a sign-extended value such as -1 into 65535.
     */
    public static int getUnsignedInt(int x) {
        return x & 0x0000ffff;
    }

    public static int getUnsignedIntFromSingleByte(byte x) {
        return x & 0x000000ff;
    }

    public enum RecvState {
        ST_RECV_NULL        (0),
        ST_RECV_SOFHI       (1),
        ST_RECV_SOFLO       (2),
        ST_RECV_SRC			(3),
        ST_RECV_DST			(4),
        ST_RECV_MID			(5),
        ST_RECV_LEN			(6),
        ST_RECV_CTL			(7),
        ST_RECV_FCN			(8),
        ST_RECV_OP			(9),
        ST_RECV_CH			(10),
        ST_RECV_DATA		(11),
        ST_RECV_CRC			(12),
        ST_RECV_EXIT        (13);


        private final int value;

        RecvState(int value)
        {
            this.value = value;
        }

        public int getValue(){
            return  value;
        }
    }


}
