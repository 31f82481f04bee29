/*
 * Stand-in for the handheld Bluetooth measuring device (stubs/, not part of the app; the device is
 * not rebuilt). It is paired in Robolectric's Bluetooth adapter and answers, in the app's frame
 * format, on each RFCOMM socket that the app connects to its address.
 *
 * Its model: 12 LED channels with Gaussian sensitivities centred evenly over 400-700 nm, each
 * reading 10000 for a perfect white; three model sets (M0, M1, M2) that are alike, since a sample
 * without fluorescence reads the same under each; centroids taken from flat reference samples, and
 * for each a 13 x 31 matrix that interpolates between the channel centres, so a flat sample comes
 * back exactly and any other as closely as 12 channels allow.
 */
package com.cydedex.cssapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn
{
    public static final String NAME = "StandIn-01";
    public static final String ADDRESS = "00:11:22:33:44:01";
    /** Paired too, but nothing answers on its socket. */
    public static final String SILENT_NAME = "Silent-02";
    public static final String SILENT_ADDRESS = "00:11:22:33:44:02";

    static final int LEDS = 12, SETS = 3, ROWS = LEDS + 1, COLS = 31, BAND = 122, PACKETS = 20;
    static final float[] CENTROID_LEVELS = {0.05f, 0.5f, 0.9f};

    private static final Map<String, DeviceStandIn> devices = new ConcurrentHashMap<>();

    private final float[][] sensitivity = new float[LEDS][COLS];
    private final float[][] matrix = new float[ROWS][COLS];
    private final Map<Integer, byte[]> bandTables = new ConcurrentHashMap<>();
    private volatile float[] sample = Flat(0.9f);
    private volatile int address;
    private volatile boolean eventsRegistered;
    private volatile OutputStream toApp;
    /** How many matrix tables the app asked for. */
    public volatile int matrixRequests;
    /** The set whose matrix table request goes unanswered, as if the reply were lost; 0 for none. */
    public volatile int lostMatrixSet;

    /**
     * Pairs the stand-in and the silent device in the default adapter, which it turns on.
     */
    public static DeviceStandIn Pair()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(NewDevice(NAME, ADDRESS));
        bonded.add(NewDevice(SILENT_NAME, SILENT_ADDRESS));
        shadowOf(adapter).setBondedDevices(bonded);
        DeviceStandIn standIn = new DeviceStandIn();
        devices.clear();
        devices.put(ADDRESS, standIn);
        return standIn;
    }

    private static BluetoothDevice NewDevice(String name, String address)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    DeviceStandIn()
    {
        float step = (float) (COLS - 1) / (LEDS - 1);
        for (int k = 0; k < LEDS; k++)
        {
            float sum = 0;
            for (int i = 0; i < COLS; i++)
            {
                float d = (i - k * step) * 10 / 12f;   // sigma 12 nm
                sensitivity[k][i] = (float) Math.exp(-d * d / 2);
                sum += sensitivity[k][i];
            }
            for (int i = 0; i < COLS; i++)
                sensitivity[k][i] /= sum;
        }
        // each wavelength between two channel centres takes both, weighted by nearness
        for (int i = 0; i < COLS; i++)
        {
            int k = Math.min((int) (i / step), LEDS - 2);
            float t = i / step - k;
            matrix[k][i] = 1 - t;
            matrix[k + 1][i] = t;
        }
    }

    /**
     * Places a sample under the head: one reflectance for a flat sample, or 31 for 400-700 nm.
     */
    public void Place(float... reflectance)
    {
        sample = reflectance.length == 1 ? Flat(reflectance[0]) : reflectance.clone();
    }

    /**
     * Sends the button event once the app registered for events.
     */
    public void PressButton() throws IOException
    {
        OutputStream out = toApp;
        if (eventsRegistered && out != null)
            Send(out, 0, 0, 8, 3, Concat(Le16(1), Le16(1)));
    }

    static void Attach(BluetoothSocket socket, ShadowBluetoothSocket shadow)
    {
        DeviceStandIn standIn = devices.get(socket.getRemoteDevice().getAddress());
        if (standIn == null)
            return;
        standIn.eventsRegistered = false;
        standIn.toApp = shadow.getInputStreamFeeder();
        Thread thread = new Thread(() -> standIn.Serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "DeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads frames until the app's side of the socket goes away; frames with a wrong checksum are
     * dropped.
     */
    private void Serve(InputStream in, OutputStream out)
    {
        try {
            while (true)
            {
                if (in.read() != 0xAA || in.read() != 0x55)
                    continue;
                byte[] header = ReadFully(in, 16);
                byte[] data = ReadFully(in, U16(header, 6));
                byte[] crc = ReadFully(in, 2);
                if (Crc(Concat(header, data)) != (((crc[0] & 0xFF) << 8) | (crc[1] & 0xFF)))
                    continue;
                Handle(out, U16(header, 4), U16(header, 8), U16(header, 10), U16(header, 12), data);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /**
     * Answers, with the request's mid, only the requests that the app waits for.
     */
    private void Handle(OutputStream out, int mid, int ctl, int fcn, int op, byte[] data) throws IOException
    {
        if (ctl == 0 && fcn == 4 && op == 2)
            address = U16(data, 0);
        else if (ctl == 0 && fcn == 4)
            Send(out, mid, ctl, fcn, op, Le16(address));
        else if (ctl == 0 && fcn == 10)
            Send(out, mid, ctl, fcn, op, Capability());
        else if (ctl == 0 && fcn == 8 && op == 2)
            eventsRegistered = true;
        else if (ctl == 2 && (fcn == 6 || fcn == 8))
            Band(out, mid, fcn, data);
        else if (ctl == 2)
        {
            int[] sizes = {0, LEDS, SETS, ROWS, COLS, CENTROID_LEVELS.length, 0, CENTROID_LEVELS.length};
            Send(out, mid, ctl, fcn, op, Le16(sizes[fcn]));
        }
        else if (ctl == 3 && fcn == 0 && op == 3)
            Send(out, mid, ctl, fcn, op, Le16(IsWhite() ? 1 : 0));
        else if (ctl == 4 && fcn == 1 && op == 3)
            Scan(out, mid);
    }

    private byte[] Capability()
    {
        byte[] data = new byte[26];
        int[] fields = {PACKETS, 10, 1000, 1, 1, 1, 1, 1};
        for (int i = 0; i < fields.length; i++)
            System.arraycopy(Le16(fields[i]), 0, data, 2 * i, 2);
        data[16] = LEDS;
        System.arraycopy(Le16(1), 0, data, 24, 2);
        return data;
    }

    /**
     * A table request (2 bytes: the set) starts a band transfer; a follow-up (mid, offset, size
     * of the last band) gets the next band, and nothing after the last.
     */
    private void Band(OutputStream out, int mid, int fcn, byte[] request) throws IOException
    {
        int offset = 0;
        byte[] table;
        if (request.length == 2)
        {
            table = fcn == 6 ? MatrixTable() : CentroidTable();
            bandTables.put(mid, table);
            if (fcn == 6)
                matrixRequests++;
            if (fcn == 6 && U16(request, 0) == lostMatrixSet)
                return;
        }
        else
        {
            table = bandTables.get(mid);
            offset = U16(request, 2) + U16(request, 4);
            if (table == null || offset >= table.length)
                return;
        }
        int size = Math.min(BAND, table.length - offset);
        byte[] band = Concat(Concat(Le16(mid), Le16(offset)), Le16(size));
        Send(out, mid, 2, fcn, 1, Concat(band, Arrays.copyOfRange(table, offset, offset + size)));
    }

    private byte[] CentroidTable()
    {
        ByteBuffer table = ByteBuffer.allocate(CENTROID_LEVELS.length * LEDS * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float level : CENTROID_LEVELS)
            for (int raw : Raw(Flat(level)))
                table.putFloat(raw / 10000f);
        return table.array();
    }

    private byte[] MatrixTable()
    {
        ByteBuffer table = ByteBuffer.allocate(CENTROID_LEVELS.length * ROWS * COLS * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int m = 0; m < CENTROID_LEVELS.length; m++)
            for (float[] row : matrix)
                for (float value : row)
                    table.putFloat(value);
        return table.array();
    }

    /**
     * 20 packets: format, status, 1-based index, length and the 12 raw channels, dithered by +-2
     * so that only their average is the reading.
     */
    private void Scan(OutputStream out, int mid) throws IOException
    {
        int[] raw = Raw(sample);
        for (int p = 0; p < PACKETS; p++)
        {
            byte[] packet = Concat(Concat(Le16(1), Le16(0)), Concat(Le16(p + 1), Le16(LEDS)));
            for (int k = 0; k < LEDS; k++)
                packet = Concat(packet, Le16(Math.max(0, raw[k] + (p % 2 == 0 ? 2 : -2))));
            Send(out, mid, 4, 1, 3, packet);
        }
    }

    private int[] Raw(float[] reflectance)
    {
        int[] raw = new int[LEDS];
        for (int k = 0; k < LEDS; k++)
        {
            double sum = 0;
            for (int i = 0; i < COLS; i++)
                sum += sensitivity[k][i] * reflectance[i];
            raw[k] = (int) Math.max(0, Math.min(65535, Math.round(sum * 10000)));
        }
        return raw;
    }

    private boolean IsWhite()
    {
        for (float value : sample)
            if (value < 0.8f)
                return false;
        return true;
    }

    private synchronized void Send(OutputStream out, int mid, int ctl, int fcn, int op, byte[] data) throws IOException
    {
        byte[] header = new byte[0];
        for (int field : new int[]{100, 0, mid, data.length, ctl, fcn, op, 1})
            header = Concat(header, Le16(field));
        int crc = Crc(Concat(header, data));
        out.write(Concat(Concat(new byte[]{(byte) 0xAA, 0x55}, Concat(header, data)), new byte[]{(byte) (crc >> 8), (byte) crc}));
        out.flush();
    }

    /** CRC-16 (poly 0x8408 reflected, start 0xFFFF, inverted), sent high byte first. */
    static int Crc(byte[] bytes)
    {
        int crc = 0xFFFF;
        for (byte b : bytes)
        {
            crc ^= b & 0xFF;
            for (int j = 0; j < 8; j++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return ~crc & 0xFFFF;
    }

    private static float[] Flat(float value)
    {
        float[] values = new float[COLS];
        Arrays.fill(values, value);
        return values;
    }

    private static byte[] ReadFully(InputStream in, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int b = in.read();
            if (b < 0)
                throw new IOException("closed");
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    private static int U16(byte[] bytes, int at)
    {
        return (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8);
    }

    private static byte[] Le16(int value)
    {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static byte[] Concat(byte[] a, byte[] b)
    {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
