/*
 * Bridges Cordova actions to the LLing door SDK. openDoorByBlueTooth stores one key and opens the
 * matching door over Bluetooth once storage and coarse-location permissions are granted.
 * createQRCode builds a door-control QR string, getBleScanResult scans for devices matching a key
 * list and returns each distinct one, and stopBleScan halts scanning. The key field carries the
 * door key from onExecute to openDoor, which may instead run later from onRequestPermissionResult
 * under request code 101. SDK and JSON work runs on Cordova's thread pool, and results reach
 * JavaScript through success and error calls.
 */
package com.zalrevio.plugin.lling;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.izhihuicheng.api.lling.LLingOpenDoorConfig;
import com.izhihuicheng.api.lling.LLingOpenDoorHandler;
import com.izhihuicheng.api.lling.LLingOpenDoorStateListener;
import com.izhihuicheng.api.lling.ScanDeviceStateListener;
import com.lingyun.qr.handler.QRUtils;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙开门控制
 */
public class MLLing extends MResultCordovaPlugin {

    private static final String TAG = "MLLing";
    private static final String ACTION_OPENDOORBYBLUETOOTH = "openDoorByBlueTooth";
    private static final String ACTION_CREATEQRCODE = "createQRCode";
    private static final String ACTION_GETBLESCANRESULT = "getBleScanResult";
    private static final String ACTION_STOPBLESCAN = "stopBleScan";

    /**
     * Door key for the pending open request. Every openDoorByBlueTooth call sets it before
     * permissions are checked, so a second call made while a permission prompt is open replaces
     * the key that the later openDoor will use.
     */
    private String key;

    //    开门所需的权限
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public boolean onExecute(String action, final JSONArray args) throws JSONException, MArgumentException {
        if (ACTION_OPENDOORBYBLUETOOTH.equals(action)) {
            // args[0] is the door key. It is stored here because the permission path calls
            // openDoor from a separate callback that has no access to args.
            key = args.getString(0);
            if(!checkPermission(permissions)){
                // Request code 101 is what onRequestPermissionResult matches on; until the user
                // answers, onExecute returns true without sending any result.
                cordova.requestPermissions(this,101,permissions);
            }else {
                openDoor();
            }
        } else if (ACTION_CREATEQRCODE.equals(action)) {
            // Runs off the calling thread. args[0] is the LLing id and args[1] an array of key
            // strings; a missing or non-array element throws JSONException, which is reported as
            // an error carrying the parser message.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> keys = new ArrayList<>();
                        JSONArray jsonArray = args.getJSONArray(1);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            keys.add(jsonArray.getString(i));
                        }
                        // The remaining numeric and string arguments go to the SDK unchanged. An
                        // empty or null return counts as failure.
                        String qrStr = QRUtils.createDoorControlQR(getContext(), args.getString(0), keys, 0x0FFF, 200, 0, "123456AA");
                        if (TextUtils.isEmpty(qrStr)) {
                            error(-1, "生成二维码失败,请检查传入的llingId,key");
                        } else {
                            success(qrStr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        error(-1, "获取参数异常:" + e.getMessage());
                    }
                }
            });
        } else if (ACTION_GETBLESCANRESULT.equals(action)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // list holds the secret keys already reported, so a device seen several
                        // times during one scan appears only once in resultArray.
                        final List<String> list = new ArrayList<>();
                        final JSONArray resultArray = new JSONArray();
                        JSONArray jsonArray = args.getJSONArray(0);
                        String[] keys = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            keys[i] = jsonArray.getString(i);
                        }
                        // Every key from args[0] goes into the scan config. The handler is the
                        // SDK's shared instance for this context, the same one stopBleScan stops.
                        LLingOpenDoorConfig config = new LLingOpenDoorConfig(10, keys);
                        LLingOpenDoorHandler handler = LLingOpenDoorHandler.getSingle(getContext());
                        handler.scanDevices(2000, config, new ScanDeviceStateListener() {
                            @Override
                            public void onFoundDevice(String secretKey, String snCode, int rssi, int scanType) {
                                // Example: sightings A, B, A in that order produce a result array
                                // of two objects, A then B; the repeated A is only logged.
                                if (!list.contains(secretKey)) {
                                    list.add(secretKey);
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("secretKey", secretKey);
                                        jsonObject.put("snCode", snCode);
                                        jsonObject.put("rssi", rssi);
                                        resultArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        // A failed put is only printed, and the key has already
                                        // been added to list, so later sightings of that device
                                        // are not added either.
                                        e.printStackTrace();
                                    }
                                }
                                Log.i(TAG, "发现设备:  设备串码:" + snCode + " 信号强度:" + rssi + " 扫描类型:" + scanType);
                            }

                            @Override
                            public void onScanFaild(int errCode, int scanType, String secretKey, String snCode, String desc) {
                                Log.i(TAG, "扫描失败:  错误码:" + errCode + " 扫描类型:" + scanType + " 设备串码:" + snCode + " 失败原因:" + desc);
                                // A scan failure sends an error through getCallbackContext() with
                                // the SDK's description as its message.
                                error(getCallbackContext(), getErrJson(-1,desc));
                            }

                            @Override
                            public void onScanComplete(int scanType) {
                                Log.i(TAG, "扫描完成: " + scanType);
                                // The result is sent 500 ms after completion on the UI handler,
                                // and whatever resultArray holds when that delay ends is what
                                // JavaScript receives.
                                MCordovaPlugin.getUiHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        success(getCallbackContext(),resultArray);
                                    }
                                },500);
                            }
                        });
                    } catch (JSONException e) {
                        error(-1, "获取参数异常:" + e.getMessage());
                    }
                }
            });
        } else if (ACTION_STOPBLESCAN.equals(action)) {
            // Stops scanning on the shared handler and reports success at once, without waiting
            // for the scan's completion callback.
            LLingOpenDoorHandler.getSingle(getContext()).stopScan();
            success();
        } else {
            // Unknown action names return false so Cordova treats the action as not handled.
            return false;
        }
        return true;
    }

    /**
     * Opens the door for the stored key alone, on the thread pool. It depends on key having been
     * set by the latest openDoorByBlueTooth call.
     */
    private void openDoor() {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String[] keys = new String[]{key};
                LLingOpenDoorConfig config = new LLingOpenDoorConfig(1, keys);
                LLingOpenDoorHandler handler = LLingOpenDoorHandler.getSingle(getContext());
                //开门回调
                handler.doOpenDoor(config, new LLingOpenDoorStateListener() {
                    @Override
                    public void onOpenSuccess(String secretKey, String snCode, int foundType) {
                        success();
                    }

                    @Override
                    public void onOpenFaild(int errCode, int foundType, String secretKey, String snCode, String failReason) {
                        // Codes other than the four constants below leave errMsg empty. Every
                        // failure is reported with code -1, whatever errCode was.
                        String errMsg = "";
                        switch (errCode) {
                            case RS_OD_FAILD:
                                errMsg = "开门失败";
                                Log.i(TAG, "开门失败!");
                                break;
                            case RS_OD_ERROR:
                                errMsg = "开门异常";
                                Log.i(TAG, "开门异常!");
                                break;
                            case RS_CONN_ERROR:
                                errMsg = "设备连接失败";
                                Log.i(TAG, "设备连接失败!");
                                break;
                            case RS_CONN_NOFOUND:
                                errMsg = "设备未找到";
                                Log.i(TAG, "设备未找到!");
                                break;
                        }
                        error(getCallbackContext(), -1, errMsg);
                    }
                });
            }
        });
    }

    private boolean checkPermission(String[] permissions){
        // Below Android M the method returns true without checking. From M on it returns false at
        // the first permission not granted, and true for an empty array.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            for(int i=0;i<permissions.length;i++){
                if(ContextCompat.checkSelfPermission(getContext(),permissions[i])!= PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // openDoor runs only for request 101 with every permission granted. A denial has already
        // been reported inside checkGrantResults.
        if(requestCode==101&&checkGrantResults(grantResults)){
            openDoor();
        }
    }
    /**
     * Sends the denial error once and stops at the first entry that is not granted; an empty
     * grantResults array returns true.
     */
    private boolean checkGrantResults(int[] grantResults){
        for(int i=0;i<grantResults.length;i++){
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                error(-1,"权限被拒");
                return false;
            }
        }
        return true;
    }

    /**
     * 开门失败
     */
    public static final int RS_OD_FAILD = 2;
    /**
     * 开门错误
     */
    public static final int RS_OD_ERROR = 3;
    /**
     * 连接设备失败或设备响应失败
     */
    public static final int RS_CONN_ERROR = 4;
    /**
     * 设备不存在
     */
    public static final int RS_CONN_NOFOUND = 5;

}
