/*
 * Stand-in for the Leelen door SDK (com.leelen.access), which no registry serves and which drives
 * door hardware. The gates in range are the JSON array [{gid,name,identifier}] of the system
 * property "leelen.gates"; the listener is called on the SDK's own thread.
 */
package com.leelen.access.utils;

import android.content.Context;

import com.leelen.access.entity.LeelenGateInfo;
import com.leelen.access.interfaces.LeelenBluetoothOperationListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeelenBluetoothOperation {
    /** The error code of a gate that is not in range. */
    private static final String ERROR_NOT_FOUND = "2";
    private static LeelenBluetoothOperation sInstance;
    private LeelenBluetoothOperationListener mListener;

    public static synchronized LeelenBluetoothOperation getInstance(Context context, LeelenBluetoothOperationListener listener) {
        if (sInstance == null) {
            sInstance = new LeelenBluetoothOperation();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    /** Scans and reports the gates in range through onSelect. */
    public void openDoor(String btCode, int timeoutMs) {
        final LeelenBluetoothOperationListener listener = mListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onSelect(gatesInRange());
            }
        }).start();
    }

    /** Opens the given gate: onSuccess when it is in range, else onFailure. */
    public void openDoor(String btCode, int timeoutMs, final LeelenGateInfo gateInfo) {
        final LeelenBluetoothOperationListener listener = mListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (LeelenGateInfo gate : gatesInRange()) {
                    if (gate.getMacAddress().equals(gateInfo.getMacAddress())) {
                        listener.onSuccess(gate.getId());
                        return;
                    }
                }
                listener.onFailure(gateInfo.getId(), ERROR_NOT_FOUND);
            }
        }).start();
    }

    private static ArrayList<LeelenGateInfo> gatesInRange() {
        ArrayList<LeelenGateInfo> gates = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(System.getProperty("leelen.gates", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                LeelenGateInfo gate = new LeelenGateInfo();
                gate.setId(json.getString("gid"));
                gate.setName(json.getString("name"));
                gate.setMacAddress(json.getString("identifier"));
                gates.add(gate);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("leelen.gates: " + e.getMessage());
        }
        return gates;
    }
}
