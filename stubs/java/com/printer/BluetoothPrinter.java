/*
 * Stand-in for the Bluetooth printer SDK's printer (the SDK and the printer are not here). connect
 * succeeds when the host's Bluetooth adapter is on and the address is one of its paired devices;
 * print then keeps the bytes, per printer address, where a run can read the receipt back
 * (receivedBytes), and the printer's answer (one status byte, 0 = ready) goes to the listener.
 */
package com.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BluetoothPrinter {
    private static final Map<String, ByteArrayOutputStream> RECEIVED = new HashMap<String, ByteArrayOutputStream>();
    private PrinterListener listener;
    private String connectedAddress;

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    public PrinterResult.Status connect(Context context, String address) {
        connectedAddress = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return PrinterResult.Status.FAILED;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getAddress().equalsIgnoreCase(address)) {
                    connectedAddress = device.getAddress();
                    return PrinterResult.Status.OK;
                }
            }
        } catch (SecurityException e) {
            return PrinterResult.Status.FAILED;
        }
        return PrinterResult.Status.FAILED;
    }

    public PrinterResult.Status print(Vector<Byte> data) {
        if (connectedAddress == null) {
            return PrinterResult.Status.FAILED;
        }
        synchronized (RECEIVED) {
            ByteArrayOutputStream out = RECEIVED.get(connectedAddress);
            if (out == null) {
                out = new ByteArrayOutputStream();
                RECEIVED.put(connectedAddress, out);
            }
            for (Byte b : data) {
                out.write(b);
            }
        }
        if (listener != null) {
            Vector<Byte> answer = new Vector<Byte>();
            answer.add((byte) 0);
            listener.parseResponse(answer);
        }
        return PrinterResult.Status.OK;
    }

    /** What the printer at this address has received so far. */
    public static byte[] receivedBytes(String address) {
        synchronized (RECEIVED) {
            ByteArrayOutputStream out = RECEIVED.get(address);
            return out == null ? new byte[0] : out.toByteArray();
        }
    }
}
