/*
 * Cordova plugin that opens a door through LeelenBluetoothOperation or turns a string into QR code
 * data. For the two Bluetooth actions, onExecute stores the action, code and gate info in fields.
 * It creates the receiver and the Bluetooth operation on first use, then passes through a
 * location-permission check and Bluetooth enabling before openDoor sends the request. The
 * permission result and the receiver's STATE_ON callback both re-enter openDoor, which reads only
 * the stored fields. Door results come back through mListener.
 */
package com.zalrevio.plugin.leelen;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.leelen.access.entity.LeelenGateInfo;
import com.leelen.access.interfaces.LeelenBluetoothOperationListener;
import com.leelen.access.utils.LeelenBluetoothOperation;
import com.leelen.access.utils.LeelenQRCodeOperation;
import com.zalrevio.core.L;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MLeelen extends MResultCordovaPlugin {
    private static final String TAG = "MLeelen";
    private static final String ACTION_GETBLESCANRESULT = "getBleScanResult";
    private static final String ACTION_OPENDOORBYBLUETOOTH = "openDoorByBlueTooth";
    private static final String ACTION_CREATEQRCODE = "createQRCode";

    private LeelenBluetoothOperation mBluetoothOperation;
    /**
     * Holds the JSON text of the first argument object, which is handed unchanged to openDoor.
     */
    private String btCode;
    /**
     * openDoor branches on this last stored action, so a second call made before a deferred open
     * changes which request is finally sent.
     */
    private String mAction;
    private JSONObject gateInfoJSONObject;
    /**
     * Set when openDoor asks for Bluetooth to be enabled. The STATE_ON callback clears it, so one
     * enable leads to at most one deferred open.
     */
    private boolean waitingBluetooth;
    /**
     * Coarse location is the only permission checked and requested, under request code 101.
     */
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private BluetoothReceiver mBluetoothReceiver;

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        mAction = action;
        if (ACTION_GETBLESCANRESULT.equals(action)
                || ACTION_OPENDOORBYBLUETOOTH.equals(action)) {
            // If the first argument is not a JSON object, getJSONObject throws JSONException, and
            // that exception leaves onExecute.
            btCode = args.getJSONObject(0).toString();
            if (ACTION_OPENDOORBYBLUETOOTH.equals(action)) {
                // The second argument must carry gid, name and identifier, which openDoor reads
                // later.
                gateInfoJSONObject = args.getJSONObject(1);
            }
            // The receiver and Bluetooth operation are created once per plugin instance, and later
            // calls reuse them. The STATE_ON callback resumes the action stored last, if openDoor
            // switched Bluetooth on for it.
            if (mBluetoothReceiver == null) {
                mBluetoothReceiver = new BluetoothReceiver();
                mBluetoothReceiver.setBluetoothStateOnInterface(new BluetoothReceiver.BluetoothStateOnInterface() {
                    @Override
                    public void stateOn() {
                        if (waitingBluetooth) {
                            waitingBluetooth = false;
                            openDoor();
                        }
                    }
                });
                // The receiver is registered on the activity here and unregistered in onDestroy.
                cordova.getActivity().registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                mBluetoothOperation = LeelenBluetoothOperation.getInstance(cordova.getActivity(), mListener);
            }
            // If the permission is missing, the flow resumes in onRequestPermissionResult with
            // code 101.
            if (!checkPermission(permissions)) {
                cordova.requestPermissions(this, 101, permissions);
            } else {
                openDoor();
            }
            // Returning true claims the action. The result is sent later, from mListener or from
            // an error path.
            return true;
        }else if(ACTION_CREATEQRCODE.equals(action)){
            // An empty or null result from generateQRCode is reported as an error, and any other
            // result is returned as the success value.
            String strQr = 	LeelenQRCodeOperation.getInstance(cordova.getActivity()).generateQRCode(args.getString(0));
            if(TextUtils.isEmpty(strQr)){
                error(getCallbackContext(), getErrJson("请检查传入的串的格式"));
            } else {
                success(strQr);
            }
            return true;
        }
        return false;
    }

    private void openDoor() {
        // If getDefaultAdapter returns null, enabling is skipped and the code goes straight on to
        // the door branches.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            waitingBluetooth = true;
            // enable() returns before the adapter is on. The open resumes when the receiver sees
            // STATE_ON.
            bluetoothAdapter.enable();
        } else if (ACTION_GETBLESCANRESULT.equals(mAction)) {
            mBluetoothOperation.openDoor(btCode, 5000);
        } else if (ACTION_OPENDOORBYBLUETOOTH.equals(mAction)) {
            try {
                LeelenGateInfo gateInfo = new LeelenGateInfo();
                // These keys match the ones onSelect writes, so a gate object from that list can
                // be passed back unchanged.
                gateInfo.setId(gateInfoJSONObject.getString("gid"));
                gateInfo.setName(gateInfoJSONObject.getString("name"));
                gateInfo.setMacAddress(gateInfoJSONObject.getString("identifier"));
                mBluetoothOperation.openDoor(btCode, 5000, gateInfo);
            } catch (Exception e) {
                // A missing key throws here and is reported with code -1.
                error(-1, "开门失败:" + e.getMessage());
            }
        }
    }

    private LeelenBluetoothOperationListener mListener = new LeelenBluetoothOperationListener() {
        @Override
        public void onSuccess(String devCode) {
            L.d(TAG, "开门成功");
            success();
        }

        @Override
        public void onFailure(String devCode, String errorCode) {
            L.d(TAG, "开门失败:" + errorCode);
            // errorCode is parsed as an int and becomes the reported error code, so it must be
            // numeric text.
            error(Integer.parseInt(errorCode), "开门失败");
        }

        @Override
        public void onSelect(ArrayList gateInfos) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < gateInfos.size(); i++) {
                LeelenGateInfo gateInfo = (LeelenGateInfo) gateInfos.get(i);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("gid", gateInfo.getId());
                    jsonObject.put("name", gateInfo.getName());
                    jsonObject.put("identifier", gateInfo.getMacAddress());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            success(getCallbackContext(), jsonArray);
        }
    };

    private boolean checkPermission(String[] permissions) {
        // Before API 23, permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns false at the first permission that is not granted.
            for (int i = 0; i < permissions.length; i++){
                if(ContextCompat.checkSelfPermission(getContext(),permissions[i])!=PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // openDoor runs only if every result is granted. An empty grantResults array also passes
        // this check. On a denial, checkGrantResults has already sent the error.
        if (requestCode == 101 && checkGrantResults(grantResults)) {
            openDoor();
        }
    }

    private boolean checkGrantResults(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Only one error is sent, for the first denied permission.
                error(-1, "权限被拒");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");
        // The receiver exists only after a Bluetooth action has run, hence this null check.
        if (mBluetoothReceiver != null) {
            cordova.getActivity().unregisterReceiver(mBluetoothReceiver);
        }
    }


}
