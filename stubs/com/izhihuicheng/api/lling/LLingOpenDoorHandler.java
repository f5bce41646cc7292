/*
 * Stand-in for the LLing door SDK (com.izhihuicheng.api.lling), which no registry serves and which
 * drives door hardware. With Bluetooth off it fails; the doors in range are the JSON array
 * [{secretKey,snCode,rssi}] of the system property "lling.doors". Like a real scan, one sees each
 * door more than once.
 */
package com.izhihuicheng.api.lling;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LLingOpenDoorHandler {
    private static final int RS_CONN_ERROR = 4;
    private static final int RS_CONN_NOFOUND = 5;
    private static final int SCAN_TYPE_BLE = 1;
    private static final LLingOpenDoorHandler INSTANCE = new LLingOpenDoorHandler();
    private volatile CountDownLatch scanStop = new CountDownLatch(0);

    public static LLingOpenDoorHandler getSingle(Context context) {
        return INSTANCE;
    }

    public void scanDevices(final long timeoutMs, final LLingOpenDoorConfig config, final ScanDeviceStateListener listener) {
        final CountDownLatch stop = scanStop = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothOff()) {
                    listener.onScanFaild(RS_CONN_ERROR, SCAN_TYPE_BLE, null, null, "bluetooth is off");
                    return;
                }
                JSONArray doors = doorsInRange(config);
                for (int i = 0; i < 2 * doors.length(); i++) {
                    JSONObject door = doors.optJSONObject(i % doors.length());
                    listener.onFoundDevice(door.optString("secretKey"), door.optString("snCode"),
                            door.optInt("rssi"), SCAN_TYPE_BLE);
                }
                try {
                    stop.await(timeoutMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                listener.onScanComplete(SCAN_TYPE_BLE);
            }
        }).start();
    }

    public void stopScan() {
        scanStop.countDown();
    }

    public void doOpenDoor(LLingOpenDoorConfig config, LLingOpenDoorStateListener listener) {
        String key = config.keys.length > 0 ? config.keys[0] : null;
        if (bluetoothOff()) {
            listener.onOpenFaild(RS_CONN_ERROR, SCAN_TYPE_BLE, key, null, "bluetooth is off");
            return;
        }
        JSONArray doors = doorsInRange(config);
        if (doors.length() > 0) {
            listener.onOpenSuccess(key, doors.optJSONObject(0).optString("snCode"), SCAN_TYPE_BLE);
        } else {
            listener.onOpenFaild(RS_CONN_NOFOUND, SCAN_TYPE_BLE, key, null, "device not found");
        }
    }

    private static boolean bluetoothOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled();
    }

    /** The doors in range whose key the config lists. */
    private static JSONArray doorsInRange(LLingOpenDoorConfig config) {
        JSONArray found = new JSONArray();
        try {
            JSONArray doors = new JSONArray(System.getProperty("lling.doors", "[]"));
            for (int i = 0; i < doors.length(); i++) {
                if (Arrays.asList(config.keys).contains(doors.getJSONObject(i).getString("secretKey"))) {
                    found.put(doors.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("lling.doors: " + e.getMessage());
        }
        return found;
    }
}
