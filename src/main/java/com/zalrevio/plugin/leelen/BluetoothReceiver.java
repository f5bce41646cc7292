/*
 * Receives Bluetooth adapter state-change broadcasts and logs each transition. On STATE_ON it
 * calls the listener set through setBluetoothStateOnInterface, if one is set.
 */
package com.zalrevio.plugin.leelen;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver {
    private static String TAG = "BluetoothReceiver";

    private BluetoothStateOnInterface mBluetoothStateOnInterface;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // If the extra is missing, ERROR is read. ERROR matches no case, so nothing is logged.
            int blueState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "STATE_ON 手机蓝牙开启");
                    if (mBluetoothStateOnInterface != null) {
                        mBluetoothStateOnInterface.stateOn();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "STATE_OFF 手机蓝牙关闭");
                    break;
            }
        }

    }


    /**
     * This interface is package-private, so only classes in this package, such as MLeelen, can
     * implement it.
     */
    interface BluetoothStateOnInterface{
        void stateOn();
    }

    /**
     * The receiver keeps a single listener, and each call replaces the one set before.
     */
    public void setBluetoothStateOnInterface(BluetoothStateOnInterface bluetoothStateOnInterface){
        mBluetoothStateOnInterface = bluetoothStateOnInterface;

    }
}
