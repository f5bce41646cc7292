/*
 * Stand-in for the LLing door SDK (com.izhihuicheng.api.lling), which no registry serves: the
 * callbacks of a scan.
 */
package com.izhihuicheng.api.lling;

public interface ScanDeviceStateListener {
    void onFoundDevice(String secretKey, String snCode, int rssi, int scanType);

    void onScanFaild(int errCode, int scanType, String secretKey, String snCode, String desc);

    void onScanComplete(int scanType);
}
