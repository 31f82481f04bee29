/*
 * Drives one CSS device over a Bluetooth link that all instances share. Connect opens the link,
 * confirms the device by writing its address and reading it back, and reads the model sizes. It
 * then fills the centroid table and the matrices, either by downloading them in pieces or by
 * loading the matrices from SharedPreferences when the stored serial matches deviceName. Every
 * request goes through the CSMessageManager that ConnectBT stores, either sent without waiting
 * (SendMessage) or waiting for a reply (SendSolicitedMessage). TriggerScan takes 20 scan packets
 * straight from the manager's incoming queue, averages them and converts the average with the set
 * chosen by the session's measurement condition.
 */
package com.cydedex.cssapp.CSDevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cydedex.cssapp.Bluetooth.CSBluetooth;
import com.cydedex.cssapp.CSGuiLink;
import com.cydedex.cssapp.CSLogger;
import com.cydedex.cssapp.Color.ColorEnumerations;
import com.cydedex.cssapp.Color.Spectral;
import com.cydedex.cssapp.Log;
import com.cydedex.cssapp.R;
import com.cydedex.cssapp.Session;
import com.cydedex.cssapp.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CSDevice {              //Bluetooth device on which the CSS device is connected
    private String deviceName;
    private String deviceAddress;

    private Context context;

    /**
     * Range and step passed to every Spectral built here: 400 to 700 in steps of 10, which is 31
     * values when both ends are counted.
     */
    public static final int SPEC_START = 400;
    public static final int SPEC_END = 700;
    public static final int SPEC_STEP = 10;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Within this class it is created only by FindAllPairedDevices, so that must run before
     * Connect, ConnectBT or Disconnect use it.
     */
    public static CSBluetooth bt = null;  // bt can be shared by multiple instances of CSDevice

    /**
     * Set true as soon as ConnectBT opens the link, while connected below turns true only after
     * the whole Connect sequence finishes.
     */
    public boolean btConnected = false;
    private CSMessageManager messageManager;
    private Handler mHandler;
    /**
     * Model sizes read during Connect; -1 means not read yet or the read timed out, and they size
     * centroidTable, matrices and the download buffers.
     */
    private int numLeds =-1, numSets =-1, numRows =-1, numCols =-1, numMatrices =-1, numCentroids =-1;
    /**
     * Indexed [set][centroid][led], with the device's 1-based set number stored at set - 1.
     */
    private float[][][] centroidTable;
    private float[][][][] matrices;        //matrices[set][matrix][row][col]

    public ColorEnumerations.MeasurementCondition measurementCondition;

    private CapabilityData capability = null;
    /**
     * Packets of the last TriggerScan, one per slot; spotData holds their averaged, converted
     * result.
     */
    private ScanData[] allData = null;
    private ScanData spotData = null;
    public boolean connected = false;
    public boolean calibrated = false;

    public CSDevice(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the shared bt, then wraps each paired Bluetooth device in a new CSDevice that
     * holds only its name and address; no connection is opened here.
     */
    static public  ArrayList<CSDevice> FindAllPairedDevices(Context context) {
        if(bt == null) bt = new CSBluetooth();
        ArrayList<CSDevice> devList = new ArrayList<CSDevice>();
        for(BluetoothDevice dev: bt.FindAllPairedDevices()){
            CSDevice csd = new CSDevice(context);
            csd.setDeviceName(dev.getName());
            csd.setDeviceAddress(dev.getAddress());
            devList.add(csd);
            CSLogger.Log("CSBluetooth", "Add paired device:" + csd.getDeviceName() + "/" + csd.getDeviceAddress());
        }
        return devList;
    }

    /**
     * A 1 from ConnectBT or ConnectDevice closes the link and posts the failure text. Any
     * exception from a later step is caught, its message appended to Log.logText and the same
     * failure posted. That includes the NegativeArraySizeException that array allocation throws
     * when a size read returned -1.
     */
    public int Connect() {
        int ret = 0;
        // Drops any previous full connection first, so calling Connect again restarts the
        // handshake from scratch.
        Disconnect();
        try {
            ret = ConnectBT();
            if(ret == 0){
                ret = ConnectDevice();
                if(ret == 0){
                    //Device is connected at this point
                    GetCapabilityData();
                    Log.logText += "Connection 1/10" + "\n";
                    // The counts must come before GetCentroidTable and GetMatrices, which size
                    // their arrays and read loops from them.
                    numLeds = GetNumLeds();
                    Log.logText += "Connection 2/10" + "\n";
                    numSets = GetNumSets();
                    Log.logText += "Connection 3/10" + "\n";
                    numRows = GetNumRows();
                    Log.logText += "Connection 4/10" + "\n";
                    numCols = GetNumCols();
                    Log.logText += "Connection 5/10" + "\n";
                    numMatrices = GetNumMatrices();
                    Log.logText += "Connection 6/10" + "\n";
                    numCentroids = GetNumCentroids();
                    Log.logText += "Connection 7/10" + "\n";
                    GetCentroidTable();
                    Log.logText += "Connection 8/10" + "\n";
                    GetMatrices();
                    Log.logText += "Connection 9/10" + "\n";
                    // Both registrations are sent without waiting for a reply.
                    RegisterButtonEvent();
                    RegisterAsyncIncomingEvent();
                    Log.logText += "Connection 10/10" + "\n";
                    CSLogger.Log("CSDevice", "Connect done.");
                    // Only here does connected become true, and that flag is what Disconnect
                    // checks before closing the link.
                    connected = true;
                    return ret;
                }
                else{
                    bt.CloseConnection();
                    Log.logText += "CSS110 connection failed. Please restart the CSS110 and try again." + "\n";
                    CSGuiLink.PostMessage(CSGuiLink.mainActivity.getResources().getString(R.string.INFO_DeviceConnectionFailed));
                }
            }
            else{
                bt.CloseConnection();
                Log.logText += "Bluetooth connection failed." + "\n";
                CSGuiLink.PostMessage(CSGuiLink.mainActivity.getResources().getString(R.string.INFO_DeviceConnectionFailed));
            }
        }
        catch(Exception e){
            bt.CloseConnection();
            Log.logText += e.getMessage() + "\n";
            CSGuiLink.PostMessage(CSGuiLink.mainActivity.getResources().getString(R.string.INFO_DeviceConnectionFailed));
        }
        btConnected = false;    // every failed path above closed the link
        return ret;
    }

    /**
     * Closes the link only after a full Connect succeeded; otherwise it leaves bt and btConnected
     * untouched. Returns 0 in both cases.
     */
    public int Disconnect() {
        if(connected){
            bt.CloseConnection();
            connected = false;
            btConnected = false;
            return 0;
        }
        return 0;
    }

    /**
     * On success the manager is kept for every later request in this class; a null from
     * OpenConnection gives 1.
     */
    public int ConnectBT() {
        CSMessageManager mm = bt.OpenConnection(getDeviceAddress(), getDeviceName());

        if (mm != null) {
            btConnected = true;
            messageManager = mm;
            return 0;
        }
        else{
            btConnected = false;
            return 1;
        }

    }

    /**
     * Writes the low 16 bits of newAddr as the device address without waiting, pauses 100 ms, then
     * reads the address back. Returns 0 only if the read value equals newAddr; a timed-out read
     * yields -1.
     */
    public int SetDeviceAddr(int newAddr)  {
        byte[] addr = IntToBytes(newAddr);
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_COMMON, CSDevMessage.FCN_DEV_ADDR, CSDevMessage.OP_WRITE, 1, addr);
        messageManager.SendMessage(msg);
        Sleep(100);

        int readAddr = GetDeviceAddr();
        if(readAddr == newAddr) return 0;
        else return 1;
    }

    /**
     * Returns -1 when no reply with the request's mid arrives within the manager's 3000 ms
     * timeout.
     */
    public int GetDeviceAddr(){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_COMMON, CSDevMessage.FCN_DEV_ADDR, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.getIntFromLittleEndianBytes(result.data);
    }

    /**
     * Sends the calibration request with data 1 and succeeds only when the reply decodes to 1.
     * calibrated mirrors the outcome, and a timeout counts as failure. Returns 0 on success, 1
     * otherwise.
     */
    public int WhiteBalance(){
        byte[] reqData = IntToBytes(1);
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_CALIB, CSDevMessage.FCN_CALIB_UNIT, CSDevMessage.OP_EXEC, 1, reqData);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result != null)
        {
            if(ReceiverThread.getIntFromLittleEndianBytes(result.data) == 1){
                calibrated = true;
                return 0;
            }
            else {
                calibrated = false;
                return 1;
            }
        }
        calibrated = false;
        return 1;
    }

    public int RegisterButtonEvent() {
        byte[] reqData = new byte[]{};
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_COMMON, CSDevMessage.FCN_ASYNC_EVENT, CSDevMessage.OP_WRITE, 1, reqData);
        messageManager.SendMessage(msg);
        return 0;
    }

    /**
     * Sends the same empty-payload message as RegisterButtonEvent, also without waiting.
     */
    public int RegisterAsyncIncomingEvent() {
        byte[] reqData = new byte[]{};
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_COMMON, CSDevMessage.FCN_ASYNC_EVENT, CSDevMessage.OP_WRITE, 1, reqData);
        messageManager.SendMessage(msg);
        return 0;
    }

    /**
     * Starts a scan, then collects 20 packets straight from inQueue in arrival order, without
     * matching their mid, all within 1100 ms of the start. Only when the 20th packet is stored
     * does it average the raw data and set spotData; it returns 0 then and 1 otherwise. allData is
     * replaced by a fresh 20-slot array first, so after a short read it holds the packets that
     * arrived and null in the remaining slots.
     */
    public int TriggerScan(int count, int period){

        long startTime = System.currentTimeMillis();
        byte[] void_data = new byte[]{};
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_SCAN, CSDevMessage.FCN_AUTO_TRIG_SCAN, CSDevMessage.OP_EXEC, 1, void_data);

        allData = new ScanData[20];
        ScanData sd;
        messageManager.SendMessage(msg);

        // wait at most 1100 ms overall for the 20 packets
        boolean allDataReceived = false;
        int packetIndex= 0;
        for( ; packetIndex < 20; packetIndex ++){
            // nowTime starts at startTime, so the check after the wait trips only when the wait
            // itself saw the deadline pass; a packet already queued skips the wait.
            long nowTime = startTime;
            while(messageManager.inQueue.isEmpty()) {
                nowTime = System.currentTimeMillis();
                if(nowTime - startTime > 1100)
                {
                    break;
                }
            }
            if(nowTime - startTime > 1100) break;
            // The slot index, not anything in the message, decides where each packet lands.
            CSDevMessage dm = messageManager.inQueue.remove();
            if(dm != null) {
                sd = new ScanData(dm.data);
                allData[packetIndex] = sd;
                if(packetIndex == 19) allDataReceived = true;
            }
        }

        // Average the raw samples and convert them to spectral data
        if(allDataReceived){
            // All 20 slots are filled here, because allDataReceived is set only when slot 19 is
            // stored after every earlier one.
            float[][]allRawData = new float[20][Constants.MAX_SCAN_NORM_LEN];
            for(int i =0; i< allData.length; i++){
                for(int j=0;j<Constants.MAX_SCAN_NORM_LEN;j++){
                    allRawData[i][j] = allData[i].rawData[j];
                }
            }
            ScanDataProcessor sdp = new ScanDataProcessor();
            float[] avgData = Utility.AverageFloatMatrix(allRawData);

            spotData = new ScanData();
            spotData.index = 0;
            spotData.rawData = avgData;
            // mc picks which set's centroids and matrices turn the averaged raw data into spectral
            // values.
            int mc = GetMCIndex( );
            float[][] tm = sdp.FindTransformMatrix(avgData, centroidTable[mc], matrices[mc]);
            spotData.spectralData = sdp.ApplyTransformMatrix(avgData, tm);
        }
        return allDataReceived ? 0 : 1;
    }

    /**
     * Maps the session's condition to a 0-based set index: M1 gives 1 (device set 2), M2 gives 2
     * (device set 3), and anything else gives 0 (set 1). The index must be below numSets.
     */
    private int GetMCIndex( ){
        int mc = 0;
        switch (Session.config().measurementCondition){
            case M1:
                mc = 1;
                break;
            case M2:
                mc = 2;
                break;
            default:
                break;
        }
    return mc;
    }

    /**
     * Returns the length of the last allocated allData, which is 20 after any TriggerScan call,
     * however many packets came in, and 0 before the first call.
     */
    public int SampleCount( ){
        if(allData == null) return 0;
        else
        return allData.length;
    }

    /**
     * Valid only after a TriggerScan that returned 0, since spotData is set nowhere else.
     */
    public Spectral GetSpotSpectral( ){
        return new Spectral(spotData.spectralData, SPEC_START, SPEC_END, SPEC_STEP);
    }

    /**
     * t indexes the packets of the last scan, 0 to 19.
     */
    public Spectral GetSpectralAt(int t){
        return new Spectral(allData[t].spectralData, SPEC_START, SPEC_END, SPEC_STEP);
    }


    /**
     * For example, 300 gives {0x2C, 0x01}, and 70000 keeps only its low 16 bits, 4464, giving
     * {0x70, 0x11}.
     */
    public byte[] IntToBytes(int value) {                                                             // low 16 bits, little-endian
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
    }

    /**
     * 100 is also the value every request in this class passes right after DEF_SUPERVISOR_ADDR.
     */
    public int ConnectDevice(){                                                   // Set the device address and read it back to confirm the connection
        int ret = SetDeviceAddr(100);
        if(ret == 0) return 0;  //success
        else return 1;   //failed
    }

    /**
     * Swallows InterruptedException, so an interrupt only shortens the pause and is not passed on.
     */
    public void Sleep(int millisec){
        try {
            Thread.sleep(millisec);
            return;
        } catch(InterruptedException ex) {
            return;
        }
    }

    /**
     * Reads one count from the first two reply bytes and returns -1 on timeout; the GetNum methods
     * below work the same way with a different function code.
     */
    public int GetNumLeds( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_LEDS, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    public int GetNumSets( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_SETS, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    public int GetNumRows( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_ROWS, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    public int GetNumCols( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_COLS, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    public int GetNumMatrices( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_MATRICES, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    public int GetNumCentroids( ){
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_NUM_CENTROIDS, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result == null) return -1;
        return ReceiverThread.GetIntFrom2Bytes(result.data[0], result.data[1]);
    }

    /**
     * On timeout capability keeps its previous value, which is null on a first connect.
     */
    public void GetCapabilityData() {
        CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_COMMON, CSDevMessage.FCN_DEV_CAPABILITIES, CSDevMessage.OP_READ, 1);
        CSDevMessage result = messageManager.SendSolicitedMessage(msg);
        if(result != null)
            capability = new CapabilityData(result.data);
    }

    /**
     * Fetches each set, numbered from 1, in pieces. The first reply fills the buffer from offset
     * 0, and each further request carries the last band's mid, offset and size until the buffer is
     * full. A set whose first request times out is skipped, and one that times out midway is not
     * decoded; either way its slice stays at zeros.
     */
    public void GetCentroidTable(){
        centroidTable = new float[numSets][numCentroids][numLeds];   // [set][centroid][led]

        boolean bad = false;
        CSDevMessage result;
        byte[] reqData;

        for(int set = 1; set <= numSets; set++) {
            bad = false;

            reqData = IntToBytes(set);
            CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_CENTROID_TABLE, CSDevMessage.OP_READ, 1, reqData);
            result = messageManager.SendSolicitedMessage(msg);
            // Exact byte length of one set's table: numCentroids * numLeds floats.
            byte[] resultData = new byte[numCentroids * numLeds * Constants.CS_FLOAT_SIZE];

            CSDataBand db;
            if (result != null) {
                db = new CSDataBand(result.data);
                System.arraycopy(db.data, 0, resultData, 0, db.size);
            }
            else{
                bad = true;
                continue;
            }

            // read counts the bytes gathered so far and is also where the next band is copied.
            int read = db.size;
            while (read < resultData.length) {

                    // Six-byte request: mid in bytes 0-1, offset in 2-3 and size in 4-5, each low
                    // byte first via IntToBytes.
                    reqData = new byte[6];
                    System.arraycopy(IntToBytes(db.mid), 0, reqData, 0, 2);
                    System.arraycopy(IntToBytes(db.offset), 0, reqData, 2, 2);
                    System.arraycopy(IntToBytes(db.size), 0, reqData, 4, 2);
                    msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, db.mid, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_CENTROID_TABLE, CSDevMessage.OP_READ, 1, reqData);

                    result = messageManager.SendSolicitedMessage(msg);
                    if (result != null) {
                        db = new CSDataBand(result.data);
                        System.arraycopy(db.data, 0, resultData, read, db.size);
                        read += db.size;
                    } else {
                        bad = true;
                        break;
                    }
                }
                // One more request with the last band's values is sent without waiting. It goes
                // out even when the set failed midway, but not after a skipped first request,
                // because continue bypasses it.
                reqData = new byte[6];
                System.arraycopy(IntToBytes(db.mid), 0, reqData, 0, 2);
                System.arraycopy(IntToBytes(db.offset), 0, reqData, 2, 2);
                System.arraycopy(IntToBytes(db.size), 0, reqData, 4, 2);
                msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, db.mid, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_CENTROID_TABLE, CSDevMessage.OP_READ, 1, reqData);
                messageManager.SendMessage(msg);
                if(!bad) {
                    ProcessCentroidTable(set, resultData);
                }
        }
    }

    /**
     * Decodes the buffer as little-endian floats, centroid by centroid. Element (ce, li) starts at
     * (ce * numLeds + li) * CS_FLOAT_SIZE, so with numLeds 8, centroid 2 LED 3 is float number 19.
     */
    private void ProcessCentroidTable(int set, byte[] rawData){
        for(int ce = 0; ce < numCentroids; ce++) {  //for row
            for(int li = 0; li < numLeds; li++) { //for column

                byte[] element =  new byte[Constants.CS_FLOAT_SIZE];
                System.arraycopy(rawData, (ce * numLeds + li ) * Constants.CS_FLOAT_SIZE, element, 0, Constants.CS_FLOAT_SIZE);
                float el = ByteBuffer.wrap(element).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                centroidTable[set - 1 ][ce][li] = el;
            }
        }
    }

    /**
     * Same piecewise download as GetCentroidTable, but for the matrix table; each fully read set
     * is also decoded and written to the cache.
     */
    private void GetMatricesInner(){
        matrices = new float[numSets][numMatrices][numRows][numCols];   // [set][matrix][row][col]

        boolean bad = false;
        int saved = 0;
        CSDevMessage result;
        byte[] reqData;
        for(int set = 1; set <= numSets; set++) {
            bad = false;
            reqData = IntToBytes(set);
            CSDevMessage msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_MATRIX_TABLE, CSDevMessage.OP_READ, 1, reqData);
            result = messageManager.SendSolicitedMessage(msg);
            // Exact byte length of one set: numMatrices * numRows * numCols floats.
            byte[] resultData = new byte[numMatrices * numRows * numCols * Constants.CS_FLOAT_SIZE];

            //   db.data contains "db.size" bytes of data from address "db.offset"
            CSDataBand db;
            if (result != null) {
                db = new CSDataBand(result.data);
                System.arraycopy(db.data, 0, resultData, 0, db.size);
            }
            else{
                bad = true;
                continue;
            }

            int read = db.size;
            while (read < resultData.length) {

                    reqData = new byte[6];
                    System.arraycopy(IntToBytes(db.mid), 0, reqData, 0, 2);
                    System.arraycopy(IntToBytes(db.offset), 0, reqData, 2, 2);
                    System.arraycopy(IntToBytes(db.size), 0, reqData, 4, 2);
                    msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, db.mid, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_MATRIX_TABLE, CSDevMessage.OP_READ, 1, reqData);

                    result = messageManager.SendSolicitedMessage(msg);
                    if (result != null) {
                        db = new CSDataBand(result.data);
                        System.arraycopy(db.data, 0, resultData, read, db.size);
                        read += db.size;
                    } else {
                        bad = true;
                        break;
                    }
                }
                reqData = new byte[6];
                System.arraycopy(IntToBytes(db.mid), 0, reqData, 0, 2);
                System.arraycopy(IntToBytes(db.offset), 0, reqData, 2, 2);
                System.arraycopy(IntToBytes(db.size), 0, reqData, 4, 2);
                msg = new CSDevMessage(CSDevMessage.DEF_SUPERVISOR_ADDR, 100, db.mid, CSDevMessage.CTL_MODEL, CSDevMessage.FCN_MATRIX_TABLE, CSDevMessage.OP_READ, 1, reqData);
                messageManager.SendMessage(msg);

                if(!bad) {
                    ProcessMatrices(set, resultData);
                    SaveMatricesToCache(set, resultData);
                    saved++;
                }
        }
        if(saved < numSets)    // a set is missing, so the cache must not be loaded next time
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("MatricesCacheDeviceSerial").apply();
        CSLogger.Log("CSDevice", "GetMatrices done.");
    }

    /**
     * Rebuilds matrices from the Base64 strings stored by SaveMatricesToCache, one key per set. It
     * relies on the counts read in Connect matching the ones the cache was written with.
     */
    private void LoadMatricesFromCache() {
        matrices = new float[numSets][numMatrices][numRows][numCols]; //make sure matrices initialized to zeros
        for(int set = 1; set <= numSets; set++) {
            String cachedString = PreferenceManager.getDefaultSharedPreferences(context).getString("MatricesCache" + Integer.toString(set), "");
            byte[] cacheData = Base64.decode(cachedString, Base64.DEFAULT);
            ProcessMatrices(set, cacheData);
        }
    }

    /**
     * Each call rewrites the serial key together with that set's data, so whichever device
     * downloaded last owns the single cache.
     */
    private void SaveMatricesToCache(int set, byte[] buffer) {
        String cachedString = Base64.encodeToString(buffer, Base64.DEFAULT);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MatricesCacheDeviceSerial", deviceName);         // deviceName = device Serial number
        editor.putString("MatricesCache" + Integer.toString(set), cachedString);
        editor.apply();
    }

    /**
     * Loads from the cache only when a stored serial equals deviceName and downloads otherwise, so
     * deviceName acts as the cache key.
     */
    public void GetMatrices(){
        String cachedSerial = PreferenceManager.getDefaultSharedPreferences(context).getString("MatricesCacheDeviceSerial", "");
        boolean download = true;
        if(cachedSerial != "") {
            download = !cachedSerial.equals(deviceName);
        }
        if(download){
            GetMatricesInner();
        }
        else {
            LoadMatricesFromCache();
        }
    }

    /**
     * Decodes little-endian floats matrix by matrix, each row-major. With numRows 3 and numCols
     * 31, element (1, 2, 5) is float 1*93 + 2*31 + 5 = 160, at byte 160 * CS_FLOAT_SIZE.
     */
    private void ProcessMatrices(int set, byte[] rawData){
        for(int mt = 0; mt < numMatrices; mt++) {   //for mth matrix
            for(int ro = 0; ro < numRows; ro++) { //for row
                for(int co = 0; co < numCols; co++) { //for column

                    byte[] element =  new byte[Constants.CS_FLOAT_SIZE];
                    System.arraycopy(rawData, (mt * numRows * numCols + ro * numCols + co) * Constants.CS_FLOAT_SIZE, element, 0, Constants.CS_FLOAT_SIZE);
                    float el = ByteBuffer.wrap(element).order(ByteOrder.LITTLE_ENDIAN).getFloat();  // building float from 4 bytes
                    matrices[set-1][mt][ro][co] = el;   //[set][mt][ro][co]
                }
            }
        }
    }
}
